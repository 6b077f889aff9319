/*
 * Sets up the SDK when the process starts and passes scan results from the SDK to the app's
 * screens. onCreate configures the foreground service, the rate-call notification and its channel,
 * Google Maps and Firebase, and refreshes widgets when a sync is due. Screens either register
 * lasting listeners for located results or make one-shot requests that wait in pending sets. The
 * SDK reports back through onScanComplete and onScanError, which empty those sets. Scans are only
 * started once setSdk has stored an SDK; requests made before that just wait.
 */
package com.brilevex.viewer;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.MapsInitializer;
import com.google.firebase.FirebaseApp;
import com.brilevex.sdk.CallNotificationDataSource;
import com.brilevex.sdk.ScanResults;
import com.brilevex.sdk.BrilevexSDK;
import com.brilevex.sdk.exceptions.BrilevexException;
import com.brilevex.viewer.report.RateCallActivity;
import com.brilevex.viewer.util.AppPreferences;
import com.brilevex.viewer.util.DisplayUtils;

import java.util.HashSet;
import java.util.Set;

public class Brilevex extends Application implements BrilevexSDK.BrilevexScanListener {

    /**
     * onScanResults is called with a result. onScanFailed only reaches one-shot requests that are
     * still pending; registered listeners never get it.
     */
    public interface ScanCallback {
        void onScanResults(ScanResults results);
        void onScanFailed();
    }

    /**
     * Util class to customize the data of the notification for the rate call hooking system
     */
    static final class RateCallDataSource implements CallNotificationDataSource {

        /**
         * Fixed when the object is built; getTitle and getMessage return them as they are and
         * ignore the context and the last results.
         */
        private final String title;
        private final String message;

        RateCallDataSource(String title, String message) {
            this.title = title;
            this.message = message;
        }

        @Override
        public final Class getIntentRecipient() {
            return RateCallActivity.class;
        }

        @Override
        public final String getTitle(Context context, ScanResults lastResults) {
            return title;
        }

        @Override
        public final String getMessage(Context context, ScanResults lastResults) {
            return message;
        }

        @Override
        public final String getChannelId() {
            // Must stay equal to the id of the channel that onCreate creates on Android O and
            // later.
            return "rate_call";
        }

        @Override
        public final int getIcon() {
            return R.drawable.ic_logo;
        }
    }

    //Brilevex SDK utility class
    private BrilevexSDK sdk;

    /**
     * Latest result of any kind, with or without location; requestScanResults uses it as a cache.
     */
    private ScanResults lastScanResults;

    /**
     * Latest result whose scan was requested with location; only onScanComplete sets it.
     */
    private ScanResults lastLocatedScanResults;

    /**
     * Lasting listeners, notified of each located result and never cleared by notification. Being
     * a HashSet, adding the same listener twice keeps one entry.
     */
    private Set<ScanCallback> scanListeners;

    /**
     * One-shot waiters: each is called once, with a result or a failure, and the set is then
     * cleared.
     */
    private Set<ScanCallback> pendingCompleteListeners;
    private Set<ScanCallback> pendingLocatedListeners;

    /**
     * True while a located scan is in flight, so further located requests only join the pending
     * set. It is cleared when a located result or a scan error arrives.
     */
    private boolean locatedScanRequested;

    /**
     * Registers this application with the SDK before starting the first scan, so the result of
     * that scan reaches onScanComplete.
     */
    public final void setSdk(BrilevexSDK sdk) {
        this.sdk = sdk;
        sdk.registerScanListener(this);
        sdk.scan();
    }

    public final BrilevexSDK getSdk() {
        return sdk;
    }
/**
 * True once setSdk has stored an SDK; until then requests are queued but no scan starts.
 */
public final boolean isSdkReady() {
        return sdk != null;
    }

    public final ScanResults getLastLocatedScanResults() {
        return lastLocatedScanResults;
    }

    /**
     * Add a listener to be notified of all located scan results
     * @param listener The listener to add
     */
    public final void addScanListener(ScanCallback listener) {
        if (scanListeners == null) {
            scanListeners = new HashSet<>();
        }
        scanListeners.add(listener);
        // Each new listener triggers a scan when the SDK is present, so it gets a fresh result
        // soon rather than waiting for an unrelated scan.
        if (sdk != null) {
            sdk.scan();
        }
    }

    /**
     * Remove a listener from the notified listeners
     * @param listener The listener to remove
     */
    public final void removeScanListener(ScanCallback listener) {
        if (scanListeners != null) {
            scanListeners.remove(listener);
        }
    }

