package com.brilevex.ui;


/**
 * First position of the explore map's location overlay: the map moves there (it runs off the main thread).
 */
public class FirstFixListener implements Runnable {

	private final ExploreMapActivity activity;

	public FirstFixListener(ExploreMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.myLocationOverlay.getMyLocation() != null) {
					ExploreMapActivity.mapView.getController().animateTo(activity.myLocationOverlay.getMyLocation());
				}
			}
		});
	}
}
