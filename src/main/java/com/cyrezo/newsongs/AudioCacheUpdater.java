package com.cyrezo.newsongs;

import android.app.IntentService;
import android.content.Intent;

/** (Skeleton: filled by the audio cache work.) */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) { }
}
