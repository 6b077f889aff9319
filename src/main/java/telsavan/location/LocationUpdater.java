package telsavan.location;

import android.location.LocationListener;

/**
 * Sends location updates to a listener from start until stop, and finds the place to search
 * venues around.
 */
public interface LocationUpdater {

    void start(LocationListener listener);

    void stop();

    /**
     * The best known place within radius metres, fixed at or after the given time, or null when
     * there is none (allowCached lets an earlier fix of a provider count).
     */
    SearchLocation search(int radius, long since, boolean allowCached);
}
