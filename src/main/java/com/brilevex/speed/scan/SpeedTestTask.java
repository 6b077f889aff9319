/*
 * Runs one throughput test as a background task and reports its samples. The constructor restores
 * a cached target from shared preferences and picks the control server and port. onPreExecute
 * registers a time-change receiver, starts the environment, network, location and screen trackers,
 * and takes a start snapshot. Subclasses then drive runTest, reserveBandwidth, resolveHost and
 * canRunTest. onPostExecute and onCancelled both end in reportResult, which stores the result
 * under testIndex and calls cleanup to stop the trackers, release the lock and broadcast
 * completion. submitResults turns the samples grouped in hostHistory into per-sample and
 * per-session intents for NetworkMessagingService.
 */
package com.brilevex.speed.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.brilevex.BaseAsyncTask;
import com.brilevex.common.CommonCONST;
import com.brilevex.common.GpsPositionTracker;
import com.brilevex.common.LocationHelper;
import com.brilevex.common.PositionProvider;
import com.brilevex.common.ScreenStateMonitor;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputResult;
import com.brilevex.common.ThroughputTest;
import com.brilevex.common.CollectTrigger;
import com.brilevex.common.TrafficStatsReader;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.coverage.scan.EnvironmentTrackerProvider;
import com.brilevex.coverage.scan.IEnvironmentTracker;
import com.brilevex.coverage.scan.NetworkSnapshot;
import com.brilevex.coverage.scan.NetworkTracker;
import com.brilevex.pps.LocationFix;
import com.brilevex.speed.ScanException;
import com.brilevex.speed.ScanFailedException;
import com.brilevex.speed.SpeedTestTarget;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

import telsavan.log.AppLogger;
import telsavan.probe.ProbeType;

/**
 * T is not used in this class except in the return type of copy2, so a copy keeps the subclass's
 * type argument.
 */
