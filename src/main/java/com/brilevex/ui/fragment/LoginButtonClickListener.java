package com.brilevex.ui.fragment;

import android.view.View;

import com.brilevex.viewer.R;

/**
 * Login button of the first signup screen: shows the login form.
 */
public class LoginButtonClickListener implements View.OnClickListener {

	private final SignupMainFragment fragment;

	public LoginButtonClickListener(SignupMainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.getFragmentManager().beginTransaction()
				.replace(R.id.signup_container, new SignupLoginFragment()).addToBackStack(null).commit();
	}
}
