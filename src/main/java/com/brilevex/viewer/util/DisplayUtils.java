package com.brilevex.viewer.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CompoundButtonCompat;
import android.util.TypedValue;
import android.widget.CheckBox;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Small display and device helpers shared by the screens.
 */
public final class DisplayUtils {

    /**
     * Country codes of the EU and EEA states, where the GDPR notice is shown.
     */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB",
            "IS", "LI", "NO"));

    private DisplayUtils() {
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static boolean isGdprCountry(String countryCode) {
        return GDPR_COUNTRIES.contains(countryCode.toUpperCase(Locale.US));
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * A missing location or the 0,0 point counts as no known location.
     */
    public static boolean isDefaultLocation(LatLng location) {
        return location == null || (location.latitude == 0 && location.longitude == 0);
    }

    public static boolean isValidLocation(LatLng location) {
        return !isDefaultLocation(location) && Math.abs(location.latitude) <= 90
                && Math.abs(location.longitude) <= 180;
    }

    /**
     * Meters below one kilometer, kilometers with one decimal above.
     */
    public static String formatDistance(int meters) {
        if (meters < 1000) {
            return String.format(Locale.getDefault(), "%d m", meters);
        }
        return String.format(Locale.getDefault(), "%.1f km", meters / 1000f);
    }

    public static void tintCheckBox(Context context, CheckBox checkBox, int uncheckedColorRes, int checkedColorRes) {
        ColorStateList colors = new ColorStateList(
                new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}},
                new int[]{ContextCompat.getColor(context, uncheckedColorRes), ContextCompat.getColor(context, checkedColorRes)});
        CompoundButtonCompat.setButtonTintList(checkBox, colors);
    }

    /**
     * Coverage tiles fade in and draw above the base map but below markers and lines.
     */
    public static void configureTileOverlay(TileOverlay overlay) {
        overlay.setFadeIn(true);
        overlay.setZIndex(-1);
    }

    /**
     * Deletes the cached map tiles.
     */
    public static void clearMapCache(Context context) {
        deleteRecursively(new File(context.getCacheDir(), "tiles"));
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Asks every home screen widget of this app to refresh, and notes the time.
     */
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (manager != null) {
            try {
                ActivityInfo[] receivers = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
                if (receivers != null) {
                    for (ActivityInfo receiver : receivers) {
                        ComponentName provider = new ComponentName(context, receiver.name);
                        int[] ids = manager.getAppWidgetIds(provider);
                        if (ids != null && ids.length > 0) {
                            context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                                    .setComponent(provider)
                                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        AppPreferences.setLastSyncMillis(context, System.currentTimeMillis());
    }
}
