// Plain stand-in for the Projection of Google Maps v2 (Play services), whose map runs in Google
// Play services on a device: screen points and coordinates of one camera on a view of one size, in
// Web Mercator with 256-px tiles (the camera's target sits at the centre of the padded view).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

	/** The world's width in pixels at this zoom, and the target's world position (0..1). */
	final double scale, targetX, targetY;
	final int width, height;
	/** Where the target is on the view. */
	private final float centerX, centerY;

	Projection(CameraPosition camera, int width, int height, int[] padding) {
		scale = 256 * Math.pow(2, camera.zoom);
		targetX = x(camera.target.longitude);
		targetY = y(camera.target.latitude);
		this.width = width;
		this.height = height;
		centerX = padding[0] + (width - padding[0] - padding[2]) / 2f;
		centerY = padding[1] + (height - padding[1] - padding[3]) / 2f;
	}

	public LatLng fromScreenLocation(Point point) {
		return latLng(worldX(point.x), worldY(point.y));
	}

	public Point toScreenLocation(LatLng location) {
		return new Point(Math.round(screenX(x(location.longitude))), Math.round(screenY(y(location.latitude))));
	}

	public VisibleRegion getVisibleRegion() {
		LatLng farLeft = latLng(worldX(0), worldY(0)), farRight = latLng(worldX(width), worldY(0));
		LatLng nearLeft = latLng(worldX(0), worldY(height)), nearRight = latLng(worldX(width), worldY(height));
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
	}

	/** World position (0..1) of a screen column or row, and the screen position of a world one. */
	double worldX(float screenX) {
		return targetX + (screenX - centerX) / scale;
	}

	double worldY(float screenY) {
		return targetY + (screenY - centerY) / scale;
	}

	float screenX(double worldX) {
		return (float) (centerX + (worldX - targetX) * scale);
	}

	float screenY(double worldY) {
		return (float) (centerY + (worldY - targetY) * scale);
	}

	static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	static LatLng latLng(double x, double y) {
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}
}
