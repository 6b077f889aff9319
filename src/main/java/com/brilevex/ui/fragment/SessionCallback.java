package com.brilevex.ui.fragment;

import com.brilevex.ui.SignupActivity;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import org.json.JSONObject;

import telsavan.account.SignupUserData;
import telsavan.session.ActivityResultDelegate;

/**
 * Opened Facebook session of the signup screen: reads the user's name and email and shows the
 * signup form filled with them.
 */
public class SessionCallback implements ActivityResultDelegate.Callback {

	private final SignupMainFragment fragment;

	public SessionCallback(SignupMainFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onSession(AccessToken token) {
		if (token == null) {
			return;
		}
		GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject user, GraphResponse response) {
				if (user != null && fragment.getActivity() != null) {
					((SignupActivity) fragment.getActivity()).showSignupFragment(new SignupUserData(
							user.optString("first_name"), user.optString("last_name"), user.optString("email")));
				}
			}
		});
		request.executeAsync();
	}
}
