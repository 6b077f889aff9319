package com.brilevex.ui.fragment;

import android.view.View;

/**
 * Around-me button of the compare address screen: looks up the place at the current location.
 */
public class AroundButtonListener implements View.OnClickListener {

	private final CompareAddressFragment fragment;

	public AroundButtonListener(CompareAddressFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.addressSearchController.searchAround();
	}
}
