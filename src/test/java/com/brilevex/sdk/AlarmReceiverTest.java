package com.brilevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import com.brilevex.viewer.NewAppSession;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.NewApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

public class AlarmReceiverTest extends NewAppSession {
	@Test
	public void afterBootTheScanAndUploadAlarmsSendAPeriodicScan() throws Exception {
		Brilevex app = (Brilevex) RuntimeEnvironment.getApplication();
		BrilevexSDK.getInstance(app).enableSDK();
		NewApp.gpsFix(app, 48.85, 2.35);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertTrue(NewApp.waitFor(() -> alarms.getScheduledAlarms().size() >= 2));

		alarm(alarms, AlarmScheduler.Alarm.SCAN).send();
		ReportStore stored = new ReportStore(app);
		assertTrue(NewApp.waitFor(() -> DatabaseUtils.queryNumEntries(stored.getReadableDatabase(), "items") > 0));
		stored.close();
		alarm(alarms, AlarmScheduler.Alarm.UPLOAD).send();
		assertTrue(NewApp.waitFor(() -> !server.sdkScans.isEmpty()));
		assertEquals("PERIODIC", server.sdkScans.get(0).get("scanReason").getAsString());
		assertEquals(48.85, server.sdkScans.get(0).getAsJsonObject("location").get("latitude").getAsDouble(), 1e-6);
	}

	@Test
	public void aBootLongAfterTheLastSyncSetsTheAlarmsAgain() throws Exception {
		server.setSdkConfig("performanceTestIntervalMinutes", 720);
		Brilevex app = NewApp.ready();
		AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager alarms = Shadows.shadowOf(manager);
		assertTrue(NewApp.waitFor(() -> alarms.getScheduledAlarms().size() == 3));
		// the reboot drops the alarms; the SDK last synced 11 minutes before
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			manager.cancel(a.operation);
		ReflectionHelpers.setField(BrilevexSDK.getInstance(app), "lastSyncTime", System.currentTimeMillis() - 11 * 60000);

		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(NewApp.waitFor(() -> alarms.getScheduledAlarms().size() == 3));
	}

	private static PendingIntent alarm(ShadowAlarmManager alarms, AlarmScheduler.Alarm kind) {
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (kind.name().equals(Shadows.shadowOf(a.operation).getSavedIntent().getStringExtra(AlarmReceiver.PERIODIC_TYPE_KEY)))
				return a.operation;
		throw new AssertionError("no " + kind + " alarm");
	}
}
