/*
 * Shows or hides one view according to connectivity broadcasts: visible on a slow mobile link,
 * invisible otherwise. register and unregister attach and detach this receiver through the view's
 * context.
 */
package com.brilevex.util.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;

public class ProgressContainerHelper extends BroadcastReceiver {

    /**
     * Read on every broadcast; onReceive runs on the main thread for a receiver registered without
     * a handler, so setting visibility there is allowed.
     */
    private View targetView;

    public ProgressContainerHelper(View targetView) {
        this.targetView = targetView;
    }

    public void register() {
        // Each call registers this receiver again with the view's context.
        final IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        this.targetView.getContext().registerReceiver(this, filter);
    }

    public void unregister() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is swallowed here, so extra calls have no effect.
            this.targetView.getContext().unregisterReceiver(this);
        } catch (Throwable ignored) { }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        final boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
        boolean isFailover =  intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);


        NetworkInfo currentNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

        NetworkInfo otherNetworkInfo = (NetworkInfo) intent
                .getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);


        // When the broadcast reports no connectivity or carries no network info, the view keeps
        // its current visibility.
        if (!noConnectivity && currentNetworkInfo != null) {
            // GPRS, EDGE, CDMA and 1xRTT count as slow; any other mobile subtype and every
            // non-mobile type hide the view, and INVISIBLE keeps its layout space.
            if (currentNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE &&
                    (currentNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS || currentNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE ||
                            currentNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA || currentNetworkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_1xRTT)) {

                // bad mobile connection
                if (this.targetView != null)
                    this.targetView.setVisibility(View.VISIBLE);
            } else {
                // good connection
                if (this.targetView != null)
                    this.targetView.setVisibility(View.INVISIBLE);
            }
        }
    }
}
