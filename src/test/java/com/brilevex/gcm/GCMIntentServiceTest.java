package com.brilevex.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.brilevex.V3App;
import com.brilevex.V3AppSession;
import com.brilevex.common.PairingKind;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.coverage.messaging.PortalMessagingService;
import com.brilevex.coverage.scan.CheckinService;
import com.brilevex.coverage.scan.ScannerService;
import com.brilevex.pairing.PairingService;
import com.brilevex.status.StatusService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.Map;

public class GCMIntentServiceTest extends V3AppSession {
	@Before
	public void pointAppAtServer() throws Exception {
		V3App.contribute();
		app.getSharedPrefs().edit().putBoolean("allow_auto_scan", true).commit();
	}

	/** Pushes one command as GCM delivers it; returns the other services it started, by class name. */
	private Map<String, Intent> push(String command) throws InterruptedException {
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("c", command));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Map<String, Intent> started = new HashMap<String, Intent>();
		Intent i;
		while ((i = Shadows.shadowOf(app).getNextStartedService()) != null) {
			if (i.getComponent() != null && GCMIntentService.class.getName().equals(i.getComponent().getClassName())) {
				GCMIntentService s = Robolectric.buildService(GCMIntentService.class, i).create().startCommand(0, 1).get();
				for (int n = 0; n < 100 && !Shadows.shadowOf(s).isStoppedBySelf(); n++)
					Thread.sleep(50);
			} else {
				started.put(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction(), i);
			}
		}
		return started;
	}

	@Test
	public void commandsDoTheirWork() throws Exception {
		assertEquals("cx", push("p").get("com.brilevex.RPT").getStringExtra("command"));
		push("c");
		assertTrue(PairingService.isPaired(app, PairingKind.CAMPAIGN_FLEET));
		assertEquals("CONFIRM_FLEET", server.requests.get(server.requests.size() - 1).params.get("error"));
		push("cO");
		assertTrue(PairingService.isPaired(app, PairingKind.OUT_OF_BAND_PUSHES));
		assertEquals("CMD_START_SCAN", push("b").get(ScannerService.class.getName()).getStringExtra("command"));
		Map<String, Intent> w = push("w");
		assertTrue(w.containsKey(StatusService.class.getName()));
		assertTrue(w.get(CheckinService.class.getName()).getStringExtra("usr").startsWith("REMOTE|16777216|"));
		assertEquals(-8, push("tN").get(NetworkMessagingService.class.getName()).getIntExtra("&messageType=", 0));
		assertEquals(3, push("tP").get(PortalMessagingService.class.getName()).getIntExtra("c", 0));
		assertEquals(-9, push("dN").get(NetworkMessagingService.class.getName()).getIntExtra("&messageType=", 0));
		assertEquals(4, push("dP").get(PortalMessagingService.class.getName()).getIntExtra("c", 0));
	}
}
