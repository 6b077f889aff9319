// Plain stand-in for the BitmapDescriptor of Google Maps v2 (Play services), which wraps an image
// kept in Google Play services on a device: it holds the marker's bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	final Bitmap bitmap;

	BitmapDescriptor(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
