package com.brilevex.ui;

import android.widget.RadioGroup;

import com.brilevex.viewer.R;

/**
 * Map / satellite choice of the explore map (radio 1 map, radio 2 satellite): kept for the next visit and shown.
 */
public class RadioCheckListener implements RadioGroup.OnCheckedChangeListener {

	private final ExploreMapActivity activity;

	public RadioCheckListener(ExploreMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		boolean satellite = checkedId == R.id.map_overlay_radio_2;
		activity.app.getPreferences().edit().putBoolean("MAP_LAST_SATELLITES", satellite).commit();
		ExploreMapActivity.mapView.setSatellite(satellite);
		ExploreMapActivity.mapView.invalidate();
	}
}
