package com.brilevex.ui;

import android.view.View;

/**
 * Carriers button of the explore screen's action bar: shows the carriers list and marks this
 * button alone as selected.
 */
public class CarriersClickListener implements View.OnClickListener {

	private final ExploreActivity activity;

	public CarriersClickListener(ExploreActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (!v.isSelected()) {
			activity.clearSelectedStates();
			v.setSelected(true);
			activity.showCarriersFragment();
		}
	}
}
