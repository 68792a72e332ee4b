package com.cyrezo.newsongs;

import android.app.IntentService;
import android.content.Intent;

/** (Skeleton: filled by the audio cache work.) */
public class FileDownloader extends IntentService {
	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) { }
}
