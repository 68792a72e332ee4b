/*
 * Drives the activity's context-menu path for setting a track as ringtone, notification or alarm
 * sound, and checks the toasts, the media-store row that the system default points to, and the
 * local broadcasts. select(group, index) picks menu group 1, 2 or 3, which the first test's table
 * pairs with ringtone, notification and alarm, for the track at that index. Permissions are set
 * through the application shadow and the app-ops shadow, and dialogs and started screens are
 * answered by hand with click and answer. Each test starts with storage mounted and the storage
 * permission granted, and the playlist is cleared after each test.
 */
package com.cyrezo.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private final Host host = new Host();
	/**
	 * Holds the last part of each broadcast action heard, RINGTONE_SET or ERROR, in the order they
	 * arrive.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private Audio539683 activity;

	@Before
	public void start() {
		// Storage is mounted and the permission granted before the activity starts, so the plain
		// select path needs no dialog; tests that need otherwise change these afterwards.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).grantPermissions(STORAGE);
		activity = Robolectric.buildActivity(Audio539683.class).setup().get();
		host.settle();
		// The filter lists both actions and the default category; an intent that carries
		// CATEGORY_DEFAULT matches only a filter that names that category.
		IntentFilter filter = new IntentFilter("com.cyrezo.newsongs.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.cyrezo.newsongs.SetRingtoneService.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the text after the last dot, so a full action name becomes RINGTONE_SET or
				// ERROR.
				broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
			}
		}, filter);
	}

	@After
	public void forgetPlaylist() {
		// setCurrentPlaylist is static, so a playlist a test installs would otherwise carry over
		// into the next test.
		Audio539683_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void setsEachTypeFromABundledTrack() {
		// Each row pairs a ringtone type with the media-store flag column that must be 1, the
		// folder the copied file lands in, and the word used in the toast; menu group g uses row g
		// - 1 and sets the track at index g - 1.
		Object[][] types = {{RingtoneManager.TYPE_RINGTONE, "is_ringtone", "Ringtones", "ringtone"},
				{RingtoneManager.TYPE_NOTIFICATION, "is_notification", "Notifications", "notification sound"},
				{RingtoneManager.TYPE_ALARM, "is_alarm", "Alarms", "alarm sound"}};
		for (int group = 1; group <= 3; group++) {
			Object[] type = types[group - 1];
			select(group, group - 1);
			host.settle();
			assertEquals("The " + type[3] + " is set", ShadowToast.getTextOfLatestToast());
			// Looks up the row behind the new system default for this type and checks the flag,
			// the parent folder name, the copied file's length and the title taken from the
			// bundled title array.
			try (Cursor row = activity.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(activity, (int) type[0]),
					new String[]{(String) type[1], MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE}, null, null, null)) {
				row.moveToFirst();
				assertEquals(1, row.getInt(0));
				File file = new File(row.getString(1));
				assertEquals(type[2], file.getParentFile().getName());
				assertEquals(24044, file.length());
				assertEquals(activity.getResources().getStringArray(R.array.Audio539683_track_titles)[group - 1], row.getString(2));
			}
		}
		// Each success sends exactly one RINGTONE_SET and no ERROR.
		assertEquals(List.of("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
	}

	@Test
	public void cancellingTheSettingsDialogLeavesNothingPending() {
		// With write-settings refused, select asks through a dialog; after the dialog is
		// cancelled, a result that arrives once the permission is allowed sets no default and
		// sends no broadcast.
		allowWriteSettings(false);
		select(1, 0);
		dialog().cancel();
		host.settle();
		allowWriteSettings(true);
		activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
		host.settle();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		assertEquals(List.of(), broadcasts);
	}

	@Test
	public void noStorageLiveStreamAndUnreadableTrackGiveToasts() {
		// Without external storage the toast appears at once, before any settle.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(2, 0);
		assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Installs a playlist of a live stream and a missing file, then sends the loaded broadcast
		// so that the activity shows it.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
		expander.id = "Audio539683/playlist_981226_850642_539683";
		Audio539683_PlaylistManager.setCurrentPlaylist(expander.setTracks(new String[]{"http://127.0.0.1:9/live", "/nowhere/gone.wav"},
				new String[]{"Live", "Gone"}, new String[]{"", ""}, new String[]{"live", "audio"}).build());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.cyrezo.newsongs.Audio539683.PlaylistManager.broadcast.PLAYLIST_LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT));
		host.settle();
		select(3, 0);
		// The live stream is refused before any work starts, so no broadcast follows even after
		// settling.
		assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
		host.settle();
		assertEquals(List.of(), broadcasts);
		// The missing file fails only after the work runs: an ERROR broadcast, an error toast and
		// no alarm default.
		select(3, 1);
		host.settle();
		assertEquals("Unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("ERROR"), broadcasts);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
	}

	@Test
	public void writeSettingsResultGoesOnOnlyWhenAllowed() {
		allowWriteSettings(false);
		select(2, 1);
		assertEquals(activity.getString(R.string.write_settings_permission_request), message());
		// The positive button opens the system write-settings screen for this package, and answer
		// returns RESULT_CANCELED while the permission is still refused.
		click(DialogInterface.BUTTON_POSITIVE);
		Intent settings = answer(Activity.RESULT_CANCELED, null);
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.cyrezo.newsongs", settings.getDataString());
		// Still not allowed: the request is dropped, and a later result finds nothing pending.
		allowWriteSettings(true);
		activity.onActivityResult(50, Activity.RESULT_CANCELED, null);
		host.settle();
		assertEquals(List.of(), broadcasts);
		// In the second round the permission becomes allowed before the settings screen returns,
		// so the same cancelled result goes on and the sound is set: the permission decides, not
		// the result code.
		allowWriteSettings(false);
		select(2, 1);
		click(DialogInterface.BUTTON_POSITIVE);
		allowWriteSettings(true);
		answer(Activity.RESULT_CANCELED, null);
		assertEquals("The notification sound is set", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storagePermissionRequestRationaleAndResult() {
		// With the storage permission denied and no rationale, select asks the system directly,
		// with no dialog first.
		shadowOf(host.app).denyPermissions(STORAGE);
		select(3, 2);
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		// A denial ends the request with no broadcast.
		answerStorage(PackageManager.PERMISSION_DENIED);
		assertEquals(List.of(), broadcasts);
		// With the rationale on, the explanation dialog comes first; its negative button drops the
		// request, so a grant delivered afterwards sets nothing.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		select(3, 2);
		assertEquals(activity.getString(R.string.file_save_permission_request), message());
		click(DialogInterface.BUTTON_NEGATIVE);
		activity.onRequestPermissionsResult(3, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
		host.settle();
		assertEquals(List.of(), broadcasts);
		select(3, 2);
		// The positive button goes on to the system request, and a grant then finishes setting the
		// alarm sound.
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		answerStorage(PackageManager.PERMISSION_GRANTED);
		assertEquals("The alarm sound is set", ShadowToast.getTextOfLatestToast());
	}

	/** Returns the result of the screen the activity started last, as the system does. */
	private Intent answer(int resultCode, Intent data) {
		// Takes the next started-for-result screen off the shadow's queue, so each call answers
		// the oldest screen not yet answered.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, resultCode, data);
		host.settle();
		return request;
	}

	private void answerStorage(int result) {
		// Shapes the result the way the system permission screen does, with the names and results
		// extras, and with RESULT_OK whether or not the permission is granted.
		answer(Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
	}

	private void select(int group, int index) {
		// The item's id carries the track index and its group id the ringtone type, the two values
		// the tests pair in each call.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		activity.onContextItemSelected(item);
	}

	private void allowWriteSettings(boolean allowed) {
		// Sets the write-settings app-op for this app's uid and package; a refusal is modelled
		// with MODE_ERRORED.
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private static AlertDialog dialog() {
		// The latest dialog Robolectric saw; callers take it to be an AlertDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message() {
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	private void click(int button) {
		// Settles after the click, so that whatever the button started has run before the caller
		// asserts.
		dialog().getButton(button).performClick();
		host.settle();
	}
}
