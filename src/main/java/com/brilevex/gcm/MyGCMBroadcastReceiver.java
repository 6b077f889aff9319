/*
 * Points the GCM broadcast receiver at GCMIntentService, so incoming GCM intents are handled
 * there; the class name is logged before being returned.
 */
package com.brilevex.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

import telsavan.log.AppLogger;

public class MyGCMBroadcastReceiver  extends GCMBroadcastReceiver{
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
    	context.getApplicationContext();
		String className = GCMIntentService.class.getName();
    	AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED",className);
        return className;
    }
}
