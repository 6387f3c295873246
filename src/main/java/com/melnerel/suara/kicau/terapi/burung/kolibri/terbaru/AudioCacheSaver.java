/*
 * Background service that writes the AudioCacheMap passed as AUDIO_CACHE into the app-private file
 * named by FILENAME, using AudioCacheMap.write. It then broadcasts an action ending in SAVED or
 * ERROR with FILENAME attached, and AudioCacheLoader reads such a file back.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map to the private file FILENAME, then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA = "com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.extra.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
		boolean saved = false;
		// MODE_PRIVATE replaces any existing file of this name.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
			cache.write(out);
			// saved stays false if opening the file or writing to it throws.
			saved = true;
		} catch (IOException e) {
			// Reported as ERROR below.
		}
		Intent broadcast = new Intent("com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA + "FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
