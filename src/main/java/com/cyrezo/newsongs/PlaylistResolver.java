/*
 * Declares how a lookup reports: a result on success, or the URL with an error code.
 */
package com.cyrezo.newsongs;

/** Looks up a playlist URL; only its callback type is used (by TrackInfoPlaylistCallback, which nothing creates). */
final class PlaylistResolver {
	interface PlaylistCallback {
		void onResolved(PlaylistResult result);

		void onError(String url, int errorCode);
	}
}
