package com.brilevex.ui.fragment;

import android.view.View;

/**
 * Check-in button: checks in with this app only, once collection is allowed.
 */
public class CheckinButtonListener implements View.OnClickListener {

	private final CheckinFragment fragment;

	public CheckinButtonListener(CheckinFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.checkPermissions(false);
	}
}
