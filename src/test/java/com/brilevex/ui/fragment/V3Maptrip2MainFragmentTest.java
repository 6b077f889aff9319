package com.brilevex.ui.fragment;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.brilevex.GpsStatusForTarget30;
import com.brilevex.V3App;
import com.brilevex.V3AppSession;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.coverage.scan.ScannerService;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLocationManager;

import telsavan.res.Res;

@Config(shadows = GpsStatusForTarget30.class)
public class V3Maptrip2MainFragmentTest extends V3AppSession {
	@Before
	public void contribute() {
		V3App.contribute();
	}

	private void idle() throws InterruptedException {
		Thread.sleep(100);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	@Test
	public void tripStartsAScanAndShowsTheWifiPointsAtItsStop() throws Exception {
		V3HomeActivity home = Robolectric.buildActivity(V3HomeActivity.class).setup().get();
		idle();
		home.findViewById(Res.IdRes.real_home_container_maptrip).performClick();
		idle();
		ShadowApplication shadowApp = Shadows.shadowOf(app);
		while (shadowApp.getNextStartedService() != null);
		home.findViewById(Res.IdRes.maptrip_start_btn).performClick();
		ViewFlipper flipper = (ViewFlipper) home.findViewById(Res.IdRes.fragment_maptrip_flipper);
		assertEquals(Res.IdRes.fragment_maptrip_top_progress, flipper.getCurrentView().getId());

		Intent start = shadowApp.getNextStartedService();
		Robolectric.buildService(ScannerService.class, start).create().startCommand(0, 1);
		for (int i = 0; i < 20 && !app.isScanRunning(); i++)
			idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		fix.setAccuracy(8);
		fix.setTime(System.currentTimeMillis());
		ShadowLocationManager gps = Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.simulateLocation(fix);
		// two strong satellites, or the Wi-Fi receiver drops the scan
		gps.simulateGnssStatus(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 35, 45, 90, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 35, 45, 90, true, true, true, false, 0, false, 0).build());
		idle();
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		ScanResult cafe = new ScanResult();
		cafe.SSID = "cafe";
		cafe.BSSID = "00:11:22:33:44:55";
		Shadows.shadowOf(wifi).setScanResults(Arrays.asList(cafe));
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		idle();

		home.findViewById(Res.IdRes.maptrip_stop_btn_container).performClick();
		idle();
		assertEquals(Res.IdRes.fragment_maptrip_top_inactive, flipper.getCurrentView().getId());
		// one located scan, plus the unchanged rescans that the receiver's own timer asks for
		assertEquals(1, app.itemCount);
		assertEquals(String.valueOf(1 + app.remainingCount), ((TextView) home.findViewById(Res.IdRes.maptrip_wifi_pts)).getText().toString());
	}
}
