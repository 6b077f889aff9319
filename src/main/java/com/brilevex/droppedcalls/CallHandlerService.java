/*
 * Follows phone calls from start to end, sorts each ended call into normal or dropped, keeps
 * running counters in shared preferences and sends a report with location data for each call. A
 * ringing or off-hook phone-state broadcast starts monitoring, which means network scanning
 * through CellStateListener, logcat readers and device-service use, and creates a call entry; IDLE
 * stops monitoring. Intents with the NGCCR, NGCCRFC, NOD and NLCFC actions update the tracked
 * calls, and calls missing from a current-call list are marked S_HANGUP by scheduleHangUp, which
 * posts a delayed PEC message. PEC waits until pendingCheckins is zero, then finishCalls records
 * each call and sendCallReport starts a network poll, optionally followed by a GPS poll, ending in
 * sendNetworkPosition. The calls map is guarded by synchronizing on itself, and gpsTracker and
 * gpsUsers are guarded by gpsLock.
 */
package com.brilevex.droppedcalls;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.commonsware.cwac.locpoll.LocationPoller;
import com.commonsware.cwac.locpoll.LocationPollerService;
import com.brilevex.common.CommonCONST;
import com.brilevex.common.GpsPositionTracker;
import com.brilevex.common.LocationHelper;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.BaseService;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.coverage.scan.CheckinHelper;
import com.brilevex.coverage.scan.EnvironmentTrackerProvider;
import com.brilevex.coverage.scan.IEnvironmentTracker;
import com.brilevex.coverage.scan.NetworkSnapshot;
import com.brilevex.coverage.scan.NetworkTracker;
import com.brilevex.flattened.Listener2;
import telsavan.common.Joiner;
import telsavan.history.DroppedCallDatabase;
import telsavan.log.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Every incoming intent reaches handleServiceMessage, which picks its branch by the intent's
 * action; several branches send intents back to this same service with startService.
 */
public class CallHandlerService extends BaseService {

    /**
     * Non-null only between startScanning and stopScanning; the listener callbacks check for null
     * because a callback can arrive after release.
     */
    private NetworkTracker scanner;

    /**
     * Set once in onCreate; startScanning and stopScanning do nothing while it is null.
     */
    private TelephonyManager telephony;

    /**
     * Recreated by each startLogcatReaders call and stopped by stopLogcatReaders; the field is not
     * cleared afterwards.
     */
    private LogcatReader radioReader;

    private LogcatReader mainReader;

    /**
     * Created in sendCallReport when gpsUsers is zero and stopped in sendNetworkPosition when
     * gpsUsers falls back to zero; read and written only under gpsLock.
     */
    private GpsPositionTracker gpsTracker = null;

    private Object gpsLock = new Object();

    /**
     * Counts sendCallReport calls whose location chain has not yet reached sendNetworkPosition, so
     * one tracker serves overlapping reports.
     */
    private int gpsUsers = 0;

    /**
     * Keyed by the call's retryCount value, which is the call id from the intent extras, or 1 for
     * calls created from phone-state broadcasts. Each read and write synchronizes on this map,
     * because the listener callbacks and the intent handler both use it.
     */
    private SparseArray<CallInfo> calls = new SparseArray<CallInfo>();

    /** Number of cell change check-ins whose results have not come back yet.
     * Counted up when a check-in is requested, counted down when its result is received.
     */
    private AtomicInteger pendingCheckins = new AtomicInteger();

    /**
     * Recreated on each startScanning and cleared after every batch of call reports.
     */
    private Map<Long, NetworkSnapshot> snapshots;

    /**
     * Keeps startScanning from acquiring the tracker twice and stopScanning from releasing it
     * twice.
     */
    private boolean scanning = false;

    /**
     * Latest snapshot taken by the listener; queueCellChange gets it as the "before" side of a
     * cell change, and it is null again after stopScanning.
     */
    private NetworkSnapshot lastSnapshot = null;

    /**
     * The same listener instance is passed to acquire and to release, so the release matches the
     * registration.
     */
    private CellStateListener cellListener = new CellStateListener();

    /**
     * Replaced with a new list on every startScanning; recordCallEnd selects entries by time, so
     * entries from earlier calls outside a call's time range are ignored. Every access
     * synchronizes on the list.
     */
    private ArrayList<PendingCheckin> pending;

    /**
     * Started in sendCallReport; sendNetworkPosition adds its data to the outgoing message and
     * then stops it.
     */
    private IEnvironmentTracker environmentTracker;

    /**
     * Makes startMonitoring run its steps only once until stopMonitoring clears the flag.
     */
    private boolean monitoring = false;

    /** Time margin in milliseconds used when matching snapshots and event log entries to a call. */
    private long dedupWindowMs = 2000;

    /**
     * listening starts false after reset, so onCellLocationChanged and onServiceStateChanged
     * ignore events until the first onSignalStrengthsChanged that has a scanner sets it to true.
     * lastCell holds the cell last accepted, and the callbacks compare the current cell against it
     * to skip events where the cell has not really changed.
     */
    private final class CellStateListener
    extends PhoneStateListener
    {
        private boolean listening = false;

        private CellLocation lastCell = null;

        /**
         * Called by startScanning so that each scanning session starts quiet and without a
         * remembered cell.
         */
        public void reset() {
            listening = false;
            lastCell = null;
        }

        /**
         * On a real cell change this stores a new snapshot and queues a check-in that pairs the
         * previous snapshot with the new one. Repeated reports of the same cell return early
         * without touching lastCell.
         */
        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
            if (listening) {
                long now = System.currentTimeMillis();
                if (scanner!=null) {
                    final NetworkSnapshot snapshot = scanner.buildSnapshot("CallHandlerService.onCellLocationChanged");
                    // When the current cell equals the last accepted one, nothing is stored or
                    // queued, so duplicate callbacks for one cell never produce two check-ins.
                    if (telephony.getCellLocation()!=null && lastCell!=null && telephony.getCellLocation().equals(lastCell)) {
                        return;
                    }
                    // A GSM snapshot whose cid is "-1" is dropped without changing lastCell or
                    // lastSnapshot, so the next valid cell is compared against the last valid one.
                    if (snapshot.phoneType==TelephonyManager.PHONE_TYPE_GSM && "-1".equals(snapshot.getCid())) {
                        return;
                    }
                    rememberSnapshot(now, snapshot);
                    // Queued before lastSnapshot is replaced, so the check-in gets the previous
                    // snapshot as "before" and the new one as "after"; "before" is null if no
                    // snapshot was taken yet.
                    queueCellChange(now, lastSnapshot, snapshot);
                    lastSnapshot = snapshot;
                } else {
                    lastSnapshot = null;
                }
                lastCell = location;
            }
        }

        /**
         * Records a fresh snapshot only when the cell is unknown or unchanged; a changed cell is
         * left to onCellLocationChanged, which also queues the before/after check-in.
         */
        @Override
        public void onServiceStateChanged(final ServiceState serviceState) {
            super.onServiceStateChanged(serviceState);
            if (listening) {
                if (telephony.getCellLocation()==null || lastCell==null || telephony.getCellLocation().equals(lastCell)) {
                    if (scanner!=null) {
                        final NetworkSnapshot snapshot = scanner.buildSnapshot("CallHandlerService.onServiceStateChanged");
                        rememberSnapshot(System.currentTimeMillis(), snapshot);
                        lastSnapshot = snapshot;
                    }
                }
            }
        }

