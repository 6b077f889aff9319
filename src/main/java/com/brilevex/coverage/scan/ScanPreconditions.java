/*
 * Gates scans with ordered check chains that return the first failing STOP_REASON, or null to
 * allow the scan. The active check requires scans to be allowed and GPS enabled, airplane mode
 * off, at least one of cell or Wi-Fi scanning permitted, a pending-message backlog under the limit
 * and enough battery. The passive check applies only to passive triggers and tests the auto-scan
 * and per-trigger switches, a scan already running, battery policy, call state and the daily
 * handle count, then drainage limits. When the daily count is exceeded, it can also send a crash
 * report at most once per 24 hours, tracked by a timestamp in the shared preferences. Most
 * refusals are written to the app log with the values compared.
 */
package com.brilevex.coverage.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.brilevex.common.CollectTrigger;
import com.brilevex.common.STOP_REASON;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.pps.PhilippeLocationManager;
import telsavan.battery.BatteryPolicy;
import telsavan.log.AppLogger;

/**
 * Checks whether a scan may be started, based on the configuration and the device state.
 */
public class ScanPreconditions {

	/**
	 * Check if an active scan is allowed:
	 * - scans allowed by configuration
	 * - location provider available, airplane mode off
	 * - something to scan, not too many pending messages, battery high enough
	 * @return the stop reason, or null if the scan may start
	 */
	public static STOP_REASON activeScanPreconditionReason(final BrilevexApplication context, final CollectTrigger trigger) {
		STOP_REASON stopReason = null;
		// allow_scans is tested first for every trigger here; no trigger is exempt.
		if (!context.getSharedPrefs().getBoolean("allow_scans", context.getConfigurationDefaults().confKeyCollectAnyAllowed())) {
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", trigger + " Passive");
			stopReason = STOP_REASON.SCANS_FORBIDDEN;
		}
		else if (!PhilippeLocationManager.getInstance(context, false).isGpsEnabled()) {
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", trigger + " " + CollectTrigger.describe(trigger));
			// Refuses when the location manager reports GPS disabled.
			stopReason = STOP_REASON.NO_PROV;
		}
		else if (Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", trigger + " " + CollectTrigger.describe(trigger));
			stopReason = STOP_REASON.AIRPLANE_MODE;
		}
		else if (!context.getSharedPrefs().getBoolean("allow_cell_scan", context.getConfigurationDefaults().confKeyCollectIntensiveAllowCollectMobile()) && !context.getSharedPrefs().getBoolean("allow_wifi_scan", context.getConfigurationDefaults().confKeyCollectIntensiveAllowCollectWifi())) {
			// NOTHING_TO_SCAN needs both allow_cell_scan and allow_wifi_scan false; either one
			// enabled lets the check pass.
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", trigger + " " + CollectTrigger.describe(trigger));
			stopReason = STOP_REASON.NOTHING_TO_SCAN;
		} else {
			long pendingMessagesCount = NetworkMessagingService.getNumberOfPendingMessages(context);
			final int confKeyXmlPendingMsgs = context.getSharedPrefs().getInt(
					"send_maxpending",
					context.getConfigurationDefaults().confKeyCollectAllMaxPendingMessages());
			// Inclusive: a backlog equal to send_maxpending already refuses the scan.
			if (pendingMessagesCount >= confKeyXmlPendingMsgs) {
				AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", CollectTrigger.describe(trigger), pendingMessagesCount, confKeyXmlPendingMsgs);
				stopReason = STOP_REASON.TOO_MANY_PENDING_MESSAGES;
			} else if (BatteryPolicy.isBatteryTooLow(context)) {
				// Logs the current battery level next to the min_battery_level_for_scan_new limit
				// that isBatteryTooLow is expected to apply.
				AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", CollectTrigger.describe(trigger), BatteryPolicy.getBatteryLevel(context, null), context.getSharedPrefs().getInt("min_battery_level_for_scan_new", context.getConfigurationDefaults().confKeyCollectAnyMinimumBatteryLevel()));
				stopReason = STOP_REASON.BATT_TOO_LOW;
			}
		}

		return stopReason;
	}
	/**
	 * Check if a passive scan is allowed
	 * @param trigger Why the scan was triggered
	 * @return the stop reason, null perform scan
	 */
	public static STOP_REASON passiveScanPreconditionReason(BrilevexApplication context, final CollectTrigger trigger) {
		// Non-passive triggers return null here and are left to activeScanPreconditionReason.
		if (!CollectTrigger.isPassive(trigger))
			return null;
		
		STOP_REASON stopReason = null;

		final TelephonyManager telMan = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		final SharedPreferences sharedPrefs = context.getSharedPrefs();
		// Uses the trigger's scan key, not the perf key used for passive performance measurements.
		final String key = trigger.getScanKey();
		final boolean defaultValue = trigger.isScanAllowed(context.getConfigurationDefaults());
		final boolean batteryPolicyEnabled = BatteryPolicy.isEnabled(context);

		// allow_auto_scan is the master switch for all passive scans and is checked before the
		// per-trigger key.
		if (!sharedPrefs.getBoolean("allow_auto_scan", context.getConfigurationDefaults().confKeyCollectIntensivePassiveAllowed())) {
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", trigger);
			stopReason = STOP_REASON.NO_PASSIVE_SCANS;
		}
		else if (!sharedPrefs.getBoolean(key, defaultValue)) {
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", trigger, trigger);
			stopReason = STOP_REASON.NO_PASSIVE_SCANS_TYPE;
		}
		//Ignore duplicate broadcasts, can only start if not already happening.
		else if (context.isScanRunning() && CollectTrigger.isPassive(trigger)) {
			// The early return already ensures the trigger is passive, so this branch depends only
			// on isScanRunning.
			stopReason = STOP_REASON.ALREADY_RUNNING;
		}
		else if (!batteryPolicyEnabled) stopReason = STOP_REASON.DISABLED;
		else if (telMan != null && telMan.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
			// The numeric call state is logged so the refusal shows whether the phone was ringing
			// or off-hook.
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", trigger, telMan.getCallState());
			stopReason = STOP_REASON.CALL_ACTIVE;
		}
		else if (BatteryPolicy.getScanCountToday(context) >= context.getSharedPrefs().getInt("max_passive_handles_per_day", context.getConfigurationDefaults().getMaxPassiveHandlesPerDay())) {
			// Report the error at most once a day, if enabled
			if (context.getSharedPrefs().getBoolean("max_passive_handles_per_dayR", false)) {
				// com.brilevex.LMPWS holds the time of the last report; it defaults to 0, so the
				// first exceeded day always reports.
				long lastLogMax = context.getSharedPrefs().getLong("com.brilevex.LMPWS", 0);
				// Elapsed time since the last stored report, in milliseconds.
				final long timeSinceLastLog = System.currentTimeMillis() - lastLogMax;
				// 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int. The comparison is
				// strict, so a report is sent only after more than a full day.
				if (timeSinceLastLog > 24 * 60 * 60 * 1000) {
					RuntimeException runtimeException = new RuntimeException("performPreStartChecksForPassive() - Too many passive scan broadcasts scans per day. Why_start = " + trigger + " Limit=" + context.getSharedPrefs().getInt("max_passive_handles_per_day", context.getConfigurationDefaults().getMaxPassiveHandlesPerDay()));
					// The exception is only reported, not thrown, so the method still goes on to
					// return MAX_PASSIVE_SCANS_PER_DAY.
					com.fenrenia.trace.CrashReporter.reportException(Thread.currentThread(), runtimeException);

					// commit() writes synchronously, so the new timestamp is stored before
					// returning. The stamp is only updated when a report is actually sent.
					context.getSharedPrefs().edit().putLong("com.brilevex.LMPWS", System.currentTimeMillis()).commit();
				}
			}
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", trigger, BatteryPolicy.getScanCountToday(context), context.getSharedPrefs().getInt("max_passive_handles_per_day", context.getConfigurationDefaults().getMaxPassiveHandlesPerDay()));
			// Returned whether or not a crash report was sent.
			stopReason = STOP_REASON.MAX_PASSIVE_SCANS_PER_DAY;
		}
		else if (BatteryPolicy.isPassiveDrainageExceeded(context)) {
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", trigger, BatteryPolicy.getPassiveDrainage(context), context.getSharedPrefs().getInt("max_drainage_passive", context.getConfigurationDefaults().confKeyCollectPassiveMaxBatteryDrainage()));
			// Per-passive drainage takes precedence over combined drainage when both are exceeded.
			stopReason = STOP_REASON.MAX_BATT_DISCH;
		} else if (BatteryPolicy.isCombinedDrainageExceeded(context)) {
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", trigger, BatteryPolicy.getCombinedDrainage(context), context.getSharedPrefs().getInt("max_drainage_combined", context.getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage()));
			stopReason = STOP_REASON.MAX_BATT_DISCH_COMBINED;
		}
		
		// Null means the passive scan may proceed.
		return stopReason;	
	}
}
