/*
 * Contract of the audio cache, keyed by track URL strings: per-item state queries and setters,
 * file download and deletion, and status-change callbacks through StatusListener.
 */
package com.cyrezo.newsongs;

import android.app.PendingIntent;

/**
 * What the audio cache offers its clients.
 */
interface AudioCacheApi {
	interface StatusListener {
		void onStatusChanged(String item, CacheItem.Status status);
	}

	boolean isCached(String item);
	boolean hasFile(String item);
	String getPath(String item);
	CacheItem getItem(String item);
	void setCached(String item, boolean cached);
	void setStatus(String item, CacheItem.Status status);
	void setProgress(String item, int progress);
	boolean downloadFile(String item);
	boolean deleteFile(String item);
	boolean startDownload(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
