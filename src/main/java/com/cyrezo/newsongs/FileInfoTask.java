package com.cyrezo.newsongs;

/** (Skeleton: filled by the track info work.) */
class FileInfoTask extends InfoTask<String> {
	FileInfoTask(TrackMetadataListener listener) { }

	@Override
	protected Void doInBackground(String... params) { return null; }
}
