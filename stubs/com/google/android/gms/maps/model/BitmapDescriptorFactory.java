// Plain stand-in for the BitmapDescriptorFactory of Google Maps v2 (Play services), which asks
// Google Play services on a device for its images: the given bitmap, or the default marker drawn
// as a plain round pin of the given hue.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromBitmap(Bitmap image) {
		return new BitmapDescriptor(image);
	}

	/** A filled circle, 24 px across, of the hue (0..360, red 0) at full saturation. */
	public static BitmapDescriptor defaultMarker(float hue) {
		Bitmap pin = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.HSVToColor(new float[]{hue, 1, 1}));
		new Canvas(pin).drawCircle(12, 12, 12, paint);
		return new BitmapDescriptor(pin);
	}
}
