package com.brilevex.ui.fragment;

import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.Button;

/**
 * Reports that dropped call detection does not work on this device model. The report is sent
 * once: "NONWORKING" is set and the button is hidden.
 */
public class ReportClickListener implements View.OnClickListener {

	private final DroppedCallsFragment fragment;

	private final SharedPreferences prefs;

	private final Button button;

	public ReportClickListener(DroppedCallsFragment fragment, SharedPreferences prefs, Button button) {
		this.fragment = fragment;
		this.prefs = prefs;
		this.button = button;
	}

	@Override
	public void onClick(View v) {
		fragment.app.trackEventLegacy("Dropped Calls", "NONWORKING", Build.MODEL, 1);
		prefs.edit().putBoolean("NONWORKING", true).commit();
		button.setVisibility(View.GONE);
	}
}
