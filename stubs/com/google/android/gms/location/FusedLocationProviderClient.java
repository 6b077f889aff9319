// Plain stand-in for com.google.android.gms.location.FusedLocationProviderClient (Play services'
// fused location provider), written because the served client binds to Google's location service,
// which never answers here. It answers from the device's LocationManager: the newest last known fix
// of the enabled providers, and updates from the provider that the request's priority implies,
// handed to the callback as LocationResults on the given looper, up to the request's number of
// updates. The served LocationServices creates it.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {

	private final LocationManager manager;
	private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

	public FusedLocationProviderClient(Activity activity) {
		manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
	}

	/** A completed task with the newest last known fix of the enabled providers, or null. */
	public Task<Location> getLastLocation() {
		Location last = null;
		for (String provider : manager.getProviders(true)) {
			Location fix = manager.getLastKnownLocation(provider);
			if (fix != null && (last == null || fix.getTime() > last.getTime()))
				last = fix;
		}
		return Tasks.forResult(last);
	}

	public Task<Void> requestLocationUpdates(final LocationRequest request, final LocationCallback callback, Looper looper) {
		removeLocationUpdates(callback);
		LocationListener listener = new LocationListener() {
			private int count;

			@Override
			public void onLocationChanged(Location location) {
				if (++count >= request.getNumUpdates())
					removeLocationUpdates(callback);
				callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
			}
		};
		listeners.put(callback, listener);
		manager.requestLocationUpdates(provider(request.getPriority()), request.getInterval(),
				request.getSmallestDisplacement(), listener, looper);
		return Tasks.forResult(null);
	}

	public Task<Void> removeLocationUpdates(LocationCallback callback) {
		LocationListener listener = listeners.remove(callback);
		if (listener != null)
			manager.removeUpdates(listener);
		return Tasks.forResult(null);
	}

	/** High accuracy takes GPS, balanced and low power the network, no power only others' fixes. */
	private static String provider(int priority) {
		switch (priority) {
			case LocationRequest.PRIORITY_HIGH_ACCURACY:
				return LocationManager.GPS_PROVIDER;
			case LocationRequest.PRIORITY_NO_POWER:
				return LocationManager.PASSIVE_PROVIDER;
			default:
				return LocationManager.NETWORK_PROVIDER;
		}
	}
}
