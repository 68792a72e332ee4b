package com.cyrezo.newsongs;

import android.os.AsyncTask;

/** (Skeleton: filled by the audio cache work.) */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteListener {
		void onResult(boolean success);
	}

	FileDeleteTask(DeleteListener listener) { }

	@Override
	protected Boolean doInBackground(String... paths) { return false; }
}
