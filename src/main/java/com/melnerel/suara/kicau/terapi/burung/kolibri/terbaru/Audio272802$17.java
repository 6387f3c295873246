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

    strm.trackInfoTask = null;
    strm.trackInfoItem = null;

    strm.trackInfoTitle = item.title;
    // A null result still shows the dialog, with an empty subtitle, summary and credits.
    if (data != null) {
      strm.trackInfoArtist = data.subtitle;
      strm.trackInfoAlbum = data.summary;
      strm.trackInfoYear = data.credits;
    }
    else {
      strm.trackInfoArtist = "";
      strm.trackInfoAlbum = "";
      strm.trackInfoYear = "";
    }
    strm.trackInfoShoutcast = "";
    strm.trackInfoDescription = item.description;

    // showingTrackInfo is set only after every info field has been filled.
    strm.showingTrackInfo = true;
    strm.updateSeekBar();
    strm.showDialog(2);
  }

}
