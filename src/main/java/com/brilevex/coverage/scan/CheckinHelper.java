package com.brilevex.coverage.scan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.droppedcalls.CallEventType;
import com.brilevex.droppedcalls.CallInfo;
import com.brilevex.usage.UsageEvent;
import telsavan.model2.ConsolidatedSpeedTestData;

import java.util.Locale;

import proguard.annotation.Keep;

/**
 * Each method only packs extras into an Intent and starts CheckinService, which does the
 * collecting and sending. The service reads a missing "com.brilevex.checkin.dwg" or "dwnl" as true
 * and a missing maxtime as 5000 ms, so calls that omit them wait for both GPS and network
 * location.
 */
@Keep
public class CheckinHelper
{
    @Keep
    public static void reportHotspot(Context context) {
        reportHotspot(context, null);
    }

    @Keep
    public static void reportHotspot(Context context, String userData) {
        context.startService(new Intent(context, CheckinService.class).putExtra("why", "hotspot").putExtra("usr", userData));
    }

    @Keep
    public static void reportIssue(Context context, int issueCode, String description, String details) {
        // The leading 2 is a fixed first field, e.g. issueCode 7, "a", "b" gives "2|7,a,b".
        // Locale.US keeps the digits ASCII on every device.
        context.startService(new Intent(context, CheckinService.class).putExtra("why", "report").putExtra("usr", String.format(Locale.US, "%d|%d,%s,%s", 2, issueCode, description, details)));
    }

    public static void reportTimeCheckin(BrilevexApplication brilevexApplication) {
        // The time cap comes from "events_checkin_maxtime" (default 10000 ms). No GPS or
        // network-location wait.
        brilevexApplication.startService(new Intent(brilevexApplication, CheckinService.class).putExtra("why", "time").putExtra("com.brilevex.checkin.dwg", false).putExtra("com.brilevex.checkin.dwnl", false).putExtra("com.brilevex.checkin.maxtime", brilevexApplication.getSharedPrefs().getInt("events_checkin_maxtime", 10000)));
    }

    public static void reportFoursquareStart(Context context, String foursquareVenue, String label, ConsolidatedSpeedTestData consolidatedSpeedTestData) {
        // "usr" is 2, label and serialized data joined by backticks, e.g. "2`home`" when the data
        // is null. "why" is "st" without a venue and "4sq_st" with one.
        Intent intent = new Intent(context, CheckinService.class).putExtra("v_4sq", foursquareVenue).putExtra("usr", String.format("2%s%s%s%s", "`", label, "`", consolidatedSpeedTestData == null ? "" : consolidatedSpeedTestData.serialize(null))).putExtra("why", foursquareVenue == null ? "st" : "4sq_st").putExtra("com.brilevex.checkin.maxtime", 10000).putExtra("com.brilevex.checkin.sai", false).putExtra("com.brilevex.checkin.dwg", false).putExtra("com.brilevex.checkin.dwnl", false);
        if (consolidatedSpeedTestData != null) {
            // Only set when there is data; the service reads a missing run id as 0.
            intent.putExtra("st_rI", consolidatedSpeedTestData.runId);
        }
        context.startService(intent);
    }

    public static void reportCalibration(Context context, String calibrationData) {
        // The only caller that explicitly waits for GPS, and it has the longest cap at 25000 ms.
        // Network location is also awaited, because "dwnl" is not set.
        context.startService(new Intent(context, CheckinService.class).putExtra("why", "calibration").putExtra("com.brilevex.checkin.dwg", true).putExtra("com.brilevex.checkin.maxtime", 25000).putExtra("usr", String.format(Locale.US, "%d|%s", 4, calibrationData)));
    }

    public static void reportUiUsage(BrilevexApplication brilevexApplication, long usageStart, long usageEnd) {
        // Both counters default to 0, so a fresh install reports 0.
        int eventCount = brilevexApplication.getSharedPrefs().getInt("AEC", 0) + brilevexApplication.getSharedPrefs().getInt("v3-AEC", 0);
        // For example, start 1000, end 2000 and count 5 give "2|1000|2000|5".
        brilevexApplication.startService(new Intent(brilevexApplication, CheckinService.class).putExtra("why", "uiusage").putExtra("com.brilevex.checkin.dwg", false).putExtra("com.brilevex.checkin.dwnl", true).putExtra("com.brilevex.checkin.maxtime", 5000).putExtra("usr", String.format(Locale.US, "%d|%s|%s|%s", 2, usageStart, usageEnd, eventCount)));
    }

