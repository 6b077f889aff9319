package com.brilevex.coverage.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.brilevex.GpsStatusForTarget30;
import com.brilevex.V3App;
import com.brilevex.V3AppSession;
import com.brilevex.common.CollectTrigger;
import com.brilevex.common.STOP_REASON;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.commonsware.cwac.locpoll.LocationPollerService;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import telsavan.scanhistory.ScanHistoryDb;
import telsavan.scanhistory.ScanRecord;

@Config(shadows = GpsStatusForTarget30.class)
public class BackgroundScanTest extends V3AppSession {

	private Location fix(String provider) {
		Location l = new Location(provider);
		l.setLatitude(48.85);
		l.setLongitude(2.35);
		l.setAccuracy(8);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	private int networkPolls;

	private void idle() throws InterruptedException {
		Thread.sleep(100);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Runs the location polls the app starts, answering each with a fix, until it starts a scan. */
	private Intent pollUntilScanStarts(ShadowLocationManager locations) throws Exception {
		for (int i = 0; i < 100; i++) {
			Intent started = Shadows.shadowOf(app).getNextStartedService();
			if (started == null) {
				idle();
			} else if (started.getComponent().getClassName().equals(LocationPollerService.class.getName())) {
				Robolectric.buildService(LocationPollerService.class, started).create().startCommand(0, 1);
				String provider = started.getStringExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER");
				if (LocationManager.NETWORK_PROVIDER.equals(provider))
					networkPolls++;
				Thread.sleep(300);
				locations.simulateLocation(fix(provider));
			} else if ("CMD_START_SCAN".equals(started.getStringExtra("command"))) {
				return started;
			}
		}
		return null;
	}

	/** A contributing user with auto scans on plugs the phone in; returns its location manager, both providers on. */
	private ShadowLocationManager plugIn() {
		V3App.contribute();
		app.getSharedPrefs().edit().putBoolean("allow_auto_scan", true)
				.putString("fbwc_lastLocation", "48.80:2.30").commit(); // the last scan started 6 km away
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 90)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		ShadowLocationManager locations = Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		return locations;
	}

	/** Starts the scanner with the scan command and waits for the scan to run. */
	private ScannerService startScan(Intent start) throws Exception {
		ScannerService scanner = Robolectric.buildService(ScannerService.class, start).create().startCommand(0, 1).get();
		for (int i = 0; i < 20 && !app.isScanRunning(); i++)
			idle();
		return scanner;
	}

	/** Stops the scan as the user does; returns the session report it queues for the server. */
	private Intent stopForSessionReport(ScannerService scanner) throws Exception {
		scanner.onStartCommand(new Intent(app, ScannerService.class).putExtra("command", "COMMAND_STOP")
				.putExtra("WHY_STOP", STOP_REASON.MANUAL), 0, 2);
		for (int i = 0; i < 20 && app.isScanRunning(); i++)
			idle();
		Intent session = null;
		for (Intent i; (i = Shadows.shadowOf(app).getNextStartedService()) != null; )
			if (i.getComponent().getClassName().equals(NetworkMessagingService.class.getName()) && i.hasExtra("p_scan_sr"))
				session = i;
		return session;
	}

	@Test
	public void powerConnectedPollsTheLocationThenScansUntilStopped() throws Exception {
		ShadowLocationManager locations = plugIn();
		Intent start = pollUntilScanStarts(locations);
		assertNotNull(start);
		assertEquals(CollectTrigger.PLUGGEDIN, start.getSerializableExtra("why"));
		assertEquals(1, networkPolls); // one event, one poll

		ScannerService scanner = startScan(start);
		assertTrue(app.isScanRunning());
		locations.simulateLocation(fix(LocationManager.GPS_PROVIDER));
		idle();

		Intent session = stopForSessionReport(scanner);
		assertEquals("MANUAL", session.getStringExtra("p_scan_sr")); // the scan's session report, queued
		List<ScanRecord> scans = new ScanHistoryDb(app).queryRecords(0, false);
		assertEquals(1, scans.size());
		assertEquals(String.valueOf(CollectTrigger.PLUGGEDIN), scans.get(0).reasonStart);
	}

	@Test
	public void aPressureReadingDuringTheScanGoesIntoItsSessionReport() throws Exception {
		ReflectionHelpers.setStaticField(EnvironmentTrackerProvider.class, "environmentTracker", null); // not the one an earlier case left started
		ShadowSensorManager sensors = Shadows.shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor barometer = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
		sensors.addSensor(barometer);
		ScannerService scanner = startScan(pollUntilScanStarts(plugIn()));
		for (int i = 0; i < 40 && sensors.getListeners().isEmpty(); i++)
			Thread.sleep(50);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(barometer)
				.setValues(new float[] {1013.2f}).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		Intent session = stopForSessionReport(scanner);
		assertEquals(1013.2f, session.getFloatExtra("Ep", 0), 0.01f);
		long age = session.getLongExtra("Epa", -1);
		assertTrue("age " + age, age >= 0 && age < 60 * 1000);
	}
}
