package com.brilevex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.brilevex.viewer.database.DataTransferService;
import com.brilevex.viewer.database.SpeedTestDataLoader;
import com.brilevex.viewer.onboarding.GdprActivity;
import com.brilevex.viewer.onboarding.SunsetActivity;
import com.brilevex.viewer.util.GeocoderService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public class SplashActivityTest extends NewAppSession {
	@Test
	public void newUserPassesSunsetPermissionsAndGdprToMain() throws Exception {
		// location and phone state asked for and denied: the country is unknown, so GDPR applies
		SplashActivity splash = startAndAnswerPermissions(false);
		passGdprToMain(splash);
		assertTrue(((Brilevex) splash.getApplication()).isSdkReady());
		assertEquals("/sdk/config", server.requests.get(0).path);
	}

	@Test
	public void grantedStartLooksUpTheCountryOfTheGpsFixThenPassesGdprToMain() throws Exception {
		Brilevex app = (Brilevex) RuntimeEnvironment.getApplication();
		NewApp.gpsFix(app, 41.39, 2.17);
		SplashActivity splash = startAndAnswerPermissions(true);
		Intent lookup = countryLookup(app, 41.39);
		// this device's geocoder knows no address there: the country stays unknown and GDPR applies
		Robolectric.buildIntentService(GeocoderService.class, lookup).create().handleIntent();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		passGdprToMain(splash);
	}

	@Test
	public void grantedStartWithoutAFixWaitsFiveSecondsForOneThenShowsGdpr() throws Exception {
		ShadowActivity shadow = Shadows.shadowOf(startAndAnswerPermissions(true));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
		assertNull(NewApp.started(shadow, GdprActivity.class));
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNotNull(NewApp.started(shadow, GdprActivity.class));
	}

	@Test
	public void aFixOlderThanAnHourGivesWayToAFreshOne() throws Exception {
		Brilevex app = (Brilevex) RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 48.85, TimeUnit.MINUTES.toMillis(61)));
		startAndAnswerPermissions(true);
		Shadows.shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 41.39, 0));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		countryLookup(app, 41.39);
	}

	@Test
	public void startCopiesTheEarlierVersionsTestsPastAFullBatchOfUnknownNetworkType() throws Exception {
		Brilevex app = (Brilevex) RuntimeEnvironment.getApplication();
		// the earlier version's store: ten tests of an unknown network type, then an older LTE one
		app.getDatabasePath("transfer.db").getParentFile().mkdirs();
		SQLiteDatabase store = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("transfer.db"), null);
		store.execSQL("CREATE TABLE SpeedTest (_id INTEGER PRIMARY KEY, network_name TEXT, network_type INTEGER, download_speed REAL, upload_speed REAL, ping INTEGER, latitude REAL, longitude REAL, address TEXT, time INTEGER, device TEXT, transferred INTEGER)");
		store.execSQL("CREATE TABLE MapTrip (_id INTEGER PRIMARY KEY, transferred INTEGER)");
		for (int i = 0; i <= 10; i++)
			store.execSQL("INSERT INTO SpeedTest VALUES (?, 'Home', ?, 20, 5, 30, 41.39, 2.17, 'Barcelona', ?, '', 0)",
					new Object[] {i + 1, i < 10 ? -1 : 1, 1_500_000_000_000L - i * 60_000L});
		store.close();

		Robolectric.buildActivity(SplashActivity.class).setup();
		Intent transfer;
		while (!DataTransferService.class.getName().equals((transfer = Shadows.shadowOf(app).getNextStartedService()).getComponent().getClassName()));
		NewApp.ready();
		DataTransferService service = Robolectric.buildService(DataTransferService.class, transfer).create().startCommand(0, 1).get();
		assertTrue(NewApp.waitFor(() -> Shadows.shadowOf(service).isStoppedBySelf()));
		assertEquals(1, new SpeedTestDataLoader(app).loadSpeedTests().size());
	}

	private static Location fix(String provider, double latitude, long age) {
		Location fix = new Location(provider);
		fix.setLatitude(latitude);
		fix.setTime(System.currentTimeMillis() - age);
		return fix;
	}

	/** The country lookup the app started, checked to be for the given latitude. */
	private static Intent countryLookup(Brilevex app, double latitude) {
		Intent lookup;
		while (!GeocoderService.class.getName().equals((lookup = Shadows.shadowOf(app).getNextStartedService()).getComponent().getClassName()));
		assertEquals(latitude, ((Location) lookup.getParcelableExtra(GeocoderService.ACTION_LOCATION)).getLatitude(), 1e-9);
		return lookup;
	}

	/** Starts the splash screen, passes the sunset notice and answers the question for both permissions. */
	private static SplashActivity startAndAnswerPermissions(boolean grant) {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowActivity shadow = Shadows.shadowOf(splash);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ShadowActivity.IntentForResult sunset = shadow.getNextStartedActivityForResult();
		assertEquals(SunsetActivity.class.getName(), sunset.intent.getComponent().getClassName());
		shadow.receiveResult(sunset.intent, Activity.RESULT_OK, null);

		String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
		assertEquals(2, asked.length);
		int[] results = new int[asked.length];
		Arrays.fill(results, grant ? 0 : -1);
		if (grant)
			Shadows.shadowOf(splash.getApplication()).grantPermissions(asked);
		splash.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, asked, results);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return splash;
	}

	private static void passGdprToMain(SplashActivity splash) throws Exception {
		ShadowActivity shadow = Shadows.shadowOf(splash);
		ShadowActivity.IntentForResult gdpr = shadow.getNextStartedActivityForResult();
		assertEquals(GdprActivity.class.getName(), gdpr.intent.getComponent().getClassName());
		shadow.receiveResult(gdpr.intent, Activity.RESULT_OK, null);
		assertTrue(NewApp.waitFor(() -> NewApp.started(shadow, MainActivity.class) != null));
	}
}
