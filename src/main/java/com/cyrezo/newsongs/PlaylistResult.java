package com.cyrezo.newsongs;

/** (Skeleton: filled by the track info work.) */
class PlaylistResult {
	StreamInfo streamInfo;
}
