package com.brilevex.flattened;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.usage.UsageReceiver;
import com.brilevex.wakes.WakeManager;

/**
 * Target of the periodic wake alarm (com.brilevex.coverage.alarm.NEWWAKE): the wake goes to the
 * usage events when they are collected (their processing also starts passive scans), else to the
 * scan receiver, and the next wake is scheduled.
 */
public class Listener5
        extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        BrilevexApplication app = (BrilevexApplication) context.getApplicationContext();
        if (Listener3.isComponentEnabled(app)) {
            new UsageReceiver().handleReceive(context, intent);
        } else if (ListenerForScans.isComponentEnabled(app)) {
            new ListenerForScans().onReceive(context, intent);
        }
        // The alarm fires once; the stored time is now past, so this plans the next one.
        WakeManager.resetNextWake("Listener5", app, false, false, false);
    }
}
