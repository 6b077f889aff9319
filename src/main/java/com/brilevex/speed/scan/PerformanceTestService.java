/*
 * Runs cycles of throughput tests as an Android service, either from a scheduled start command or
 * as a one-off out-of-band request whose outcome is reported to a portal web service.
 * handleServiceMessage dispatches each intent. A start passes the scan gates, then startSchedule
 * picks the test list and sizes the shared result arrays, a local broadcast receiver is
 * registered, locks are taken and startRun launches the first test. runScheduledTest copies and
 * executes each test, and the next one is requested by a BRILEVEX_DO_NEXT_TEST intent sent back to
 * this service, either from the cycle receiver or, in synchronized mode, right after the launch.
 * The fields tests, currentIndex, running and activeStartId hold run state, while
 * timestampHistory, testResults and the other per-test arrays live on the application object and
 * are indexed by test position; stopPerformanceRun waits for the current test, detaches listeners
 * and resets that shared state.
 */
package com.brilevex.speed.scan;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.Gravity;
import android.widget.Toast;

import com.brilevex.ViewerApplication;
import com.brilevex.common.BoundedBlockingQueue;
import com.brilevex.common.CollectTrigger;
import com.brilevex.common.CommonCONST;
import com.brilevex.common.STOP_REASON;
import com.brilevex.common.ScreenStateMonitor;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputResult;
import com.brilevex.common.ThroughputTest;
import com.brilevex.coverage.BaseService;
import com.brilevex.coverage.NetworkTypes;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.coverage.messaging.PortalMessagingService;
import com.brilevex.coverage.scan.CampaignCriteriaChecker;
import com.brilevex.coverage.scan.CriteriaCheckResult;
import com.brilevex.coverage.scan.ScanGate;
import com.brilevex.pps.PhilippeLocationManager;
import com.brilevex.speed.PerformanceTestHelper;
import telsavan.battery.BatteryPolicy;
import telsavan.common.Joiner;
import telsavan.location.LocationFix;
import telsavan.providers.LocationProviderFactory;
import telsavan.log.AppLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import proguard.annotation.Keep;

/**
 * Run state is kept on the instance and touched from handleServiceMessage, broadcast receivers and
 * runnables posted to the handler; the volatile fields are the ones polled in sleep loops while a
 * posted runnable sets them.
 */
@Keep
public class PerformanceTestService extends BaseService {

    /**
     * Active schedule chosen by startSchedule; every index into it is taken modulo its size, and
     * prepareSchedule sizes the application-side arrays from it.
     */
    private List<ThroughputTest> tests;
    /**
     * Count of tests launched in the current run, incremented by runScheduledTest and reset to 0
     * by startRun. It is not wrapped, so comparing it with tests.size() tells whether the first
     * cycle is still in progress.
     */
    private int currentIndex = 0;
    /**
     * Set from the ST_STOP_after_1_cycle_user extra; together with stopAfterCell it makes
     * runNextTest and canContinueCycle end the run after one full cycle.
     */
    private boolean stopAfterCycleUser = false;
    /**
     * Set from the ST_STOP_after_1_cycle_4cell extra, which the cell listener puts on each run it
     * starts.
     */
    private boolean stopAfterCell = false;
    /**
     * Listens for the "com.brilevex.astf" local broadcast and requests the next test; it is
     * replaced whenever a new schedule or out-of-band run registers its own.
     */
    private BroadcastReceiver cycleReceiver;
    /**
     * Non-null only while cell mode is listening for cell location changes; stopPerformanceRun
     * also acts when only this is set.
     */
    private PhoneStateListener cellListener;
    /**
     * Test list parsed from an out-of-band request, used by startSchedule for ScanMode.OOB.
     */
    private List<ThroughputTest> oobSchedule;
    /**
     * True from startRun until a stop or the end of a cell-mode cycle; handleScheduleCommand
     * ignores new start commands while it is set.
     */
    private boolean running = false;
    /**
     * Offset from CommonCONST.getTimeOffset taken at run start. Null makes startRun launch the
     * first test at once; otherwise it corrects the clock used to align start times.
     */
    private Long timeOffset;
    /**
     * When true, each launched test requests the next one itself with a delay equal to its sample
     * count, and the cycle receiver does not.
     */
    private boolean syncSpeedTests;
    /**
     * Mode of the last successful startSchedule, or null when it found no tests; rebuildSchedule
     * restarts with it.
     */
    private ScanMode currentMode;
    /**
     * Written by the parsing runnable in startOobRun and read only after oobReady turns true.
     */
    private List<ThroughputTest> parsedOobTests = null;
    /**
     * Polled by rebuildSchedule until its posted runnable has rebuilt the application schedules.
     */
    private volatile boolean rebuildDone;
    /**
     * START_ID of the current run. runScheduledTest ignores intents carrying another id, and
     * stopPerformanceRun sets -1 so late intents are dropped.
     */
    private int activeStartId;
    /**
     * Polled by startOobRun; it is set in a finally block, so the wait ends even when parsing
     * throws.
     */
    private volatile boolean oobReady = false;
    /**
     * Lets releaseLocks release only what rebuildPerformanceFlag acquired, so repeated stop paths
     * do not release twice.
     */
    private boolean locksHeld;
    /**
     * Text form of the last cell location that started a run. It is null until the first change,
     * so the first valid report always counts as a change.
     */
    private String lastCellLocation;
    /**
     * Shows the ongoing notification on each "com.brilevex.asts" broadcast during an out-of-band
     * run.
     */
    private BroadcastReceiver oobResultReceiver;
    private BroadcastReceiver extraReceiver;
    /**
     * Copy of the test currently executing; runScheduledTest clears it before a new copy is made,
     * so it can tell when the posted runnable has produced the copy.
     */
    private volatile ThroughputTest currentTest;

