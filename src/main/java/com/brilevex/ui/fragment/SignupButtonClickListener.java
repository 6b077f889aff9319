package com.brilevex.ui.fragment;

import android.view.View;

import com.brilevex.viewer.R;

/**
 * Signup button of the first signup screen: shows the empty signup form.
 */
public class SignupButtonClickListener implements View.OnClickListener {

	private final SignupMainFragment fragment;

	public SignupButtonClickListener(SignupMainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.getFragmentManager().beginTransaction()
				.replace(R.id.signup_container, new SignupFragment()).addToBackStack(null).commit();
	}
}
