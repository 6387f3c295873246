/*
 * Has a single constant, so every StreamType value is STREAM.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

/**
 * How audio is fetched for playback.
 */
public enum StreamType
{
	STREAM
}
