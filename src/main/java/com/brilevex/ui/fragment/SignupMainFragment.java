/*
 * Shows the signup entry screen with signup, login and Facebook buttons, gives it the app's fonts,
 * and hands each button a click listener that receives this fragment. startSession launches
 * through an ActivityResultDelegate for the current activity with request code 0 and a
 * SessionCallback that holds this fragment. initViews runs before applyTypefaces, so the button
 * fields are set when the fonts are applied.
 */
package com.brilevex.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;

import telsavan.session.ActivityResultDelegate;

public class SignupMainFragment extends BaseFragment {

	static final String	TAG	= SignupMainFragment.class.getSimpleName();

	private View		rootView;

	private Button		signupButton;
	private Button		loginButton;
	private Button		facebookButton;

	// ----------------------------------------------------------------------
	//
	// Life cycle
	//
	// ----------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_signup_main, container, false);
		
		initViews();
		applyTypefaces();
		
		return rootView;
	}

	private void applyTypefaces() {
		if (rootView != null) {
			signupButton.setTypeface(Fonts.title);
			loginButton.setTypeface(Fonts.title);
			facebookButton.setTypeface(Fonts.button);
			
			((TextView) rootView.findViewById(R.id.signup_common_title_label)).setTypeface(Fonts.title);
			((TextView) rootView.findViewById(R.id.signup_label_1)).setTypeface(Fonts.title);
			((TextView) rootView.findViewById(R.id.signup_label_2)).setTypeface(Fonts.body);
		}
	}

	// ----------------------------------------------------------------------
	//
	// Initialization
	//
	// ----------------------------------------------------------------------
	private void initViews() {
		signupButton = (Button) rootView.findViewById(R.id.signup_button);
		loginButton = (Button) rootView.findViewById(R.id.signup_login_button);
		facebookButton = (Button) rootView.findViewById(R.id.signup_facebook_button);

		// Each listener is built with this fragment, so it can call back into it.
		signupButton.setOnClickListener(new SignupButtonClickListener(this));
		loginButton.setOnClickListener(new LoginButtonClickListener(this));

		facebookButton.setOnClickListener(new FacebookButtonClickListener(this));
	}

	public void startSession() {
		// Uses request code 0, and the same activity is passed both to the lookup and to launch.
		ActivityResultDelegate.forActivity(getActivity()).launch(getActivity(), 0, new SessionCallback(this));
	}
}
