package com.brilevex.ui.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.brilevex.ui.ExploreActivity;

import telsavan.carrier.CarrierLocation;

/**
 * A carrier row of the explore screen: selects that carrier and opens its map.
 */
public class CarrierListClickListener implements AdapterView.OnItemClickListener {

	private final ExploreCarriersAndLocationsFragment fragment;

	public CarrierListClickListener(ExploreCarriersAndLocationsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		fragment.carrierLocator.setSelected((CarrierLocation) fragment.visibleCarriers.get(position), fragment.app);
		((ExploreActivity) fragment.getActivity()).openExploreMap();
	}
}
