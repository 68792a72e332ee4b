/*
 * The user's choice is kept as a preference by enum name, with STREAM as the fallback.
 */
package com.cyrezo.newsongs;

/**
 * How the player gets a track: streamed as it plays, or downloaded to the cache first.
 */
enum PlayerType {
	STREAM,
	DOWNLOAD
}
