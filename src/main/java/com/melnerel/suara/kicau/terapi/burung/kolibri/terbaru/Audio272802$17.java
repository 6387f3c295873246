package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

/**
 * Shows the track info dialog once the track details are available.
 */
final class Audio272802$17 implements TrackDetailsListener {
  final Audio272802 strm;
  final AudioItem item;

  Audio272802$17(Audio272802 strm, AudioItem item) {
    this.strm = strm;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails data) {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    strm.removeDialog(3);

    strm.onTrackInfoRequestDone();

    strm.infoTitle = item.title;
    // A null result still shows the dialog, with an empty subtitle, summary and credits.
    if (data != null) {
      strm.infoSubtitle = data.subtitle;
      strm.infoSummary = data.summary;
      strm.infoCredits = data.credits;
    }
    else {
      strm.infoSubtitle = "";
      strm.infoSummary = "";
      strm.infoCredits = "";
    }
    strm.infoNotes = "";
    strm.infoDescription = item.description;
    strm.updateTrackInfoViews();

    // infoReady is set only after every info field and view has been filled.
    strm.infoReady = true;
    strm.refreshControls();
    strm.showDialog(2);
  }

}
