/*
 * Runs on a worker thread: it points a MediaMetadataRetriever at the first parameter and hands it
 * to the base class's readTags. The retriever is always released, and the base class reports the
 * tags afterwards.
 */
package com.cyrezo.newsongs;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track named by a file path or a web URL. */
class FileInfoTask extends InfoTask<String> {
	FileInfoTask(TrackMetadataListener listener) {
		super(listener);
	}

	@Override
	protected Void doInBackground(String... params) {
		String url = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Any text holding a scheme separator, such as an http URL, counts as web; anything
			// else is taken as a local path.
			if (url.contains("://")) {
				// A web source is only read through the form that takes request headers.
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			readTags(retriever);
		} catch (RuntimeException e) {
			// Missing, unreachable or not a file the retriever can read: it has no tags.
			e.printStackTrace();
		} finally {
			release(retriever);
		}
		return null;
	}
}