public abstract class SpeedTestTask<T>
  extends BaseAsyncTask
  implements ThroughputTest
{
  /**
   * Used by submitResults as the upper bound on sample timestamps and sent as "sTTC".
   */
  protected long timeToComplete;
  protected long timeToComplete2;
  /**
   * -1 means not measured; the value is sent unchanged as "sT2FB" and "sT2FBi".
   */
  protected long timeToFirstByte = -1L;
  protected long timeToFirstByteIdle = -1L;
  protected long startTime;
  protected long endTime;
  /**
   * Written by setRetries and used as the slot in application.testResults and measurementBuckets,
   * and as the extra on every start, restart and finish broadcast.
   */
  protected int testIndex;
  protected boolean active;
  protected ThroughputResult result;
  /**
   * Drives the capacity passed to hostHistory and is sent in whole seconds as "t_prt".
   */
  protected int timeoutMs;
  /**
   * Returned by getRetries and added to timeoutMs in getSampleCount.
   */
  protected int graceMs;
  /**
   * Registered in onPreExecute and unregistered in reportResult, so the two must stay paired. On a
   * clock change it records TIME_CHANGED and calls reset, which clears only running.
   */
  private BroadcastReceiver timeChangedReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context paramAnonymousContext, Intent paramAnonymousIntent)
    {
      SpeedTestTask.this.lastStatus = "TIME_CHANGED";
      SpeedTestTask.this.reset();
    }
  };
  private NetworkSnapshot startSnapshot;
  protected String controlServer;
  protected int port;
  protected int priority;
  protected BrilevexApplication application;
  protected String name;
  /**
   * True from the end of onPreExecute until cleanup runs.
   */
  private boolean inProgress = false;
  protected NetworkSnapshot endSnapshot;
  protected String lastStatus;
  protected boolean running;
  protected SpeedTestTarget targetInfo;
  /**
   * Holds the samples, keyed by location fix. Its createdAt value doubles as the session id sent
   * to the server and as the suffix of the lock name.
   */
  protected ScanResultIndex hostHistory;
  protected boolean skipSyncCheck;
  protected PositionProvider locationProvider;
  public String label = "";
  /**
   * Written only through setTimeout and sent as "s_ci" with the session and with each sample.
   */
  protected long sessionCellId;
  protected ScanMode testType = null;
  /**
   * Null until onPreExecute acquires it, so canRunTest, reserveBandwidth and submitResults must
   * run after onPreExecute.
   */
  protected NetworkTracker snapshotTracker = null;
  
  public SpeedTestTask(ScanMode testType2, String name2, BrilevexApplication application2, String controlServerName, int controlServerPort, boolean skipSyncCheck2, int priority2, int timeoutMs2, int graceMs2)
  {
    this.testType = testType2;
    this.name = name2;
    this.skipSyncCheck = skipSyncCheck2;
    this.priority = priority2;
    this.timeoutMs = timeoutMs2;
    this.graceMs = graceMs2;
    this.application = application2;
    // The index capacity is the timeout in seconds times 1.2, truncated. For example, 10000 ms
    // gives 1.2 × 10 = 12.
    int idx = (int)(1.2D * timeoutMs2 / 1000.0D);
    this.hostHistory = new ScanResultIndex(idx);
    
    // The subclass overrides of getNetworkType and isUpload run here, before the subclass's own
    // field initializers, so they must not depend on those fields.
    ProbeType ntype = getNetworkType();
    if (ntype != null)
    {
      // The key combines the network type and the direction, e.g. "st_server_<type>_true" for an
      // upload test. Each pairing therefore keeps its own cached target.
      String qualifiedName = "st_server_" + ntype + "_" + isUpload();
      String lastTarget = application2.getSharedPrefs().getString(qualifiedName, null);
      if (lastTarget != null)
      {
        // cached reservation reply lines are joined with U+0A05
        String[] cachedValues = lastTarget.split("\u0a05");
        if (cachedValues != null) {
          // The cached lines go through the same parser as a live reservation reply, so the cache
          // must keep the reply's line order.
          setTargetInfo(parseReservation(Arrays.asList(cachedValues)));
        }
      }
    }
    this.controlServer = controlServerName;
    // A null name falls back to the saved preference, then to the configuration default.
    if (this.controlServer == null) {
      this.controlServer = application2.getSharedPrefs().getString("st_controlserver", application2.getConfigurationDefaults().getDefaultControlServer());
    }
    this.port = controlServerPort;
    // -1 is the sentinel that selects the saved or default control port.
    if (this.port == -1) {
      this.port = application2.getSharedPrefs().getInt("st_controlport", application2.getConfigurationDefaults().getDefaultControlPort());
    }
  }
  
  @Override
  public int getPriority()
  {
    return this.priority;
  }
  
  public void setTargetInfo(SpeedTestTarget info)
  {
    this.targetInfo = info;
  }
  
  @Override
  public String getName()
  {
    return this.name;
  }
  
  @Override
  public void setReason(CollectTrigger reason)
  {
    this.reason = reason;
  }
  
  public static String extractDomain(BrilevexApplication application2, String targetName)
  {
    if (targetName == null) {
      return null;
    }
    if (targetName.contains("pcmag-homepage-localonly.html")) {
      return application2.getSharedPrefs().getString("fmn2014_testpage_name", "FMN2014 Test page");
    }
    String test = targetName;
    // The check is a plain prefix test, so "https" URLs are also left as they are.
    if (!test.startsWith("http")) {
      test = "http://" + test;
    }
    try
    {
      URL url = new URL(test);
      String host = url.getHost();
      String[] tokens = host.split("\\.");
      int l = tokens.length;
      if (l < 2) {
        return test;
      }
      if (test.indexOf(".org.") != -1) {
        return String.format("%s.%s.%s", new Object[] { tokens[(l - 3)], tokens[(l - 2)], tokens[(l - 1)] });
      }
      if (test.indexOf(".ac.") != -1) {
        return String.format("%s.%s.%s", new Object[] { tokens[(l - 3)], tokens[(l - 2)], tokens[(l - 1)] });
      }
      if (test.indexOf(".co.") != -1) {
        return String.format("%s.%s.%s", new Object[] { tokens[(l - 3)], tokens[(l - 2)], tokens[(l - 1)] });
      }
      if (test.indexOf(".gov.") != -1) {
        return String.format("%s.%s.%s", new Object[] { tokens[(l - 3)], tokens[(l - 2)], tokens[(l - 1)] });
      }
      return String.format("%s.%s", new Object[] { tokens[(l - 2)], tokens[(l - 1)] });
    }
    catch (Throwable e) {}
    return test;
  }
  
  protected abstract ProbeType getNetworkType();
  
  public boolean isTimeSynced()
  {
    // skipSyncCheck forces true; otherwise the preference decides, defaulting to the configuration
    // value.
    return (this.skipSyncCheck) || (this.application.getSharedPrefs().getBoolean("time_synced_speed_tests", this.application.getConfigurationDefaults().confKeyPerformanceSynchronizeDevices()));
  }
  
  protected abstract boolean isUpload();
  
  @Override
  public int getSampleCount()
  {
    // Sum of the test and grace windows, e.g. 10000 + 2000 = 12000.
    return this.timeoutMs + this.graceMs;
  }
  
  private boolean semaphoreHeld = false;
  
  /**
   * Precondition check run after onPreExecute. It pauses 250 ms, snapshots the network and tries
   * for up to 250 ms to take the per-session lock. It returns false with a status for a missing
   * lock, no connection, a non-whitelisted network when the skip preference is on, or an active
   * call on network type 0.
   */
  protected boolean canRunTest()
  {
    try
    {
      Thread.sleep(250L);
    }
    catch (InterruptedException e1) {}
    NetworkSnapshot ns = this.snapshotTracker.buildSnapshot("canRunTest");
    // The lock is taken before the other checks, so a later false return still leaves it held.
    // semaphoreHeld lets cleanup release it in every case.
    this.semaphoreHeld = this.application.tryAcquireLock(getClass().getSimpleName() + "_" + this.hostHistory.createdAt, 250L);
    if (!this.semaphoreHeld)
    {
      this.lastStatus = "SEMAPHORE";
      return false;
    }
    // The snapshot's state is compared by name, so only the exact string "CONNECTED" passes.
    if (!NetworkInfo.DetailedState.CONNECTED.name().equals(ns.getDetailedStateName()))
    {
      this.lastStatus = "NOT CONNECTED";
      return false;
    }
    if ((this.application.getSharedPrefs().getBoolean("pef_skip_on_bad_rat_" + this.testType, false)) && 
      (!this.application.isNetworkWhitelisted(this.testType)))
    {
      this.lastStatus = "BAD_RAT";
      return false;
    }
    // -1 and 0 both count as no call. Only a positive call state together with network type 0
    // blocks the test.
    if ((ns.calls != -1) && (ns.calls != 0)) {
      if ((ns.getNetworkType() != null) && (ns.getNetworkType().intValue() == 0))
      {
        this.lastStatus = "CALL";
        return false;
      }
    }
    return true;
  }
  
  /**
   * Reverses onPreExecute: it stops the environment, GPS, location and screen trackers and
   * releases the network tracker under the same class name used to acquire it. It then announces
   * the end of the test with the test index so listeners can match it to the start broadcast.
   */
  protected void cleanup()
  {
    this.environmentTracker.stop(this);
    this.active = false;
    if (this.semaphoreHeld) {
      this.application.releaseLock(getClass().getSimpleName() + "_" + this.hostHistory.createdAt);
    }
    // gpsTracker exists only when the "perf_use_gps" preference was on in onPreExecute.
    if (this.gpsTracker != null) {
      this.gpsTracker.stop(this);
    }
    this.locationProvider.stop();
    this.trafficMonitor.stopListening();
    String app_version = "";
    try
    {
      PackageInfo pinfo = this.application.getPackageManager().getPackageInfo(this.application.getPackageName(), 0);
      app_version = pinfo.versionName;
    }
    catch (PackageManager.NameNotFoundException e) {}
    this.snapshotTracker.release(getClass().getSimpleName(), null);
    this.inProgress = false;
    
    Intent intent = new Intent(this.application, getClass());
    intent.setAction("com.brilevex.astf").putExtra("com.brilevex.sti", this.testIndex);
    this.application.getLocalBroadcastManager().sendBroadcast(intent);
  }
  
  /**
   * Waits up to 10 × 250 ms = 2.5 s for the worker to set lastStatus, so the cancelled report
   * carries a reason. It then reports a null result.
   */
  @Override
  protected void onCancelled()
  {
    int i = 10;
    while ((this.lastStatus == null) && (i > 0))
    {
      try
      {
        Thread.sleep(250L);
      }
      catch (InterruptedException localInterruptedException) {}
      i--;
    }
    if (this.inProgress) {}
    super.onCancelled();
    reportResult(null);
  }
  
  @Override
  public void reset()
  {
    // Only running is cleared; isRunning reads active, which stays true until cleanup.
    this.running = false;
  }
  
  @Override
  public boolean isRunning()
  {
    return this.active;
  }
  
  /**
   * Takes the network type and subtype from the end snapshot when one exists, otherwise -1 for
   * both. Before submitResults, endSnapshot is null, so the first result is created with -1
   * values.
   */
  protected ThroughputResult createResult(String entityType, ThroughputResult.Metric metric, long startTime2, long endTime2)
  {
    if (this.endSnapshot != null)
    {
      AppLogger.getInstance().write(this, "networkSnapshotAtEnd=" + this.endSnapshot + " kind=" + metric);
      return new ThroughputResult(entityType, this.endSnapshot.getNetworkType(), this.endSnapshot.getNetworkSubtype(), metric, this.lastStatus, startTime2, endTime2, this.label, this.hostHistory);
    }
    return new ThroughputResult(entityType, Integer.valueOf(-1), Integer.valueOf(-1), metric, this.lastStatus, startTime2, endTime2, this.label, this.hostHistory);
  }
  
  /**
   * Base work step: it broadcasts the start action with the test index and stamps endTime. It
   * returns null, so a subclass must supply the real result, or a null result is reported.
   */
  protected ThroughputResult runTest(String... parameters)
  {
    super.doInBackground(parameters);
    
    Intent intent = new Intent(this.application, getClass());
    intent.setAction("com.brilevex.asts").putExtra("com.brilevex.sti", this.testIndex);
    this.application.getLocalBroadcastManager().sendBroadcast(intent);
    this.endTime = System.currentTimeMillis();
    
    long duration = this.endTime - this.startTime;
    return null;
  }
  
  /**
   * Sets up everything that cleanup later tears down. The order matters: the receiver and start
   * time come first, then the live result is published as application.currentMeasurement, then the
   * trackers, and the start snapshot last, once the network tracker exists.
   */
  @Override
  protected void onPreExecute()
  {
    super.onPreExecute();
    IntentFilter intentFilter = new IntentFilter("android.intent.action.TIME_SET");
    this.application.registerReceiver(this.timeChangedReceiver, intentFilter);
    this.startTime = System.currentTimeMillis();
    this.application.beginUse(this);
    this.application.setCurrentTestIndex(this.testIndex);
    this.active = true;
    this.running = true;
    
    // A placeholder result with start and end times of -1. reserveBandwidth later writes its label
    // from the reserved target.
    this.result = createResult(null, ThroughputResult.Metric.AVERAGE, -1L, -1L);
    this.application.currentMeasurement = this.result;
    this.environmentTracker = EnvironmentTrackerProvider.getInstance(this.application);
    this.environmentTracker.start(this);
    this.trafficReader = TrafficStatsReader.getInstance();
    // Acquired under the class simple name; cleanup releases it under the same name, so both calls
    // must keep matching.
    this.snapshotTracker = NetworkTracker.acquire(this.application, getClass().getSimpleName(), null);
    this.locationProvider = LocationHelper.create(this.application);
    if (this.application.getSharedPrefs().getBoolean("perf_use_gps", this.application.getConfigurationDefaults().getDefaultUseGps())) {
      this.gpsTracker = new GpsPositionTracker(this.application, null, this);
    }
    this.trafficMonitor = new ScreenStateMonitor(this.application, null);
    
    this.startSnapshot = this.snapshotTracker.buildSnapshot("speedTestTask.snapshotAtStart");
    
    this.inProgress = true;
  }
  
  /**
   * Lets listeners know a run is starting over, using the same index extra as the start and end
   * broadcasts.
   */
  protected void notifyRestarted()
  {
    Intent intent = new Intent(this.application, getClass());
    intent.setAction("com.brilevex.astr").putExtra("com.brilevex.sti", this.testIndex);
    this.application.getLocalBroadcastManager().sendBroadcast(intent);
  }
  
  /**
   * Shared ending for normal completion and cancellation. A null result still overwrites
   * testResults[testIndex], but it is not added to measurementBuckets. testIndex must be a valid
   * index for both arrays.
   */
  protected void reportResult(ThroughputResult result2)
  {
    super.onPostExecute(result2);
    
    // Android's unregisterReceiver throws IllegalArgumentException for a receiver that is not
    // registered, so this path must run only once per onPreExecute.
    this.application.unregisterReceiver(this.timeChangedReceiver);
    this.application.testResults[this.testIndex] = result2;
    if (result2 != null) {
      this.application.measurementBuckets[this.testIndex].add(result2);
    }
    this.application.endUse(this);
    this.application.setCurrentTestIndex(-1);
    cleanup();
  }
  
  @Override
  public int getTestIndex()
  {
    return this.testIndex;
  }
  
  @Override
  public int getRetries()
  {
    // Returns graceMs, the same value getSampleCount adds to the timeout.
    return this.graceMs;
  }
  
  protected abstract int getSessionId();
  
  protected abstract int getLocationId();
  
  @Override
  public abstract long getDurationMs();
  
  public long getStartTime()
  {
    return this.startTime;
  }
  
  public void setStartTime(long startTime2)
  {
    this.startTime = startTime2;
  }
  
  public String getLastStatus()
  {
    return this.lastStatus;
  }
  
  /**
   * copy and clone both delegate here, so one subclass implementation serves all three.
   */
  public abstract SpeedTestTask<T> copy2();
  
  @Override
  public ThroughputTest copy()
  {
    return copy2();
  }
  
  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    return copy2();
  }
  
  /**
   * timeStart and timeEnd bracket a run in currentTime units. rangeStart and rangeEnd bracket it
   * in currentRange byte counts. -1 marks an end that was not recorded.
   */
  protected long timeStart = -1L;
  protected long rangeStart = -1L;
  protected long auxStart = -1L;
  protected long rangeEnd = -1L;
  protected long timeEnd = -1L;
  protected long auxEnd = -1L;
  protected long auxTotal = 0L;
  protected long auxCount = 0L;
  protected ScreenStateMonitor trafficMonitor;
  private IEnvironmentTracker environmentTracker;
  /**
   * Reassigned in onPreExecute, so both readings come from getInstance.
   */
  protected TrafficStatsReader trafficReader = TrafficStatsReader.getInstance();
  /**
   * Sent as "why" with both the session and the sample intents.
   */
  private CollectTrigger reason;
  /**
   * Lower bound on sample timestamps in submitResults; 0 disables the bound.
   */
  protected long windowStart = 0L;
  protected boolean auxFlag = false;
  protected GpsPositionTracker gpsTracker;
  protected abstract long getPing();
  
  @Override
  protected Object doInBackground(Object[] paramArrayOfParams)
  {
    // The cast succeeds only when the array was created as String[], as it is when executeTask or
    // executeOn start the task.
    return runTest((String[])paramArrayOfParams);
  }
  
  @Override
  protected void onPostExecute(Object paramObject)
  {
    reportResult((ThroughputResult)paramObject);
  }
  
  @Override
  protected void onProgressUpdate(Object[] values)
  {
    Long[] progress = new Long[values.length];
    // System.arraycopy throws ArrayStoreException if any published value is not a Long, so
    // subclasses must publish Longs only.
    System.arraycopy(values, 0, progress, 0, values.length);
    updateProgress(progress);
  }
  
  /**
   * Hook for subclasses that publish Long progress values into the live result; by default the
   * values are not shown.
   */
  protected void updateProgress(Long... progress) {}
  
  @Override
  public AsyncTask executeTask(String[] params)
  {
    return super.execute(params);
  }
  
  @Override
  public AsyncTask executeOn(Executor executor, String[] params)
  {
    return super.executeOnExecutor(executor, params);
  }
  
  /**
   * Builds and sends every report for the run. For each fix key it sums the fix data and removes
   * invalid samples. If getLocationId is not -1, it sends one intent per sample inside the time
   * window; otherwise it only adds up the sample locations. If getSessionId is not -1, a session
   * summary follows, and a final message of type -1 is always sent.
   */
  public void submitResults()
  {
    this.endSnapshot = this.snapshotTracker.buildSnapshot("speedTestTask.snapshotAtEnd");
    List<ScanResult2> invalids = this.hostHistory.getInvalidResults();
    
    Set<Integer> networkTypes = new HashSet();
    Set<Integer> networkSubTypes = new HashSet();
    Set<Integer> callStates = new HashSet();
    Set<Integer> serviceStates = new HashSet();
    
    double sumLat = 0.0D;
    double sumLng = 0.0D;
    double sumAcc = 0.0D;
    int index = 0;
    int nFix = 0;
    int nAll = 0;
    double sumLatAll = 0.0D;
    double sumLngAll = 0.0D;
    double sumAccAll = 0.0D;
    double sumSpeed = 0.0D;
    // The fix key can be null. Its samples are still processed, but they add nothing to the fix
    // averages and carry no fix extras.
    for (LocationFix fix : this.hostHistory.getKeys())
    {
      if (fix != null)
      {
        sumSpeed += fix.speed;
        sumAccAll += fix.getAccuracy();
        sumLatAll += fix.latitude;
        sumLngAll += fix.longitude;
        
        nFix++;
      }
      List<ScanResult2> inMemory = this.hostHistory.getResultsFor(fix);
      // Leaves only valid samples, so invalid ones count toward neither nAll nor the location
      // averages.
      inMemory.removeAll(invalids);
      if (getLocationId() != -1)
      {
        // One base intent per fix carries the shared extras; each sample then works on its own
        // clone.
        Intent intent = NetworkMessagingService.buildSendIntent(this.application, -1L, getLocationId()).putExtra("session", this.hostHistory.createdAt).putExtra("why", this.reason);
        int ads = CommonCONST.getDockState(this.application, -1);
        if (ads != -1) {
          NetworkMessagingService.putOptionalExtra(this.application, intent, "ads", Integer.valueOf(ads));
        }
        if (fix != null)
        {
          fix.addToIntent(this.application, intent);
          if (this.gpsTracker != null) {
            this.gpsTracker.sendGpsReport(this.application, intent);
          }
        }
        for (ScanResult2 scanResult : inMemory) {
          // A sample is kept when windowStart <= timestamp <= timeToComplete. With windowStart 0
          // only the upper bound applies.
          if (((this.windowStart == 0L) || (scanResult.timestamp >= this.windowStart)) && (scanResult.timestamp <= this.timeToComplete))
          {
            NetworkSnapshot neighbors = scanResult.describeNeighbors();
            // Cloning keeps each sample's extras off the shared base intent, which would otherwise
            // carry them into later samples.
            Intent sampleIntent = (Intent)intent.clone();
            sampleIntent.putExtra("sSN", scanResult.index).putExtra("screen", String.valueOf(scanResult.enabled)).putExtra("time", scanResult.timestamp);
            if (neighbors != null)
            {
              // The sets keep distinct values only. Samples on network types 1, 1 and 0 give an
              // "s_dnt" of 2.
              networkTypes.add(neighbors.getNetworkType());
              networkSubTypes.add(neighbors.getNetworkSubtype());
              callStates.add(neighbors.calls);
              serviceStates.add(neighbors.getServiceStateCode());
              
              neighbors.fillIntent(this.application, sampleIntent);
            }
            Location location = scanResult.location;
            if (location != null)
            {
              LocationHelper.putLocationExtras(location, sampleIntent);
              if (location != null)
              {
                sumAcc += location.getAccuracy();
                sumLat += location.getLatitude();
                sumLng += location.getLongitude();
                index++;
              }
            }
            // A sample is sent, and counted in nAll, only when addSampleExtras returns true. nAll
            // is reported as "np".
            if (addSampleExtras(sampleIntent, scanResult))
            {
              nAll++;
              
              this.application.startService(sampleIntent);
            }
          }
        }
      }
      else
      {
        for (ScanResult2 result : inMemory)
        {
          Location location = result.location;
          if ((location != null) && 
            (location != null))
          {
            sumAcc += location.getAccuracy();
            sumLat += location.getLatitude();
            sumLng += location.getLongitude();
            index++;
          }
        }
      }
    }
    if (getSessionId() != -1)
    {
      // The session id is hostHistory.createdAt, the same value sent with each sample and in the
      // reservation request.
      long sid = this.hostHistory.createdAt;
      
      Intent intent = NetworkMessagingService.buildSendIntent(this.application, System.currentTimeMillis(), getSessionId());
      addStartSnapshot(intent);
      addEndSnapshot(intent);
      intent.putExtra("np", nAll).putExtra("why", this.reason).putExtra("p_scan_sr", getLastStatus()).putExtra("sT2FB", this.timeToFirstByte).putExtra("sT2FBi", this.timeToFirstByteIdle).putExtra("sTTC", this.timeToComplete).putExtra("session", sid);
      Location lastLocation = this.locationProvider.getLastLocation();
      try
      {
        if (nFix > 0) {
          double lat = sumLatAll / nFix;
        } else if (index > 0) {
          double lat = sumLat / index;
        } else if (lastLocation != null) {
          lastLocation.getLatitude();
        }
        if (nFix > 0) {
          double lng = sumLngAll / nFix;
        } else if (index > 0) {
          double lng = sumLng / index;
        } else if (lastLocation != null) {
          lastLocation.getLongitude();
        }
        NetworkSnapshot mediumResult;
        if (this.endSnapshot != null) {
          mediumResult = this.endSnapshot;
        } else {
          mediumResult = this.startSnapshot;
        }
      }
      catch (Exception e) {}
      // Fix averages take priority. Two fixes at latitudes 10 and 12 send "11.0". With no fixes,
      // the GPS tracker's last fix is used if there is one.
      if (nFix > 0)
      {
        intent.putExtra("speed", String.valueOf(sumSpeed / nFix)).putExtra("latitude", String.valueOf(sumLatAll / nFix)).putExtra("longitude", String.valueOf(sumLngAll / nFix)).putExtra("accuracy", String.valueOf(sumAccAll / nFix));
      }
      else if (this.gpsTracker != null)
      {
        LocationFix lastFix = this.gpsTracker.lastLocation;
        if (lastFix != null) {
          lastFix.addToIntent(this.application, intent);
        }
      }
      if (this.gpsTracker != null) {
        this.gpsTracker.sendGpsReport(this.application, intent);
      }
      // The "c_" extras average the per-sample Android locations, falling back to the provider's
      // last location when no sample had one.
      if (index > 0) {
        intent.putExtra("c_latitude", String.valueOf(sumLat / index)).putExtra("c_longitude", String.valueOf(sumLng / index)).putExtra("c_accuracy", String.valueOf(sumAcc / index));
      } else {
        LocationHelper.putLocationExtras(this.locationProvider.getLastLocation(), intent);
      }
      intent.putExtra("s_dnt", networkTypes.size()).putExtra("s_dnst", networkSubTypes.size()).putExtra("s_dcs", callStates.size()).putExtra("s_dss", serviceStates.size());
      if (addCommonExtras(intent)) {
        this.application.startService(intent);
      }
    }
    // Sent even when both the location and session ids are -1.
    this.application.startService(new Intent(this.application, NetworkMessagingService.class).putExtra("&messageType=", -1));
  }
  
  private void addStartSnapshot(Intent send)
  {
    if (this.startSnapshot != null) {
      // The "_S" suffix keeps the start snapshot's keys apart from the end snapshot's, which are
      // written without one.
      this.startSnapshot.fillIntent(this.application, send, "_S");
    }
  }
  
  private void addEndSnapshot(Intent send)
  {
    if (this.endSnapshot != null) {
      this.endSnapshot.fillIntent(this.application, send);
    }
  }
  
  /**
   * Adds the session-wide extras and always returns true. An override can return false to stop the
   * session intent from being sent.
   */
  protected boolean addCommonExtras(Intent send)
  {
    this.environmentTracker.addToIntent(send);
    if (this.trafficMonitor != null) {
      this.trafficMonitor.addScreenExtras(send);
    }
    send.putExtra("s_ci", this.sessionCellId);
    send.putExtra("st_rI", String.valueOf(this.application.cachedTimestamp));
    send.putExtra("bp", getPing()).putExtra("tp", getDurationMs());
    // Whole seconds, truncated: 15500 ms becomes 15.
    send.putExtra("t_prt", this.timeoutMs / 1000);
    if (this.targetInfo != null)
    {
      send.putExtra("t_s", this.targetInfo.path);
      send.putExtra("t_d", this.targetInfo.password);
      send.putExtra("t_f", this.targetInfo.label);
      send.putExtra("t_p", this.targetInfo.maxAttempts);
    }
    send.putExtra("ra", getRangeLatency()).putExtra("ta", getTimeLatency());
    
    return true;
  }
  
  /**
   * Difference of the two byte counts, e.g. 51000 − 1000 = 50000. It returns -1 unless both ends
   * were recorded.
   */
  protected long getRangeLatency()
  {
    if ((this.rangeStart != -1L) && (this.rangeEnd != -1L)) {
      return this.rangeEnd - this.rangeStart;
    }
    return -1L;
  }
  
  /**
   * Bytes this app has received and sent so far; rangeStart and rangeEnd bracket a run with it.
   */
  protected long currentRange()
  {
    return this.trafficReader.getUidRxBytes() + this.trafficReader.getUidTxBytes();
  }
  
  protected long currentTime()
  {
    // Elapsed realtime is not changed by wall-clock adjustments, so time brackets survive the
    // TIME_SET events handled above.
    return SystemClock.elapsedRealtime();
  }
  
  /**
   * Returns timeEnd − timeStart in milliseconds, or -1 if either end is unset.
   */
  protected long getTimeLatency()
  {
    if ((this.timeStart != -1L) && (this.timeEnd != -1L)) {
      return this.timeEnd - this.timeStart;
    }
    return -1L;
  }
  
  /**
   * Adds the per-sample extras and always returns true. TimedScanResult samples add their timing
   * and sample count, and TimedSnapshot samples add a WiFi state; one sample can be both.
   */
  protected boolean addSampleExtras(Intent send, ScanResult2 sample)
  {
    send.putExtra("s_ci", this.sessionCellId);
    send.putExtra("st_rI", String.valueOf(this.application.cachedTimestamp));
    if ((sample instanceof TimedScanResult))
    {
      TimedScanResult tsample = (TimedScanResult)sample;
      send.putExtra("s_l", tsample.getStartTime()).putExtra("s_abd", tsample.getEndTime()).putExtra("s_td", tsample.getSampleCount());
    }
    if ((sample instanceof TimedSnapshot)) {
      send.putExtra("d_r", ((TimedSnapshot)sample).getWifiState());
    }
    return true;
  }
  
  @Override
  public void setRetries(int numRetries)
  {
    // Stores the value as testIndex, the slot used by reportResult and the broadcasts.
    this.testIndex = numRetries;
  }
  
  @Override
  public void setTimeout(long timeout)
  {
    // Stores the value as sessionCellId, sent as "s_ci".
    this.sessionCellId = timeout;
  }
  
  protected void reserveBandwidth(ProbeType testKind, boolean useTimeout, String personality, int dataclass, Phase papers, Map<String, String> akms)
    throws ScanFailedException, ScanException
  {
    // Convenience overload that always parses the full reservation, with facadeAliases false.
    reserveBandwidth(testKind, useTimeout, personality, dataclass, papers, akms, false);
  }
  
  /**
   * Asks the control server to reserve bandwidth; the lines it answers describe the test target.
   */
  protected void reserveBandwidth(ProbeType testKind, boolean useTimeout, String personality, int dataclass, Phase papers, Map<String, String> akms, boolean facadeAliases)
    throws ScanFailedException, ScanException
  {
    // personality is used as the control host and dataclass as its port. A null host fails before
    // any network activity.
    if (personality == null) {
      throw new ScanException("NO_CONTROL_SERVER");
    }
    Map<String, String> details = new HashMap();
    details.put("deviceId", "and-" + CommonCONST.getAnonymousPhoneId(this.application));
    details.put("sessionId", String.valueOf(this.hostHistory.createdAt));
    details.put("origin", this.application.getFrom());
    details.put("kind", testKind.name());
    details.put("upload", String.valueOf(isUpload()));
    NetworkSnapshot snapshot = this.snapshotTracker.buildSnapshot("speedTestTask.bandwidthReservation");
    if (snapshot != null)
    {
      if (snapshot.getWifiSsid() != null) {
        details.put("w_ssid", snapshot.getWifiSsid());
      }
      if (snapshot.getWifiBssid() != null) {
        details.put("w_bssid", snapshot.getWifiBssid());
      }
      details.put("mccmnc", String.valueOf(snapshot.mccMnc));
      details.put("home_mccmnc", String.valueOf(snapshot.homeMccMnc));
      details.put("network_type", String.valueOf(snapshot.getNetworkType()));
      details.put("network_subtype", String.valueOf(snapshot.getNetworkSubtype()));
    }
    // Caller entries are merged last, so they replace any built-in key of the same name.
    if (akms != null) {
      details.putAll(akms);
    }
    if (papers == Phase.start) {}
    List<String> reservationData = new ArrayList();
    Socket socket = null;
    try
    {
      int plist;
      // useTimeout applies priority, in ms, as both the connect and read timeout. Otherwise 0 is
      // passed, which java.net.Socket treats as no timeout.
      if (useTimeout) {
        plist = this.priority;
      } else {
        plist = 0;
      }
      int bytesReceived = 0;
      InetSocketAddress endpoint = new InetSocketAddress(personality, dataclass);
      socket = new Socket();
      socket.setSoTimeout(plist);
      socket.connect(endpoint, plist);
      
      BufferedReader writer = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
      
      // The first request line is the phase name, "start" or "end". The second is all details as
      // key=value; pairs, in HashMap iteration order, which is not fixed.
      out.println(papers);
      
      StringBuffer sb = new StringBuffer();
      for (String k : details.keySet()) {
        sb.append(k).append("=").append((String)details.get(k)).append(";");
      }
      out.append(sb.append('\n'));
      out.flush();
      
      String currentLine = "";
      // Reads until the server closes the stream, so the reply ends only on end-of-stream or a
      // read timeout.
      while (currentLine != null)
      {
        currentLine = writer.readLine();
        if (currentLine != null)
        {
          // "this" is concatenated through toString, which returns "", so "%random%" becomes
          // "_<millis>_<nanos>".
          currentLine = currentLine == null ? null : currentLine.replace("%random%", this + "_" + System.currentTimeMillis() + "_" + System.nanoTime());
          
          reservationData.add(currentLine);
          bytesReceived++;
        }
      }
    }
    catch (IOException e)
    {
      AppLogger.getInstance().writeThrowable(this, e);
      throw new ScanFailedException("CANT_RESERVE_IO : " + e.getMessage(), e);
    }
    catch (Throwable e)
    {
      AppLogger.getInstance().writeThrowable(this, e);
      throw new ScanException("CANT_RESERVE : " + e.getMessage(), e);
    }
    finally
    {
      if (socket != null) {
        try
        {
          socket.close();
        }
        catch (IOException e) {}
      }
    }
    // An empty reply fails in every phase. In the end phase, a non-empty reply is all that is
    // checked.
    if ((reservationData == null) || (reservationData.isEmpty())) {
      throw new ScanFailedException("CANT_RESERVE : NO_RESULT");
    }
    if (papers == Phase.start)
    {
      String firstLine = (String)reservationData.get(0);
      // A first line containing UNAVAILABLE, LOCKED or FAIL aborts the test, with that line kept
      // in lastStatus.
      if ((firstLine == null) || (firstLine.contains("UNAVAILABLE")) || (firstLine.contains("LOCKED")) || (firstLine.contains("FAIL")))
      {
        this.lastStatus = ("BAD SERVER-" + firstLine);
        AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", this.lastStatus, this);
        throw new ScanException(this.lastStatus);
      }
      // The full parse also labels the live result with the target host. The other branch uses the
      // first line as both key and path and expects an integer on the second line.
      if (!facadeAliases)
      {
        this.targetInfo = parseReservation(reservationData);
        if (this.targetInfo != null) {
          this.result.label = this.targetInfo.host;
        }
      }
      else
      {
        this.targetInfo = new SpeedTestTarget(firstLine, firstLine, null, null, null);
        this.targetInfo.maxAttempts = Integer.parseInt((String)reservationData.get(1));
      }
    }
  }
  
  /**
   * Treats null, the empty string and the literal "null" alike, returning null for all three.
   */
  private static final String nullIfEmpty(String theStr)
  {
    String str = theStr;
    if (str == null) {
      str = null;
    } else if ("".equals(str)) {
      str = null;
    } else if ("null".equals(str)) {
      str = null;
    }
    return str;
  }
  
  private SpeedTestTarget parseReservation(List<String> response)
  {
    String ip = (String)response.get(0);
    
    String key = response.size() > 1 ? (String)response.get(1) : ip;
    String username = response.size() > 2 ? (String)response.get(2) : null;
    String password = response.size() > 3 ? (String)response.get(3) : null;
    if (response.size() > 7) {}
    
    SpeedTestTarget info = new SpeedTestTarget(key, ip, null, username, password);
    if (response.size() > 4) {
      info.maxAttempts = Integer.parseInt((String)response.get(4));
    }
    if (response.size() > 5) {
      info.displayName = nullIfEmpty((String)response.get(5));
    }
    if (response.size() > 6) {
      info.summary = nullIfEmpty((String)response.get(6));
    }
    return info;
  }
  
  protected boolean resolveHost(long timeLeftMs)
    throws InterruptedException
  {
    // A spent time budget fails at once and records NO_TIME_FOR_DNS on the result.
    if (timeLeftMs <= 0L)
    {
      this.result.stopReason = "NO_TIME_FOR_DNS";
      return false;
    }
    Pattern p = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
    Matcher m = p.matcher(this.targetInfo.path);
    
    boolean hasIP = m.matches();
    if (!hasIP)
    {
      String testHost = this.targetInfo.path.replace("http://", "");
      
      // The lookup runs on its own thread so join can cap the wait at timeLeftMs.
      HostResolver resolver = new HostResolver(testHost);
      Thread resolverThread = new Thread(resolver);
      resolverThread.start();
      
      resolverThread.join(timeLeftMs);
      InetAddress address = resolver.getAddress();
      if (address == null)
      {
        // With no address and no recorded lookup error, the lookup is taken to have run out of
        // time; with an error, the host is taken to be unknown.
        if (resolver.getLookupError() == null) {
          this.result.stopReason = "DNS_RESOLVE_TOO_LONG";
        } else {
          this.result.stopReason = "UNKOWN_HOST";
        }
        return false;
      }
      this.targetInfo.retryCount = address.getAddress().length;
      this.targetInfo.user = address.getHostAddress();
    }
    else
    {
      this.targetInfo.user = this.targetInfo.path;
    }
    // These checks override the raw byte length set above: an IPv4 text gives 4, and an IPv6
    // address, first set to 16 bytes, ends as 6.
    if ((this.targetInfo.user != null) && (InetAddressUtils.isIPv4Address(this.targetInfo.user))) {
      this.targetInfo.retryCount = 4;
    } else if ((this.targetInfo.user != null) && (InetAddressUtils.isIPv6Address(this.targetInfo.user))) {
      this.targetInfo.retryCount = 6;
    }
    return true;
  }
  
  /**
   * The constant names are sent verbatim as the first line of the reservation request.
   */
  protected static enum Phase
  {
    start,  end;
    
    private Phase() {}
  }
  
  @Override
  public String toString()
  {
    // The empty string is what "this" contributes to the "%random%" token and to log lines that
    // concatenate the task.
    return "";
  }
}
