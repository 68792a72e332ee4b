/*
 * Repeating tick on a Handler, every 500 ms, controlled by the running flag.
 */
package com.cyrezo.newsongs;

import android.os.Handler;

/**
 * Runs an action every interval while running is set. Callers start it by posting runnable
 * and setting running, and stop it by removing runnable and clearing running.
 */
final class BlinkTimer {
	final Handler handler = new Handler();
	final long interval = 500;
	boolean running;
	final Runnable runnable;

	BlinkTimer(final Runnable action) {
		runnable = new Runnable() {
			@Override
			public void run() {
				action.run();
				// The flag is read after each action, so clearing it, even from inside the action,
				// stops the next post.
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
