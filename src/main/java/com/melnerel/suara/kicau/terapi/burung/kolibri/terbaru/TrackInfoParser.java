/*
 * Has no members of its own; it only nests the Listener callback interface.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

/**
 * Holds the listener that receives parsed track info.
 */
public class TrackInfoParser
{
	/**
	 * Receives the parsed track info, or an error message with its action code.
	 */
	public interface Listener
	{
		void onTrackInfo(TrackInfo data);

		void onError(String message, int action);
	}
}
