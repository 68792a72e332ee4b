/*
 * Subclasses read into the four tag fields during doInBackground, and onPostExecute passes them to
 * the listener, so reading runs on the worker thread and reporting on the main thread. A subclass
 * calls readTags with a retriever already set to a source, then frees it with release.
 */
package com.cyrezo.newsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that read a track's details on a worker thread: the tags of a file, or the
 * figures of a live stream's server. The activity keeps the running one so that cancelling the
 * progress dialog, or leaving, cancels it; a cancelled task reports nothing.
 */
abstract class InfoTask<Params> extends AsyncTask<Params, Void, Void> {
	private final TrackMetadataListener listener;
	/**
	 * Written on the worker thread by readTags and read on the main thread in onPostExecute;
	 * AsyncTask orders these two steps, so no locking is used.
	 */
	private String title;
	private String artist;
	private String album;
	private String year;

	/** listener gets the tags a file task reads; the stream task, which reports otherwise, has none. */
	InfoTask(TrackMetadataListener listener) {
		this.listener = listener;
	}

	/** Reads the tags of the retriever's source; those the source lacks stay null. */
	void readTags(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}

	/**
	 * Shared by subclasses to free the retriever's native resources; a failed release is logged
	 * and otherwise ignored.
	 */
	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Runs on the main thread, and only for a task that was not cancelled. */
	@Override
	protected void onPostExecute(Void result) {
		listener.onTrackMetadata(title, artist, album, year);
	}
}
