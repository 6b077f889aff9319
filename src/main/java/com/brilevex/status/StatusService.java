package com.brilevex.status;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.brilevex.common.BrilevexApplication;

/**
 * Sends a status report (network, operator, screen and location, see
 * BrilevexApplication.sendMeasurement). While "stat_on" is set, reports repeat every "stat_pi"
 * minutes.
 */
public class StatusService extends IntentService {

	public StatusService() {
		super("StatusService");
	}

	public static void startIfEnabled(BrilevexApplication app) {
		if (app.getSharedPrefs().getBoolean("stat_on", false)) {
			startStatus(app);
		}
	}

	/**
	 * Sends one report now, whatever "stat_on" says.
	 */
	public static void startStatus(BrilevexApplication app) {
		app.startService(new Intent(app, StatusService.class));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		BrilevexApplication app = (BrilevexApplication) getApplication();
		app.sendMeasurement("status");
		if (app.getSharedPrefs().getBoolean("stat_on", false)) {
			long periodMs = app.getSharedPrefs().getInt("stat_pi", 60) * 60000L;
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC,
					System.currentTimeMillis() + periodMs,
					PendingIntent.getService(this, 0, new Intent(this, StatusService.class), PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}
}