    /**
     * @see Service#onDestroy()
     */

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the telephony registration so cell callbacks do not reach a destroyed service.
        stopCellListener();
    }

    /**
     * @see Service#onCreate()
     */

    @Override
    public void onCreate() {
        super.onCreate();

        CommonCONST.configure(false, this.application);
    }

    /**
     * True only when the "mode_of_operation" preference, or its configured default, is exactly
     * "cell".
     */
    private boolean isCellModeSelected() {
        String mode_of_operation = this.application.getSharedPrefs().getString("mode_of_operation", this.application.getConfigurationDefaults().defaultModeOfOperation());
        return "cell".equals(mode_of_operation);
    }

    /**
     * False when either stop flag is set or cell mode is selected, so in cell mode the cycle
     * receiver continues only while the first cycle is incomplete.
     */
    private boolean canContinueCycle() {
        String mode_of_operation = this.application.getSharedPrefs().getString("mode_of_operation", this.application.getConfigurationDefaults().defaultModeOfOperation());
        return !(this.stopAfterCycleUser || this.stopAfterCell || "cell".equals(mode_of_operation));
    }

    /**
     * @see BaseService#handleServiceMessage(Intent, int)
     */

    @Override
    protected synchronized void handleServiceMessage(Intent intent, int startId) {
        // Dispatches on the intent action first, then on the "command" extra; an unknown command
        // does nothing. Because the method is synchronized, while one command sleeps in a polling
        // loop any other call waits for it.
        Bundle vBundle = intent.getExtras();
        BrilevexApplication application = (BrilevexApplication) getApplication();
        if (intent != null) {
            // The alarm set by scheduleAlarm copies the extras of a "cx" request, so its command
            // extra is still "cx". Checking the action before the command sends such a wake
            // straight to startOobRun instead of drawing a new random delay.
            if ("com.brilevex.ACTION_WAKE_FOR_OOB_RUN".equals(intent.getAction())) {

                long oobId = Long.parseLong(vBundle.getString("o_i"));
                // Every branch below follows the same pattern: on a RuntimeException the run is
                // torn down, falling back to only releasing the locks if teardown itself throws,
                // and the original exception is rethrown so it still surfaces.
                try {
                    startOobRun(startId, application, vBundle);
                } catch (RuntimeException e) { // Let the stack print trace as
                    // android crashes otherwise
                    try {
                        this.stopPerformanceRun(application);
                    } catch (RuntimeException e2) {
                        this.releaseLocks();
                    }
                    throw e;
                }

                return;
            } // ACTION_WAKE_FOR_OOB_RUN
            else if ("CMD_START_SCAN".equals(vBundle.getString("command"))) { // start
                // a new scheduled run
                try {
                    this.handleScheduleCommand(vBundle, startId, application);
                } catch (RuntimeException e) { // Let the stack print trace as
                    // android crashes otherwise
                    try {
                        this.stopPerformanceRun(application);
                    } catch (RuntimeException e2) {
                        this.releaseLocks();
                    }
                    throw e;
                }
                return;
            } else if ("COMMAND_STOP".equals(vBundle.getString("command"))) {
                try {
                    this.stopPerformanceRun(application);
                } catch (RuntimeException e) { // Let the stack print trace as
                    // android crashes otherwise
                    this.releaseLocks();
                    throw e;
                }
                return;
            } else if ("crs".equals(vBundle.getString("command"))) {
                // Rebuilds the application's test lists without the teardown wrapper, then
                // restarts a running non-OOB schedule.
                this.rebuildSchedule();
                return;
            } else if ("cx".equals(vBundle.getString("command"))) {

                long oobId = Long.parseLong(vBundle.getString("o_i"));
                try {
                    // Timed out-of-band request, which may run now, be postponed by an alarm, or
                    // be rejected with a report.
                    this.handleTimedOob(startId, application, vBundle);
                } catch (RuntimeException e) { // Let the stack print trace as
                    // android crashes otherwise
                    try {
                        this.stopPerformanceRun(application);
                    } catch (RuntimeException e2) {
                        this.releaseLocks();
                    }
                    throw e;
                }

                return;
            } else if ("BRILEVEX_DO_NEXT_TEST".equals(vBundle.getString("command"))) { // run
                // the next test of the schedule
                try {
                    // Launches the test at currentIndex, or ends the run once the stop rules
                    // apply.
                    this.runNextTest(vBundle, application);
                } catch (RuntimeException e) {// Let the stack print
                    // trace as android crashes
                    // otherwise
                    try {
                        this.stopPerformanceRun(application);
                    } catch (RuntimeException e2) {
                        this.releaseLocks();
                    }
                    throw e;
                }

                return;
            }

        }

    }

    @Override
    protected boolean isReady() {
        return true;
    }

    /**
     * Posts the rebuild to the front of the handler's queue and polls every 100 ms until it has
     * run, so the restart below sees the new lists. OOB runs are not restarted because their list
     * comes from the request rather than from the application schedules, and a null mode means the
     * last schedule was empty.
     */
    private void rebuildSchedule() {
        this.rebuildDone = false;
        Runnable r = new Runnable() {

            public String toString() {
                return "Runnable() to rebuild the Application test schedules";
            }

            public void run() {
                PerformanceTestService.this.application.rebuildTestSchedules();
                PerformanceTestService.this.rebuildDone = true;
            }
        };
        this.handler.postAtFrontOfQueue(r);
        while (!this.rebuildDone) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // ignore it
            }
        }
        if (this.application.isSpeedRunning() && this.currentMode != null && (this.currentMode != ScanMode.OOB)) {
            this.startSchedule(this.currentMode);
        }

    }

    /**
     * Extras arrive as strings, and a missing, empty or unparsable value returns the default. For
     * example "3" gives 3, while "" or "x" gives defaultValue.
     */
    private int readIntExtra(final Bundle vBundle, String key, int defaultValue) {
        int result = defaultValue;
        String vInt = vBundle.getString(key);
        if (vInt != null && !"".equals(vInt)) {
            try {
                result = Integer.parseInt(vInt);
            } catch (Throwable e) {
                result = defaultValue;
            }
        }
        return result;
    }

    /**
     * Spreads repeated out-of-band runs over time by picking one random slot and running only that
     * one on this device. The request is rejected with a report when it lacks a scenario or
     * time-to-live, lacks its "time" stamp, is already older than its time-to-live, or when the
     * chosen slot would fall past it.
     */
    private void handleTimedOob(int startId, BrilevexApplication application, final Bundle vBundle) {
        long oobId = Long.parseLong(vBundle.getString("o_i"));

        int vRuns = readIntExtra(vBundle, "o_nb", 1);
        // o_bd is treated as seconds between slots; it is multiplied by 1000 below.
        int vTimeSpread = readIntExtra(vBundle, "o_bd", 0);

        // A single run or a zero spread skips the slot logic and the time checks below;
        // startOobRun applies its own gates.
        if (vRuns <= 1 || vTimeSpread == 0) {
            // If only need to run once, or options are zero, just parse and
            // run now.
            this.startOobRun(startId, application, vBundle);
            return;
        }

        // must schedule on the fly
        Random rnd = new Random();
        int abs = vRuns - 1;
        // vRuns is at least 2 here, so the bound is at least 1 and keepRun falls in 0 to vRuns -
        // 2, where 0 means run immediately. With o_nb 4 the slot is 0, 1 or 2.
        int keepRun = rnd.nextInt(abs);


        // Falls back to 5 minutes when p_ttl is missing or unparsable, though a missing p_ttl is
        // rejected below anyway.
        int oobTestMaxDuration = readIntExtra(vBundle, "p_ttl", 5);

        // check validity
        String vScenario = vBundle.getString("perf_scenario");
        if (!CampaignCriteriaChecker.isPresent(vScenario)) {
            // Did not have a scenario, and is needed anyway
            reportOob(oobId, new OobReport(STOP_REASON.OOB_NO_SCENARIO, null, null, null, null, null, vScenario));
            return;
        }
        String vMaxLife = vBundle.getString("p_ttl");
        if (!CampaignCriteriaChecker.isPresent(vMaxLife)) {
            reportOob(oobId, new OobReport(STOP_REASON.OOB_KO_NO_TIME_TO_LIVE, null, null, null, null, null, null));
            return;
        } else {
            // A present but non-numeric p_ttl throws NumberFormatException here, which reaches the
            // handler in handleServiceMessage.
            int vTest = Integer.parseInt(vMaxLife);
            // For example, p_ttl "5" gives 300000 ms.
            int maxLifeMillis = vTest * 60000; // convert from minutes to milliseconds
            if (vBundle.getString("time") != null) {
                long timeSched = Long.parseLong(vBundle.getString("time"));
                // Age of the request: local time minus the "time" extra, both in epoch
                // milliseconds.
                long timeDiff = System.currentTimeMillis() - timeSched;
                if (timeDiff > maxLifeMillis) {
                    reportOob(oobId, new OobReport(STOP_REASON.OOB_KO_TIME_TO_LIVE, null, null, null, null, null, "old:" + timeDiff
                            + " vs " + maxLifeMillis));
                    return;
                }
            } else {
                reportOob(oobId, new OobReport(STOP_REASON.OOB_KO_TIME, null, null, null, null, null, null));
                return;
            }
        }

        String vSched = vBundle.getString("time");
        if (!CampaignCriteriaChecker.isPresent(vSched)) {
            reportOob(oobId, new OobReport(STOP_REASON.OOB_KO_TIME, null, null, null, null, null, null));
        } else {
            long timeSched = Long.parseLong(vBundle.getString("time"));
            long timeDiff = System.currentTimeMillis() - timeSched;
            if (keepRun == 0) {
                this.startOobRun(startId, application, vBundle);
                // Done
            } else {

                // Rejects a slot that would start after the time-to-live, measured from the
                // request time. Example: o_bd 30, keepRun 2, a request 60 s old and p_ttl 5 give
                // 60000 + 60000 = 120000, which is not above 300000, so an alarm is set 60 s from
                // now.
                if (timeDiff + ((vTimeSpread * keepRun) * 1000) > (oobTestMaxDuration * 60 * 1000)) {
                    // Out of time
                    reportOob(oobId, new OobReport(STOP_REASON.OOB_KO_TIME, null, null, null, null, null,
                            String.format("%sms > %sms", timeDiff + (vTimeSpread * keepRun) * 1000, (oobTestMaxDuration * 60 * 1000))));
                } else {
                    long nextRun = System.currentTimeMillis() + ((vTimeSpread * keepRun) * 1000);
                    // The delay is computed in int arithmetic; a product that wrapped negative
                    // puts nextRun before now, and it is reported instead of scheduled.
                    if (nextRun < System.currentTimeMillis()) {
                        reportOob(oobId, new OobReport(STOP_REASON.OOB_KO_TIME, null, null, null, null, null, "Time overflow"));
                        return;
                    }
                    this.scheduleAlarm(application, vBundle, rnd, nextRun);
                }
            }
        }

    }

    /**
     * Wakes this service at nextRun with ACTION_WAKE_FOR_OOB_RUN and the request extras. A random
     * request code makes it unlikely that two alarms share one PendingIntent, which with
     * FLAG_UPDATE_CURRENT would only have its extras replaced. From API 23 the alarm is exact and
     * allowed while idle, from API 19 it is exact, and before that plain set is used.
     */
    private void scheduleAlarm(BrilevexApplication application, final Bundle vBundle, Random rnd, long nextRun) {
        Intent vToSchedule = new Intent(this, this.getClass()).setAction("com.brilevex.ACTION_WAKE_FOR_OOB_RUN");
        vToSchedule.putExtras(vBundle);
        AlarmManager am = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);

        PendingIntent operation = PendingIntent.getService(application, rnd.nextInt(), vToSchedule, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= 23) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextRun, operation);
        } else if (android.os.Build.VERSION.SDK_INT >= 19) {
            am.setExact(AlarmManager.RTC_WAKEUP, nextRun, operation);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, nextRun, operation);
        }
    }

    /**
     * Runs a single out-of-band cycle. The request must pass the active and passive scan gates and
     * the campaign criteria, and each failure is reported with its stop reason. The scenario is
     * parsed on the handler and becomes the OOB schedule. Two receivers are then registered: one
     * for progress notifications, and one that chains tests until the last, then reports every
     * result and stops the run.
     */
    private void startOobRun(int startId, BrilevexApplication application, final Bundle vBundle) {
        long oobId = Long.parseLong(vBundle.getString("o_i"));
        CollectTrigger why = (CollectTrigger) vBundle.getSerializable("why");
        STOP_REASON reject = ScanGate.activeScanStopReason(application, why);
        if (reject != null) {
            reportOob(oobId, new OobReport(reject, null, null, null, null, null, null));
            return;
        }
        reject = ScanGate.passiveScanStopReason(application, why);
        if (reject != null) {
            reportOob(oobId, new OobReport(reject, null, null, null, null, null, null));
            return;
        }
        CriteriaCheckResult oobReject = CampaignCriteriaChecker.checkOutOfBand(application, vBundle);
        if (oobReject != null) {
            reportOob(oobId, new OobReport(oobReject.failureReason, null, null, null, null, null, oobReject.message));
            return;
        }
        this.oobReady = false;
        Runnable parser = new Runnable() {

            public String toString() {
                return "Runnable() to create test schedule for OOB";
            }

            public void run() {
                try {
                    int localPort = -1;
                    int remotePort = -1;

                    String host = vBundle.getString("st_controlserver");
                    // A port extra that is absent or not numeric leaves that port at -1.
                    if (vBundle.containsKey("st_controlport")) {
                        try {
                            remotePort = Integer.parseInt(vBundle.getString("st_controlport"));
                        } catch (NumberFormatException ex) {

                        }

                    }
                    if (vBundle.containsKey("st_u_controlport")) {
                        try {
                            localPort = Integer.parseInt(vBundle.getString("st_u_controlport"));
                        } catch (NumberFormatException ex) {

                        }

                    }
                    ScanMode type = (ScanMode) vBundle.getSerializable("PERFORMANCE_SCHEDULE_KIND");
                    PerformanceTestService.this.parsedOobTests = PerformanceTestService.buildTests(application, type, vBundle.getString("perf_scenario"), host, remotePort,
                            vBundle.getString("st_u_controlserver"), localPort);

                } catch (Throwable e) {
                    PerformanceTestService.this.parsedOobTests = null;
                } finally {
                    PerformanceTestService.this.oobReady = true;
                }

            }
        };

        this.handler.postAtFrontOfQueue(parser);
        while (!this.oobReady) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // ignore it
            }
        }

        if (this.parsedOobTests == null || this.parsedOobTests.size() == 0) {
            reportOob(oobId, new OobReport(STOP_REASON.OOB_CANNOT_PARSE_SCENARIO, null, null, null, null, null, vBundle.getString("perf_scenario")));
            return;
        }
        application.oobRunning = true;
        this.oobSchedule = this.parsedOobTests;
        // The result of startSchedule is not checked; the list is non-empty here because of the
        // check above.
        this.startSchedule(ScanMode.OOB);
        oobResultReceiver = new BroadcastReceiver() {

            /**
             * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
             *      android.content.Intent)
             */
            @Override
            public void onReceive(Context context, Intent intent) {
                final int testId = intent.getIntExtra("com.brilevex.sti", -1);
                // A missing extra (-1) posts nothing. Otherwise the index is reduced modulo
                // tests.size() and shown 1-based.
                if (testId != -1) {
                    showOngoingNotification(testId % tests.size());
                }

            }
        };
        application.getLocalBroadcastManager().registerReceiver(oobResultReceiver, new IntentFilter("com.brilevex.asts"));
        this.cycleReceiver = new BroadcastReceiver() {

            public void onReceive(Context context, Intent intent) {
                // Any finished test other than the last slot requests the next one; a missing
                // extra reads as -1 and is treated as not last.
                if (intent.getIntExtra("com.brilevex.sti", -1) != tests.size() - 1) {

                    ThroughputTest tst = tests.get(currentIndex % tests.size());
                    int thisIndex = currentIndex % tests.size();
                    // Recomputes start timestamps from now plus the next test's getRetries()
                    // value, which prepareSchedule set to its position.
                    alignStartTimes(System.currentTimeMillis() + tst.getRetries(), currentIndex);
                    // The intent carries the run's startId, which runScheduledTest matches against
                    // activeStartId.
                    startService(new Intent(PerformanceTestService.this, PerformanceTestService.class).putExtra("command", "BRILEVEX_DO_NEXT_TEST").putExtra(
                            "START_ID", startId).putExtra("START_DELAYED_MILLISECONDS", tst.getRetries()));
                } else {

                    // this is the last slot
                    Integer[] lowerBounds = new Integer[tests.size()];
                    Integer[] upperBounds = new Integer[tests.size()];
                    String[] names = new String[tests.size()];
                    double[] rates = new double[tests.size()];
                    String[] stopReasons = new String[tests.size()];
                    for (int i = 0; i < tests.size(); i++) {
                        ThroughputResult res = application.testResults[i];
                        if (res == null) {
                            rates[i] = -1d;
                            stopReasons[i] = null;
                        } else {
                            rates[i] = res.computeByMode();
                            stopReasons[i] = res.stopReason;
                            names[i] = res.name;
                            lowerBounds[i] = res.lowerBound;
                            upperBounds[i] = res.upperBound;
                        }
                    }
                    PerformanceTestService.this.updateEndNotification();
                    // After this, notify via web service
                    reportOob(oobId, new OobReport(STOP_REASON.SINGLE_CYCLE, rates, stopReasons, lowerBounds, upperBounds, names, null));
                    // oobRunning is cleared before the run is torn down.
                    application.oobRunning = false;
                    PerformanceTestService.this.stopPerformanceRun(application);
                }
            }
        };
        application.getLocalBroadcastManager().registerReceiver(this.cycleReceiver, new IntentFilter("com.brilevex.astf"));
        this.rebuildPerformanceFlag();
        // Makes startRun end after one cycle. ScanMode.REGULAR below only means the passive-only
        // battery and BSSID steps are skipped, because startSchedule has already chosen the OOB
        // list.
        vBundle.putBoolean("ST_STOP_after_1_cycle_user", true);
        try {
            this.startRun(startId, vBundle, ScanMode.REGULAR);
        } catch (Throwable e) {

            // A failure while starting is reported as OOB_EXCEPTION with its message, and the run
            // is torn down.
            reportOob(oobId, new OobReport(STOP_REASON.OOB_EXCEPTION, null, null, null, null, null, e.getMessage()));
            this.stopPerformanceRun(application);
        }
    }

    /**
     * testIndex is 0-based and shown as testIndex + 1 of tests.size(). Notification id 17283 is
     * shared with updateEndNotification, so the end notice replaces this one.
     */
    private void showOngoingNotification(int testIndex) {
        Notification notification = this.application.getActiveTestOngoingNotification(testIndex + 1, tests.size());
        if (notification != null) {
            NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(17283, notification);

        }
    }

    /**
     * Replaces the ongoing notification with the end one, or removes it when the application
     * returns none.
     */
    private void updateEndNotification() {
        int WIFI_NOTIFICATION_ID = 17283;
        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification wifiNotification = this.application.getActiveTestEndNotification(tests.size());
        if (wifiNotification != null) {
            mNotificationManager.notify(WIFI_NOTIFICATION_ID, wifiNotification);
        } else {
            mNotificationManager.cancel(WIFI_NOTIFICATION_ID);
        }
    }

    /**
     * Sizes the application's per-test arrays to the current list, including any sleep task
     * appended by startSchedule, so it must run after tests is final. Each position gets a bucket
     * of capacity 5, results are cleared, and each test's setRetries value is set to its position.
     */
    private void prepareSchedule() {
        this.application.timestampHistory = new long[this.tests.size()];
        this.application.measurementBuckets = new BoundedBlockingQueue[this.tests.size()];
        for (int i = 0; i < tests.size(); i++) {
            this.application.measurementBuckets[i] = new BoundedBlockingQueue<ThroughputResult>(5);
        }
        this.application.testResults = new ThroughputResult[this.tests.size()];
        this.application.currentMeasurement = null;
        // now "wire" measurement buffers and test indexes
        for (int i = 0; i < tests.size(); i++) {
            this.tests.get(i).setRetries(i);
        }
    }

    /**
     * Outcome of one out-of-band request. The arrays are parallel and indexed by test position,
     * and every rejection path leaves them null.
     */
    private static class OobReport {

        public STOP_REASON reason;
        public double[] rates;
        public String[] stopReasons;
        public Integer[] lowerBounds;
        public Integer[] upperBounds;
        public String[] names;
        public String error;

        public OobReport(STOP_REASON reason, double[] rates, String[] stopReasons, Integer[] lowerBounds, Integer[] upperBounds, String[] names, String error) {
            super();
            this.reason = reason;
            this.rates = rates;
            this.stopReasons = stopReasons;
            this.lowerBounds = lowerBounds;
            this.upperBounds = upperBounds;
            this.names = names;
            this.error = error;
        }

        @Override
        public String toString() {
            // Returns a fixed text instead of the field values.
            return "Snooping in, heh ?";
        }
    }

    /**
     * Sends the outcome as query parameters of a single portal URI: sender and version, device
     * build, the OOB id and reason, the joined result arrays, telephony details and, when a
     * current fix exists, the location and geocoded address.
     */
    private void reportOob(long oobId, OobReport oobReport) {
        Uri.Builder vBuilder = Uri.parse("https://portal.example/ws/oob/report").buildUpon();
        vBuilder.appendQueryParameter(NetworkMessagingService.fromKey, this.application.getFrom());
        vBuilder.appendQueryParameter(NetworkMessagingService.idKey, this.versionName);
        vBuilder.appendQueryParameter("ssv", "3.9.6.3ga");
        vBuilder.appendQueryParameter("id", "and-" + this.phoneId);
        vBuilder.appendQueryParameter("time", String.valueOf(System.currentTimeMillis()));
        Long tiemOffset = CommonCONST.getTimeOffset(this.application);
        if (tiemOffset != null) {
            vBuilder.appendQueryParameter("to", String.valueOf(tiemOffset));
        }
        vBuilder.appendQueryParameter("pm", Build.DEVICE);
        vBuilder.appendQueryParameter("pd", Build.DISPLAY);
        vBuilder.appendQueryParameter("pl", String.valueOf(Build.VERSION.SDK_INT));
        vBuilder.appendQueryParameter("o_i", String.valueOf(oobId));
        vBuilder.appendQueryParameter("o_o", String.valueOf(oobReport.reason));
        // String.valueOf turns a null error into the text "null", so o_e is always present.
        vBuilder.appendQueryParameter("o_e", String.valueOf(oobReport.error));
        vBuilder.appendQueryParameter("o_nt", Joiner.joinIntegers(oobReport.lowerBounds));
        vBuilder.appendQueryParameter("o_nst", Joiner.joinIntegers(oobReport.upperBounds));
        vBuilder.appendQueryParameter("o_k", Joiner.joinObjects(oobReport.names));
        vBuilder.appendQueryParameter("o_r", Joiner.joinDoubles(oobReport.rates));
        vBuilder.appendQueryParameter("o_sr", Joiner.joinObjects(oobReport.stopReasons));
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            // get network informations
            if (!CommonCONST.isDeviceIdRestricted(this.application)) {
                vBuilder.appendQueryParameter("tdi", telephonyManager.getDeviceId());
                if (!CommonCONST.isSubscriberInfoRestricted(this.application)) {
                    vBuilder.appendQueryParameter("tsi", telephonyManager.getSubscriberId());
                    vBuilder.appendQueryParameter("tdm", telephonyManager.getLine1Number());
                }
            }

            vBuilder.appendQueryParameter("roam", String.valueOf(telephonyManager.isNetworkRoaming()));
            vBuilder.appendQueryParameter("radio", String.valueOf(NetworkTypes.toRadioName(telephonyManager.getNetworkType())));
            vBuilder.appendQueryParameter("mccmnc", String.valueOf(telephonyManager.getNetworkOperator()));
            vBuilder.appendQueryParameter("hmccmnc", String.valueOf(telephonyManager.getSimOperator()));
            vBuilder.appendQueryParameter("calls", String.valueOf(telephonyManager.getCallState()));
            vBuilder.appendQueryParameter("gNN", telephonyManager.getNetworkOperatorName());
        }
        // The second argument is 86,400,000 ms (one day) before now. An outdated fix, or one
        // without a location, adds no location parameters.
        LocationFix fix = LocationProviderFactory.create((ViewerApplication) this.application).fetchLocation(100000, System.currentTimeMillis() - 24 * 60 * 60 * 1000, false);
        if (fix != null && fix.location != null && !fix.outdated) {
            Geocoder vGeocoder = new Geocoder(this);

            try {
                // Up to 10 results are requested.
                List<Address> vAddresses = vGeocoder.getFromLocation(fix.location.getLatitude(), fix.location.getLongitude(), 10);

                // Only the first geocoder result is used. Line text is sent only when the address
                // has at least one line.
                if (vAddresses.size() > 0) {
                    vBuilder.appendQueryParameter("c_locality", String.valueOf(vAddresses.get(0).getLocality()));
                    vBuilder.appendQueryParameter("c_country", String.valueOf(vAddresses.get(0).getCountryCode()));
                    StringBuffer vLines = new StringBuffer();
                    // getMaxAddressLineIndex is -1 for an address with no lines, which skips the
                    // loop. Each line is followed by the same separator character that buildTests
                    // splits on, including after the last line.
                    for (int i = 0; i <= vAddresses.get(0).getMaxAddressLineIndex(); i++) {
                        vLines.append(vAddresses.get(0).getAddressLine(i)).append("\u0a05");
                    }
                    if (vAddresses.get(0).getMaxAddressLineIndex() >= 0) {
                        vBuilder.appendQueryParameter("c_lines", vLines.toString());
                    }
                }

            } catch (Throwable e) {
                // sometimes geocoder not available and
                // throws IOException
            }

            // Coordinates, accuracy, fix time and provider are added even when geocoding threw.
            vBuilder.appendQueryParameter("c_latitude", String.valueOf(fix.location.getLatitude()));
            vBuilder.appendQueryParameter("c_longitude", String.valueOf(fix.location.getLongitude()));
            vBuilder.appendQueryParameter("c_accuracy", String.valueOf(fix.location.getAccuracy()));
            vBuilder.appendQueryParameter("c_time", String.valueOf(fix.location.getTime()));
            vBuilder.appendQueryParameter("lprovider", String.valueOf(fix.location.getProvider()));
        }

        // now complete and send
        String encoded = vBuilder.build().toString();
        PortalMessagingService.send(this, encoded);
    }

    /**
     * Picks the test list for the mode. When it is non-empty, the method records the mode, appends
     * a sleep task for any positive gap between the total and lap cycle lengths, and sizes the
     * shared arrays. It returns false and clears currentMode when the list is null or empty, and a
     * mode not listed leaves tests as it was.
     */
    private boolean startSchedule(ScanMode mode) {
        boolean result = false;
        switch (mode) {
            case EXTENDED: {
                this.tests = this.application.getTestList(true);
                break;
            }

            case REGULAR: {
                this.tests = this.application.getTestList(false);
                break;
            }

            case PASSIVE: {
                this.tests = this.application.getPassiveTestList();
                break;
            }

            case OOB: {
                this.tests = this.oobSchedule;
                break;
            }
            default:
                break;
        }
        if (this.tests == null || this.tests.isEmpty()) {
            this.currentMode = null;
        } else {
            this.currentMode = mode;

            // full lap time
            int lap = this.getCycleSeconds();
            // time left before next
            int toWait = this.totalCycleSeconds() - lap;
            if (toWait < 0) {
                // A lap longer than the total cycle is treated as a scheduling error.
                throw new RuntimeException(String.format("Scheduling error 1 : %d vs %d", this.totalCycleSeconds(), lap));
            }
            int delta = this.totalCycleSeconds() - lap;
            if (delta > 0) {
                // The gap in seconds becomes the sleep task's duration in milliseconds.
                this.tests.add(new NopTask(mode, "Sleep", this.application, false, 0, 0, delta * 1000));
            }
            this.prepareSchedule();
            result = true;
        }
        return result;
    }

    /**
     * Starts a scheduled run unless one is already running. Every mode must pass the active scan
     * gate; passive runs must also pass the passive gate and the campaign criteria, which are
     * first stored from the bundle. Rejections return silently, unlike out-of-band requests, which
     * report them. In cell mode the run starts on each cell location change instead of
     * immediately.
     */
    private void handleScheduleCommand(final Bundle vBundle, int startId, BrilevexApplication application) {

        if (this.running) {
            return; // "reentrant", avoid
        }
        ScanMode mode = (ScanMode) vBundle.getSerializable("PERFORMANCE_SCHEDULE_KIND");
        if (mode == ScanMode.PASSIVE) {
            CampaignCriteriaChecker.putConfigCriteria(application, vBundle);
        }
        final CollectTrigger why = (CollectTrigger) vBundle.getSerializable("why");
        STOP_REASON reject = ScanGate.activeScanStopReason(application, why);
        if (reject != null) {
            return;
        }
        if (mode == ScanMode.PASSIVE) {

            reject = ScanGate.passiveScanStopReason(application, why);
            if (reject != null) {
                return;
            }
            CriteriaCheckResult campaignReject = CampaignCriteriaChecker.checkOutOfBand(application, vBundle);
            if (campaignReject != null) {
                // campaign was rejected for some reason
                return;
            }

        }

        if (this.startSchedule(mode)) {
            final CollectTrigger trigger = (CollectTrigger) vBundle.getSerializable("why");

            // The previous receiver and cell listener are removed so only one of each drives this
            // schedule.
            if (this.cycleReceiver != null) {
                application.getLocalBroadcastManager().unregisterReceiver(this.cycleReceiver);
            }
            this.stopCellListener();
            // done if cycle done
            this.cycleReceiver = new BroadcastReceiver() {

                /**
                 * After test completion reception sets is intent for next.
                 *
                 * @see android.content.BroadcastReceiver#onReceive(android.content.Context,
                 *      android.content.Intent)
                 */
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Continues while the cycle may repeat or the first cycle is not finished. In
                    // synchronized mode runScheduledTest already sends the next intent, so nothing
                    // is done here.
                    if (canContinueCycle() || currentIndex < tests.size()) {
                        if (!syncSpeedTests) {
                            // currentIndex was incremented when the finished test started, so
                            // currentIndex - 1 is that test and currentIndex is the next. With 3
                            // tests and currentIndex 4, fromTest is 0 and toTest is 1.
                            // currentIndex is at least 1 here because a test has run.
                            int fromTest = (currentIndex - 1) % tests.size();
                            int toTest = currentIndex % tests.size();
                            ThroughputTest fromTst = PerformanceTestService.this.tests.get(fromTest);
                            ThroughputTest toTst = PerformanceTestService.this.tests.get(toTest);
                            int fromTs = fromTst.getRetries();
                            // Aligning from toTest sets its timestamp to exactly now + fromTs, so
                            // nextDelay comes out as fromTs minus the few milliseconds spent
                            // since.
                            alignStartTimes(System.currentTimeMillis() + fromTs, toTest);

                            long toActive = application.timestampHistory[toTest];
                            long nextStamp = System.currentTimeMillis();
                            int nextDelay = (int) (toActive - nextStamp);
                            startService(new Intent(PerformanceTestService.this, PerformanceTestService.class).putExtra("command", "BRILEVEX_DO_NEXT_TEST")
                                    .putExtra("START_ID", startId).putExtra("why", trigger).putExtra("START_DELAYED_MILLISECONDS", nextDelay));
                        }
                    } else {

                        // At the end of a cycle in cell mode, unless the user asked to stop, only
                        // the speed flag and running are cleared: the service and cell listener
                        // stay, so the next cell change can start another run. Otherwise
                        // PerformanceTestHelper stops the tests.
                        if (!stopAfterCycleUser && application.isCellModeOfOperationRunning()) {
                            application.setSpeedRunning(false); // keep service running
                            running = false;

                        } else {
                            PerformanceTestHelper.stopTests(application);
                        }
                    }
                }
            };
            application.getLocalBroadcastManager().registerReceiver(this.cycleReceiver, new IntentFilter("com.brilevex.astf"));

            this.rebuildPerformanceFlag();

            // Cycle counter, incremented by runScheduledTest each time position 0 starts.
            application.networkTypeCode = 0;
            if (!this.isCellModeSelected()) { // on other than cell mode, just go
                // now
                this.startRun(startId, vBundle, mode);
            } else {
                // must register cell listener and start as needed
                TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                this.cellListener = new PhoneStateListener() {

                    private TelephonyManager telephonyManager = (TelephonyManager) PerformanceTestService.this.getSystemService(Context.TELEPHONY_SERVICE);

                    public void onCellLocationChanged(CellLocation location) {
                        super.onCellLocationChanged(location);
                        // Ignores null locations and reports that arrive while the network type is
                        // unknown.
                        if (location != null && this.telephonyManager.getNetworkType() != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                            boolean locationHasChanged = true;
                            if (location instanceof GsmCellLocation) {
                                GsmCellLocation gsmLocation = (GsmCellLocation) location;
                                // A GSM location counts as changed only with a known cell id and a
                                // text different from the last one. A CDMA location only needs a
                                // different text, and any other type always counts as changed.
                                locationHasChanged = gsmLocation.getCid() != -1 &&
                                        !location.toString().equals(lastCellLocation);
                            } else if (location instanceof CdmaCellLocation) {
                                CdmaCellLocation cdmaLocation = (CdmaCellLocation) location;
                                locationHasChanged = !location.toString().equals(lastCellLocation);
                            }
                            if (locationHasChanged) {
                                Toast toast = Toast.makeText(PerformanceTestService.this, "Cell changed from " + lastCellLocation + " to " + location
                                        + ", running single performance test if not already running", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP, 0, 100);
                                toast.show();
                                lastCellLocation = location.toString();
                                playAlert();

                                // The bundle marks this as a one-cycle cell run, keeps the user
                                // stop flag from the start command or the current field, and
                                // passes the trigger. startRun merges these flags if a run is
                                // already going.
                                Bundle tmpBundle = new Bundle();

                                tmpBundle.putBoolean("ST_STOP_after_1_cycle_4cell", true);
                                tmpBundle.putBoolean("ST_STOP_after_1_cycle_user", vBundle.getBoolean("ST_STOP_after_1_cycle_user", stopAfterCycleUser));
                                tmpBundle.putSerializable("why", trigger);
                                startRun(startId, tmpBundle, mode);

                            }
                        }
                    }
                };
                mTelephonyManager.listen(this.cellListener, PhoneStateListener.LISTEN_CELL_LOCATION);
                application.setCellModeRunning(true);
            }
        }
    }

    private void stopPerformanceRun(BrilevexApplication application) {
        // Nothing is done unless a run or the cell listener is active. The current test finishes first, and listeners
        // and receivers are detached before the shared state is reset.
        if (this.running || this.cellListener != null) {
            this.waitForTestToFinish();
            this.stopCellListener();
            if (this.extraReceiver != null) {
                application.getLocalBroadcastManager().unregisterReceiver(this.extraReceiver);
                this.extraReceiver = null;
            }
            if (this.cycleReceiver != null) {
                application.getLocalBroadcastManager().unregisterReceiver(this.cycleReceiver);
                this.cycleReceiver = null;
            }
            if (this.oobResultReceiver != null) {
                application.getLocalBroadcastManager().unregisterReceiver(this.oobResultReceiver);
                this.oobResultReceiver = null;
            }
            application.setCellModeRunning(false);
            application.cachedTimestamp = null;
            application.setSpeedRunning(false);
            application.networkTypeCode = 0;
            application.totalScanMs = 0;
            this.activeStartId = -1;
            this.running = false;
            // The last known location is stored as "latitude:longitude", for example "1.5:2.5",
            // along with its accuracy and the stop time.
            Location location = PhilippeLocationManager.getLastKnownLocation(this);
            SharedPreferences localPrefs = application.getSharedPrefs();
            localPrefs.edit().putString("perf_lastLocation", String.format("%s%s%s", location.getLatitude(), ":", location.getLongitude())).putFloat("perf_lastAcc",
                    location.getAccuracy()).putLong("perf_lastrun", System.currentTimeMillis()).commit();
            this.releaseLocks();
            // Pending network messages are sent before stopIfIdle(-1).
            NetworkMessagingService.forceSend(application);
            stopIfIdle(-1);
        }

    }

    /**
     * Calls reset() on the running copy, then polls every second until the field is cleared or
     * that copy reports it is no longer running. The field is re-read each time because
     * runScheduledTest may replace it.
     */
    private void waitForTestToFinish() {
        ThroughputTest runningTest = this.currentTest;
        if (runningTest != null) {
            runningTest.reset();

            while (this.currentTest != null && this.currentTest.isRunning()) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // ignore this
                }
            }
        }
    }

    /**
     * Because && binds tighter than ||, the condition reads as "no stop flag set, or first cycle
     * not finished". When neither holds, a user stop or a non-cell run sends COMMAND_STOP with
     * reason SINGLE_CYCLE, while a cell-mode run only clears the speed flag and waits for the next
     * cell change.
     */
    private void runNextTest(Bundle vBundle, BrilevexApplication application) {
        if (!this.stopAfterCycleUser && !this.stopAfterCell || this.currentIndex < this.tests.size()) {
            ThroughputTest tst = this.tests.get(this.currentIndex % this.tests.size());
            this.runScheduledTest(tst, vBundle, application);
        } else {
            if (!this.stopAfterCycleUser && application.isCellModeOfOperationRunning()) {
                application.setSpeedRunning(false); // keep service running
            } else {
                startService(new Intent(this, PerformanceTestService.class).putExtra("command", "COMMAND_STOP").putExtra("WHY_STOP", STOP_REASON.SINGLE_CYCLE));
            }
        }
    }

    /**
     * Starts a run or updates the one in progress. While running, the stop flags from the bundle
     * are OR-ed into the current ones. Otherwise the run is refused, with only a log entry, when
     * the two pending message counters together exceed send_maxpending, and it starts only if the
     * application is not already speed running.
     */
    private void startRun(int startId, Bundle vBundle, ScanMode mode) {
        long[] vStatus = NetworkMessagingService.loadCounters(this.application);
        long pendingCount = vStatus[0] + vStatus[1];
        SharedPreferences localPrefs = this.application.getSharedPrefs();
        int maxPending = localPrefs.getInt("send_maxpending", application.getConfigurationDefaults().confKeyCollectAllMaxPendingMessages());
        ThroughputTest currentTest = this.tests.get(this.currentIndex % this.tests.size());
        if (this.running) {
            this.stopAfterCycleUser = this.stopAfterCycleUser | vBundle.getBoolean("ST_STOP_after_1_cycle_user", this.stopAfterCell);
            this.stopAfterCell = this.stopAfterCell | vBundle.getBoolean("ST_STOP_after_1_cycle_4cell", false);
        }

        else if (pendingCount > maxPending) {
            // too many pending messages, only log it
            AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", currentTest.getName(), pendingCount, maxPending);
        } else if (!this.application.isSpeedRunning()) {
            if (mode == ScanMode.PASSIVE) {
                // Passive runs apply the battery policy and, when on Wi-Fi, add the BSSID to the
                // saved history.
                BatteryPolicy.apply(application, ScreenStateMonitor.currentState(this.application));
                ConnectivityManager connManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo vInfo = connManager.getActiveNetworkInfo();
                if (vInfo != null && vInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    WifiManager vWifi = (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
                    WifiInfo vWifiInfo = vWifi.getConnectionInfo();
                    if (vWifiInfo != null) {
                        this.application.getBssidHistory().add(vWifiInfo.getBSSID());
                        this.application.getBssidHistory().save(application.getSharedPrefs());
                    }
                }
            }
            this.running = true;
            this.currentIndex = 0;
            this.activeStartId = startId;
            this.application.cachedTimestamp = null;
            this.stopAfterCycleUser = vBundle.getBoolean("ST_STOP_after_1_cycle_user", false);
            this.stopAfterCell = vBundle.getBoolean("ST_STOP_after_1_cycle_4cell", false);

            // totalScanMs holds the run start time and is passed to each test copy through
            // setTimeout; stopPerformanceRun sets it back to 0.
            this.application.totalScanMs = System.currentTimeMillis();
            application.setSpeedRunning(true);
            this.timeOffset = CommonCONST.getTimeOffset(application);
            this.syncSpeedTests = vBundle.getBoolean("sync_speed_test", this.application.getSharedPrefs().getBoolean("time_synced_speed_tests",
                    this.application.getConfigurationDefaults().confKeyPerformanceSynchronizeDevices()));

            // Without an offset, timestamps are aligned to the next whole second and the first
            // test runs directly; START_ID is put in the bundle so runScheduledTest accepts it.
            // For now = 12,345,678 ms, the target is 1000 × (12,346,678 / 1000) = 12,346,000.
            if (this.timeOffset == null) {
                this.alignStartTimes(1000 * ((System.currentTimeMillis() + 1000) / 1000), 0);
                vBundle.putInt("START_ID", startId);
                this.runScheduledTest(currentTest, vBundle, application);
            } else {
                int nextDelay = 0;
                if (this.syncSpeedTests) {
                    // start on the next multiple of the cycle length in minutes,
                    // measured on the offset-corrected clock
                    Calendar vTime = Calendar.getInstance();
                    vTime.getTime();
                    int minute = vTime.get(Calendar.MINUTE);
                    vTime.add(Calendar.MILLISECOND, (int) this.timeOffset.longValue());
                    float roughMinutes = (float) this.totalCycleSeconds() / (60);
                    int fullMinutes = (int) Math.ceil(roughMinutes); // must wait more (to complete cycle time)
                    minute = vTime.get(Calendar.MINUTE);
                    // Example: a 150 s cycle gives 2.5, rounded up to 3 minutes. At corrected
                    // minute 14 the target is 14 + 3 − 2 = 15, and at minute 15 it is 18, so the
                    // start is always strictly later. Calendar is lenient by default, so minute 60
                    // rolls into the next hour. A 0 s cycle gives fullMinutes 0, and the modulo
                    // throws ArithmeticException.
                    minute += fullMinutes - (minute % fullMinutes);
                    vTime.set(Calendar.SECOND, 0);
                    vTime.set(Calendar.MILLISECOND, 0);
                    vTime.set(Calendar.MINUTE, minute);
                    // Removes the offset again so nextDelay is measured on the local clock.
                    vTime.add(Calendar.MILLISECOND, (int) -this.timeOffset.longValue());
                    nextDelay = (int) (vTime.getTime().getTime() - System.currentTimeMillis());
                }
                // Without synchronization nextDelay stays 0, and the first test is requested at
                // once.
                this.startService(new Intent(this, PerformanceTestService.class).putExtras(vBundle).putExtra("command", "BRILEVEX_DO_NEXT_TEST").putExtra("START_ID",
                        this.activeStartId).putExtra("why", (CollectTrigger) vBundle.getSerializable("why")).putExtra("START_DELAYED_MILLISECONDS", nextDelay));
                this.alignStartTimes(nextDelay + System.currentTimeMillis(), 0);
            }
        }

    }

    /**
     * Integer division truncates, so 2500 ms of tests counts as 2 s; getCycleSeconds below
     * computes the same value.
     */
    public int totalCycleSeconds() {
        return this.sumDurationsUpTo(this.tests.size()) / 1000;
    }

    public int getCycleSeconds() {
        return this.sumDurationsUpTo(this.tests.size()) / 1000;
    }

    /**
     * Sums getSampleCount() over positions 0 to upto − 1, and callers treat the sum as
     * milliseconds. upto must not exceed tests.size().
     */
    public int sumDurationsUpTo(int upto) {
        int result = 0;
        for (int i = 0; i < upto; i++) {
            ThroughputTest t = this.tests.get(i);
            result += t.getSampleCount();
        }
        return result;

    }

    /**
     * Calculates all starttimes for this particular test run and beyond.
     *
     * @param nextTimeStamp
     * @param fromTest
     */
    protected void alignStartTimes(long nextTimeStamp, int fromTest) {
        // Positions from fromTest onward start back to back from nextTimeStamp, and earlier
        // positions are pushed one total cycle later. Example: with durations of 10 s, 20 s and 30
        // s, fromTest 1 and nextTimeStamp T, subtract is 10000. Position 1 gets T, position 2 gets
        // T + 20000, and position 0 gets T − 10000 + 60000 = T + 50000.
        long subtract = this.sumDurationsUpTo(fromTest % this.tests.size());

        for (int i = 0; i < this.tests.size(); i++) {
            long wantStart = this.sumDurationsUpTo(i) + nextTimeStamp - subtract;
            if (wantStart < nextTimeStamp) {
                wantStart += 1000 * this.totalCycleSeconds();
            }
            this.application.timestampHistory[i] = wantStart;
        }
    }

    /**
     * LISTEN_NONE removes the registration, and clearing the field makes repeated calls do
     * nothing.
     */
    private void stopCellListener() {
        if (this.cellListener != null) {
            TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mTelephonyManager.listen(this.cellListener, PhoneStateListener.LISTEN_NONE);
            this.cellListener = null;
        }
    }

    /**
     * Plays the default notification sound once on the notification stream. The player is released
     * when playback completes, or at once if setup fails, with the error logged.
     */
    private void playAlert() {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final MediaPlayer mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(this, notification);
            mPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mPlayer.prepare();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                public void onCompletion(MediaPlayer vPlayer) {
                    vPlayer.release();
                }
            });
            mPlayer.start();
        } catch (Exception e) {
            mPlayer.release();
            AppLogger.getInstance().writeThrowable(this, e);
        }
    }

    /**
     * Releases in the reverse order of rebuildPerformanceFlag, and only when the locks are marked
     * held.
     */
    private void releaseLocks() {
        if (this.locksHeld) {
            this.application.releaseWifiLock(this);
            this.application.releaseDimWakeLock(this);
            this.application.endUse(this);
            this.locksHeld = false;
        }
    }

    /**
     * Marks the service in use and takes the dim wake lock and the Wi-Fi lock for the run;
     * releaseLocks undoes this.
     */
    private void rebuildPerformanceFlag() {
        this.application.beginUse(this);
        this.application.acquireDimWakeLock(this);
        this.application.acquireWifiLock(this);
        this.locksHeld = true;
    }

    /**
     * Launches one copy of the given test and records its planned start. Intents from another run,
     * where START_ID differs from activeStartId, are ignored, as are intents arriving while the
     * application is not speed running. A launch waits while the application reports a test index
     * other than -1.
     */
    private void runScheduledTest(final ThroughputTest test, final Bundle bundle, BrilevexApplication application) {
        int startId = bundle.getInt("START_ID", -2);
        if (!this.running || this.activeStartId != bundle.getInt("START_ID")) {
            return;
        }

        if (this.running && !application.isSpeedRunning()) {
            return;
        }
        while (application.getCurrentTestIndex() != -1) {
            // wait until no test is running
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e1) {
                // ignore
            }
        }
        // Cleared so the wait below can see when the runnable has stored the new copy.
        this.currentTest = null;
        Runnable execute = new Runnable() {

            public String toString() {
                return "Runnable() to setup a test and post it to executor";
            }

            public void run() {
                try {
                    // The schedule entry itself is never executed. Each launch gets a fresh copy
                    // carrying the trigger, the run start time and the test index.
                    PerformanceTestService.this.currentTest = test.copy();
                    PerformanceTestService.this.currentTest.setReason((CollectTrigger) bundle.getSerializable("why"));
                    PerformanceTestService.this.currentTest.setTimeout(application.totalScanMs);
                    PerformanceTestService.this.currentTest.setRetries(test.getTestIndex());
                    // Before API 11 executeTask is used; later versions run the copy on the shared
                    // AsyncTask thread pool. Failures are swallowed, so currentTest may stay null.
                    if (Build.VERSION.SDK_INT < 11) {
                        PerformanceTestService.this.currentTest.executeTask(new String[]{});
                    } else {
                        PerformanceTestService.this.currentTest.executeOn(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                    }
                } catch (Throwable vFail) {

                }
            }
        };
        this.handler.postAtFrontOfQueue(execute);
        int vCountSleep = 0;
        long startBlock = System.currentTimeMillis();

        // Waits up to 1.5 × getPriority() ms for the copy; with a priority of 2000 the limit is
        // 3000 ms.
        while (this.currentTest == null && // brutal test
                ((System.currentTimeMillis()) - startBlock) < (1.5 * test.getPriority())) {
            try {
                Thread.sleep(100);
                vCountSleep++;

                int sublevel = vCountSleep % 10;
            } catch (InterruptedException e) {
            }
        }
        long wait = this.totalCycleSeconds() * 1000;
        long vNow = System.currentTimeMillis();
        vNow += this.timeOffset == null ? 0 : this.timeOffset; // local substitute wall clock time
        // The planned start is one total cycle from now, less the sub-second part of the
        // offset-corrected clock. For a 60 s cycle and a corrected time ending in 250 ms, the
        // stored start is now + 59,750.
        wait -= vNow % 1000; // get to even number for delay calculation target
        long vStart = wait + System.currentTimeMillis();
        int curIndex = this.currentIndex % this.tests.size();
        if (!application.isCellModeOfOperationRunning()) {
            application.timestampHistory[curIndex] = vStart;
        } else {
            // In cell mode the position is marked -1 instead of a planned time.
            application.timestampHistory[curIndex] = -1;
        }
        // Starting position 0 begins a new cycle: the cycle counter rises and the cycle start time
        // is cached.
        if (curIndex == 0) {
            application.networkTypeCode++;
            application.cachedTimestamp = System.currentTimeMillis();
        }
        this.currentIndex++;
        // In synchronized mode the next test is requested right away, with a delay equal to this
        // test's sample count; in cell mode this happens only during the first cycle.
        if (this.syncSpeedTests && (!this.isCellModeSelected() || this.currentIndex < this.tests.size())) {
            int nextDelay = this.currentTest.getSampleCount();
            this.startService(new Intent(this, PerformanceTestService.class).putExtra("command", "BRILEVEX_DO_NEXT_TEST").putExtra("START_ID", startId)
                    .putExtra("START_DELAYED_MILLISECONDS", nextDelay));
        }
    }

    /**
     * Builds a test list from a scenario of specs joined by a separator character, keeping the
     * scenario order and dropping specs for which the factory returns null. An empty scenario
     * yields one empty spec, and a null scenario throws.
     */
    public static List<ThroughputTest> buildTests(BrilevexApplication application, ScanMode kind, String scenario, String controlServer, int controlPort, String uControlServer,
                                                  int uControlPort) {
        List<ThroughputTest> result = new ArrayList<ThroughputTest>();
        String[] testSpecs = scenario.split("\u0a05");
        for (String spec : testSpecs) {
            SpeedTestTask task = SpeedTestFactory.create(application, kind, spec, controlServer, controlPort, uControlServer, uControlPort);
            if (task != null) {
                result.add(task);
            }
        }
        return result;
    }
}
