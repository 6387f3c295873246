/*
 * Turns a millisecond count into m:ss text for display.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

/**
 * Formats playback times for the music controls.
 */
final class TimeFormat
{
	private TimeFormat()
	{
	}

	/**
	 * Formats a time in milliseconds as minutes and seconds, for example 0:00 or 12:05.
	 */
	static String format(int milliseconds)
	{
		// Negative input counts as 0 and partial seconds are dropped: 3999 gives 0:03 and 725000
		// gives 12:05. Minutes are never capped.
		int seconds = Math.max(milliseconds, 0) / 1000;
		return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
