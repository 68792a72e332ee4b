/*
 * Background service task that writes the cache map registered under a file name back to that
 * file.
 */
package com.cyrezo.newsongs;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's storage. Reports SAVED,
 * CANCELLED when no map is registered under the name, or ERROR.
 */
public class AudioCacheSaver extends ServiceTask {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs once per service instance, before any request is handled.
		showInForeground();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
		Intent result = new Intent().putExtra("com.example.newsongs.extra.FILENAME", filename);
		// Only a map that is already registered is saved; the file itself is never read here.
		AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
		if (map == null) {
			send("com.example.newsongs.AudioCacheSaver.broadcast.CANCELLED", result);
			return;
		}
		try {
			save(map, filename);
			send("com.example.newsongs.AudioCacheSaver.broadcast.SAVED", result);
		} catch (IOException e) {
			send("com.example.newsongs.AudioCacheSaver.broadcast.ERROR", result);
		}
	}
}
