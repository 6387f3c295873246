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

    strm.trackInfoTask = null;
    strm.trackInfoItem = null;

    // Here updateSeekBar runs before showingTrackInfo is set, unlike in the details callback.
    strm.updateSeekBar();
    strm.trackInfoTitle = item.title;
    strm.trackInfoArtist = "";
    strm.trackInfoAlbum = "";
    strm.trackInfoYear = "";
    strm.trackInfoShoutcast = "";
    strm.trackInfoDescription = item.description;

    strm.showingTrackInfo = true;
    strm.showDialog(2);
  }

}
