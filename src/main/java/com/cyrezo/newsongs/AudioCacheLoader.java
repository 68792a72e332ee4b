package com.cyrezo.newsongs;

import android.app.IntentService;
import android.content.Intent;

/** (Skeleton: filled by the audio cache work.) */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) { }
}
