/*
 * Handles broadcasts that record carrier aggregation state, react to quiet period ends, boot and
 * power disconnects. Vendor broadcasts from Samsung, LG and Sony set the application's cached flag
 * to true, false or null. Quiet period end broadcasts refresh listener states. Boot broadcasts
 * reschedule quiet period ends stored in shared preferences, then recompute battery drainage
 * limits, as power disconnects also do. updateDrainageLimits scales the configured percentages by
 * the current battery level, resets the drainage baseline, stores the results and refreshes
 * listener states.
 */
package com.brilevex.flattened;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brilevex.common.BrilevexApplication;

import telsavan.battery.BatteryPolicy;

public class Listener6
        extends BroadcastReceiver {

    @Override
    public void onReceive(Context arg0, Intent arg1)
    {
        BrilevexApplication app = (BrilevexApplication)arg0.getApplicationContext();
        if("com.sec.android.LTE_WIDEBAND_INFO".equals(arg1.getAction())) // Samsung carrier aggregation indicator
        {
            // A missing extra stores null rather than false, so an absent indicator is kept apart
            // from a reported "no aggregation".
            if(arg1.hasExtra("caindicator"))
                app.setCachedFlag(arg1.getBooleanExtra("caindicator", false));
            else
                app.setCachedFlag(null);
        }
        else if("com.lge.systemui.ACTION_Italy_CAT_6_CA_INDICATOR".equals(arg1.getAction())) // LG carrier aggregation indicator
        {
            // The LG indicator follows the same true, false or null rule as the Samsung one.
            if(arg1.hasExtra("4G+"))
                app.setCachedFlag(arg1.getBooleanExtra("4G+", false));
            else
                app.setCachedFlag(null);
        }
        else if("android.intent.action.SERVICE_STATE".equals(arg1.getAction()) && Build.MANUFACTURER != null && Build.MANUFACTURER.startsWith("Sony") && arg1.hasExtra("dataRadioTechnology"))
        {
            // Sony: data radio technology 19 marks carrier aggregation
            if((0x13 == arg1.getIntExtra("dataRadioTechnology", 0)) || (19 == arg1.getIntExtra("dataRadioTechnology", 0)))
                app.setCachedFlag(true);
            else
                app.setCachedFlag(false);
        }
        else if("com.brilevex.ACTION_END_EVENTS_QUIET_PERIOD".equals(arg1.getAction()) || "com.brilevex.ACTION_END_PASSIVE_QUIET_PERIOD".equals(arg1.getAction()))
        {
            ListenerManagement.updateListenerStates(app);
        }
        else if(Intent.ACTION_BOOT_COMPLETED.equals(arg1.getAction()) ||
                "com.htc.intent.action.QUICKBOOT_POWERON".equals(arg1.getAction()) ||
                "android.intent.action.QUICKBOOT_POWERON".equals(arg1.getAction()))
        {
            // Alarms are lost on reboot, so pending quiet period ends are scheduled again
            long ts = app.getSharedPrefs().getLong("brilevex.BPQTS", 0);
            // Only timestamps still in the future are rescheduled, so the default 0 or an end time
            // that passed while the device was off is skipped.
            if(ts > System.currentTimeMillis())
                BatteryPolicy.schedulePassiveQuietPeriodEnd(app, ts);
            ts = app.getSharedPrefs().getLong("brilevex.BEQTS", 0);
            if(ts > System.currentTimeMillis())
                BatteryPolicy.scheduleEventsQuietPeriodEnd(app, ts);
            // Limits are also recomputed on boot, after the alarms, so they match the battery
            // level at startup.
            updateDrainageLimits(app);
        }
        else if(Intent.ACTION_POWER_DISCONNECTED.equals(arg1.getAction()))
        {
            updateDrainageLimits(app);
        }
    }

    private void updateDrainageLimits(BrilevexApplication app)
    {
        // When no battery level can be read, 50 is used instead.
        Integer totalCapacity = BatteryPolicy.getBatteryLevel(app, (Intent) null);
        if(totalCapacity == null)
            totalCapacity = 50;

        // Limits are percentages of the current battery level, rounded up
        int drainageMaxEvents = (int)Math.ceil(((double)totalCapacity) * ((double)app.getSharedPrefs().getInt("max_drainage_events", app.getConfigurationDefaults().confKeyCollectEventsMaxBatteryDrainage())) / 100.0);
        int drainageMaxPassive = (int)Math.ceil(((double)totalCapacity) * ((double)app.getSharedPrefs().getInt("max_drainage_passive", app.getConfigurationDefaults().confKeyCollectPassiveMaxBatteryDrainage())) / 100.0);
        int drainageMaxCombined = (int)Math.ceil(((double)totalCapacity) * ((double)app.getSharedPrefs().getInt("max_drainage_combined", app.getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage())) / 100.0);

        // The baseline is reset in the same step that writes the new limits and the "LPD" time, so
        // all of them start from this moment.
        BatteryPolicy.resetDrainageBaseline(app);

        // commit() writes synchronously, so the new limits are stored before the listener states
        // are updated below.
        app.getSharedPrefs().edit()
                .putInt("LOCAL.max_drainage_events", drainageMaxEvents)
                .putInt("LOCAL.max_drainage_passive", drainageMaxPassive)
                .putInt("LOCAL.max_drainage_combined", drainageMaxCombined)
                .putLong("brilevex.LPD", System.currentTimeMillis())
                .commit();

        ListenerManagement.updateListenerStates(app);
    }
}
