/*
 * Collects Wi-Fi and mobile-radio scan results with positions in sessions, as an Android service.
 * handleServiceMessage routes each intent by its "command" extra to one of four paths:
 * report-only, start, stop or periodic check. tryStartScan registers battery, radio-state and GPS
 * listeners and creates the cell scanner, and the first fix creates the Wi-Fi receiver; each scan
 * callback turns one result into a NetworkMessagingService intent and starts it.
 * checkScanConditions re-posts itself until a pending-message, screen-off, position, movement or
 * geofence rule ends the session. Shared state lives on the application object: the running flag,
 * startedAt as session key, the trigger and the counters that stopScan reports and resets.
 */
package com.brilevex.coverage.scan;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.brilevex.NetworkType;
import com.brilevex.common.CommonCONST;
import com.brilevex.common.CollectTrigger;
import com.brilevex.common.GpsPositionTracker;
import com.brilevex.common.IpTrafficStatsMonitor;
import com.brilevex.common.LocationHelper;
import com.brilevex.common.STOP_REASON;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.SerializableRecord;
import com.brilevex.common.ScreenStateMonitor;
import com.brilevex.common.Geofence;
import com.brilevex.coverage.BaseService;
import com.brilevex.coverage.NetworkTypes;
import com.brilevex.coverage.NetworkTypes2;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.coverage.scan.lte.LteSignalInformation;
import com.brilevex.coverage.scan.wimax.WimaxInfo;
import com.brilevex.pps.LocationFix;
import com.brilevex.pps.LocationObserver;
import com.brilevex.pps.PhilippeLocationManager;
import com.brilevex.wakes.WakeManager;
import telsavan.battery.BatteryPolicy;
import telsavan.common.Joiner;
import telsavan.log.AppLogger;
import telsavan.scanhistory.ScanHistoryDb;
import telsavan.scanhistory.ScanRecord;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import proguard.annotation.Keep;

/**
 * Holds the session between intents. The service instance keeps listeners, positions and battery
 * samples in fields, while the running flag and counters sit on the application object. As
 * ScanResultListener it receives every result produced by the scanners it creates.
 */
public class ScannerService extends BaseService implements ScanResultListener {
	
    /**
     * Created in tryStartScan. Every scan callback calls its sendGpsReport on the outgoing intent,
     * and stopScan removes the listener and stops it.
     */
    private GpsPositionTracker gpsTracker;
	private TelephonyManager telephonyManager;
	private BroadcastReceiver batteryReceiver;
	/**
	 * Battery samples use -1 as "no reading yet". resetBatteryCounters sets all three to -1, and
	 * the first reading fills startBatteryLevel. Each later reading shifts lastBatteryLevel into
	 * previousBatteryLevel. buildStopIntent reports start and last as b_start and b_end.
	 */
	private int startBatteryLevel;
	private int lastBatteryLevel;
	
	private int previousBatteryLevel;

    /**
     * batteryLevelSamples counts readings. batteryLevelChanges counts readings whose level
     * differed from the one before. Both go out as b_bi and b_bl.
     */
    private int batteryLevelSamples, batteryLevelChanges;
	/**
	 * Set true by resetBatteryCounters. checkBatteryStopConditions stops the session with
	 * BATT_NOT_OK whenever it is false.
	 */
	private boolean batteryTracking;
	@Keep
	public final static String IS_SCREEN_ON="IS_SCREEN_ON";
	
	/**
	 * Stays null until the first GPS fix of a running session, and is created then only if Wi-Fi
	 * collection is allowed. stopScan stops it and sets it back to null.
	 */
	private WifiReceiver wifiReceiver;
	
	/**
	 * Time from which the current movement window is measured. checkScanConditions restarts it
	 * when movement tracking begins, when a window runs out and when enough distance is covered.
	 */
	private long lastMoveTime;
	/**
	 * False until a usable position has been seen in a passive session. While false,
	 * checkScanConditions only waits for a position; once true it applies the movement-window
	 * rules instead. resetScanCounters clears it.
	 */
	private boolean moveCheckPending;
    private IEnvironmentTracker environmentTracker;
	
	
	/**
	 * Created per session in tryStartScan. stopScan removes it from gpsTracker and sets it to
	 * null, so a session's listener does not outlive it.
	 */
	private LocationObserver positionListener;

    /**
     * Reference point for movement: the first fix of the session, later replaced by a fix at least
     * min_move_during_int metres away. Cleared by resetScanCounters and again during session
     * setup.
     */
    private LocationFix lastMovePosition;
    /**
     * Latest fix, forwarded to the Wi-Fi receiver and the cell tracker. After a stop it is
     * replaced by a new LocationFix rather than set to null.
     */
    private LocationFix currentPosition;

    /**
     * Null when allow_cell_scan disables cell collection; every use checks for null first.
     */
    private AbstractScanner cellTracker;

    /**
     * Null means no carrier-aggregation broadcast has been seen. onLteScan passes it as the
     * optional "lca" extra. stopScan returns it to null, so a value never carries into the next
     * session.
     */
    private Boolean lteCaIndicator=null;

	private ScreenStateMonitor screenOffTracker;

