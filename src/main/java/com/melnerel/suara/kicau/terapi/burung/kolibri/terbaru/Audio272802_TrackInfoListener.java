/*
 * Passes parsed track info to the activity's showTrackInfo together with the item it was built
 * for, and keeps the message of some errors on the activity.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

/**
 * Receives parsed track info for an audio item.
 */
final class Audio272802_TrackInfoListener implements TrackInfoParser.Listener {
  final Audio272802 activity;
  final AudioItem item;

  Audio272802_TrackInfoListener(Audio272802 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo data) {
    // The item is the one captured at construction, not whatever is playing when the info arrives.
    activity.showTrackInfo(item, data);
  }

  /**
   * Remembers the error message for error codes -1 and -3.
   */
  @Override
  public final void onError(final String message, final int action) {
    // Only action codes -3 and -1 store the message on activity. All other codes are ignored.
    switch (action) {
      case -3:
      case -1:
        // The stored message replaces any earlier one; nothing is shown from here.
        activity.lastBad7Html = message;
        break;
      default:
        break;
    }
  }

}
