/*
 * Has a single method, so a lambda can implement it.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

/**
 * Receives the details of a track (null when there are none).
 */
public interface TrackDetailsListener
{
	void onTrackDetails(TrackDetails data);
}
