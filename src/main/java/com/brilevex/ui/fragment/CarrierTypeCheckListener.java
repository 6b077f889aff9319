package com.brilevex.ui.fragment;

import android.widget.RadioGroup;

import com.brilevex.viewer.R;

/**
 * Cellular / Wi-Fi switch of the explore carriers list: shows the carriers of the checked kind
 * (the right button is Wi-Fi).
 */
public class CarrierTypeCheckListener implements RadioGroup.OnCheckedChangeListener {

	private final ExploreCarriersAndLocationsFragment fragment;

	public CarrierTypeCheckListener(ExploreCarriersAndLocationsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		fragment.showCarriers(checkedId == R.id.button_right);
	}
}
