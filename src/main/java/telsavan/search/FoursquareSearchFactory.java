package telsavan.search;

import android.location.LocationListener;

import com.brilevex.ViewerApplication;

import telsavan.location.LocationFix;
import telsavan.location.LocationProvider;
import telsavan.location.LocationUpdater;
import telsavan.location.SearchLocation;
import telsavan.providers.LocationProviderFactory;

/**
 * Makes the location source of the venue searches, from the phone's location providers.
 */
public class FoursquareSearchFactory {

	public static LocationUpdater create(ViewerApplication app) {
		final LocationProvider provider = LocationProviderFactory.create(app);
		return new LocationUpdater() {

			@Override
			public void start(LocationListener listener) {
				provider.requestUpdates(listener);
			}

			@Override
			public void stop() {
				provider.stopUpdates();
			}

			@Override
			public SearchLocation search(int radius, long since, boolean allowCached) {
				LocationFix fix = provider.fetchLocation(radius, since, allowCached);
				return fix == null || fix.location == null ? null : new SearchLocation(fix.location);
			}
		};
	}
}
