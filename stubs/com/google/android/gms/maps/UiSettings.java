// Plain stand-in for the UiSettings of Google Maps v2 (Play services), whose map runs in Google
// Play services on a device. The GoogleMap stand-in draws no map controls, so these settings change
// nothing.
package com.google.android.gms.maps;

public final class UiSettings {

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setMapToolbarEnabled(boolean enabled) {
	}
}
