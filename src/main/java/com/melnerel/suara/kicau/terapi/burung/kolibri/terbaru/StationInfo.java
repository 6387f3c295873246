/*
 * Holds a song title that is never null, together with public, mutable status counters that start
 * at 0 and that callers fill in after construction.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

/**
 * Metadata of a station or track: the status numbers of a Shoutcast server and the song title.
 */
public class StationInfo
{
	/**
	 * Every caller of empty() gets this same object, so writing its public counters changes them
	 * for all callers.
	 */
	private static final StationInfo EMPTY = new StationInfo();

	private final String songTitle;

	public int serverStatus;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;

	public StationInfo()
	{
		this("");
	}

	public StationInfo(String songTitle)
	{
		// Null is turned into "", so getSongTitle never returns null.
		this.songTitle = (songTitle != null) ? songTitle : "";
	}

	/**
	 * Gets the shared instance that stands for "no metadata".
	 */
	public static StationInfo empty()
	{
		return EMPTY;
	}

	/**
	 * Gets the song title, "" when there is none.
	 */
	public String getSongTitle()
	{
		return songTitle;
	}
}
