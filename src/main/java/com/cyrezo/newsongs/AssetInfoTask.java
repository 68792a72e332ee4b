/*
 * Background task that points a MediaMetadataRetriever at a bundled asset and passes it to
 * readTags.
 */
package com.cyrezo.newsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a file bundled in the app's assets, then closes its descriptor. */
class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
	AssetInfoTask(TrackMetadataListener listener) {
		super(listener);
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset's descriptor opens the whole
			// package file, not just the asset.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			readTags(retriever);
		} catch (RuntimeException e) {
			// Not a file the retriever can read: it has no tags.
			e.printStackTrace();
		} finally {
			// Release and close run on success and failure alike; a failing close is only logged.
			release(retriever);
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
