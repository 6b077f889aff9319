package com.brilevex.ui.fragment;

import android.view.View;

/**
 * Refresh button of the coverage tab's error overlay: hides the error and loads the tab again.
 */
public class CoverageRefreshClickListener implements View.OnClickListener {

	private final TabFragmentSet.CoverageSplitFragment fragment;

	public CoverageRefreshClickListener(TabFragmentSet.CoverageSplitFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.errorOverlay.setVisibility(View.GONE);
		fragment.reloadData();
	}
}
