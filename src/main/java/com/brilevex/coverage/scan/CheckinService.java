package com.brilevex.coverage.scan;

import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.os.Parcelable;

import com.brilevex.common.CommonCONST;
import com.brilevex.common.GpsPositionTracker;
import com.brilevex.common.IntentRegistry;
import com.brilevex.common.LocationHelper;
import com.brilevex.common.PositionProvider;
import com.brilevex.common.ScreenStateMonitor;
import com.brilevex.coverage.BaseService;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.pps.LocationFix;
import telsavan.appinfo.AppInfoCollector;
import telsavan.battery.BatteryPolicy;
import telsavan.log.AppLogger;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;

import proguard.annotation.Keep;

/**
 * Two-stage check-in. Stage 1 starts the trackers and re-queues the request as stage 2 with a 500
 * ms delay. Stage 2 re-queues every 500 ms until isReadyToReport passes or maxtime runs out.
 * Concurrent requests share one set of trackers, reference-counted by activeCount.
 */
@Keep
public class CheckinService extends BaseService
{
    /**
     * Counts requests between startTracking and stopTrackingIfIdle. The trackers exist only while
     * it is above 0.
     */
    private AtomicInteger activeCount;
    private ConnectivityManager connectivityManager;
    private IEnvironmentTracker environmentTracker;
    private GpsPositionTracker gpsTracker;
    private PositionProvider coarseLocator;
    private NetworkTracker stateTracker;
    private ScreenStateMonitor sessionTracker;
    /**
     * Ensures endUse runs only after a matching beginUse.
     */
    private boolean tracking;
    private WifiReceiver wifiReceiver;
    
    public CheckinService() {
        this.activeCount = new AtomicInteger();
        this.stateTracker = null;
        this.gpsTracker = null;
        this.coarseLocator = null;
        this.sessionTracker = null;
        this.wifiReceiver = null;
        this.environmentTracker = null;
    }
    
    /**
     * Attaches the latest scan at most once per request, since an existing "chk_hs" skips it. The
     * scan must be no older than "events_age_wifi": with the 5000 ms default, a 6000 ms old scan
     * is skipped and the request keeps waiting.
     */
    private void addHotspots(final Intent intent, final boolean timedOut) {
        if (this.wifiReceiver != null && !this.wifiReceiver.wifiUnavailable && !intent.hasExtra("chk_hs")) {
            if (this.wifiReceiver.scanResults != null && System.currentTimeMillis() - this.wifiReceiver.scanTime <= this.application.getSharedPrefs().getLong("events_age_wifi", 5000L)) {
                intent.putExtra("chk_hs", (Parcelable[])this.wifiReceiver.scanResults.toArray(new Parcelable[0]));
                intent.putExtra("hotspots_ts", this.wifiReceiver.scanTime);
                intent.putExtra("hotspots_sc", this.wifiReceiver.getReceivedCount());
            }
        }
    }
    
    private void applyStateTracker(final Intent intent) {
        // Taken once per request. The presence of "radio" is also the last condition in
        // isReadyToReport.
        if (this.stateTracker != null && !intent.hasExtra("radio")) {
            this.stateTracker.getSnapshot("CheckinService").fillIntent(this.application, intent);
        }
    }
    
