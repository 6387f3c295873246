/*
 * Runnable that ends a pending track-info lookup when no details will come: it closes dialog 3,
 * clears the activity's task and item, blanks the detail fields and shows dialog 2.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

/**
 * Shows the track info dialog without additional track details.
 */
final class Audio272802_TrackInfoWithoutDetails implements Runnable {
  final Audio272802 activity;
  final AudioItem item;

  Audio272802_TrackInfoWithoutDetails(Audio272802 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    // This gives the same outcome as a null details result: only the title and description are
    // kept.
    activity.removeDialog(3);

    activity.trackInfoTask = null;
    activity.trackInfoItem = null;

    // Here updateSeekBar runs before showingTrackInfo is set, unlike in the details callback.
    activity.updateSeekBar();
    activity.trackInfoTitle = item.title;
    // Empty strings rather than null, as in the details callback.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    // Set before showDialog(2), so the flag is already true when the dialog is requested.
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }

}
