/*
 * Shows a signup form in which the two buttons, the username and email fields and several labels
 * get the app's fonts. When the fragment has arguments, it prefills the name and email from a
 * serialized SignupUserData stored under "EXTRA_USER_DATA". initViews must run before
 * applyTypefaces, because applyTypefaces uses the fields that initViews looks up.
 */
package com.brilevex.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;

import telsavan.account.SignupUserData;

public class SignupFragment extends Fragment {

	private View	rootView;

	private Button	signupButton;
	private Button	facebookButton;

	private TextView	usernameText;
	private TextView	emailText;

	// ----------------------------------------------------------------------
	//
	// Life cycle
	//
	// ----------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_signup, container, false);
		
		// Has to come first, since applyTypefaces and the prefill below use the fields set here.
		initViews();
		applyTypefaces();
		
		if (getArguments() != null) {
			// If arguments exist but do not hold this key, userData is null and the next line
			// throws.
			SignupUserData userData = (SignupUserData) getArguments().getSerializable("EXTRA_USER_DATA");
			
			// First and last name are joined with one space, so "Ann" and "Roe" become "Ann Roe".
			usernameText.setText(userData.getFirstName() + " " + userData.getLastName());
			emailText.setText(userData.getEmail());
		}

		return rootView;
	}

	private void applyTypefaces() {
		if (rootView != null) {
			signupButton.setTypeface(Fonts.title);
			facebookButton.setTypeface(Fonts.button);

			usernameText.setTypeface(Fonts.body);
			emailText.setTypeface(Fonts.body);
			
			((TextView) rootView.findViewById(R.id.signup_title_label)).setTypeface(Fonts.title);
			((TextView) rootView.findViewById(R.id.signup_email_label)).setTypeface(Fonts.body);
			((TextView) rootView.findViewById(R.id.signup_password_label)).setTypeface(Fonts.body);
			((TextView) rootView.findViewById(R.id.signup_confirm_label)).setTypeface(Fonts.body);
			((TextView) rootView.findViewById(R.id.signup_username_label)).setTypeface(Fonts.body);

			((TextView) rootView.findViewById(R.id.signup_password_text)).setTypeface(Fonts.body);
			((TextView) rootView.findViewById(R.id.signup_confirm_text)).setTypeface(Fonts.body);
		}
	}

	// ----------------------------------------------------------------------
	//
	// Initialization
	//
	// ----------------------------------------------------------------------
	private void initViews() {
		// Looked up once and kept in fields. The labels and password fields are only looked up
		// where their fonts are set.
		signupButton = (Button) rootView.findViewById(R.id.signup_button);
		facebookButton = (Button) rootView.findViewById(R.id.signup_facebook_button);

		usernameText = (TextView) rootView.findViewById(R.id.signup_username_text);
		emailText = (TextView) rootView.findViewById(R.id.signup_email_text);
	}
}
