package telsavan.locator;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.brilevex.common.BrilevexApplication;

import telsavan.location.LocationEstimate;

/**
 * Finds the best recent fix among the last known locations of the enabled providers.
 */
public class LocationFinder {

    private static LocationFinder instance;

    private final LocationManager manager;

    private LocationFinder(BrilevexApplication application) {
        manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized LocationFinder getInstance(BrilevexApplication application) {
        if (instance == null) {
            instance = new LocationFinder(application);
        }
        return instance;
    }

    /**
     * The most accurate fix within maxAccuracy metres taken at or after notBefore (ms), from the
     * GPS provider only when gpsOnly is set; null when there is none.
     */
    public LocationEstimate findLocation(int maxAccuracy, long notBefore, boolean gpsOnly) {
        LocationEstimate best = null;
        if (manager == null) {
            return null;
        }
        for (String provider : manager.getProviders(true)) {
            boolean gps = LocationManager.GPS_PROVIDER.equals(provider);
            if (gpsOnly && !gps) {
                continue;
            }
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException e) {
                continue;
            }
            if (location != null && location.getAccuracy() <= maxAccuracy && location.getTime() >= notBefore
                    && (best == null || location.getAccuracy() < best.location.getAccuracy())) {
                best = new LocationEstimate(location, true, gps);
            }
        }
        return best;
    }
}
