package com.brilevex.flattened;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.droppedcalls.CallHandlerService;

/**
 * Receives call state changes and the location poll results of a call, and hands them to the
 * call handler. Enabled only while all-calls collection is allowed.
 */
public class Listener2
        extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, CallHandlerService.class).setAction(intent.getAction());
        if (intent.getExtras() != null) {
            serviceIntent.putExtras(intent.getExtras());
        }
        // The event time is the receive time unless the sender stamped one.
        if (!serviceIntent.hasExtra("com.brilevex.T")) {
            serviceIntent.putExtra("com.brilevex.T", System.currentTimeMillis());
        }
        context.startService(serviceIntent);
    }

    /**
     * Only an explicit ENABLED setting counts.
     */
    public static boolean isComponentEnabled(Context ctx) {
        try {
            ComponentName component = new ComponentName(ctx.getApplicationContext(), Listener2.class);
            return ctx.getPackageManager().getComponentEnabledSetting(component) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Enables this receiver when collection and all-calls reporting are allowed, disables it
     * otherwise.
     */
    public static void syncComponentState(BrilevexApplication application) {
        boolean enable = application.getSharedPrefs().getBoolean("allow_scans", application.getConfigurationDefaults().confKeyCollectAnyAllowed())
                && application.getSharedPrefs().getBoolean("allow_allcalls", application.getConfigurationDefaults().allowAllCalls());
        if (isComponentEnabled(application) != enable) {
            try {
                application.getPackageManager().setComponentEnabledSetting(new ComponentName(application, Listener2.class),
                        enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            } catch (IllegalArgumentException e) {
            }
        }
    }
}
