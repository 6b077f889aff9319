package com.brilevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import com.brilevex.V3App;
import com.brilevex.V3AppSession;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.coverage.scan.CheckinService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import telsavan.res.Res;

public class V3ReportingFragmentTest extends V3AppSession {
	@Before
	public void passTheGates() throws Exception {
		V3App.passGates(Res.IdRes.permission_view_centr_text);
	}

	@Test
	public void reportWaitsForAFixAndIsQueuedForUpload() throws Exception {
		V3HomeActivity home = Robolectric.buildActivity(V3HomeActivity.class).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(Res.IdRes.real_home_container_reporting).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(Res.IdRes.reporting_btn_1).performClick();
		home.findViewById(Res.IdRes.reporting_indoor_btn).performClick();
		assertEquals(View.GONE, home.findViewById(Res.IdRes.reporting_send_btn).getVisibility());
		home.findViewById(Res.IdRes.reporting_location_home_btn).performClick();
		ShadowApplication shadowApp = Shadows.shadowOf(app);
		while (shadowApp.getNextStartedService() != null);
		home.findViewById(Res.IdRes.reporting_send_btn).performClick();

		Intent report = shadowApp.getNextStartedService();
		assertEquals(CheckinService.class.getName(), report.getComponent().getClassName());
		assertEquals("2|2,indoor,HOME", report.getStringExtra("usr"));

		// the service re-queues itself until the position is fresh, then hands the report on
		ServiceController<CheckinService> service = Robolectric.buildService(CheckinService.class, report).create();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Intent queued = null;
		for (int i = 1; i < 60 && queued == null; i++) {
			if (report != null && CheckinService.class.getName().equals(report.getComponent().getClassName()))
				service.withIntent(report).startCommand(0, i);
			if (i == 3) {
				Location fix = new Location(LocationManager.GPS_PROVIDER);
				fix.setLatitude(48.85);
				fix.setLongitude(2.35);
				fix.setAccuracy(8);
				fix.setTime(System.currentTimeMillis());
				Shadows.shadowOf(lm).simulateLocation(fix);
			}
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
			Thread.sleep(50);
			report = shadowApp.getNextStartedService();
			if (report != null && NetworkMessagingService.class.getName().equals(report.getComponent().getClassName()))
				queued = report;
		}
		assertNotNull(queued);
		assertEquals("2|2,indoor,HOME", queued.getStringExtra("usr"));
		assertTrue(String.valueOf(queued.getExtras()), queued.getExtras().toString().contains("48.85"));
	}
}
