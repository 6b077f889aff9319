package com.brilevex.ui;

import android.view.View;

import com.brilevex.common.BrilevexApplicationWithGoogleAnalytics;

/**
 * OK of the wall post dialog: closes it and records the choice. The post itself goes through the
 * Facebook sign-in, which is not part of this build.
 */
public class PostToWallListener implements View.OnClickListener {

	private final OkCancelDialog dialog;
	private final BrilevexApplicationWithGoogleAnalytics application;

	public PostToWallListener(OkCancelDialog dialog, BrilevexApplicationWithGoogleAnalytics application) {
		this.dialog = dialog;
		this.application = application;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		application.trackPageView("/posttowall/post");
	}
}
