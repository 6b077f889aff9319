package com.brilevex.ui.fragment;

import android.support.v4.view.ViewPager;
import android.widget.TabHost;

import telsavan.adapters.TabPagerAdapter;

/**
 * The tabs of the compare screen: a tab shows its page, and each shown tab is counted with the
 * current network segment.
 */
public class CompareTabSet extends TabPagerAdapter {

	private final CompareTabsFragment fragment;

	public CompareTabSet(CompareTabsFragment host, CompareTabsFragment fragment, TabHost tabHost, ViewPager pager) {
		super(host, tabHost, pager);
		this.fragment = fragment;
	}

	@Override
	public void onTabChanged(String tabId) {
		int position = tabHost.getCurrentTab();
		viewPager.setCurrentItem(position);
		if (fragment.app != null) {
			fragment.app.trackPageView("/compare/results/" + tabId + "/" + CompareTabsFragment.currentSegment);
		}
	}
}
