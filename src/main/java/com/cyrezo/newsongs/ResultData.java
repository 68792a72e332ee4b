package com.cyrezo.newsongs;

/** (Skeleton: filled by the track info work.) */
class ResultData {
	String artist;
	String album;
	String year;
}
