package com.cyrezo.newsongs;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

/**
 * An ordered list of tracks with its current track, shuffle order and repeat mode.
 */
public class Playlist {

	enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	enum PlaylistMode { SEQUENTIAL, SHUFFLE }

	/** How a playlist is brought up to date: AUTOMATIC ones are expanded again when stale. */
	enum ExpandMode { AUTOMATIC }

	/** Whether a skip comes from the user or from the end of a track. */
	enum AdvanceType { MANUAL, AUTOMATIC }

	private static final Random random = new Random();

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
	ArrayList<String> trackTitles = new ArrayList<>();
	ArrayList<String> trackDescriptions = new ArrayList<>();
	ArrayList<AudioItem> items = new ArrayList<>();
	ArrayList<Integer> shuffleOrder;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	private int currentIndex = -1;

	Playlist() {
	}

	/** Rebuilds a saved playlist from its file. */
	Playlist(PlaylistFile file, Context context, byte unused) {
		// Filled by the saved-playlist work.
	}

	/** Readies the shared state that comparing and shuffling playlists use. */
	static void prepare() {
	}

	/** Whether the activity that context is has a saved playlist file. */
	static boolean hasSavedPlaylist(Context context) {
		return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
	}

	int getSize() {
		return items.size();
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Whether the track at index can be played. */
	boolean isSelectable(int index) {
		return isValidIndex(index) && items.get(index).isPlayable();
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	String getTrackUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** Whether other is the same playlist of the same screen, whatever its tracks now are. */
	boolean matches(Playlist other) {
		return other != null && Equality.equal(id, other.id) && Equality.equal(activityClass, other.activityClass);
	}

	/** Makes a new random play order over all tracks. */
	void shuffle() {
		ArrayList<Integer> order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order, random);
		shuffleOrder = order;
	}

	/** The track order that skipping follows. */
	private ArrayList<Integer> playOrder() {
		if (shuffleMode == PlaylistMode.SHUFFLE) {
			if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
				shuffle();
			}
			return shuffleOrder;
		}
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
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		ArrayList<Integer> order = playOrder();
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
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

	/** A playlist as it is saved to and read from the app's files. */
	static class PlaylistFile {
		enum FileState { READY, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		volatile FileState state = FileState.READY;
		long timestamp;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
		}

		boolean isCancelled() {
			return state == FileState.CANCELLED;
		}

		void load(Context context, String filename) throws IOException {
			throw new java.io.FileNotFoundException(filename);
		}

		void write(DataOutputStream out) throws IOException {
		}
	}

	/** Builds a playlist from lists of track files, titles, descriptions and types. */
	static class PlaylistExpander {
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
		volatile ExpanderState state = ExpanderState.READY;
		private final Context context;
		private final ArrayList<String> files = new ArrayList<>();
		private final ArrayList<String> titles = new ArrayList<>();
		private final ArrayList<String> descriptions = new ArrayList<>();
		private final ArrayList<String> types = new ArrayList<>();

		PlaylistExpander(Context context) {
			this.context = context;
		}

		PlaylistExpander(String id, String name) {
			this.context = null;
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

		Playlist build() {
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
				String trackTitle = i < titles.size() ? titles.get(i) : "";
				String trackDescription = i < descriptions.size() ? descriptions.get(i) : "";
				playlist.trackTitles.add(trackTitle);
				playlist.trackDescriptions.add(trackDescription);
				playlist.items.add(new AudioItem(files.get(i), trackTitle, trackDescription, i < types.size() ? types.get(i) : ""));
			}
			if (playlist.shuffleMode == PlaylistMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}
}
