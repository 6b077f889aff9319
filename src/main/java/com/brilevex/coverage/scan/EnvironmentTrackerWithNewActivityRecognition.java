/*
 * Adds activity recognition from Google Play services on top of the sensor-based environment
 * tracker. When tracking starts, it registers a broadcast receiver for an action tied to this
 * instance's hashCode and connects a GoogleApiClient. onConnected then builds a PendingIntent for
 * that action and requests updates every 5000 ms, so recognized activities reach the receiver.
 * stopTracking removes the updates, disconnects and unregisters the receiver before the base class
 * stops the sensors. addToIntent adds the receiver's latest summary when it is under a minute old.
 */
package com.brilevex.coverage.scan;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;

import java.util.concurrent.atomic.AtomicInteger;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import telsavan.log.AppLogger;

@Keep
@KeepName
public class EnvironmentTrackerWithNewActivityRecognition extends EnvironmentTrackerWithoutActivityRecognition implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Built once in the constructor. connect and disconnect are called on each start/stop cycle.
     */
    private GoogleApiClient mGoogleApiClient;
    private EnvironmentTrackerActivityBroadcastReceiver mActivityReceiver;
    /**
     * Incremented when a connect is issued and decremented on stop. onConnected skips the request
     * when it reads zero, so a connection that completes after a stop asks for no updates.
     */
    protected AtomicInteger runCount = new AtomicInteger(0);
    private long lastRequestTime;
    private boolean mActivityRequested = false;
    /**
     * Created in onConnected and used again to remove updates on stop.
     */
    private PendingIntent mActivityPendingIntent;

    @Keep
    public EnvironmentTrackerWithNewActivityRecognition(Application applicationContext) {
        super(applicationContext);
        mActivityReceiver = new EnvironmentTrackerActivityBroadcastReceiver();
        mGoogleApiClient = new GoogleApiClient.Builder(applicationContext)
                .addApi(ActivityRecognition.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

    }

    @Override
    protected void startTracking() {
        // The base thread starts first. The receiver is then registered before connecting, so it
        // is in place before any update can be delivered.
        super.startTracking();
        registerActivityReceiver();
        startActivityUpdates();
    }

    @Override
    protected void stopTracking() {
        // Updates are removed before the receiver is unregistered, then the sensor thread is
        // stopped.
        stopActivityUpdates();

        application.unregisterReceiver(mActivityReceiver);
        super.stopTracking();
    }


    private void registerActivityReceiver() {
        IntentFilter filter = new IntentFilter();
        // The action string carries this instance's hashCode, and onConnected builds its intent
        // with the same string.
        filter.addAction("com.brilevex.ACTIVITY_RECOGNIZED" + hashCode());
        application.registerReceiver(mActivityReceiver, filter);
    }

    private void stopActivityUpdates() {
        AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");
        if (mGoogleApiClient != null) {
            try {
                // The removal and the disconnect are each tried on their own, and an
                // IllegalStateException from either is ignored.
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(mGoogleApiClient, mActivityPendingIntent);
            } catch (IllegalStateException e) {
            }
            try {
                mGoogleApiClient.disconnect();
            } catch (IllegalStateException e) {
            }
            runCount.decrementAndGet();
        }
        long duration = System.currentTimeMillis() - lastRequestTime;
    }

    private void startActivityUpdates() {
        AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");

        if (!isPlayServicesAvailable()) {
            AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "Google Play Services not available");
            return;
        }

        runCount.incrementAndGet();
        // connect is asynchronous. Its result arrives in onConnected or onConnectionFailed.
        mGoogleApiClient.connect();
        mActivityRequested = true;
    }

    private boolean isPlayServicesAvailable() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(application) == ConnectionResult.SUCCESS;
    }

    @Keep
    @KeepName
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "Connection Failed");
        mActivityRequested = false;
    }

    @Keep
    @KeepName
    @Override
    public void onConnected(Bundle hint) {

        Intent intent = new Intent("com.brilevex.ACTIVITY_RECOGNIZED" + hashCode());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for this
        // action and replaces its extras.
        mActivityPendingIntent = PendingIntent.getBroadcast(application, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mActivityRequested = false;
        // Requests updates only while a start is still outstanding and the client reports itself
        // as connected.
        if (runCount.get() == 0) {
            AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "run count ==0");
        } else if (!mGoogleApiClient.isConnected()) {
            AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "!mGoogleApiClient.isConnected()");
        } else {
            try {
                // 5000 is the detection interval in ms.
                ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(mGoogleApiClient, 5000, mActivityPendingIntent);
                lastRequestTime = System.currentTimeMillis();
                AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");
                AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");
            } catch (IllegalStateException e) {
                AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", e.getMessage());
            }
        }
    }

    @Keep
    @KeepName
    public void onDisconnected() {
        AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");
    }



    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void addToIntent(Intent intent) {
        super.addToIntent(intent);
        try {
            long now = System.currentTimeMillis();
            // EAR holds the summary and EARa holds its age in ms, measured against
            // System.currentTimeMillis. A summary 30,000 ms old is added, while one 90,000 ms old
            // is not. Any Throwable is swallowed, so the sensor extras added by super stay in
            // place.
            if ((mActivityReceiver != null) && (mActivityReceiver.activitySummary != null) && (now - mActivityReceiver.timestamp < 60 * 1000)) {
                intent.putExtra("EAR", mActivityReceiver.activitySummary);
                intent.putExtra("EARa", now - mActivityReceiver.timestamp);
            } else if ((mActivityReceiver != null) && (mActivityReceiver.activitySummary == null)) {
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public Long getLastActivityTS() {
        return (mActivityReceiver != null) ? mActivityReceiver.timestamp : null;
    }

    @Override
    public boolean providesActivityRecognition() {
        // Returns true, while the base class returns false.
        return true;
    }

    @Override
    public String getLastActivityRecognizedString() {
        return (mActivityReceiver != null) ? mActivityReceiver.activitySummary : null;

    }
}
