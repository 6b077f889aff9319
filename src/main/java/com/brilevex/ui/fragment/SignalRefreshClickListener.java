package com.brilevex.ui.fragment;

import android.view.View;

/**
 * Refresh button of the signal quality tab's error overlay: hides the error and loads the tab again.
 */
public class SignalRefreshClickListener implements View.OnClickListener {

	private final TabFragmentSet.SignalQualityFragment fragment;

	public SignalRefreshClickListener(TabFragmentSet.SignalQualityFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.errorOverlay.setVisibility(View.GONE);
		fragment.reloadData();
	}
}
