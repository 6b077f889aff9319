/*
 * Full-screen activity that can show over the lock screen and turns the display on. While resumed,
 * it forces manual brightness at level 1 and tells BlankScreenService it started. On pause it
 * restores the saved brightness and tells the service it stopped. The power key is ignored. The
 * activity closes when an "ACTION_FINISH" broadcast arrives, which BlankScreenService sends.
 */
package com.brilevex.blankscreen;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class BlackScreenActivity extends Activity {
	/**
	 * Both use -1 to mean nothing was saved; restore then falls back to manual mode and brightness
	 * 255.
	 */
	private int savedBrightnessMode=-1;
	private int savedBrightness=-1;

	private BroadcastReceiver finishReceiver;

	private PowerManager.WakeLock wakeLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature must come before any content is added to the window, otherwise Android
		// throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_FULLSCREEN ,
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_FULLSCREEN
				);
	
		finishReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Brightness is restored before finishing; onPause restores it again, which only
				// rewrites the same values.
				restoreBrightnessSettings();	
				finish();
			}
		};
		// Registered in onCreate and unregistered in onDestroy, so it listens for the whole life
		// of the activity, not only while visible.
		registerReceiver(finishReceiver, new IntentFilter("ACTION_FINISH"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(finishReceiver);
		super.onDestroy();
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// the power key is swallowed
		if (keyCode==26) {
			return true;
		}
		return  super.onKeyDown(keyCode, event);

	}

	private void overrideBrightnessSettings() {
		try {
			// If either read throws, both fields go back to -1, so a partial save is never
			// restored.
			savedBrightnessMode=Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			savedBrightness=Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			savedBrightness=-1;
			savedBrightnessMode=-1;
		}
		// Manual mode is set first, so the brightness value of 1 takes effect instead of an
		// automatic level.
		Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS,1);
	}


	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		// Restore runs before the service is told, so the brightness is back even if the activity
		// never resumes.
		restoreBrightnessSettings();
		Intent serviceIntent=new Intent(BlackScreenActivity.this, BlankScreenService.class);
		serviceIntent.setAction("com.brilevex.BLANK_ACTIVITY_STOPPED");
		startService(serviceIntent);
		super.onPause();
	}

	@Override
	protected void onResume() {
		Intent serviceIntent=new Intent(BlackScreenActivity.this, BlankScreenService.class);
		serviceIntent.setAction("com.brilevex.BLANK_ACTIVITY_STARTED");
		startService(serviceIntent);

		PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // With ACQUIRE_CAUSES_WAKEUP, acquiring turns the screen on; the lock is released at once,
        // so it wakes the display without holding it.
        wakeLock = mgr.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP , BlankScreenService.class.getSimpleName());
        wakeLock.acquire();
        wakeLock.release();
		// The current values are saved just before being overwritten, so each resume stores what
		// the user had.
		overrideBrightnessSettings();	

		super.onResume();
	}

	private void restoreBrightnessSettings() {
		Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS_MODE,savedBrightnessMode==-1?Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL:savedBrightnessMode);
		// For example, if nothing was saved, the mode becomes manual and brightness 255; otherwise
		// the stored values go back.
		Settings.System.putInt(getContentResolver(),Settings.System.SCREEN_BRIGHTNESS,savedBrightness==-1?255:savedBrightness);
	}
}
