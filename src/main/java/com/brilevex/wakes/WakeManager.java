/*
 * Schedules one exact alarm that broadcasts a wake intent to Listener5 and records its due time in
 * shared preferences under "NEXT_ALARM_time". Callers go through resetNextWake. A new alarm
 * replaces the old one only when forced, requested immediately, or when the stored time has passed
 * or is absent. Before setting an alarm, the code checks the preference-backed permission methods
 * below, the battery policy and the listener components. Every preference falls back to the
 * application's ConfigurationDefaults when unset. Both scheduling methods are static synchronized,
 * so concurrent callers are serialised on the class.
 */
package com.brilevex.wakes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.brilevex.BitUtils;
import com.brilevex.common.CommonCONST;
import com.brilevex.common.ConfigurationDefaults;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.flattened.Listener3;
import com.brilevex.flattened.Listener5;
import com.brilevex.flattened.ListenerForScans;
import com.brilevex.usage.NetworkUsageService;

import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import proguard.annotation.Keep;

import telsavan.battery.BatteryPolicy;
import telsavan.log.AppLogger;

@Keep
public class WakeManager {

	/**
	 * The application context must be a BrilevexApplication; any other application class makes
	 * this cast throw ClassCastException.
	 */
	private static SharedPreferences getSharedPrefs2(final Context context) {
		return ((BrilevexApplication) context.getApplicationContext()).getSharedPrefs();
	}

	/**
	 * Returns null when no wake is recorded, because 0 is the default for the key that
	 * cancelNextWake removes.
	 */
	public static Date getNextWakeTime(final Context context) {
		long planned = getSharedPrefs2(context).getLong("NEXT_ALARM_time", 0);
		if (planned == 0) {
			return null;
		}
		return new Date(planned);
	}

	@Keep
	public static synchronized void resetNextWake(final String who, final BrilevexApplication cxt,
			boolean forceUpdate, boolean envokeNow, boolean isHigh) {
		scheduleWake(who, cxt, forceUpdate, envokeNow, isHigh);
	}

