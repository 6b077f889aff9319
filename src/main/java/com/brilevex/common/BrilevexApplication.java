/*
 * Acts as the process-wide application object. It holds a lazily created preferences wrapper,
 * reference-counted wake and Wi-Fi locks with held-time accounting, and a use counter that
 * brackets each unit of work. beginUse and endUse pair that counter with the partial wake lock;
 * when the count returns to zero and collection is off, a timer keeps checking whether the process
 * can be killed. Remote configuration is fetched over HTTP and parsed line by line into
 * preferences, and a preference listener turns relevant key changes into broadcasts or schedule
 * rebuilds. Scan, speed and cell-mode flags broadcast locally when they change, a one-permit
 * semaphore serialises speed tests, and subclasses supply defaults, identity and schedules.
 */
package com.brilevex.common;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.brilevex.BaseAsyncTask;
import com.brilevex.coverage.NetworkTypes;
import com.brilevex.coverage.NetworkTypes2;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.pps.PhilippeLocationManager;
import com.brilevex.speed.scan.ScanMode;
import com.brilevex.common.CommonCONST.AppEnvironment;
import telsavan.battery.BatteryPolicy;
import telsavan.common.TestType;
import telsavan.log.AppLogger;
import telsavan.prefs.DatabaseSharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;

/**
 * Base application: wake locks, shared preferences, remote configuration and test state.
 */
@Keep
public abstract class BrilevexApplication extends Application 
{
	/**
	 * Static and shared by every instance of this class; getSharedPrefs creates it on first use
	 * and later calls return the same wrapper.
	 */
	protected static PrefsWrapper sharedPrefsInstance;
	/**
	 * Set in onCreate to the first entry of getSenderIds when that array is non-null, and left
	 * null otherwise.
	 */
	public static String senderId = null;
	public static long lastUpdateCheck = -1;
	public static long lastReportTime = -1;
	/**
	 * When true, the kill timer never kills the process. It only starts NetworkMessagingService
	 * with message type -3, and only when clearMemory is false.
	 */
	public static boolean backgroundServiceMode = false;
    /**
     * Counts activities reported as running UI. onStart runs on the change from 0 to 1 and onStop
     * on the change from 1 to 0; the count is clamped at zero.
     */
    private static int uiRunningCount = 0;
	/**
	 * Outstanding beginUse calls not yet matched by endUse. It is guarded by useMonitor, clamped
	 * at zero, and read by the kill timer task.
	 */
	protected static int activeUseCount = 0;
	@Keep
	public static String REPORT_CRASHES_URL = "http://crashes.vendor.example/crashes.php";

