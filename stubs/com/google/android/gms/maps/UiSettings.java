// Plain stand-in for the UiSettings of Google Maps v2 (Play services), whose map runs in Google
// Play services on a device. Of the map controls, the GoogleMap stand-in draws only the my-location
// button, so only its setting changes anything.
package com.google.android.gms.maps;

public final class UiSettings {

	boolean myLocationButtonEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
	}
}
