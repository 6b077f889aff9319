package com.brilevex.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevex.V3App;
import com.brilevex.ViewerApplication;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.speed.scan.PerformanceTestService;
import com.brilevex.ui.V3CheckinActivity;
import com.brilevex.ui.eula.EulaAcceptance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import fi.foyt.foursquare.api.entities.CompactVenue;
import stubs.server.ApiServer;
import telsavan.cache.SpeedTestHistoryDb;
import telsavan.res.R;
import telsavan.res.Res;

@RunWith(RobolectricTestRunner.class)
public class V3SpeedTestFragmentTest {
	private ApiServer server;
	private ViewerApplication app;
	private PerformanceTestService service;
	/**
	 * The app's default scenario (download, upload, ping), each transfer ended by a 1 s timeout: sizes too big to
	 * arrive first, since under 500 ms a throughput doesn't count.
	 */
	static final String SCENARIO = "http_download\u0b06http_download\u0b06true\u0b065\u0b061\u0b060\u0b06100000\u0b061\u0a05"
			+ "http_upload\u0b06http_upload\u0b06true\u0b065\u0b061\u0b060\u0b061000\u0b061\u0a05"
			+ "ping\u0b06ping\u0b06false\u0b0610\u0b063\u0b060\u0b06127.0.0.1\u0b065\u0b0656";

	@Before
	public void pointAppAtServer() throws Exception {
		server = ApiServer.start(0);
		app = (ViewerApplication) RuntimeEnvironment.getApplication();
		EulaAcceptance.accept(app);
		app.setDataCollectionAllowed(true);
		app.getSharedPrefs().edit().putString("st_controlserver", "127.0.0.1").putInt("st_controlport", server.controlPort())
				.putString("p_url", server.url()).putString("perf_scenario", SCENARIO)
				.putBoolean("stutlb", true).commit(); // venue button already tapped: no endless hint animation on the results page
		app.rebuildTestSchedules(); // the tests read the control server when they are built
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper and hands the service intents the app started to PerformanceTestService, until done. */
	private void pump(java.util.function.BooleanSupplier done, long maxMs) throws Exception {
		for (long end = System.currentTimeMillis() + maxMs; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; ) {
				if (!"com.brilevex.RPT".equals(i.getAction()) && (i.getComponent() == null || !i.getComponent().getClassName().equals(PerformanceTestService.class.getName())))
					continue;
				if (service == null)
					service = Robolectric.buildService(PerformanceTestService.class, i).create().get();
				service.onStartCommand(i, 0, 1);
			}
			Thread.sleep(50);
		}
	}

	@Test
	public void startButtonRunsDefaultScenarioShowsResultAndStoresHistory() throws Exception {
		V3HomeActivity home = openSpeedTestAndStart();
		pump(() -> app.isSpeedRunning(), 5000);
		assertTrue(app.isSpeedRunning());
		pump(() -> !app.isSpeedRunning(), 30000);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertFalse(app.isSpeedRunning());

		TextView down = (TextView) home.findViewById(R.id.speedtest_download_value);
		TextView up = (TextView) home.findViewById(R.id.speedtest_upload_value);
		TextView ping = (TextView) home.findViewById(R.id.speedtest_ping_value);
		assertTrue(Double.parseDouble(down.getText().toString()) > 0);
		assertTrue(Double.parseDouble(up.getText().toString()) > 0);
		assertTrue(Double.parseDouble(ping.getText().toString()) >= 0);
		assertEquals(3, server.reservations.size());

		// served cutoffs in Cutoffs' 14-field form (the 8-field defaults in ConfigurationDefaults don't parse)
		app.getSharedPrefs().edit().putString("cutoffs_" + com.brilevex.NetworkType.fromTypeCodes(0, 2), "1;5;0.5;2;1;5;0.5;2;5;10;50;1;2;10").commit();
		// the results page's history button leaves the screen (which stores the result) for the history list
		home.findViewById(R.id.speedtest_result_history_btn).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ListView history = (ListView) home.findViewById(R.id.speedtest_history_fragment_list);
		assertEquals(1, history.getAdapter().getCount());
	}

	private V3HomeActivity openSpeedTestAndStart() throws Exception {
		V3HomeActivity home = Robolectric.buildActivity(V3HomeActivity.class).setup().get();
		((ListView) home.findViewById(Res.IdRes.home_activity_drawer_list)).performItemClick(null, 2, 2);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(R.id.speedtest_type_chooser_regular_togglebutton).performClick();
		home.findViewById(R.id.speedtest_start_test_btn).performClick();
		return home;
	}

	@Test
	public void venueIconListsThePlacesNearTheFixAndThePickedOneIsCheckedIn() throws Exception {
		server.startHttps(443);
		V3App.berlinPlaces(server, 52.5255, 13.4015);
		V3HomeActivity home = openSpeedTestAndStart();
		pump(() -> server.requests.stream().anyMatch(r -> r.path.equals("/v2/venues/search")), 30000);
		pump(() -> !app.isSpeedRunning(), 30000);

		home.findViewById(R.id.foursq).performClick();
		Intent picker = Shadows.shadowOf(home).getNextStartedActivityForResult().intent;
		V3CheckinActivity checkin = Robolectric.buildActivity(V3CheckinActivity.class, picker).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) checkin.findViewById(R.id.checkin_fragment_list);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		CompactVenue picked = (CompactVenue) Shadows.shadowOf(checkin).getResultIntent().getSerializableExtra("location");
		assertEquals("Kaffeehaus Mitte", picked.getName());
		Shadows.shadowOf(home).receiveResult(picker, Activity.RESULT_OK, Shadows.shadowOf(checkin).getResultIntent());
		while (Shadows.shadowOf(app).getNextStartedService() != null);
		((ListView) home.findViewById(Res.IdRes.home_activity_drawer_list)).performItemClick(null, 0, 0); // leaving saves the check-in
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Intent sent = Shadows.shadowOf(app).getNextStartedService();
		while (!String.valueOf(sent.getComponent()).contains("CheckinService"))
			sent = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(picked.getId(), sent.getStringExtra("v_4sq"));
	}

	@Test
	public void leavingTheScreenStopsTheRunningTest() throws Exception {
		// a download too big and long to end on its own before the user leaves
		app.getSharedPrefs().edit().putString("perf_scenario", SCENARIO.replace("\u0b061\u0b060\u0b06100000\u0b06", "\u0b0620\u0b060\u0b06100000\u0b06")).commit();
		app.rebuildTestSchedules();
		V3HomeActivity home = openSpeedTestAndStart();
		pump(() -> server.requests.stream().anyMatch(r -> r.path.endsWith("/download")), 10000);
		((ListView) home.findViewById(Res.IdRes.home_activity_drawer_list)).performItemClick(null, 0, 0);
		pump(() -> !app.isSpeedRunning(), 15000);
		assertFalse(app.isSpeedRunning());
		assertEquals("STOP", app.testResults[0].stopReason);
		assertEquals(1, server.reservations.size());
	}

	@Test
	public void refusedReservationShowsFailedTests() throws Exception {
		server.refusal = "UNAVAILABLE";
		V3HomeActivity home = openSpeedTestAndStart();
		pump(() -> app.isSpeedRunning(), 5000);
		pump(() -> !app.isSpeedRunning(), 20000);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.testResults[0].hasOtherStopReason());
		assertEquals(home.getString(R.string.v3_speed_test_failed), ((TextView) home.findViewById(R.id.speedtest_download_value)).getText().toString());
		assertEquals(3, server.reservations.size());
	}
}
