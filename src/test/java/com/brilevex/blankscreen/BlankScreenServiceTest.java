package com.brilevex.blankscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.brilevex.V3AppSession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class BlankScreenServiceTest extends V3AppSession {
	private int brightness(String name) throws Exception {
		return Settings.System.getInt(app.getContentResolver(), name);
	}

	@Test
	public void screenOffWhileTrackingShowsBlackScreenUntilTheNextScreenOff() throws Exception {
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 120);
		Robolectric.buildService(BlankScreenService.class, new Intent("com.brilevex.BLANK_START_TRACKING")).create().startCommand(0, 1);
		Intent shown = null;
		for (int i = 0; i < 100 && shown == null; i++) {
			Thread.sleep(50);
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			shown = Shadows.shadowOf(app).getNextStartedActivity();
		}
		assertEquals(BlackScreenActivity.class.getName(), shown.getComponent().getClassName());

		BlackScreenActivity black = Robolectric.buildActivity(BlackScreenActivity.class, shown).setup().get();
		assertEquals(1, brightness(Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, brightness(Settings.System.SCREEN_BRIGHTNESS_MODE));
		assertTrue(black.onKeyDown(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER)));
		assertFalse(black.isFinishing());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertTrue(black.isFinishing());
		assertEquals(120, brightness(Settings.System.SCREEN_BRIGHTNESS));
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC, brightness(Settings.System.SCREEN_BRIGHTNESS_MODE));
	}
}
