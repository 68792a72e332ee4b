/*
 * Robolectric tests that play three tones, Low, Middle and High Tone, through the Audio539683
 * screen and AudioService, with Host delivering service intents and moving the clock. start lays
 * the list out so that rows are real child views to tap or long-press. tap and menu settle
 * afterwards, so the service's answer reaches the screen before each assert. The last test drives
 * AudioService directly with built playlists to check which loaded or expanded playlist it takes.
 */
package com.cyrezo.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The playback jobs, driven through the screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh Host.
	 */
	private final Host host = new Host();
	private Audio539683 activity;

	private void start() {
		activity = Robolectric.buildActivity(Audio539683.class).setup().get();
		host.settle();
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// A fixed 1080 by 1920 layout creates the rows, so row(index) has children to return.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 1920);
	}

	private View row(int index) {
		// A child index, which equals the list position only while the list is at its top.
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
	}

	private void tap(View view) {
		view.performClick();
		host.settle();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		host.settle();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private AudioService service() {
		return host.service(AudioService.class);
	}

	private String sharedText() {
		// Each call takes the next started activity, so two shares need two calls.
		return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void tappingATrackPlaysItAndTheScreenFollows() {
		start();
		tap(row(1));
		assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
		assertEquals("Middle Tone", text(R.id.track_title));
		// Host's 3000 ms duration shows as 0:03.
		assertEquals("0:03", text(R.id.time_total));
		host.advance(1000);
		assertEquals("0:01", text(R.id.time_current));
		// Progress is in milliseconds: 1000 / 1000 = 1.
		assertEquals(1, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress() / 1000);
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void controlsPauseResumeSkipAndSeek() {
		start();
		tap(row(0));
		host.advance(1000);
		tap(activity.findViewById(R.id.pause));
		assertEquals(AudioService.PlaybackState.Paused, service().getPlaybackState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		tap(activity.findViewById(R.id.play));
		assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
		// Resuming keeps the position reached before the pause, 1 s.
		assertEquals(1, service().getPosition() / 1000);
		tap(activity.findViewById(R.id.next));
		assertEquals("Middle Tone", text(R.id.track_title));
		tap(activity.findViewById(R.id.prev));
		assertEquals("Low Tone", text(R.id.track_title));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// fromUser set to true makes this a user seek to 2000 ms.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		host.settle();
		assertEquals(2, service().getPosition() / 1000);
		assertEquals("0:02", text(R.id.time_current));

		Playlist other = new Playlist();
		other.id = "other";
		// With a playlist of another id on the service, next still moves the screen's own playlist
		// to index 1 and leaves other at -1. The service's track name stays Low Tone.
		service().setPlaylist(other);
		tap(activity.findViewById(R.id.next));
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		assertEquals(1, ((PlaylistAdapter) recycler.getAdapter()).playlist.getCurrentIndex());
		assertEquals("Low Tone", service().getTrackName());
		assertEquals(-1, other.getCurrentIndex());
	}

	@Test
	public void shuffleAndRepeatSetTheOrderAndWhatFollowsATrack() {
		start();
		tap(activity.findViewById(R.id.indicator_shuffle));
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, service().getShuffleMode());
		// The shuffle order covers all three tracks.
		assertEquals(3, service().getPlaylist().shuffleOrder.size());
		menu(R.id.shuffle_mode_off);
		// The mode is saved in preferences by name.
		assertEquals("SEQUENTIAL", activity.getSharedPreferences(Audio539683.PREFS_FILENAME, 0).getString(Audio539683.PREF_PLAYLIST_MODE, ""));

		ImageView repeat = activity.findViewById(R.id.indicator_repeat);
		tap(repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
		tap(row(2));
		// With repeat-one on, High Tone ends after 3000 ms and plays again.
		host.advance(Host.TRACK_MILLIS);
		assertEquals("High Tone", service().getTrackName());
		assertEquals(AudioService.PlaybackState.Playing, service().getPlaybackState());
		tap(repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		host.advance(Host.TRACK_MILLIS);
		// Repeat-all wraps from the last track, High Tone, to the first, Low Tone.
		assertEquals("Low Tone", service().getTrackName());
		menu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, service().getRepeatMode());
		tap(row(2));
		host.advance(Host.TRACK_MILLIS);
		// With repeat off, the end of the last track stops playback.
		assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
	}

	@Test
	public void menuSharesStopsAndGoesToTheCurrentTrack() {
		start();
		menu(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
		tap(row(0));
		menu(R.id.share);
		assertEquals("Listening to Low Tone", sharedText());
		menu(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service().getPlaybackState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		menu(R.id.share);
		// Stopping keeps the last track, so sharing still names it.
		assertEquals("Listening to Low Tone", sharedText());
	}

	/** The window shows one row of the list. */
	@Test
	@Config(qualifiers = "h300dp")
	public void goToCurrentTrackScrollsItsRowToTheTop() {
		start();
		// Row 2 becomes current, then the list scrolls back to the top, so only going to the
		// current track can bring that row first.
		tap(row(2));
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		recycler.scrollToPosition(0);
		host.settle();
		menu(R.id.goto_current_track);
		assertEquals(2, ((LinearLayoutManager) recycler.getLayoutManager()).findFirstVisibleItemPosition());
	}

	@Test
	public void longPressOpensTheTrackMenuWhoseShareSendsTheTrack() {
		start();
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(1).createContextMenu(menu);
		List<CharSequence> titles = new ArrayList<>();
		MenuItem share = null;
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle());
			// Group id 4 marks the share item.
			share = menu.getItem(i).getGroupId() == 4 ? menu.getItem(i) : share;
		}
		assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm sound, Share]", titles.toString());
		activity.onContextItemSelected(share);
		assertEquals("Listening to Middle Tone", sharedText());
	}

	private Intent play(int index) {
		return new Intent("com.cyrezo.newsongs.audio.action.PLAY", null, host.app, AudioService.class)
				.putExtra("com.cyrezo.newsongs.extra.TRACK_INDEX", index);
	}

	private static Playlist tones(String id, String... files) {
		Playlist playlist = new Playlist();
		playlist.id = id;
		playlist.folder = "Audio539683";
		for (String file : files) {
			// The file name serves as both of the item's first two values.
			playlist.items.add(new AudioItem(file, file, "", ""));
		}
		return playlist;
	}

	@Test
	public void serviceTakesAnAwaitedPlaylistAndNewerCopiesOfItsOwn() {
		AudioService service = service();
		// Playing missing.wav leaves the service stopped.
		service.setPlaylist(tones("x", "missing.wav"));
		service.onStartCommand(play(0), 0, 1);
		host.settle();
		assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());

		PendingIntent load = PendingIntent.getService(host.app, 0,
				Audio539683_PlaylistManager.createLoadIntent(host.app, "y.json"), PendingIntent.FLAG_IMMUTABLE);
		// Asking for playlist y, which the service does not hold, makes it send the given load
		// intent, which shows up as the next started service.
		service.onStartCommand(play(1).putExtra("com.cyrezo.newsongs.extra.PLAYLIST_ID", "y")
				.putExtra("com.cyrezo.newsongs.extra.PLAYLIST_LOAD_INTENT", load), 0, 2);
		assertEquals(Audio539683_PlaylistManager.ACTION_LOAD_PLAYLIST, shadowOf(host.app).getNextStartedService().getAction());
		// Playlist z arrives first and is passed over. y is the awaited one, so its track 1,
		// high_tone.wav, plays.
		AudioService.onPlaylistLoaded(tones("z", "low_tone.wav", "high_tone.wav"));
		AudioService.onPlaylistLoaded(tones("y", "low_tone.wav", "high_tone.wav"));
		host.settle();
		assertEquals("high_tone.wav", service.getTrackName());
		assertEquals("y", service.getPlaylist().id);

		Playlist copy = tones("y", "high_tone.wav");
		// A newer copy of y becomes the service's playlist, and its current index follows the
		// playing high_tone.wav to position 0 in the copy.
		AudioService.onPlaylistExpanded(copy);
		host.settle();
		assertSame(copy, service.getPlaylist());
		assertEquals(0, copy.getCurrentIndex());
	}
}
