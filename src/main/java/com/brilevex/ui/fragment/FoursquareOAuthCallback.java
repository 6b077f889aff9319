package com.brilevex.ui.fragment;

import telsavan.foursquare.FoursquareSession;
import telsavan.oauth.OAuthRequest;
import telsavan.request.CheckinRequest;
import telsavan.tasks.CheckinTask;

/**
 * End of the Foursquare sign-in of the check-in screen: keeps the token and posts the waiting
 * check-in with it; without a token the check-in is told as cancelled.
 */
public class FoursquareOAuthCallback implements OAuthRequest.Callback {

	private final CheckinFragment fragment;
	private final FoursquareSession session;
	private final CheckinRequest request;

	public FoursquareOAuthCallback(CheckinFragment fragment, FoursquareSession session, CheckinRequest request) {
		this.fragment = fragment;
		this.session = session;
		this.request = request;
	}

	@Override
	public void onAuthorized(String token) {
		session.setToken(token);
		request.userToken = token;
		fragment.checkinController.cancel();
		fragment.checkinController.task = new CheckinTask(fragment.getActivity(), fragment, request);
		fragment.checkinController.task.execute();
	}

	@Override
	public void onFailed() {
		fragment.onCheckinCancelled();
	}
}
