/*
 * Keeps tracks in three parallel lists, the items and their titles and descriptions, plus a
 * current index that is -1 when no track is chosen. Skipping walks a play order: the natural index
 * order, or a cached shuffled permutation that is rebuilt whenever its size no longer matches the
 * track count. The repeat mode decides what happens at either end. PlaylistFile turns a playlist
 * into JSON and reads it back for the loading constructor, while PlaylistExpander builds a fresh
 * playlist from arrays of track data. Both nested classes hold a volatile state so a running load
 * or build can be cancelled between steps.
 */
package com.cyrezo.newsongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * An ordered list of tracks with its current track, shuffle order and repeat mode.
 */
public class Playlist {

	/**
	 * OFF stops after the last track, ONE_TRACK replays the current track when it ends, and
	 * ALL_TRACKS wraps around in both directions.
	 */
	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/**
	 * SHUFFLE makes skipping follow shuffleOrder instead of index order.
	 */
	enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	/** How a playlist is brought up to date: AUTOMATIC ones are expanded again when stale. */
	enum ExpandMode { AUTOMATIC }

	/** Whether a skip comes from the user or from the end of a track. */
	enum AdvanceType { MANUAL, AUTOMATIC }

	/**
	 * Shared by every playlist's shuffle.
	 */
	private static final Random random = new Random();

	/**
	 * PlaylistExpander derives folder from the text of this before its first slash.
	 */
	String id;
	String name;
	String version;
	String category;
	String title;
	String description;
	/** The asset folder that holds the playlist's bundled files. */
	String folder;
	String activityClass;
	ExpandMode expandMode = ExpandMode.AUTOMATIC;
	PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
	RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Kept in step with items: both the loading constructor and build add one entry per track to
	 * each list at the same index.
	 */
	ArrayList<String> trackTitles = new ArrayList<>();
	ArrayList<String> trackDescriptions = new ArrayList<>();
	ArrayList<AudioItem> items = new ArrayList<>();
	/**
	 * Null until first shuffled; holds each index of items exactly once, e.g. [2, 0, 1] for three
	 * tracks. playOrder replaces it when its size differs from items.
	 */
	ArrayList<Integer> shuffleOrder;
	/**
	 * Not saved by write, so a loaded playlist starts Stopped.
	 */
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means no current track; setCurrentIndex keeps it -1 or valid, and the skip methods only
	 * set it from the play order.
	 */
	private int currentIndex = -1;

	Playlist() {
	}

	/** Rebuilds a saved playlist from its loaded file; throws if the file lacks a part of it. */
	Playlist(PlaylistFile file, Context context) throws IOException {
		try {
			JSONObject json = file.json;
			id = PlaylistFile.text(json, "id");
			name = PlaylistFile.text(json, "name");
			version = PlaylistFile.text(json, "version");
			category = PlaylistFile.text(json, "category");
			title = PlaylistFile.text(json, "title");
			description = PlaylistFile.text(json, "description");
			folder = PlaylistFile.text(json, "folder");
			activityClass = PlaylistFile.text(json, "activityClass");
			// valueOf throws IllegalArgumentException for an unknown name and getString throws
			// JSONException for a missing key; both become the IOException below.
			expandMode = ExpandMode.valueOf(json.getString("expandMode"));
			shuffleMode = PlaylistMode.valueOf(json.getString("shuffleMode"));
			repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray tracks = json.getJSONArray("tracks");
			// A missing or JSON-null string field of a track comes back null through text, unlike
			// build, which uses empty strings.
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(PlaylistFile.text(track, "url"), PlaylistFile.text(track, "title"),
						PlaylistFile.text(track, "description"), PlaylistFile.text(track, "type"));
				item.artist = PlaylistFile.text(track, "artist");
				item.album = PlaylistFile.text(track, "album");
				item.year = PlaylistFile.text(track, "year");
				items.add(item);
				trackTitles.add(item.title);
				trackDescriptions.add(item.description);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("incomplete saved playlist", e);
		}
	}

