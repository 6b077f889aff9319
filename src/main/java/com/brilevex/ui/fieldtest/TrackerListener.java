package com.brilevex.ui.fieldtest;

import com.brilevex.pps.LocationFix;

import telsavan.location.NetworkListener;

/**
 * Position events of the field test screen: a fix or a change of the GPS state shows at once, on
 * the main thread, without waiting for the next refresh.
 */
public class TrackerListener implements NetworkListener {

	private final BaseFieldTestActivity activity;

	private final Runnable showGps = new Runnable() {
		@Override
		public void run() {
			activity.updateGpsView();
		}
	};

	public TrackerListener(BaseFieldTestActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFix(LocationFix f) {
		activity.runOnUiThread(showGps);
	}

	@Override
	public void onError(String error) {
		activity.runOnUiThread(showGps);
	}

	@Override
	public void onErrorCleared() {
		activity.runOnUiThread(showGps);
	}

	@Override
	public void onGpsDisabled() {
		activity.runOnUiThread(showGps);
	}
}
