/*
 * Background service task that loads one cache map file and registers it with AudioCacheService.
 */
package com.cyrezo.newsongs;

import android.content.Intent;

import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's storage and registers the map under that name.
 * Reports LOADED, FILE_NOT_FOUND, CANCELLED for a file flagged not found (merged and deleted
 * before), or ERROR; each carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends ServiceTask {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.newsongs.extra.FILENAME");
		// Built up front so that every outcome broadcasts the same extras; MERGE_AND_DELETE
		// defaults to false and is only passed back for the receiver to act on.
		Intent result = new Intent().putExtra("com.example.newsongs.extra.FILENAME", filename)
			.putExtra("com.example.newsongs.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.newsongs.extra.MERGE_AND_DELETE", false));
		// The not-found flag is checked before the disk, so a flagged name is reported CANCELLED
		// even if its file exists again.
		if (AudioCacheService.isNotFound(this, filename)) {
			send("com.example.newsongs.AudioCacheLoader.broadcast.CANCELLED", result);
		} else if (!getFileStreamPath(filename).exists()) {
			send("com.example.newsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND", result);
		} else {
			try {
				// Registered before LOADED is sent, so a receiver can fetch the map at once; when
				// load throws, nothing is registered.
				AudioCacheService.registerMap(filename, load(filename));
				send("com.example.newsongs.AudioCacheLoader.broadcast.LOADED", result);
			} catch (IOException e) {
				send("com.example.newsongs.AudioCacheLoader.broadcast.ERROR", result);
			}
		}
	}
}
