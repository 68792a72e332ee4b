/*
 * Mutable per-track record that AudioCacheMap holds and persists.
 */
package com.cyrezo.newsongs;

/**
 * The cache state of one track: the name of its file in the cache directory, whether that file is
 * downloaded, its download or playback status, and its playback progress.
 */
class CacheItem {
	enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	String filename = "";
	boolean downloaded;
	Status status = Status.NONE;
	int progress;

	/**
	 * A new instance on each call, so callers can change it without touching shared state.
	 */
	static CacheItem empty() { return new CacheItem(); }
}
