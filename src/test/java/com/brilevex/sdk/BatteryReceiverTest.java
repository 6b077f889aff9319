package com.brilevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.BatteryManager;

import com.brilevex.viewer.NewAppSession;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.NewApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

public class BatteryReceiverTest extends NewAppSession {
	@Test
	public void powerConnectedScanIsSentByTheUploadJob() throws Exception {
		Brilevex app = (Brilevex) RuntimeEnvironment.getApplication();
		BrilevexSDK.getInstance(app).enableSDK();
		NewApp.gpsFix(app, 52.52, 13.40);

		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		ReportStore stored = new ReportStore(app);
		assertTrue(NewApp.waitFor(() -> DatabaseUtils.queryNumEntries(stored.getReadableDatabase(), "items") > 0));
		stored.close();
		Robolectric.buildService(PeriodicUploadJobService.class).create().get().onStartJob(null);
		assertTrue(NewApp.waitFor(() -> !server.sdkScans.isEmpty()));
		assertEquals("POWER_CONNECTED", server.sdkScans.get(0).get("scanReason").getAsString());
	}

	@Test
	public void alarmsComeBackAfterALowBatterySpell() throws Exception {
		server.setSdkConfig("performanceTestIntervalMinutes", 720);
		Brilevex app = NewApp.ready();
		NewApp.gpsFix(app, 52.52, 13.40);
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertTrue(NewApp.waitFor(() -> alarms.getScheduledAlarms().size() == 3));
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 12)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertTrue(NewApp.waitFor(() -> alarms.getScheduledAlarms().isEmpty()));
		// each event scans before it sets the battery state: OKAY comes once LOW's scan is stored
		ReportStore stored = new ReportStore(app);
		long scans = DatabaseUtils.queryNumEntries(stored.getReadableDatabase(), "items");
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		assertTrue(NewApp.waitFor(() -> DatabaseUtils.queryNumEntries(stored.getReadableDatabase(), "items") > scans));
		stored.close();
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
		assertTrue(NewApp.waitFor(() -> alarms.getScheduledAlarms().size() == 3));
	}
}