    private void buildAndSendReport(final long time, final long elapsed, final Intent intent) {
        // Falls back to the last known fix when there is no live tracker or it has no location
        // yet.
        final LocationFix lastLocation = (this.gpsTracker != null && this.gpsTracker.lastLocation != null) ? this.gpsTracker.lastLocation : GpsPositionTracker.getLastLocation(this);
        final Location coarseLocation = (this.coarseLocator != null && this.coarseLocator.getLastLocation() != null) ? this.coarseLocator.getLastLocation() : LocationHelper.getLastLocation(this);
        this.applyStateTracker(intent);
        final Intent buildSendIntent = NetworkMessagingService.buildSendIntent(this.application, time, 21);
        // Copies every request extra. The internal control extras are removed further down.
        buildSendIntent.putExtras(intent.getExtras());
        if (intent.getBooleanExtra("com.brilevex.checkin.sai", false) && AppInfoCollector.isEventAppInfoAllowed(this.application)) {
            AppInfoCollector.attachAppInfoExtras(this.application, buildSendIntent);
        }
        buildSendIntent.putExtra("session", this.application.startedAt);
        if (this.gpsTracker != null) {
            this.gpsTracker.sendGpsReport(this.application, buildSendIntent);
        }
        final Parcelable[] hotspots = intent.getParcelableArrayExtra("chk_hs");
        final long hotspotsTime = intent.getLongExtra("hotspots_ts", 0L);
        final int hotspotsScanCount = intent.getIntExtra("hotspots_sc", 0);
        if (hotspots != null) {
            final ScanResult[] results = new ScanResult[hotspots.length];
            // Extras come back as Parcelable[], which cannot be cast to ScanResult[]. The element
            // copy throws ArrayStoreException for any other element type.
            System.arraycopy(hotspots, 0, results, 0, hotspots.length);
            if (this.application.getSharedPrefs().getBoolean("events_with_inout", this.application.getConfigurationDefaults().confKeyCollectEventsWithInOut())) {
                final GpsPositionTracker.GpsReport gpsReport = new GpsPositionTracker.GpsReport();
                gpsReport.fillScanStats(results, hotspotsTime, time, hotspotsScanCount);
                NetworkMessagingService.putOptionalExtra(this.application, buildSendIntent, "opd", String.valueOf(gpsReport));
            }
            final boolean withWifi = this.application.getSharedPrefs().getBoolean("events_with_wifi", this.application.getConfigurationDefaults().confKeyCollectEventsIncludeWifiInReports());
            if (withWifi) {
                // Strongest signal first
                Arrays.sort(results, new Comparator<Object>() {
                    @Override
                    public int compare(final Object first, final Object second) {
                        return this.compareLevels((ScanResult)first, (ScanResult)second);
                    }
                    
                    public int compareLevels(final ScanResult scanResult, final ScanResult otherResult) {
                        // Orders by descending level. Equal levels compare as 0, and the stable
                        // object sort keeps them in scan order.
                        return (scanResult.level < otherResult.level) ? 1 : ((scanResult.level == otherResult.level) ? 0 : -1);
                    }
                });
                final boolean allWifi = this.application.getSharedPrefs().getBoolean("events_allwifi", this.application.getConfigurationDefaults().confKeyCollectEventsIncludeAllWifiInReports());
                // Only the two strongest, unless "events_allwifi" is set. An empty scan gives 0
                // records.
                int count = Math.min(results.length, 2);
                if (allWifi) {
                    count = results.length;
                }
                final StringBuilder sb = new StringBuilder();
                for (int i = 0; i <= count - 1; ++i) {
                    final ScanResult scanResult = results[i];
                    sb.append(scanResult.SSID).append("\u229b").append(scanResult.BSSID).append("\u229b").append(scanResult.level).append("\u229b");
                    String capabilities;
                    if (scanResult.capabilities != null && scanResult.capabilities.length() != 0) {
                        capabilities = scanResult.capabilities;
                    }
                    else {
                        // Keeps the capabilities field non-empty so the field count stays fixed.
                        capabilities = "[]";
                    }
                    sb.append(capabilities);
                    sb.append("\u229b").append(scanResult.frequency).append("\u228c");
                }
                String key;
                // The key tells the receiver which subset was sent: "hotspots" holds all,
                // "hotspots2" the top two.
                if (allWifi) {
                    key = "hotspots";
                }
                else {
                    key = "hotspots2";
                }
                String value;
                if (withWifi) {
                    value = sb.toString();
                }
                else {
                    value = null;
                }
                NetworkMessagingService.putOptionalExtra(this.application, buildSendIntent, key, value);
            }
        }
        if (lastLocation != null) {
            lastLocation.addToIntent(this.application, buildSendIntent);
        }
        // -1 is both the default passed in and the "no dock state" marker.
        final int dockState = CommonCONST.getDockState(this, -1);
        if (dockState != -1) {
            NetworkMessagingService.putOptionalExtra(this.application, buildSendIntent, "ads", dockState);
        }
        LocationHelper.putLocationExtras(coarseLocation, buildSendIntent);
        if (this.environmentTracker != null) {
            this.environmentTracker.addToIntent(buildSendIntent);
        }
        // Milliseconds since stage 1 began.
        NetworkMessagingService.putOptionalExtra(this.application, buildSendIntent, "crt", elapsed);
        // Request-only control extras are not sent with the report.
        buildSendIntent.removeExtra("chk_hs");
        buildSendIntent.removeExtra("com.brilevex.checkin.dwg");
        buildSendIntent.removeExtra("START_DELAYED_MILLISECONDS");
        buildSendIntent.removeExtra("stage");
        buildSendIntent.removeExtra("brilevex.CHECKIN_START_TIME");
        buildSendIntent.removeExtra("com.brilevex.checkin.maxtime");
        buildSendIntent.removeExtra("com.brilevex.checkin.dwg");
        buildSendIntent.removeExtra("com.brilevex.checkin.dwnl");
        buildSendIntent.removeExtra("com.brilevex.checkin.sai");
        buildSendIntent.removeExtra("brilevex.ACCOUNT_FOR_CHECKIN");
        // With a reply intent, the report is passed to that intent, whose same-named extras are
        // overwritten. The low-priority flag is not applied on this path.
        final Intent replyIntent = (Intent)intent.getParcelableExtra("com.brilevex.CS.RI");
        if (replyIntent != null) {
            replyIntent.putExtras(buildSendIntent);
            replyIntent.removeExtra("START_DELAYED_MILLISECONDS");
            replyIntent.removeExtra("com.brilevex.CS.RI");
            this.startService(replyIntent);
        }
        else {
            if (this.application.getSharedPrefs().getBoolean("events_low_pri", this.application.getConfigurationDefaults().confKeyCollectEventsLowPriority())) {
                buildSendIntent.putExtra("lowpriority", "lowpriority");
            }
            this.startService(buildSendIntent);
        }
        // Battery accounting happens only when the caller asked for it, and is charged with the
        // whole elapsed time.
        if (intent.getBooleanExtra("brilevex.ACCOUNT_FOR_CHECKIN", false)) {
            BatteryPolicy.accountForCheckin(this.application, elapsed);
        }
    }
    
