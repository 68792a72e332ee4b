/*
 * Robolectric tests of the audio cache service, driven through the Audio539683 screen's context
 * menu while a local HTTP server serves a fixed tone. Host stands in for the system. launch builds
 * the screen, settles the services and records the last name of each cache broadcast in heard. As
 * these tests use them, menu group 12 with a track index starts a download, 13 cancels it and 19
 * deletes the file. held and await let a download stop part-way on the server while the test
 * checks the service, then release it through the hold latch.
 */
package com.cyrezo.newsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Refilled with the same seeded bytes before each test; its length is the Content-Length the
	 * server declares.
	 */
	static final byte[] TONE = new byte[100_000];
	static final String FILE = "audio_cache.dat";
	/**
	 * Keeps /held responses paused after 70000 bytes until a test or stop() counts it down.
	 */
	final CountDownLatch hold = new CountDownLatch(1);
	final List<String> heard = new ArrayList<>();
	/** The FILE extra of each ERROR broadcast. */
	final List<String> failed = new ArrayList<>();
	HttpServer server;
	Host host;
	ActivityController<Audio539683> screen;
	AudioCacheService cache;

	// Serves TONE as audio, or as text/html for *.html; /held* pauses after 70000 bytes until released.
	@Before
	public void serve() throws IOException {
		// Seed 7 gives the same bytes every run, so a file on disk can be compared with TONE.
		new Random(7).nextBytes(TONE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run at once on the thread that starts them.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AudioCacheService.registerMap(FILE, null); // left by an earlier test in this process
		// other.dat is cleared the same way, since tests load it too.
		AudioCacheService.registerMap("other.dat", null);
		// Port 0 takes any free port; at() reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			String path = x.getRequestURI().getPath();
			x.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
			x.sendResponseHeaders(200, TONE.length);
			try (OutputStream body = x.getResponseBody()) {
				body.write(TONE, 0, 70000);
				// The flush sends the first 70000 bytes before the wait, so a held download shows
				// as DOWNLOADING with progress.
				body.flush();
				if (path.startsWith("/held")) {
					// The wait lasts at most 5 s, so a test that never releases the latch does not
					// stall the server thread forever.
					hold.await(5, TimeUnit.SECONDS);
				}
				body.write(TONE, 70000, TONE.length - 70000);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		server.start();
	}

	@After
	public void stop() {
		// Released first so that held handlers finish before the server stops.
		hold.countDown();
		server.stop(0);
	}

	@Test
	public void downloadsATrackIntoTheCacheOnce() throws Exception {
		launch();
		String url = held();
		NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> {
			Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
			return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
		});
		Bundle shown = shadowOf(notifications).getNotification(R.id.audio_download_notification).extras;
		// The notification's maximum is the declared length, 100000 bytes.
		assertEquals(TONE.length, shown.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertTrue(shown.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("_held.wav"));
		hold.countDown();
		await(() -> heard.contains("DOWNLOADED"));
		assertTrue(cache.isCached(url) && cache.hasFile(url));
		assertArrayEquals(TONE, Files.readAllBytes(new File(cache.getPath(url)).toPath()));

		// Asking again for a cached track only reports ALREADY_IN_CACHE and lets the service leave
		// the foreground.
		menu(12, 0);
		host.settle();
		assertTrue(heard.contains("ALREADY_IN_CACHE"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aRefusedTypeOrADeadServerEndsInError() throws Exception {
		launch();
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		menu(12, 2); // no network: nothing starts
		shadowOf(connectivity).setActiveNetworkInfo(network);
		// A text/html answer is refused by the cache, as the ERROR checks below show.
		String page = track(0, at("/page.html"));
		int closed;
		// Binding a socket and then closing it yields a port where nothing listens, so the
		// connection is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		String dead = track(1, "http://127.0.0.1:" + closed + "/tone.wav");
		menu(12, 0);
		menu(12, 1);
		host.settle();
		assertEquals(2, Collections.frequency(heard, "ERROR"));
		// The FILE extras are the URLs, in the order they were asked for.
		assertEquals(Arrays.asList(page, dead), failed);
		assertEquals(CacheItem.Status.ERROR, cache.getItem(page).status);
		assertEquals(CacheItem.Status.ERROR, cache.getItem(dead).status);
		assertFalse(new File(cache.getPath(page)).exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void cancelsADownload() throws Exception {
		launch();
		String url = held();
		// Cancels track 0 while the server holds the body; deliver keeps the test from waiting on
		// the worker.
		menu(13, 0);
		host.deliver();
		hold.countDown();
		await(() -> cache.getItem(url).status == CacheItem.Status.CANCELLED);
		// Neither the finished file nor its .part file is left.
		assertFalse(new File(cache.getPath(url)).exists() || new File(cache.getPath(url) + ".part").exists());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void deletesACachedFile() {
		launch();
		String url = track(0, at("/tone.wav"));
		menu(12, 0);
		host.settle();
		String path = cache.getPath(url);
		menu(19, 0);
		host.settle();
		assertTrue(heard.contains("DELETED"));
		assertFalse(new File(path).exists() || cache.hasFile(url));
		// After deleting, the item is READY again rather than gone from the map.
		assertEquals(CacheItem.Status.READY, cache.getItem(url).status);
	}

	@Test
	public void aDeleteThatEndsAfterTheServiceIsDestroyedIsStillReported() {
		launch();
		String url = track(0, at("/tone.wav"));
		menu(12, 0);
		host.settle();
		menu(19, 0);
		// The delete is handed over but not run to its end before the service goes.
		host.deliver();
		cache.onDestroy(); // before the delete task reports
		host.settle();
		assertTrue(heard.contains("DELETED"));
	}

	@Test
	public void theMapIsSavedWhenTheLastDownloadEndsAndLoadedByANewService() {
		launch();
		String url = track(0, at("/tone.wav"));
		menu(12, 0);
		host.settle();
		assertTrue(heard.contains("SAVED"));
		String path = cache.getPath(url);
		cache.onDestroy(); // the app's process ends
		// Dropping the registered map makes the next launch read FILE from storage.
		AudioCacheService.registerMap(FILE, null);
		launch();
		assertTrue(cache.hasFile(url));
		assertEquals(path, cache.getPath(url));
	}

	@Test
	public void mergesTheOldCacheFileOnce() throws Exception {
		// A map left under the old file name, with the tone downloaded.
		String url = store("Audio539683_cache.dat", at("/tone.wav"));
		launch();
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
		assertFalse(host.app.getFileStreamPath("Audio539683_cache.dat").exists());
		// The old name is deleted and also marked not found, so the merge happens only once.
		assertTrue(AudioCacheService.isNotFound(host.app, "Audio539683_cache.dat"));
		// Even with only-if-changed set, the save writes FILE, so the merge counts as a change.
		host.app.startService(new Intent("com.example.newsongs.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
			.putExtra("com.example.newsongs.extra.ONLY_IF_CHANGED", true));
		host.settle();
		assertEquals(CacheItem.Status.DOWNLOADED, stored(FILE).getStatus(url));
	}

	@Test
	public void loadingAnotherMapFileMakesItCurrent() throws Exception {
		String url = store("other.dat", at("/tone.wav"));
		launch();
		host.app.startService(new Intent("com.example.newsongs.AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
			.putExtra("com.example.newsongs.extra.FILENAME", "other.dat"));
		host.settle();
		assertEquals("other.dat", cache.currentFile);
		assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
	}

	@Test
	public void playlistCacheTaskMatchesTheFilesOnDisk() throws Exception {
		launch();
		// Relative URLs, because nothing is fetched in this test.
		String gone = track(0, "gone.wav");
		String kept = track(1, "kept.wav");
		for (String url : new String[] {gone, kept}) {
			// Both tracks get a path and DOWNLOADED status, and gone is also marked cached, but
			// only kept's file is written.
			cache.cache.setPath(url, cache.cache.createPath(url));
			cache.setStatus(url, CacheItem.Status.DOWNLOADED);
		}
		cache.setCached(gone, true);
		File file = new File(cache.getPath(kept));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), TONE);
		// Bringing the screen back runs the check of the map against the disk.
		screen.pause().stop().restart().resume();
		host.settle();
		assertFalse(cache.hasFile(gone));
		assertTrue(cache.hasFile(kept));
	}

	@Test
	public void theNotificationStaysUntilTheLastPendingDownloadEnds() throws Exception {
		launch();
		// Track 1 needs no hold; track 0 is held, and its second request is ignored as already
		// pending.
		String quick = track(1, at("/tone.wav"));
		menu(12, 1);
		String slow = track(0, at("/held.wav"));
		menu(12, 0);
		menu(12, 0); // already pending
		host.deliver();
		await(() -> cache.hasFile(quick));
		// While the slow download is still pending, the service stays in the foreground and the
		// map is not yet saved.
		assertFalse(shadowOf(cache).isForegroundStopped() || heard.contains("SAVED"));
		hold.countDown();
		await(() -> cache.hasFile(slow) && heard.contains("SAVED"));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aDownloadForAnotherMapFileIsRecordedByTheUpdater() throws Exception {
		launch();
		String url = held();
		// A screen with another map file binds.
		cache.saveFile(FILE);
		cache.closeCache(FILE);
		// The current map becomes other.dat while the download for FILE goes on.
		cache.setCurrentFile("other.dat", false);
		hold.countDown();
		await(() -> !cache.isPending(url));
		// The finished download reaches FILE in storage, not the current map.
		assertTrue(stored(FILE).hasFile(url) && heard.contains("DOWNLOADED"));
		assertFalse(cache.isCached(url));
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void aSecondSaveOrLoadOfTheSameFileWaitsForTheFirst() {
		launch();
		// Two saves and two loads record only two service starts, because a repeat waits for the
		// one already started.
		cache.saveFile(FILE);
		cache.saveFile(FILE);
		cache.loadFile("other.dat");
		cache.loadFile("other.dat");
		assertEquals(2, shadowOf(host.app).getAllStartedServices().size());
		host.settle();
		// Once those have run, a new save and a new load are not held back.
		cache.saveFile(FILE);
		cache.loadFile("other.dat");
		assertEquals(2, shadowOf(host.app).getAllStartedServices().size());
	}

	private void launch() {
		host = new Host();
		screen = Robolectric.buildActivity(Audio539683.class).setup();
		host.settle();
		cache = host.service(AudioCacheService.class);
		IntentFilter filter = new IntentFilter();
		for (String action : "DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED".split(" ")) {
			filter.addAction("com.example.newsongs.AudioCache.broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The filter also names the default category, so broadcasts carrying it match; intents
		// without it still match.
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Keeps the text after the last dot, for example SAVED from the broadcast.SAVED
				// action.
				heard.add(intent.getAction().replaceAll(".*\\.", ""));
				if (intent.getAction().endsWith("ERROR")) {
					failed.add(intent.getStringExtra("com.example.newsongs.extra.FILE"));
				}
			}
		}, filter);
	}

	private String at(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private String track(int index, String url) {
		// The assignment both sets the playlist item's URL and returns it.
		return ((PlaylistAdapter) screen.get().recyclerView.getAdapter()).playlist.getItem(index).url = url;
	}

	private void menu(int group, int index) {
		// The item id is the index, so menu(12, 0) is group 12, item 0, handed straight to
		// onContextItemSelected.
		RoboMenuItem item = new RoboMenuItem(index);
		item.setGroupId(group);
		screen.get().onContextItemSelected(item);
	}

	// Starts downloading track 0 from /held.wav and waits until the server holds it mid-way.
	private String held() throws InterruptedException {
		String url = track(0, at("/held.wav"));
		menu(12, 0);
		// Uses deliver rather than settle, so the test returns while the server still holds the
		// body.
		host.deliver();
		await(() -> cache.getItem(url).status == CacheItem.Status.DOWNLOADING);
		return url;
	}

	// Settles while the downloader's worker goes on by itself, until done holds, for at most 5 s.
	private void await(BooleanSupplier done) throws InterruptedException {
		// 500 rounds of a 10 ms sleep plus a settle give about 5 s; the final assert turns a
		// timeout into a failure.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			host.settle();
		}
		assertTrue(done.getAsBoolean());
	}

	// Writes a map file in which url is downloaded, as an earlier run of the app left it.
	private String store(String filename, String url) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setStatus(url, CacheItem.Status.DOWNLOADED);
		// Mode 0 is Context.MODE_PRIVATE, so the file lands among the app's private files.
		try (DataOutputStream out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput(filename, 0))) {
			map.write(out);
		}
		return url;
	}

	private AudioCacheMap stored(String filename) throws IOException {
		// Reads a map file straight from storage, apart from the running service.
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(host.app.openFileInput(filename))) {
			map.read(in);
		}
		return map;
	}
}
