package com.brilevex.ui;

/**
 * Request handler of the speed test screen, made once the screen is built. It keeps the activity
 * that the speed test's requests are answered in.
 */
public class SpeedTestHelper {

	final SpeedTestActivity activity;

	public SpeedTestHelper(SpeedTestActivity activity) {
		this.activity = activity;
	}
}
