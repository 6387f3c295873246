/*
 * Holds the mutable state of one cached track (downloaded flag, status, file path, progress and
 * position), with one shared instance standing for a missing item.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

/**
 * State of one cached track.
 */
public class CacheItem {
	public enum Status { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

	/**
	 * All fields are public and mutable, so a change made to the item returned by empty() is seen
	 * by every caller that gets it.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	public boolean downloaded;
	public Status status = Status.NONE;
	public String path = "";
	public int progress;
	public int position;

	/**
	 * Returns the shared item that stands for a missing one.
	 * @return The empty item, status NONE.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
