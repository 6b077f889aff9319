package com.brilevex.ui.fragment;

import android.view.View;

/**
 * Refresh button of the compare error overlay: hides the error and looks up the shown place again.
 */
public class ErrorRefreshClickListener implements View.OnClickListener {

	private final CompareTabsFragment fragment;

	public ErrorRefreshClickListener(CompareTabsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.errorOverlay.setVisibility(View.GONE);
		fragment.locationSearch.search(fragment.locationText.getText().toString());
	}
}
