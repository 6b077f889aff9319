// Plain stand-in for the CameraUpdate of Google Maps v2 (Play services), whose map runs in Google
// Play services on a device: a camera move, applied by the GoogleMap stand-in.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	/** A null target or a NaN zoom keeps the camera's own; bounds, when set, give both. */
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The camera after this move, on a view of the given size. */
	CameraPosition apply(CameraPosition camera, int width, int height) {
		if (bounds == null) {
			return new CameraPosition(target == null ? camera.target : target, Float.isNaN(zoom) ? camera.zoom : zoom, camera.tilt, camera.bearing);
		}
		double west = Projection.x(bounds.southwest.longitude), east = Projection.x(bounds.northeast.longitude);
		double north = Projection.y(bounds.northeast.latitude), south = Projection.y(bounds.southwest.latitude);
		if (east < west) {
			// the bounds cross the antimeridian
			east += 1;
		}
		double scale = Math.min(Math.max(1, width - 2 * padding) / (east - west), Math.max(1, height - 2 * padding) / (south - north));
		return new CameraPosition(Projection.latLng((west + east) / 2, (north + south) / 2), (float) (Math.log(scale / 256) / Math.log(2)), camera.tilt, camera.bearing);
	}
}