    /**
     * With a cached result and no forceScan, the callback is posted through a Handler on the
     * calling thread's Looper, so it always runs after this method returns. The runnable reads
     * lastScanResults when it runs, so a newer result that arrives in between is what gets
     * delivered.
     */
    public final synchronized void requestScanResults(final ScanCallback c, boolean forceScan) {
        //Just return the last results and no pending queue if all is OK
        if (lastScanResults != null && !forceScan) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    c.onScanResults(lastScanResults);
                }
            });
        } else {
            //Add to pending listeners
            if (pendingCompleteListeners == null) {
                pendingCompleteListeners = new HashSet<>();
            }
            pendingCompleteListeners.add(c);
            // Without an SDK the caller stays pending until some later result or error empties the
            // set.
            if (sdk != null) {
                sdk.scanWithoutLocation();
            }
        }
    }


    /**
     * Never answers from the cache: each caller waits for the next located result or for a scan
     * error.
     */
    public final synchronized void requestLocatedScanResults(final ScanCallback c, boolean forceScan) {
        if (pendingLocatedListeners == null) {
            pendingLocatedListeners = new HashSet<>();
        }
        pendingLocatedListeners.add(c);
        // Requests that arrive while a located scan is in flight start no new scan. For example,
        // three calls before the result lead to a single scan(), and all three callbacks receive
        // its result.
        if (sdk != null && !locatedScanRequested) {
            //Only perform a scan if there wasn't one requested before
            locatedScanRequested = true;
            sdk.scan();
        }
    }

    /**
     * Runs for every result, located or not, so one-shot waiters accept any fresh scan.
     */
    private synchronized void notifyPendingComplete() {
        if (pendingCompleteListeners != null) {
            for (ScanCallback c : pendingCompleteListeners) {
                c.onScanResults(lastScanResults);
            }
            pendingCompleteListeners.clear();
        }
    }
    /**
     * One-shot located waiters are served and cleared first, then every lasting listener gets the
     * same result.
     */
    private synchronized void notifyLocatedResults() {
        if (pendingLocatedListeners != null) {
            for (ScanCallback c : pendingLocatedListeners) {
                c.onScanResults(lastLocatedScanResults);
            }
            pendingLocatedListeners.clear();
        }

        if (scanListeners != null) {
            for (ScanCallback l : scanListeners) {
                l.onScanResults(lastLocatedScanResults);
            }
        }
    }
    /**
     * Errors go only to the two pending sets; lasting listeners are not told.
     */
    private synchronized void notifyScanErrors() {
        if (pendingLocatedListeners != null) {
            for (ScanCallback c : pendingLocatedListeners) {
                c.onScanFailed();
            }
            pendingLocatedListeners.clear();
        }
        if (pendingCompleteListeners != null) {
            for (ScanCallback c : pendingCompleteListeners) {
                c.onScanFailed();
            }
            pendingCompleteListeners.clear();
        }
    }

    @Override
    public void onScanComplete(ScanResults scanResults) {
        // Stored before notifyPendingComplete, which reads this field rather than taking a
        // parameter.
        lastScanResults = scanResults;
        notifyPendingComplete();
        if (scanResults.wasRequestedWithLocation()) {
            // Cleared before notifying so that the next located request starts a new scan.
            locatedScanRequested = false;
            lastLocatedScanResults = scanResults;
            notifyLocatedResults();
        }
    }

    @Override
    public void onScanError(Throwable throwable) {
        //Notify all pending listeners of the failure
        locatedScanRequested = false;
        notifyScanErrors();
    }

    @Override
    public void onCreate() {
        Log.d("Brilevex", "onCreate()");
        super.onCreate();

        //Check permission and update preference
        boolean readPhoneState = com.brilevex.viewer.util.DisplayUtils.hasPermission(this, "android.permission.READ_PHONE_STATE");
        // Only writes false when the permission is missing; it is never set back to true here.
        if (!readPhoneState) {
            AppPreferences.setPhoneStatePermission(this, false);
        }

        // A BrilevexException from any step skips the remaining SDK setup, but Maps, Firebase, the
        // widget check and the channel still run.
        try {
            BrilevexSDK sdk = BrilevexSDK.getInstance(this);

            // Background scanning is turned off unless BuildCompat reports at least Q or at least
            // O MR1.
            if (!android.support.v4.os.BuildCompat.isAtLeastQ() && !android.support.v4.os.BuildCompat.isAtLeastOMR1()) {
                sdk.setBackgroundScanningEnabled(false);
            }

            //Configure notification and tap response for the foreground service
            sdk.configureFGService(R.drawable.ic_logo,
                    getString(R.string.data_collection_notification),
                    MainActivity.class.getName());

            //Configure call hooking
            String rateCallTitle = getString(R.string.rate_call_notification_channel);
            String rateCallMessage = getString(R.string.rate_call_notification_channel_description);
            CallNotificationDataSource callNotification = new RateCallDataSource(rateCallTitle, rateCallMessage);
            sdk.configureCallHook(callNotification);
            // Applies the stored user choice each time the process starts.
            sdk.setCallNotificationState(AppPreferences.getCallNotificationState(this));
        } catch (BrilevexException e) {
            e.printStackTrace();
        }

        //Initialize google maps
        MapsInitializer.initialize(this);

        FirebaseApp.initializeApp(this);

        //Run an update now if the sync interval has passed
        long lastSyncTime = AppPreferences.getLastSyncMillis(this);
        // The due time is the last sync plus the interval. For example, a last sync of 1000 ms
        // with an interval of 600 ms is due at 1600, so a current time of 2000 forces a widget
        // update.
        long nextSync = lastSyncTime + AppPreferences.getSyncIntervalMillis(this);
        if (nextSync < System.currentTimeMillis()) {
            //Time has already passed, force update now
            DisplayUtils.updateWidgets(this);
        }

        //Create a notification channel for oreo
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String rateCallTitle = getString(R.string.rate_call_notification_channel);
            String rateCallMessage = getString(R.string.rate_call_notification_channel_description);

            // The id "rate_call" matches RateCallDataSource.getChannelId. The version check is
            // needed because NotificationChannel exists only from API 26.
            final NotificationChannel channel = new NotificationChannel("rate_call", rateCallTitle, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(rateCallMessage);

            final NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