	/**
	 * The period is chosen in minutes in this order: the super-high value when isHigh, otherwise
	 * the high value when the battery policy asks for it, otherwise the normal value. It is then
	 * converted to seconds.
	 */
	private static synchronized void scheduleWake(final String who, final BrilevexApplication context,
			boolean forceUpdate, boolean envokeNow, boolean isHigh) {
		final Intent i = createWakeIntent(context);
		if (i == null) {
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");
			return;
		}
		// The requester's name travels as an extra; the pending intent uses FLAG_UPDATE_CURRENT,
		// so it replaces any earlier value.
		i.putExtra("com.brilevex.coverage.alarm.NEWWAKE.WHO", who);
		ConfigurationDefaults configurationDefaults = context.getConfigurationDefaults();
		final long next = getSharedPrefs2(context).getLong("NEXT_ALARM_time", 0);
		int period = getSharedPrefs2(context).getInt("auto_scan_period",
				configurationDefaults.confKeyCollectAllWakePeriod());
		if (isHigh) {
			period = getSharedPrefs2(context).getInt("auto_scan_period_high2",
					configurationDefaults.confKeyCollectAllWakePeriodSuperHigh());
		}
		else if (BatteryPolicy.useHighWakePeriod(context)) {
			period = getSharedPrefs2(context).getInt("auto_scan_period_high",
					configurationDefaults.confKeyCollectAllWakePeriodHigh());
		}
		// Values below 5 minutes are raised to 5, which also covers 0 or negative stored
		// preferences.
		if (period < 5) {
			period = 5;
		}
		// spread wakes by +/-25% when events are not collected
		if (!context.getAreEventsAllowed()) {
			// nextFloat is in [0,1), so the factor falls in [0.75,1.25); for 15 minutes, 900
			// seconds becomes between 675 and 1124 after the int cast truncates.
			int randomOffset = (int) (period * 60 * (1 + (new Random().nextFloat() / 2f - 0.25)));
			period = randomOffset;
		}
		else {
			period = period * 60;
		}
		// A missing record reads as 0, which is always earlier than the current time, so the first
		// call schedules even without force.
		if (forceUpdate || envokeNow || next < System.currentTimeMillis()) {
			// The old alarm and its stored time are cleared before the gate, so a refusal by
			// canScheduleWake leaves no alarm and the next call tries again.
			cancelNextWake(context);
			if (!canScheduleWake(context)) {
				return;
			}
			try {
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				PendingIntent pendingIntent = createWakePendingIntent(context, i);
				Calendar calendar2 = Calendar.getInstance();
				calendar2.add(Calendar.SECOND, period);
				if (envokeNow) {
					// An immediate request discards the computed period and fires 30 seconds from
					// now.
					calendar2.setTime(new Date(System.currentTimeMillis() + 30000));
				}
				// From Marshmallow, setExactAndAllowWhileIdle lets the alarm fire during Doze;
				// from KitKat, set may be batched, so setExact keeps the time exact.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
							calendar2.getTimeInMillis(), pendingIntent);
				}
				else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar2.getTimeInMillis(), pendingIntent);
				}
				else {
					alarmManager.set(AlarmManager.RTC_WAKEUP, calendar2.getTimeInMillis(), pendingIntent);
				}
				// commit writes synchronously, so the next call and getNextWakeTime see the new
				// due time at once.
				getSharedPrefs2(context).edit()
						.putLong("NEXT_ALARM_time", calendar2.getTimeInMillis()).commit();
				AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", new Date(calendar2.getTimeInMillis()));
				// With no earlier wake on record, the intent is also broadcast at once, so
				// Listener5 runs now rather than only after the first period.
				if (next == 0) {
					context.sendBroadcast(i);
				}
			}
			catch (Throwable t) {
				// All failures are logged and swallowed; the earlier cancel has already removed
				// the old alarm and its record, so later calls will reschedule.
				AppLogger.getInstance().writeThrowable(WakeManager.class, t);
			}
		}
	}

	/**
	 * Refuses when any of three things holds: shouldDelayWake says so, the battery limit is on and
	 * reached, or both Listener3 and ListenerForScans are disabled.
	 */
	private static boolean canScheduleWake(BrilevexApplication conf) {
		boolean kill = false;
		if (shouldDelayWake(conf)) {
			kill |= true;
		}
		if (BatteryPolicy.isLimitEnabled(conf)) {
			if (BatteryPolicy.isLimitReached(conf)) {
				kill |= true;
			}
		}
		if ((!Listener3.isComponentEnabled(conf)) && (!ListenerForScans.isComponentEnabled(conf))) {
			kill |= true;
		}
		if (kill) {
			return false;
		}
		return true;
	}

	public static boolean isAutoScanAllowed(BrilevexApplication context) {
		return isScanAllowedOnWake(context) || isPerformanceScanAllowedOnWake(context);
	}

	/**
	 * Three preferences must all be true, in this order: global collection, auto scan, and scan on
	 * wake.
	 */
	public static boolean isScanAllowedOnWake(BrilevexApplication context) {
		ConfigurationDefaults configurationDefaults = context.getConfigurationDefaults();
		boolean allowed = getSharedPrefs2(context).getBoolean("allow_scans",
				configurationDefaults.confKeyCollectAnyAllowed());
		if (!allowed) {
			return false;
		}
		allowed = getSharedPrefs2(context).getBoolean("allow_auto_scan",
				configurationDefaults.confKeyCollectIntensivePassiveAllowed());
		if (!allowed) {
			return false;
		}
		allowed = getSharedPrefs2(context).getBoolean("allow_auto_scan_on_wake",
				configurationDefaults.confKeyCollectIntensivePassiveAllowOnWake());
		if (!allowed) {
			return false;
		}
		return true;
	}

	public static boolean isPerformanceScanAllowedOnWake(BrilevexApplication context) {
		ConfigurationDefaults configurationDefaults = context.getConfigurationDefaults();
		boolean isPerfScanAllowed = getSharedPrefs2(context).getBoolean("allow_scans",
				configurationDefaults.confKeyCollectAnyAllowed());
		if (!isPerfScanAllowed) {
			return false;
		}
		isPerfScanAllowed = getSharedPrefs2(context).getBoolean("perf_passive_allowed",
				configurationDefaults.confKeyCollectPassiveAllowed());
		if (!isPerfScanAllowed) {
			return false;
		}
		isPerfScanAllowed = getSharedPrefs2(context).getBoolean("allow_auto_perf_on_wake",
				configurationDefaults.confKeyCollectPerformancePassiveAllowOnWake());
		if (!isPerfScanAllowed) {
			return false;
		}
		return true;
	}

	/**
	 * Besides the two preferences, bit 24 of the network usage report mask must be set.
	 */
	public static boolean isEventsCollectAllowed(BrilevexApplication context) {
		ConfigurationDefaults configurationDefaults = context.getConfigurationDefaults();
		final boolean allow_scans = getSharedPrefs2(context).getBoolean("allow_scans",
				configurationDefaults.confKeyCollectAnyAllowed());
		if (!allow_scans) {
			return false;
		}
		boolean allow_events = getSharedPrefs2(context).getBoolean("events_collect",
				configurationDefaults.confKeyCollectEventsAllowed());
		if (!allow_events) {
			return false;
		}
		if (!BitUtils.isBitSet(NetworkUsageService.getReportMask(context), 24)) {
			return false;
		}
		return true;
	}

	/**
	 * The daily cap is 1440 divided by half the normal period, using integer division: 15 gives
	 * 1440 / 7 = 205. A period of 0 or 1 halves to 0, so the cap stays at 205 and the division by
	 * zero is avoided. The high periods are not considered here.
	 */
	private static boolean shouldDelayWake(BrilevexApplication conf) {
		int stats_rate = conf.getSharedPrefs().getInt("auto_scan_period",
				conf.getConfigurationDefaults().confKeyCollectAllWakePeriod()) / 2;
		int stats_rate_min = 205;
		if (stats_rate > 0) {
			stats_rate_min = 1440 / stats_rate;
		}
		final ConfigurationDefaults configurationDefaults = conf.getConfigurationDefaults();
		final SharedPreferences prefs = getSharedPrefs2(conf);

		if (!prefs.getBoolean("allow_scans", configurationDefaults.confKeyCollectAnyAllowed())) {
			return true;
		}
		// Delays when neither auto scan nor event collection is permitted, since a wake would then
		// have nothing to do.
		if (!isAutoScanAllowed(conf) && !isEventsCollectAllowed(conf)) {
			return true;
		}
		if (BatteryPolicy.getDailyWakeCount(conf) > stats_rate_min) {
			return true;
		}
		// Any positive airplane-mode value counts as airplane mode being on.
		if (CommonCONST.getAirplaneMode(conf) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * The explicit component and package mean the broadcast reaches only Listener5 inside this
	 * app.
	 */
	private static final Intent createWakeIntent(BrilevexApplication conf) {
		Intent i = new Intent(conf, Listener5.class)
				.setAction("com.brilevex.coverage.alarm.NEWWAKE")
				.setPackage(conf.getPackageName());
		return i;
	}

	/**
	 * Cancelling works because an equal intent and the same request code produce a PendingIntent
	 * matching the scheduled one.
	 */
	private static final void cancelNextWake(BrilevexApplication conf) {
		Intent intent = createWakeIntent(conf);
		if (intent == null) {
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");
			return;
		}
		PendingIntent pendingIntent = createWakePendingIntent(conf, intent);
		AlarmManager alarmManager = (AlarmManager) conf.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		getSharedPrefs2(conf).edit().remove("NEXT_ALARM_time").commit();
	}

	/**
	 * The fixed request code is shared by scheduling and cancelling, so at most one wake alarm
	 * exists at a time.
	 */
	private static PendingIntent createWakePendingIntent(Context context, final Intent intent) {
		return PendingIntent.getBroadcast(context.getApplicationContext(), 723723, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
