/*
 * Holds three tags as plain fields, set and read directly without accessors.
 */
package com.cyrezo.newsongs;

/** The tags read from a track. */
class ResultData {
	String artist;
	String album;
	String year;
}