        /**
         * Not gated by listening, so this callback is what turns the listener on: the first signal
         * update with a scanner stores a snapshot and sets listening.
         */
        @Override
        public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
            final long now = System.currentTimeMillis();
            super.onSignalStrengthsChanged(signalStrength);
            final TelephonyManager tm = telephony;

            // The same unchanged-cell test as onServiceStateChanged, done on a local copy of
            // telephony so the null check and the calls use one reference.
            if (tm!=null && (tm.getCellLocation()==null || lastCell==null || tm.getCellLocation().equals(lastCell)))
            {
                if (scanner!=null) {
                    final NetworkSnapshot snapshot = scanner.buildSnapshot("CallHandlerService.onSignalStrengthsChanged");
                    rememberSnapshot(now, snapshot);
                    lastSnapshot = snapshot;
                    // if allowed, report the start of a single ongoing call
                    if (application.getSharedPrefs().getBoolean("allow_allcalls_ho", application.getConfigurationDefaults().confKeyAllowAllCallsHo()))
                    {
                        // The action string only gives an Intent to carry extras: fillIntent
                        // writes the snapshot into it and getExtras hands them to reportCall.
                        Intent intent = new Intent("fake");
                        snapshot.fillIntent(application, intent);
                        synchronized(calls)
                        {
                            // Only when exactly one call is tracked and it has no snapshot yet, so
                            // the STARTING report for a lone call is sent once, at the first
                            // signal update after the call began. With more than one call,
                            // startCall sends that report instead.
                            if (calls.size()==1 && !calls.valueAt(0).isSnapshotTaken())
                            {
                                calls.valueAt(0).setSnapshot(snapshot);
                                CheckinHelper.reportCall(application, calls.valueAt(0), CallEventType.STARTING, now, intent.getExtras());
                            }
                        }
                        // Set only on this branch, so a following onCellLocationChanged for the
                        // same cell is treated as a duplicate.
                        lastCell = snapshot.getCellLocation();
                    }
                    listening = true;
                }
            }
        }
    }

    /**
     * Each session gets fresh snapshots and pending collections and a reset listener; nothing
     * happens while telephony is null or scanning is already on.
     */
    private void startScanning()
    {
        if (telephony!=null && !scanning) {
            snapshots = new HashMap<Long, NetworkSnapshot>();
            pending = new ArrayList<PendingCheckin>();
            cellListener.reset();
            scanner = NetworkTracker.acquire(application, "CallHandlerService", cellListener);
            scanning = true;
        }
    }

    /**
     * Attaches a returned check-in result to the queued PendingCheckin whose time equals the
     * intent's "time" extra, which is the now given to reportCallWithIntent. Only the first match
     * is filled; an intent that matches nothing is dropped, and a missing extra reads as 0.
     */
    private void applyCheckinResult(Intent intent) {
        final long time = intent.getLongExtra("time", 0);
        boolean found = false;
        synchronized(pending)
        {
            for (final PendingCheckin checkin : pending) {
                if (checkin.time==time) {
                    checkin.intent = intent;
                    found = true;
                    break;
                }
            }
        }
    }

    /**
     * The record is added to pending and the counter is raised before the check-in is requested,
     * so a PEC message handled meanwhile sees a non-zero count and waits. The request carries an
     * intent with action CRFCT aimed at this service, and that action's handler fills in the
     * result and lowers the counter.
     */
    private void queueCellChange(final long now, final NetworkSnapshot lastSnapshot2, final NetworkSnapshot snapshot)
    {
            final PendingCheckin pendingCheckin = new PendingCheckin(now, lastSnapshot2, snapshot);
            synchronized(pending) {
                pending.add(pendingCheckin);
            }
            final Intent intent = new Intent(application, this.getClass());
            intent.setAction("com.brilevex.CHS.CRFCT");
            pendingCheckins.incrementAndGet();
            CheckinHelper.reportCallWithIntent(application, now, intent);
    }

    /**
     * Keys are milliseconds, so a second snapshot in the same millisecond replaces the first.
     */
    private void rememberSnapshot(final long now, final NetworkSnapshot snapshot) {
            snapshots.put(now, snapshot);
            // when more than 5 are kept, drop the oldest one that is older than twice the time margin
            if (snapshots.size()>5) {
                Long closestToCurrent = Long.MAX_VALUE;
                for (final Long key : snapshots.keySet()) {
                    if (closestToCurrent>key) {
                        if (now-key>dedupWindowMs*2) {
                            closestToCurrent = key;
                        }
                    }
                }
                snapshots.remove(closestToCurrent);
            }
    }

    /**
     * Releases the tracker but keeps snapshots and pending, because the PEC handling that follows
     * the end of a call still looks up snapshots and check-ins after the phone has gone idle.
     */
    private void stopScanning()
    {
        if (telephony!=null && scanning)
        {
            scanning = false;
            scanner.release("CallHandlerService", cellListener);
            scanner = null;
            lastSnapshot = null;
        } else if (!scanning) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        environmentTracker = EnvironmentTrackerProvider.getInstance(application);
    }

    /**
     * Dispatches on the action. The earlier-of rule means that with T = 1000 and a clock reading
     * of 5000, now is 1000; a PEC message re-sent with its original T keeps the hang-up time as
     * its now.
     */
    @Override
    protected void handleServiceMessage(final Intent intent, final int id) {
        // The event is stamped with the earlier of the current time and the intent's
        // "com.brilevex.T". The default Long.MAX_VALUE means an intent without that extra gets the
        // current time.
        final long aT = intent.getLongExtra("com.brilevex.T", Long.MAX_VALUE);
        final long now = Math.min(System.currentTimeMillis(), aT);
        final String action = intent.getAction();

        // The NETWORK_POS result of the network poll started in sendCallReport arrives here.
        if ("com.brilevex.Listener2.NETWORK_POS".equals(action))
        {
            // request GPS fix
            requestGpsFix(application, intent);
        } else
        if ("com.brilevex.Listener2.GPS_POS".equals(action))
        {
            handleLocationPoll(application, intent);
        } else
        if ("com.brilevex.CHS.CRFCT".equals(action)) {
            // The result is attached before the counter drops, so once the PEC handler sees zero,
            // every returned result is already on its PendingCheckin.
            applyCheckinResult(intent);
            pendingCheckins.decrementAndGet();
        } else 
        if ("com.brilevex.CHS.NGCCRFC".equals(action))
        {
            final int[] cids = intent.getIntArrayExtra("com.brilevex.CHS.EIA");
            final long when = intent.getLongExtra("com.brilevex.CHS.ET", -1);
            final String phoneNumber = intent.getStringExtra("com.brilevex.CHS.LL");
            synchronized (calls)
            {
                // With no tracked calls, a non-empty list returns early. An empty or null list
                // goes on: the loop finds nothing, and since 0 equals 0 below, stoppedAt is reset.
                if (calls.size()==0)
                {
                    if (cids != null && cids.length != 0) {
                        return; // ignore this nonsense
                    }
                }
                // This local list shadows the pending field; it holds CallInfo objects, not
                // check-ins.
                final List<CallInfo> pending = new ArrayList<CallInfo>(); // of calls we must hang up
                for (int i = 0; i < calls.size(); i++)
                {
                    final CallInfo call = calls.valueAt(i);
                    // do not touch any calls which are already 'marked for hang up'
                    if (call.retryCount!=-1 && !"S_HANGUP".equals(call.getLastState()))
                    {
                        if (!containsId(cids, call.retryCount))
                        {
                            pending.add(call);
                        }
                    }
                }
                // the calls that are still not yet in <cids>, force a hang-up for them
                if (!pending.isEmpty())
                {
                    scheduleHangUp(when, pending, phoneNumber);
                }
                // stoppedAt is reset only when every tracked call is in this batch. Example: two
                // calls, one already S_HANGUP and one newly missing, give sizes 1 and 2, so
                // stoppedAt stays.
                if (pending.size()==calls.size()) {
                    application.stoppedAt = -1; // no calls remain active
                }
            }
        } else
        if ("com.brilevex.CHS.NGCCR".equals(action))
        {
            final String phoneNumber = intent.getStringExtra("com.brilevex.CHS.LL");
            final long when = intent.getLongExtra("com.brilevex.CHS.ET", -1);
            if (intent.hasExtra("com.brilevex.CHS.EI")) {
                final int cid = intent.getIntExtra("com.brilevex.CHS.EI", 0);
                // maybe create a new call
                CallInfo call = null;
                // Null when the extra is absent; the value is passed to startCall as the incoming
                // flag, with null read as false.
                final Boolean disconnect = intent.hasExtra("com.brilevex.CHS.EB4")?intent.getBooleanExtra("com.brilevex.CHS.EB4", false):null;
                synchronized(calls)
                {
                    call = calls.get(cid);
                }
                if (call==null)
                {
                    // A missing EB4 extra gives null, and Boolean.TRUE.equals turns that into
                    // false.
                    call = startCall(when, cid, Boolean.TRUE.equals(disconnect), phoneNumber);
                }
                // Each flag and the counter is overwritten only when its extra is present, so
                // later intents can update one field without resetting the others.
                if (intent.hasExtra("com.brilevex.CHS.EB")) {
                    call.voiceCall = intent.getBooleanExtra("com.brilevex.CHS.EB", false);
                }
                if (intent.hasExtra("com.brilevex.CHS.EB2")) {
                    call.emergencyCall = intent.getBooleanExtra("com.brilevex.CHS.EB2", false);
                }
                if (intent.hasExtra("com.brilevex.CHS.EB3")) {
                    call.conferenceCall = intent.getBooleanExtra("com.brilevex.CHS.EB3", false);
                }
                if (intent.hasExtra("com.brilevex.CHS.EI2")) {
                    call.counter = intent.getIntExtra("com.brilevex.CHS.EI2", 0);
                }

                // The state is appended at when, which is -1 if the ET extra is missing.
                final String newState = intent.getStringExtra("com.brilevex.CHS.ES");
                if (newState!=null) {
                    call.addStateChange(when, newState, intent.getStringExtra("com.brilevex.CHS.LL"));
                }
            }
        } else
        if ("com.brilevex.CHS.NOD".equals(action)) {
            final String description = intent.getStringExtra("com.brilevex.CHS.ES");
            final String phoneNumber = intent.getStringExtra("com.brilevex.CHS.LL");
            final long when = intent.getLongExtra("com.brilevex.CHS.ET", Long.MAX_VALUE);
            final List<CallInfo> calls = acquireLock("S_HANGUP");
            if (!calls.isEmpty()) {
                for (final CallInfo call : calls) {
                    call.setNumber(description, when);
                }
            }
        } else
        if ("com.brilevex.CHS.NLCFC".equals(action)) {
            final String phoneNumber = intent.getStringExtra("com.brilevex.CHS.LL");
            final long when = intent.getLongExtra("com.brilevex.CHS.ET", Long.MAX_VALUE);
            final int causeCode = intent.getIntExtra("com.brilevex.CHS.EI", -1);
            final List<CallInfo> calls = acquireLock("S_HANGUP");
            if (!calls.isEmpty()) {
                for (final CallInfo call : calls) {
                    call.setCauseCode(causeCode, when);
                }
            }
        } else
        // we've got pending event checks
        if ("com.brilevex.CHS.PEC".equals(action))
        {
            // did we have pending checkins
            if (pendingCheckins.get()!=0) {
                // delay arbitrary amount, hope all checkins have returned
                intent.putExtra("START_DELAYED_MILLISECONDS", 250);
                // The same intent is sent again, so its ELA ids and T time are kept; this repeats
                // until every queued check-in has returned.
                startService(intent);
            } else {
                // The ids are the originTime values written by scheduleHangUp. Each call found is
                // removed from the map under the lock before finishing, so later NGCCRFC messages
                // no longer see it. An id that matches nothing, such as one already finished by an
                // earlier PEC, is skipped.
                final long[] toReport = intent.getLongArrayExtra("com.brilevex.CHS.ELA");
                final List<CallInfo> calls = new ArrayList<CallInfo>();
                for (final long l : toReport) {
                    final CallInfo found = findCallById(l);
                    if (found!=null)
                    {
                        // remove the call from the calls list
                        synchronized(this.calls)
                        {
                            this.calls.remove(found.retryCount);
                        }
                        calls.add(found);
                    }
                }
                finishCalls(calls);
            }
        } else
        // a voice call was started or ended
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action))
        {
            final Bundle bundle = intent.getExtras();
            String phoneState = null;
            if (bundle != null) {
                phoneState = bundle.getString(TelephonyManager.EXTRA_STATE);
            }
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(phoneState)) {
                stopMonitoring();
            }
            else
            if (TelephonyManager.EXTRA_STATE_RINGING.equals(phoneState)) {
                // remember the phone number
                final String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                final SharedPreferences sp = application.getSharedPrefs();
                // The number is saved only when the preference allows it; startCall reads it back
                // and removes it for the next call it creates.
                if (sp.getBoolean("allow_call_pn", application.getConfigurationDefaults().confKeyAllowCallPn())) {
                    final SharedPreferences.Editor e = sp.edit();
                    if (phoneNumber!=null) {
                        e.putString("dc_phoneNumber", phoneNumber);
                    }
                    e.commit();
                } else
                {
                    AppLogger.getInstance().write(this, "Not storing it because we're not allowed to report it");
                }
                startMonitoring(now);
                synchronized(calls) {
                    if (calls.size()==0)
                    {
                        // Call id 1 is used because no id from the intent extras exists yet; a
                        // later NGCCR with id 1 updates this same entry.
                        startCall(now, 1, true, "TelephonyManager.EXTRA_STATE_OFFHOOK");
                    }
                }
            }
            else
            // we're handling a phone call
            if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(phoneState)) {
                startMonitoring(now);
                synchronized (calls)
                {
                    if (calls.size()==0)
                    {
                        startCall(now, 1, false, "TelephonyManager.EXTRA_STATE_OFFHOOK");
                    }
                }
            }
        }
    }

    /**
     * Linear search; a null array returns false, so every call is then treated as missing.
     */
    private boolean containsId(final int[] cids, final int id) {
        boolean retVal = false;
        if (cids!=null) {
            for (final int i : cids) {
                if (id==i) {
                    retVal = true;
                    break;
                }
            }
        }
        return retVal;
    }

    /**
     * Starts the network scanning, the logcat readers and device-service use, in that order, once
     * per session; later calls do nothing until stopMonitoring.
     */
    private void startMonitoring(final long now)
    {
        if (!monitoring) {
            startScanning();
            startLogcatReaders(now);
            startDeviceServices();
            monitoring = true;
        }
    }

    /**
     * Unlike startMonitoring, this runs its steps whether or not monitoring is on; stopScanning
     * does nothing when not scanning and stopLogcatReaders skips readers that are null.
     */
    private void stopMonitoring()
    {
        if (!monitoring) {
        }
        stopScanning();
        stopLogcatReaders();
        application.stoppedAt = -1;
        monitoring = false;
        stopDeviceServices();
    }

    /**
     * Matches on originTime, the id that scheduleHangUp puts into ELA, not on the map key; null
     * when no tracked call matches.
     */
    private CallInfo findCallById(final long id) {
        synchronized(calls)
        {
            for (int i = 0; i < calls.size(); i++)
            {
                final CallInfo call = calls.valueAt(i);
                if (id==call.originTime) {
                    return call;
                }
            }
        }
        return null;
    }

    /**
     * Generate a set of calls which match the specified state value.
     */
    private List<CallInfo> acquireLock(final String S)
    {
        final List<CallInfo> calls = new ArrayList<CallInfo>();
        synchronized (this.calls)
        {
            for (int i = 0; i <this.calls.size(); i++)
            {
                final CallInfo call = this.calls.valueAt(i);
                if (S.equals(call.getLastState()))
                {
                    calls.add(call);
                }
            }
        }
        return calls;
    }

   /**
    * The saved number is read and removed at once, so it applies only to the next call created.
    * stoppedAt is set only when it is not positive, so with overlapping calls it keeps the first
    * call's start time.
    */
   private CallInfo startCall(final long now, final int callCount, final boolean incomingCall, final String why) {
        final CallInfo call;
        final String phoneNumber = application.getSharedPrefs().getString("dc_phoneNumber", null);
        application.getSharedPrefs().edit().remove("dc_phoneNumber").commit();
        call = new CallInfo(now, incomingCall, phoneNumber);
        call.retryCount = callCount;
        if (application.stoppedAt<=0) {
            application.stoppedAt = now;
        }
        call.addStateChange(now, "S_INIT", why);
        synchronized (calls)
        {
            // put replaces any call already stored under the same id.
            calls.put(callCount, call);
            // With more than one call tracked, the STARTING report is sent at once using the
            // snapshot at or before now; the first call's report is left to the listener's
            // signal-strength callback.
            if (application.getSharedPrefs().getBoolean("allow_allcalls_ho", application.getConfigurationDefaults().confKeyAllowAllCallsHo())
                    && calls.size()>1)
            {
                final Intent intent = new Intent("fake");
                final NetworkSnapshot snapshot = findSnapshotNear(now);
                if (snapshot!=null)
                {
                    snapshot.fillIntent(application, intent);
                }
                call.setSnapshot(snapshot);
                CheckinHelper.reportCall(application, call, CallEventType.STARTING, now, intent.getExtras());
            }
            return call;
        }
    }

    private void startDeviceServices()
    {
        // The service object is the use key here, while the logcat readers use a separate string
        // key, so the two kinds of use are begun and ended independently.
        application.beginUse(this);
    }

    private void stopDeviceServices()
    {
        application.endUse(this);
    }

   /**
    * The radio buffer, filtered to RILJ and GsmConnection tags, feeds three parsers; the main
    * buffer, filtered to CallNotifier, feeds its own OnDisconnectParser instance, so no parser
    * object is shared between readers. Both readers get now as their start time.
    */
   private void startLogcatReaders(final long now) {
        final CurrentCallsParser currentCallParser = new CurrentCallsParser(this);
        final OnDisconnectParser onDisconnectParser1 = new OnDisconnectParser(this);
        final OnDisconnectParser onDisconnectParser2 = new OnDisconnectParser(this);
        final LastFailCauseParser lastFailCauseParser = new LastFailCauseParser(this);
        radioReader = new LogcatReader("radio","RILJ:* GsmConnection:*", now, 0);
        radioReader.addListener(lastFailCauseParser);
        radioReader.addListener(onDisconnectParser1);
        radioReader.addListener(currentCallParser);
        radioReader.start();

        mainReader = new LogcatReader("main","CallNotifier:*", now, 250);
        mainReader.addListener(onDisconnectParser2);
        mainReader.start();

        application.beginUse(this + "LOGCAT_READERS");
    }

    /**
     * scheduleStop is followed by interrupt; any Throwable from either reader is swallowed so that
     * the endUse call at the end always runs.
     */
    private void stopLogcatReaders()
    {
        if (radioReader!=null)
        {
            try {
                radioReader.scheduleStop();
                radioReader.interrupt();
            } catch (final Throwable ex) {
            }
        }
        if (mainReader!=null)
        {
            try {
                mainReader.scheduleStop();
                mainReader.interrupt();
            } catch (final Throwable ex) {
            }
        }
        application.endUse(this + "LOGCAT_READERS");
    }

   /**
    * Marks each call S_HANGUP at the given time and collects their originTime ids. The end
    * processing then arrives 4500 ms later as a PEC message. Passing "com.brilevex.T" = when keeps
    * that handler's now from being later than the hang-up.
    */
   private void scheduleHangUp(final long when, final List<CallInfo> toBeHangedUpCalls, final String why) {
       long[] ids = new long[toBeHangedUpCalls.size()];
       int j = 0;
        for (final CallInfo call : toBeHangedUpCalls) {
            call.addStateChange(when, "S_HANGUP", why);
            call.eventTime = when;
            ids[j++] = call.originTime;
        }
        final Intent toSend = new Intent(this, CallHandlerService.class).putExtra("com.brilevex.T", when).putExtra("com.brilevex.CHS.ELA", ids).putExtra("START_DELAYED_MILLISECONDS", 4500);
        toSend.setAction("com.brilevex.CHS.PEC");
        startService(toSend);
    }

   /**
    * Finds the earliest call start for the event-log read, records each call's end, then clears
    * the snapshots, after recordCallEnd and sendCallReport have done their lookups.
    */
   private void finishCalls(final List<CallInfo> calls) {
        long earliest = Long.MAX_VALUE;
        for (final CallInfo call : calls) {
            earliest = call.getStartTime()<earliest?call.getStartTime():earliest;
        }
        // The start point is in nanoseconds: the later of the stored last-event time and the
        // earliest start minus 2000 ms. Example: earliest 10000 ms gives 8000 × 1,000,000 =
        // 8,000,000,000 ns; a stored value of 9,000,000,000 wins instead, so events already used
        // for an earlier dropped call are not read again.
        EventLogReader.readCallDrops(calls, CallHandlerService.this, Math.max(getLastEventNanoTime(), (earliest-dedupWindowMs)*1000000));
        for (final CallInfo call : calls) {
            recordCallEnd(call);
        }
        // clear the snapshots collected during the calls
        if (!calls.isEmpty()) {
            snapshots.clear();
        }
    }

    /**
     * Reports the end of a call and updates the success and dropped call counters.
     * @param call the call that has ended
     */
    private void recordCallEnd(final CallInfo call)
    {
        // retrieve the last communication state time
        final long callStart = call.getStartTime();
        final long callEnd = call.getDuration();
        final long duration = callEnd - callStart;

        // transmit the cell change events recorded during the call
        if (application.getSharedPrefs().getBoolean("allow_allcalls_ho", application.getConfigurationDefaults().confKeyAllowAllCallsHo())) {
            // Each check-in inside [start, end] that has a returned result sends two messages
            // built from a clone of that result: LEAVING_CELL with the before snapshot, then
            // ENTERING_CELL with the after snapshot written over it and time plus one. Example: a
            // result with time 5000 gives messages at 5000 and 5001.
            synchronized(pending) {
                for (final PendingCheckin checkIn : pending) {
                    if (checkIn.time>=callStart && checkIn.time<=callEnd) {
                        if (checkIn.intent!=null)
                        {
                            final Intent intent = (Intent)checkIn.intent.clone();
                            intent.setClass(application, NetworkMessagingService.class).putExtra("&messageType=", 21).putExtra("lowpriority", "lowpriority")
                            .putExtra("why", "call_" + CallEventType.LEAVING_CELL.code)
                            .putExtra("callid", call.originTime)
                            .putExtra("usr", String.format("%s", call.incomingFlag?"IN":"OUT"))
                            ;
                            checkIn.before.fillIntent(application, intent);
                            startService(intent);
                            intent.putExtra("why", "call_" + CallEventType.ENTERING_CELL.code).putExtra("time", 1+intent.getLongExtra("time", 0));
                            checkIn.after.fillIntent(application, intent);
                            startService(intent);
                        }
                    }
                }
            }
        }
        // A call that is not reportable is counted as successful: the total, setup and success
        // counters each rise by one. A report is sent only when all-calls reporting is enabled.
        if (!call.isReportable())
        {
            final NetworkSnapshot snapshot = findSnapshotNear(call.getDuration());
            final Intent intent = new Intent("fake");
            if (snapshot!=null)
            {
                snapshot.fillIntent(application, intent);
            }
            if (application.getSharedPrefs().getBoolean("allow_allcalls_ho", application.getConfigurationDefaults().confKeyAllowAllCallsHo()))
            {
                CheckinHelper.reportCall(application, call, CallEventType.HUNG_UP, call.getDuration(), intent.getExtras());
            }

            // increment counters
            final int previousSuccesses = application.getSharedPrefs().getInt("dc_success", 0);
            final int previousSuccessesN = application.getSharedPrefs().getInt("dc_successN", 0);
            final SharedPreferences.Editor editor = application.getSharedPrefs().edit();
            editor.putInt("dc_total", application.getSharedPrefs().getInt("dc_total", 0)+1);
            editor.putInt("dc_totalN", application.getSharedPrefs().getInt("dc_totalN", 0)+1);
            editor.putInt("dc_setup", application.getSharedPrefs().getInt("dc_setup", 0)+1);
            editor.putInt("dc_success", previousSuccesses + 1);
            editor.putInt("dc_successN", previousSuccessesN + 1);
            final String prefix = "com.brilevex.Listener2.COUNTER_";
            // Incoming calls have one success counter; outgoing calls are split by whether the
            // call reached the active state.
            if (call.incomingFlag) {
                editor.putInt(prefix+"INCOMING_CALLS_SUCESSFUL", application.getSharedPrefs().getInt(prefix+"INCOMING_CALLS_SUCESSFUL",0)+1);
            } else {
                if (call.isActiveState()) {
                    editor.putInt(prefix+"OUTGOING_CALLS_SUCCESSFUL_AFTER_SETUP", application.getSharedPrefs().getInt(prefix+"OUTGOING_CALLS_SUCCESSFUL_AFTER_SETUP",0)+1);
                } else {
                    editor.putInt(prefix+"OUTGOING_CALLS_SUCCESSFUL_BEFORE_SETUP", application.getSharedPrefs().getInt(prefix+"OUTGOING_CALLS_SUCCESSFUL_BEFORE_SETUP",0)+1);
                }
            }
            editor.commit();
            if (isAllCallsEnabled(application)) {
                sendCallReport(this, call, false);
            }
        } else {
            // this is the case of a reportable call
            final NetworkSnapshot snapshot = findSnapshotNear(call.getDuration());
            if (application.getSharedPrefs().getBoolean("allow_allcalls_ho", application.getConfigurationDefaults().confKeyAllowAllCallsHo()))
            {
                final Intent intent = new Intent("fake");
                if (snapshot!=null)
                {
                    snapshot.fillIntent(application, intent);
                }
                CheckinHelper.reportCall(application, call, CallEventType.DROPPED, call.getDuration(), intent.getExtras());
            }

            // increment counters
            final SharedPreferences.Editor editor = application.getSharedPrefs().edit();
            editor.putInt("dc_total", application.getSharedPrefs().getInt("dc_total", 0)+1);
            editor.putInt("dc_totalN", application.getSharedPrefs().getInt("dc_totalN", 0)+1);
            // The success counters are reset to 0 here, so they count successes since the last
            // drop. Example: 7 successes, then a drop, gives 0.
            editor.putInt("dc_success", 0);
            editor.putInt("dc_successN", 0);
            editor.putInt("dc_dropped", getDroppedCount(application)+1);
            editor.putInt("dc_droppedN", getDroppedNCount(application)+1);
            final String prefix = "com.brilevex.Listener2.COUNTER_";
            if (call.incomingFlag) {
                editor.putInt(prefix+"INCOMING_CALLS_DROPPED", application.getSharedPrefs().getInt(prefix+"INCOMING_CALLS_DROPPED",0)+1);
            } else {
                if (call.isActiveState()) {
                    editor.putInt(prefix+"OUTGOING_CALLS_DROPPED_AFTER_SETUP", application.getSharedPrefs().getInt(prefix+"OUTGOING_CALLS_DROPPED_AFTER_SETUP",0)+1);
                } else {
                    editor.putInt(prefix+"OUTGOING_CALLS_DROPPED_BEFORE_SETUP", application.getSharedPrefs().getInt(prefix+"OUTGOING_CALLS_DROPPED_BEFORE_SETUP",0)+1);
                }
            }
            // Adds one to the key built from the previous state and direction, e.g.
            // "dc_droppedN-ACTIVE-false" for an outgoing call.
            incrementDroppedCountFor(call.incomingFlag, editor, call.getPreviousState());
            // On the dropped path, setup rises only for outgoing calls that reached the active
            // state, while the success path always raises it.
            if (call.isActiveState() && !call.incomingFlag) {
                editor.putInt("dc_setup", application.getSharedPrefs().getInt("dc_setup", 0)+1);
            }
            // remember the first time a dropped call occurred
            editor.putLong("dc_firstTimeEvent", application.getSharedPrefs().getLong("dc_firstTimeEvent", 0)==0?call.getDuration():application.getSharedPrefs().getLong("dc_firstTimeEvent", 0));
            editor.putLong("dc_firstTimeEvent3", application.getSharedPrefs().getLong("dc_firstTimeEvent3", 0)==0?call.getDuration():application.getSharedPrefs().getLong("dc_firstTimeEvent3", 0));
            // Long.MAX_VALUE means no event time was set; otherwise it becomes the lower bound for
            // the next event-log read in finishCalls.
            if (call.durationNanos!= Long.MAX_VALUE)
            {
                putLastEventNanoTime(editor, call.durationNanos);
            }
            editor.commit();
            sendCallReport(this, call, true);
        }
    }

    /**
     * Handles the GPS poll result. On timeout the final location is null; the coarse location is
     * the one requestGpsFix attached to the GPS request.
     */
    private void handleLocationPoll(
            final Context context,
            final Intent intent) {
        // check for timeout
        if ("Timeout!".equals(intent.getExtras().get("com.commonsware.cwac.locpoll.EXTRA_ERROR"))) {
            {
                sendNetworkPosition(context, intent, (Location)intent.getExtras().getParcelable("com.brilevex.coarse_location"), null);
            }
        } else
        {
            sendNetworkPosition(context, intent, (Location)intent.getExtras().getParcelable("com.brilevex.coarse_location"), (Location)intent.getExtras().get("com.commonsware.cwac.locpoll.EXTRA_LOCATION"));
        }
    }

    /**
     * Handles the network poll result. With GPS at call end turned off, the message is sent at
     * once with the network location as the coarse one, or none on timeout. Otherwise a 30-second
     * GPS poll is started that carries all the network-poll extras forward.
     */
    private void requestGpsFix(final BrilevexApplication application, final Intent intent)
    {
        try
        {
            // poll gps position?
            if (!application.getSharedPrefs().getBoolean("callend_withgps", application.getConfigurationDefaults().confKeyCallendWithGps()))
            {
                if ("Timeout!".equals(intent.getExtras().get("com.commonsware.cwac.locpoll.EXTRA_ERROR"))) {
                    sendNetworkPosition(application, intent, null, null);
                } else {
                    sendNetworkPosition(application, intent, (Location)intent.getExtras().get("com.commonsware.cwac.locpoll.EXTRA_LOCATION"), null);
                }
            } else
            {
                // request GPS position
                Intent gpsIntent = (new Intent(this, Listener2.class))
                .putExtras(intent.getExtras())
                .setAction("com.brilevex.Listener2.GPS_POS");
                if (gpsIntent!=null)
                {
                    // attach the network position, or the last known one on timeout
                    gpsIntent.putExtra("com.brilevex.coarse_location", "Timeout!".equals(intent.getExtras().get("com.commonsware.cwac.locpoll.EXTRA_ERROR")) ? LocationHelper.getLastLocation(application) : (Location)intent.getExtras().get("com.commonsware.cwac.locpoll.EXTRA_LOCATION"));
                    gpsIntent.setAction("com.brilevex.Listener2.GPS_POS");
                    // The network poll's error flag is removed so that handleLocationPoll, which
                    // checks this key on the GPS result, does not read a network timeout as a GPS
                    // one.
                    gpsIntent.removeExtra("com.commonsware.cwac.locpoll.EXTRA_ERROR");
                }

                // second, retrieve GPS position as well
                Intent locationIntent = new Intent(application, LocationPoller.class);
                locationIntent.putExtra("com.commonsware.cwac.locpoll.EXTRA_INTENT", gpsIntent);
                locationIntent.putExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER", ("gps"));
                // generous timeout for the GPS
                locationIntent.putExtra("com.commonsware.cwac.locpoll.EXTRA_TIMEOUT_SECS", 30);

                LocationPollerService.requestLocation(application, locationIntent);
            }
        } catch (final Throwable ex) {
            // Ends the device-service use begun in sendCallReport when the chain fails here; on
            // the paths that call sendNetworkPosition, its finally block does this.
            stopDeviceServices();
        }
    }

    /**
     * Reset to 0 on each drop, so this is the count of successful calls since the last dropped
     * call.
     */
    public static int getSuccessCount(final BrilevexApplication application) {
        return application.getSharedPrefs().getInt("dc_success", 0);
    }

    public static int getSuccessNCount(final BrilevexApplication application) {
        return application.getSharedPrefs().getInt("dc_successN", 0);
    }

    /** Number of successfully completed calls. */
    public static int getSuccessN3Count(final BrilevexApplication application) {
        return application.getSharedPrefs().getInt("dc_successN3", 0);
    }

    /** Number of call attempts. */
    public static int getTotalCount(final BrilevexApplication application) {
        return application.getSharedPrefs().getInt("dc_total", 0);
    }

    /** Number of dropped calls. */
    public static int getDroppedCount(final BrilevexApplication application) {
        return application.getSharedPrefs().getInt("dc_dropped", 0);
    }

    /** Number of calls that were setup. */
    public static int getSetupCount(final BrilevexApplication application) {
        return application.getSharedPrefs().getInt("dc_setup", 0);
    }

    /** Number of call attempts. */
    public static int getTotalNCount(final BrilevexApplication application) {
        return application.getSharedPrefs().getInt("dc_totalN", 0);
    }

    /** Number of dropped calls. */
    public static int getDroppedNCount(final BrilevexApplication application) {
        return application.getSharedPrefs().getInt("dc_droppedN", 0);
    }

    /** Number of dropped calls for a specific direction and state. */
    public static int getDroppedCountFor(final boolean incoming, final BrilevexApplication application, final String S_HANGUP) {
        // The key joins prefix, state and direction, e.g. "dc_droppedN-S_HANGUP-true"; the last
        // parameter takes any state name despite its name.
        return application.getSharedPrefs().getInt(String.format("%s-%s-%s", "dc_droppedN", S_HANGUP, incoming),0);
    }

    /** Increments the dropped call counter for a specific direction and state. */
    private void incrementDroppedCountFor(final boolean incoming, final SharedPreferences.Editor e, final String previousState) {
        // Reads the current value through getDroppedCountFor and writes it plus one into the
        // caller's editor; the change takes effect when that editor is committed.
        e.putInt(String.format("%s-%s-%s", "dc_droppedN", previousState, incoming), getDroppedCountFor(incoming, application, previousState)+1);
    }

    /**
     * A nanosecond timestamp, 0 until the first dropped call with a set event time is recorded.
     */
    private long getLastEventNanoTime()
    {
        return application.getSharedPrefs().getLong("dc_lastEventNanoTime", 0);
    }

    private void putLastEventNanoTime(SharedPreferences.Editor e, final long d)
    {
        e.putLong("dc_lastEventNanoTime", d);
    }

    /**
     * Builds the outgoing message from the poll intent's extras, strips the location-poller keys,
     * the coarse-location key and the row id, and adds the environment data, the GPS report, the
     * fix or last known location, the coarse location and the dock state before sending. The
     * finally block ends the device-service use begun in sendCallReport, whether this succeeds or
     * throws.
     */
    private void sendNetworkPosition(
            final Context context,
            final Intent intent,
            final Location coarseLocation,
            final Location finalLocation) {
        try
        {
            Intent i = NetworkMessagingService.buildSendIntent(application, -1L, -123);
            i.putExtras(intent);
            i.putExtras(intent.getExtras());
           // cleanup
            final Set<String> toRemove = new HashSet<String>();
            for (final String key : intent.getExtras().keySet()) {
                if (key.startsWith("com.commonsware") || "com.brilevex.coarse_location".equals(key)) {
                    toRemove.add(key);
                }
            }
            for (final String key : toRemove) {
                i.removeExtra(key);
            }
            i.removeExtra("com.brilevex.local.rowId");
            environmentTracker.addToIntent(i);
            environmentTracker.stop(this);
	        // Read from the original intent, since the row id was already removed from the
	        // outgoing one.
	        final long id = intent.getLongExtra("com.brilevex.local.rowId", -1L);

	        // Each report takes one GPS user; the last one stops the tracker, and the next
	        // sendCallReport creates a new one when the count is zero.
	        synchronized (gpsLock) {
	            if (gpsTracker!=null && gpsUsers>0) {
	                gpsTracker.sendGpsReport(application, i);
	                gpsUsers--;
	                if (gpsUsers==0) {
	                    gpsTracker.stop(this);
	                }
	            }
	        }
            // Without a fix, the last known GPS position is used so that the message still carries
            // one.
            if (finalLocation==null) {
                // add a last known gps position, to have something
                GpsPositionTracker.getLastLocation(this).sendGpsReport(application, i);
            } else
            {
                i.putExtra("g_time", finalLocation.getTime())
                .putExtra("latitude", finalLocation.getLatitude()).putExtra("longitude", finalLocation.getLongitude()).putExtra("accuracy",finalLocation.getAccuracy()).putExtra("altitude",finalLocation.getAltitude()).putExtra("speed",finalLocation.getSpeed()).putExtra("bearing",finalLocation.getBearing());
            }
            Location location = coarseLocation;
            if (location==null) {
                location = LocationHelper.getLastLocation(this);
            }
            LocationHelper.putLocationExtras(location, i);
            // attach the dock state
            final int ads = CommonCONST.getDockState(this, -1);
            if (ads!=-1){
                NetworkMessagingService.putOptionalExtra(application, i, "ads", Integer.valueOf(ads));
            }
            // if this is a DB stored event, store the location there as well
            if (id!=-1) {
                Location bestLocation = finalLocation;
                // Example: event time 100000 and final fix time 50000 differ by 50000, at least
                // 32000, and a coarse fix at 60000 is no older, so the coarse fix is stored. A
                // final fix at 90000 differs by only 10000 and is kept. When both are null,
                // nothing is stored.
                if (location!=null || bestLocation==null) {
                    // prefer the newer coarse position if the final one is 32 seconds or more away from the event
                    if (bestLocation==null) {
                        bestLocation = location;
                    } else if (Math.abs(intent.getLongExtra("time", 0)-bestLocation.getTime())
                        >= 32*1000 && location.getTime()>=bestLocation.getTime()) {
                        bestLocation = location;
                    }
                }
                if (bestLocation!=null) {
                    saveLocation(
                            context, id,
                            bestLocation.getLatitude(), bestLocation.getLongitude(), bestLocation.getAccuracy(), bestLocation.getTime(), bestLocation.getProvider());
                }
            }
            application.startService(i);
        } finally
        {
            stopDeviceServices();
        }
    }

    /**
     * Updates the dropped-call row with the chosen position, using accuracy as the radius and the
     * fix time; the database is opened and closed for this one write.
     */
    private void saveLocation(final Context context, final long id, final double latitude, final double longitude, final double radius, final long timeout, final String correctedLocationProvider) {
        final DroppedCallDatabase db = new DroppedCallDatabase(context);
        db.updatePosition(id, latitude, longitude, radius, timeout, correctedLocationProvider);
        db.close();
    }

    /**
     * Sends a call report; dropped calls are also stored in the local database.
     */
   private void sendCallReport(
            final Context context,
            final CallInfo info,
            final boolean wasDropped)
    {
        startDeviceServices();
        if (info!=null) {
            try {
                // The success counters are stored in these two fields of the call and sent as cdt
                // and cdtN below.
                info.rssiLevel = getSuccessCount(application);
                info.linkQuality = getSuccessNCount(application);
                final Intent locReqIntent = new Intent(this, Listener2.class).setAction("com.brilevex.Listener2.NETWORK_POS");
                if (info.isSnapshotTaken())
                {
                    // The start snapshot goes in with the "_S" suffix and the end snapshot without
                    // one, so both fit in one intent.
                    info.getSnapshot().fillIntent(application, locReqIntent, "_S");
                }

                // The end snapshot is looked up before finishCalls clears the snapshot map.
                final NetworkSnapshot snapshot = findSnapshotNear(info.getDuration());
                if (snapshot!=null)
                {
                    snapshot.fillIntent(application, locReqIntent);
                }
                // Message type 31 is used for reportable calls and 47 for the others.
                locReqIntent
                .putExtra("&messageType=", info.isReportable()?31:47)
                .putExtra("time", info.getDuration())
                .putExtra("ctst", formatStateTimes(info.stateHistory))
                .putExtra("ctc", getTotalCount(application))
                .putExtra("ctd", getDroppedCount(application))
                .putExtra("ctcN", getTotalNCount(application))
                .putExtra("cts", getSetupCount(application))
                .putExtra("ctdN", getDroppedNCount(application))
                .putExtra("cci", info.incomingFlag)
                .putExtra("pn", info.callId)
                .putExtra("ics", application.getSharedPrefs().getInt("com.brilevex.Listener2.COUNTER_INCOMING_CALLS_SUCESSFUL",0))
                .putExtra("icd", application.getSharedPrefs().getInt("com.brilevex.Listener2.COUNTER_INCOMING_CALLS_DROPPED",0))
                .putExtra("ocsa", application.getSharedPrefs().getInt("com.brilevex.Listener2.COUNTER_OUTGOING_CALLS_SUCCESSFUL_AFTER_SETUP",0))
                .putExtra("ocsb", application.getSharedPrefs().getInt("com.brilevex.Listener2.COUNTER_OUTGOING_CALLS_SUCCESSFUL_BEFORE_SETUP",0))
                .putExtra("ocda", application.getSharedPrefs().getInt("com.brilevex.Listener2.COUNTER_OUTGOING_CALLS_DROPPED_AFTER_SETUP",0))
                .putExtra("ocdb", application.getSharedPrefs().getInt("com.brilevex.Listener2.COUNTER_OUTGOING_CALLS_DROPPED_BEFORE_SETUP",0))
                .putExtra("cccI", info.retryCount)
                .putExtra("cct", info.counter)
                .putExtra("ccim", info.voiceCall?true:false)
                .putExtra("cciv", info.emergencyCall?true:false)
                .putExtra("ccip", info.conferenceCall?true:false)

                .putExtra("ctdNiUk",getDroppedCountFor(true, application, "S_UNKNOWN"))
                .putExtra("ctdNiHu",getDroppedCountFor(true, application, "S_HANGUP"))
                .putExtra("ctdNiOh",getDroppedCountFor(true, application, "S_OFFHOOK"))
                .putExtra("ctdNiRi",getDroppedCountFor(true, application, "S_RINGING"))

                .putExtra("ctdNiId",getDroppedCountFor(true, application, "IDLE"))
                .putExtra("ctdNiAc",getDroppedCountFor(true, application, "ACTIVE"))
                .putExtra("ctdNiHo",getDroppedCountFor(true, application, "HOLDING"))
                .putExtra("ctdNiDi",getDroppedCountFor(true, application, "DIALING"))
                .putExtra("ctdNiAl",getDroppedCountFor(true, application, "ALERTING"))
                .putExtra("ctdNiIn",getDroppedCountFor(true, application, "INCOMING"))
                .putExtra("ctdNiWa",getDroppedCountFor(true, application, "WAITING"))
                .putExtra("ctdNiDd",getDroppedCountFor(true, application, "DISCONNECTED"))
                .putExtra("ctdNiDg",getDroppedCountFor(true, application, "DISCONNECTING"))

                .putExtra("ctdNoUk",getDroppedCountFor(false, application, "S_UNKNOWN"))
                .putExtra("ctdNoHu",getDroppedCountFor(false, application, "S_HANGUP"))
                .putExtra("ctdNoOh",getDroppedCountFor(false, application, "S_OFFHOOK"))
                .putExtra("ctdNoRi",getDroppedCountFor(false, application, "S_RINGING"))

                .putExtra("ctdNoId",getDroppedCountFor(false, application,"IDLE"))
                .putExtra("ctdNoAc",getDroppedCountFor(false, application,"ACTIVE"))
                .putExtra("ctdNoHo",getDroppedCountFor(false, application,"HOLDING"))
                .putExtra("ctdNoDi",getDroppedCountFor(false, application,"DIALING"))
                .putExtra("ctdNoAl",getDroppedCountFor(false, application,"ALERTING"))
                .putExtra("ctdNoIn",getDroppedCountFor(false, application,"INCOMING"))
                .putExtra("ctdNoWa",getDroppedCountFor(false, application,"WAITING"))
                .putExtra("ctdNoDd",getDroppedCountFor(false, application,"DISCONNECTED"))
                .putExtra("ctdNoDg",getDroppedCountFor(false, application,"DISCONNECTING"))

                .putExtra("cdt", info.rssiLevel)
                .putExtra("cdtN", info.linkQuality)
                .putExtra("cdtN_V3", getSuccessN3Count(application))
                .putExtra("cdcls", String.valueOf(info.getPreviousState()))
                .putExtra("cdc", String.valueOf(info.getCauseCode()))
                .putExtra("cdcs", info.getNumber())
                .putExtra("cde", Joiner.joinList(info.getEventNames()))
                .putExtra("c1t", application.getSharedPrefs().getLong("dc_firstTimeEvent", 0))
                .putExtra("c1t3", application.getSharedPrefs().getLong("dc_firstTimeEvent3", 0))
                .putExtra("ccms", application.getSharedPrefs().getLong("calls_cms", 0))
                .putExtra("ccms3", application.getSharedPrefs().getLong("calls_cms3", 0))
                ;
                locReqIntent.putExtra("cdrat", String.valueOf(info.extraCode));
                locReqIntent.putExtra("cdcid", String.valueOf(info.sourceCode));
                // only report extended session ID if it was set
                if (application.startedAt > 0)
                {
                    locReqIntent.putExtra("session", application.startedAt);
                }
                locReqIntent.putExtra("callid", info.originTime);
                // Failures here are logged and the location request still goes out, without a row
                // id.
                try {
                    // purge entries older than a year
                    final long purgeThreshold = System.currentTimeMillis()-365*24*60*60*1000L;
                    final DroppedCallDatabase db = new DroppedCallDatabase(context);
                    db.deleteBefore(purgeThreshold);
                    if (wasDropped)
                    {
                        // Only dropped calls get a row; its id lets sendNetworkPosition store the
                        // position on that row later.
                        final long id = db.insertCall(info);
                        if (id!=-1) {
                            locReqIntent.putExtra("com.brilevex.local.rowId", id);
                        }
                    }
                    db.close();
                } catch (final Throwable ex) {
                    AppLogger.getInstance().writeThrowable(this, ex);
                }

                // schedule location retrieval
                Intent alarmIntent = new Intent(context, LocationPoller.class);
                alarmIntent.putExtra("com.commonsware.cwac.locpoll.EXTRA_INTENT", locReqIntent);
                alarmIntent.putExtra("com.commonsware.cwac.locpoll.EXTRA_PROVIDER", ("network"));
                alarmIntent.putExtra("com.commonsware.cwac.locpoll.EXTRA_TIMEOUT_SECS", 10);
                LocationPollerService.requestLocation(context, alarmIntent);
                // The first user creates the tracker; later users share it until
                // sendNetworkPosition brings the count back to zero.
                synchronized(gpsLock) {
                    if (gpsUsers==0) {
                        gpsTracker  = new GpsPositionTracker(application, application, this);
                    }
                    gpsUsers++;
                }
                environmentTracker.start(this);
            } catch (final Throwable ex) {
                stopDeviceServices();
            }
        }
    }

    /** Returns the latest snapshot taken at or before the given time. */
   private NetworkSnapshot findSnapshotNear(final long time)
    {
        // -1 marks no match. Example: keys 1000, 3000 and 6000 with time 5000 give 3000; with time
        // 500 no key qualifies and null is returned. A key equal to time wins with difference 0.
        Long bestKey = -1L;
        long bestDiff = Long.MAX_VALUE;
        for (final Long key : snapshots.keySet()) {
            if (time>=key) {
                if (time-key<bestDiff) {
                    bestDiff = time-key;
                    bestKey = key;
                }
            }
        }
        return bestKey==-1?null:snapshots.get(bestKey);
    }

    /**
     * Joins "state=time" pairs such as "S_INIT=1000" with Joiner; returns null for a null list.
     */
    private String formatStateTimes(List<CallInfo.StateTime> stateTimes) {
        String retVal = null;
        if (stateTimes==null) return retVal;
        final List<String> arr = new ArrayList<>();
        for (final CallInfo.StateTime st : stateTimes) {
            arr.add(String.format("%s=%s", st.state, Long.valueOf(st.time)));
        }
        retVal = Joiner.joinList(arr);
        return retVal;
    }

    public boolean isAllCallsEnabled(final BrilevexApplication application)
    {
        // Decides whether successful calls are also reported through sendCallReport; dropped calls
        // are reported either way.
        return application.getSharedPrefs().getBoolean("allow_allcalls", application.getConfigurationDefaults().allowAllCalls());
    }

    @Override
   protected boolean isReady() {
       return false;
   }

    /**
     * One cell change during a call: time is the check-in time and also the key that
     * applyCheckinResult matches, before may be null, and intent stays null until the result comes
     * back.
     */
    private static final class PendingCheckin{
        public Intent intent;
        public long time;
        public NetworkSnapshot before;
        public NetworkSnapshot after;

        private PendingCheckin(long time, NetworkSnapshot before, NetworkSnapshot after) {
            this.time = time;
            this.before = before;
            this.after = after;
        }

        @Override
        public String toString() {
            return "Snooping in, heh ?";
        }
    }
}