	public boolean enabledFlag = true;
    /**
     * Keys are compared through keyFor, so outside PROD only the environment-suffixed key matches.
     * A change to send_fields reloads the field filter, and the three scenario keys rebuild the
     * test schedule. The collection and pairing keys only trigger a package-scoped
     * com.brilevex.SRCC broadcast that carries the changed key.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        private String keyFor(String key) {
            // Outside PROD the environment's string form is appended to the key, so "send_fields"
            // becomes "send_fields" followed by that environment name; in PROD the key is used
            // unchanged.
            return CommonCONST.getEnvironment(BrilevexApplication.this) != AppEnvironment.PROD ? key + CommonCONST.getEnvironment(
                BrilevexApplication.this) : key;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
            if (keyFor("send_fields").equals(str)) {
                BrilevexApplication.this.loadSendFields();
            }
            if (keyFor("perf_scenario").equals(str) || keyFor("perf_extended_scenario").equals(
                str) || keyFor("perf_passive_scenario").equals(str)) {
                BrilevexApplication.this.rebuildPerformanceSchedule();
            }
            if (keyFor("daytimeranges_passive").equals(str)) {
                // Dropping the cache makes the next getDaytimeRanges call parse the new value;
                // receivers are told which key changed.
                BrilevexApplication.this.daytimeRangeCache = null;
                BrilevexApplication.this.sendBroadcast(
                    new Intent("com.brilevex.SRCC").setPackage(
                        BrilevexApplication.this.getPackageName()).putExtra("key", str));
            }
            // Both pairing keys are built from PairingKind tags. A change to any key in this group
            // changes no local state and only rebroadcasts the key.
            if (keyFor("allow_scans").equals(str) || keyFor("allow_auto_scan").equals(str) || keyFor(
                "allow_auto_scan_on_wake").equals(str) || keyFor("max_drainage_passive").equals(
                str) || keyFor("max_drainage_combined").equals(str) || keyFor(
                "consolidated_collect").equals(str) || keyFor("events_collect").equals(
                str) || keyFor("max_drainage_events").equals(str) || keyFor("events_report").equals(
                str) || keyFor("allow_drops").equals(str) || keyFor("allow_allcalls").equals(
                str) || keyFor("auto_scan_period").equals(str) || keyFor(
                "auto_scan_period_high").equals(str) || keyFor("pair_allowed").equals(
                str) || keyFor("p_pair_" + PairingKind.CAMPAIGN_FLEET.tag).equals(
                str) || keyFor("p_pair_" + PairingKind.OUT_OF_BAND_PUSHES.tag).equals(str)) {
                BrilevexApplication.this.sendBroadcast(
                    new Intent("com.brilevex.SRCC").setPackage(
                        BrilevexApplication.this.getPackageName()).putExtra("key", str));
            }
        }
    };
	@Keep
	public String version = null;
	/**
	 * Set in onCreate; endUseInternal measures uptime from it when it logs the share of time spent
	 * in active use.
	 */
	private long startTs;
	/**
	 * While use is active this holds minus the start time, so adding the current time on release
	 * gives the elapsed span; a start at 1000 and an end at 1600 give -1000 + 1600 = 600 ms.
	 */
	private long activeTimeAccum;
	/**
	 * Sum of every completed active span, in milliseconds.
	 */
	private long totalActiveTime;
	/**
	 * Loaded in onCreate; getMemoryBudget refreshes its capacity from preferences on each call.
	 */
	private BssidMemory memoryBudget;
    private Boolean cachedFlag;
    public int currentNetworkType = -1;
    public Set<Integer> allowedTypes = new HashSet<>();
    public Set<Integer> blockedTypes = new HashSet<>();
    public int testCount = 0;
    public int counterV = 0;
    public int positionCount = 0;
    public SerializableRecord perfConfig;
    public STOP_REASON stopReason;
    public int retryCount;
    public int sampleCount;
    @Keep
    public boolean backOffAutoRestartScan = false;
    public boolean wifiFlag = false;
    public long[] timestampHistory;
    public int itemCount = 0;
    public BoundedBlockingQueue<ThroughputResult>[] measurementBuckets;
    public int cellCount;
    public int batchSize;
    public int networkTypeCode;
    public long wifiTotal;
    public String cachedCarrier;
    public long lastSampleTs;
    public boolean stopFlag = false;
    public int remainingCount = 0;
    public String lastNetworkType;
    public int sampleSize;
    public int maxRetries;
    public Long cachedTimestamp;
    public String cachedOperator;
    public ThroughputResult[] testResults;
    public ThroughputResult currentMeasurement;
    protected boolean reportingEnabled;
    public long cellTotal;
    /**
     * Uses the same minus-start scheme as activeTimeAccum, but each new first hold overwrites it.
     * After the final release it therefore holds only the last held span, not a running total.
     */
    private long partialWakeTotal;
    public long lastLocationTs;
    public String cachedRegion;
    public long totalScanMs;
    public long totalSpeedMs;
    private long dimHeldTotal = 0;
    /**
     * null means every field may be sent; otherwise only the names listed in send_fields are sent.
     */
    private Set<String> sendFieldNames = null;
    private WifiManager.WifiLock wifiScanLock;
    private long wifiHeldTotal = 0;
    /**
     * Each lock count has its own monitor. useMonitor guards both the use counter and the partial
     * wake count, and Java monitors are reentrant, so beginUse can call acquirePartialWakeLock
     * while it already holds this monitor.
     */
    private Object wifiLockMonitor = new Object();
    private Object dimMonitor = new Object();
    private int dimLockCount = 0;
    private int wifiLockCount = 0;
    private int partialWakeCount = 0;
    private Object useMonitor = new Object();
    private PowerManager.WakeLock partialWakeLock;
    private PowerManager.WakeLock dimWakeLock;
    private long scanStartTs;
    private CollectTrigger whyStarted;
    private boolean launchedByUser;
    /**
     * A single permit, so at most one caller holds the speed-test lock at a time. The owner name
     * and acquisition time beside it are recorded for logging only.
     */
    private Semaphore speedLock = new Semaphore(1);
    /**
     * Also reset by releaseLock, so after a release it holds the release time rather than the
     * acquisition time.
     */
    private long lockAcquiredAt = 0;
    private String currentLockName = null;
    private boolean scanRunning = false;
    public long startedAt = -1;
    public long stoppedAt = -1;
    public boolean oobRunning = false;
    @Keep
    protected List<ThroughputTest> localExtendedPerformanceTestSchedule = new ArrayList();
    @Keep
    protected List<ThroughputTest> localPerformanceTestSchedule = new ArrayList();
    protected List<ThroughputTest> fullSchedule = new ArrayList();
    private boolean speedRunning = false;
    /**
     * -1 means no current test; it is reset to -1 whenever speed or cell mode stops.
     */
    private int currentTestIndex = -1;
    private boolean cellModeRunning = false;
    /**
     * Only the most recently created timer's task acts; tasks from an older timer find that this
     * field has moved on and do nothing.
     */
    private Timer killTimer = null;
    /**
     * Computed on the first getDomainForApis call and reused afterwards.
     */
    private String apiDomain = null;
    private ServiceState serviceState = null;
    /**
     * Stores every ServiceState update. It is registered in onStart and unregistered in onStop,
     * and both of those reset serviceState to null.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() { 
        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            BrilevexApplication.this.serviceState = serviceState;
        }
    };
    /**
     * Re-entry guard for updateConfigurationRemotely; it is read once without the lock as a fast
     * path and again inside it.
     */
    private boolean updatingConfig = false;
    /**
     * Counts changes of activeUseCount from 0 to 1.
     */
    private int activeSessionCount = 0;
    /**
     * Assigned in onCreate; the state setters and rebuildPerformanceSchedule broadcast through it.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    public BrilevexApplication()
    {
    }

	public BssidMemory getMemoryBudget() {
        // Capacity comes from "perf_passive_b_mem_s", falling back to the defaults' retry limit
        // index. memoryBudget is only assigned in onCreate, so this must run after it.
        this.memoryBudget.setCapacity(this.getSharedPrefs().getInt("perf_passive_b_mem_s", this.getConfigurationDefaults().getRetryLimitIndex()));
        return this.memoryBudget;
    }

	/**
	 * Cloud messaging sender ids. Applications outside the com.brilevex packages must override this method.
	 */
    @Keep
    public String[] getSenderIds()
    {
    	// A package whose name does not start with com.brilevex fails with RuntimeException unless
    	// this method is overridden. Otherwise the result is getSenderIdOverrides, which returns
    	// null by default, so onCreate leaves senderId null.
    	String base = null;
		try 
		{
			base = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).packageName;
			if (!base.startsWith("com.brilevex"))
				throw new RuntimeException("You must override BrilevexApplication.getSenderId() to provide your own Google Cloud Messaging Sender id");
		}
		catch (PackageManager.NameNotFoundException e) 
		{
		   throw new RuntimeException("Unable to determine package name, is this a standard Android device ??");
		}
		return getSenderIdOverrides();
    }
    
    /**
     * Hook for subclasses; null means no sender id.
     */
    protected String[] getSenderIdOverrides()
    {
    	return null;
    }
    
	public boolean getMetaBoolean(String key, boolean defaultValue) 
	{
		// Reads from the application meta-data in the manifest. A missing bundle, a missing key or
		// any thrown error gives defaultValue, and errors are logged.
		boolean metaFlag = defaultValue;
		try 
		{
			ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
		    Bundle metaData = ai.metaData;
		    if (metaData != null)
		    	metaFlag = metaData.getBoolean(key, defaultValue);
		}
		catch (Throwable ex)
		{
			AppLogger.getInstance().writeThrowable(this, ex);
		}
		return metaFlag;
	}


	/**
	 * Fetches the remote configuration, fetching again while the server moves it to a new URL.
	 * 
	 * @param error an error to report to the server, or null
	 * @return the result of the last fetch, or null when configuration updates are disabled
	 */
	@Keep
	public String updateConfigurationRemotely(String error, boolean userStarted) {
		// Returns null when updates are disabled and "UNCHANGED" when an update is already in
		// progress; otherwise it returns the last fetchRemoteConfig result.
		if (!this.isConfigUpdateEnabled()) {
			return null;
		}
		if (this.updatingConfig)
	    {
			return "UNCHANGED";
	    }
	    else
	    {
	    	// The whole fetch runs while holding the instance monitor. A second thread that passed
	    	// the unlocked check waits here, and because the flag is cleared before the monitor is
	    	// released, that thread then runs its own fetch. getSharedPrefs locks the same monitor
	    	// when it first creates the wrapper.
	    	synchronized (this) 
	    	{
	    		if (this.updatingConfig)
	    		{
	    			return "UNCHANGED";
	    		}
	    		this.updatingConfig = true;
	    		String result = null;
	    		try
	    		{
	    			// Fetches repeatedly while there is no result yet or the server moved the
	    			// config URL. For example, a first pass returning "NEW_CONFIG_URL" followed by
	    			// a pass returning "OK" ends the loop with "OK".
	    			while (result == null || "NEW_CONFIG_URL".equals(result))
	    			{	
						AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", result);
						result = this.fetchRemoteConfig(error, userStarted);
	    			}
	    			return result;
	    		}
	    		finally
	    		{
	    			// Cleared in finally so an exception during the fetch cannot leave every later
	    			// call returning "UNCHANGED".
	    			this.updatingConfig = false;
	    		}
	    	}
	    }
	}

    /**
     * Builds a GET request from identity, operator, device and preference values and records the
     * request time under "rcct". On a 200 response it feeds the body, line by line, to
     * PrefsConfigLoader with the force flag. Thrown errors become "ERROR : " plus the exception,
     * and status codes other than 200 and 304 leave "UNKNOWN ERROR".
     */
    private String fetchRemoteConfig(String error, boolean force) {
        long ts = getSharedPrefs().getLong("rcct", 0);
        String hash = getSharedPrefs().getString("conf_hash", null);
        String reportedHash = getSharedPrefs().getString("conf_hash_E", null);
        // When "conf_hash" equals "conf_hash_E", no request is made at all.
        if (reportedHash != null && hash != null && hash.equals(reportedHash)) {
            return "UNCHANGED";
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService("connectivity");
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // Returns before beginUse, so no wake lock is taken when there is no active network.
        if (connectivityManager.getActiveNetworkInfo() == null) {
            return "NO NETWORK";
        }
        String phoneId = CommonCONST.getAnonymousPhoneId(this);
        // Paired with endUse in the finally block, so the partial wake lock is held for the whole
        // request; that endUse may also schedule the kill check.
        beginUse(this);
        String result = "UNKNOWN ERROR";
        DefaultHttpClient defaultHttpClient = null;
        try {
            BasicHttpParams basicHttpParams = new BasicHttpParams();
            // Connect and read timeouts are both 5 seconds.
            HttpConnectionParams.setConnectionTimeout(basicHttpParams, 5000);
            HttpConnectionParams.setSoTimeout(basicHttpParams, 5000);
            defaultHttpClient = new DefaultHttpClient(basicHttpParams);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            PhilippeLocationManager.getLastKnownNetworkLocation(this);
            // The hash from before the fetch; it is sent as "lkh" and compared afterwards with the
            // hash the loader stored.
            String string = getSharedPrefs().getString("conf_hash", null);
            String configUrl = buildConfigUrl();
            // "dummy" carries the current time, so no two request URLs are identical. "rcct"
            // carries the time of the previous request, or 0 before the first one.
            String str = String.format("%s?%s=and-%s&from=%s&%s=%s&version=%s&dummy=%d&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s&%s=%s",
                configUrl, "id", phoneId, getFrom(), "rcct", Long.valueOf(ts), this.version,
                Long.valueOf(System.currentTimeMillis()), "hmccmnc", telephonyManager.getSimOperator(),
                "mccmnc", telephonyManager.getNetworkOperator(), "pm", URLEncoder.encode(Build.DEVICE),
                "pd", URLEncoder.encode(Build.DISPLAY), "pl", Integer.valueOf(Build.VERSION.SDK_INT),
                "lkh", string, "prefs.scan_wifi",
                String.valueOf(getSharedPrefs().getBoolean("allow_wifi_scan",
                    getConfigurationDefaults().confKeyCollectIntensiveAllowCollectWifi())), "prefs.scan",
                String.valueOf(getSharedPrefs().getBoolean("allow_auto_scan",
                    getConfigurationDefaults().confKeyCollectIntensivePassiveAllowed())), "c_i",
                getSharedPrefs().getString("c_i", null));
            // Device identifiers are added only when anonymous-id mode is off. The subscriber id
            // and line number additionally require usesAnonymousOrImei to be false.
            if (!CommonCONST.usesAnonymousId(this) && telephonyManager != null) {
                String deviceId = telephonyManager.getDeviceId();
                String subscriberId = telephonyManager.getSubscriberId();
                String formatNumber = telephonyManager.getLine1Number() != null ? PhoneNumberUtils.formatNumber(
                    telephonyManager.getLine1Number()) : null;
                if (deviceId != null) {
                    str = str + "&tdi=" + deviceId;
                }
                if (!CommonCONST.usesAnonymousOrImei(this)) {
                    if (subscriberId != null) {
                        str = str + "&tsi=" + subscriberId;
                    }
                    if (formatNumber != null) {
                        str = str + "&tdm=" + formatNumber;
                    }
                }
            }
            if (error != null) {
                str = str + "&error=" + URLEncoder.encode(error);
            }
            AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", str);
            HttpGet httpGet = new HttpGet(str);
            // Stored before the request runs, so the time is recorded even when the request then
            // fails.
            getSharedPrefs().edit().putLong("rcct", System.currentTimeMillis()).commit();
            HttpResponse execute = defaultHttpClient.execute(httpGet);
            // A 304 response counts as "OK" without reading a body.
            if (execute.getStatusLine().getStatusCode() == 304) {
                result = "OK";
            } else if (execute.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = execute.getEntity();
                if (entity != null) {
                    entity.writeTo(byteArrayOutputStream);
                }
                String trim = byteArrayOutputStream.toString().trim();
                // Any body other than this exact text is treated as configuration; markUpdated
                // runs after the last line has been parsed.
                if (!"[ \"OK\" ]".equals(trim)) {
                    Scanner scanner = new Scanner(trim);
                    scanner.useDelimiter("\\n");
                    PrefsConfigLoader prefsConfigLoader = new PrefsConfigLoader(this, force);
                    while (scanner.hasNextLine()) {
                        prefsConfigLoader.parseLine(scanner.nextLine());
                    }
                    prefsConfigLoader.markUpdated();
                    scanner.close();
                    String string2 = getSharedPrefs().getString("conf_hash", null);
                    // Priority order: a changed config URL wins, then a missing previous hash
                    // gives "OK", then an unchanged hash gives "UNCHANGED", and anything else
                    // gives "OK". For example, "a" before and "a" after gives "UNCHANGED", while
                    // "a" before and "b" after gives "OK".
                    if (!configUrl.equals(buildConfigUrl())) {
                        result = "NEW_CONFIG_URL";
                    } else if (string == null) {
                        result = "OK";
                    } else {
                        result = string2 == null ? "OK" : string2.equals(string) ? "UNCHANGED" : "OK";
                    }
                } else {
                    result = "OK";
                }
            }
        } catch (Throwable th) {
            AppLogger.getInstance().writeThrowable(this, th);
            result = "ERROR : " + th;
        } finally {
            // Shuts down the client's connections whether the request succeeded or threw.
            if (defaultHttpClient != null) {
                defaultHttpClient.getConnectionManager().shutdown();
            }
            endUse(this);
        }
        return result;
    }

    /**
     * Subclasses can return false to make updateConfigurationRemotely do nothing and return null.
     */
    public boolean isConfigUpdateEnabled()
    {
    	return true;
    }

	@Keep
	@Override
	public void onCreate()
	{
		// Logging is initialised first so that failures later in this method can be written.
		AppLogger.init(this);

		try 
		{
			// A lookup failure is written into version itself, so version is non-null after this
			// point; ensureInitialized relies on that.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			version = "ERROR_GETTING_VERSION-" + e.getMessage();
		}
		// Loaded before the listener is registered. If no earlier call did so, getSharedPrefs
		// creates the shared wrapper here.
		memoryBudget = BssidMemory.load(getSharedPrefs(), getConfigurationDefaults());
        getSharedPrefs().registerOnSharedPreferenceChangeListener(prefsListener);
        loadSendFields();
        startTs = System.currentTimeMillis();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        try
        {
        	// Force AsyncTask to be loaded early
	        Class.forName("android.os.AsyncTask");
        }
        catch (ClassNotFoundException e)
        {
    		AppLogger.getInstance().writeThrowable(this, e);
        }
        // getSenderIds is called twice when it returns non-null. For a package outside
        // com.brilevex without an override it throws here, before super.onCreate runs.
        if (getSenderIds() != null)
			senderId = getSenderIds()[0];
		super.onCreate();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (pm != null)
		{
			// Both wake locks are reference counted, so each acquire needs its own release before
			// the system lets go. The count fields in this class mirror those counts for time
			// accounting.
			dimWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP, getClass().getSimpleName() + ":DIM+WAKEUP");
			dimWakeLock.setReferenceCounted(true);
			partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName() + ":PARTIAL");
			partialWakeLock.setReferenceCounted(true);
		}
		WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (wm != null)
		{
			// Scan-only Wi-Fi lock, also reference counted.
			wifiScanLock = wm.createWifiLock(WifiManager.WIFI_MODE_SCAN_ONLY, this + ":SCAN_ONLY");
			wifiScanLock.setReferenceCounted(true);
		}
		// Clears all three schedule lists and refills them through the subclass hook.
		this.setupTestSchedule();
		this.sendBroadcast(new Intent("com.brilevex.EDW"));
		String previousConfigVersion = getSharedPrefs().getString("SA.lrsv", null);
		if (!"3.9.6.3ga".equals(previousConfigVersion))
		{
			if (previousConfigVersion != null)
				onConfigVersionChanged(previousConfigVersion);
			getSharedPrefs().edit().putString("SA.lrsv", "3.9.6.3ga").commit();
		}
		// The same scheme for the app version: runUpgradeTasks runs only on a change from a known
		// earlier value, then "SA.lrv" is updated.
		String previousVersion = getSharedPrefs().getString("SA.lrv", null);
		if (!version.equals(previousVersion))
		{
			if (previousVersion != null)
				runUpgradeTasks(previousVersion);
			getSharedPrefs().edit().putString("SA.lrv", version).commit();
		}
	}
	
	protected void onConfigVersionChanged(String previousConfigVersion)
	{
		// String.compareTo compares lexicographically. A previous value of "3.7.0" gives a
		// positive result and resets the battery policy, while "3.9.0" gives a negative one and
		// keeps it.
		if ("3.8.bb2".compareTo(previousConfigVersion) > 0)
		{
			BatteryPolicy.resetPolicy(this);
		}
	}

	protected void runUpgradeTasks(String previousVersion)
	{
		// Refetches configuration off the calling thread and reports "UPGRADE" as the error
		// parameter.
		new BaseAsyncTask<Void, Object, Void>()
		{
			@Override
			protected Void doInBackground(Void... params) {
				super.doInBackground(params);
				updateConfigurationRemotely("UPGRADE", false);
				return null;
			}
			
		}.execute();
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			// "lkhm" is written from the SIM operator only when it has never been set and the
			// operator is non-empty.
			if (getSharedPrefs().getString("lkhm", null) == null)
			{				
				String operator = tm.getSimOperator();
				if (operator != null && !"".equals(operator))
				{
					if (!operator.equals(getSharedPrefs().getString("lkhm", null))) {
						getSharedPrefs().edit().putString("lkhm", operator).commit();
					}
				}
			}
		}
		// Both battery policy timestamps are initialised only while they still read 0.
		if (BatteryPolicy.getFirstCheckTimestamp(this) == 0) {
            BatteryPolicy.initFirstCheckTimestamp(this);
        }
		if (BatteryPolicy.getSecondCheckTimestamp(this) == 0) {
            BatteryPolicy.initSecondCheckTimestamp(this);
        }
	}
	
	@Keep
	public PrefsWrapper getSharedPrefs()
	{
	    // Double-checked lazy creation on the instance monitor, using the environment current at
	    // first call. Every later call, from any instance, returns the same wrapper.
	    if (sharedPrefsInstance == null)
	    {
		    synchronized (this) 
		    {
				if (sharedPrefsInstance == null)
				{
					sharedPrefsInstance = new PrefsWrapper(DatabaseSharedPreferences.get(this), CommonCONST.getEnvironment(this), null);
				}
		    }
	    }
	    return sharedPrefsInstance;
	}
	

	/**
	 * Builds the speed test schedule. Empty by default.
	 */
    @Keep
    protected void buildSpeedTestSchedule()
	{
		
	}

	public boolean rebuildPerformanceSchedule() {
	    // Unlike setupTestSchedule, this does not clear the lists before calling the hook.
	    // Afterwards it notifies local receivers with ACTION_PERFORMANCE_SCHEDULE_REBUILT, and it
	    // always returns true.
	    buildSpeedTestSchedule();
	    localBroadcastManager.sendBroadcast(
	        new Intent(this, getClass()).setAction("ACTION_PERFORMANCE_SCHEDULE_REBUILT"));
	    return true;
	}

	public void acquireWifiLock(Object tag)
	{
		// The tag is ignored. Every call adds one hold, and the first hold stores minus the
		// current time so the final release can add the time and get the held span; acquired at
		// 10000 and last released at 13000 gives 3000.
		synchronized (wifiLockMonitor) {
			if (wifiScanLock != null)
    		{
				wifiScanLock.acquire();
				wifiLockCount++;
				if (wifiLockCount == 1)
				{
					wifiHeldTotal = -System.currentTimeMillis();
					AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "wifi");
				}
    		}
		}
	}

    public void acquirePartialWakeLock(Object tag)
    {
    	// Same counting scheme as the Wi-Fi lock, under useMonitor.
    	synchronized (useMonitor) {
    		if (partialWakeLock != null)
    		{
    			partialWakeLock.acquire();
    			partialWakeCount++;
    			if (partialWakeCount == 1)
    			{
    			    partialWakeTotal = -System.currentTimeMillis();
    			    AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "partialwake");
    			}
    		}
		}
    }

    public void acquireDimWakeLock(Object tag)
    {
    	// Same counting scheme, under dimMonitor.
    	synchronized (dimMonitor) {
    		if (dimWakeLock != null)
    		{
    			dimWakeLock.acquire();
    			dimLockCount++;
    			if (dimLockCount == 1)
    			{
    			    dimHeldTotal = -System.currentTimeMillis();
    			    AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "dimlock");
    			}
    		}
		}
    }

    public void releasePartialWakeLock(Object tag)
    {
    	// Releases one hold. A count below zero is logged and clamped to 0, and reaching zero
    	// completes the held-time span. If the release throws, the counter is logged and reset to
    	// 0 without completing the span.
    	synchronized (useMonitor) {
    		if (partialWakeLock != null)
    		try 
    		{
	    		partialWakeLock.release();
	    		partialWakeCount--;
	    		if (partialWakeCount < 0)
	    		{
	    			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "partialwake", partialWakeCount);
	    			partialWakeCount = 0;
	    		}
	    		if (partialWakeCount == 0)
	    		{
	    		    partialWakeTotal += System.currentTimeMillis();
	    		    AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "partialwake", partialWakeTotal);
	    		}
    		}
    		catch (RuntimeException e)
    		{
    			// Release failed: log it and reset the counter
    			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "partialwake", partialWakeCount, e.getMessage());
				partialWakeCount = 0;
				AppLogger.getInstance().writeThrowable(this, e);
    		}
    		finally
    		{
    			if (partialWakeCount == 0 && partialWakeLock.isHeld())
    			{
    			}
    		}
		}
    }

    public void releaseDimWakeLock(Object tag)
    {
    	// Same release and clamping rules as the partial wake lock, under dimMonitor.
    	synchronized (dimMonitor) {
    		if (dimWakeLock != null)
    		try 
    		{
	    		dimWakeLock.release();
	    		dimLockCount--;
	    		if (dimLockCount < 0)
	    		{
	    			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "dim", dimLockCount);
	    			dimLockCount = 0;
	    		}
	    		if (dimLockCount == 0)
	    		{
	    		    dimHeldTotal += System.currentTimeMillis();
	    		    AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "dim", dimHeldTotal);
	    		}
    		}
    		catch (RuntimeException e)
    		{
    			// Release failed: log it and reset the counter
    			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "dim", dimLockCount, e.getMessage());
				dimLockCount = 0;
				AppLogger.getInstance().writeThrowable(this, e);
    		}
    		finally
    		{
    			if (dimLockCount == 0 && dimWakeLock.isHeld())
    			{
    			}
    		}
		}
    }

    public void releaseWifiLock(Object tag)
    {
    	// Same release and clamping rules, under wifiLockMonitor.
    	synchronized (wifiLockMonitor) {
    		if (wifiScanLock != null)
    		try 
    		{
	    		wifiScanLock.release();
	    		wifiLockCount--;
	    		if (wifiLockCount < 0)
	    		{
	    			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "wifi", wifiLockCount);
	    			wifiLockCount = 0;
	    		}
	    		if (wifiLockCount == 0)
	    		{
	    		    wifiHeldTotal += System.currentTimeMillis();
	    		    AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "wifi", wifiHeldTotal);
	    		}
    		}
    		catch (RuntimeException e)
    		{
    			// Release failed: log it and reset the counter
    			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "wifi", wifiLockCount, e.getMessage());
    			wifiLockCount = 0;
				AppLogger.getInstance().writeThrowable(this, e);
    		}
    		finally
    		{
    			if (wifiLockCount == 0 && wifiScanLock.isHeld())
    			{
    			}
    		}
		}
    }
    
    public long timeSincePhoneCallEnd()
    {
    	// With no recorded call end the stored default is 0, so the result is the current epoch
    	// time in milliseconds.
    	return System.currentTimeMillis() - getSharedPrefs().getLong("LAST_PHONE_CALL_END_TS", 0);
    }
    
    public void markPhoneCallEnded()
    {
    	// The timestamp and the cleared in-progress flag are written in one commit, so both change
    	// together.
    	SharedPreferences.Editor editor = getSharedPrefs().edit();
    	editor.putLong("LAST_PHONE_CALL_END_TS", System.currentTimeMillis());
    	editor.putBoolean("PHONE_CALL_IN_PROGRESS", false);
    	editor.commit();
    }
    
    public boolean isPhoneCallInProgress()
    {
    	return getSharedPrefs().getBoolean("PHONE_CALL_IN_PROGRESS", false);
    }
    
    public void markPhoneCallStarted()
    {
    	SharedPreferences.Editor editor = getSharedPrefs().edit();
    	editor.putBoolean("PHONE_CALL_IN_PROGRESS", true);
    	editor.commit();
    }

	
	public ServiceState getServiceState() 
	{
		// null until the first callback after listening starts, and again after onStop.
		return serviceState;
	}
	
	@Keep
	protected void onStart(Activity activity)
	{
		// Runs when the first UI registers. It clears stopFlag, restarts service-state listening
		// (dropping the old state) and calls the onForeground hook.
		stopFlag = false;
		listenServiceState();
		onForeground();
	}
	
	private void listenServiceState() 
	{
		serviceState = null;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
		   tm.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
	}

	@Keep
	protected void onStop()
	{
		// Runs when the last UI unregisters.
		stopListeningServiceState();
	}

	private void stopListeningServiceState() {
		serviceState = null;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null)
			tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

    public String getCustomTag()
	{
		return null;
	}
	
	public boolean isBuildFlagOn()
	{
		return true;
	}
	
    

    public void setScanRunning(boolean value)
    {
    	// Broadcasts com.brilevex.asssc with the new value under com.brilevex.v, but only on a
    	// real change; setting the same value twice sends one broadcast.
    	boolean oldValue = scanRunning;
		this.scanRunning = value;
    	if (oldValue != value)
    	{
    		localBroadcastManager.sendBroadcast(
	    		new Intent(this, BrilevexApplication.class)
	    		.setAction("com.brilevex.asssc")
	    		.putExtra("com.brilevex.v", value));
    	}
	}
    
    @Keep
    public long getScanStartTS()
    {
    	return scanStartTs;
    }
    
    @Keep
    public boolean isScanRunning() 
    {
		return scanRunning;
	}
    
    @Keep 
    public CollectTrigger getWhyStarted()
    {
    	return whyStarted;
    }
    
    public void setWhyStarted(CollectTrigger whyStarted) 
    {
		// scanStartTs changes only for BACKGROUND triggers; for other triggers getScanStartTS
		// keeps returning the previous value.
		this.whyStarted = whyStarted;
		if (this.whyStarted == CollectTrigger.BACKGROUND)
		{
			this.scanStartTs = System.currentTimeMillis();
		}
	}

	public void setStopOnUnplugged(boolean stopOnUnplugged) 
	{
		// Stored under the name launchedByUser, which isLaunchedByUser returns.
		this.launchedByUser = stopOnUnplugged;
	}
	
	public boolean isLaunchedByUser() 
	{
		return launchedByUser;
	}

	/** 
	 * Tries to acquire the speed test lock, waiting at most timeoutMs (Long.MAX_VALUE waits without limit).
	 * @param lockName - the name recorded as the lock owner
	 * @param timeoutMs
	 * @return true if the lock was acquired
	 */
	public boolean tryAcquireLock(final String lockName, long timeoutMs)
	{
        // prevOwner is captured before the attempt for the log. start holds minus the start time,
        // so start plus the current time is the wait in milliseconds.
        String prevOwner = currentLockName;
        long start = -System.currentTimeMillis();
        boolean success = false;
        // Long.MAX_VALUE means wait without a limit. An interrupt leaves success false and is only
        // logged.
        if (timeoutMs == Long.MAX_VALUE)
        {
            try
            {
                speedLock.acquire();
                success = true;
            }
            catch (InterruptedException e) 
            {
            	AppLogger.getInstance().writeThrowable(this, e);
            }
            if (success)
            	currentLockName = lockName;
        }
        else
        {
            try
            {
                // Any other value waits at most timeoutMs; a value of 0 makes a single attempt
                // without waiting.
                success = speedLock.tryAcquire(timeoutMs, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
            	AppLogger.getInstance().writeThrowable(this, e);
            }
            if (success)
            	currentLockName = lockName;
        }
        if (success)
            lockAcquiredAt = System.currentTimeMillis();
        AppLogger
                .getInstance().writeAppLog("APP_LOG_DISABLED", lockName, timeoutMs, success, prevOwner, start + System.currentTimeMillis());
        return success;
	}
	
	public void releaseLock(String lockName)
	{
        AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", lockName);
        // Releases a permit whatever name is given; a name that differs from the recorded owner is
        // only logged, together with how long the lock was held.
        if (!lockName.equals(currentLockName))
        {
            AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", lockName, currentLockName, System.currentTimeMillis() - lockAcquiredAt);
        }
		lockAcquiredAt = System.currentTimeMillis();
		currentLockName = null;
		speedLock.release();
        
	}
	
	public boolean isLockAvailable(String clientId)
	{
		// Reflects the permit count at this moment only; another thread can take the permit before
		// the caller acts on the answer.
		boolean success = speedLock.availablePermits() > 0;

		AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", clientId, success, System.currentTimeMillis() - lockAcquiredAt, currentLockName);
		return success;
	}
	
	@Keep
	public boolean isSpeedRunning()
	{
		return speedRunning;
	}
	
	public int getCurrentTestIndex()
	{
		return currentTestIndex;
	}
	
	public void setCurrentTestIndex(int currentTestIndex)
	{
		this.currentTestIndex = currentTestIndex;
	}
	
	public ThroughputTest getScheduledTest(boolean extended, int index)
	{
		// -1 and any index at or past the list size give null instead of an exception. With three
		// tests, index 3 gives null and index 2 gives the last test.
		return index == -1 || index >= getTestList(extended).size() ? null : getTestList(extended).get(index);
	}

	public void setSpeedRunning(boolean value)
	{
		boolean oldValue = speedRunning;
		this.speedRunning = value;
		// Broadcasts com.brilevex.assc only on a real change; stopping also resets
		// currentTestIndex to -1.
		if (oldValue != value)
    	{
    		localBroadcastManager.sendBroadcast(
	    		new Intent(this, BrilevexApplication.class)
	    		.setAction("com.brilevex.assc")
	    		.putExtra("com.brilevex.v", value));
			if (!value)
				setCurrentTestIndex(-1);
    	}
	}

	@Keep
	public boolean isCellModeOfOperationRunning()
	{
		return cellModeRunning;
	}

	public void setCellModeOfOperationRunning(boolean value)
	{
		boolean oldValue = cellModeRunning;
		this.cellModeRunning = value;
		// Uses the same action, com.brilevex.assc, as setSpeedRunning, so receivers cannot tell
		// the two flags apart by action alone; stopping also resets the test index.
		if (oldValue != value)
    	{
    		localBroadcastManager.sendBroadcast(
	    		new Intent(this, BrilevexApplication.class)
	    		.setAction("com.brilevex.assc")
	    		.putExtra("com.brilevex.v", value));
			if (!value)
				setCurrentTestIndex(-1);
    	}
	}

	@Keep
	public void setupApplicationProfile(Context context)
	{
	}
	
	@Keep
    public boolean isDataCollectionAllowed()
    {
    	// Returns the preference value, falling back to the configuration default when the key is
    	// absent. The three getters below follow the same pattern for their own keys.
    	return getSharedPrefs().getBoolean("allow_scans", getConfigurationDefaults().confKeyCollectAnyAllowed());
    }

    @Keep
    public boolean isPortalPairingAllowed() {
        return getSharedPrefs().getBoolean("pair_allowed",
            getConfigurationDefaults().confKeyPortalPairAllowed());
    }

    @Keep
    public boolean getArePassiveScansAllowed() {
        return getSharedPrefs().getBoolean("allow_auto_scan",
            getConfigurationDefaults().confKeyCollectIntensivePassiveAllowed());
    }

    @Keep
    public boolean getAreEventsAllowed() {
        return getSharedPrefs().getBoolean("events_collect",
            getConfigurationDefaults().confKeyCollectEventsAllowed());
    }

	@Keep
	public void setDataCollectionAllowed(boolean value)
	{
		// Writes the value and broadcasts com.brilevex.DCAC only when it differs from the current
		// effective value, which may come from the default.
		if (value != isDataCollectionAllowed())
		{
			getSharedPrefs().edit().putBoolean("allow_scans", value).commit();
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "allow_scans", value);
			this.sendBroadcast(new Intent("com.brilevex.DCAC")
	    		.setPackage(getPackageName()));
		}
	}

    @Keep
    public void setPortalPairingAllowed(boolean value) {
        // Writes unconditionally and logs; unlike setDataCollectionAllowed, no broadcast is sent
        // here.
        getSharedPrefs().edit().putBoolean("pair_allowed", value).commit();
        AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "pair_allowed", value);
    }

    @Keep
    public void setEventsAllowed(boolean value) {
        getSharedPrefs().edit().putBoolean("events_collect", value).commit();
        AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "events_collect", value);
    }

	public void setConsolidatedCollect(boolean value)
	{
		getSharedPrefs().edit().putBoolean("consolidated_collect", value).commit();
		AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "consolidated_collect", value);
	}

    @Keep
    public void setPassiveScansAllowed(boolean value) {
        getSharedPrefs().edit().putBoolean("allow_auto_scan", value).commit();
        AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "allow_auto_scan", value);
    }
	
    @Deprecated
    public void setAllowAllCalls(boolean value)
    {
    	getSharedPrefs().edit().putBoolean("allow_allcalls", value).commit();
		AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "allow_allcalls", value);
    }

    @Deprecated
    public void setAllowDrops(boolean value)
    {
    	getSharedPrefs().edit().putBoolean("allow_drops", value).commit();
		AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", "allow_allcalls", value);
    }
	
	@Keep
	public void setupTestSchedule()
	{
		// All three lists are cleared first, so the hook always starts from empty lists.
		localPerformanceTestSchedule.clear();
		localExtendedPerformanceTestSchedule.clear();
		fullSchedule.clear();
        buildSpeedTestSchedule();
	}
	

	/**
	 * Marks the start of a unit of work: counts active use and holds the partial wake lock.
	 */
	public void beginUse(Object context) {
	    // The first use opens a session and starts the active-time span. Every call also takes a
	    // partial wake hold, so each beginUse needs exactly one matching endUse.
	    synchronized (this.useMonitor) {
	        activeUseCount++;
	        if (activeUseCount == 1) {
	            activeSessionCount++;
	            this.activeTimeAccum = -System.currentTimeMillis();
                AppLogger
                  .getInstance().writeAppLog("APP_LOG_DISABLED", activeUseCount);
	        }
	        // The wake hold is taken on every call, not only the first.
	        acquirePartialWakeLock(context);
	    }
	}

	public boolean isNoActiveUse()
	{
		synchronized (this.useMonitor) {
	        return activeUseCount == 0;
	    }
	}
	
	public int endUse(Object context) {
	    // Passing true lets the last endUse call flushMemory, which may schedule the kill check.
	    return endUseInternal(context, true);
	}
	
	public int endUseInternal(Object context, boolean clearMemory) {
	    synchronized (this.useMonitor) {
	        // Underflow is logged and clamped to 0, and one partial wake hold is released on every
	        // call.
	        activeUseCount--;
	        if (activeUseCount < 0) {
                AppLogger
                  .getInstance().writeAppLog("APP_LOG_DISABLED", activeUseCount);
	            activeUseCount = 0;
	        }
	        releasePartialWakeLock(context);
            // At zero the open span is closed and added to totalActiveTime.
            if (activeUseCount == 0) {
                activeTimeAccum += System.currentTimeMillis();
                totalActiveTime += activeTimeAccum;
                AppLogger
                  .getInstance().writeAppLog("APP_LOG_DISABLED", activeTimeAccum, activeUseCount);
	        }
            long currentTime = System.currentTimeMillis();
            long activeTime = getActiveTimeMs();
            // Logs uptime since onCreate, active time, session count and the active share in
            // percent; 30000 ms active out of 120000 ms uptime gives 25.0.
            AppLogger
              .getInstance().writeAppLog("APP_LOG_DISABLED", currentTime - startTs, activeTime, activeSessionCount
                    , 100.0f * activeTime / (currentTime - startTs)
                    );
            // Only the last endUse with clearMemory set reaches flushMemory; the remaining use
            // count is returned.
            if (activeUseCount == 0 && clearMemory)
            {
            	flushMemory();
            }
            return activeUseCount;
	    }
	}

    public long getActiveTimeMs()
    {
        synchronized (this.useMonitor)
        {
            // While active, the open span is included: with a total of 5000, a span started at
            // 20000 and the time now 21000, the result is 5000 + 21000 - 20000 = 6000.
            return activeUseCount > 0 ? totalActiveTime + System.currentTimeMillis() + activeTimeAccum : totalActiveTime;
        }
    }
	
	@Keep
	public void uiIsRunning(Activity activity)
	{
		// Each activity takes a use (and through it a partial wake hold) plus a dim wake hold;
		// only the first activity triggers onStart.
		synchronized (this.useMonitor) {
	    	beginUse(activity);
			acquireDimWakeLock(activity);
			uiRunningCount++;
	    	if (uiRunningCount == 1)
	    		onStart(activity);
		}
	}
	
	@Keep
	public void uiIsNoLongerRunning(Object o)
	{
		// Reverses uiIsRunning. The endUse here may schedule the kill check when nothing else is
		// in use, and onStop runs when the last UI leaves.
		synchronized (this.useMonitor) {
	       	releaseDimWakeLock(o);
			endUse(o);
			uiRunningCount--;
	    	if (uiRunningCount < 0)
	    		uiRunningCount = 0; 
	        if (uiRunningCount == 0)
	    		onStop();
		}
	}
	
    public boolean shouldFlushMemory() {
        // True only when both data collection and event collection are off and aggressive flushing
        // is on; each value falls back to the configuration defaults.
        boolean noEverything = !getSharedPrefs().getBoolean("allow_scans", getConfigurationDefaults().confKeyCollectAnyAllowed())
                && !getSharedPrefs().getBoolean("events_collect", getConfigurationDefaults().confKeyCollectEventsAllowed())
        ;
        boolean aggressiveFlushMap = getSharedPrefs().getBoolean("aggressive_mem_flush", getConfigurationDefaults().confKeyAggressiveMemoryFlush());
        return noEverything && aggressiveFlushMap;
    }

	protected void flushMemory() {
        // When flushing is not wanted, this only logs and returns; errors from scheduling are
        // logged rather than thrown.
        if (!shouldFlushMemory()) {
            AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");
            return;
        }
        try {
            scheduleKillCheck(this, this, true);
        } catch (Throwable th) {
            AppLogger.getInstance().writeThrowable(this, th);
        }
    }
	
	/**
	 * Starts a timer that kills the process once nothing uses the application and no scan or test runs.
	 */
	public void scheduleKillCheck(final Context context, final Object o, final boolean clearMemory) {
	    synchronized (this.useMonitor) {
	        // With no use and clearMemory false, background mode messages the service right away,
	        // before any timer runs.
	        if (activeUseCount <= 0 && !clearMemory) {
	            if (backgroundServiceMode) {
	            	context.startService(new Intent(context, NetworkMessagingService.class)
	            	.putExtra("&messageType=", -3));
	            }
	        }
	        // Cancelling the old timer stops its future runs; the expectedTimer check covers a run
	        // already in progress.
	        if (killTimer != null) {
	            killTimer.cancel();
	        }
	        // A daemon timer thread, so it does not keep the JVM alive on its own.
	        killTimer = new Timer(true);
	        TimerTask remoteTask = new TimerTask() {
	            // Captures the timer that is current at creation; once killTimer is replaced, this
	            // task does nothing.
	            Timer expectedTimer = killTimer;
	            
				@Override
				public void run() 
				{
	                synchronized (useMonitor) {
	                    if (killTimer == expectedTimer)
	                    {
		                    // While still idle, background mode only messages the service (when
		                    // clearMemory is false) and the task keeps repeating. Otherwise the
		                    // process is killed once no scan, speed test or cell mode is running,
		                    // and while any of them runs the task repeats. If use has resumed, the
		                    // task cancels itself.
		                    if (activeUseCount <= 0) {
		                        if (backgroundServiceMode) {
		                            if (!clearMemory)
		                            {
		                            	context.startService(new Intent(context, NetworkMessagingService.class)
		             	            	.putExtra("&messageType=", -3));
		                            }
		                        } else if (!BrilevexApplication.this.isScanRunning()
		                                && !BrilevexApplication.this.isSpeedRunning()
		                                && !BrilevexApplication.this.isCellModeOfOperationRunning()) {
                                    AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");
	                                android.os.Process.killProcess(android.os.Process.myPid());
		                        } else if (CollectTrigger.BACKGROUND != BrilevexApplication.this.getWhyStarted()
		                                && CollectTrigger.isPassive(BrilevexApplication.this.getWhyStarted())) {
		                        }
		                    } else {
		                        cancel();
		                    }
	                    }
	                }
	            }
	        };
	        // The first check runs after 5 seconds, then every 2 seconds until the task is
	        // cancelled or the process ends.
	        killTimer.schedule(remoteTask, TimeUnit.SECONDS.toMillis(5), TimeUnit.SECONDS.toMillis(2));
	    }
	}
	
	@Keep
	public Intent getScreenOffWarningActivityIntent()
	{
		// Subclasses provide the intents and notifications below; each returns null by default.
		return null;
	}
	
	@Keep
	public Notification getPassiveScanNotification()
	{
		return null;
	}
	
	@Keep
	public Notification getActiveTestOngoingNotification(int queueIndex, int queueSize)
	{
		return null;
	}
	
	@Keep
	public Notification getActiveTestEndNotification(int exitCode)
	{
		return null;
	}
	
	@Keep
	public String buildTileBaseUrl(TestType tileTestType, String yymmdd, String tileSet)
	{	
        return getSharedPrefs().getBoolean("use_tile_cdn", getConfigurationDefaults().isSensorFusionAllowed()) 
        		            ? getSharedPrefs().getString("tile_cdn_url", "http://tiles-day.cdn.vendor-cdn.example/tile/any/")
        		            : "http://tiles" + getDomainForApis() + "/tile/" + tileSet + "/";
	}

	@Keep
	public String getDomainForApis()
	{
		// Client 0 gives a fragment starting "5.api." and any other id gives ".c" plus the id plus
		// ".api.", for example ".c7.api."; callers prepend "sync" or "tiles". The value is cached,
		// so a later change in getClientId has no effect.
		if (apiDomain == null)
		{
			if (this.getClientId() == 0)
				apiDomain = "5.api.vendor.example";
			else
				apiDomain = ".c" + this.getClientId() + ".api.vendor.example";
		}
		return apiDomain;
	}
	
	public void setCachedFlag(Boolean value) {
        this.cachedFlag = value;
    }

	public Boolean getCachedFlag()
	{
		return cachedFlag;
	}
	
	@Keep
	public int getClientId()
	{
		// Subclasses override this; getDomainForApis reads it once.
		return 0;
	}
	
	public List<ThroughputTest> getPassiveTestList() {
        return fullSchedule;
    }

	public List<ThroughputTest> getTestList(boolean extended) {
	    // The lists themselves are returned, so callers see later rebuilds and clears.
	    return extended ? localExtendedPerformanceTestSchedule : localPerformanceTestSchedule;
	}

	/**
	 * @return true when the network must not be reported: null, or a name ending in "_nomap"
	 */
	@Keep
	public boolean vetoWifiReport(String bssid) {
        // "ab_nomap" and null are vetoed; any name without that suffix is reported.
        return bssid == null ? true : bssid.endsWith("_nomap");
    }
	
	@Keep
	public InputStream getKeystoreWithServerCertificate()
	{
		return null;
	}
	
	@Keep
	public String getKeystorePasswordWithClientKey()
	{
		return null;
	}
	
	@Keep
	public InputStream getKeystoreWithClientKey()
	{
		return null;
	}
	
	/**
	 * Supplies the fallback for every preference read in this class, and its result is used
	 * without a null check.
	 */
	@Keep
	public abstract ConfigurationDefaults getConfigurationDefaults();

	/**
	 * Sent as the "from" parameter of the configuration request.
	 */
	@Keep
	public abstract String getFrom();
	@Keep
	public abstract String getKey();

    public LocalBroadcastManager getLocalBroadcastManager()
    {
        return localBroadcastManager;
    }

	/**
	 * The whitelist is a comma separated list of "type/subtype" entries, where "*" matches anything.
	 */
	public boolean isNetworkWhitelisted(ScanMode type) 
	{
		// The key is suffixed with the ScanMode's string form. The value "*" accepts every network
		// without consulting connectivity, and when no ConnectivityManager exists the result is
		// false.
		String configValueWhitelist = getSharedPrefs().getString("perf_network_whitelist_" + type, "*");
		if ("*".equals(configValueWhitelist))
			return true;
		
		ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (mConnectivityManager != null) 
		{
		    NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
		    int networkType = 0;
		    int networkSubtype = 0;
		    if (mNetworkInfo != null) 
		    {
		    	networkType = mNetworkInfo.getType();		
		    	networkSubtype = mNetworkInfo.getSubtype();
		    }
		    for (String csvValue : configValueWhitelist.split(","))
		    {
		    	String[] wlValue = csvValue.split("\\/");
		    	if ("*".equals(csvValue))
		    		return true;
		    	// An entry without "/" makes wlValue[1] throw ArrayIndexOutOfBoundsException, and
		    	// a non-numeric part throws NumberFormatException; neither is caught here.
		    	int wlType = "*".equals(wlValue[0]) ? -1 : Integer.parseInt(wlValue[0]);
		    	int wlSubtype = "*".equals(wlValue[1]) ? -1 : Integer.parseInt(wlValue[1]);
		    	if ((wlType == -1 || networkType == wlType) && (wlSubtype == -1 || networkSubtype == wlSubtype))
		    		return true;
		    }
		}
		return false;
	}

	public int getDownlinkTechnology()
	{
		// A consolidated value stored for the current network wins. Otherwise Wi-Fi and WiMAX give
		// 4, the EVDO and HSPA group gives 2, LTE, HSPA+ and subtype 30 give 4, and other mobile
		// subtypes or no network give 1.
		int consolidatedValue = getConsolidatedSetting("cons_dtt_");
		if (consolidatedValue != -1)
            return consolidatedValue;

		ConnectivityManager mConnectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
	    int result = 1;
	    if (mNetworkInfo != null) 
	    {
	    	if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIMAX || mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
	    	{
	    		result = 4;
	    	}
	    	else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
	    	{
			    switch (mNetworkInfo.getSubtype()) 
			    {
				    case TelephonyManager.NETWORK_TYPE_EVDO_0:
				    case TelephonyManager.NETWORK_TYPE_EVDO_A:
				    case TelephonyManager.NETWORK_TYPE_HSDPA:
				    case TelephonyManager.NETWORK_TYPE_HSUPA:
				    case TelephonyManager.NETWORK_TYPE_HSPA:
				    case TelephonyManager.NETWORK_TYPE_EVDO_B:
				    case TelephonyManager.NETWORK_TYPE_EHRPD:
			    		result = 2;
			    		break;
				    case TelephonyManager.NETWORK_TYPE_LTE:
				    case TelephonyManager.NETWORK_TYPE_HSPAP:
				    case 30:
			    		result = 4;
			    		break;
			    	default:
			    		result = 1;
			    		break;  		    
			    }
	    	}
	    }
		return result;
	}

	private int getConsolidatedSetting(String tag) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
	    
	    if (mNetworkInfo != null) 
	    {
	    	// The key is tag plus "type.subtypeCode", so type 0 with a subtype code of 13 reads
	    	// "cons_dtt_0.13"; -1 means nothing is stored.
	    	String key = String.format("%d.%d", mNetworkInfo.getType(), NetworkTypes2.getSubtypeCode(mNetworkInfo));
			int consolidatedValue = getSharedPrefs().getInt(tag + key, -1);
			if (consolidatedValue != -1)
	            return consolidatedValue;
	    }
	    return -1;
	}

	public int getUplinkTechnology()
	{
		// Differs from the downlink mapping: Wi-Fi gives 2, WiMAX 4, the EVDO and HSPA group 1,
		// LTE 4, HSPA+ and subtype 30 give 2, and everything else gives 1.
		int consolidatedValue = getConsolidatedSetting("cons_utt_");
		if (consolidatedValue != -1)
            return consolidatedValue;

		ConnectivityManager mConnectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
	    int result = 1;
	    if (mNetworkInfo != null) 
	    {
	    	if (mNetworkInfo.getType() == ConnectivityManager.TYPE_WIMAX)
	    	{
	    		result = 4;
	    	}
	    	else if(mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
	    	{
	    		result = 2;
	    	}
	    	else if (mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
	    	{
			    switch (mNetworkInfo.getSubtype()) 
			    {
				    case TelephonyManager.NETWORK_TYPE_EVDO_0:
				    case TelephonyManager.NETWORK_TYPE_EVDO_A:
				    case TelephonyManager.NETWORK_TYPE_HSDPA:
				    case TelephonyManager.NETWORK_TYPE_HSUPA:
				    case TelephonyManager.NETWORK_TYPE_HSPA:
				    case TelephonyManager.NETWORK_TYPE_EVDO_B:
				    case TelephonyManager.NETWORK_TYPE_EHRPD:
			    		result = 1;
			    		break;
			    	case TelephonyManager.NETWORK_TYPE_LTE:
			    		result = 4;
			    		break;
				    case TelephonyManager.NETWORK_TYPE_HSPAP:
				    case 30:
			    		result = 2;
			    		break;
			    	default:
			    		result = 1;
			    		break;
			    }
	    	}
	    }
		return result;
	}

	/**
	 * Called when the first activity starts. Empty by default.
	 */
    public void onForeground() {
    }


	public Set<Geofence> getAutoScanBlacklist()
	{
		// Parsed from preferences on every call. When the key is absent, the blacklists fall back
		// to null and the whitelists to the default string shown.
		return Geofence.parseAll(getSharedPrefs().getString("auto_scan_fences_b", null));
	}
	
	
	public Set<Geofence> getAutoScanWhitelist()
	{
		return Geofence.parseAll(getSharedPrefs().getString("auto_scan_fences_w", "B\u0b0690\u0b06-180\u0b06-90\u0b06180"));
	}

	public Set<Geofence> getPerfBlacklist()
	{
		return Geofence.parseAll(getSharedPrefs().getString("auto_perf_fences_b", null));
	}
	
	
	public Set<Geofence> getPerfWhitelist()
	{
		return Geofence.parseAll(getSharedPrefs().getString("auto_perf_fences_w", "B\u0b0690\u0b06-180\u0b06-90\u0b06180"));
	}	
	
	public String getPortalUrl()
	{
		return getSharedPrefs().getString("p_url", null);
	}
	
	public void clearPortalUrl()
	{
		// Removing "conf_hash" as well makes buildConfigUrl fall back to the default sync URL and
		// disables the hash shortcut in fetchRemoteConfig.
		this.getSharedPrefs().edit().remove("p_url").remove("conf_hash").commit();
	}
	
	public void clearConfigUrl()
	{
		this.getSharedPrefs().edit().remove("config_url").commit();
	}
	
	public String buildConfigUrl()
	{
		// A stored "config_url" is used only once "conf_hash" exists; before that, or after
		// clearPortalUrl, the sync URL built from getDomainForApis is used. fetchRemoteConfig
		// compares this value before and after parsing to detect a move.
		boolean isSyncUrlEstablished = getSharedPrefs().contains("conf_hash");
		String defaultSyncUrl = String.format("https://sync%s/json/remoteconfig", getDomainForApis());
		return isSyncUrlEstablished ? this.getSharedPrefs().getString("config_url", defaultSyncUrl ) : defaultSyncUrl;
	}
	

    public Collection<String> getExcludedFields() {
        return Collections.emptySet();
    }

    public String getPrivacyLevel() {
        return "PUBLIC";
    }

    /**
     * Sends an event report with the current network, operator, screen and location details.
     */
    public void sendMeasurement(String tag)
    {
    	// Builds a type-32 send intent. Network type and subtype are added only when a network is
    	// active; radio, operator and screen extras, "ga_r", location and install time follow
    	// before the service starts.
    	Intent intent = NetworkMessagingService.buildSendIntent(this, System.currentTimeMillis(), 32);
    	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null)
	    {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    	if (networkInfo != null)
	    	{
	    	   intent.putExtra("nt", networkInfo.getType())
	    	         .putExtra("nst", NetworkTypes2.getSubtypeCode(networkInfo));
	    	}
	    }
    	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    	intent.putExtra("radio", NetworkTypes.toRadioName(telephonyManager.getNetworkType()));
    	// The monitor is created only to read the screen state once and is stopped right after.
    	ScreenStateMonitor screenState = new ScreenStateMonitor(this, null);
		if (telephonyManager != null) 
		{
			intent.putExtra("gNN", telephonyManager.getSimOperatorName())
			      .putExtra("screen", String.valueOf(screenState.isScreenOnNow()))
			      .putExtra("hmccmnc", telephonyManager.getSimOperator())
			      .putExtra("mccmnc", telephonyManager.getNetworkOperator())
			      ;
		}
        screenState.stopListening();
        intent.putExtra("ga_r", getSharedPrefs().getString("ga_r", null));
        // Location extras come from the last known network location.
        LocationHelper.putLocationExtras(PhilippeLocationManager.getLastKnownNetworkLocation(this), intent);
    	addInstallTime(intent);
    	startService(intent);
    }

	private void addInstallTime(Intent intent) {
		// Any failure leaves "its" out of the intent without logging.
		try {
            long firstInstallTime = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
			intent.putExtra("its", firstInstallTime);
		} catch (Throwable ex) {
			
		}
	}

	String getVersion() 
	{
		return this.version;
	}

	@Keep
	public String getPseudoAnonymousSeed() 
	{
		return "A seed you should change";
	}
	
	@Keep
	public void finishedDailyWake()
	{
		
	}
	
	/**
	 * @return true if the field may be sent: all fields are sent unless "send_fields" restricts them
	 */
	public boolean isFieldSent(String fieldName) 
	{
		// With send_fields set to "a,b", "a" is sent and "c" is not.
		return this.sendFieldNames == null || sendFieldNames.contains(fieldName);
	}
	
	private void loadSendFields()
	{
		// Runs in onCreate and on every change of send_fields. An empty or missing value sets the
		// filter to null, meaning no restriction. Names are not trimmed, so "a, b" stores " b".
		String sendFields = getSharedPrefs().getString("send_fields", null);
		if (sendFields != null && !"".equals(sendFields))
		{
			String[] names = sendFields.split(",");
			sendFieldNames = new HashSet<String>();
			for (String name : names)
			{
				sendFieldNames.add(name);
			}
		}
		else
		{
			sendFieldNames = null;
		}
        AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", String.valueOf(sendFieldNames));
	}
	
	@Keep
    @KeepName
	public void displayMessageToUser(String displayText, String dialogTitle)
	{
		
	}

	/**
	 * Cleared by the preference listener when daytimeranges_passive changes.
	 */
	private Collection<DayTimeRange> daytimeRangeCache = null;
	public Collection<DayTimeRange> getDaytimeRanges() 
	{
		// A null cache, including after an empty value or a parse failure, makes every call read
		// and parse the preference again.
		if (daytimeRangeCache != null)
			return daytimeRangeCache;
		
		String cfgValue = getSharedPrefs().getString("daytimeranges_passive", getConfigurationDefaults().getDaytimeRangesPassive());
		try
		{
			if (cfgValue != null && !"".equals(cfgValue))
			{
				Collection<DayTimeRange> ranges = new HashSet<DayTimeRange>();
				// Records are split on one separator and fields on another. Splitting with -1
				// keeps trailing empty fields, so a short record fails in parseInt instead of
				// being silently shortened.
				String[] splits = cfgValue.split("\u0A05");
				for (String split : splits)
				{
					String currentSplit = split;
					String[] params = currentSplit.split("\u0B06", -1);
					ranges.add(new DayTimeRange(Integer.parseInt(params[0]),
													   Integer.parseInt(params[1]),
													   Integer.parseInt(params[2]),
													   Integer.parseInt(params[3]),
													   Integer.parseInt(params[4])
													  ));
				}
				daytimeRangeCache = ranges;
				return daytimeRangeCache;
			}
			else
			{
				return null;
			}
		}
		catch (Throwable t)
		{
			// One malformed record discards the whole result: null is returned and nothing is
			// cached.
			daytimeRangeCache = null;
			return daytimeRangeCache;
		}
	}

    public String[] getLightFontFiles() {
        return new String[]{ "DINConLig.ttf", "DINConReg.ttf", "DINConMed.ttf", "DINConBol.ttf", "DINConBol.ttf" };
    }

    public String[] getBoldFontFiles() {
        return new String[]{ "MuseoSans_100.otf", "MuseoSans_300.otf", "MuseoSans_500.otf", "MuseoSans_700.otf", "MuseoSans_900.otf" };
    }
	
    public int getDefaultCount()
    {
    	return 0;
    }

	/**
	 * Gives an instance made outside Android (by reflection) its context; see ensureInitialized.
	 */
	public void attachContext(Context context) {
		// Must come before ensureInitialized, because onCreate reaches the package manager and
		// system services through this base context.
		attachBaseContext(context);
	}

	/**
	 * Runs onCreate once for an instance that Android did not create.
	 */
	public void ensureInitialized() {
		// onCreate always leaves version non-null, even when the lookup fails, so repeated calls
		// and Android-created instances skip it.
		if (version == null) {
			onCreate();
		}
	}

	public Notification createScanNotification(Context context) {
		return getPassiveScanNotification();
	}

	public SharedPreferences getPreferences() {
		return getSharedPrefs();
	}

	public BssidMemory getBssidHistory() {
		return getMemoryBudget();
	}

	public void rebuildTestSchedules() {
		rebuildPerformanceSchedule();
	}

	public void setCellModeRunning(boolean value) {
		setCellModeOfOperationRunning(value);
	}

	/**
	 * The session of a test is its index in the schedule; -1 ends it.
	 */
	public void setSessionId(int sessionId) {
		setCurrentTestIndex(sessionId);
	}

	public boolean isScanning() {
		return isScanRunning();
	}

	public void acquireKeepAlive(Object o) {
		// Alias of beginUse; it needs one releaseKeepAlive per call.
		beginUse(o);
	}

	public void releaseKeepAlive(Object o) {
		endUse(o);
	}

	public int endUseWithReason(String reason) {
		// The reason string serves only as the context tag passed to endUse.
		return endUse(reason);
	}

	public void flushMemory(Context context, Object o, boolean clearMemory) {
		// Unlike flushMemory(), this schedules the kill check without consulting
		// shouldFlushMemory.
		scheduleKillCheck(context, o, clearMemory);
	}

	public void registerActiveComponent(Object component) {
		beginUse(component);
	}

	public int unregisterActiveComponent(Object component, boolean clearMemory) {
		// With clearMemory false, the last release does not reach flushMemory.
		return endUseInternal(component, clearMemory);
	}

	/**
	 * An activity counts as running UI from its registration until its unregistration.
	 */
	public void registerActivity(Activity activity) {
		// This pair, the visible-activity pair and the started/stopped pair all feed the same
		// counters through uiIsRunning and uiIsNoLongerRunning. Counts stay balanced only while
		// every register call has exactly one matching unregister, whichever pair is used.
		uiIsRunning(activity);
	}

	public void unregisterActivity(Object activity) {
		uiIsNoLongerRunning(activity);
	}

	public void registerVisibleActivity(Activity activity) {
		// Same counters as registerActivity.
		uiIsRunning(activity);
	}

	public void unregisterVisibleActivity(Object activity) {
		uiIsNoLongerRunning(activity);
	}

	public void activityStarted(Activity activity) {
		// Same counters as registerActivity.
		uiIsRunning(activity);
	}

	public void activityStopped(Object activity) {
		uiIsNoLongerRunning(activity);
	}

}
