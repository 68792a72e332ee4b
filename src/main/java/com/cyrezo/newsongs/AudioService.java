/*
 * A started and bound service that holds at most one MediaPlayer, for the current playlist track.
 * onStartCommand maps the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions onto play, pause, stop and
 * the playlist's skip methods. play prepares the player asynchronously and onPrepared starts it;
 * onCompletion advances to the next track and onError stops. Every state change is mirrored into
 * the playlist and sent as a local broadcast. The static running field lets the playlist manager
 * hand newer playlists to the live instance on the main thread.
 */
package com.cyrezo.newsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer: bundled files from the playlist's asset folder,
 * other files and web addresses by their URL. It takes the actions the screen sends and tells
 * the screen its state through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String EXTRA = "com.cyrezo.newsongs.extra.";

	/** The service while it runs, for the playlist manager's calls. */
	private static AudioService running;

	/** The track that playing starts at when no track is given. */
	int startIndex;
	/** Whether to play startIndex as soon as the playlist awaitedId arrives. */
	private boolean startPlaying;
	/**
	 * Id of the playlist requested through PLAYLIST_LOAD_INTENT, which takePlaylist matches
	 * against.
	 */
	private String awaitedId;
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * PLAYER_TYPE from the last PLAY request, echoed in every STATE_CHANGED broadcast.
	 */
	private int playerType;

	/** A playlist the playlist manager has loaded: a service playing the same one takes it. */
	static void onPlaylistLoaded(Playlist playlist) {
		takeOnMainThread(playlist);
	}

	/** A playlist the playlist manager has expanded: a service playing the same one takes it. */
	static void onPlaylistExpanded(Playlist playlist) {
		takeOnMainThread(playlist);
	}

	private static void takeOnMainThread(final Playlist newPlaylist) {
		// Posted to the main looper so that takePlaylist runs on the same thread as the service's
		// other callbacks; running is read when the post runs, so a service that has stopped in
		// the meantime is skipped.
		new Handler(Looper.getMainLooper()).post(() -> {
			AudioService service = running;
			if (service != null && newPlaylist != null) {
				service.takePlaylist(newPlaylist);
			}
		});
	}

	/** Takes a newer copy of its playlist, staying on its track and modes, or plays an awaited one. */
	private void takePlaylist(Playlist newPlaylist) {
		// An awaited playlist takes priority and starts at startIndex. Example: after PLAY with id
		// "p2" and index 3, the first playlist with id "p2" to arrive plays its track 3.
		if (startPlaying && newPlaylist.id != null && newPlaylist.id.equals(awaitedId)) {
			playlist = newPlaylist;
			startPlaying = false;
			play(startIndex);
		} else if (newPlaylist.matches(playlist)) {
			newPlaylist.repeatMode = playlist.repeatMode;
			newPlaylist.shuffleMode = playlist.shuffleMode;
			newPlaylist.playbackState = state;
			// The current track may sit at another index in the newer copy, so it is found again
			// by URL; if it is absent, the copy keeps its own index.
			for (int i = 0; currentItem != null && i < newPlaylist.getSize(); i++) {
				if (AudioItem.sameTrack(newPlaylist.getItem(i), currentItem)) {
					newPlaylist.setCurrentIndex(i);
					break;
				}
			}
			playlist = newPlaylist;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy() {
		release();
		// Cleared only while it still points at this instance, so a newer instance stays
		// registered.
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
			String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			// Example: PLAY with id "p2" while this service holds "p1" sends the load intent and
			// waits until takePlaylist receives "p2"; if the load intent is cancelled, the wait is
			// dropped and nothing plays.
			if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
				// The track is in a playlist this service does not hold: load it, then play.
				awaitedId = id;
				startIndex = index;
				startPlaying = true;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					startPlaying = false;
				}
			} else if (state == PlaybackState.Paused && playlist != null && (index == -1 || index == playlist.getCurrentIndex())) {
				player.start();
				setState(PlaybackState.Playing);
			} else {
				// Otherwise playback starts over, at the given index or else at startIndex.
				play(index != -1 ? index : startIndex);
			}
		} else if (getPauseAction().equals(action)) {
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			// play runs only when the skip reports that the index moved.
			if (playlist != null && playlist.skipPrevious()) {
				play(playlist.getCurrentIndex());
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.skipNext(Playlist.AdvanceType.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	String getPlayAction() { return "com.cyrezo.newsongs.audio.action.PLAY"; }
	String getPauseAction() { return "com.cyrezo.newsongs.audio.action.PAUSE"; }
	String getStopAction() { return "com.cyrezo.newsongs.audio.action.STOP"; }
	String getPreviousAction() { return "com.cyrezo.newsongs.audio.action.PREVIOUS"; }
	String getNextAction() { return "com.cyrezo.newsongs.audio.action.NEXT"; }

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	void setStartPlaying(boolean startPlaying) {
		this.startPlaying = startPlaying;
	}

	void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	Playlist.PlaylistMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.PlaylistMode.SEQUENTIAL;
	}

	PlaybackState getPlaybackState() {
		return state;
	}

	/** The track the player is on, or last was on. */
	AudioItem getCurrentItem() {
		return currentItem;
	}

	String getTrackName() {
		return currentItem != null ? currentItem.title : "";
	}

	/** Whether the player holds a track, preparing, playing or paused. */
	boolean hasTrack() {
		return player != null;
	}

	/** Whether a track is being played or made ready to play. */
	boolean isActive() {
		return state == PlaybackState.Playing || state == PlaybackState.Preparing;
	}

	boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	/** Whether the track comes from the web as it plays. */
	boolean isStreaming() {
		// currentItem is always set while a player exists, because play sets both.
		return hasTrack() && currentItem.hasUrl();
	}

	/** The position in the track in milliseconds, -1 when none is ready. */
	int getPosition() {
		// The player is only asked once it is prepared; while preparing or stopped the answer is
		// -1.
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	/** The track's length in milliseconds, -1 when none is ready. */
	int getDuration() {
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	void seekTo(int position) {
		if (isPlaying() || isPaused()) {
			player.seekTo(position);
			// The broadcast carries the requested position, not one read back from the player.
			send(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	/** Starts preparing the playlist's track at index; it plays when ready. */
	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		// A missing or unplayable item returns before release, so the current player keeps going.
		if (item == null || !item.isPlayable()) {
			return;
		}
		// The old player is released before the new one is made, so only one exists at a time.
		release();
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// TRACK_CHANGED goes out before the data source is set, so receivers hear of the track
		// even if it then fails.
		send(broadcast("TRACK_CHANGED"));
		try {
			if (item.isAsset()) {
				String folder = playlist.folder;
				// Asset names are relative to the playlist's folder, so folder "pl1" and url
				// "a.mp3" open "pl1/a.mp3"; the descriptor is closed right after setDataSource.
				try (AssetFileDescriptor afd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)) {
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			} else {
				player.setDataSource(item.url);
			}
			setState(PlaybackState.Preparing);
			send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
			// Prepares without blocking; onPrepared or onError follows.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A missing asset, a bad path or URL, and a player in the wrong state all end the same
			// way.
			fail();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	/** At a track's end plays the next one that the repeat and shuffle modes give, else stops. */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// AUTOMATIC lets the playlist tell a track's end apart from the user's NEXT, which passes
		// MANUAL.
		if (playlist != null && playlist.skipNext(Playlist.AdvanceType.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		// Returning true marks the error as handled, so the player does not also call
		// onCompletion.
		return true;
	}

	private void fail() {
		stop();
		// currentItem survives stop, so the message names the track that failed.
		send(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, getTrackName())));
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrored into the playlist so that a newer copy passed to takePlaylist can carry it
			// over.
			playlist.playbackState = newState;
		}
		send(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name()).putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private static Intent broadcast(String name) {
		// Receivers filter on "com.cyrezo.newsongs.broadcast." followed by the name, for example
		// STATE_CHANGED.
		return new Intent("com.cyrezo.newsongs.broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
