/*
 * Background service that reads a cache file written by AudioCacheSaver through AudioCacheMap.read
 * and reports the result by broadcast. Receivers tell LOADED from ERROR by the action, and in both
 * cases they get the file name back. Requests queue on one worker thread.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new AudioCacheMap, then broadcasts LOADED (with AUDIO_CACHE) or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	/**
	 * Extra keys are this prefix plus FILENAME or AUDIO_CACHE, the same prefix AudioCacheSaver
	 * uses.
	 */
	private static final String EXTRA = "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap cache = null;
		// A missing file, a short file or an unknown status name is an error.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
			// The try-with-resources block closes the stream whether or not reading succeeds.
			cache = AudioCacheMap.read(in);
		} catch (IOException | IllegalArgumentException e) {
			cache = null; // Reported as ERROR below.
		}
		// The action ends in LOADED or ERROR, for example ...AudioCacheLoader.broadcast.LOADED.
		Intent broadcast = new Intent("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCacheLoader.broadcast." + ((cache != null) ? "LOADED" : "ERROR"));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		// The map travels as a Parcelable whose bytes are the same as the file's.
		if (cache != null)
			broadcast.putExtra(EXTRA + "AUDIO_CACHE", cache);
		sendBroadcast(broadcast);
	}
}