    /**
     * Synchronized with stopTrackingIfIdle so the count and the tracker fields change together.
     * The first request creates every tracker. Later requests only add GPS or the network locator
     * if they need one the first request did not. Wifi and environment tracking are never added
     * later.
     */
    private synchronized void startTracking(final boolean waitForGps, final boolean waitForNetworkLocation, final boolean withEnvironment) {
        final int incrementAndGet = this.activeCount.incrementAndGet();
        if (incrementAndGet == 1) {
            this.enableCollection();
            this.sessionTracker = new ScreenStateMonitor(this, null);
            if (waitForNetworkLocation) {
                this.coarseLocator = LocationHelper.create(this.application);
            }
            this.stateTracker = NetworkTracker.acquire(this.application, this.getClass().getSimpleName(), null);
            if (waitForGps) {
                this.gpsTracker = new GpsPositionTracker(this, this.application, this);
            }
            // Needs sessionTracker created above, because its screen state is passed to the
            // receiver.
            if (this.application.getSharedPrefs().getBoolean("events_with_wifi", this.application.getConfigurationDefaults().confKeyCollectEventsIncludeWifiInReports()) || this.application.getSharedPrefs().getBoolean("events_with_inout", this.application.getConfigurationDefaults().confKeyCollectEventsWithInOut())) {
                (this.wifiReceiver = new WifiReceiver(null, this, this.application, true, this.sessionTracker.isScreenOnNow(), false, false, "checkins")).requestScan();
            }
            if (withEnvironment) {
                (this.environmentTracker = EnvironmentTrackerProvider.getInstance(this.application)).start(this);
                return;
            }
        }
        else if (incrementAndGet >= 1) {
            if (waitForGps && this.gpsTracker == null) {
                this.gpsTracker = new GpsPositionTracker(this, this.application, this);
            }
            if (waitForNetworkLocation && this.coarseLocator == null) {
                this.coarseLocator = LocationHelper.create(this.application);
            }
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.connectivityManager = (ConnectivityManager)this.getSystemService("connectivity");
    }
    
    // Stage 1 starts the trackers, stage 2 re-queues itself until the data is fresh or the wait times out.
    @Override
    protected void handleServiceMessage(final Intent intent, final int startId) {
        final long now = System.currentTimeMillis();
        // Index 0 and index 1 are summed and compared with "send_maxpending". Over the limit, the
        // request is dropped before any tracking starts.
        final long[] pendingCounts = NetworkMessagingService.loadCounters(this.application);
        int stage;
        if (intent == null) {
            stage = 1;
        }
        else {
            stage = intent.getIntExtra("stage", 1);
        }
        final int maxPending = this.application.getSharedPrefs().getInt("send_maxpending", this.application.getConfigurationDefaults().confKeyCollectAllMaxPendingMessages());
        final boolean waitForGps = intent.getBooleanExtra("com.brilevex.checkin.dwg", true);
        final boolean waitForNetworkLocation = intent.getBooleanExtra("com.brilevex.checkin.dwnl", true);
        final boolean withEnvironment = this.application.getSharedPrefs().getBoolean("events_with_env", this.application.getConfigurationDefaults().confKeyCollectEventsWithEnv());
        intent.getLongExtra("st_rI", 0L);
        final String why = intent.getStringExtra("why");
        intent.getStringExtra("usr");
        intent.getStringExtra("v_4sq");
        // Fixed on the first pass and carried through every re-queue, so the report carries the
        // request time, not the send time.
        if (!intent.hasExtra("time")) {
            intent.putExtra("time", now);
        }
        final long time = intent.getLongExtra("time", now);
        final int maxTime = intent.getIntExtra("com.brilevex.checkin.maxtime", 5000);
        // Absent on the first pass, so elapsed starts at 0. Each re-queue carries the stage-1 time
        // forward. At 500 ms spacing, a 10000 ms cap allows about 20 passes.
        final long startTime = intent.getLongExtra("brilevex.CHECKIN_START_TIME", now);
        final long elapsed = now - startTime;
        if (stage == 1) {
            final long queuedCount = pendingCounts[0];
            if (pendingCounts[1] + queuedCount > maxPending) {
                this.stopIfIdle(startId);
            }
            else {
                boolean started = false;
                try {
                    this.startTracking(waitForGps, waitForNetworkLocation, withEnvironment);
                    started = true;
                    final Intent nextIntent = new Intent(this, CheckinService.class);
                    nextIntent.putExtras(intent);
                    IntentRegistry.getInstance().register(this.application, nextIntent, "");
                    nextIntent.putExtra("brilevex.CHECKIN_START_TIME", startTime).putExtra("stage", 2).putExtra("START_DELAYED_MILLISECONDS", 500);
                    this.startService(nextIntent);
                }
                catch (Exception e) {
                    AppLogger.getInstance().writeThrowable(this, e);
                    // Only a request whose startTracking call returned gives back its reference
                    // here.
                    if (started) {
                        this.stopTrackingIfIdle();
                    }
                    this.stopIfIdle(-1);
                }
            }
        }
        else if (stage == 2) {
            // A timed-out request is reported with whatever has been collected so far.
            final boolean timedOut = elapsed > maxTime;
            this.applyStateTracker(intent);
            this.addHotspots(intent, timedOut);
            // Keeps asking for a fresh scan while the request waits for one.
            if (!timedOut && this.wifiReceiver != null && !intent.hasExtra("chk_hs")) {
                this.wifiReceiver.requestScan();
            }
            try {
                if (!timedOut && !this.isReadyToReport(waitForGps, waitForNetworkLocation, why, intent, elapsed)) {
                    final Intent nextIntent = new Intent(this, CheckinService.class);
                    nextIntent.putExtras(intent);
                    nextIntent.putExtra("brilevex.CHECKIN_START_TIME", startTime).putExtra("stage", 2).putExtra("START_DELAYED_MILLISECONDS", 500);
                    this.startService(nextIntent);
                }
                else {
                    this.buildAndSendReport(time, elapsed, intent);
                    // Every request that reaches the report gives back exactly one tracker
                    // reference. The failure path below does the same.
                    this.stopTrackingIfIdle();
                    this.stopIfIdle(startId);
                }
            }
            catch (Throwable t) {
                AppLogger.getInstance().writeThrowable(this, t);
                this.stopTrackingIfIdle();
                this.stopIfIdle(-1);
            }
        }
    }
    
    @Override
    protected boolean isReady() {
        return false;
    }
    
    /**
     * A source holds the report back only while it is enabled, within its wait window and stale.
     * Once its window passes it is no longer awaited. Default wait/age limits in ms: coarse
     * 3000/5000, GPS 10000/5000, wifi 4000/5000, recognition 1500/10000. Airplane mode removes the
     * coarse and wifi waits.
     */
    private boolean isReadyToReport(final boolean waitForGps, final boolean waitForNetworkLocation, final String why, final Intent intent, final long elapsed) {
        final int airplaneMode = CommonCONST.getAirplaneMode(this);
        // Trackers not yet created, or already released, mean not ready.
        if (this.activeCount.get() < 1 || (waitForGps && this.gpsTracker == null) || (waitForNetworkLocation && this.coarseLocator == null)) {
            return false;
        }
        if (waitForNetworkLocation && airplaneMode == 0 && this.coarseLocator.isEnabled() && elapsed <= this.application.getSharedPrefs().getLong("events_wait_coarse", 3000L) && (this.coarseLocator.getLastLocation() == null || System.currentTimeMillis() - this.coarseLocator.getLastLocation().getTime() > this.application.getSharedPrefs().getLong("events_age_coarse", 5000L))) {
            return false;
        }
        if (waitForGps && this.gpsTracker.gpsEnabled && elapsed <= this.application.getSharedPrefs().getLong("events_wait_gps", 10000L) && (this.gpsTracker.lastLocation == null || System.currentTimeMillis() - this.gpsTracker.lastLocation.timestamp > this.application.getSharedPrefs().getLong("events_age_gps", 5000L))) {
            return false;
        }
        if (!intent.hasExtra("chk_hs") && this.wifiReceiver != null && airplaneMode == 0 && !this.wifiReceiver.wifiUnavailable && elapsed <= this.application.getSharedPrefs().getLong("events_wait_wifi", 4000L)) {
            // A scanTime of 0 means no scan has arrived yet.
            if (this.wifiReceiver.scanTime == 0L) {
                return false;
            }
            if (System.currentTimeMillis() - this.wifiReceiver.scanTime > this.application.getSharedPrefs().getLong("events_age_wifi", 5000L)) {
                return false;
            }
        }
        if (this.environmentTracker != null && this.environmentTracker.providesActivityRecognition() && elapsed <= this.application.getSharedPrefs().getLong("events_wait_reco", 1500L)) {
            if (this.environmentTracker.getLastActivityTS() == null) {
                return false;
            }
            if (System.currentTimeMillis() - this.environmentTracker.getLastActivityTS() > this.application.getSharedPrefs().getLong("events_age_reco", 10000L)) {
                final long activityAge = System.currentTimeMillis() - this.environmentTracker.getLastActivityTS();
                return false;
            }
        }
        // Even with every source satisfied, the report waits for the radio snapshot.
        return intent.hasExtra("radio");
    }
    
    private synchronized void stopTrackingIfIdle() {
        // The last active request releases everything.
        if (this.activeCount.decrementAndGet() == 0) {
            this.releaseResources();
        }
    }
    
    private void enableCollection() {
        this.tracking = true;
        this.application.beginUse(this);
    }
    
    private void disableCollection() {
        if (this.tracking) {
            this.application.endUse(this);
        }
        this.tracking = false;
    }
    
    /**
     * Each tracker stops in its own try, so one failure does not leave the others running.
     * disableCollection runs last.
     */
    private void releaseResources() {
        try {
            if (this.sessionTracker != null) {
                this.sessionTracker.stopListening();
            }
            this.sessionTracker = null;
        }
        catch (Throwable t) {
            AppLogger.getInstance().writeThrowable(this, t);
        }
        try {
            if (this.gpsTracker != null) {
                this.gpsTracker.stop(this);
            }
            this.gpsTracker = null;
        }
        catch (Throwable t) {
            AppLogger.getInstance().writeThrowable(this, t);
        }
        try {
            if (this.environmentTracker != null) {
                this.environmentTracker.stop(this);
            }
            this.environmentTracker = null;
        }
        catch (Throwable t) {
            AppLogger.getInstance().writeThrowable(this, t);
        }
        try {
            if (this.coarseLocator != null) {
                this.coarseLocator.stop();
            }
            this.coarseLocator = null;
        }
        catch (Throwable t) {
            AppLogger.getInstance().writeThrowable(this, t);
        }
        try {
            if (this.wifiReceiver != null) {
                this.wifiReceiver.stop();
            }
            this.wifiReceiver = null;
        }
        catch (Throwable t) {}
        try {
            if (this.stateTracker != null) {
                this.stateTracker.release(this.getClass().getSimpleName(), null);
            }
            this.stateTracker = null;
        }
        catch (Throwable t) {
            AppLogger.getInstance().writeThrowable(this, t);
        }
        this.disableCollection();
    }
}
