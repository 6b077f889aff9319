package com.brilevex.usage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.flattened.Listener3;
import telsavan.log.AppLogger;
import telsavan.battery.BatteryPolicy;

import java.util.Date;

public class UsageReceiver {

	/**
	 * process and handle network usage receiver
	 * 
	 * @param context - context
	 * @param intent - intent
	 */
	public void handleReceive(final Context context, final Intent intent) {
		// beginUse and endUse bracket the handling; the finally block ends use on every return
		// path inside the try.
		BrilevexApplication app = ((BrilevexApplication) context.getApplicationContext());
		app.beginUse(this);
		// Event time defaults to now when the intent has no "com.brilevex.T" extra.
		long eventTime = intent.getLongExtra("com.brilevex.T", System.currentTimeMillis());
		recordDailyCount(app, "ntr.NUMBER_OF_RECEIVES");
		BatteryPolicy.refresh(app);
		try {
			String action = intent.getAction();
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", action);
			SharedPreferences settings = ((BrilevexApplication) context.getApplicationContext()).getSharedPrefs();
			// A shutdown is only stored, not forwarded. It is replayed with its own time on the
			// next boot.
			if (action.equals("android.intent.action.ACTION_SHUTDOWN") || "com.htc.intent.action.QUICKBOOT_POWEROFF".equals(action)
					|| action.equals("android.intent.action.QUICKBOOT_POWEROFF") || "android.intent.action.REBOOT".equals(action)) {
				settings.edit().putLong("LAST_POWEROFF", eventTime).putString("LAST_POWEROFF_ACTION", action).commit();
				long LAST_POWEROFF = settings.getLong("LAST_POWEROFF", -1L);
				return;
			} else if (action.equals("android.intent.action.BOOT_COMPLETED") || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action)
					|| action.equals("android.intent.action.QUICKBOOT_POWERON")) {
				long LAST_NETWORK_CHANGE_T = app.getSharedPrefs().getLong("brilevex.NLRFSDB", -1L);
				// Skip the stored POWEROFF when the last network change is within 10 seconds of this event
				if (Math.abs(LAST_NETWORK_CHANGE_T - eventTime) >= 10000) {
					long LAST_POWEROFF = settings.getLong("LAST_POWEROFF", -1L);
					String LAST_POWEROFF_ACTION = settings.getString("LAST_POWEROFF_ACTION", "com.htc.intent.action.QUICKBOOT_POWEROFF") ;
					// The replayed power-off keeps its original time. The boot time then becomes
					// the new "brilevex.NLRFSDB" value.
					if (LAST_POWEROFF != -1L) {
						Intent localIntent = new Intent(LAST_POWEROFF_ACTION);
						startUsageService(context, localIntent, LAST_POWEROFF);
						settings.edit().remove("LAST_POWEROFF").remove("LAST_POWEROFF_ACTION").putLong("brilevex.NLRFSDB", eventTime).commit();
					}
				}
			}
			// These two actions clear any pending power-off and are always forwarded. Any other
			// event, a boot included, is forwarded only while no power-off is stored, so a boot
			// within 10 seconds of the last network change is dropped if a power-off was stored.
			if ("com.brilevex.NUS.ae".equals(intent.getAction()) || "com.brilevex.NUS.ad".equals(intent.getAction())) {
				settings.edit().remove("LAST_POWEROFF").commit();
				startUsageService(context, intent, eventTime);
			} else if (!settings.contains("LAST_POWEROFF")) {
				startUsageService(context, intent, eventTime);
			}
		} finally {
			app.endUse(this);
		}
	}

	/**
	 * Simulates a connectivity change when no network state start has been recorded yet
	 */
	public static void sendInitialConnectivity(Context context) {
    String prefFile = "ntb-12";
    SharedPreferences settings = context.getSharedPreferences(prefFile,
            Context.MODE_PRIVATE);
    // A start time of 0 means no network state has been recorded yet. The connectivity change is
    // handled on the caller's thread before this returns.
    long CNSS = settings.getLong("com.brilevex.CURRENT_NETWORK_STATE_START", 0L);
    if (CNSS == 0) {
      Intent network = new Intent("android.net.conn.CONNECTIVITY_CHANGE");
      new Listener3().onReceive(context, network);
    }
	}

	/**
	 * The time argument overrides any "com.brilevex.T" extra copied from the source intent,
	 * because it is put after the extras.
	 */
	private void startUsageService(Context context, Intent intent, long time) {
		Intent serviceIntent = new Intent(context, NetworkUsageService.class);
		if (intent.getAction() != null) {
			serviceIntent.setAction(intent.getAction());
		}
		if (intent.getExtras() != null) {
			serviceIntent.putExtras(intent.getExtras());
		}
		serviceIntent.putExtra("com.brilevex.T", time);
		context.startService(serviceIntent);
	}

	/**
	 * Always returns true and ignores both arguments.
	 */
	public static boolean shouldRecord(Context context, long eventTime) {
		return true;
	}


	/**
	 * Record count of broadcast by day of week
	 *
	 * @param app
	 * @param key
	 */
	public static void recordDailyCount(BrilevexApplication app, String key) {
		// Keeps one counter per weekday under key + getDay() (0 = Sunday). Only today's and
		// yesterday's survive, so each slot restarts from zero a week later. On Tuesday, key2 is
		// incremented, key1 is kept and the rest are removed. Exceptions are swallowed and the
		// edits still committed.
		SharedPreferences.Editor edit = app.getSharedPrefs().edit();
		try {
			int dayOfWeek = new Date().getDay();
			int yesterday = dayOfWeek - 1;
			if (yesterday < 0) {
				yesterday += 7;
			}
			for (int iLoop = 0; iLoop < 7; iLoop++) {
				if (iLoop != dayOfWeek && iLoop != yesterday) {
					edit.remove(key + iLoop);
				} else {
					if (iLoop == dayOfWeek) {
						int iCount = app.getSharedPrefs().getInt(key + iLoop, 0);
						iCount++;
						edit.putInt(key + iLoop, iCount);
					}
				}
			}
		} catch (Exception e) {

		} finally {
			edit.commit();
		}
	}

	/**
	 * Get the count for what ever events were recorded yesterday
	 *
	 * @param app - application
	 * @param key - type of event to get the count for
	 * @return - number of events counted
	 */
	public static int getYesterdayCount(BrilevexApplication app, String key) {
		// Sunday (0) wraps to slot 6. Returns 0 when nothing was recorded.
		int dayOfWeek = new Date().getDay();
		int yesterday = dayOfWeek - 1;
		if (yesterday < 0) {
			yesterday += 7;
		}
		return app.getSharedPrefs().getInt(key + yesterday, 0);
	}
}
