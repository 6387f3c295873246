/*
 * Runs when the track-info lookup fails: it closes dialog 3 and shows a long toast.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audio272802_TrackInfoFailure implements Runnable {
  final Audio272802 activity;

  Audio272802_TrackInfoFailure(Audio272802 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    // Only dialog 3 is dismissed. No info fields change and dialog 2 is not shown.
    activity.removeDialog(3);
    // trackInfoTask and trackInfoItem are left unchanged here, unlike on the success paths.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
