/*
 * Subclasses work in onHandleIntent on the worker thread. They use load and save to move an
 * AudioCacheMap between a named private file and memory, and send to publish a result action. Both
 * file helpers close their stream through try-with-resources even when reading or writing fails.
 */
package com.cyrezo.newsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A job of the audio cache that runs on an intent service's worker thread and reports its result
 * by local broadcast. It reads and writes cache map files in the app's private storage.
 */
abstract class ServiceTask extends IntentService {
	ServiceTask(String name) {
		super(name);
	}

	// For tasks started with ContextCompat.startForegroundService, which must go to the foreground
	// soon after they start. AudioCacheService has made the "audio_cache" channel by then.
	final void showInForeground() {
		// The notification id is the hash of the class name, so each task type keeps its own
		// notification and a restarted task of the same type replaces it.
		startForeground(getClass().getName().hashCode(), new NotificationCompat.Builder(this, "audio_cache")
			.setContentTitle(getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.build());
	}

	final void send(String action, Intent extras) {
		// A receiver's filter must list CATEGORY_DEFAULT, since every category of an intent must
		// appear in the filter for it to match; the extras are copied from the given intent.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
			.addCategory(Intent.CATEGORY_DEFAULT)
			.putExtras(extras));
	}

	final AudioCacheMap load(String filename) throws IOException {
		// Starts as an empty map; a missing file throws FileNotFoundException before read is
		// called.
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
			map.read(in);
		}
		return map;
	}

	final void save(AudioCacheMap map, String filename) throws IOException {
		// MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
			map.write(out);
		}
	}
}
