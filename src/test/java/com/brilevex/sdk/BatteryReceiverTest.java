package com.brilevex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.DatabaseUtils;

import com.brilevex.viewer.NewAppSession;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.NewApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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
}