    public static void reportSubsysEnable(Context context, String subsystem) {
        context.startService(new Intent(context, CheckinService.class).putExtra("why", "subsys_enable").putExtra("com.brilevex.checkin.dwg", false).putExtra("com.brilevex.checkin.dwnl", true).putExtra("com.brilevex.checkin.maxtime", 2000).putExtra("usr", subsystem));
    }

    public static void reportSubsysDisable(Context context, String subsystem) {
        context.startService(new Intent(context, CheckinService.class).putExtra("why", "subsys_disable").putExtra("com.brilevex.checkin.dwg", false).putExtra("com.brilevex.checkin.dwnl", true).putExtra("com.brilevex.checkin.maxtime", 2000).putExtra("usr", subsystem));
    }

    public static void reportOptIn(Context context) {
        // Throws ClassCastException unless the application context is a BrilevexApplication. The
        // flag is read at call time, so call this after changing it.
        final boolean dataCollectionAllowed = ((BrilevexApplication)context.getApplicationContext()).isDataCollectionAllowed();
        // A cap of 0 makes the first stage-2 pass time out as soon as any time has passed, so the
        // report goes out without waiting.
        context.startService(new Intent(context, CheckinService.class).putExtra("why", dataCollectionAllowed ? "optin" : "optout").putExtra("com.brilevex.checkin.dwg", false).putExtra("com.brilevex.checkin.dwnl", false).putExtra("com.brilevex.checkin.maxtime", 0));
    }

    public static void reportMetric(final BrilevexApplication brilevexApplication, final boolean waitForGps, final boolean waitForNetworkLocation, final long time, final UsageEvent usageEvent, final long appMask, final boolean accountForCheckin, final Bundle bundle, final String details) {
        // App info is requested only when appMask shares a bit with "events_apps_mask". The
        // default of 0 never matches.
        final boolean includeAppInfo = (brilevexApplication.getSharedPrefs().getLong("events_apps_mask", 0L) & appMask) != 0x0L;
        // The caller's bundle is added last, so its keys replace any same-named extras set above.
        final Intent intent = new Intent(brilevexApplication, CheckinService.class).putExtra("why", "metric").putExtra("com.brilevex.checkin.dwg", waitForGps).putExtra("com.brilevex.checkin.sai", includeAppInfo).putExtra("com.brilevex.checkin.dwnl", waitForNetworkLocation).putExtra("time", time).putExtra("brilevex.ACCOUNT_FOR_CHECKIN", accountForCheckin).putExtra("com.brilevex.checkin.maxtime", brilevexApplication.getSharedPrefs().getInt("events_checkin_maxtime", 10000)).putExtras(bundle == null ? new Bundle() : bundle);
        if (details != null) {
            intent.putExtra("usr", String.format(Locale.US, "%s|%d|%s", usageEvent, appMask, details));
        }
        else {
            intent.putExtra("usr", String.format(Locale.US, "%s|%d", usageEvent, appMask));
        }
        brilevexApplication.startService(intent);
    }

    public static void reportCall(final BrilevexApplication brilevexApplication, final CallInfo callInfo, final CallEventType callEventType, final long time, final Bundle bundle) {
        // callEventType must not be null. The network-location wait follows
        // "allow_allcalls_ho_loc" and falls back to the configuration default.
        brilevexApplication.startService(new Intent(brilevexApplication, CheckinService.class).putExtra("why", "call_" + callEventType.code).putExtra("com.brilevex.checkin.dwg", false).putExtra("com.brilevex.checkin.sai", false).putExtra("com.brilevex.checkin.dwnl", brilevexApplication.getSharedPrefs().getBoolean("allow_allcalls_ho_loc", brilevexApplication.getConfigurationDefaults().confKeyAllowAllCallsHoLoc())).putExtra("time", time).putExtra("com.brilevex.checkin.maxtime", 4000).putExtra("callid", callInfo.originTime).putExtra("usr", String.format("%s", callInfo.incomingFlag ? "IN" : "OUT")).putExtras(bundle == null ? new Bundle() : bundle));
    }

    public static void reportCallWithIntent(final BrilevexApplication brilevexApplication, final long time, final Intent replyIntent) {
        // There is no "why" extra. The finished report is handed to replyIntent instead of being
        // queued for sending.
        brilevexApplication.startService(new Intent(brilevexApplication, CheckinService.class).putExtra("com.brilevex.checkin.dwg", false).putExtra("com.brilevex.checkin.sai", false).putExtra("com.brilevex.checkin.dwnl", brilevexApplication.getSharedPrefs().getBoolean("allow_allcalls_ho_loc", brilevexApplication.getConfigurationDefaults().confKeyAllowAllCallsHoLoc())).putExtra("time", time).putExtra("com.brilevex.checkin.maxtime", 4000).putExtra("com.brilevex.CS.RI", replyIntent));
    }
}
