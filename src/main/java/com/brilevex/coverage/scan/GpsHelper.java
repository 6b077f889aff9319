package com.brilevex.coverage.scan;

import android.content.Context;
import android.location.LocationManager;

/**
 * Speeds up a coming GPS fix by asking the provider to inject fresh assistance data and time.
 */
public class GpsHelper {
    public static void activate(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        try {
            manager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_xtra_injection", null);
            manager.sendExtraCommand(LocationManager.GPS_PROVIDER, "force_time_injection", null);
        } catch (SecurityException e) {
        }
    }
}
