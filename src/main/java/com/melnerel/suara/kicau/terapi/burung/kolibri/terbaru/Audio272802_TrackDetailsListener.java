/*
 * Callback for a track-details lookup: when the details arrive, it closes dialog 3, clears the
 * activity's pending task, fills the activity's trackInfo fields from the captured item and the
 * details, then shows dialog 2.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

/**
 * Shows the track info dialog once the track details are available.
 */
final class Audio272802_TrackDetailsListener implements TrackDetailsListener {
  final Audio272802 activity;
  final AudioItem item;

  Audio272802_TrackDetailsListener(Audio272802 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(TrackDetails data) {
    // Dialog 3 is removed before dialog 2 is shown at the end.
    activity.removeDialog(3);

    // Clearing the task and the item marks the lookup as finished on the activity.
    activity.trackInfoTask = null;
    activity.trackInfoItem = null;

    // The title always comes from the item, never from the details.
    activity.trackInfoTitle = item.title;
    // A null result still shows the dialog, with an empty subtitle, summary and credits.
    if (data != null) {
      // subtitle, summary and credits go into the artist, album and year fields.
      activity.trackInfoArtist = data.subtitle;
      activity.trackInfoAlbum = data.summary;
      activity.trackInfoYear = data.credits;
    }
    else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;

    // showingTrackInfo is set only after every info field has been filled.
    activity.showingTrackInfo = true;
    // updateSeekBar runs with showingTrackInfo already true.
    activity.updateSeekBar();
    activity.showDialog(2);
  }

}
