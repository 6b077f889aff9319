package com.brilevex.ui;

import android.view.View;

/**
 * The box around the legend switch: a tap anywhere on it flips the switch.
 */
public class LegendBoxClickListener implements View.OnClickListener {

	private final ExploreMapActivity activity;

	public LegendBoxClickListener(ExploreMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.legendSwitch.toggle();
	}
}
