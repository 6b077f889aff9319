package com.brilevex.ui.fragment;

import android.location.Address;

import telsavan.geocoding.GeocodeTask;

/**
 * The address around the speed test's coarse location, looked up during the last test: kept for
 * sharing the result.
 */
public class ContributionTaskListener implements GeocodeTask.Listener {

	private final SpeedTestFragment fragment;

	public ContributionTaskListener(SpeedTestFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onAddressFound(Address address) {
		fragment.address = address;
	}
}
