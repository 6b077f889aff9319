/*
 * Routes three screen queries (orientation, density and screen width) through one implementation
 * that the static initializer picks once from the running SDK level. API 17 and up gets
 * Api17Compat, API 13 to 16 gets Api13Compat, which delegates to Api13ResourceCompat, and anything
 * older gets BaseCompat, which delegates to LegacyResourceCompat. The public static methods only
 * forward to that choice, so callers need no setup and no call order.
 */
package telsavan.compat;

import android.content.res.Resources;
import android.os.Build;

public final class ResourceCompat {

  private interface CompatImpl {
    int getOrientation(Resources resources);
    int getDensity(Resources resources);
    int getScreenWidth(Resources resources);
  }

  /**
   * Assigned exactly once, by the static block, before any public method can run, so it is never
   * null when read.
   */
  private static CompatImpl impl;

  static {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      impl = new Api17Compat();
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) { // API 13
      impl = new Api13Compat();
    } else {
      impl = new BaseCompat();
    }
  }

  public static int getOrientation(Resources resources) {
    return impl.getOrientation(resources);
  }

  public static int getDensity(Resources resources) {
    return impl.getDensity(resources);
  }

  public static int getScreenWidth(Resources resources) {
    return impl.getScreenWidth(resources);
  }

  private static class BaseCompat implements CompatImpl {
    @Override
    public int getOrientation(Resources resources) {
      return LegacyResourceCompat.getOrientation(resources);
    }
    @Override
    public int getDensity(Resources resources) {
      return LegacyResourceCompat.getDensity(resources);
    }
    @Override
    public int getScreenWidth(Resources resources) {
      return LegacyResourceCompat.getScreenWidth(resources);
    }
  }

  private static class Api13Compat extends BaseCompat {
    @Override
    public int getOrientation(Resources resources) {
      return Api13ResourceCompat.getOrientation(resources);
    }
    @Override
    public int getDensity(Resources resources) {
      return Api13ResourceCompat.getDensity(resources);
    }
    @Override
    public int getScreenWidth(Resources resources) {
      return Api13ResourceCompat.getScreenWidth(resources);
    }
  }

  /**
   * Overrides nothing, so on API 17 and above every result comes from Api13ResourceCompat.
   */
  private static class Api17Compat extends Api13Compat {

  }

}
