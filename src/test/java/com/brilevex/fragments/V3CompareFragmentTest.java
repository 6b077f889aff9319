package com.brilevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.brilevex.V3App;
import com.brilevex.ViewerApplication;
import com.brilevex.activities.V3HomeActivity;
import com.commonsware.cwac.locpoll.LocationPollerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;
import telsavan.res.R;
import telsavan.res.Res;

/** V3 drawer → Compare: the address comes from the geocoding stand-in (HTTPS, port 443), the carriers from /compare (port 80). */
@RunWith(RobolectricTestRunner.class)
public class V3CompareFragmentTest {
	private ApiServer server;
	private ViewerApplication app;

	@Before
	public void startServers() throws Exception {
		server = V3App.start(80).startHttps(443);
		server.addPlace("Korenmarkt", "Korenmarkt 1, Gent, Belgium", "Square", 51.0545, 3.7217);
		server.addPlace("Gravensteen", "Sint-Veerleplein 11, Gent, Belgium", "Castle", 51.0573, 3.7207);
		app = V3App.app();
		V3App.contribute();
	}

	@After
	public void stopServers() {
		V3App.stop(server);
	}

	private boolean waitFor(java.util.function.BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		return done.getAsBoolean();
	}

	private V3HomeActivity openCompare() {
		V3HomeActivity home = Robolectric.buildActivity(V3HomeActivity.class).setup().get();
		((ListView) home.findViewById(Res.IdRes.home_activity_drawer_list)).performItemClick(null, 5, 5);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return home;
	}

	private boolean compareAsked(String lat) {
		return server.requests.stream().anyMatch(r -> r.path.equals("/compare") && lat.equals(r.params.get("lat")));
	}

	@Test
	public void aroundMeShowsTheNearestPlaceAndComparesThere() throws Exception {
		V3HomeActivity home = openCompare();
		ShadowLocationManager network = Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		network.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// the screen opens locating "around me", as its button does
		Intent poll = Shadows.shadowOf(app).getNextStartedService();
		while (!String.valueOf(poll.getComponent()).contains(LocationPollerService.class.getName()))
			poll = Shadows.shadowOf(app).getNextStartedService();
		Robolectric.buildService(LocationPollerService.class, poll).create().startCommand(0, 1);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(51.0545);
		fix.setLongitude(3.7176);
		fix.setTime(System.currentTimeMillis());
		AutoCompleteTextView address = (AutoCompleteTextView) home.findViewById(R.id.compare_location_text);
		assertTrue(waitFor(() -> {
			network.simulateLocation(fix);
			return address.getText().length() > 0;
		}));
		assertEquals("Korenmarkt 1, Gent, Belgium", address.getText().toString());
		assertTrue(waitFor(() -> compareAsked("51.0545")));
	}

	@Test
	public void typedAddressListsThePlacesAndThePickedOneIsCompared() throws Exception {
		AutoCompleteTextView address = (AutoCompleteTextView) openCompare().findViewById(R.id.compare_location_text);
		address.setText("gent");
		address.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(waitFor(() -> address.getAdapter() != null && address.getAdapter().getCount() == 2));
		address.setListSelection(1);
		address.performCompletion();
		assertTrue(waitFor(() -> compareAsked("51.0573")));

		address.setText("Brugge");
		address.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertTrue(waitFor(() -> app.getString(R.string.warning_no_results).equals(ShadowToast.getTextOfLatestToast())));
	}
}