	/**
	 * Whether the screen that context is keeps its playlist in a saved file: the app declares a
	 * playlist manager service for it. The file itself may not be written yet.
	 */
	static boolean hasSavedPlaylist(Context context) {
		try {
			// Looks for a service named after the screen's own class plus _PlaylistManager, e.g.
			// Foo_PlaylistManager for a screen class Foo; getServiceInfo throws
			// NameNotFoundException when the manifest declares no such component.
			context.getPackageManager().getServiceInfo(new ComponentName(context, context.getClass().getName() + "_PlaylistManager"), 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	int getSize() {
		return items.size();
	}

	/**
	 * Accepts any value, including -1, so callers can pass currentIndex unchecked.
	 */
	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Whether the track at index can be played. */
	boolean isSelectable(int index) {
		return isValidIndex(index) && items.get(index).isPlayable();
	}

	/**
	 * Returns null rather than throwing for an index out of range.
	 */
	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// An out-of-range index, e.g. 5 on a three-track list, clears the selection to -1 instead
		// of being kept.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	String getTrackUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** Whether other is the same playlist (its id names the screen too), whatever its tracks now are. */
	boolean matches(Playlist other) {
		return other != null && Equality.equal(id, other.id);
	}

	/** Makes a new random play order over all tracks. */
	void shuffle() {
		ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		// The result is a random permutation of 0 to size minus 1; an empty list gives an empty
		// order.
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/** The track order that skipping follows. */
	private ArrayList<Integer> playOrder() {
		if (shuffleMode == PlaylistMode.SHUFFLE) {
			// Rebuilt only when missing or out of step with the track count, so one shuffled order
			// lasts across skips; a track list swapped for one of equal size keeps the old order.
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		// Sequential order is made fresh on each call, one entry per track.
		ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		return order;
	}

	/**
	 * Moves to the next track in play order. At a track's end ONE_TRACK stays on it; past the last
	 * track only ALL_TRACKS wraps. Returns false when there is no next track.
	 */
	boolean skipNext(AdvanceType type) {
		if (items.isEmpty()) {
			return false;
		}
		// Only an automatic advance with a valid current track repeats it: the index stays and
		// true tells the caller to play it again, while a manual skip moves on as usual.
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		ArrayList<Integer> order = playOrder();
		// indexOf gives -1 when there is no current track, so position becomes 0 and playback
		// starts at the first track in order. E.g. with order [0, 1, 2] and currentIndex 2,
		// position 3 is past the end: OFF returns false and ALL_TRACKS goes to 0.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				// currentIndex stays on the last track.
				return false;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Moves to the previous track in play order; before the first only ALL_TRACKS wraps. */
	boolean skipPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		ArrayList<Integer> order = playOrder();
		// With no current track indexOf gives -1, so position is -2 and the check below returns
		// false even with ALL_TRACKS. E.g. with order [2, 0, 1] and currentIndex 2, position is
		// -1, so ALL_TRACKS moves to the last in order, index 1.
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex(currentIndex)) {
				return false;
			}
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	/**
	 * A playlist as it is saved to and read from the app's files: JSON holding the time it was
	 * saved, the playlist's fields and its tracks.
	 */
	static class PlaylistFile {
		/**
		 * load only ever sets LOADING, LOADED and FAILED; isCancelled tests for CANCELLED, which
		 * load never sets itself.
		 */
		enum FileState { READY, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Volatile so a cancel written on one thread is seen by a load on another at its next
		 * chunk check.
		 */
		volatile FileState state = FileState.READY;
		/** When the playlist was saved, in milliseconds since the epoch. */
		long timestamp;
		/** The file's JSON, once loaded. */
		JSONObject json;
		/**
		 * Set only by the saving constructor; write reads it, so a file made with the no-argument
		 * constructor is for loading.
		 */
		private Playlist playlist;

		PlaylistFile() {
		}

		/** Captures playlist for saving, timed now. */
		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
			timestamp = System.currentTimeMillis();
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		/** The string under key, or null when there is none. */
		static String text(JSONObject json, String key) {
			// isNull is true both for a missing key and for a JSON null, so both give null; any
			// other value, even a number, comes back in string form through optString.
			return json.isNull(key) ? null : json.optString(key);
		}

		/** Reads the named file from the app's private files; a cancel stops it between reads. */
		void load(Context context, String filename) throws IOException {
			// Set before the file is opened; a missing file makes openFileInput throw with the
			// state still LOADING.
			state = FileState.LOADING;
			try (InputStream in = context.openFileInput(filename)) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1; ) {
					// Checked once per 8 KB chunk; a cancelled load returns without parsing,
					// leaving json and timestamp as they were, and the try still closes the
					// stream.
					if (isCancelled()) {
						return;
					}
					bytes.write(buffer, 0, count);
				}
				// Decoded as UTF-8 to match write; a missing timestamp key throws JSONException,
				// so the load ends FAILED.
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				state = FileState.LOADED;
			} catch (JSONException e) {
				state = FileState.FAILED;
				throw new IOException("unreadable playlist file " + filename, e);
			}
		}

		/**
		 * load parses the whole file as one JSON object, so the stream should hold only what this
		 * writes: one UTF-8 object with no length prefix or separator.
		 */
		void write(DataOutputStream out) throws IOException {
			try {
				// Keys must match what the loading constructor reads, which throws on a missing
				// expandMode, shuffleMode, repeatMode or tracks. A null string field is dropped by
				// put, and text reads it back as null. Current index and shuffle order are not
				// written, so a loaded playlist starts with no current track.
				JSONObject json = new JSONObject()
						.put("timestamp", timestamp)
						.put("id", playlist.id)
						.put("name", playlist.name)
						.put("version", playlist.version)
						.put("category", playlist.category)
						.put("title", playlist.title)
						.put("description", playlist.description)
						.put("folder", playlist.folder)
						.put("activityClass", playlist.activityClass)
						.put("expandMode", playlist.expandMode.name())
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name());
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("type", item.type)
							.put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				out.write(json.put("tracks", tracks).toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/** Builds a playlist from lists of track files, titles, descriptions and types. */
	static class PlaylistExpander {
		/**
		 * build sets EXPANDING and then DONE, and cancel sets CANCELLED; when the state is already
		 * RESOURCES, build leaves it alone and ignores cancels.
		 */
		enum ExpanderState { READY, RESOURCES, EXPANDING, DONE, CANCELLED }

		String id;
		String name;
		String version;
		String category;
		String title;
		String description;
		String activityClass;
		ExpandMode expandMode = ExpandMode.AUTOMATIC;
		PlaylistMode shuffleMode = PlaylistMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		/**
		 * Volatile so a cancel from another thread is seen between the tracks of a build in
		 * progress.
		 */
		volatile ExpanderState state = ExpanderState.READY;
		/**
		 * Four parallel lists that may differ in length: files sets the track count, and a missing
		 * title, description or type becomes an empty string.
		 */
		private final ArrayList<String> files = new ArrayList<>();
		private final ArrayList<String> titles = new ArrayList<>();
		private final ArrayList<String> descriptions = new ArrayList<>();
		private final ArrayList<String> types = new ArrayList<>();

		/** For the screen that builds its playlist; the build needs nothing from it. */
		PlaylistExpander(Context context) {
		}

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Replaces the track lists. */
		PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			this.files.clear();
			this.titles.clear();
			this.descriptions.clear();
			this.types.clear();
			return addTracks(files, titles, descriptions, types);
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Each list is appended separately, so arrays of different lengths leave the lists
			// uneven, which build tolerates.
			this.files.addAll(Arrays.asList(files));
			this.titles.addAll(Arrays.asList(titles));
			this.descriptions.addAll(Arrays.asList(descriptions));
			this.types.addAll(Arrays.asList(types));
			return this;
		}

		void cancel() {
			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		/**
		 * Builds the playlist. With state RESOURCES it takes the lists as they are; otherwise it
		 * expands them as state EXPANDING, stops with null at a cancel between tracks, and ends DONE.
		 */
		Playlist build() {
			boolean expanding = state != ExpanderState.RESOURCES;
			if (expanding) {
				if (isCancelled()) {
					return null;
				}
				state = ExpanderState.EXPANDING;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.name = name;
			playlist.version = version;
			playlist.category = category;
			playlist.title = title;
			playlist.description = description;
			playlist.activityClass = activityClass;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			// The bundled files sit in the asset folder named by the id's first part.
			playlist.folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
			for (int i = 0; i < files.size(); i++) {
				if (expanding && isCancelled()) {
					return null;
				}
				String trackTitle = i < titles.size() ? titles.get(i) : "";
				String trackDescription = i < descriptions.size() ? descriptions.get(i) : "";
				playlist.trackTitles.add(trackTitle);
				playlist.trackDescriptions.add(trackDescription);
				playlist.items.add(new AudioItem(files.get(i), trackTitle, trackDescription, i < types.size() ? types.get(i) : ""));
			}
			// Shuffled here so a SHUFFLE playlist starts with an order of the right size instead
			// of building one on its first skip.
			if (playlist.shuffleMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
			// A cancel arriving after the last track's check is overwritten by DONE, and the
			// playlist is still returned.
			if (expanding) {
				state = ExpanderState.DONE;
			}
			return playlist;
		}
	}
}
