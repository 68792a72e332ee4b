package com.cyrezo.newsongs;

/** (Skeleton: filled by the audio cache work.) */
class AudioCacheMap {
	interface Listener {
		void onFileDeleted(String key, String path, boolean ok);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	Listener cacheListener;
	AudioCacheApi.StatusListener statusListener;

	AudioCacheMap(Listener listener) { cacheListener = listener; }

	boolean isCached(String item) { return false; }
	boolean hasFile(String item) { return false; }
	String getPath(String item) { return ""; }
	CacheItem getItem(String item) { return CacheItem.empty(); }
	CacheItem.Status getStatus(String item) { return CacheItem.Status.NONE; }
	void setCached(String item, boolean cached) { }
	void setStatus(String item, CacheItem.Status status) { }
	void setProgress(String item, int progress) { }
	void setPath(String item, String path) { }
	String createPath(String item) { return ""; }
	String getDirectory() { return ""; }
	void mergeFrom(AudioCacheMap other) { }
}
