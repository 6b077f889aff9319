package com.brilevex.ui;

import android.app.Activity;
import android.view.View;

import com.brilevex.common.BrilevexApplicationWithGoogleAnalytics;

/**
 * Cancel of the wall post dialog: closes it, records the choice and leaves the screen that showed
 * it when that screen exists only for the dialog.
 */
public class CancelWallListener implements View.OnClickListener {

	private final OkCancelDialog dialog;
	private final BrilevexApplicationWithGoogleAnalytics application;
	private final Activity activity;

	public CancelWallListener(OkCancelDialog dialog, BrilevexApplicationWithGoogleAnalytics application, Activity activity) {
		this.dialog = dialog;
		this.application = application;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		application.trackPageView("/posttowall/cancel");
		if (activity instanceof AddToFacebookWallActivity) {
			activity.finish();
		}
	}
}
