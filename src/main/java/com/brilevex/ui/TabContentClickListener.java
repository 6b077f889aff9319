package com.brilevex.ui;

import android.view.View;

/**
 * A tap on the open panel of the explore map's side tabs closes the panel, without reaching the map.
 */
public class TabContentClickListener implements View.OnClickListener {

	private final ExploreMapActivity activity;

	public TabContentClickListener(ExploreMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.overlayTabs.setCurrentTabByTag("hidden");
	}
}
