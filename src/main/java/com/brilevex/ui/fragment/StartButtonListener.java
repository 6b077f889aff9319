package com.brilevex.ui.fragment;

import android.view.View;

/**
 * Start button of the speed test screen: runs the ping, download and upload tests.
 */
public class StartButtonListener implements View.OnClickListener {

	private final SpeedTestFragment fragment;

	public StartButtonListener(SpeedTestFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.startTest();
	}
}
