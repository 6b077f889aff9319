package com.brilevex.ui;

import android.view.View;

/**
 * The box around the coverage switch: a tap anywhere on it flips the switch.
 */
public class SwitchBoxClickListener implements View.OnClickListener {

	private final ExploreMapActivity activity;

	public SwitchBoxClickListener(ExploreMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.overlaySwitch.toggle();
	}
}
