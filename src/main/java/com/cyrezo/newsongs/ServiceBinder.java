/*
 * Clients call service.get(), which returns null once the service has been collected, and must
 * check for that.
 */
package com.cyrezo.newsongs;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it holds its service weakly so a client cannot keep it alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> service;

	public ServiceBinder(T service) {
		this.service = new WeakReference<>(service);
	}
}
