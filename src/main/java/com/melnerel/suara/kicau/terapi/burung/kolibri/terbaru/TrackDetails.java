/*
 * A plain holder of three public text fields, each null until set.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

/**
 * Details of a track shown in the track info dialog.
 */
public class TrackDetails
{
	public String subtitle;
	public String summary;
	public String credits;
}
