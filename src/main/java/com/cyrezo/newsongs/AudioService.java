package com.cyrezo.newsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist's tracks. (Skeleton: filled by the playback work.)
 */
public class AudioService extends Service {

	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	int startIndex;

	static void onPlaylistLoaded(Playlist playlist) { }

	static void onPlaylistExpanded(Playlist playlist) { }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	String getPlayAction() { return "com.cyrezo.newsongs.audio.action.PLAY"; }
	String getPauseAction() { return "com.cyrezo.newsongs.audio.action.PAUSE"; }
	String getStopAction() { return "com.cyrezo.newsongs.audio.action.STOP"; }
	String getPreviousAction() { return "com.cyrezo.newsongs.audio.action.PREVIOUS"; }
	String getNextAction() { return "com.cyrezo.newsongs.audio.action.NEXT"; }
	Playlist getPlaylist() { return null; }
	void setPlaylist(Playlist playlist) { }
	void setStartPlaying(boolean startPlaying) { }
	void setRepeatMode(Playlist.RepeatMode mode) { }
	Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	Playlist.PlaylistMode getShuffleMode() { return Playlist.PlaylistMode.SEQUENTIAL; }
	PlaybackState getPlaybackState() { return PlaybackState.Stopped; }
	AudioItem getCurrentItem() { return null; }
	String getTrackName() { return ""; }
	boolean hasTrack() { return false; }
	boolean isActive() { return false; }
	boolean isPlaying() { return false; }
	boolean isPaused() { return false; }
	boolean isStreaming() { return false; }
	int getPosition() { return -1; }
	int getDuration() { return -1; }
	void seekTo(int position) { }
}
