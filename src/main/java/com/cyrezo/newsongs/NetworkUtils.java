package com.cyrezo.newsongs;

/** (Skeleton: filled by the audio cache work.) */
final class NetworkUtils {
	static boolean isAvailable() { return false; }

	static boolean canDownload() { return false; }
}
