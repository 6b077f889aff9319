/*
 * Decides whether a scan may start by running an ordered chain of checks and returning the first
 * matching STOP_REASON, or null when every check passes. activeScanStopReason covers active scans:
 * a running speed test or cell mode, the allow_scans preference (skipped for the MAP trigger),
 * airplane mode and the pending-message backlog. passiveScanStopReason returns null at once for
 * non-passive triggers. Otherwise it checks preferences, battery policy, call state, the daily
 * count, screen-off drain, time since the last run, network whitelisting, a remembered Wi-Fi BSSID
 * and drainage limits. Each limit is read from the shared preferences and falls back to the
 * configuration defaults, and the order of the chain decides which reason is reported.
 */
package com.brilevex.coverage.scan;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.brilevex.common.CollectTrigger;
import com.brilevex.common.STOP_REASON;
import com.brilevex.common.ScreenStateMonitor;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.speed.scan.ScanMode;
import telsavan.battery.BatteryPolicy;
import telsavan.log.AppLogger;

/**
 * Checks whether a scan may be started, based on the configuration and the application state.
 */
public class ScanGate {

	/**
	 * Check if an active scan is allowed:
	 * - no speed test or cell mode already running
	 * - scans allowed by configuration (always for the MAP trigger)
	 * - airplane mode off
	 * - not too many pending messages
	 *
	 * @return the stop reason, or null if the scan may start; ALREADY_RUNNING for scan already active
	 */
	public static STOP_REASON activeScanStopReason(final BrilevexApplication application, final CollectTrigger trigger) {
		final SharedPreferences sharedPrefs = application.getSharedPrefs();
		// Stays null unless one branch of the if/else chain sets it, so at most one reason is ever
		// returned.
		STOP_REASON stopReason = null;

		// The MAP trigger ignores the "allow_scans" setting
		if (application.isSpeedRunning() || application.isCellModeOfOperationRunning()) {
			// Tested first, so a running speed test or cell mode blocks the scan even when scans
			// are forbidden or airplane mode is on.
			stopReason = STOP_REASON.ALREADY_RUNNING;
		} else if (trigger != CollectTrigger.MAP &&
				!sharedPrefs.getBoolean("allow_scans", application.getConfigurationDefaults().confKeyCollectAnyAllowed())) {
			stopReason = STOP_REASON.SCANS_FORBIDDEN;
		} else if (Settings.System.getInt(application.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
			stopReason = STOP_REASON.AIRPLANE_MODE;
		} else {
			// The pending count is read only after the cheaper preference and settings checks have
			// passed.
			long pendingMessagesCount = NetworkMessagingService.getNumberOfPendingMessages(application);
			final int confKeyXmlPendingMsgs = application.getSharedPrefs().getInt(
					"send_maxpending",
					application.getConfigurationDefaults().confKeyCollectAllMaxPendingMessages());
			// The comparison is inclusive: with send_maxpending at 50, a backlog of exactly 50
			// already refuses the scan.
			if (pendingMessagesCount >= confKeyXmlPendingMsgs) {
				AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", CollectTrigger.describe(trigger), pendingMessagesCount, confKeyXmlPendingMsgs);
				stopReason = STOP_REASON.TOO_MANY_PENDING_MESSAGES;
			}
		}
		// Null means the caller may start the active scan.
		return stopReason;
	}


	/**
	 * Check if a passive performance measurement is allowed
	 *
	 * @param trigger Why the scan was triggered
	 * @return the stop reason; null perform scan
	 */
	public static STOP_REASON passiveScanStopReason(BrilevexApplication application, final CollectTrigger trigger) {
		// Active triggers are not judged here; they get null and must be gated by
		// activeScanStopReason.
		if (!CollectTrigger.isPassive(trigger))
			return null;
		
		STOP_REASON stopReason = null;

		// May be null; the call-state check below only runs on a non-null manager.
		final TelephonyManager telMan = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
		final SharedPreferences sharedPrefs = application.getSharedPrefs();
		final String key = trigger.getPerfKey();
		final boolean defaultValue = trigger.isPerfAllowed(application.getConfigurationDefaults());
		// With no perf_lastrun stored, the default 0 makes the elapsed time equal the whole
		// current epoch time.
		final long timeSinceLastPassivePerfMillisecs = System.currentTimeMillis() - application.getSharedPrefs().getLong("perf_lastrun", 0L);
		// Every input from here to the end of the block is computed before the chain, so these
		// BatteryPolicy and preference calls run even when the first check already refuses.
		final int scanCountToday = BatteryPolicy.getPassivePerfsToday(application, null);
		final int fractionalDrainageSinceScreenOff = BatteryPolicy.getScreenOffDrainPercent(application);
		final long confKeyCollectPassiveMinimumScanPeriodThresholdMillisecs = application.getSharedPrefs().getLong("perf_passive_min_secs", application.getConfigurationDefaults().getPassiveMinSecs());
		// The threshold is in seconds and is scaled to milliseconds. With 300 s the limit is
		// 300000 ms, and because the test is strictly greater, an elapsed time of exactly 300000
		// ms still gives NOT_LONG_AGO_ENOUGH.
		final boolean enoughTimeHasElapsedSinceLastScan = timeSinceLastPassivePerfMillisecs > confKeyCollectPassiveMinimumScanPeriodThresholdMillisecs * 1000L;
		// A false result here leads to IGNORED_NETWORK before the remembered-BSSID test is
		// reached.
		final boolean rememberedBssidEnabled = application.isNetworkWhitelisted(ScanMode.PASSIVE);
		final boolean batteryPolicyEnabled = BatteryPolicy.isEnabled(application);

		
		// Global switch
		if (!sharedPrefs.getBoolean("perf_passive_allowed", application.getConfigurationDefaults().isPassiveAllowed())) stopReason = STOP_REASON.NO_PASSIVE_SCANS;
		else if (!sharedPrefs.getBoolean(key, defaultValue)) {
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", trigger, trigger);
			// The per-trigger switch uses the key from getPerfKey, with a default taken from
			// isPerfAllowed on the configuration defaults.
			stopReason = STOP_REASON.NO_PASSIVE_SCANS_TYPE;
		}
		else if (!batteryPolicyEnabled) stopReason = STOP_REASON.DISABLED;
		else if (telMan != null && telMan.getCallState() != TelephonyManager.CALL_STATE_IDLE) stopReason = STOP_REASON.CALL_ACTIVE;
		else if (scanCountToday >= application.getSharedPrefs().getInt("perf_passive_max_per_day", application.getConfigurationDefaults().getPassiveMaxPerDay())) {
			// The comparison is inclusive, so the measurement is refused once the count reaches the
			// configured maximum.
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", trigger, BatteryPolicy.getScanCountToday(application), application.getSharedPrefs().getInt("perf_passive_max_per_day", application.getConfigurationDefaults().getPassiveMaxPerDay()));
			stopReason = STOP_REASON.MAX_PASSIVE_PERFS_PER_DAY;
		} else if (!ScreenStateMonitor.isScreenOn(application) && fractionalDrainageSinceScreenOff > application.getSharedPrefs().getInt("perf_passive_max_pct_scroff", application.getConfigurationDefaults().getScreenOffMaxPct())) {
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", trigger, fractionalDrainageSinceScreenOff, application.getSharedPrefs().getInt("perf_passive_max_pct_scroff", application.getConfigurationDefaults().getScreenOffMaxPct()));
			stopReason = STOP_REASON.MAX_PERCENT_WITH_SCREEN_OFF_PER_DAY;
		}
		else if (!enoughTimeHasElapsedSinceLastScan) stopReason = STOP_REASON.NOT_LONG_AGO_ENOUGH;
        else if (!rememberedBssidEnabled) stopReason = STOP_REASON.IGNORED_NETWORK;
		else if (isOnRememberedNetwork(application)) stopReason = STOP_REASON.REMEMBERED_BSSID;
		else if (BatteryPolicy.isPassiveDrainageExceeded(application)) {
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", trigger, BatteryPolicy.getPassiveDrainage(application), application.getSharedPrefs().getInt("max_drainage_passive", application.getConfigurationDefaults().confKeyCollectPassiveMaxBatteryDrainage()));
			// Per-passive drainage is checked before combined drainage, so when both limits are
			// exceeded MAX_BATT_DISCH is the one reported.
			stopReason = STOP_REASON.MAX_BATT_DISCH;
		}
		else if (BatteryPolicy.isCombinedDrainageExceeded(application)) {
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", trigger, BatteryPolicy.getCombinedDrainage(application), application.getSharedPrefs().getInt("max_drainage_combined", application.getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage()));
			stopReason = STOP_REASON.MAX_BATT_DISCH_COMBINED;
		}
		
		// Null means every passive condition passed and the measurement may run.
		return stopReason;	
	}

    /**
     * True when connected over Wi-Fi to an access point whose BSSID is remembered.
     */
    private static boolean isOnRememberedNetwork(final BrilevexApplication application) {
        // Only the active network's legacy type is inspected, so this only decides whether the
        // device is on Wi-Fi.
        ConnectivityManager connectionManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectionManager.getActiveNetworkInfo();
        // With no active network or a non-Wi-Fi connection the result is false, so mobile data
        // never yields REMEMBERED_BSSID.
        if (activeNetwork == null || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI)
            return false;
        WifiManager wifiman = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectInfo = wifiman.getConnectionInfo();
        if (connectInfo == null)
            return false;
        // The BSSID string is passed unchanged to the memory budget, which decides whether it
        // counts as remembered.
        final String bssid = connectInfo.getBSSID();
        return application.getMemoryBudget().isRememberedBssid(bssid);
    }
}
