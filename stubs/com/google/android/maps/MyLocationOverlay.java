// Plain stand-in for com.google.android.maps.MyLocationOverlay (Google Maps API v1 SDK add-on,
// maps.jar), written because that add-on is not served by any registry. It listens to the
// LocationManager's network and GPS providers and draws the last fix as a dot.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class MyLocationOverlay extends Overlay implements LocationListener {

	private final LocationManager locationManager;
	private final MapView mapView;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Location lastFix;
	private boolean enabled;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
		paint.setColor(0xFF3377FF);
	}

	/**
	 * Returns true when at least one provider could be listened to.
	 */
	public synchronized boolean enableMyLocation() {
		if (enabled || locationManager == null) {
			return enabled;
		}
		for (String provider : new String[] { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER }) {
			try {
				locationManager.requestLocationUpdates(provider, 1000L, 0f, this, Looper.getMainLooper());
				enabled = true;
			} catch (RuntimeException e) {
				// provider missing or permission denied: skipped
			}
		}
		return enabled;
	}

	public synchronized void disableMyLocation() {
		if (enabled) {
			try {
				locationManager.removeUpdates(this);
			} catch (RuntimeException e) {
				// already removed
			}
			enabled = false;
		}
	}

	public synchronized boolean isMyLocationEnabled() {
		return enabled;
	}

	/**
	 * Runs the runnable at once if a fix is known, otherwise on the first fix. Returns true if it
	 * ran at once.
	 */
	public boolean runOnFirstFix(Runnable runnable) {
		synchronized (this) {
			if (lastFix == null) {
				firstFixRunnables.add(runnable);
				return false;
			}
		}
		runnable.run();
		return true;
	}

	public synchronized Location getLastFix() {
		return lastFix;
	}

	public synchronized GeoPoint getMyLocation() {
		return lastFix == null ? null : toGeoPoint(lastFix);
	}

	private static GeoPoint toGeoPoint(Location location) {
		return new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		Location fix = getLastFix();
		if (!shadow && fix != null) {
			drawMyLocation(canvas, mapView, fix, toGeoPoint(fix), fix.getTime());
		}
	}

	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when) {
		Point p = mapView.getProjection().toPixels(myLocation, null);
		canvas.drawCircle(p.x, p.y, 8f, paint);
	}

	@Override
	public void onLocationChanged(Location location) {
		List<Runnable> toRun;
		synchronized (this) {
			lastFix = location;
			toRun = new ArrayList<Runnable>(firstFixRunnables);
			firstFixRunnables.clear();
		}
		for (Runnable runnable : toRun) {
			new Thread(runnable).start();
		}
		mapView.postInvalidate();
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
}
