package com.cyrezo.newsongs;

/** (Skeleton: filled by the track info work.) */
class TrackInfoTask extends InfoTask<String> {
	interface Listener {
		void onStreamInfo(StreamInfo streamInfo);
	}

	TrackInfoTask(Listener listener) { }

	@Override
	protected Void doInBackground(String... params) { return null; }
}
