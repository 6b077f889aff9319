package com.brilevex.ui;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Timed messages of the explore map: HANDLER_CHECK_DATA shows the points of the running scan, every second while the screen is started.
 */
public class HandlerCallback implements Handler.Callback {

	private final ExploreMapActivity activity;

	public HandlerCallback(ExploreMapActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == ExploreMapActivity.HANDLER_CHECK_DATA) {
			// While a scan runs, the points it collected are shown, refreshed every second.
			if (activity.app.isScanRunning()) {
				activity.pointsBox.setVisibility(View.VISIBLE);
				activity.setPoints2g(String.valueOf(activity.app.counterV));
				activity.setPoints4g(String.valueOf(activity.app.maxRetries));
				activity.setPointsWifi(String.valueOf(activity.app.itemCount + activity.app.remainingCount));
			} else {
				activity.pointsBox.setVisibility(View.GONE);
			}
			if (!activity.stopped) {
				activity.handler.sendEmptyMessageDelayed(ExploreMapActivity.HANDLER_CHECK_DATA, 1000);
			}
		}
		return true;
	}
}
