package com.brilevex.ui.fragment;

import android.view.View;

/**
 * Refresh button of the compare address error overlay: hides the error and looks up the typed address again.
 */
public class RetryClickListener implements View.OnClickListener {

	private final CompareAddressFragment fragment;

	public RetryClickListener(CompareAddressFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.errorOverlay.setVisibility(View.GONE);
		fragment.addressSearchController.search(fragment.addressText.getText().toString());
	}
}
