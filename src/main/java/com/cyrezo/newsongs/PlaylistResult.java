/*
 * Carries the stream figures that a successful lookup passes to onResolved.
 */
package com.cyrezo.newsongs;

/** A resolved playlist URL: the figures of the stream it names. */
class PlaylistResult {
	StreamInfo streamInfo;
}
