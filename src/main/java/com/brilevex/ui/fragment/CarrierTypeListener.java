package com.brilevex.ui.fragment;

import android.widget.RadioGroup;

import com.brilevex.viewer.R;

/**
 * Cellular / Wi-Fi switch of the carriers list of a country: shows the carriers of the checked kind
 * (the right button is Wi-Fi).
 */
public class CarrierTypeListener implements RadioGroup.OnCheckedChangeListener {

	private final ExploreCarriersFragment fragment;

	public CarrierTypeListener(ExploreCarriersFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		fragment.showCarriers(checkedId == R.id.button_right);
	}
}
