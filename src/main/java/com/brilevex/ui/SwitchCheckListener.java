package com.brilevex.ui;

import android.widget.CompoundButton;

/**
 * Coverage switch of the explore map: shows or hides the heatmap.
 */
public class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {

	private final ExploreMapActivity activity;

	public SwitchCheckListener(ExploreMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		activity.setHeatmapVisible(isChecked);
	}
}
