/*
 * Contract for one-time location fetches with accuracy, time and cache options, plus listener
 * updates.
 */
package telsavan.location;

import android.location.LocationListener;

public interface LocationProvider {
    LocationFix fetchLocation(int minimumAccuracy, long howLongToTryToUpdateMilli, boolean allowCached);
    void stopUpdates();
    void requestUpdates(LocationListener locationListener);
}
