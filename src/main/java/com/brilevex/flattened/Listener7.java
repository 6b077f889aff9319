/*
 * Reacts to phone state and connectivity broadcasts. A phone state broadcast marks a call as
 * started or ended on the application. When connectivity returns and a preference allows it, both
 * messaging services are asked to send.
 */
package com.brilevex.flattened;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.coverage.messaging.PortalMessagingService;

public class Listener7
        extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        System.currentTimeMillis();
        BrilevexApplication ctx = (BrilevexApplication) context.getApplicationContext();

        String action = intent.getAction();
        if ("android.intent.action.PHONE_STATE".equals(action) || "android.intent.action.PHONE_STATE_workaround".equals(action)) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // IDLE ends a call, while OFFHOOK and RINGING both count as a call in progress; any
            // other or missing state changes nothing.
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                ctx.markPhoneCallEnded();
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) || TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                ctx.markPhoneCallStarted();
            }
        } else if("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction()) && !intent.getBooleanExtra("noConnectivity", false)) {
            // Sending is attempted only when the broadcast does not report lost connectivity, and
            // only if the preference is set or its configured default allows it.
            if(ctx.getSharedPrefs().getBoolean("allow_wake_for_send", ctx.getConfigurationDefaults().confKeySendAttemptOnWakes()))
            {
                // Connectivity is back: try to send pending data
                PortalMessagingService.attemptSend(ctx, true);
                // The network service gets the same attempt, after the portal service.
                NetworkMessagingService.attemptSend(ctx, true);
            }
        }
    }

}
