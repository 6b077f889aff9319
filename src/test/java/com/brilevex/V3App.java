package com.brilevex;

import android.location.Location;
import android.location.LocationManager;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.ui.V3PermissionsActivity;
import com.brilevex.ui.eula.EulaAcceptance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.ApiServer;
import telsavan.prefs.DatabaseSharedPreferences;
import telsavan.res.Res;

/**
 * Test helper: the V3 program with its remote config read from a new server stand-in, and the
 * statics that outlive a test's app cleared after it.
 */
public final class V3App {

	private V3App() {
	}

	/** Starts the server stand-in and points the app's remote config at it. */
	public static ApiServer start() throws Exception {
		return start(0);
	}

	/** The same on a given port: 80 serves the hosts built from getDomainForApis() (stubs/stubs/server/hosts). */
	public static ApiServer start(int port) throws Exception {
		ApiServer server = ApiServer.start(port);
		app().getSharedPrefs().edit().putString("conf_hash", "none")
				.putString("config_url", server.url() + "/json/remoteconfig").commit();
		return server;
	}

	/** Two places in Berlin on the server stand-in's venue search, and the phone's network fix at lat, lng (returned). */
	public static Location berlinPlaces(ApiServer server, double lat, double lng) {
		server.addPlace("Kaffeehaus Mitte", "Rosenthaler Str. 1, Berlin, Germany", "Cafe", 52.5260, 13.4020);
		server.addPlace("Alexanderplatz", "Alexanderplatz 1, Berlin, Germany", "Plaza", 52.5219, 13.4132);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(System.currentTimeMillis());
		ShadowLocationManager locations = Shadows.shadowOf(app().getSystemService(LocationManager.class));
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		return fix;
	}

	/** Accepts the EULA and allows scans, as a contributing user leaves the first screens. */
	public static void contribute() {
		EulaAcceptance.accept(app());
		app().getSharedPrefs().edit().putBoolean("allow_scans", true).commit();
	}

	/** Accepts the EULA and makes the contribution choice (a view of V3PermissionsActivity), as a new user does. */
	public static void passGates(int choice) {
		EulaAcceptance.accept(app());
		V3PermissionsActivity screen = Robolectric.buildActivity(V3PermissionsActivity.class).setup().get();
		screen.findViewById(choice).performClick();
		screen.findViewById(Res.IdRes.permission_btn_ok).performClick();
	}

	public static ViewerApplication app() {
		return (ViewerApplication) RuntimeEnvironment.getApplication();
	}

	/** Stops the server and clears the statics. */
	public static void stop(ApiServer server) {
		server.stop();
		reset();
	}

	/** Clears the statics that outlive a test's app: the next test gets its own prefs and its own UI launch. */
	public static void reset() {
		ReflectionHelpers.setStaticField(DatabaseSharedPreferences.class, "sharedInstance", null);
		ReflectionHelpers.setStaticField(BrilevexApplication.class, "sharedPrefsInstance", null);
		ReflectionHelpers.setStaticField(BrilevexApplication.class, "uiRunningCount", 0);
	}
}
