package com.brilevex.ui;

import android.view.View;

/**
 * List button of the explore map: marks the button and opens the carriers list.
 */
public class ListClickListener implements View.OnClickListener {

	private final ExploreMapActivity activity;

	public ListClickListener(ExploreMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		v.setSelected(true);
		activity.openExplore();
	}
}
