/*
 * Callback that receives a track's title, artist, album and year as separate strings.
 */
package com.cyrezo.newsongs;

interface TrackMetadataListener {
	void onTrackMetadata(String title, String artist, String album, String year);
}
