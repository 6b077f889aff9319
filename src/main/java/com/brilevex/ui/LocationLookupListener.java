package com.brilevex.ui;

import android.location.Address;
import android.view.View;

import telsavan.geocoding.GeocodeTask;

/**
 * The address of the explore map's centre, found for a share: the map is shared with it.
 */
public class LocationLookupListener implements GeocodeTask.Listener {

	private final ExploreMapActivity activity;

	public LocationLookupListener(ExploreMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAddressFound(Address address) {
		activity.progressContainer.setVisibility(View.GONE);
		activity.shareLocation(address);
	}
}
