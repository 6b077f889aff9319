package com.brilevex.pairing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.brilevex.V3AppSession;
import com.brilevex.activities.PairingActivity;
import com.brilevex.gcm.GCMIntentService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.stream.Collectors;

import stubs.server.ApiServer;

public class PairingActivityTest extends V3AppSession {
	@Before
	public void pointAppAtServer() throws Exception {
		app.getSharedPrefs().edit().putBoolean("pair_allowed", true).putBoolean("p_pair_campaign", true)
				.putBoolean("p_pair_oob", true).putString("p_url", server.url()).commit();
	}

	private PairingActivity open() throws InterruptedException {
		PairingActivity a = Robolectric.buildActivity(PairingActivity.class).setup().get();
		for (int i = 0; i < 100 && !a.isFinishing() && Shadows.shadowOf(a).getResultCode() != Activity.RESULT_OK; i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		return a;
	}

	/** Runs the next started service of the class, an IntentService, to its end. */
	private void run(Class<? extends IntentService> c) throws InterruptedException {
		Intent i = Shadows.shadowOf(app).getNextStartedService();
		while (!c.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName()))
			i = Shadows.shadowOf(app).getNextStartedService();
		IntentService s = Robolectric.buildService(c, i).create().startCommand(0, 1).get();
		for (int n = 0; n < 100 && !Shadows.shadowOf(s).isStoppedBySelf(); n++)
			Thread.sleep(50);
	}

	@Test
	public void pairingWaitsForGcmThenPairsBothKindsWithThePortal() throws Exception {
		PairingActivity first = open();
		assertTrue(first.isFinishing());
		assertEquals("Waiting for the Google Cloud Messaging registration", ShadowToast.getTextOfLatestToast());

		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		run(GCMIntentService.class);
		run(PairingService.class);
		List<ApiServer.Request> pairs = server.requests.stream().filter(r -> r.path.startsWith("/brilevex_ws/")).collect(Collectors.toList());
		assertEquals("/brilevex_ws/pair /brilevex_ws/pair_oob", pairs.get(0).path + " " + pairs.get(1).path);
		assertEquals("reg-1", pairs.get(1).params.get("reg"));

		PairingActivity second = open();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(second).getResultCode());
		assertFalse(second.isFinishing());
	}
}
