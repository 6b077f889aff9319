package com.brilevex.ui.fragment;

import android.view.View;

/**
 * Refresh button beside the compare location box: looks up the place at the current location.
 */
public class RefreshLocationClickListener implements View.OnClickListener {

	private final CompareTabsFragment fragment;

	public RefreshLocationClickListener(CompareTabsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.locationSearch.searchAround();
	}
}
