// Plain stand-in for com.google.android.maps.Projection (Google Maps API v1 SDK add-on, maps.jar),
// written because that add-on is not served by any registry.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
