package com.brilevex;

import android.content.Context;
import android.content.Intent;
import android.os.Debug;

import com.google.android.apps.analytics.AnalyticsReceiver;
import com.brilevex.flattened.ListenerForScans;

import java.net.URLDecoder;

/**
 * Referrer broadcasts go to the analytics receiver; every other broadcast goes to the scan
 * listener.
 */
public class MyListenerForScans extends ListenerForScans {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Ends the process before any handling whenever a debugger is attached.
		if (Debug.isDebuggerConnected()) {
			System.exit(1);
		}
		
		if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
			URLDecoder.decode(intent.getStringExtra("referrer"));
			AnalyticsReceiver analyticsReceiver = new AnalyticsReceiver();
			analyticsReceiver.onReceive(context, intent);
		} else {
			super.onReceive(context, intent);
		}
	}
}
