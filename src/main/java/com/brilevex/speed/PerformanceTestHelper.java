/*
 * Static entry points that turn scan requests into Intents for the "com.brilevex.RPT" action,
 * limited to this app's package, and pass them to startService. Each intent carries a command
 * extra ("CMD_START_SCAN", "COMMAND_STOP" or "cx") along with the trigger and the scan mode. Start
 * requests also say whether tests are time-synchronized across devices. The overloads all funnel
 * into startScan, startDelayedScan, stopScan or startOobScan.
 */
package com.brilevex.speed;

import android.content.Intent;
import android.os.Bundle;

import com.brilevex.common.CollectTrigger;
import com.brilevex.common.STOP_REASON;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.speed.scan.ScanMode;

import proguard.annotation.Keep;

import telsavan.log.AppLogger;

@Keep
public class PerformanceTestHelper {
    @Keep
    public static void performOneTestsCycle(BrilevexApplication application, CollectTrigger trigger) {
        performOneTestsCycle(application, false, trigger);
    }

    public static void startScan(BrilevexApplication application, ScanMode kind, CollectTrigger trigger) {
        // setPackage limits delivery to this app's package, so only its own service handles the
        // "com.brilevex.RPT" action.
        Intent speedTestIntent = new Intent("com.brilevex.RPT").setPackage(application.getPackageName());
        speedTestIntent.putExtra("command", "CMD_START_SCAN");
        // This path sets ST_STOP_after_1_cycle_user to true; startDelayedScan never adds this
        // flag.
        speedTestIntent.putExtra("ST_STOP_after_1_cycle_user", true);
        speedTestIntent.putExtra("why", trigger);
        speedTestIntent.putExtra("PERFORMANCE_SCHEDULE_KIND", kind);
        // The saved preference is used when present; the configuration default applies only when
        // time_synced_speed_tests was never stored.
        speedTestIntent.putExtra("sync_speed_test", application.getSharedPrefs().getBoolean("time_synced_speed_tests", application.getConfigurationDefaults().confKeyPerformanceSynchronizeDevices()));
        application.startService(speedTestIntent);
    }

    @Keep
    public static void performOneTestsCycle(BrilevexApplication application, boolean extended, CollectTrigger trigger) {
        // extended selects ScanMode.EXTENDED and otherwise REGULAR; the three-argument overload
        // always passes false.
        startScan(application, extended ? ScanMode.EXTENDED : ScanMode.REGULAR, trigger);
    }

    @Keep
    public static void startTests(BrilevexApplication application, CollectTrigger trigger, ScanMode scanMode) {
        startDelayedScan(application, 0, trigger, scanMode);
    }

    @Keep
    public static void startTests(BrilevexApplication application, int startDelaySeconds, ScanMode scanMode) {
        // Background starts always use CollectTrigger.BACKGROUND as the trigger.
        startDelayedScan(application, startDelaySeconds, CollectTrigger.BACKGROUND, scanMode);
    }

    public static void startDelayedScan(BrilevexApplication application, int startDelaySeconds, CollectTrigger why, ScanMode scanMode) {
        try {
            Intent intent = new Intent("com.brilevex.RPT").setPackage(application.getPackageName());
            // The delay is converted to milliseconds, so 30 seconds becomes 30000. The startTests
            // overload that takes a trigger passes 0 here for an immediate start.
            intent.putExtra("START_DELAYED_MILLISECONDS", startDelaySeconds * 1000);
            intent.putExtra("command", "CMD_START_SCAN");
            intent.putExtra("why", why);
            intent.putExtra("PERFORMANCE_SCHEDULE_KIND", scanMode);
            intent.putExtra("sync_speed_test", application.getSharedPrefs().getBoolean("time_synced_speed_tests", application.getConfigurationDefaults().confKeyPerformanceSynchronizeDevices()));
            application.startService(intent);
        } catch (Throwable t) {
            AppLogger.getInstance().writeThrowable(PerformanceTestHelper.class, t);
        }
    }

    @Keep
    public static void stopTests(BrilevexApplication application) {
        stopScan(application, STOP_REASON.MANUAL);
    }

    public static void stopScan(BrilevexApplication application, STOP_REASON why) {
        Intent speedTestIntent = new Intent("com.brilevex.RPT").setPackage(application.getPackageName());
        speedTestIntent.putExtra("command", "COMMAND_STOP");
        speedTestIntent.putExtra("WHY_STOP", why);
        application.startService(speedTestIntent);
    }

    public static void startOobScan(BrilevexApplication application, Bundle params, CollectTrigger trigger) {
        Intent speedTestIntent = new Intent("com.brilevex.RPT").setPackage(application.getPackageName());
        // Caller params are copied in first, so the command, why and kind extras written after
        // them replace any keys of the same name in the bundle.
        speedTestIntent.putExtras(params);
        speedTestIntent.putExtra("command", "cx");
        speedTestIntent.putExtra("why", trigger);
        speedTestIntent.putExtra("PERFORMANCE_SCHEDULE_KIND", ScanMode.OOB);
        application.startService(speedTestIntent);
    }

}
