package telsavan.location;

import android.location.Location;

/**
 * LocationFix under the name the campaign checks use.
 */
public class LocationEstimate extends LocationFix {

    public LocationEstimate(Location location, boolean fromCache, boolean fromGps) {
        super(location, fromCache, fromGps);
    }
}
