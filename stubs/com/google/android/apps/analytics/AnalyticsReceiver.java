// Plain stand-in for com.google.android.apps.analytics.AnalyticsReceiver (Google Analytics SDK v1,
// libGoogleAnalytics.jar), written because that library is not served by any registry. It takes
// the install referrer broadcast and does nothing with it.
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnalyticsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
