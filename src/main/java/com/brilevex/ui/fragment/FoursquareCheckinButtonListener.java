package com.brilevex.ui.fragment;

import android.view.View;

/**
 * Check-in with Foursquare button: checks in here and on Foursquare, once collection is allowed.
 */
public class FoursquareCheckinButtonListener implements View.OnClickListener {

	private final CheckinFragment fragment;

	public FoursquareCheckinButtonListener(CheckinFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.checkPermissions(true);
	}
}
