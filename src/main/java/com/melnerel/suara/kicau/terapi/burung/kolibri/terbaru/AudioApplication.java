/*
 * Keeps the running Application in a static field from onCreate on, so code without a Context,
 * such as AudioCacheMap, can reach the application context.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.app.Application;
import android.content.Context;

/**
 * The application; gives classes without a Context access to the application context.
 */
public class AudioApplication extends Application {
	private static AudioApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set once per process; every later getContext call returns this instance.
		instance = this;
	}

	/**
	 * @return The application context, or null before the application is created.
	 */
	public static Context getContext() {
		return instance;
	}
}
