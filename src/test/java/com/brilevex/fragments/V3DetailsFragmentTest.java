package com.brilevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevex.GpsStatusForTarget30;
import com.brilevex.V3App;
import com.brilevex.V3AppSession;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.coverage.messaging.NetworkMessagingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

import telsavan.res.Res;

@Config(shadows = GpsStatusForTarget30.class)
public class V3DetailsFragmentTest extends V3AppSession {
	@Before
	public void passTheGates() throws Exception {
		V3App.passGates(Res.IdRes.permission_view_centr_text);
	}

	@Test
	public void detailsShowTheLiveRadioWifiAndFixAndSendForcesAnUpload() throws Exception {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		Shadows.shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		Shadows.shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		Shadows.shadowOf(tm).setAllCellInfo(Arrays.<CellInfo>asList(CellInfoLteBuilder.newBuilder().setRegistered(true)
				.setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(0x00A11234).setPci(123).setTac(4567).build()).build()));
		WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifi = wm.getConnectionInfo();
		Shadows.shadowOf(wifi).setSSID("HomeNet");
		Shadows.shadowOf(wifi).setRssi(-60);
		Shadows.shadowOf(wifi).setLinkSpeed(72);
		Shadows.shadowOf(wm).setConnectionInfo(wifi);
		Shadows.shadowOf(wm).setScanResults(Collections.<ScanResult>emptyList());
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		V3HomeActivity home = Robolectric.buildActivity(V3HomeActivity.class).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		((ListView) home.findViewById(Res.IdRes.home_activity_drawer_list)).performItemClick(null, 6, 0);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home.getSupportFragmentManager().findFragmentById(Res.IdRes.home_activity_drawer_layout) instanceof V3DetailsFragment);

		// the radio, a Wi-Fi scan broadcast, a fix and the satellites arrive while the screen is up
		Shadows.shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.<CellSignalStrength>asList(
				CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-10).build())).build());
		Shadows.shadowOf(tm).setServiceState(ServiceStateBuilder.newBuilder().setVoiceRegState(ServiceState.STATE_IN_SERVICE).build());
		app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setAccuracy(8);
		fix.setSpeed(3.5f);
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf(lm).simulateLocation(fix);
		Shadows.shadowOf(lm).simulateGnssStatus(new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 1, 30, 0, 0, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 2, 35, 0, 0, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 3, 10, 0, 0, true, true, true, false, 0, false, 0).build());
		List<String> expected = Arrays.asList("Voice connection (LTE)", "123", "4567", "-95dBm", "HomeNet", "-60", "72 Mbps",
				"8 m", "3.50 m/s", "OK", "2 / 3");
		int[] ids = {Res.IdRes.details_voice_connection, Res.IdRes.details_lte_pid, Res.IdRes.details_lte_tac, Res.IdRes.details_lte_rsrp,
				Res.IdRes.details_wifi_ssid, Res.IdRes.details_wifi_rssi, Res.IdRes.details_wifi_link_speed,
				Res.IdRes.details_gps_accuracy, Res.IdRes.details_gps_speed, Res.IdRes.details_gps_status, Res.IdRes.details_gps_satellites};
		List<String> shown = new ArrayList<String>();
		for (int tries = 0; tries < 50 && !expected.equals(shown); tries++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			shown.clear();
			for (int id : ids)
				shown.add(String.valueOf(((TextView) home.findViewById(id)).getText()));
		}
		assertEquals(expected, shown);

		while (Shadows.shadowOf(app).getNextStartedService() != null);
		Shadows.shadowOf(home).clickMenuItem(Res.IdRes.v3_menu_main_send_to_server);
		Intent send = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(NetworkMessagingService.class.getName(), send.getComponent().getClassName());
		assertEquals(-2, send.getIntExtra("&messageType=", 0));
	}
}