    /**
     * Reads carrier-aggregation state from vendor broadcasts; only the actions added to the filter
     * in tryStartScan reach it. The checks run in order and the first matching extra wins. A
     * broadcast with none of them leaves lteCaIndicator unchanged.
     */
    private BroadcastReceiver serviceStateReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The manufacturer branch is needed because for those devices the filter also carries
            // the platform SERVICE_STATE action, where the state arrives as a radio technology
            // number rather than a boolean.
            if (Build.MANUFACTURER!=null && Build.MANUFACTURER.startsWith("Sony") && intent.getAction().equals("android.intent.action.SERVICE_STATE")
                    && intent.hasExtra("dataRadioTechnology")) {
                // Stores only the result of comparing with 19, so the field stays a Boolean as in
                // the other branches.
                lteCaIndicator= 19==intent.getIntExtra("dataRadioTechnology", 0);
            } else
            if (intent.hasExtra("caindicator")) {
                lteCaIndicator= intent.getBooleanExtra("caindicator",false);
            } else if (intent.hasExtra("4G+")) {
                lteCaIndicator= intent.getBooleanExtra("4G+",false);
            }
        }
    };

	
	/**
	 * Process-wide traffic monitor. startTracking runs at session setup and stopTracking in
	 * stopScan. Its rx/tx speeds are attached to cell, LTE and WiMAX messages while the matching
	 * connection is active.
	 */
	private IpTrafficStatsMonitor trafficStats=IpTrafficStatsMonitor.getInstance();

    /**
     * True only when this session's own setWifiEnabled(true) call succeeded. stopScan switches
     * Wi-Fi off only in that case and then clears the flag, so Wi-Fi the user already had on stays
     * on.
     */
    private boolean wifiTurnedOnByUs=false;

    /**
     * Hands the prepared intent to startService; what happens next depends on the extras the
     * caller put into it.
     */
    @Keep
    public static void startCarto(Context me,Intent intent) {
        me.startService(intent);
    }


    /**
     * Stops nothing itself: like startCarto it only passes the intent to startService. The request
     * must therefore be encoded in the intent's extras, for example the COMMAND_STOP command that
     * dispatchCommand reads.
     */
    @Keep
    public static void stopCarto(Context me,boolean len,Intent intent) {
        me.startService(intent);
    }


    /**
     * Null until refreshAreas copies them from the application. isInsideAllowedArea reloads them
     * when either set is null.
     */
    private Set<Geofence> allowedAreas=null,excludedAreas=null;


    /**
     * Obtains the tracker from EnvironmentTrackerProvider, starts it with this service, then logs
     * whether the trigger counts as passive. tryStartScan wraps the call in a catch-all, so a
     * failure here does not stop the session from starting. Later users check environmentTracker
     * for null.
     */
    protected void startEnvironmentTracking() {


        environmentTracker=EnvironmentTrackerProvider.getInstance(this.application);

        environmentTracker.start(this);

        if (CollectTrigger.isPassive(application.getWhyStarted())) {
            AppLogger.getInstance().writeAppLog("Start Passive Collecting OK");
        } else {
            AppLogger.getInstance().writeAppLog("Start Active Collecting OK");
        }
    }

    /**
     * Hook for subclasses, with an empty body. stopScan calls it first with the session length in
     * whole seconds and ignores anything it throws.
     */
    protected void onScanStopped(STOP_REASON why,int sessionDurationSeconds) {
    }

    /**
     * Uses getClass(), so a subclass schedules its periodic checks to itself rather than to this
     * class.
     */
    protected Intent createServiceIntent() {
        return new Intent(this,getClass());
    }

	/**
	 * Applies the battery rules in a fixed order and acts on the first match only; each stop
	 * passes -1 as startId. The two discharge limits apply only to passive triggers, while the
	 * minimum-level rule applies to every trigger. It runs after every battery broadcast and once
	 * at the end of session setup, so a session begun on a low battery ends at once.
	 */
	private void checkBatteryStopConditions() {
		if (!batteryTracking) {
			stopScan(STOP_REASON.BATT_NOT_OK, null, -1);
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", STOP_REASON.BATT_NOT_OK,BatteryPolicy.getBatteryStatusSummary(application) ,BatteryPolicy.getBatteryStatusDetail(application));
		} else	
		if (CollectTrigger.isPassive(application.getWhyStarted()) && BatteryPolicy.isPassiveDischargeExceeded(application)) {
			stopScan(STOP_REASON.MAX_BATT_DISCH, null, -1);
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", STOP_REASON.MAX_BATT_DISCH,BatteryPolicy.getPassiveDischargeDetail(application) ,application.getSharedPrefs().getInt("max_drainage_passive", application.getConfigurationDefaults().confKeyCollectPassiveMaxBatteryDrainage()));
		} else if (CollectTrigger.isPassive(application.getWhyStarted()) && BatteryPolicy.isCombinedDischargeExceeded(application)) {
			stopScan(STOP_REASON.MAX_BATT_DISCH_COMBINED, null, -1);
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", STOP_REASON.MAX_BATT_DISCH_COMBINED,BatteryPolicy.getCombinedDischargeDetail(application) ,application.getSharedPrefs().getInt("max_drainage_combined", application.getConfigurationDefaults().confKeyCollectAllMaxBackgroundBatteryDrainage()));
		} else if (BatteryPolicy.isBatteryTooLow(application)) {
			// The trailing values, the last level and the configured minimum, are joined by
			// buildStopIntent into the "sepa" extra.
			stopScan(STOP_REASON.BATT_TOO_LOW, null, -1,lastBatteryLevel,application.getSharedPrefs().getInt("min_battery_level_for_scan_new", application.getConfigurationDefaults().confKeyCollectAnyMinimumBatteryLevel()));
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", STOP_REASON.BATT_TOO_LOW,BatteryPolicy.readBatteryLevel(application, null),application.getSharedPrefs().getInt("min_battery_level_for_scan_new", application.getConfigurationDefaults().confKeyCollectAnyMinimumBatteryLevel()));
		}

    }

    /**
     * Sends a report-only request when report_wake_nonstarted is on. Command "a" leads
     * dispatchCommand to startScanFromBundle, which sends a stop-style report with the given
     * trigger and last stop reason without starting collection. "wt" joins wall-clock millis and
     * nanoTime with a dash.
     */
    public static void reportWakeNonStarted(BrilevexApplication brilevexApp, CollectTrigger why, STOP_REASON lastStopReason) {
        if (brilevexApp.getSharedPrefs().getBoolean("report_wake_nonstarted",false)) {
            brilevexApp.startService(new Intent(brilevexApp, ScannerService.class)

                            .putExtra("why", why)

                            .putExtra("wt", System.currentTimeMillis() + "-" + System.nanoTime())
                            .putExtra("command", "a")
                            .putExtra("WHY_STOP", lastStopReason)


                            .putExtra("when", System.currentTimeMillis()));
        }

    }


    /**
     * Puts the battery fields back to their -1 sentinels before each session or report. It also
     * removes the PRECISE_BATTERY_DISCHARGE_ key of every weekday except today.
     */
    private void resetBatteryCounters() {
		this.lastBatteryLevel=-1;
		this.previousBatteryLevel=-1;
		this.startBatteryLevel=-1;
		this.batteryLevelSamples=0;
        this.batteryLevelChanges=0;
		this.batteryTracking=true;

		SharedPreferences.Editor editor=application.getSharedPrefs().edit();
        try {
			// Date.getDay returns 0 for Sunday up to 6 for Saturday. On a Wednesday, day is 3 and
			// keys 0, 1, 2, 4, 5 and 6 are removed.
			int day= new Date().getDay();
			// keep only today's discharge record
			for (int n=0;n<7;n++) {
				if (n!=day) {
					editor.remove("PRECISE_BATTERY_DISCHARGE_"+n);
				}
			}
		} catch (Exception e) {
			//ignore
		} finally {
			// Committed in finally, so removals queued before any exception are still written.
			editor.commit();
		}
	}

    /**
     * Any Throwable from command handling ends a running session with CRASH, passing -1 as
     * startId, and is then reported and logged.
     */
    @Override
    protected void handleServiceMessage(Intent intent, int startId) {
        try {
            dispatchCommand(intent,startId);
        } catch (Throwable e) {
            stopScan(STOP_REASON.CRASH, null, -1, e);
            com.fenrenia.trace.CrashReporter.reportException(Thread.currentThread(), e);
            AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", STOP_REASON.CRASH, e.toString());

        }
    }

    /**
     * Routes by the "command" extra; an intent without extras only lets the service stop if idle.
     * When lastUpdateCheck still equals -1, the messaging counters are loaded before any command
     * runs; buildStopIntent reports lastUpdateCheck as "pend".
     */
    private void dispatchCommand(Intent intent, int startId) {
        if (BrilevexApplication.lastUpdateCheck==-1) {
            NetworkMessagingService.loadCounters(application);
        }
        if (intent.getExtras()==null) {
            stopIfIdle(startId);
        } else {
            // The trigger is null when the "why" extra is missing. A missing or unknown command
            // falls through to the logging branch.
            CollectTrigger why = ((CollectTrigger) intent.getExtras().get("why"));

            String command = intent.getStringExtra("command");

            if ("a" .equals(command)) {
                startScanFromBundle(intent.getExtras(), why);
                stopIfIdle(startId);
            } else if ("COMMAND_PLANNED_CHECK_MOVED" .equals(command)) {
                // Checks are dropped while no session runs, which ends the chain of scheduled
                // checks.
                if (application.isScanRunning())
                    checkScanConditions(intent.getExtras(), startId);
            } else
                if ("COMMAND_STOP" .equals(command)) {
                    // stopScanIfNeeded decides from the stop reason and the current trigger
                    // whether this stop applies.
                    stopScanIfNeeded(intent.getExtras(), startId);

                } else
                if ("CMD_START_SCAN" .equals(command)) {
                    tryStartScan(intent.getExtras(), startId,why);
                } else {
                    AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", command);
                    stopIfIdle(startId);

                }
        }
    }

    /**
     * Acts only when no session is running. It resets both counter sets, so startedAt becomes now,
     * takes one battery reading and sends a stop-style report with the lowpriority extra, then
     * logs. During a running session it does nothing, because the resets would overwrite the live
     * session's counters.
     */
    private void startScanFromBundle(Bundle extras, CollectTrigger why) {

        if (!application.isScanRunning()) {
            STOP_REASON lastStopReason= (STOP_REASON)extras.get("WHY_STOP");

            long when=extras.getLong("when");

            resetBatteryCounters();
            resetScanCounters();

            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // registerReceiver with a null receiver returns the current sticky
            // ACTION_BATTERY_CHANGED intent without registering anything. The reading is taken
            // with checkChange false, so no discharge delta is recorded.
            Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);
            onBatteryChanged(batteryStatus, false);


            // buildStopIntent calls name() on the stop reason, so WHY_STOP must hold a STOP_REASON
            // here.
            Intent intent=buildStopIntent(why, lastStopReason,  null,when);
            intent.putExtra("lowpriority","lowpriority");
            startService(intent);

            AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", why, lastStopReason);
        }
    }

    /**
     * Starts a session in stages: active preconditions, passive preconditions for passive
     * triggers, Wi-Fi enabling, a check that at least one source can collect, trigger bookkeeping
     * and foreground, and finally setup when nothing is running yet. A failed active precondition
     * is broadcast only for non-passive triggers. A failed passive precondition ends the call
     * silently.
     */
    private void tryStartScan(Bundle extras,int startId,CollectTrigger why) {

        STOP_REASON activeScanPreconditionReason;

        boolean isPassive = CollectTrigger.isPassive(why);
        activeScanPreconditionReason=ScanPreconditions.activeScanPreconditionReason(this.application, why);
        if (activeScanPreconditionReason !=null) {
            if (!isPassive) {
                this.application.getLocalBroadcastManager().sendBroadcast(new Intent("com.brilevex.ACTION_FAILED_TO_START_SCAN").putExtra("p_scan_sr", activeScanPreconditionReason ).putExtra("why", why));
            }
        } else
        if(!isPassive || ScanPreconditions.passiveScanPreconditionReason(application, why)==null) {
            WifiManager wifi = (WifiManager) this.application.getSystemService(Context.WIFI_SERVICE);
            wifiTurnedOnByUs = false;

            // The API check comes first, so isScanAlwaysAvailable is only called on platforms that
            // have it. Wi-Fi is left as it is when scanning already works or Wi-Fi collection is
            // disabled.
            if ((Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN_MR2 && wifi.isScanAlwaysAvailable()) || wifi.isWifiEnabled() || !application.getSharedPrefs().getBoolean("allow_wifi_scan", application.getConfigurationDefaults().confKeyCollectIntensiveAllowCollectWifi()))  {
                // wifi scanning is already possible or not wanted

            } else {
                try {
                    // Wi-Fi is switched on only when wifi_turnon_allowed permits it, and the flag
                    // records success so stopScan can undo it. A SecurityException is logged and
                    // counts as not switched on.
                    if (application.getSharedPrefs().getBoolean("wifi_turnon_allowed", application.getConfigurationDefaults().confKeyCollectIntensiveAllowTurnOnWifi())) {

                        if (wifi.setWifiEnabled(true)) {
                            wifiTurnedOnByUs = true;

                            AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");
                        }
                    }
                } catch (SecurityException e) {
                    AppLogger.getInstance().writeThrowable(this,e);
                }
            }

            // Refuses to start when cell collection is off and Wi-Fi is wanted but is still
            // neither enabled nor scan-always available, since no source could collect. SDK_INT
            // below 18 matches the JELLY_BEAN_MR2 guard above.
            if (!application.getSharedPrefs().getBoolean("allow_cell_scan",application.getConfigurationDefaults().confKeyCollectIntensiveAllowCollectMobile())
                    && application.getSharedPrefs().getBoolean("allow_wifi_scan", application.getConfigurationDefaults().confKeyCollectIntensiveAllowCollectWifi())
                    && !wifi.isWifiEnabled() && ((Build.VERSION.SDK_INT<18 || !wifi.isScanAlwaysAvailable())) ) {
                AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", why + " " +CollectTrigger.describe(why));

            } else {

                // applyStartReason is evaluated first, so its trigger bookkeeping happens even
                // when no notification is shown. Going to foreground needs three things: an
                // accepted trigger, a notification in "s_s_n_i", and the notification preference
                // for passive or active mode.
                if (applyStartReason(why, extras)
                        && extras.getParcelable("s_s_n_i") != null
                        && ((isPassive && application.getSharedPrefs().getBoolean("show_passive_notif", application.getConfigurationDefaults().confKeyCollectIntensiveShowPassiveNotification()))
                        || (!isPassive && application.getSharedPrefs().getBoolean("show_active_notif", application.getConfigurationDefaults().confKeyCollectIntensiveShowActiveNotification())))) {
                    // Id 2 is the same one stopScan passes to stopForegroundCompat.
                    startForegroundCompat(2, (Notification) extras.getParcelable("s_s_n_i"));

                }


                // Setup runs once per session. A start request during a running session can only
                // change the trigger and the foreground state above.
                if (!application.isScanRunning()) {


                    trafficStats.startTracking();

                    screenOffTracker = new ScreenStateMonitor(this,  null);

                    refreshAreas();
                    resetBatteryCounters();
                    // resetScanCounters sets startedAt to now. The check scheduled below carries
                    // it as SCAN_SESSION, so this order ties that check to this session.
                    resetScanCounters();

                    // Environment tracking is optional: any Throwable is dropped so collection
                    // still starts.
                    try {
                        startEnvironmentTracking();
                    } catch (Throwable e) {

                    }
                    // Schedules the first periodic check with START_DELAYED_MILLISECONDS set to
                    // 10000. checkScanConditions then re-posts the same command after each check
                    // that does not stop the session.
                    if (!application.isLaunchedByUser() && application.getWhyStarted().isAutoCapable()) {
                        startService(createServiceIntent()
                                .putExtra("SCAN_SESSION", application.startedAt)
                                .putExtra("command", "COMMAND_PLANNED_CHECK_MOVED")
                                .putExtra("START_DELAYED_MILLISECONDS", 10000));
                    } else {
                        startService(createServiceIntent()
                                .putExtra("SCAN_SESSION", application.startedAt)
                                .putExtra("command", "COMMAND_PLANNED_CHECK_MOVED")
                                .putExtra("START_DELAYED_MILLISECONDS", 10000));
                    }

                    wifiReceiver = null;

                    // Each battery broadcast updates the samples with checkChange true, so passive
                    // sessions record the discharge delta. It then reapplies the battery stop
                    // rules.
                    batteryReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context ctxt, Intent intent) {
                            onBatteryChanged(intent,true);
                            checkBatteryStopConditions();
                        }
                    };

                    // Vendor broadcast actions that carry carrier-aggregation state. The
                    // manufacturer condition matches the one in serviceStateReceiver, so that
                    // receiver only gets SERVICE_STATE on devices where it parses it.
                    IntentFilter wideBandFilter= new IntentFilter("com.sec.android.LTE_WIDEBAND_INFO");
                    wideBandFilter.addAction("com.lge.systemui.ACTION_Italy_CAT_6_CA_INDICATOR");
                    if (Build.MANUFACTURER!=null && Build.MANUFACTURER.startsWith("Sony")) {
                        wideBandFilter.addAction("android.intent.action.SERVICE_STATE");
                    }
                    this.registerReceiver(this.serviceStateReceiver,
                            wideBandFilter);


                    // Registering for the sticky ACTION_BATTERY_CHANGED also delivers the current
                    // sticky intent, so a first sample arrives without waiting for a level change.
                    IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                    this.registerReceiver(batteryReceiver, ifilter);


                    if (this.application.getSharedPrefs().getBoolean("allow_cell_scan", this.application.getConfigurationDefaults().confKeyCollectIntensiveAllowCollectMobile()
                    )) {

                        // intensive_mobile_filter_screen_off is passed to the scanner factory
                        // together with this service as the result listener.
                        boolean filterCellScanBackground=this.application.getSharedPrefs()
                                .getBoolean("intensive_mobile_filter_screen_off", this.application.getConfigurationDefaults().getMobileFilterScreenOffDefault());

                        cellTracker = ScannerFactory.createScanner(this,true, null, this.application, this,filterCellScanBackground,false,false
                        );
                    } else {
                        cellTracker = null;
                    }

                    // Both positions start empty, so the movement reference and the Wi-Fi receiver
                    // come from this session's first fix.
                    lastMovePosition = null;
                    currentPosition = null;

                    // Captures why and startId from this call. Each fix updates currentPosition
                    // and the receivers. For passive triggers, a fix outside the allowed areas
                    // stops the session with GEOFENCE.
                    positionListener = new LocationObserver() {
                        @Override
                        public void onErrorCleared() {
                        }

                        @Override
                        public void onGpsDisabled() {
                        }

                        @Override
                        public void onFix(LocationFix fix) {
                            // Only the first fix after the session reset takes this branch, which
                            // creates the Wi-Fi receiver if the session is running and Wi-Fi
                            // collection is allowed.
                            if (lastMovePosition == null) {
                                lastMovePosition = fix;

                                if (application.isScanRunning()) {
                                    if (application.getSharedPrefs().getBoolean("allow_wifi_scan", application.getConfigurationDefaults().confKeyCollectIntensiveAllowCollectWifi())) {

                                        wifiReceiver = new WifiReceiver(ScannerService.this, ScannerService.this, application, false, null, true, true, null
                                                );
                                    }
                                }
                            }
                            currentPosition = fix;

                            if (wifiReceiver != null) {
                                wifiReceiver.setCriteria(currentPosition);
                            }
                            if (cellTracker != null) {
                                cellTracker.updatePps(currentPosition);
                            }

                            if (application.isScanRunning()) {
                                // The geofence rule applies only to passive triggers here.
                                // isInsideAllowedArea treats a missing or unusable position as
                                // inside.
                                if (CollectTrigger.isPassive(why) && !isInsideAllowedArea()) {

                                    AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");
                                    stopScan(STOP_REASON.GEOFENCE, null, startId);
                                    stopIfIdle(startId);
                                }
                            }
                        }

                        // A position error is forwarded as text to both receivers; the stored
                        // positions stay unchanged.
                        @Override
                        public void onError(String errorCode) {
                            if (wifiReceiver != null)
                                wifiReceiver.setNetworkName(errorCode);
                            if (cellTracker != null)
                                cellTracker.resetPps(errorCode);
                        }
                    };


                    // The listener is registered right after the tracker is built. stopScan
                    // removes it before stopping the tracker.
                    gpsTracker = new GpsPositionTracker(this, application, this);

                    if (positionListener != null)
                        gpsTracker.addListener(positionListener, application);


                    // Begins application use and takes the Wi-Fi lock. releaseSessionHooks undoes
                    // both in reverse order.
                    registerSessionHooks();

                    // The running flag is set only after every listener and receiver exists.
                    // stopScan and the running-only paths act only once it is set.
                    application.setScanRunning(true);


                    // Checks the battery right away, so a session begun below the limits ends
                    // immediately.
                    checkBatteryStopConditions();
                }

            }
        }
    }

    /**
     * Four reasons always stop a running session. The others depend on the trigger: APP_EXIT only
     * for MAP triggers, WHAT_IS_MANUAL only for passive ones, UNDOCKED only when started by
     * DOCKED, and UNPLUGGED only when launched by the user. Any other reason is ignored; for
     * example, UNDOCKED during a BACKGROUND session leaves it running. The "usr" extra names the
     * initiator for the report.
     */
    private void stopScanIfNeeded(Bundle extras, int startId) {

        STOP_REASON why = (STOP_REASON)extras.get("WHY_STOP");
        String userId = extras.getString("usr");
        if (application.isScanRunning() &&
                ( STOP_REASON.RESYNC== why || STOP_REASON.MANUAL== why || STOP_REASON.STOP_ALL== why || STOP_REASON.SO_WARN_MANUAL== why ||
                        (STOP_REASON.APP_EXIT== why ? (CollectTrigger.MAP== application.getWhyStarted()||CollectTrigger.MAP_AUTO_RESTART== application.getWhyStarted()) :
                                STOP_REASON.WHAT_IS_MANUAL== why ? CollectTrigger.isPassive(application.getWhyStarted() )
                                        :  STOP_REASON.UNDOCKED== why ? (CollectTrigger.DOCKED== application.getWhyStarted() ) :
                                        STOP_REASON.UNPLUGGED== why ? application.isLaunchedByUser() :
                                                false)
                )
                )
        {

            stopScan(why, userId, startId);
            AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", why, userId);

        }
    }

    /**
     * Periodic check for the current session, with rules applied in priority order. First come too
     * many pending messages and, in passive mode, screen off too long. Then comes either waiting
     * for a first usable position or the movement-window rules. Any rule that stops sets
     * scheduledCheck; otherwise one successor check is posted at the end, so the chain continues.
     */
    private void checkScanConditions(Bundle extras, int startId) {

        boolean scheduledCheck=false;

        if (extras.getLong("SCAN_SESSION")==application.startedAt) {//not a stale message from the last scan

            // The limit is strict: with send_maxpending at 200, 200 pending messages continue and
            // 201 stop.
            if (NetworkMessagingService.getNumberOfPendingMessages(this.application) > this.application.getSharedPrefs().getInt("send_maxpending", this.application.getConfigurationDefaults().confKeyCollectAllMaxPendingMessages())) {
                stopScan(STOP_REASON.TOO_MANY_PENDING_MESSAGES, null, startId,
                        NetworkMessagingService.getNumberOfPendingMessages(this.application),
                        this.application.getSharedPrefs().getInt("send_maxpending", this.application.getConfigurationDefaults().confKeyCollectAllMaxPendingMessages())
                );
                scheduledCheck=true;
                AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", STOP_REASON.TOO_MANY_PENDING_MESSAGES, NetworkMessagingService.getNumberOfPendingMessages(this.application),this.application.getSharedPrefs().getInt("send_maxpending", this.application.getConfigurationDefaults().confKeyCollectAllMaxPendingMessages())
                );

            } else
                if (screenOffTracker !=null && CollectTrigger.isPassive(application.getWhyStarted())  && screenOffTracker.getTimeSinceScreenOff()>application.getSharedPrefs().getLong("max_screen_off_ms", application.getConfigurationDefaults().confKeyCollectIntensivePassiveMaxScreenOffMs()) &&  this.application.getSharedPrefs().getBoolean("allow_cell_scan", this.application.getConfigurationDefaults().confKeyCollectIntensiveAllowCollectMobile())
            ) {
                // The screen-off rule applies only to passive triggers and only when cell
                // collection is allowed. The measured and configured times go into the report.
                stopScan(STOP_REASON.SCREEN_OFF_TOO_LONG, null, startId,screenOffTracker.getTimeSinceScreenOff(),application.getSharedPrefs().getLong("max_screen_off_ms", application.getConfigurationDefaults().confKeyCollectIntensivePassiveMaxScreenOffMs()));
                AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", STOP_REASON.SCREEN_OFF_TOO_LONG, screenOffTracker.getTimeSinceScreenOff(),this.application.getSharedPrefs().getLong("max_screen_off_ms", this.application.getConfigurationDefaults().confKeyCollectIntensivePassiveMaxScreenOffMs())
                   );
                scheduledCheck=true;
            } else
                if (!moveCheckPending) {

                    // The position wait applies only to passive, auto-capable triggers; other
                    // triggers fall through and simply reschedule.
                    if (CollectTrigger.isPassive(application.getWhyStarted()) && application.getWhyStarted()!=null && application.getWhyStarted().isAutoCapable()) {
                        int maxWaitForPosition = application.getSharedPrefs().getInt("ms_2stop_no_pos_int", application.getConfigurationDefaults().getNoPositionStopMs());

                        // A usable fix starts movement tracking from now. Without one, nothing
                        // happens until ms_2stop_no_pos_int has passed since startedAt. With a
                        // limit of 120000 ms, having no fix after 121 s stops with CANT_LOC_GPS,
                        // while having an unusable fix stops with MOVE_CHECK_BAD_LOCATION.
                        if (currentPosition != null && !currentPosition.isUnusable(true)) {
                            // a position is there: start checking the movement from now on
                            moveCheckPending = true;
                            lastMoveTime = System.currentTimeMillis();
                        } else if (System.currentTimeMillis() - application.startedAt >= maxWaitForPosition) {

                            if (currentPosition == null) {

                                stopScan(STOP_REASON.CANT_LOC_GPS, null, startId, maxWaitForPosition);
                                scheduledCheck=true;
                                AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", STOP_REASON.CANT_LOC_GPS, maxWaitForPosition);
                                stopIfIdle(startId);
                            } else {
                                if (currentPosition.isUnusable(true)) {
                                    stopScan(STOP_REASON.MOVE_CHECK_BAD_LOCATION, null, startId, maxWaitForPosition);
                                    scheduledCheck=true;
                                    AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", STOP_REASON.MOVE_CHECK_BAD_LOCATION, maxWaitForPosition);
                                    stopIfIdle(startId);
                                }
                            }

                        }

                    }

                } else {

                    if (CollectTrigger.isPassive(application.getWhyStarted()) && application.getWhyStarted().isAutoCapable()) {
                        // A stop needs two things: the window since lastMoveTime must have run
                        // out, and the reference fix must be older than the window. Take a window
                        // of 300000 ms, lastMoveTime 310 s ago and a reference 400 s old. A
                        // distance of 50 m against a minimum of 100 m then stops with NO_MOVE,
                        // while 150 m moves the reference to the current fix.
                        int minMoveDistance = application.getSharedPrefs().getInt("min_move_during_int", application.getConfigurationDefaults().getMinMoveDuringMeters());

                        int maxWaitForLocation = application.getSharedPrefs().getInt("ms_2_move_2_int", application.getConfigurationDefaults().getMoveWindowMs());

                        boolean movingUnknown = (System.currentTimeMillis() - lastMoveTime) > (application.getSharedPrefs().getInt("ms_2_move_2_int", application.getConfigurationDefaults().getMoveWindowMs()));
                        boolean movingLocation = lastMovePosition != null && (System.currentTimeMillis() - lastMovePosition.timestamp) <= maxWaitForLocation;

                        // Restarting the window when it runs out means the next stop decision
                        // waits another full window.
                        if (movingUnknown) {
                            lastMoveTime = System.currentTimeMillis();
                        }

                        if (currentPosition == null && !movingLocation && movingUnknown) {


                            stopScan(STOP_REASON.MOVE_CHECK_FAILED, null, startId, minMoveDistance, -1);
                            scheduledCheck=true;

                            AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", STOP_REASON.MOVE_CHECK_FAILED, minMoveDistance);
                            stopIfIdle(startId);
                        } else if (currentPosition.isUnusable(true) && !movingLocation && movingUnknown) {

                            stopScan(STOP_REASON.MOVE_CHECK_BAD_LOCATION, null, startId, minMoveDistance,-1);
                            scheduledCheck=true;
                            AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", STOP_REASON.MOVE_CHECK_BAD_LOCATION, minMoveDistance);
                            stopIfIdle(startId);
                        } else {

                            // Distance between the latest fix and the reference. A NaN result is
                            // logged with both coordinate pairs and reported as NO_MOVE_NAN.
                            double dist = PhilippeLocationManager.greatCircleDistance(currentPosition.latitude, currentPosition.longitude, lastMovePosition.latitude, lastMovePosition.longitude);
                            if (Double.isNaN(dist) && !movingLocation && movingUnknown) {


                                AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", currentPosition.latitude, currentPosition.longitude, lastMovePosition.latitude, lastMovePosition.longitude);
                                stopScan(STOP_REASON.NO_MOVE_NAN, null, startId, minMoveDistance, dist);
                                scheduledCheck=true;

                                stopIfIdle(startId);
                            } else
                                if (dist < minMoveDistance && !movingLocation && movingUnknown) {

                                    AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", STOP_REASON.NO_MOVE, minMoveDistance, dist);
                                    stopScan(STOP_REASON.NO_MOVE, null, startId, minMoveDistance, dist);
                                    scheduledCheck=true;

                                    stopIfIdle(startId);
                                } else {
                                    // The reference advances only after enough distance, so
                                    // several small moves add up against the same reference.
                                    if (dist >= minMoveDistance) {
                                        lastMovePosition = currentPosition;
                                        lastMoveTime = System.currentTimeMillis();
                                        AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", minMoveDistance, dist);
                                    }

                                    scheduledCheck=false;
                                }
                        }
                    } else {
                        // Triggers that are not passive and auto-capable get only the geofence
                        // rule once movement tracking is on.
                        if (!isInsideAllowedArea()) {
                            AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");

                            stopScan(STOP_REASON.GEOFENCE, null, startId);
                            scheduledCheck=true;
                            stopIfIdle(startId);
                        }
                    }

                }
            // Tagged again with startedAt, so the chain ends by itself once stopScan or a new
            // session changes that value.
            if (!scheduledCheck) {
                startService(
                        createServiceIntent()
                            .putExtra("SCAN_SESSION", application.startedAt)
                            .putExtra("command", "COMMAND_PLANNED_CHECK_MOVED")
                            .putExtra("START_DELAYED_MILLISECONDS", 10000));

            }
        }
    }

    /**
     * Loads the allowed and excluded areas from the application. Called at each session setup, and
     * by isInsideAllowedArea when either set is missing.
     */
    private void refreshAreas() {
        allowedAreas= application.getAutoScanWhitelist();
        excludedAreas= application.getAutoScanBlacklist();

    }


    /**
     * A missing or currently unusable position counts as inside, so geofence checks never stop a
     * session before a good fix. Otherwise the position must lie within at least one allowed area
     * and within no excluded area. An empty allowed set therefore means outside.
     */
    private boolean isInsideAllowedArea() {
        if (currentPosition==null || currentPosition.isUnusableNow())
            return true;

        if (excludedAreas==null || allowedAreas==null)
            refreshAreas();

        boolean allowed=false;

        // The |= operator visits every allowed area even after a match, although one match decides
        // the result.
        for (Geofence g:allowedAreas) {
            allowed|=g.isWithin(currentPosition.latitude, currentPosition.longitude);
        }
        if (allowed) {
            for (Geofence g:excludedAreas) {
                if (g.isWithin(currentPosition.latitude, currentPosition.longitude)) {
                    return false;
                }
            }
            return true;
        }
        return false;

    }

    /**
     * Starts a new counter set. startedAt becomes now, and it is also the session key
     * checkScanConditions compares against. The counters cleared here are the ones the scan
     * callbacks increment and buildStopIntent reports: counterV for cell results, itemCount for
     * Wi-Fi, maxRetries for LTE and batchSize for WiMAX.
     */
    private void resetScanCounters() {
        this.moveCheckPending=false;

        application.startedAt=System.currentTimeMillis();
        application.batchSize=0;
        application.maxRetries=0;
        application.counterV=0;
        application.itemCount =0;
        application.remainingCount=0;
        application.positionCount=0;

        application.allowedTypes.clear();
        application.blockedTypes.clear();

        this.lastMovePosition=null;
    }

	/**
	 * Takes one battery reading through BatteryPolicy.readBatteryLevel and updates the sample
	 * fields; a null intent or unreadable level is only logged. Readings of 80, 80 and 79 give a
	 * start of 80, three samples and two changes, because the first reading differs from the -1
	 * sentinel.
	 */
	private void onBatteryChanged(Intent intent,boolean checkChange) {

		if (intent==null) {
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED","null intent");
		} else {

			boolean present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);

			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            int health =intent.getIntExtra(BatteryManager.EXTRA_HEALTH,-1);

			Integer lev= BatteryPolicy.readBatteryLevel(application,intent);

			if (lev==null) {
				AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED","scale=" + scale+" (must be >0) or rawlevel="+level+ "must be >= 0 or unable to retrieve value for a motorola phone");
			} else {
				if (startBatteryLevel==-1) {
					startBatteryLevel=lev;
				}
                previousBatteryLevel=lastBatteryLevel;
                lastBatteryLevel=lev;
				batteryLevelSamples++;
                if (lastBatteryLevel!=previousBatteryLevel) {
                    batteryLevelChanges++;
                }

				AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED",lastBatteryLevel,health);

                // Only passive sessions record a delta, and only when a previous reading exists.
                // Going from 80 to 79 records 1, while charging yields a negative delta.
                if (checkChange && CollectTrigger.isPassive(application.getWhyStarted())&& previousBatteryLevel!=-1) {
                    int batteryLevelDelta=previousBatteryLevel-lastBatteryLevel;
					BatteryPolicy.recordBatteryDelta(application, batteryLevelDelta);

				}
            }
		}
	}
	

	/**
	 * No readiness condition: every message is handled.
	 */
	@Override
	protected boolean isReady() {
		return true;
	}

	

    /**
     * Keeps the service alive while a session runs. Only when none runs does the base class decide
     * whether to stop.
     */
    @Override
    protected boolean stopIfIdle(int startId) {

        if (application.isScanRunning()) {
            return false;
        } else
            return super.stopIfIdle(startId);
    }

    /**
     * Decides which trigger owns the session. The first trigger is taken when none is set,
     * BACKGROUND always takes over, and DOCKED takes over from a passive trigger. MAP triggers
     * during a running session and every other combination are rejected. Only the first case reads
     * OPTION_STOP_ON_UNPLUGGED; the overriding cases clear it. A rejection only prevents the
     * foreground notification in tryStartScan.
     */
    private boolean applyStartReason(CollectTrigger why, Bundle extras) {
        boolean accepted = true;
        if (application.getWhyStarted() == null) {
            application.setStopOnUnplugged(extras.getBoolean("OPTION_STOP_ON_UNPLUGGED", false));
            application.setWhyStarted(why);
        } else if (CollectTrigger.BACKGROUND == why) {
            application.setStopOnUnplugged(false);
            application.setWhyStarted(why);
        } else if (application.isScanRunning() && (CollectTrigger.MAP == why || CollectTrigger.MAP_AUTO_RESTART == why)) {
            accepted = false;
        } else if (CollectTrigger.DOCKED == why && CollectTrigger.isPassive(application.getWhyStarted())) {
            application.setStopOnUnplugged(false);
            application.setWhyStarted(why);
        } else {
            accepted = false;
        }
        return accepted;
    }

    /**
     * Adds the current connection context to a report. This covers the active network type and
     * subtype as "type_subtype", the SIM and network operator data, the connected Wi-Fi's details
     * unless its SSID is vetoed, and screen-off data.
     */
    private void addConnectionExtras(Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                intent.putExtra("gConn", activeNetworkInfo.getType() + "_" + NetworkTypes2.getSubtypeCode(activeNetworkInfo));
            }
        }
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phone != null) {
            intent.putExtra("gNN", phone.getSimOperatorName())
                    .putExtra("radio", NetworkTypes.toRadioName(phone.getNetworkType()))
                    .putExtra("gN", phone.getSimOperator())
                    .putExtra("hmccmnc", phone.getSimOperator())
                    .putExtra("mccmnc", phone.getNetworkOperator());
        }
        intent.putExtra("lkhm", application.getSharedPrefs().getString("lkhm", null));

        // The tracker is acquired and released under the same tag, with the snapshot read in
        // between.
        NetworkTracker monitor = NetworkTracker.acquire(application, getClass().getSimpleName(), null);
        NetworkSnapshot snapshot = monitor.getSnapshot("scanner");
        if (snapshot.isWifiConnected() && !application.vetoWifiReport(snapshot.getWifiSsid())) {
            intent.putExtra("w_bssid", snapshot.getWifiBssid())
                    .putExtra("w_ssid", snapshot.getWifiSsid())
                    .putExtra("w_ls", snapshot.getWifiLinkSpeed())
                    .putExtra("w_rssi", snapshot.getWifiRssi());
        }
        monitor.release(getClass().getSimpleName(), null);

        if (screenOffTracker != null) {
            screenOffTracker.addToIntent(intent);
        }
    }

    /**
     * telephonyManager is cached here because stopScan and the cell callbacks read it.
     */
    @Override
	public void onCreate() {
		super.onCreate();
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

	}

   /**
    * Ends a running session and does nothing otherwise. It is synchronized because stops come from
    * command handling, the battery receiver and the GPS listener. The report is built before
    * resetScanCounters, so it carries this session's numbers. Most teardown steps are wrapped so
    * that one failure does not skip the rest. The trailing values go into the report's "sepa"
    * extra.
    */
   public synchronized void stopScan(STOP_REASON why,String initiator,int startId,Object... extra) {
	    if (application.isScanRunning()) {

            try {
                // Session length in whole seconds: a session started 90,500 ms ago gives 90.
                onScanStopped(why,(int)((System.currentTimeMillis()-application.startedAt)/1000));
            } catch (Throwable t ) {

            }

        // Battery use is start minus last, floored at 0. Going from 85 to 78 logs 7, and charging
        // from 70 to 75 logs 0.
        ScanLog.writeLog(application,application.startedAt,
                application.getWhyStarted(), why, application.counterV,
                application.itemCount, Math.max(0, this.startBatteryLevel - this.lastBatteryLevel));

	    Intent intent =buildStopIntent(application.getWhyStarted(), why, initiator, System.currentTimeMillis(), extra);

	    startService(intent);

	    try {

            int phoneTypeInt;
            int nt= NetworkTypes2.normalize(telephonyManager.getNetworkType());
            phoneTypeInt= telephonyManager.getPhoneType();
            if (phoneTypeInt==0) {//no phone type: derive it from the network type
                if (nt!=0) {
                    if (isGsmNetwork()) {
                        phoneTypeInt = TelephonyManager.PHONE_TYPE_GSM;
                    } else
                    if (isCdmaNetwork()) {
                        phoneTypeInt = TelephonyManager.PHONE_TYPE_CDMA;
                    }
                }
            }


            // The history row is written before teardown, while the session counters are still
            // intact.
            ScanHistoryDb db = new ScanHistoryDb(this);


            SerializableRecord perfConfig = application.perfConfig;
	        // counterV lands in the GSM column or the CDMA column depending on the phone type; any
	        // other type records 0 in both. A missing perfConfig gives nulls and zeros.
	        db.insertRecord(new ScanRecord(initiator, this.application.startedAt, System.currentTimeMillis(), String.valueOf(application.getWhyStarted()), String.valueOf(why), this.application.itemCount
	                , phoneTypeInt == TelephonyManager.PHONE_TYPE_GSM ? this.application.counterV : 0, phoneTypeInt == TelephonyManager.PHONE_TYPE_CDMA ? this.application.counterV : 0
	                , this.application.maxRetries
	                , this.application.batchSize
                    , perfConfig ==null? null: perfConfig.key,perfConfig ==null? null: perfConfig.value,perfConfig ==null ? 0 : perfConfig.count,perfConfig ==null ? 0 : perfConfig.timestamp
	        ));

            db.close();

        } catch (Throwable ee) {
            AppLogger.getInstance().writeThrowable(this, ee);
        }

        if (screenOffTracker!=null) {
            screenOffTracker.stop();
        }

        trafficStats.stopTracking();

        // The stop reason stays on the application after the session ends, while perfConfig and
        // the last cell summary are cleared.
        application.stopReason=why;
        application.perfConfig =null;

        application.lastNetworkType=null;

        resetScanCounters();


	    // resetScanCounters has just set startedAt to now, but it is overwritten with 0 here and
	    // the trigger is cleared. applyStartReason therefore treats the next start as a new
	    // session.
	    application.setWhyStarted(null);
	    application.startedAt =0;


	    // Cleared before the listeners are removed, so callbacks that check isScanRunning stop
	    // acting during teardown.
	    application.setScanRunning(false);


	    if (environmentTracker!=null) {
	        environmentTracker.stop(this);
	        environmentTracker=null;
        }
	    if (positionListener != null) {
	        if (gpsTracker!=null) {
			    try {
				    gpsTracker.removeListener(positionListener);
			    } catch (Throwable e) {
				    AppLogger.getInstance().writeThrowable(this,e);
			    }
		    }
		    positionListener = null;
	    }

	    if (gpsTracker != null) {
		    try {
			    gpsTracker.stop( this);
		    } catch (Throwable e) {
			    AppLogger.getInstance().writeThrowable(this,e);
		    }
	    }

        currentPosition=new LocationFix(true);


	    if (cellTracker!=null) {
	    	 try {
	    		 cellTracker.stop();
	    	 } catch (Throwable e) {
	    		 AppLogger.getInstance().writeThrowable(this,e);
	    	 }
	    	cellTracker = null;
	    }

	    if (wifiReceiver != null) {
	    	 try {
	    		 wifiReceiver.stop();
	    	 } catch (Throwable e) {
	    		 AppLogger.getInstance().writeThrowable(this,e);
	    	 }
	    	wifiReceiver = null;
	    }



	    if (batteryReceiver!=null) {

	    	try {
	    		unregisterReceiver(batteryReceiver);
	    	} catch (Throwable e) {
	    		AppLogger.getInstance().writeThrowable(this,e);
	    	}
	        batteryReceiver=null;
	    }

        try {
            // Unregistered without a check. Unregistering a receiver that is not registered throws
            // IllegalArgumentException, which is caught and logged.
            unregisterReceiver(serviceStateReceiver);
        } catch (Throwable e) {
            AppLogger.getInstance().writeThrowable(this,e);
        }

	    stopForegroundCompat(2);

        // Switches Wi-Fi off only if this session switched it on; the flag is cleared either way.
        if (wifiTurnedOnByUs) {
            WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            if (wifi!=null)
            try {
                wifi.setWifiEnabled(false);

                AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");

            } catch (SecurityException e) {
                //ignore
            }

        }
        wifiTurnedOnByUs=false;

        // The last known location is stored as "latitude:longitude" together with its accuracy.
        // When wifiFlag is set, the stored entry is removed and the flag cleared before the new
        // value is written.
        Location lastLoc= LocationHelper.getLastLocation(this);

        if (lastLoc!=null) {
            String lastLocationInfo="" + lastLoc.getLatitude() + ":" +  lastLoc.getLongitude() ;

            if (application.wifiFlag) {
                application.getSharedPrefs().edit().remove("fbwc_lastLocation").commit();
                application.wifiFlag=false;
            }

            application.getSharedPrefs().edit()
                .putString("fbwc_lastLocation",lastLocationInfo)
                .putFloat("fbwc_lastAcc",lastLoc.getAccuracy())
                .commit();
        }
        lteCaIndicator=null;
        // drop scan history older than 30 days
        try {
            // 30 days is 2,592,000,000 ms, above the int maximum of 2,147,483,647, so the 30L
            // keeps the product in long.
            long timeToKeep=System.currentTimeMillis()-(30L*24*3600*1000);
            ScanHistoryDb db=new ScanHistoryDb(this);
            db.deleteOlderThan(timeToKeep);

            db.close();
        } catch (Throwable ee) {
            AppLogger.getInstance().writeThrowable(this, ee);
        }


        // Released last, after all receivers and trackers are stopped.
        releaseSessionHooks();

		// The running flag is already false here, so the base class decides whether the service
		// stops.
		stopIfIdle(startId);
        }
	}

    private void releaseSessionHooks() {
        application.releaseWifiLock(this);
        application.endUse(this);
    }

    private void registerSessionHooks() {
        application.beginUse(this);
        application.acquireWifiLock(this);
    }

    /**
     * Builds the session report as a type-3 send intent. It carries trigger, stop reason,
     * initiator, battery samples and limits, per-kind counts, next wake time, extra values,
     * positions, dock state, connection data and environment data. stopReason must be non-null
     * because its name() is read. T_hci is "true" when the platform class
     * android.telephony.CellInfo can be loaded.
     */
    private Intent buildStopIntent(CollectTrigger why, STOP_REASON stopReason, String initiator, long when, Object... extra) {
        boolean hasCellInfo = false;

        try {
            Class cellIIinfoClass = Class.forName("android.telephony.CellInfo");
            if (cellIIinfoClass != null)
                hasCellInfo = true;
        } catch (Throwable t) {
        }

        Intent intent = NetworkMessagingService.buildSendIntent(application, when,3)
                .putExtra("T_hci", String.valueOf(hasCellInfo))

                .putExtra("pend", BrilevexApplication.lastUpdateCheck)
                .putExtra("pendR", BrilevexApplication.lastReportTime)
                .putExtra("p_scan_sr", stopReason.name())
                .putExtra("p_scan_s", application.startedAt)
                .putExtra("why", why ==null?null: why.label)
                .putExtra("usr", initiator)
                .putExtra("b_start", this.startBatteryLevel)
                .putExtra("b_end", this.lastBatteryLevel)
                .putExtra("b_bi", this.batteryLevelSamples)
                .putExtra("b_bl", this.batteryLevelChanges)

                .putExtra("rtt", BatteryPolicy.getPassiveDischargeDetail(application))

                .putExtra("artt", BatteryPolicy.getCombinedDischargeDetail(application))
                .putExtra("pst", BatteryPolicy.getPassiveSampleTime(application))
                .putExtra("count_gb", String.valueOf(application.blockedTypes.size()))
                .putExtra("count_da", String.valueOf(application.allowedTypes.size()))

                .putExtra("countwm", String.valueOf(application.batchSize))
                .putExtra("countlte", String.valueOf(application.maxRetries))
                .putExtra("count", String.valueOf(application.itemCount))
                .putExtra("countwi_r", String.valueOf(application.remainingCount))
                .putExtra("p_successes", String.valueOf(application.counterV))
                .putExtra("rtt_max", application.getSharedPrefs().getInt("max_drainage_passive", application.getConfigurationDefaults().confKeyCollectPassiveMaxBatteryDrainage()))
                .putExtra("wp", application.getSharedPrefs().getInt("auto_scan_period",application.getConfigurationDefaults().confKeyCollectAllWakePeriod()))


                .putExtra("session",application.startedAt);


        // The average is reported only when there is a sample, which also avoids dividing by zero.
        // totalSpeedMs 9000 and lastSampleTs 1000 over sampleSize 4 give 2000.
        if (application.sampleSize >0) {
            intent.putExtra("c_updateAvg", String.valueOf((application.totalSpeedMs - application.lastSampleTs)/application.sampleSize));
        }

        Date nextWake=WakeManager.getNextWakeTime(this);

        if (nextWake!=null) {
            intent.putExtra("snwt", nextWake.getTime());
        }

        // The varargs from stopScan are joined into "sepa"; nothing is added when Joiner returns
        // null.
        String extraParams = Joiner.joinObjects(extra);
        if (extraParams != null) {
            intent.putExtra("sepa", extraParams);
        }

        if (application.perfConfig != null) {
            intent.putExtra("v_4sq_S", application.perfConfig.key)
                    .putExtra("v_4sq", application.perfConfig.value)
                    .putExtra("vt", application.perfConfig.count)
                    .putExtra("vt_S", application.perfConfig.timestamp);
        }




        Location presentPosition= PhilippeLocationManager.getLastKnownLocation(this);
        // Without a known location, the fields are empty strings and the age is Long.MAX_VALUE,
        // larger than any real age.
        long ageMs= (presentPosition==null? Long.MAX_VALUE:System.currentTimeMillis()-presentPosition.getTime());

        intent.putExtra("latitude", presentPosition ==null ? "" : String.valueOf(presentPosition.getLatitude()))
                .putExtra("longitude", presentPosition ==null ? "" : String.valueOf(presentPosition.getLongitude()))
                .putExtra("accuracy", presentPosition ==null?"" : String.valueOf(presentPosition.getAccuracy()))
                .putExtra("lprovider", presentPosition ==null?"" : String.valueOf(presentPosition.getProvider()))
                .putExtra("age", String.valueOf(ageMs));

        Location nw= PhilippeLocationManager.getLastKnownNetworkLocation(this);
        LocationHelper.putLocationExtras(nw,intent);

        // -1 is the default passed in, so the extra is added only when a dock state was found.
        int dockState = CommonCONST.getDockState(this, -1);
        if (dockState!=-1) {
            NetworkMessagingService.putOptionalExtra(application,intent,"ads", dockState);
        }

        addConnectionExtras(intent);

        if (environmentTracker!=null)
            environmentTracker.addToIntent(intent);


        return intent;
    }


    /**
     * A destroyed service ends a running session with SCAN_SERVICE_DESTROY before the base class
     * cleans up.
     */
    @Override
    public void onDestroy() {

    if (application.isScanRunning()) {
        stopScan(STOP_REASON.SCAN_SERVICE_DESTROY, null, -1);
        AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", STOP_REASON.SCAN_SERVICE_DESTROY, null);
    }

    super.onDestroy();

    }

    /**
     * Turns one Wi-Fi scan into one or more type-5 messages. Each reported result adds an SSID,
     * BSSID and level entry to one buffer and a capabilities and frequency entry to the other,
     * with separator characters between fields and after each entry. Null sets are ignored, and
     * results with a vetoed or null SSID are left out. A final message is always sent with the
     * remaining entries and the connection state.
     */
    @Override
    public void onWifiScan(Boolean screenOn,SortedSet<ScanResult> wifisWithoutName,LocationFix fix,long when,WifiInfo wifiInfo,NetworkInfo networkInfo) {

        if (wifisWithoutName!=null) {
            this.application.itemCount++;

            Integer nt=null,nst=null;String ns=null;
            if (networkInfo!=null) {
                nt=networkInfo.getType();
                nst=NetworkTypes2.getSubtypeCode(networkInfo);
                ns=String.valueOf( networkInfo.getDetailedState());
            }
            int batchDetail=0;
            try {

                StringBuffer bssidhs = new StringBuffer();

                StringBuffer capsFreq = new StringBuffer();

                String lastSsid = null;

                for (ScanResult scanResult : wifisWithoutName) {

             if (this.application.vetoWifiReport(scanResult.SSID)) {
                 // vetoed networks are not reported
             } else {
                 if (scanResult.SSID!=null) {
                     if (!scanResult.SSID.equals(lastSsid)) {
                         // flush only between SSIDs, so that the entries of one SSID stay together
                         if (bssidhs.length()+capsFreq.length()>65536) {

                             // Each chunk gets its own GPS report, fix, dock state and network
                             // state, so it can be read without the others.
                             Intent intent = NetworkMessagingService.buildSendIntent(application,when,5);

                             gpsTracker.sendGpsReport(this.application,intent);

                             fix.addToIntent(this.application,intent);

                             int dockState = CommonCONST.getDockState(this, -1);
                             if (dockState!=-1) {
                                 NetworkMessagingService.putOptionalExtra(application,intent,"ads", dockState);
                             }

                             intent.putExtra("nt", nt)
                                     .putExtra("nst", nst)
                                    .putExtra("ns", ns)
                                     .putExtra("screen", screenOn ==null?"":screenOn.toString())
                                     .putExtra("bd",batchDetail)
                                 .putExtra("session", application.startedAt)
                                .putExtra("hotspots", bssidhs.length()==0? "":bssidhs.substring(0,bssidhs.length()-1))
                                .putExtra("hcap", bssidhs.length()==0? "":capsFreq.substring(0,capsFreq.length()-1))

                             ;
                             startService(intent);


                             bssidhs.setLength(0);
                             capsFreq.setLength(0);
                             // batchDetail numbers the messages of one scan: three flushes
                             // followed by the final message give bd values 0, 1, 2 and 3.
                             batchDetail++;
                         }
                         lastSsid = scanResult.SSID;

                     }

                     // Every entry ends with a terminator character. The substring(0, length-1)
                     // calls strip it from the last entry before sending.
                     bssidhs.append(scanResult.SSID).append("\u229b").append(scanResult.BSSID)
                             .append("\u229b").append(scanResult.level).append("\u228c");
                     // Null or empty capabilities become "[]", so the entry's first field is never
                     // empty.
                     capsFreq.append((scanResult.capabilities==null || scanResult.capabilities.length()==0)?"[]":scanResult.capabilities)
                             .append("\u229b").append(scanResult.frequency).append("\u228c");

                 }

             }


         }

                // winfo is the supplicant state name and the RSSI joined by a dot, for example
                // "COMPLETED.-55", or empty without a WifiInfo.
                StringBuffer wifiInfoText = new StringBuffer();
                if (wifiInfo != null) {
                    wifiInfoText.append(wifiInfo.getSupplicantState().name()).append(".").append(wifiInfo.getRssi());
                }


                Intent intent = NetworkMessagingService.buildSendIntent(application,when,5);

                gpsTracker.sendGpsReport(this.application,intent);

                fix.addToIntent(this.application,intent);


                gpsTracker.sendGpsReport(this.application,intent);

                intent.putExtra("nt", nt)
                        .putExtra("nst", nst)
                        .putExtra("ns", ns)
                        .putExtra("winfo", wifiInfoText.toString())
                        .putExtra("hsli",  application.getSharedPrefs().getBoolean("com.brilevex.LTE_SEEN",false))
                        .putExtra("screen", screenOn == null ? "" : screenOn.toString())
                        .putExtra("time",when)
                        .putExtra("&messageType=",5)
                        .putExtra("bd",batchDetail)
                        .putExtra("session", application.startedAt)
                        .putExtra("hotspots", bssidhs.length()==0? "":bssidhs.substring(0,bssidhs.length()-1))
                        .putExtra("hcap", bssidhs.length()==0? "":capsFreq.substring(0,capsFreq.length()-1))

                ;
                // callid is added only when stoppedAt is positive.
                if (application.stoppedAt>0) {
                    intent.putExtra("callid", application.stoppedAt);
                }


                if (environmentTracker!=null)
                    environmentTracker.addToIntent(intent);
                startService(intent);


            } catch (Throwable e) {
                AppLogger.getInstance().writeThrowable(this,e);
            }
        }

    }


    /**
     * Turns one GSM-family cell snapshot into a type-7 message and keeps a readable summary in
     * lastNetworkType. counterV counts these together with CDMA results. kind is "GSM_" plus
     * operator and radio type: operator "00101" with radio 13 gives "GSM_00101_13".
     */
    @Override
    public void onCellSnapshot(String lteCi,long when,boolean lteSeen,String cellSignalStrength,Integer createTsms_LTE,boolean ufss,Boolean screenOn,String wimaxI,boolean isRoaming,
            Integer gLAC,Integer gCID,String gMncMcc,String gNN,String sN,Integer radioVersion,Integer radioType,LocationFix fix,int resourceBars,int asu,int ber,List<NeighboringCellInfo> neighboringCellInfo, NetworkInfo networkInfo,ServiceState serviceState,
            Integer servs,Integer dservs,Integer calls,
            Integer cda,Integer cds,Integer css) {

        StringBuffer sb;
        Integer nt=null,nst=null;
        String ns=null;
        if (networkInfo!=null) {
            nt=networkInfo.getType();
            nst= NetworkTypes2.getSubtypeCode(networkInfo);
            ns= String.valueOf( networkInfo.getDetailedState());
        }
        this.application.counterV++;

        sb=new StringBuffer();
        sb.append("\nmccmnc=").append(gMncMcc);
        sb.append("\nradio=").append(radioType);
        sb.append("\npsc=").append(createTsms_LTE);

        sb.append("\nlac=").append(gLAC);
        sb.append("\ncid=").append(gCID);

        sb.append("\nroaming=").append(isRoaming);

        sb.append("\nasu=").append(asu);
        sb.append("\nber=").append(ber);

        // lastNetworkType holds only the most recent cell summary; stopScan clears it.
        this.application.lastNetworkType=sb.toString();


        Intent intent = NetworkMessagingService.buildSendIntent(application,System.currentTimeMillis(),7);

        gpsTracker.sendGpsReport(this.application,intent);

        fix.addToIntent(this.application,intent);

        NetworkMessagingService.putOptionalExtra(application,intent,"ssort", TelephonyReflector.getInstance().getOptionalRadioTech(serviceState));
        NetworkMessagingService.putOptionalExtra(application,intent,"nt", nt);
        NetworkMessagingService.putOptionalExtra(application,intent,"nst", nst);
        NetworkMessagingService.putOptionalExtra(application,intent,"gNN", gNN);
        NetworkMessagingService.putOptionalExtra(application,intent,"sN", sN);

        NetworkMessagingService.putOptionalExtra(application,intent,"calls", calls);
        NetworkMessagingService.putOptionalExtra(application,intent,"cda", cda);
        NetworkMessagingService.putOptionalExtra(application,intent,"cds", cds);
        int dockState = CommonCONST.getDockState(this, -1);
        if (dockState!=-1) {
            NetworkMessagingService.putOptionalExtra(application,intent,"ads", dockState);
        }

        intent.putExtra("session",this.application.startedAt)
                .putExtra("ns", ns)
                .putExtra("lkhm", application.getSharedPrefs().getString("lkhm",null))
                .putExtra("hmccmnc",telephonyManager==null ? null : telephonyManager.getSimOperator())
                .putExtra("kind", "GSM_" + gMncMcc+"_"+radioType)
                .putExtra("roam", String.valueOf(isRoaming))
                .putExtra("screen", screenOn)
                .putExtra("ufss", String.valueOf(ufss))
                .putExtra("mccmnc", gMncMcc)
                .putExtra("css", css)
                .putExtra("radioV", radioVersion)
                .putExtra("radio", radioType)
                .putExtra("hsli", lteSeen)
                .putExtra("servs", servs)
                .putExtra("dservs", dservs);
                // The phone type comes from the live TelephonyManager here, while onLteScan
                // receives it as a parameter.
                addPhoneTypeExtra(telephonyManager.getPhoneType(), intent);



                NetworkMessagingService.putOptionalExtra(this.application,intent,"cBars", resourceBars);
                NetworkMessagingService.putOptionalExtra(this.application,intent,"gASU", asu);
                NetworkMessagingService.putOptionalExtra(this.application,intent,"gBER", ber);

            NetworkMessagingService.putOptionalExtra(this.application,intent,"cS", cellSignalStrength);
            NetworkMessagingService.putOptionalExtra(this.application,intent,"ci", lteCi);
                NetworkMessagingService.putOptionalExtra(this.application,intent,"tslc", when);
                NetworkMessagingService.putOptionalExtra(this.application,intent,"gLAC", gLAC);
                NetworkMessagingService.putOptionalExtra(this.application,intent,"gCID", gCID);


        if (createTsms_LTE!=null) { //has PSC
                NetworkMessagingService.putOptionalExtra(this.application,intent,"gPSC", createTsms_LTE);

            }

        if (application.stoppedAt>0) {
            intent.putExtra("callid",application.stoppedAt);

        }

        // Traffic speeds are attached only when the active connection is mobile, connected and not
        // LTE. onLteScan covers the LTE case and onWimaxScan the WiMAX case, so each speed sample
        // goes out with the matching radio.
        if ("CONNECTED".equals(ns)) {
            if (nt!=null && nt==ConnectivityManager.TYPE_MOBILE && (nst!=null && nst!=TelephonyManager.NETWORK_TYPE_LTE)  ) {
                NetworkMessagingService.putOptionalExtra(this.application,intent,"crx", trafficStats.getRxSpeed());
                NetworkMessagingService.putOptionalExtra(this.application,intent,"ctx", trafficStats.getTxSpeed());
            }
        }


        NetworkMessagingService.putOptionalExtra(application,intent,"extraInfo", ((BrilevexApplication)getApplication()).cachedOperator);

        if (environmentTracker!=null)
            environmentTracker.addToIntent(intent);
        startService(intent);

    }




    /**
     * Maps the normalized current network type to the NetworkType family. stopScan uses this only
     * when the phone type is 0.
     */
    private boolean isGsmNetwork() {
        int nt=NetworkTypes2.normalize(telephonyManager.getNetworkType());
        return NetworkType.GSM == NetworkType.fromTypeCodes( 0, nt);
    }

    /**
     * Same mapping as isGsmNetwork, tested against the CDMA family.
     */
    private boolean isCdmaNetwork() {
        int nt=NetworkTypes2.normalize(telephonyManager.getNetworkType());
        return NetworkType.CDMA == NetworkType.fromTypeCodes( 0, nt);
    }
    /**
     * Turns one CDMA-family result into a type-6 message. The summary uses CDMA signal fields for
     * CDMA and 1xRTT radio types and EVDO fields for any other type; a null radio type writes no
     * signal fields. mccmnc joins operator and name without a separator. kind is "CDMA_" plus
     * operator, system id and radio type: "00101", 12 and 7 give "CDMA_0010112_7".
     */
    @Override
    public void onCellScan(CellLocation cl,String lteCi,long when,boolean lteSeen,String cellSignalStrength,boolean ufss,Boolean screenOn,Boolean isRoaming,String gMncMcc,String sN,String gNN,
                           Integer cdmaSID,Integer cdmaNID,Integer createTsms_LTE,Integer radioVersion,Integer radioType,LocationFix fix,int resourceBars,int evdoDbm,int evdoSnr,int evdoEcIo,int cdmaDbm,int cdmaEcIo,Integer cdmaDefaultRoamingIndicator,Integer cdmaEriIconIndex,Integer cdmaRoaming,Integer cdmaEriIconMode,List<NeighboringCellInfo> neighboringCellInfo, NetworkInfo networkInfo
        ,Integer servs,Integer dservs,Integer calls,
            Integer cda,Integer cds,Integer css) {

        StringBuffer sb;

        Integer nt=null,nst=null;
        String ns=null;
        if (networkInfo!=null) {
            nt=networkInfo.getType();
            nst= NetworkTypes2.getSubtypeCode(networkInfo);
            ns= String.valueOf( networkInfo.getDetailedState());
        }



        this.application.counterV++;

        sb=new StringBuffer();
        sb.append("\nmccmnc=").append(gMncMcc+gNN);

        sb.append("\nradio=").append(radioType);

        sb.append("\nsystemId=").append(cdmaSID);
        sb.append("\nnetworkId=").append(cdmaNID );
        sb.append("\nbaseStationId=").append(createTsms_LTE);

        sb.append("\nroaming=").append(isRoaming);



        if (radioType!=null) {
            if (radioType==TelephonyManager.NETWORK_TYPE_CDMA || radioType==TelephonyManager.NETWORK_TYPE_1xRTT) {
                sb.append("\ncdmaDbm=").append(cdmaDbm);
                sb.append("\ncdmaEcIo=").append(cdmaEcIo);
            } else {
                sb.append("\nevdoDbm=").append(evdoDbm);
                sb.append("\nevdoEcIo=").append(evdoEcIo);
                sb.append("\nevdoSnr=").append(evdoSnr);
            }
        }



        this.application.lastNetworkType=sb.toString();





        Intent intent = NetworkMessagingService.buildSendIntent(application,System.currentTimeMillis(),6);



        gpsTracker.sendGpsReport(this.application,intent);


        fix.addToIntent(this.application,intent);

        int dockState = CommonCONST.getDockState(this, -1);
        if (dockState!=-1) {
            NetworkMessagingService.putOptionalExtra(application,intent,"ads", dockState);
        }
        // String.valueOf on a null Integer or Boolean gives the text "null", so the id, roaming
        // and indicator extras always carry a string even when the value is missing.
        intent.putExtra("session",this.application.startedAt)
            .putExtra("nt", nt)
                .putExtra("nst",nst)
                .putExtra("ns", ns)
                .putExtra("kind", "CDMA_" + gMncMcc + cdmaSID + "_" + radioType)
                .putExtra("cda", cda)
                .putExtra("cds", cds)
                .putExtra("css", css)

                .putExtra("screen", screenOn == null ? "" : screenOn.toString())
                .putExtra("roam", String.valueOf(isRoaming))

                .putExtra("cRI", String.valueOf(cdmaRoaming))
                .putExtra("cDRI", String.valueOf(cdmaDefaultRoamingIndicator))
                .putExtra("cEII", String.valueOf(cdmaEriIconIndex))
                .putExtra("cEIM", String.valueOf(cdmaEriIconMode))
                .putExtra("ufss", String.valueOf(ufss))
                .putExtra("mccmnc", gMncMcc + gNN)
                .putExtra("gNN", gNN)
                .putExtra("sN", sN)
                .putExtra("hmccmnc",telephonyManager==null ? null : telephonyManager.getSimOperator())
                .putExtra("lkhm", application.getSharedPrefs().getString("lkhm", null))
                .putExtra("radioV", radioVersion)
                .putExtra("radio", radioType)
                .putExtra("calls", calls)
                .putExtra("servs", servs)
                .putExtra("dservs", dservs)

                .putExtra("hsli", lteSeen)
                .putExtra("tslc", when)

                .putExtra("cSID", String.valueOf(cdmaSID))
                .putExtra("cNID", String.valueOf(cdmaNID))
                .putExtra("cBSID", createTsms_LTE)
                .putExtra("cblat", String.valueOf(TelephonyReflector.getInstance().getCdmaBaseStationLatitude(cl)))
                .putExtra("cblong", String.valueOf(TelephonyReflector.getInstance().getCdmaBaseStationLongitude(cl)))
                .putExtra("eDbm", String.valueOf(evdoDbm))
                .putExtra("eSnr", String.valueOf(evdoSnr))
                .putExtra("eEcIo", String.valueOf(evdoEcIo))
                .putExtra("cDbm", String.valueOf(cdmaDbm))
                .putExtra("cEcIo", String.valueOf(cdmaEcIo))
                .putExtra("cBars", String.valueOf(resourceBars))
                .putExtra("cS", cellSignalStrength)
                .putExtra("ci", lteCi)

                .putExtra("nt", nt)
                .putExtra("nst",nst)
                ;

        addPhoneTypeExtra(telephonyManager.getPhoneType(), intent);

        if (application.stoppedAt>0) {
            intent.putExtra("callid",application.stoppedAt);

        }

        if ("CONNECTED".equals(ns)) {
            if (nt!=null && nt==ConnectivityManager.TYPE_MOBILE && (nst!=null && nst!=TelephonyManager.NETWORK_TYPE_LTE)  ) {
                NetworkMessagingService.putOptionalExtra(this.application,intent,"crx", trafficStats.getRxSpeed());
                NetworkMessagingService.putOptionalExtra(this.application,intent,"ctx", trafficStats.getTxSpeed());
            }
        }

        if (environmentTracker!=null)
            environmentTracker.addToIntent(intent);

        startService(intent);

    }


    /**
     * Turns one LTE result into a type-16 message. maxRetries counts these, and buildStopIntent
     * reports the count as countlte. Roaming, network type and state come from NetworkInfo and
     * stay null without it. The carrier-aggregation state from serviceStateReceiver goes in as
     * "lca", and signalInfo adds its own extras.
     */
    @Override
    public void onLteScan(String resourceName,boolean ufss,Boolean screenOn,LocationFix fix,NetworkInfo networkInfo
            ,LteSignalInformation signalInfo,Integer radioVersion,Integer radio,
            String hMccmnc,String mccmnc,String gNN,String sN,ServiceState serviceState, Integer servs,Integer dservs,Integer calls,
            Integer cda,Integer cds,Integer css,String lacgsm,String cidgsm,String pScGSM,String cid,int phoneTypeInt){

        Boolean isRoaming=null;
        Integer nt=null,nst=null;
        String ns=null;
        if (networkInfo!=null) {
            isRoaming=networkInfo.isRoaming();
            nt=networkInfo.getType();
            nst= NetworkTypes2.getSubtypeCode(networkInfo);
            ns= String.valueOf( networkInfo.getDetailedState());
        }

        this.application.maxRetries++;
        Intent intent = NetworkMessagingService.buildSendIntent(application,System.currentTimeMillis(),16);

        gpsTracker.sendGpsReport(this.application,intent);

        fix.addToIntent(this.application,intent);
        NetworkMessagingService.putOptionalExtra(this.application,intent,"lca", lteCaIndicator);
        NetworkMessagingService.putOptionalExtra(application,intent,"ssort", TelephonyReflector.getInstance().getOptionalRadioTech(serviceState));
        NetworkMessagingService.putOptionalExtra(application,intent,"nt", nt);
        NetworkMessagingService.putOptionalExtra(application,intent,"nst", nst);
        NetworkMessagingService.putOptionalExtra(application,intent,"gNN", gNN);
        NetworkMessagingService.putOptionalExtra(application,intent,"sN", sN);
        NetworkMessagingService.putOptionalExtra(application,intent,"calls", calls);
        NetworkMessagingService.putOptionalExtra(application,intent,"cda", cda);
        NetworkMessagingService.putOptionalExtra(application,intent,"cds", cds);

        int dockState = CommonCONST.getDockState(this, -1);
        if (dockState!=-1) {
            NetworkMessagingService.putOptionalExtra(application,intent,"ads", dockState);
        }



        intent.putExtra("session",this.application.startedAt)
                .putExtra("screen", screenOn)
                .putExtra("roam", String.valueOf(isRoaming))
                .putExtra("css", css)
                .putExtra("ci", resourceName)
                .putExtra("Rmccmnc", hMccmnc)
                .putExtra("mccmnc", mccmnc)
                .putExtra("hmccmnc",telephonyManager==null ? null : telephonyManager.getSimOperator())
                .putExtra("lkhm", application.getSharedPrefs().getString("lkhm", null))
                .putExtra("radio", radio)
                .putExtra("radioV", radioVersion)
                .putExtra("servs", servs)
                .putExtra("dservs", dservs)
                .putExtra("ns", ns)
                .putExtra("ufss", String.valueOf(ufss))
                ;
        if (application.stoppedAt>0) {
            intent.putExtra("callid",application.stoppedAt);

        }

        signalInfo.addExtras(application,intent,"");
        // The phone type comes from the scanner here rather than from TelephonyManager.
        addPhoneTypeExtra(phoneTypeInt, intent);

        NetworkMessagingService.putOptionalExtra(this.application,intent,"gLAC", lacgsm);
            NetworkMessagingService.putOptionalExtra(this.application,intent,"gCID", cidgsm);
        NetworkMessagingService.putOptionalExtra(this.application,intent,"gPSC", pScGSM);

        if ("CONNECTED".equals(ns)) {
            // Speeds go out here only for a connected mobile LTE connection, which is the case the
            // cell callbacks exclude.
            if (nt!=null && nt==ConnectivityManager.TYPE_MOBILE && (nst!=null && nst==TelephonyManager.NETWORK_TYPE_LTE)  ) {
                NetworkMessagingService.putOptionalExtra(this.application,intent,"crx", trafficStats.getRxSpeed());
                NetworkMessagingService.putOptionalExtra(this.application,intent,"ctx", trafficStats.getTxSpeed());
            }
        }

        if (environmentTracker!=null)
            environmentTracker.addToIntent(intent);
        startService(intent);

    }

    /**
     * Turns one WiMAX result into a type-15 message. batchSize counts these and is reported as
     * countwm. The raw values pass through String.valueOf, so a null becomes "null". wimaxInfo is
     * dereferenced and must be non-null. Speeds are added only for a connected WiMAX connection.
     */
    @Override
    public void onWimaxScan(String resourceName,boolean ufss,Boolean screenOn,LocationFix fix,NetworkInfo networkInfo
            ,Object wmbs,Object wmf,Object wmls,Object wmnap,Object wmnet,Object wmnsp,Object wmnspn,Object wmrssi,Object wmcinr
            ,Object wmsss,Integer radioVersion,Integer radio,
            String mccmnc,String gNN,Integer servs,Integer dservs,Integer calls,
            String wimaxI,Integer cda,Integer cds,Integer css,WimaxInfo wimaxInfo){

        Boolean isRoaming=null;
        Integer nt=null,nst=null;
        String ns=null;
        if (networkInfo!=null) {
            isRoaming=networkInfo.isRoaming();
            nt=networkInfo.getType();
            nst= NetworkTypes2.getSubtypeCode(networkInfo);
            ns= String.valueOf( networkInfo.getDetailedState());
        }

        this.application.batchSize++;

        Intent intent = NetworkMessagingService.buildSendIntent(application,System.currentTimeMillis(),15);

        gpsTracker.sendGpsReport(this.application,intent);
        fix.addToIntent(this.application,intent);


        int dockState = CommonCONST.getDockState(this, -1);
        if (dockState!=-1) {
            NetworkMessagingService.putOptionalExtra(application,intent,"ads", dockState);
        }

        intent.putExtra("session",this.application.startedAt)
                .putExtra("ns", ns)
                .putExtra("nt", nt)
                .putExtra("nst",nst)
                .putExtra("cda", cda)
                .putExtra("cds", cds)
                .putExtra("css", css)
                .putExtra("roam", String.valueOf(isRoaming))
                .putExtra("screen", screenOn == null ? "" : screenOn.toString())
                .putExtra("ufss", String.valueOf(ufss))
                .putExtra("mccmnc", mccmnc + gNN)
                .putExtra("hmccmnc",telephonyManager==null ? null : telephonyManager.getSimOperator())
                .putExtra("lkhm", application.getSharedPrefs().getString("lkhm", null))
                .putExtra("radio", radio)
                .putExtra("radioV", radioVersion)
                .putExtra("calls", calls)
                .putExtra("servs", servs)
                .putExtra("dservs", dservs)

                .putExtra("wmbs", String.valueOf(wmbs))
                .putExtra("wmf", String.valueOf(wmf))
                .putExtra("wmls", String.valueOf(wmls))
                .putExtra("wmnap", String.valueOf(wmnap))
                .putExtra("wmnet", String.valueOf(wmnet))
                .putExtra("wmnsp", String.valueOf(wmnsp))
                .putExtra("wmnspn", String.valueOf(wmnspn))
                .putExtra("wmrssi", String.valueOf(wmrssi))
                .putExtra("wmcinr", String.valueOf(wmcinr))
                .putExtra("wmsss", String.valueOf(wmsss))
                .putExtra("wmi", wimaxI)

                .putExtra("wms", wimaxInfo.wimaxS)
                .putExtra("ci", resourceName)


        ;
        if (application.stoppedAt>0) {
            intent.putExtra("callid",application.stoppedAt);

        }



        if ("CONNECTED".equals(ns)) {
            if (nt!=null && nt == ConnectivityManager.TYPE_WIMAX) {
                NetworkMessagingService.putOptionalExtra(this.application,intent,"crx", trafficStats.getRxSpeed());
                NetworkMessagingService.putOptionalExtra(this.application,intent,"ctx", trafficStats.getTxSpeed());
            }
        }

        if (environmentTracker!=null)
            environmentTracker.addToIntent(intent);
        startService(intent);

    }

    /**
     * Writes the phone type as a name into "cpt". An unrecognised value is wrapped in question
     * marks, so 5 becomes "?5?".
     */
    private void addPhoneTypeExtra(int typeInt, Intent mccmncIntent) {
        if ( typeInt== TelephonyManager.PHONE_TYPE_NONE) {
            mccmncIntent.putExtra("cpt", "NONE" );
        } else
            if (typeInt== TelephonyManager.PHONE_TYPE_GSM) {
                mccmncIntent.putExtra("cpt", "GSM" );
        } else
            if (typeInt== TelephonyManager.PHONE_TYPE_CDMA) {
            mccmncIntent.putExtra("cpt", "CDMA" );
        } else if (typeInt==TelephonyManager.PHONE_TYPE_SIP) {
                mccmncIntent.putExtra("cpt", "SIP" );
            } else
            {
            mccmncIntent.putExtra("cpt", "?" + typeInt + "?" );
        }
    }

    /**
     * Shared cache of the fields of the first class passed to describeFields. An empty array marks
     * that reading them failed.
     */
    private static Field[] declaredFields;

    /**
     * Lists an object's non-static fields as name=value entries, each followed by a tab, for
     * example "count=1\tlabel=null\t". The field list comes from the first class described and is
     * reused for every later object. A field that cannot be read contributes its exception message
     * instead. Null input gives null. If reading the fields fails, that call returns an empty
     * string and later calls return null.
     */
    public static synchronized String describeFields(Object instance) {
        if (instance == null) {
            return null;
        }

        // fields are read once, from the class of the first instance described
        if (declaredFields==null) {
           try {
                declaredFields = instance.getClass().getDeclaredFields();
                for (Field fItem : declaredFields) {
                    // setAccessible lets the get call below read private fields.
                    fItem.setAccessible(true);
                }
            } catch (Throwable t) {
                declaredFields  = new Field[0];
            }
        } else
        if (declaredFields.length==0) {
            return null;
        }

        StringBuffer toString = new StringBuffer();

        for (Field fItem : declaredFields) {

            if (fItem != null && !Modifier.isStatic(fItem.getModifiers())) { //do not include constants


                try {
                    toString.append(fItem.getName()).append("=").append(String.valueOf(fItem.get(instance))).append('\t');
                } catch (Throwable t) {
                    toString.append(t.getMessage()).append('\t');
                }
            }
        }
        return toString.toString();
    }


}
