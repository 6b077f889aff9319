package com.brilevex.ui.fragment;

import android.view.View;

/**
 * Search button of the compare address screen: looks up the typed address.
 */
public class SearchButtonListener implements View.OnClickListener {

	private final CompareAddressFragment fragment;

	public SearchButtonListener(CompareAddressFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.addressSearchController.search(fragment.addressText.getText().toString());
	}
}
