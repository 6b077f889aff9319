package com.brilevex.ui;

import android.view.View;

import com.google.android.maps.GeoPoint;

/**
 * Centre-on-me button of the explore map: moves the map to the user's position, once there is one.
 */
public class MyLocationClickListener implements View.OnClickListener {

	private final ExploreMapActivity activity;

	public MyLocationClickListener(ExploreMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		GeoPoint here = activity.myLocationOverlay.getMyLocation();
		if (here != null) {
			ExploreMapActivity.mapView.getController().animateTo(here);
		}
	}
}
