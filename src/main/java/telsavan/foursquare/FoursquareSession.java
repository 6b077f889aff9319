package telsavan.foursquare;

import com.brilevex.common.BrilevexApplication;

/**
 * The user's Foursquare sign-in: the OAuth token, kept in the application's preferences.
 */
public class FoursquareSession {

	private final BrilevexApplication app;

	private FoursquareSession(BrilevexApplication app) {
		this.app = app;
	}

	public static FoursquareSession getInstance(BrilevexApplication app) {
		return new FoursquareSession(app);
	}

	public boolean isAuthenticated() {
		return getToken() != null;
	}

	/** The token, or null before the user signed in. */
	public String getToken() {
		return app.getSharedPrefs().getString("foursquare_token", null);
	}

	public void setToken(String token) {
		app.getSharedPrefs().edit().putString("foursquare_token", token).commit();
	}
}
