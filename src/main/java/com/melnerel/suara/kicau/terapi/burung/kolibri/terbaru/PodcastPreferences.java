/*
 * Reads stored audio settings from the default shared preferences.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's audio preferences.
 */
final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	/**
	 * Gets the stream type preference, STREAM when none is stored.
	 */
	static StreamType getStreamType(Context context)
	{
		String name = PreferenceManager.getDefaultSharedPreferences(context).getString("stream_type", StreamType.STREAM.name());
		// StreamType.valueOf throws IllegalArgumentException when the stored text names no
		// constant.
		return StreamType.valueOf(name);
	}
}
