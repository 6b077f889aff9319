package com.brilevex.ui;

import android.view.View;

/**
 * A side tab button of the explore map: opens its panel, or closes it when it is open.
 */
public class TabClickListener implements View.OnClickListener {

	private final ExploreMapActivity activity;
	private final String name;

	public TabClickListener(ExploreMapActivity activity, String name) {
		this.activity = activity;
		this.name = name;
	}

	@Override
	public void onClick(View v) {
		if (name.equals(activity.overlayTabs.getCurrentTabTag())) {
			activity.overlayTabs.setCurrentTabByTag("hidden");
		} else {
			activity.overlayTabs.setCurrentTabByTag(name);
		}
	}
}
