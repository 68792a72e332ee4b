/*
 * Both queries take the active network from the connectivity service, which they reach through the
 * context appContext finds. They answer false when there is no context, no service or no active
 * network.
 */
package com.cyrezo.newsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a network, from the system's connectivity service.
 */
final class NetworkUtils {
	private NetworkUtils() { }

	// A network is there, though it may still be connecting.
	static boolean isAvailable() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isAvailable();
	}

	// A network is connected, so a download can start now.
	static boolean canDownload() {
		NetworkInfo info = activeNetwork();
		return info != null && info.isConnected();
	}

	private static NetworkInfo activeNetwork() {
		Context context = appContext();
		ConnectivityManager manager = context != null ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	// The application's context for the cache's static helpers, which are given none; null if the
	// process has no application yet.
	static Context appContext() {
		try {
			// Invokes the framework's static ActivityThread.currentApplication by reflection with
			// no receiver; a missing class or method, or a failed call, lands in the catch and
			// gives null.
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
