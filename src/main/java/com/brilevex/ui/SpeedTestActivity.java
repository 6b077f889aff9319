/*
 * Shows the speed test screen. onCreate sets the layout and title, reuses or adds the "home"
 * SpeedTestFragment, then creates a SpeedTestHelper. onStart reports the screen to analytics on
 * every start.
 */
package com.brilevex.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.brilevex.ui.fragment.SpeedTestFragment;
import com.brilevex.viewer.R;
import telsavan.analytics.AnalyticsTracker;

public class SpeedTestActivity extends BaseActivity {

	private SpeedTestFragment homeFragment;
	SpeedTestHelper helper;
	/**
	 * Runs as a field initializer at construction, before onCreate, with the activity as context.
	 */
	final AnalyticsTracker tracker = AnalyticsTracker
			.getInstance(SpeedTestActivity.this);

	@Override
	protected void onStart() {
		super.onStart();
		tracker.trackScreen("/speedtest");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speedtest);
		getActionBarHelper().setTitle(getString(R.string.speed_test_title), 0);
		getActionBarHelper().init();
		
		// Looking up by tag finds a fragment restored after recreation, so a new one is added only
		// when none exists.
		homeFragment = (SpeedTestFragment) getSupportFragmentManager().findFragmentByTag("home");
		if (homeFragment == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			homeFragment = new SpeedTestFragment();
			ft.add(R.id.home_container, homeFragment, "home").commit();
		}
		
		initRequestHandler();
	}
	
	private void initRequestHandler() {
		helper = new SpeedTestHelper(this);
	}

}
