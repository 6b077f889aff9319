// Plain stand-in for the Places picker of Play services (play-services-places), which is not
// served by any registry. Only the members the app calls are declared.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A place picked by the user.
 */
public interface Place {

    CharSequence getAddress();

    CharSequence getName();

    LatLng getLatLng();

    /** May be null when the place has no viewport. */
    LatLngBounds getViewport();
}
