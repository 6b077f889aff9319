/*
 * Sends start and stop commands to ScannerService through intents, and offers debug helpers that
 * edit the application's shared preferences, reset the next wake or clear battery discharge
 * counters. Every method is static and stands alone. The service reads the "command" extra to pick
 * the action, and reads "why" or "WHY_STOP" to get the reason. The preference edits are written
 * with commit, so they are stored synchronously before the method returns.
 */
package com.brilevex.coverage.scan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brilevex.common.CollectTrigger;
import com.brilevex.common.STOP_REASON;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.wakes.WakeManager;

import proguard.annotation.Keep;
import telsavan.battery.BatteryPolicy;
import telsavan.log.AppLogger;

/**
 * Static functions for things that must stay unobfuscated.
 */
@Keep
public class BrilevexScanHelper {

    @Keep
    public static void startScan(Context context) {
        // The "command" extra selects a scan start, the trigger is fixed to CollectTrigger.MAP,
        // and the screen is reported as on.
        context.startService(new Intent(context, ScannerService.class)
                .putExtra("command", "CMD_START_SCAN")
                .putExtra("why", CollectTrigger.MAP)
                .putExtra("IS_SCREEN_ON", Boolean.TRUE)
        );
    }

    /**
     * Same intent as startScan, except that the caller chooses the trigger.
     */
    public static void startScanWithReason(Context context, CollectTrigger why) {
        context.startService(new Intent(context, ScannerService.class)
                .putExtra("command", "CMD_START_SCAN")
                .putExtra("why", why)
                .putExtra("IS_SCREEN_ON", Boolean.TRUE)
        );
    }

    @Keep
    public static void stopScan(Context context, boolean manually) {
        // manually set to true sends STOP_REASON.MANUAL, and false sends STOP_REASON.APP_EXIT.
        context.startService(new Intent(context, ScannerService.class)
                .putExtra("command", "COMMAND_STOP")
                .putExtra("WHY_STOP", manually ? STOP_REASON.MANUAL : STOP_REASON.APP_EXIT));
    }

    public static void stopScanWithReason(Context context, boolean manually, STOP_REASON stopReason) {
        // The WHY_STOP extra comes straight from stopReason, whatever manually holds.
        context.startService(new Intent(context, ScannerService.class)
                .putExtra("command", "COMMAND_STOP")
                .putExtra("WHY_STOP", stopReason));

    }


    @Keep
    public static void _DEBUG_clearLastPassivePosition(BrilevexApplication brilevexApplication) {
        // Removes the stored "fbwc_lastLocation" entry, then sets wifiFlag on the application
        // object to true.
        brilevexApplication.getSharedPrefs().edit().remove("fbwc_lastLocation").commit();
        AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");
        brilevexApplication.wifiFlag = true;
    }

    @Keep
    public static void _DEBUG_scheduleNextWakeIn30s(BrilevexApplication brilevexApplication) {
        // Passes this method's own name as the caller tag, with the flags true, true, false.
        WakeManager.resetNextWake("BrilevexScanHelper._DEBUG_scheduleNextWakeIn30s", brilevexApplication, true, true, false);
    }

    @Keep
    public static void _DEBUG_forceRemoteConfigUpdateOnNextStart(BrilevexApplication brilevexApplication) {
        // All three keys are removed in one commit.
        brilevexApplication.getSharedPrefs().edit()
                .remove("l_r_c_u3")
                .remove("conf_hash")
                .remove("conf_hash_E")
                .commit();
    }

    @Keep
    public static void _DEBUG_clearBatteryDischargeCounters(BrilevexApplication brilevexApplication) {
        AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");
        BatteryPolicy.clearDischargeCounters(brilevexApplication);
    }

    @Keep
    public static void _DEBUG_toggleMoveChecksForPassiveScan(
            BrilevexApplication brilevexApplication, boolean active) {
        // Both branches write through this one editor, which is committed at the end. With active
        // set to true, ms_2stop_no_pos_int is restored from the saved copy, or from the
        // configuration default if no copy exists. The saved copy is then dropped. For example, a
        // saved 300,000 becomes the live value again.
        SharedPreferences.Editor editor = brilevexApplication.getSharedPrefs().edit();
        if (active) {
            AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "Active");
            editor.putInt("ms_2stop_no_pos_int",
                    brilevexApplication.getSharedPrefs().getInt("ms_2stop_no_pos_int_debug_previous_value",
                            brilevexApplication.getConfigurationDefaults().getMsToStopNoPositionInterval()));
            // Dropping the copy lets a later call with false save the value that is current at
            // that time.
            editor.remove("ms_2stop_no_pos_int_debug_previous_value");
        } else {
            AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "Inactive");
            // The current value is saved before being replaced by 24 * 3600 * 1000 = 86,400,000
            // ms, one day. A second call with false keeps the earlier saved value.
            if (!brilevexApplication.getSharedPrefs().contains("ms_2stop_no_pos_int_debug_previous_value")) {
                editor.putInt("ms_2stop_no_pos_int_debug_previous_value",
                        brilevexApplication.getSharedPrefs().getInt("ms_2stop_no_pos_int",
                                brilevexApplication.getConfigurationDefaults().getMsToStopNoPositionInterval()));
            }
            editor.putInt("ms_2stop_no_pos_int", 24 * 3600 * 1000);
        }
        // One commit writes the restored or replaced value and the saved-copy change together.
        editor.commit();
    }

    @Keep
    public static void _DEBUG_startPassiveScanNow(BrilevexApplication brilevexApplication) {
        // Starts a scan with the WAKE trigger. The "wt" extra joins wall-clock ms and
        // System.nanoTime with a dash, for example "5000-42", so each call gets its own value.
        brilevexApplication.startService(
                new Intent(brilevexApplication, ScannerService.class)
                        .putExtra("why", CollectTrigger.WAKE)
                        .putExtra("wt", System.currentTimeMillis() + "-" + System.nanoTime())
                        .putExtra("command", "CMD_START_SCAN")
                        .putExtra("s_s_n_i", brilevexApplication.getPassiveScanNotification()));
    }

    @Keep
    public static void _DEBUG_dumpSharedPrefs(BrilevexApplication brilevexApplication) {
    }
}
