package com.cyrezo.newsongs;

import android.content.res.AssetFileDescriptor;

/** (Skeleton: filled by the track info work.) */
class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
	AssetInfoTask(TrackMetadataListener listener) { }

	@Override
	protected Void doInBackground(AssetFileDescriptor... params) { return null; }
}
