/*
 * Shows the login form, looks up its login and Facebook buttons, and applies the app's title,
 * button and body fonts to them and to the form's labels and text fields. initViews must run
 * before applyTypefaces, because the button fields are null until then.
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

public class SignupLoginFragment extends Fragment {

	private View	rootView;

	private Button	loginButton;
	private Button	facebookButton;

	// ----------------------------------------------------------------------
	//
	// Life cycle
	//
	// ----------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_signup_login, container, false);
		
		// Must precede applyTypefaces, which uses the buttons found here.
		initViews();
		applyTypefaces();
		
		return rootView;
	}

	private void applyTypefaces() {
		if (rootView != null) {
			// Buttons kept in fields take their fonts here, while the labels and text fields are
			// looked up in place.
			loginButton.setTypeface(Fonts.title);
			facebookButton.setTypeface(Fonts.button);
			
			((TextView) rootView.findViewById(R.id.signup_login_title_label)).setTypeface(Fonts.title);
			((TextView) rootView.findViewById(R.id.signup_username_label)).setTypeface(Fonts.body);
			((TextView) rootView.findViewById(R.id.signup_password_label)).setTypeface(Fonts.body);

			((TextView) rootView.findViewById(R.id.signup_username_text)).setTypeface(Fonts.body);
			((TextView) rootView.findViewById(R.id.signup_password_text)).setTypeface(Fonts.body);
		}
	}

	// ----------------------------------------------------------------------
	//
	// Initialization
	//
	// ----------------------------------------------------------------------
	private void initViews() {
		loginButton = (Button) rootView.findViewById(R.id.signup_login_button);
		facebookButton = (Button) rootView.findViewById(R.id.signup_facebook_button);
	}
}
