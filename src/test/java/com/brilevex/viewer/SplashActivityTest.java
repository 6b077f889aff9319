package com.brilevex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.brilevex.viewer.onboarding.GdprActivity;
import com.brilevex.viewer.onboarding.SunsetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

public class SplashActivityTest extends NewAppSession {
	@Test
	public void newUserPassesSunsetPermissionsAndGdprToMain() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ShadowActivity shadow = Shadows.shadowOf(splash);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ShadowActivity.IntentForResult sunset = shadow.getNextStartedActivityForResult();
		assertEquals(SunsetActivity.class.getName(), sunset.intent.getComponent().getClassName());
		shadow.receiveResult(sunset.intent, Activity.RESULT_OK, null);

		// location and phone state asked for and denied: the country is unknown, so GDPR applies
		String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
		assertEquals(2, asked.length);
		splash.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode, asked, new int[] {-1, -1});
		ShadowActivity.IntentForResult gdpr = shadow.getNextStartedActivityForResult();
		assertEquals(GdprActivity.class.getName(), gdpr.intent.getComponent().getClassName());
		shadow.receiveResult(gdpr.intent, Activity.RESULT_OK, null);

		assertTrue(NewApp.waitFor(() -> NewApp.started(shadow, MainActivity.class) != null));
		assertTrue(((Brilevex) splash.getApplication()).isSdkReady());
		assertEquals("/sdk/config", server.requests.get(0).path);
	}
}
