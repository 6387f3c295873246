/*
 * Keeps per-track cache state (download flag, status, path, progress and position) in a map keyed
 * by identifier, serving as the app's AudioCacheStore. Setters create an item on first use and
 * getters never do, so reading an unknown identifier leaves the map unchanged. The same binary
 * layout, written by write and read back by read, serves both the cache file (through
 * AudioCacheSaver and AudioCacheLoader) and parcelling, so the two stay in step. Most methods are
 * synchronized on the map, so updates from different threads do not interleave.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.CacheItem.Status;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * AudioCacheStore kept in memory: cache items by identifier, files in the app's "audio_cache" folder.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<>();
	// Worked out on first use, so the map can be made without a Context.
	private String cacheDir;
	/**
	 * Only setStatus calls it; there is one listener at a time, replaced by setListener.
	 */
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Returns the item of an identifier, creating it when missing.
	 */
	private CacheItem item(String identifier) {
		// Not synchronized itself: every caller is either a synchronized method or read working on
		// a map that is not yet shared.
		CacheItem item = items.get(identifier);
		if (item == null) {
			item = new CacheItem();
			items.put(identifier, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String identifier) {
		CacheItem item = items.get(identifier);
		// An unknown identifier gets CacheItem.empty() rather than null and is not added.
		return (item != null) ? item : CacheItem.empty();
	}

	@Override
	public synchronized String getCacheDirPath() {
		// Worked out once; read also sets it from the stored value, so a loaded map keeps the
		// folder it was saved with.
		if (cacheDir == null) {
			Context context = AudioApplication.getContext();
			File base = context.getExternalFilesDir(null);
			// getExternalFilesDir returns null when external storage is not available, and the
			// internal files folder is used then.
			if (base == null)
				base = context.getFilesDir();
			cacheDir = new File(base, "audio_cache").getAbsolutePath();
		}
		return cacheDir;
	}

	@Override
	public synchronized void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public synchronized void setProgress(String identifier, int progress) {
		item(identifier).progress = progress;
	}

	@Override
	public synchronized void setProgressStatus(String identifier, int progress, Status status) {
		// Progress is set before setStatus, so a listener told of the new status already sees the
		// new progress.
		item(identifier).progress = progress;
		setStatus(identifier, status);
	}

	/**
	 * Sets the status and tells the listener when it changes.
	 */
	@Override
	public synchronized void setStatus(String identifier, Status status) {
		CacheItem item = item(identifier);
		// Setting the status an item already has notifies no one.
		if (item.status != status) {
			item.status = status;
			// The listener runs on the caller's thread while the map's lock is held.
			if (listener != null)
				listener.onStatusChanged(identifier, status);
		}
	}

	@Override
	public synchronized void setPath(String identifier, String path) {
		item(identifier).path = path;
	}

	@Override
	public synchronized void setDownloaded(String identifier, boolean downloaded) {
		item(identifier).downloaded = downloaded;
	}

	@Override
	public synchronized void setPosition(String identifier, int position) {
		item(identifier).position = position;
	}

	@Override
	public synchronized boolean hasItem(String identifier) {
		return items.containsKey(identifier);
	}

	@Override
	public synchronized boolean isCached(String identifier) {
		CacheItem item = items.get(identifier);
		// Only the downloaded flag counts; status and path are not checked.
		return item != null && item.downloaded;
	}

	@Override
	public synchronized Status getStatus(String identifier) {
		// Goes through getItem, so an unknown identifier gets the status of the empty item.
		return getItem(identifier).status;
	}

	@Override
	public synchronized String getPath(String identifier) {
		CacheItem item = items.get(identifier);
		// The empty string is returned only for unknown identifiers.
		return (item != null) ? item.path : "";
	}

	@Override
	public String getFileName(String identifier) {
		// Gives the last part of the stored path: /x/audio_cache/abc.mp3 gives abc.mp3.
		return new File(getPath(identifier)).getName();
	}

	/**
	 * Makes a cache path from a URI: a name hashed from the URI plus the URI's file extension.
	 */
	@Override
	public String generateFileName(String identifier) {
		// getLastPathSegment leaves out the query and fragment, so an extension is taken only from
		// the path.
		String name = Uri.parse(identifier).getLastPathSegment();
		// Example: for .../song.mp3?x=1 the segment is song.mp3, which matches and gives .mp3; a
		// segment of song, or one with an eleven-character suffix, gives no extension. lastIndexOf
		// keeps only the final part, so a.tar.gz gives .gz.
		String extension = (name != null && name.matches(".*\\.[A-Za-z0-9]{1,10}")) ? name.substring(name.lastIndexOf('.')) : "";
		// nameUUIDFromBytes derives a type 3 UUID from the MD5 of the bytes, so the same URI
		// always gets the same file name.
		return getCacheDirPath() + "/" + UUID.nameUUIDFromBytes(identifier.getBytes(StandardCharsets.UTF_8)) + extension;
	}

	/**
	 * Writes the cache directory and the items to a stream (read back by read).
	 */
	synchronized void write(DataOutputStream out) throws IOException {
		// Layout: folder, count, then for each item its key, downloaded, status name, path,
		// progress and position; read must take them in this order.
		out.writeUTF(getCacheDirPath());
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeBoolean(item.downloaded);
			// The status is stored by its enum name, so renaming a Status constant makes older
			// files fail: valueOf throws IllegalArgumentException, which AudioCacheLoader reports
			// as ERROR.
			out.writeUTF(item.status.name());
			out.writeUTF(item.path);
			out.writeInt(item.progress);
			out.writeInt(item.position);
		}
	}

	/**
	 * Reads a map written by write.
	 */
	static AudioCacheMap read(DataInputStream in) throws IOException {
		AudioCacheMap map = new AudioCacheMap();
		// The stored folder is kept as it is instead of being worked out again.
		map.cacheDir = in.readUTF();
		// A count of 0 or less reads no items.
		for (int n = in.readInt(); n > 0; n--) {
			// item() adds the entry, so a repeated key overwrites the fields read before.
			CacheItem item = map.item(in.readUTF());
			item.downloaded = in.readBoolean();
			item.status = Status.valueOf(in.readUTF());
			item.path = in.readUTF();
			item.progress = in.readInt();
			item.position = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The parcel carries the same bytes as the cache file.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Goes through write, so parcelling takes the map's lock and needs getCacheDirPath to
		// succeed.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			// writeUTF throws an IOException for a string longer than 65535 encoded bytes; it is
			// rethrown unchecked because writeToParcel cannot declare it.
			throw new IllegalStateException(e);
		}
		out.writeByteArray(bytes.toByteArray());
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			try {
				// The listener is not carried over, so the new map starts without one.
				return read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
