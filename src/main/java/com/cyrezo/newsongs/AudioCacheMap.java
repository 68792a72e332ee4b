/*
 * Holds per-URL CacheItem records and persists them in a binary layout through write and read.
 * Queries never add entries: getItem returns a fresh empty item for an unknown URL, while the
 * setters go through entry, which creates one. mergeFrom combines two maps. Status changes and
 * file deletions are reported to the listeners only after the lock is dropped.
 */
package com.cyrezo.newsongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache state of tracks, keyed by their URLs. Setters add an entry for an unknown URL. The
 * service changes a map on the main thread while the saver writes it on a worker, so access is
 * synchronized.
 */
class AudioCacheMap {
	interface Listener {
		void onFileDeleted(String key, String path, boolean ok);
	}

	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	Listener cacheListener;
	/**
	 * May be null and may be set after construction; setStatus reads it afresh each time.
	 */
	AudioCacheApi.StatusListener statusListener;
	private final Map<String, CacheItem> items = new HashMap<>();

	AudioCacheMap(Listener listener) { cacheListener = listener; }

	// Whether the map has an entry for the URL, whatever its state.
	synchronized boolean isCached(String item) { return items.containsKey(item); }
	// Whether the URL's file is marked downloaded.
	synchronized boolean hasFile(String item) { return getItem(item).downloaded; }
	// The full path of the URL's file, or "" if none was set.
	synchronized String getPath(String item) {
		String filename = getItem(item).filename;
		return filename.length() > 0 ? new File(getDirectory(), filename).getPath() : "";
	}
	synchronized CacheItem getItem(String item) {
		CacheItem cacheItem = items.get(item);
		// An unknown URL gets a new empty item on each call, so changes made to that item never
		// reach the map.
		return cacheItem != null ? cacheItem : CacheItem.empty();
	}
	synchronized CacheItem.Status getStatus(String item) { return getItem(item).status; }
	synchronized void setCached(String item, boolean cached) { entry(item).downloaded = cached; }
	synchronized void setProgress(String item, int progress) { entry(item).progress = progress; }
	// Only the file's name is kept; getPath puts it in the cache directory.
	synchronized void setPath(String item, String path) { entry(item).filename = new File(path).getName(); }

	// A change of status is told to the status listener.
	void setStatus(String item, CacheItem.Status status) {
		// The lock covers only the state change; a status equal to the current one returns without
		// notifying anyone.
		synchronized (this) {
			CacheItem cacheItem = entry(item);
			if (cacheItem.status == status) {
				return;
			}
			cacheItem.status = status;
		}
		// The listener is read into a local and called after the lock is released, so a callback
		// that reaches back into this map does not run while the map is held.
		AudioCacheApi.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(item, status);
		}
	}

	// The same URL always gets the same path: its hash and the last segment of its path.
	String createPath(String item) {
		String name = Uri.parse(item).getLastPathSegment();
		name = Integer.toHexString(item.hashCode()) + (name != null ? "_" + name.replaceAll("[^\\w.-]", "_") : "");
		return new File(getDirectory(), name).getPath();
	}

	// The app's music folder on external storage, or "" while there is none.
	String getDirectory() {
		Context context = NetworkUtils.appContext();
		// A missing app context and unavailable external storage both end in "".
		File directory = context != null ? context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) : null;
		return directory != null ? directory.getPath() : "";
	}

	// Folds other, the newer map, into this one. Other's entries win, except that an entry of this
	// map whose file is downloaded is kept if other's has no file. If both have different files for
	// a URL, this map's file is deleted and the listener told.
	void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> newer;
		// The other map is copied under its own lock, and that lock is released before this map's
		// lock is taken, so two maps are never locked at once.
		synchronized (other) {
			newer = new HashMap<>(other.items);
		}
		for (Map.Entry<String, CacheItem> entry : newer.entrySet()) {
			String path;
			synchronized (this) {
				CacheItem mine = items.get(entry.getKey());
				// Example: this map has URL u downloaded as "a.mp3". If the other map has u not
				// downloaded, u stays as it is; if the other has u downloaded as "b.mp3", u takes
				// the other's item and a.mp3 is deleted.
				if (mine != null && mine.downloaded && !entry.getValue().downloaded) {
					continue;
				}
				// The old path must be read before put, since getPath afterwards would give the
				// new file's path.
				path = mine != null && mine.downloaded && !mine.filename.equals(entry.getValue().filename) ? getPath(entry.getKey()) : null;
				items.put(entry.getKey(), entry.getValue());
			}
			if (path != null) {
				// ok is false whenever delete fails, including when the file was already gone.
				boolean ok = new File(path).delete();
				Listener listener = cacheListener;
				if (listener != null) {
					listener.onFileDeleted(entry.getKey(), path, ok);
				}
			}
		}
	}

	/**
	 * Layout: the entry count, then for each entry the URL, file name, downloaded flag, status
	 * name and progress; read must follow the same order, and writeUTF throws for strings over
	 * 65535 encoded bytes.
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem cacheItem = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(cacheItem.filename);
			out.writeBoolean(cacheItem.downloaded);
			out.writeUTF(cacheItem.status.name());
			out.writeInt(cacheItem.progress);
		}
	}

	/**
	 * Entries are merged into what the map already holds, overwriting those with the same URL; an
	 * unknown status name becomes an IOException, and the entries read so far stay in place.
	 */
	synchronized void read(DataInputStream in) throws IOException {
		for (int count = in.readInt(); count > 0; count--) {
			CacheItem cacheItem = entry(in.readUTF());
			cacheItem.filename = in.readUTF();
			cacheItem.downloaded = in.readBoolean();
			try {
				cacheItem.status = CacheItem.Status.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			cacheItem.progress = in.readInt();
		}
	}

	private CacheItem entry(String item) {
		CacheItem cacheItem = items.get(item);
		if (cacheItem == null) {
			cacheItem = new CacheItem();
			items.put(item, cacheItem);
		}
		return cacheItem;
	}
}
