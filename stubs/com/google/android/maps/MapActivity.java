// Plain stand-in for com.google.android.maps.MapActivity (Google Maps API v1 SDK add-on,
// maps.jar), written because that add-on is not served by any registry. A plain Activity.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
