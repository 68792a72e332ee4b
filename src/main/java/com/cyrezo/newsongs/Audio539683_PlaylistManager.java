/*
 * Background service that loads, expands and saves a single playlist, one request at a time on the
 * IntentService worker thread. Each step records a PlaylistStatus both in a field and in a private
 * SharedPreferences file, so the static getStatus helpers can report progress to other components.
 * Outcomes are sent as local broadcasts that carry the file name, playlist id or status name. The
 * loaded or expanded playlist is kept in a static field that expand and save read. A cancel intent
 * is acted on in onStartCommand on the main thread, through volatile fields that the worker
 * checks.
 */
package com.cyrezo.newsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539683_PlaylistManager extends IntentService {

	public Audio539683_PlaylistManager() {
		super("Audio539683_PlaylistManager");
	}

	public static final String getStatusPrefsName() {
		return "com.cyrezo.newsongs.Audio539683.PlaylistManager.";
	}
	
	private static Playlist currentPlaylist;
	static final Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	public static final String ACTION_LOAD_PLAYLIST = "com.cyrezo.newsongs.Audio539683.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = "com.cyrezo.newsongs.Audio539683.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = "com.cyrezo.newsongs.Audio539683.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL_PLAYLIST_LOAD = "com.cyrezo.newsongs.Audio539683.PlaylistManager.action.CANCEL";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.cyrezo.newsongs.Audio539683.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyrezo.newsongs.Audio539683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.cyrezo.newsongs.Audio539683.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyrezo.newsongs.Audio539683.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADING_ERROR = "com.cyrezo.newsongs.Audio539683.PlaylistManager.broadcast.ERROR";
	
	public static final String EXTRA_FILENAME = "com.cyrezo.newsongs.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.cyrezo.newsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.cyrezo.newsongs.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.cyrezo.newsongs.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.cyrezo.newsongs.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.cyrezo.newsongs.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyrezo.newsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyrezo.newsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyrezo.newsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Builds a load request with a maximum age of 0, which turns the staleness check in
	 * loadPlaylist off; an intent without that extra defaults to one day instead.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio539683_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent, and nothing here clears it, so it holds for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns null unless the file loaded completely and is fresh; every other outcome is reported
	 * only through the status it sets.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds)
	{
		Playlist newPlaylist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before reading, so a slow load does not make the file look
				// older.
				long timeNow = System.currentTimeMillis();
				playlistFile.load(this, playlistFilename);
				if (!playlistFile.isCancelled() && playlistFile.state != Playlist.PlaylistFile.FileState.FAILED)
				{
					long ageMilliseconds = (timeNow - playlistFile.timestamp);
					// A future timestamp counts as stale too. Example: max age 86,400,000 ms and a
					// file 90,000,000 ms old gives STALE and a null result.
					if (maxAgeMilliseconds > 0 && (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = new Playlist(playlistFile, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(newPlaylist);
					}
				}
			}
			catch(FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Reads the status the service last committed, so callers can check progress without binding.
	 * A stored name that is not a PlaylistStatus constant makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		final SharedPreferences sharedPrefs = context.getSharedPreferences("com.cyrezo.newsongs.Audio539683.PlaylistManager", MODE_PRIVATE);
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * The field must be updated first because the broadcast helpers put status.name() in their
	 * intents; commit writes synchronously on the calling thread before returning.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences sharedPrefs = getSharedPreferences("com.cyrezo.newsongs.Audio539683.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (sharedPrefsEditor != null)
			{
				sharedPrefsEditor.putString("STATUS", status.name());
				sharedPrefsEditor.commit();
			}
		}
	}
	
	/**
	 * A null playlist or a null or empty name skips straight to the error path at the end, so
	 * every call ends in either SAVED or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null)
			{
				return;
			}
			try
			{
				playlistFile.state = Playlist.PlaylistFile.FileState.SAVING;
				DataOutputStream ostream = null;
				try
				{
					// MODE_PRIVATE replaces any existing file.
					ostream = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFilename, MODE_PRIVATE)));
					playlistFile.write(ostream);
					playlistFile.state = Playlist.PlaylistFile.FileState.SAVED;
				}
				catch(IOException ex) {
					playlistFile.state = Playlist.PlaylistFile.FileState.FAILED;
					// Rethrown after marking the file FAILED, so the outer catch leads to
					// ERROR_SAVING.
					throw ex;
				}
				finally {
					if (ostream != null) {
						// Close runs even when flush throws.
						try {
							ostream.flush();
						}
						finally {
							ostream.close();
						}
					}
				}
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistFilename);
				// Returning here skips the error status and broadcast below.
				return;
			}
			catch(IOException ex)
			{
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}
	
	private LocalBroadcastManager localBroadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL_PLAYLIST_LOAD.equals(action))
			{
				cancelRequested = true;
				if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loading or saving file work is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.LOADING || playlistFile.state == Playlist.PlaylistFile.FileState.SAVING))
		{
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.READY || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; createLoadIntent passes 0, which disables the age
				// check.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
				if (playlistFilename == null || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);
					// Any of the three cancel signals wins over a result, so a cancelled load
					// never becomes the current playlist.
					if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else if (playlist != null)
					{
						broadcastPlaylistLoaded(playlistFilename, playlist);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left, such as STALE or NOT_FOUND, so
						// receivers can tell why nothing loaded.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
						localBroadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist != null)
				{
					final String playlistId = loadedPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty name disables saving; a null name does not, and savePlaylist then
					// ends in ERROR_SAVING.
					final boolean save = "".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
					}
					else
					{
						if (loadedPlaylist != null)
						{
							Resources res = getResources();
							if (res != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
								if (playlistExpander != null)
								{
									final String[] filesArray = res.getStringArray(filesResId);
									final String[] titlesArray = res.getStringArray(titlesResId);
									final String[] descriptionsArray = res.getStringArray(descriptionsResId);
									// The four resource arrays are passed together to addTracks;
									// each missing id extra defaults to 0.
									final String[] describeAsArray = res.getStringArray(trackTypesResId);
									// The new playlist keeps the loaded playlist's id, name,
									// version, category, title and description, with the tracks
									// from the resources.
									playlistExpander.version = loadedPlaylist.version;
									playlistExpander.category = loadedPlaylist.category;
									playlistExpander.title = loadedPlaylist.title;
									playlistExpander.description = loadedPlaylist.description;
									newPlaylist = playlistExpander
										.addTracks(filesArray, titlesArray, descriptionsArray, describeAsArray)
										.build();
								}
							}
						}
					}
	
					if ((playlistExpander != null && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						broadcastPlaylistExpanded(newPlaylist);
						if (save)
						{
							savePlaylist(newPlaylist, saveFilename);
						}
					}
					else if (!cancelRequested)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded, expanded or set; savePlaylist rejects a
				// null one.
				final Playlist loadedPlaylist = currentPlaylist;
				final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, savePlaylistFilename);
			}
			else if (ACTION_CANCEL_PLAYLIST_LOAD.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void broadcastPlaylistLoaded(String playlistFilename, Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before the broadcast is sent, so receivers that call getCurrentPlaylist see
			// this playlist.
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcaster.sendBroadcast(broadcastIntent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			localBroadcaster.sendBroadcast(broadcastIntent);
		}
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Filename and id extras are added only when not null, so receivers must handle either being
	 * absent; the status extra comes from the last setStatus call.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADING_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcaster.sendBroadcast(broadcastIntent);
	}
}
