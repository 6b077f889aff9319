/*
 * Fills in the shared passive-scan explanation screen for this app. Overrides supply the layout,
 * the settings screen as the next activity and ScannerService as the service. onResume shows
 * today's battery drain as a percentage and the start reason.
 */
package com.brilevex;

import android.os.Bundle;
import android.widget.TextView;

import com.brilevex.coverage.scan.ScannerService;

import telsavan.battery.BatteryPolicy;
import telsavan.res.R;

public class MyWhatIsPassiveScanActivity extends WhatIsPassiveScanActivity {

	@Override
	public void onResume() {
		super.onResume();
		((TextView)findViewById(R.id.whatispassivescan_text_batteryDrainToday_value)).setText(
				BatteryPolicy.getBatteryDrainToday(app)+" %");
		ViewerApplication applic = (ViewerApplication) this.getApplication();
		applic.addEventFlag(17L);
		TextView res = ((TextView)findViewById(R.id.whatispassivescan_text_whyStart_value));
		// The reason line stays blank when the application has no start reason. Otherwise it shows
		// one fixed string, not the stored reason itself.
		if(applic.getWhyStarted() == null) {
			res.setText("");	
		}
		else {
			res.setText(getString(R.string.brilevex_startReason));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override	
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int getLayoutResId() {
		return R.layout.v3_activity_whatispassivescan;
	}

	@Override
	public Class<?> getNextActivityClass() {
		return MyPrefsActivity.class;
	}

	@Override
	protected void onPrimaryAction() {
		
	}

	@Override
	public Class<?> getServiceClass() {
		return ScannerService.class;
	}
}
