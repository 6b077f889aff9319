package com.brilevex.ui;

import android.view.View;

/**
 * Info button of the details screen: shows or hides its help.
 */
public class InfoClickListener implements View.OnClickListener {

	private final DetailsActivity activity;

	public InfoClickListener(DetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.updateNetworkView();
	}
}
