package com.cyrezo.newsongs;

/** (Skeleton: filled by the audio cache work.) */
class CacheItem {
	enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	String filename = "";
	boolean downloaded;
	Status status = Status.NONE;

	static CacheItem empty() { return new CacheItem(); }
}
