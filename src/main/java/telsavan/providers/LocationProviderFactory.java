package telsavan.providers;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.brilevex.ViewerApplication;

import telsavan.location.LocationFix;
import telsavan.location.LocationProvider;

/**
 * Builds the location source of the screens: the GPS and network providers of the system's
 * LocationManager.
 */
public class LocationProviderFactory {

	public static LocationProvider create(ViewerApplication app) {
		return new SystemLocationProvider(app);
	}

	private static class SystemLocationProvider implements LocationProvider {

		private final LocationManager manager;
		private LocationListener listener;

		SystemLocationProvider(Context context) {
			manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}

		/**
		 * The most accurate last known fix of the enabled providers that is within
		 * minimumAccuracy metres and was taken at or after howLongToTryToUpdateMilli (a time in
		 * ms, as the checkin screen passes one minute before now). Null when allowCached is
		 * false, since no fix is waited for here.
		 */
		@Override
		public LocationFix fetchLocation(int minimumAccuracy, long howLongToTryToUpdateMilli, boolean allowCached) {
			LocationFix best = null;
			if (allowCached) {
				for (String provider : manager.getProviders(true)) {
					Location location = manager.getLastKnownLocation(provider);
					if (location != null && location.getAccuracy() <= minimumAccuracy
							&& location.getTime() >= howLongToTryToUpdateMilli
							&& (best == null || location.getAccuracy() < best.location.getAccuracy())) {
						best = new LocationFix(location, true, LocationManager.GPS_PROVIDER.equals(provider));
					}
				}
			}
			return best;
		}

		@Override
		public void stopUpdates() {
			if (listener != null) {
				manager.removeUpdates(listener);
				listener = null;
			}
		}

		/**
		 * Every enabled provider reports to the listener, at most every 10 s or 50 m.
		 */
		@Override
		public void requestUpdates(LocationListener locationListener) {
			stopUpdates();
			listener = locationListener;
			for (String provider : manager.getProviders(true)) {
				manager.requestLocationUpdates(provider, 10000L, 50f, locationListener, Looper.getMainLooper());
			}
		}
	}
}
