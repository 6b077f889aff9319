package com.brilevex.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brilevex.ui.BaseActivity;

import telsavan.carrier.CountryEntry;

/**
 * A world part row of the explore screen: shows the countries of that world part.
 */
public class RegionItemClickListener implements AdapterView.OnItemClickListener {

	private final ExploreCarriersAndLocationsFragment fragment;

	public RegionItemClickListener(ExploreCarriersAndLocationsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ExploreLocationsFragment locations = new ExploreLocationsFragment();
		Bundle args = new Bundle();
		args.putSerializable("location", (CountryEntry) fragment.regionItems.get(position));
		locations.setArguments(args);
		((BaseActivity) fragment.getActivity()).replaceFragment(locations, true, true, true);
	}
}
