package com.brilevex.common;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * A use of the GPS provider: tells whether it is on and, when asked to, feeds a listener with its
 * fixes until closed.
 */
public class GpsSession {

	private final LocationManager manager;
	private LocationListener listener;

	public GpsSession(Context context, LocationListener listener, boolean requestUpdates) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager != null && listener != null && requestUpdates) {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper());
			this.listener = listener;
		}
	}

	/**
	 * @return whether the GPS provider is enabled, null when there is no location service
	 */
	public Boolean isActive() {
		return manager == null ? null : Boolean.valueOf(manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
	}

	public void close() {
		if (listener != null) {
			manager.removeUpdates(listener);
			listener = null;
		}
	}
}
