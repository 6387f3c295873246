package com.melnerel.suara.kicau.terapi.burung.kolibri.terbaru;

/**
 * Resource ids that the library views read, taken from the app's R.
 */
final class LibraryR {
  static final class styleable {
    // Indices 0 to 3: resize mode, height ratio, ancestor id, width ratio (res/values/attrs.xml).
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
