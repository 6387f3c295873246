/*
 * Answers whether the device currently has a connected active network, and whether that network is
 * unmetered enough to allow automatic downloads, using the connectivity service of the application
 * context.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks.
 */
public final class NetworkUtils {
	private NetworkUtils() {
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) AudioApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * @return true if the active network is connected.
	 */
	public static boolean isNetworkAvailable() {
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// unavailable.
		NetworkInfo info = connectivity().getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * @return true if a network is available and it is not metered.
	 */
	public static boolean isAutoDownloadAllowed() {
		// A metered network, typically mobile data, forbids auto download even when connected.
		return isNetworkAvailable() && !connectivity().isActiveNetworkMetered();
	}
}
