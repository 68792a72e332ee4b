package com.cyrezo.newsongs;

import android.app.IntentService;
import android.content.Intent;

/** (Skeleton: filled by the audio cache work.) */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) { }
}
