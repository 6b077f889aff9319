package com.brilevex.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.HandlerThread;

import telsavan.log.AppLogger;

/**
 * Listens to the network provider on its own handler thread. lastLocation and enabled are written
 * from those callbacks.
 */
@SuppressLint("MissingPermission")
public class NetworkPositionProvider implements LocationListener,PositionProvider {

	/* last location reported by the network provider */
	public volatile Location lastLocation = null;
	private Context context;
	public volatile boolean enabled;
	private LocationManager locationManager = null;
	private int updateCount = 0;
	private long elapsedTime;
	
	public NetworkPositionProvider(Context context) {
		this.context = context;
	
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if(locationManager != null) {
			enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			try {	
				handlerThread = new HandlerThread("PositionTracker thread");
				handlerThread.start();
				// Minimum interval 1 ms and distance 1 m. Callbacks arrive on the handler thread's
				// looper, not on the caller's.
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1L, 1.0F, this, handlerThread.getLooper());
				lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// Subtracting the start time here and adding the stop time in stop() leaves the
				// active duration. For example, start 1000 and stop 4500 give 3500.
				elapsedTime -= System.currentTimeMillis();
				AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", this.hashCode());
			} catch(Throwable e) {
				// A failure is only logged, and the provider then receives no updates.
				AppLogger.getInstance().writeThrowable(this, e);
			}
		}
	}
	
	private HandlerThread handlerThread;
	public static Location getLastKnownLocation(Context ctx) {
		LocationManager mgr = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		// Null when the service is absent or the network provider is disabled.
		return (mgr != null && mgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) ? mgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
	}
	
	@Override
	public void stop() {
		if (locationManager != null) {
			try {
				// The listener is removed before the looper it delivers on is quit.
				locationManager.removeUpdates(this);
				elapsedTime += System.currentTimeMillis();
				AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", this.hashCode(), elapsedTime);
				if(handlerThread.getLooper() != null) {
					handlerThread.getLooper().quit();
				}
			} catch (final Throwable t) {
			}
		}
		// There is no way to restart the instance after this.
		context = null;
	}
	
	@Override
	public void onLocationChanged(Location loc) {
		lastLocation = loc;
		updateCount++;
	}

	@Override
	public void onProviderDisabled(String provider) {
		lastLocation = null;
		enabled = false;
	}

	@Override
	public void onProviderEnabled(String provider) {
		enabled = true;

	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Any status other than AVAILABLE discards the cached fix, so getLastLocation returns null
		// until the next update.
		if (LocationProvider.AVAILABLE != status) {
			lastLocation = null;
		}
	}
	
	@Override
	public Location getLastLocation() {
		return lastLocation;
	}
	
	@Override
	public boolean isEnabled() {
		return enabled;
	}
}
