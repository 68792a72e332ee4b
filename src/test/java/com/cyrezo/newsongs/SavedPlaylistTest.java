/*
 * Checks how the activity and Audio539683_PlaylistManager load a saved playlist file, fall back to
 * expanding the bundled tracks when the file is missing, stale or unreadable, and save the result.
 * Tests either write the file themselves with save at a chosen age, or start the manager with
 * intents built by intent() and read the outcome with getStatus. Every manager broadcast is
 * recorded in heard, so each test can assert the exact order of the load, expand and save steps.
 * DAY is the maximum age the tests pass, and a file older than that is reported STALE.
 */
package com.cyrezo.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The saved playlist: the activity loads, expands and saves it through the playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class SavedPlaylistTest {
	/**
	 * Name of the file in the app's private files directory that both the tests and the manager
	 * use.
	 */
	static final String FILE = "Audio539683_playlist.json";
	/**
	 * Each broadcast action is this prefix, then "broadcast.", then the action name.
	 */
	static final String PREFIX = "com.cyrezo.newsongs.Audio539683.PlaylistManager.";
	static final long DAY = 86400000L;
	/**
	 * Titles of the three bundled tracks in list order, as the screen shows them after an
	 * expansion.
	 */
	static final List<String> BUNDLED = Arrays.asList("Low Tone", "Middle Tone", "High Tone");

	final Host host = new Host();
	/** The manager's broadcasts, as "ACTION" or "ACTION:STATUS". */
	final List<String> heard = new ArrayList<>();

	public SavedPlaylistTest() {
		// The receiver is registered in the constructor, before any activity starts, so the
		// manager's first broadcasts are heard too.
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + action);
		}
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra("com.cyrezo.newsongs.PlaylistManager.extra.STATUS");
				// For example, a not-loaded broadcast with status STALE is stored as
				// PLAYLIST_NOT_LOADED:STALE, and a broadcast without a status is stored as its
				// action alone.
				heard.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
			}
		}, filter);
	}

	/**
	 * Builds a playlist with the bundled list's id and one high_tone.wav per title, using the
	 * titles as descriptions too; tracks() with no titles gives an empty list that still matches
	 * by id.
	 */
	static Playlist tracks(String... titles) {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio539683/playlist_981226_850642_539683", "Saved");
		expander.state = Playlist.PlaylistExpander.ExpanderState.RESOURCES;
		expander.activityClass = Audio539683.class.getName();
		String[] files = new String[titles.length];
		Arrays.fill(files, "high_tone.wav");
		return expander.setTracks(files, titles, titles, new String[0]).build();
	}

	void save(Playlist playlist, long age) throws IOException {
		// Writes the file with its timestamp moved back by age milliseconds; a negative age puts
		// it in the future.
		Playlist.PlaylistFile file = new Playlist.PlaylistFile(playlist);
		file.timestamp -= age;
		try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, 0))) {
			file.write(out);
		}
	}

	ActivityController<Audio539683> start() {
		ActivityController<Audio539683> controller = Robolectric.buildActivity(Audio539683.class).setup();
		host.settle();
		return controller;
	}

	/**
	 * Measures and lays out the recycler at a fixed size so that it creates its row views, then
	 * reads each row's title.
	 */
	static List<String> rows(Audio539683 activity) {
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 1920);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
		}
		return titles;
	}

	static MenuItem refreshItem(Audio539683 activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
	}

	@Test
	public void firstLaunchExpandsAndSavesTheBundledTracksThatTheNextLaunchLoads() {
		ActivityController<Audio539683> first = start();
		// On the first launch nothing is saved yet, so the load reports NOT_FOUND, and the bundled
		// tracks are expanded and then saved.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(BUNDLED, rows(first.get()));
		assertNotNull(refreshItem(first.get()));
		first.pause().stop().destroy();
		host.settle();
		heard.clear();
		assertEquals(BUNDLED, rows(start().get()));
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
		assertFalse(Playlist.hasSavedPlaylist(host.app));
	}

	@Test
	public void freshSavedFileIsLoadedAndListed() throws IOException {
		// Half a day is under DAY, so the file loads as it is, and its titles replace the bundled
		// ones.
		save(tracks("Saved One", "Saved Two"), DAY / 2);
		Audio539683 activity = start().get();
		assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
		assertEquals(Arrays.asList("Saved One", "Saved Two"), rows(activity));
		assertNotNull(refreshItem(activity));
	}

	@Test
	public void staleSavedFileOrRefreshIsExpandedAndSaved() throws IOException {
		// A minute past DAY gives STALE, so the bundled tracks are expanded and the file is
		// rewritten with a new timestamp; the match against tracks() shows that the id is
		// unchanged.
		save(tracks("Old One"), DAY + 60000);
		ActivityController<Audio539683> controller = start();
		Audio539683 activity = controller.get();
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);
		assertEquals(BUNDLED, rows(activity));
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.load(host.app, FILE);
		assertTrue(System.currentTimeMillis() - file.timestamp < 60000);
		assertTrue(new Playlist(file, host.app).matches(tracks()));

		heard.clear();
		MenuItem refresh = refreshItem(activity);
		// Refresh expands its action view while the work runs and collapses it once the work ends;
		// it runs expand and save again, with no load.
		activity.onOptionsItemSelected(refresh);
		assertTrue(refresh.isActionViewExpanded());
		host.settle();
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), heard);

		// With the file deleted, stopping the screen writes it again.
		assertTrue(host.app.deleteFile(FILE));
		controller.pause().stop();
		host.settle();
		assertTrue(new File(host.app.getFilesDir(), FILE).exists());
	}

	@Test
	public void aRefreshThatEndsWhileTheScreenIsStoppedReachesTheService() throws IOException {
		// Age 0 keeps the file fresh, so only the refresh expands; the screen is stopped before
		// the refresh ends, and the expanded list still becomes AudioService's playlist.
		save(tracks("Old One"), 0);
		ActivityController<Audio539683> controller = start();
		controller.get().onOptionsItemSelected(refreshItem(controller.get()));
		controller.pause().stop();
		host.settle();
		Playlist playing = host.service(AudioService.class).getPlaylist();
		assertEquals(BUNDLED.size(), playing.getSize());
		assertEquals(BUNDLED.get(0), playing.getItem(0).title);
	}

	@Test
	public void unreadableSavedFileEndsInErrorLoadingAndTheActivityGoesOn() throws IOException {
		// The body is cut off after its first key, so loading ends in ERROR_LOADING and the screen
		// still falls back to the bundled tracks.
		try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
			out.write("{\"timestamp\": ".getBytes("UTF-8"));
		}
		Audio539683 activity = start().get();
		assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", heard.get(0));
		assertEquals(BUNDLED, rows(activity));
	}

	Intent intent(String action, long maxAge) {
		// An explicit intent to the manager that names the file and the maximum age in
		// milliseconds.
		return new Intent(action, null, host.app, Audio539683_PlaylistManager.class)
				.putExtra(Audio539683_PlaylistManager.EXTRA_FILENAME, FILE)
				.putExtra(Audio539683_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, maxAge);
	}

	PlaylistStatus run(Intent intent) {
		// Starts the manager, settles, then reads the last status the manager recorded.
		host.app.startService(intent);
		host.settle();
		return Audio539683_PlaylistManager.getStatus(host.app);
	}

	@Test
	public void managerLoadsByMaxAgeOrFindsNoFile() throws IOException {
		// With no file the status is NOT_FOUND; a two-day-old file with maximum age DAY is STALE,
		// while the intent from createLoadIntent loads the same file as FRESH.
		assertEquals(PlaylistStatus.NOT_FOUND, run(intent(Audio539683_PlaylistManager.ACTION_LOAD_PLAYLIST, DAY)));
		Playlist saved = tracks("Kept");
		// An artist, a year and a live item are added to check that they survive the write and the
		// read.
		saved.items.get(0).artist = "Tone Maker";
		saved.items.get(0).year = "2024";
		saved.items.add(new AudioItem("http://127.0.0.1/live", "Radio", null, "live"));
		save(saved, 2 * DAY);
		assertEquals(PlaylistStatus.STALE, run(intent(Audio539683_PlaylistManager.ACTION_LOAD_PLAYLIST, DAY)));
		assertEquals(PlaylistStatus.FRESH, run(Audio539683_PlaylistManager.createLoadIntent(host.app, FILE)));
		Playlist loaded = Audio539683_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.matches(saved));
		assertEquals(saved.items, loaded.items);
		assertEquals("Tone Maker", loaded.items.get(0).artist);
		assertEquals("2024", loaded.items.get(0).year);
		assertTrue(loaded.items.get(1).liveInfo.isLive());
		assertEquals("Audio539683", loaded.folder);
		// A timestamp a minute in the future also counts as STALE.
		save(saved, -60000);
		assertEquals(PlaylistStatus.STALE, run(intent(Audio539683_PlaylistManager.ACTION_LOAD_PLAYLIST, DAY)));
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND", "PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_LOADED",
				"PLAYLIST_NOT_LOADED:STALE"), heard);
	}

	@Test
	public void cancelStopsLoadingAndExpanding() throws IOException {
		save(tracks("Any"), 0);
		Audio539683_PlaylistManager.setCurrentPlaylist(tracks("Any"));
		Audio539683_PlaylistManager manager = host.service(Audio539683_PlaylistManager.class);
		// The cancel action goes through onStartCommand, then the load and the expand run through
		// onHandleIntent on this thread; each reports its own cancel error once the main looper is
		// idled.
		manager.onStartCommand(intent(Audio539683_PlaylistManager.ACTION_CANCEL_PLAYLIST_LOAD, 0), 0, 1);
		manager.onHandleIntent(intent(Audio539683_PlaylistManager.ACTION_LOAD_PLAYLIST, DAY));
		manager.onHandleIntent(intent(Audio539683_PlaylistManager.ACTION_EXPAND_PLAYLIST, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), heard);
	}

	@Test
	public void failedSaveEndsInErrorSaving() {
		// A directory in the file's place makes the write fail, and a null current playlist fails
		// with the same status.
		assertTrue(new File(host.app.getFilesDir(), FILE).mkdirs());
		Audio539683_PlaylistManager.setCurrentPlaylist(tracks("Any"));
		assertEquals(PlaylistStatus.ERROR_SAVING, run(intent(Audio539683_PlaylistManager.ACTION_SAVE_PLAYLIST, 0)));
		Audio539683_PlaylistManager.setCurrentPlaylist(null);
		assertEquals(PlaylistStatus.ERROR_SAVING, run(intent(Audio539683_PlaylistManager.ACTION_SAVE_PLAYLIST, 0)));
		assertEquals(Arrays.asList("ERROR:ERROR_SAVING", "ERROR:ERROR_SAVING"), heard);
	}
}
