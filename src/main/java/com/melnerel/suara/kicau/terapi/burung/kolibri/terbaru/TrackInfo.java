package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

/**
 * Track info handed to a TrackInfoParser.Listener.
 */
public class TrackInfo extends StationInfo
{
}
