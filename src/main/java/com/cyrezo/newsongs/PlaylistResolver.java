package com.cyrezo.newsongs;

/** (Skeleton: filled by the track info work.) */
final class PlaylistResolver {
	interface PlaylistCallback {
		void onResolved(PlaylistResult result);

		void onError(String url, int errorCode);
	}
}
