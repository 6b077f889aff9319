package telsavan.compat;

import android.content.res.Resources;

/**
 * Reads the screen from the display metrics, which every SDK level has. The width is in pixels.
 */
final class LegacyResourceCompat {

  private LegacyResourceCompat() {
  }

  static int getOrientation(Resources resources) {
    return resources.getConfiguration().orientation;
  }

  static int getDensity(Resources resources) {
    return resources.getDisplayMetrics().densityDpi;
  }

  static int getScreenWidth(Resources resources) {
    return resources.getDisplayMetrics().widthPixels;
  }
}
