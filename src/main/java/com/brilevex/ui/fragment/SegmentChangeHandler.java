package com.brilevex.ui.fragment;

import com.brilevex.ui.view.SegmentedBarListener;

/**
 * Network segment of the compare screen: keeps the chosen segment and has the tabs load their
 * results for it.
 */
public class SegmentChangeHandler implements SegmentedBarListener {

	private final CompareTabsFragment fragment;

	public SegmentChangeHandler(CompareTabsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onSegmentChanged(int index, boolean viaInteraction) {
		CompareTabsFragment.currentSegment = index;
		if (fragment.tabFragmentSet != null) {
			fragment.refreshTabFragments();
		}
	}
}
