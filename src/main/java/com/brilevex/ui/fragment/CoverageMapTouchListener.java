package com.brilevex.ui.fragment;

import android.view.MotionEvent;
import android.view.View;

/**
 * Map button of the coverage tab: while it is held, the compare screen shows the map of the
 * loaded area.
 */
public class CoverageMapTouchListener implements View.OnTouchListener {

	private final TabFragmentSet.CoverageSplitFragment fragment;

	public CoverageMapTouchListener(TabFragmentSet.CoverageSplitFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		CompareTabsFragment tabs = (CompareTabsFragment) fragment.getFragmentManager().findFragmentByTag("tabs");
		if (tabs != null) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				tabs.showMap(fragment.summary);
			} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				tabs.hideMap();
			}
		}
		return false;
	}
}
