package com.brilevex.ui.fragment;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Location updates of the check-in search: a new place makes the running venue search load again.
 */
public class SearchLocationListener implements LocationListener {

	private final CheckinSearchFragment fragment;

	public SearchLocationListener(CheckinSearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (fragment.venueLoader != null) {
			fragment.venueLoader.onContentChanged();
		}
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
