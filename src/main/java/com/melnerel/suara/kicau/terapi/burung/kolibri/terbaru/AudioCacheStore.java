/*
 * Contract of the track cache used by the player code, implemented by AudioCacheMap. Each setter
 * changes one field of an identifier's CacheItem, except setProgressStatus, which changes two in
 * one call, and status changes reach the single CacheListener.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.CacheItem.Status;

/**
 * A cache of downloaded tracks, keyed by identifier (the track URI).
 */
public interface AudioCacheStore {
	/**
	 * Told of every status change of an item.
	 */
	interface CacheListener {
		void onStatusChanged(String identifier, Status status);
	}

	CacheItem getItem(String identifier);
	String getCacheDirPath();
	void setListener(CacheListener listener);
	void setProgress(String identifier, int progress);
	void setProgressStatus(String identifier, int progress, Status status);
	void setStatus(String identifier, Status status);
	void setPath(String identifier, String path);
	void setDownloaded(String identifier, boolean downloaded);
	void setPosition(String identifier, int position);
	boolean hasItem(String identifier);
	boolean isCached(String identifier);
	Status getStatus(String identifier);
	String getPath(String identifier);
	String getFileName(String identifier);
	/**
	 * In AudioCacheMap this only computes a path; setPath is what stores one.
	 */
	String generateFileName(String identifier);
}
