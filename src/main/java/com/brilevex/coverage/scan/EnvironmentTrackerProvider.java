/*
 * Lazily creates and caches one process-wide environment tracker, choosing the implementation by
 * whether Google Play Services report themselves available. getInstance is synchronized, so
 * concurrent first calls build only one tracker, and later calls return the cached one whatever
 * context they pass.
 */
package com.brilevex.coverage.scan;

import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.brilevex.common.BrilevexApplication;
import telsavan.log.AppLogger;

public class EnvironmentTrackerProvider {

    private static IEnvironmentTracker environmentTracker = null;

    static public synchronized IEnvironmentTracker getInstance(BrilevexApplication context) {
        if (environmentTracker != null)
            return environmentTracker;

        String pkg = getPackageName(EnvironmentTrackerProvider.class);
        String className = pkg + ".EnvironmentTracker";
        {
            Class<EnvironmentTrackerWithoutActivityRecognition> clazz = null;
            try {
                clazz = EnvironmentTrackerWithoutActivityRecognition.class;
            } catch (Throwable t) {
            }

            // fall back to the tracker without activity recognition when Play Services are unavailable
            if (clazz == null || !isPlayServicesAvailable(context)) {
                AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");
                environmentTracker = new EnvironmentTrackerWithoutActivityRecognition(context);
            } else {
                environmentTracker = new EnvironmentTrackerWithNewActivityRecognition(context);
            }
        }

        return environmentTracker;
    }

    private static final boolean isPlayServicesAvailable(Context context) {
        boolean available = false;
        try {
            // A status of 0 is the Play Services success code; any other status leaves available
            // false, which selects the tracker without activity recognition.
            available = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == 0;

        } catch (IllegalStateException e) {
            Log.e("SSDK", "You forgot to add the Google Play Services version to your manifest. Killing app so you notice this", e);
            // A manifest lacking the Play Services version entry makes the check throw
            // IllegalStateException, and the process is then ended instead of falling back.
            Process.killProcess(Process.myPid());
        }
        return available;
    }

    private static String getPackageName(Class<?> c) {
        // Cuts the class name at its last dot, so
        // com.brilevex.coverage.scan.EnvironmentTrackerProvider gives com.brilevex.coverage.scan.
        String name = c.getName();
        return name.substring(0, name.lastIndexOf("."));
    }
}
