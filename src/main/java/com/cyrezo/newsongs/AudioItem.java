/*
 * Value type for one playlist track, passed between components as a Parcelable. Its URL decides
 * how the track is played (asset, file or web) and, once normalized, whether two items are the
 * same track. Its type string decides whether the track is live.
 */
package com.cyrezo.newsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled file (a name under the playlist's asset folder), a file
 * path, or a web URL, which may be a live stream.
 */
public class AudioItem implements Parcelable {

	/** Whether a track is a live stream, which has no end, no length and no file. */
	public static class LiveInfo {
		final boolean live;

		LiveInfo(boolean live) {
			this.live = live;
		}

		public boolean isLive() {
			return live;
		}
	}

	/** The track type that marks a live stream in the playlist's type list. */
	static final String TYPE_LIVE = "live";

	/**
	 * Its URL is null, so it is not playable, not an asset, and matches no track but itself.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, "", "", "");

	String url;
	String title;
	String description;
	String type;
	String artist = "";
	String album = "";
	String year = "";
	LiveInfo liveInfo;

	AudioItem(String url, String title, String description, String type) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.type = type;
		// Ignores case, so a type of "LIVE" also marks a live stream.
		this.liveInfo = new LiveInfo(TYPE_LIVE.equalsIgnoreCase(type));
	}

	static AudioItem empty() {
		return EMPTY;
	}

	/** Whether the track is named by a web address. */
	boolean hasUrl() {
		return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
	}

	/** Whether the track is a file bundled in the app's assets. */
	boolean isAsset() {
		return isPlayable() && !url.contains(":") && !url.startsWith("/");
	}

	boolean isPlayable() {
		return url != null && url.length() > 0;
	}

	/** The URL without surrounding space, fragment or trailing slashes, for comparing tracks. */
	static String normalizeUrl(String url) {
		String normalized = url.trim();
		int hash = normalized.indexOf('#');
		if (hash >= 0) {
			normalized = normalized.substring(0, hash);
		}
		while (normalized.endsWith("/")) {
			normalized = normalized.substring(0, normalized.length() - 1);
		}
		return normalized;
	}

	/** Whether two items name the same audio. */
	static boolean sameTrack(AudioItem a, AudioItem b) {
		if (a == b) {
			return true;
		}
		return a != null && b != null && a.url != null && b.url != null
				&& normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return Equality.equal(url, other.url) && Equality.equal(title, other.title)
				&& Equality.equal(description, other.description) && Equality.equal(type, other.type);
	}

	@Override
	public int hashCode() {
		// Uses only the URL, which equal items share, so it agrees with equals.
		return url != null ? url.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The field order here must match createFromParcel; liveInfo is not written but is rebuilt
		// from type by the constructor.
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
