/*
 * Takes the track, its asset folder and a RingtoneManager type from the intent, then picks the
 * label, shared directory and media store flag for that type. It opens the audio from assets, the
 * web or a local file, inserts a media store row, streams the audio into it and makes the row the
 * type's default. Any failure along the way sends the error action instead. Intents are handled
 * one at a time on the service's worker thread, and the toast is posted to the main thread.
 */
package com.cyrezo.newsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm sound: copies its audio to the shared
 * folder for that type, adds the copy to the media store and makes it the default for the type.
 * Tells the screen by a local broadcast and the user by a toast.
 */
public class SetRingtoneService extends IntentService {
	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.cyrezo.newsongs.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.cyrezo.newsongs.SetRingtoneService.AUDIO_FOLDER");
		// An unknown type keeps the ringtone label, folder and flag below but is still passed as
		// is to setActualDefaultRingtoneUri.
		int type = intent.getIntExtra("com.cyrezo.newsongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		int label = R.string.ringtone;
		String directory = Environment.DIRECTORY_RINGTONES;
		String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			label = R.string.notification_sound;
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			label = R.string.alarm_sound;
			directory = Environment.DIRECTORY_ALARMS;
			flag = MediaStore.Audio.AudioColumns.IS_ALARM;
		}
		boolean set = false;
		// An asset is read from under the folder, e.g. folder "pop" and url "a.mp3" give
		// "pop/a.mp3". When hasUrl is true the url is opened with java.net.URL; otherwise it is
		// parsed as a URI and its path opened as a local file.
		try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url)
				: item.hasUrl() ? new URL(item.url).openStream() : new FileInputStream(Uri.parse(item.url).getPath())) {
			// The file name is the url's last path segment, e.g. "a.mp3" for "music/a.mp3".
			String name = Uri.parse(item.url).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(flag, true);
			// From Android 10 the media store places the file from RELATIVE_PATH; before that, the
			// full path goes in DATA, and the public folder is created first.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				dir.mkdirs();
				values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
			}
			// insert may return null, in which case openOutputStream throws and the catch turns it
			// into the error action.
			Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			try (OutputStream out = getContentResolver().openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, count);
				}
			}
			// Writing the system default needs the write-settings permission; without it this
			// throws and the error action is sent.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			set = true;
		} catch (IOException | RuntimeException e) {
			// Unreadable audio, a full or missing store, or no right to the media store or settings.
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(set
				? "com.cyrezo.newsongs.SetRingtoneService.RINGTONE_SET" : "com.cyrezo.newsongs.SetRingtoneService.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT));
		// The type's label fills the message's format argument, e.g. the notification sound label
		// for TYPE_NOTIFICATION.
		String message = getString(set ? R.string.ringtone_set : R.string.unable_to_set_ringtone, getString(label));
		// Posted to the main looper because a toast needs a looper thread and this code runs on
		// the worker; the application context is used because the service may stop before the
		// toast shows.
		new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show());
	}
}
