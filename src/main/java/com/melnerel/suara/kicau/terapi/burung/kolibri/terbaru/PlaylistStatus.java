/*
 * Names each stage and outcome of loading, expanding and saving a playlist, so callers can tell
 * in-progress, success, failure and cancel apart.
 */
package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

/**
 * Status of the playlist manager's load, expand and save operations.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  NOT_FOUND,
  STALE,
  FRESH,
  ERROR_LOADING,
  CANCELLED_LOADING,
  SAVING,
  SAVED,
  ERROR_SAVING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING
}
