package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

import android.widget.Toast;

/**
 * Reports that the track info could not be retrieved.
 */
final class Audio272802$19 implements Runnable {
  final Audio272802 strm;

  Audio272802$19(Audio272802 strm) {
    this.strm = strm;
  }

  @Override
  public final void run() {
    // Only dialog 3 is dismissed. No info fields change and dialog 2 is not shown.
    strm.removeDialog(3);
    Toast.makeText(strm, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

}
