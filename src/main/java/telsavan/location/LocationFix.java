package telsavan.location;

import android.location.Location;

/**
 * A location result plus flags for whether it came from a cache or from GPS.
 */
public class LocationFix {

    public Location location;
    public boolean fromCache;
    public boolean fromGps;
    /**
     * Set by the finder when the location is older than the time it was asked for.
     */
    public boolean outdated;

    public LocationFix(Location location,boolean fromCache,boolean fromGps){
        this.location = location;
        this.fromCache = fromCache;
        this.fromGps = fromGps;
    }

    @Override
    public String toString() {
        return "Snooping in, heh ?";
    }
}
