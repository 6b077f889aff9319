package com.brilevex.wakes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brilevex.MyPrefsActivity;
import com.brilevex.V3App;
import com.brilevex.V3AppSession;
import com.brilevex.flattened.Listener5;
import com.brilevex.flattened.Listener6;
import com.brilevex.flattened.ListenerForScans;
import com.commonsware.cwac.locpoll.LocationPollerService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

public class WakeManagerTest extends V3AppSession {
	@Before
	public void pointAppAtServer() throws Exception {
		V3App.contribute();
		app.getSharedPrefs().edit().putBoolean("allow_auto_scan", true).commit();
	}

	/** The intent of the alarm set for the receiver, after checking that it is due at or a little after at. */
	private Intent alarm(Class<?> receiver, long at) {
		for (ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent i = Shadows.shadowOf(a.operation).getSavedIntent();
			if (i.getComponent() != null && receiver.getName().equals(i.getComponent().getClassName())) {
				assertTrue(a.getTriggerAtMs() - at >= 0 && a.getTriggerAtMs() - at < 10000);
				return i;
			}
		}
		throw new AssertionError("no alarm for " + receiver);
	}

	private void deliver(Intent i) {
		app.sendBroadcast(i);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void quietEndAlarmReenablesScansAndWakeAlarmStartsLocationPoll() throws Exception {
		long quietEnd = System.currentTimeMillis() + 5000;
		app.getSharedPrefs().edit().putLong("brilevex.BPQTS", quietEnd).commit();
		deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent end = alarm(Listener6.class, quietEnd);
		assertFalse(ListenerForScans.isComponentEnabled(app));
		Thread.sleep(Math.max(0, quietEnd - System.currentTimeMillis() + 100));
		deliver(end);
		assertTrue(ListenerForScans.isComponentEnabled(app));

		ActivityController<MyPrefsActivity> settings = Robolectric.buildActivity(MyPrefsActivity.class).setup();
		long left = System.currentTimeMillis();
		settings.pause().stop();
		Intent wake = alarm(Listener5.class, left + 30000);
		while (Shadows.shadowOf(app).getNextStartedService() != null);
		deliver(wake);
		Intent poll = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(LocationPollerService.class.getName(), poll.getComponent().getClassName());
		assertEquals("network", poll.getStringExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER"));
	}
}
