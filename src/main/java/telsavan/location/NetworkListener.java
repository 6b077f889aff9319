package telsavan.location;

import com.brilevex.pps.LocationObserver;

/**
 * LocationObserver under the name the field test screen uses.
 */
public interface NetworkListener extends LocationObserver {
}
