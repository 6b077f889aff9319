package com.brilevex.ui;

import com.brilevex.heatmap.HeatmapOverlay;

/**
 * New heatmap tiles of the explore map: the map is drawn again with them.
 */
public class HeatmapListener implements HeatmapOverlay.Listener {

	private final ExploreMapActivity activity;

	public HeatmapListener(ExploreMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTileLoaded() {
		ExploreMapActivity.mapView.invalidate();
	}
}
