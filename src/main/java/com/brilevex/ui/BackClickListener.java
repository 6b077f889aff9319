package com.brilevex.ui;

import android.view.View;

/**
 * The back button of the signup screen's action bar: goes back as the back key does.
 */
public class BackClickListener implements View.OnClickListener {

	private final SignupActivity activity;

	public BackClickListener(SignupActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onBackPressed();
	}
}
