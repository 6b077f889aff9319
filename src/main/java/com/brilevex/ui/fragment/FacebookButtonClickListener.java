package com.brilevex.ui.fragment;

import android.view.View;

/**
 * Facebook button of the first signup screen: starts the Facebook session.
 */
public class FacebookButtonClickListener implements View.OnClickListener {

	private final SignupMainFragment fragment;

	public FacebookButtonClickListener(SignupMainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.startSession();
	}
}
