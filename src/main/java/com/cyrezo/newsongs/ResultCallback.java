/*
 * Receives the tags read for a track, gathered in one ResultData.
 */
package com.cyrezo.newsongs;

interface ResultCallback {
	void onResult(ResultData resultData);
}
