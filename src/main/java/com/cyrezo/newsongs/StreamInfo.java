package com.cyrezo.newsongs;

/** (Skeleton: filled by the track info work.) */
class StreamInfo {
	private static final StreamInfo EMPTY = new StreamInfo();
	int online;
	int currentListeners;
	int totalListeners;
	int peakListeners;
	int maxListeners;
	int bitrate;

	static StreamInfo empty() { return EMPTY; }

	String getDescription() { return ""; }
}
