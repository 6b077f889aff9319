package com.brilevex.flattened;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.usage.UsageReceiver;
import com.brilevex.wakes.WakeManager;

import telsavan.battery.BatteryPolicy;

/**
 * Receives the usage events (connectivity, power, phone state, boot) and hands them to the usage
 * receiver. Enabled only while event collection is allowed and not in a quiet period.
 */
public class Listener3
        extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new UsageReceiver().handleReceive(context, intent);
    }

    /**
     * Only an explicit ENABLED setting counts.
     */
    public static boolean isComponentEnabled(Context ctx) {
        try {
            ComponentName component = new ComponentName(ctx.getApplicationContext(), Listener3.class);
            return ctx.getPackageManager().getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Brings the component state in line with the events settings; the usage service is told
     * when collection stops (NUS.ad) and starts (NUS.ae).
     */
    public static void syncComponentState(BrilevexApplication application) {
        boolean enable = WakeManager.isEventsCollectAllowed(application) && !BatteryPolicy.isEventsQuiet(application);
        if (isComponentEnabled(application) != enable) {
            if (!enable) {
                new UsageReceiver().handleReceive(application, new Intent("com.brilevex.NUS.ad"));
            }
            try {
                application.getPackageManager().setComponentEnabledSetting(new ComponentName(application, Listener3.class),
                        enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            } catch (IllegalArgumentException e) {
            }
            if (enable) {
                new UsageReceiver().handleReceive(application, new Intent("com.brilevex.NUS.ae"));
            }
        }
    }
}
