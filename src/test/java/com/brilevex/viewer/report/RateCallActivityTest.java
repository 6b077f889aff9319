package com.brilevex.viewer.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.brilevex.viewer.NewAppSession;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.NewApp;
import com.brilevex.viewer.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowTelephonyManager;

public class RateCallActivityTest extends NewAppSession {
	@Test
	public void endedCallNotifiesAndTwoStarsLeadToReportProblem() throws Exception {
		Brilevex app = NewApp.ready();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowTelephonyManager phone = Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(NewApp.waitFor(() -> !Shadows.shadowOf(nm).getAllNotifications().isEmpty()));
		Notification n = Shadows.shadowOf(nm).getAllNotifications().get(0);
		Intent open = Shadows.shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(RateCallActivity.class.getName(), open.getComponent().getClassName());

		RateCallActivity rate = Robolectric.buildActivity(RateCallActivity.class, open).setup().get();
		rate.findViewById(R.id.rate_call_star_2).performClick();
		rate.findViewById(R.id.rate_call_done).performClick();
		Intent report = Shadows.shadowOf(rate).getNextStartedActivity();
		assertEquals(ReportProblemActivity.class.getName(), report.getComponent().getClassName());
		assertEquals(2, report.getIntExtra("com.brilevex.viewer.ReportProblemFragment.Stars", 0));
		assertTrue(report.hasExtra("com.brilevex.viewer.ReportProblemActivity.Scan"));
		assertTrue(rate.isFinishing());
	}
}
