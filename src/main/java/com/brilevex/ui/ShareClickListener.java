package com.brilevex.ui;

import android.view.View;

/**
 * Share button of the explore map: finds the address of the map centre, then shares the map there.
 */
public class ShareClickListener implements View.OnClickListener {

	private final ExploreMapActivity activity;

	public ShareClickListener(ExploreMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.progressContainer.setVisibility(View.VISIBLE);
		activity.startLocationLookup();
	}
}
