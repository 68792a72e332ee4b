/*
 * Background service task that marks one downloaded track as cached in a named map file and writes
 * the file back.
 */
package com.cyrezo.newsongs;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download, KEY saved at PATH, in the cache map file AUDIO_CACHE_FILENAME, which
 * is not the service's current one, and saves that file. The map registered under the name is
 * updated if there is one, else the file is read. Reports SAVED, CANCELLED when the downloaded
 * file is gone, or ERROR; each carries the request's extras.
 */
public class AudioCacheUpdater extends ServiceTask {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		showInForeground();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.example.newsongs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.newsongs.extra.KEY");
		String path = intent.getStringExtra("com.example.newsongs.extra.PATH");
		Intent result = new Intent().putExtras(intent);
		// A download whose file has since disappeared is not recorded.
		if (!new File(path).exists()) {
			send("com.example.newsongs.AudioCacheUpdater.broadcast.CANCELLED", result);
			return;
		}
		try {
			AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
			if (map == null) {
				// With neither a registered map nor a file, a new map with no listeners is filled
				// in and saved, which creates the file.
				map = getFileStreamPath(filename).exists() ? load(filename) : new AudioCacheMap(null);
			}
			// Only the file's name is stored, so PATH must lie in the cache directory for getPath
			// to rebuild it.
			map.setPath(key, path);
			map.setCached(key, true);
			// A loaded or newly made map has no status listener, so only a registered map can
			// report this change.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			save(map, filename);
			send("com.example.newsongs.AudioCacheUpdater.broadcast.SAVED", result);
		} catch (IOException e) {
			send("com.example.newsongs.AudioCacheUpdater.broadcast.ERROR", result);
		}
	}
}
