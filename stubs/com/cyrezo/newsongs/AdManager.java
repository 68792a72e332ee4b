/*
 * Only clears a non-null layout; refresh does nothing.
 */
package com.cyrezo.newsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app and cannot be had here: it loads no
 * ad, so the ad area stays empty and takes no room.
 */
final class AdManager {
	private AdManager() { }

	static void loadInto(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.removeAllViews();
		}
	}

	static void refresh() {
	}
}
