package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

/**
 * Shows the track info dialog without additional track details.
 */
final class Audio272802$18 implements Runnable {
  final Audio272802 strm;
  final AudioItem item;

  Audio272802$18(Audio272802 strm, AudioItem item) {
    this.strm = strm;
    this.item = item;
  }

  @Override
  public final void run() {
    // This gives the same outcome as a null details result: only the title and description are
    // kept.
    strm.removeDialog(3);

    strm.onTrackInfoRequestDone();

    // Here refreshControls runs before infoReady is set, unlike in the details callback.
    strm.refreshControls();
    strm.infoTitle = item.title;
    strm.infoSubtitle = "";
    strm.infoSummary = "";
    strm.infoCredits = "";
    strm.infoNotes = "";
    strm.infoDescription = item.description;
    strm.updateTrackInfoViews();

    strm.infoReady = true;
    strm.showDialog(2);
  }

}
