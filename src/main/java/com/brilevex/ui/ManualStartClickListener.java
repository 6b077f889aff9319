package com.brilevex.ui;

import android.view.View;

import com.brilevex.ViewerApplication;
import com.brilevex.common.CollectTrigger;

/**
 * Manual start toggle of the details screen: stops the running collection, or starts one and asks
 * for the time offset its measurements are stamped with.
 */
public class ManualStartClickListener implements View.OnClickListener {

	private final DetailsActivity activity;

	public ManualStartClickListener(DetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.isManualStartEnabled()) {
			activity.stopFieldTest();
		} else {
			activity.timeOffsetRequested = true;
			((ViewerApplication) activity.getApplication()).startScan(CollectTrigger.BACKGROUND, false);
		}
	}
}
