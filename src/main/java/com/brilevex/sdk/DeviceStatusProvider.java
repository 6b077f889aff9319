package com.brilevex.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Gives scans a location: a recent known one, or a fresh fix, or the empty location when none
 * can be had in time.
 */
final class DeviceStatusProvider {

	private static final String EMPTY_PROVIDER = "none";
	private static final long MAX_AGE_MS = 2 * 60 * 1000;
	private static final long TIMEOUT_MS = 10 * 1000;

	private final Context context;
	private boolean disabled;

	DeviceStatusProvider(Context context) {
		this.context = context;
	}

	static Location emptyLocation() {
		return new Location(EMPTY_PROVIDER);
	}

	static boolean isEmpty(Location location) {
		return EMPTY_PROVIDER.equals(location.getProvider());
	}

	void configure(SdkConfig config, boolean disabled) {
		this.disabled = disabled;
	}

	io.reactivex.Single<Location> requestLocation() {
		return io.reactivex.Single.create(emitter -> {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (manager == null || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
					!= PackageManager.PERMISSION_GRANTED) {
				emitter.onSuccess(emptyLocation());
				return;
			}
			Location best = null;
			for (String provider : manager.getProviders(true)) {
				Location known = manager.getLastKnownLocation(provider);
				if (known != null && (best == null || known.getTime() > best.getTime())) {
					best = known;
				}
			}
			if (best != null && System.currentTimeMillis() - best.getTime() < MAX_AGE_MS || disabled) {
				emitter.onSuccess(best != null ? best : emptyLocation());
				return;
			}
			final Location fallback = best != null ? best : emptyLocation();
			final String provider = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
					? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
			if (!manager.isProviderEnabled(provider)) {
				emitter.onSuccess(fallback);
				return;
			}
			final Handler handler = new Handler(Looper.getMainLooper());
			final LocationListener listener = new LocationListener() {
				@Override
				public void onLocationChanged(Location location) {
					handler.removeCallbacksAndMessages(null);
					manager.removeUpdates(this);
					emitter.onSuccess(location);
				}

				@Override
				public void onStatusChanged(String provider, int status, Bundle extras) {
				}

				@Override
				public void onProviderEnabled(String provider) {
				}

				@Override
				public void onProviderDisabled(String provider) {
				}
			};
			handler.post(() -> manager.requestSingleUpdate(provider, listener, Looper.getMainLooper()));
			handler.postDelayed(() -> {
				manager.removeUpdates(listener);
				emitter.onSuccess(fallback);
			}, TIMEOUT_MS);
		});
	}
}
