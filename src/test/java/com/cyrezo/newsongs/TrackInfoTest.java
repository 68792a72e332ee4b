/*
 * Checks the track-info dialog that the activity opens from a row's context menu: tags read from a
 * bundled file, figures read from a live stream's status page, and the cases where there is
 * nothing to show. Background tasks wait in work, through the executor set in setUp, and run only
 * when finishWork drains them, so a test can look at the progress dialog or cancel it first.
 * StreamInfo.parse is also tested on its own against the comma-separated status line.
 */
package com.cyrezo.newsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * Runnables that the paused AsyncTask executor hands over, in the order they were submitted.
	 */
	private final List<Runnable> work = new ArrayList<>();
	private Host host;
	private Audio539683 activity;

	@Before
	public void setUp() {
		host = new Host();
		// The host's part. Robolectric names a descriptor's source by the descriptor, new at each
		// open: name a bundled file by its offset in the packaged assets, so a test can give it tags.
		// Background work waits in work until finishWork runs it.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		activity = Robolectric.buildActivity(Audio539683.class).setup().get();
		host.settle();
		// The executor is replaced only after the launch has settled, so the launch's own work
		// runs normally and only later tasks wait in work.
		ShadowPausedAsyncTask.overrideExecutor(work::add);
	}

	@After
	public void tearDown() {
		// The current playlist is static, so clearing it keeps a loaded test list out of the next
		// test.
		Audio539683_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void bundledTrackShowsItsTags() throws Exception {
		DataSource source;
		// Builds the data source the way the transform names it, from the asset's descriptor and
		// offset, so the tags attach to the source the retriever opens.
		try (AssetFileDescriptor afd = activity.getAssets().openFd("Audio539683/middle_tone.wav")) {
			source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		}
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "A");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		// Row 1 is middle_tone.wav; the progress dialog stays up until the queued work runs.
		trackInfo(1);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		finishWork();
		assertEquals("A", text(R.id.title_text));
		assertEquals("Tone Maker", text(R.id.artist_text));
		assertEquals("Tones", text(R.id.album_text));
		assertEquals("2019", text(R.id.year_text));
		// No tag supplies the description, so this text comes from the playlist item; a bundled
		// file hides the stream section.
		assertEquals("A plain tone at 440 Hz.", text(R.id.description_text));
		assertEquals(View.GONE, view(R.id.shoutcast_heading).getVisibility());
	}

	@Test
	public void liveStreamShowsTheServersFigures() throws Exception {
		try (StreamServer server = new StreamServer(12, 1, 30, 100, 9, 128, "Song, Live")) {
			load(new String[] {server.streamUrl()}, "Radio", "Live radio.", "live");
			trackInfo(0);
			finishWork();
		}
		// The stream's song line follows the title after a blank line, and the server figures are
		// listed one per line.
		assertEquals("Radio\n\nSong, Live", text(R.id.title_text));
		assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
				text(R.id.shoutcast_text));
		assertEquals("Live radio.", text(R.id.description_text));
		assertEquals(View.GONE, view(R.id.artist_text).getVisibility());
	}

	@Test
	public void unreadableFiguresStillShowTitleAndDescription() throws Exception {
		// The server is closed before the request, so reading the figures fails; the title and
		// description still show and the figures are hidden.
		StreamServer server = new StreamServer(1, 1, 1, 1, 1, 1, "");
		server.close();
		load(new String[] {server.streamUrl()}, "Radio", "Live radio.", "live");
		trackInfo(0);
		finishWork();
		assertEquals("Radio", text(R.id.title_text));
		assertEquals("Live radio.", text(R.id.description_text));
		assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
		// Cancelling the progress dialog before the queued work runs cancels the task, and after
		// the work runs the activity's task, pending item and showing flag are cleared.
		trackInfo(0);
		InfoTask task = activity.infoTask;
		ShadowDialog.getLatestDialog().cancel();
		finishWork();
		assertTrue(task.isCancelled());
		assertNull(activity.infoTask);
		assertNull(activity.pendingInfoItem);
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void statusPageRules() {
		// Fields are read in the order current, online, peak, max, total, bitrate, with the rest
		// as the description, commas kept and page tags stripped: 5,0,7,50,4,64,A, B, C gives
		// current 5, online 0, peak 7, max 50, total 4 and bitrate 64.
		StreamInfo info = StreamInfo.parse("<html><body>5,0,7,50,4,64,A, B, C</body></html>\n");
		assertEquals(0, info.online);
		assertEquals(5, info.currentListeners);
		assertEquals(4, info.totalListeners);
		assertEquals(7, info.peakListeners);
		assertEquals(50, info.maxListeners);
		assertEquals(64, info.bitrate);
		assertEquals("A, B, C", info.getDescription());
		// A trailing comma with nothing after it gives an empty description; six fields with no
		// seventh, an empty string, a non-numeric field or a page without the line all give the
		// shared empty instance.
		assertEquals("", StreamInfo.parse("5,1,7,50,4,64,").getDescription());
		assertSame(StreamInfo.empty(), StreamInfo.parse("5,1,7,50,4,64"));
		assertSame(StreamInfo.empty(), StreamInfo.parse(""));
		assertSame(StreamInfo.empty(), StreamInfo.parse("5,1,seven,50,4,64,Song"));
		assertSame(StreamInfo.empty(), StreamInfo.parse("<html><body>Not found</body></html>"));
	}

	@Test
	public void emptyFieldsAreLeftOut() throws Exception {
		// With an empty title and description the title falls back to the no-title string, and
		// every empty section is hidden together with its heading.
		load(new String[] {"low_tone.wav"}, "", "", "audio");
		trackInfo(0);
		finishWork();
		assertEquals(activity.getString(R.string.track_has_no_title), text(R.id.title_text));
		for (int id : new int[] {R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading,
				R.id.year_text, R.id.shoutcast_heading, R.id.description_heading, R.id.description_text}) {
			assertEquals(View.GONE, view(id).getVisibility());
		}
		// Nothing to get info for: the dialog says so. (Robolectric prepares a managed dialog only
		// when it creates one, Android each time it is shown: so the dialog is made anew.)
		activity.removeDialog(2);
		activity.showDialog(3);
		host.settle();
		// With no item to describe, the title shows the unable-to-get-info string and the
		// description is hidden.
		assertEquals(activity.getString(R.string.unable_to_get_track_info), text(R.id.title_text));
		assertEquals(View.GONE, view(R.id.description_text).getVisibility());
	}

	/** Gives the activity a playlist of one track, as the playlist manager hands it one. */
	private void load(String[] files, String title, String description, String type) {
		// Gives the expander the activity, an id, the activity class and one track; the loaded
		// broadcast then makes the activity show the new current playlist.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(activity);
		expander.id = "Audio539683/test";
		expander.activityClass = Audio539683.class.getName();
		expander.setTracks(files, new String[] {title}, new String[] {description}, new String[] {type});
		Audio539683_PlaylistManager.setCurrentPlaylist(expander.build());
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(Audio539683_PlaylistManager.BROADCAST_PLAYLIST_LOADED));
		host.settle();
	}

	/** Long-presses the row and picks "Track info" from its context menu. */
	private void trackInfo(int row) {
		// Lays out the recycler so the row exists, builds the row's context menu, and checks that
		// item 0 is Track info before selecting it.
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 1920);
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		recycler.getChildAt(row).createContextMenu(menu);
		MenuItem item = menu.getItem(0);
		assertEquals(activity.getString(R.string.audio_context_menu_track_info), item.getTitle().toString());
		activity.onContextItemSelected(item);
	}

	/** Runs the queued background work on a worker thread, then settles. */
	private void finishWork() throws InterruptedException {
		host.settle();
		while (!work.isEmpty()) {
			// Each task runs on its own thread and is joined, so the tasks run off the main thread
			// one at a time; settling after each lets its result reach the main looper, which may
			// queue more work.
			Thread thread = new Thread(work.remove(0));
			thread.start();
			thread.join();
			host.settle();
		}
	}

	private View view(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails if the latest dialog is no longer showing, so a dismissed dialog is never read.
		assertTrue(dialog.isShowing());
		return dialog.findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}
}
