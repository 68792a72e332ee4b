package com.cyrezo.newsongs;

import android.app.IntentService;
import android.content.Intent;

/** (Skeleton: filled by the ringtone work.) */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) { }
}
