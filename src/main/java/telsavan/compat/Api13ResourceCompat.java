package telsavan.compat;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;

/**
 * API 13 adds the screen size to the configuration: the width is in dp there.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
final class Api13ResourceCompat {

  private Api13ResourceCompat() {
  }

  static int getOrientation(Resources resources) {
    return resources.getConfiguration().orientation;
  }

  static int getDensity(Resources resources) {
    return resources.getDisplayMetrics().densityDpi;
  }

  static int getScreenWidth(Resources resources) {
    return resources.getConfiguration().screenWidthDp;
  }
}
