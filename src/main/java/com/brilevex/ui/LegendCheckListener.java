package com.brilevex.ui;

import android.widget.CompoundButton;

/**
 * Legend switch of the explore map: keeps whether a tap on the map shows the forecast.
 */
public class LegendCheckListener implements CompoundButton.OnCheckedChangeListener {

	private final ExploreMapActivity activity;

	public LegendCheckListener(ExploreMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		activity.setForecastOnTap(isChecked);
	}
}
