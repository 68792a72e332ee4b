/*
 * AsyncTask that deletes a batch of paths and reports one combined result.
 */
package com.cyrezo.newsongs;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its listener, on the main thread, whether they are
 * all gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteListener {
		void onResult(boolean success);
	}

	private final DeleteListener listener;

	FileDeleteTask(DeleteListener listener) { this.listener = listener; }

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean gone = true;
		for (String path : paths) {
			File file = new File(path);
			// Every path is tried even after a failure, and a path with no file counts as gone;
			// one deleted file and one that never existed give true.
			gone &= file.delete() || !file.exists();
		}
		return gone;
	}

	@Override
	protected void onPostExecute(Boolean gone) {
		listener.onResult(gone);
	}
}
