// Plain stand-in for com.google.android.gcm.GCMBroadcastReceiver (legacy GCM client helper,
// gcm.jar), written because that library is not served by any registry. It forwards each GCM
// broadcast to the intent service named by getGCMIntentServiceClassName.
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(Context context, Intent intent) {
		String className = getGCMIntentServiceClassName(context);
		GCMBaseIntentService.runIntentInService(context, intent, className);
		if (isOrderedBroadcast()) {
			setResult(Activity.RESULT_OK, null, null);
		}
	}

	/**
	 * Defaults to the GCMIntentService class in the application's package.
	 */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
