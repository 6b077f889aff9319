package com.brilevex.coverage.scan;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.brilevex.common.CollectTrigger;
import com.brilevex.common.ScreenStateMonitor;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.pps.LocationFix;

import java.util.List;

/**
 * Phone-state listener shared by the scanners: it tracks call and service state and the current
 * position fix, and decides when subclasses should report. The constructor registers a screen
 * receiver, so stop() must be called to unregister it and to release any wake lock.
 */
public abstract class AbstractScanner extends PhoneStateListener
{
	/**
	 * Shared boxed zero, passed as placeholder values in snapshots that have no cell data.
	 */
	protected static final Integer ZERO = Integer.valueOf(0);
	protected static final Object SEPARATOR = "_";
	
	protected String mccMnc;
	protected Integer lastSignalLevel = Integer.valueOf(-1);
	protected Integer lastDataState = Integer.valueOf(-1);
	protected Integer lastNetworkType = Integer.valueOf(-1);
	protected Integer lastLac = null;
	protected Integer lastCid = null;
	protected long startTime = System.currentTimeMillis();
	protected boolean started = false;

	protected Context context;
	
	protected BrilevexApplication app;

	private BroadcastReceiver screenReceiver;

	private boolean autoAdjust;

	protected ConnectivityManager connectivityManager;

	protected TelephonyManager telephony;

	protected String operator;

	protected String operatorName;

	protected String carrierName;

	protected List<NeighboringCellInfo> neighboringCells;

	protected ServiceState serviceState;

	protected LocationFix currentPps = new LocationFix(true);

	/** The callback given to us by the invoker of this class. */
	protected ScanResultListener reporter;

	private PowerManager.WakeLock wakeLock;

	/**
	 * Stays idle unless the listener was registered with LISTEN_CALL_STATE, because only
	 * onCallStateChanged updates it.
	 */
	protected int callState = TelephonyManager.CALL_STATE_IDLE;

	protected ScreenStateMonitor deviceState;

	private long screenOffTime;

	private boolean turnedScreenOn = false;

	protected LocationFix lastReportedPps = null;

	protected LocationFix pendingPps = null;

	private ContentResolver resolver;

	protected Integer pendingLac;

	protected Integer pendingCid;

	protected LocationFix candidatePps = null;

	protected boolean forceReport = false;

	private boolean suppressScreenOn;

	protected boolean active = false;

	/**
	 * True only between a successful acquire and the matching release. The screen-off receiver
	 * re-acquires only while this is set.
	 */
	private boolean wakeLockHeld = false;

	protected int lastRadioState = -1;

	/**
	 * Normal constructor
	 **/
	public AbstractScanner(final Context context, Intent broadcast, BrilevexApplication app,
			ScanResultListener reporter, boolean autoAdjust, Boolean userWantsActiveCollectorsWakeScreen,
			final Intent warnOnScreenOffIntent, boolean suppressScreenOn) {
		super();
		this.autoAdjust = autoAdjust;
		this.active = false;
		deviceState = new ScreenStateMonitor(context, userWantsActiveCollectorsWakeScreen);

		this.reporter = reporter;
		this.context = context;
		this.suppressScreenOn = suppressScreenOn;
		this.app = app;
		this.resolver = context.getContentResolver();

		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		telephony = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			operator = telephony.getSimOperator();
			operatorName = telephony.getSimOperatorName();
			// Starting value only; onServiceStateChanged overwrites it with the network's long
			// name.
			carrierName = app.getSharedPrefs().getString("HOME.CARRIER_NAME", null);
		}

		screenReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context receiverContext, Intent intent)
			{
				if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
				{
					// nothing to do when the screen turns on
				} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
				// user has exercised the power button
				{
					// Recorded before any early return, so every screen-off is timestamped.
					AbstractScanner.this.screenOffTime = System.currentTimeMillis();
					// During an active call the screen going off is left alone.
					if (AbstractScanner.this.callState == TelephonyManager.CALL_STATE_OFFHOOK)
					{
						return;
					}
					if (!AbstractScanner.this.wakeLockHeld)
					{
						return;
					}
					// Returns unless keeping the screen on is allowed. That needs
					// "allow_keep_screen_on", or, for a non-passive start,
					// "allow_active_keep_screen_on".
					if ((CollectTrigger.isPassive(app.getWhyStarted())
							|| !app.getSharedPrefs().getBoolean("allow_active_keep_screen_on",
									app.getConfigurationDefaults().confKeyCollectIntensiveAllowActiveKeepScreenOn()))
						&& !app.getSharedPrefs().getBoolean("allow_keep_screen_on",
								app.getConfigurationDefaults().confKeyCollectIntensiveAllowKeepScreenOn()))
					{
						// keeping the screen on is not allowed
						return;
					}
					// Either warns through an activity or turns the screen back on. The activity
					// needs FLAG_ACTIVITY_NEW_TASK because it is started from a non-activity
					// context.
					if (warnOnScreenOffIntent != null
							&& app.getSharedPrefs().getBoolean("warn_if_screen_off",
									app.getConfigurationDefaults().confKeyCollectIntensiveWarnIfScreenOff()))
					{
						// warn the user that the screen was turned off
						warnOnScreenOffIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(warnOnScreenOffIntent);
					} else {
						// re-acquire the wake lock
						releaseWakeLock();
						// A fresh acquire with ACQUIRE_CAUSES_WAKEUP wakes the screen, while a
						// lock that is already held does not. Releasing first matters because
						// acquireWakeLock overwrites the wakeLock field.
						acquireWakeLock();
					}
				}
			}
		};
		IntentFilter sif = new IntentFilter();
		sif.addAction(Intent.ACTION_SCREEN_ON);
		sif.addAction(Intent.ACTION_SCREEN_OFF);
		// Screen on/off broadcasts are only delivered to receivers registered at runtime, so this
		// cannot move to the manifest.
		context.registerReceiver(this.screenReceiver, sif);

	}

	/**
	 * Forces the next check to report.
	 */
	public void forceNextReport() {
		// The next shouldReport returns true, provided the radio and airplane checks pass and
		// autoAdjust with the screen off does not apply.
		forceReport = true;
	}

	/**
	 * Checks whether the network coverage data should be reported
	 * 
	 * @param callerObj
	 *            The scanner asking.
	 * @param f
	 *            The last reported fix, or null.
	 * @param refresh
	 *            Whether to report even if the fix did not change.
	 */
	protected boolean shouldReport(Object callerObj, LocationFix f, boolean refresh) {
		// Never reports when a manager is missing, airplane mode is on, or autoAdjust is set and
		// the screen is off. For the accuracy test: with current accuracy 20, a last reported
		// accuracy of 50 (over 40) reports, while 40 does not.
		boolean report = false;

		if (connectivityManager != null && telephony != null &&
		// Do not report if airplane mode is on
				Settings.System.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 0)
		{
			if (this.autoAdjust && !this.deviceState.isScreenOnNow()) {
				// screen is off: keep the previous value and mark the state
				app.sampleCount = app.currentNetworkType;
				// -2 marks the screen-off state; the previous level is kept in sampleCount.
				app.currentNetworkType = -2;
				if (this.turnedScreenOn) {
				}
			} else if (this.forceReport || !this.currentPps.isExpired() && !this.currentPps.isUnusableNow()
					&& (refresh || f == null || !this.currentPps.equals(f)
							|| f.getAccuracy() > this.currentPps.getAccuracy() * 2))
			{
				// Report if forced, or if never reported or the current fix differs from
				// or is better than the last reported one
				report = true;
			}
		}

		return report;
	}

	/**
	 * may defer reporting of data connection, location etc... or may report.
	 **/
	protected abstract boolean reportCellInfo(boolean assumePpsUpdate);

	@Override
	public void onCallStateChanged(int state, java.lang.String incomingNumber)
	{
		this.callState = state;
	}

	protected int getCallState() {
		return this.callState;
	}

	protected int getServiceStateValue() {
		// -4 means no service state has arrived yet. It cannot clash with the ServiceState
		// constants, which are 0 to 3.
		return this.serviceState == null ? -4 : this.serviceState.getState();
	}

	/**
	 * Updates the current position fix and reports cell info when it changed.
	 * 
	 * @param fix
	 *            Position fix.
	 */
	public boolean updatePps(LocationFix fix)
	{
		// Rejects expired fixes always, and rejects equal fixes that are not more accurate
		// (accuracy >= current). && binds tighter than ||.
		boolean updated = false;

		if (currentPps.equals(fix) && fix.getAccuracy() >= currentPps.getAccuracy() || fix.isExpired())
			return updated;

		// Turn on the screen once, when the new fix is usable now
		if (!fix.isUnusableNow() && !turnedScreenOn)
		{
			// Set before the preference check, so the screen is turned on at most once per scanner
			// even when that is not allowed.
			turnedScreenOn = true;
			if (!suppressScreenOn && app.getSharedPrefs().getBoolean("allow_turn_screen_on",
					app.getConfigurationDefaults().confKeyCollectIntensiveAllowTurnOnScreen()))
			{
				// A null result counts as "screen off", so forceScreenOn is still called.
				Boolean screenWasOnNow = deviceState.isScreenOnNow();
				acquireWakeLock();
				if (screenWasOnNow != null && screenWasOnNow) {
					// screen was already on
				} else {
					deviceState.forceScreenOn();
					if (screenWasOnNow != null && !screenWasOnNow
							&& app.getSharedPrefs().getBoolean("allow_keep_screen_on",
									app.getConfigurationDefaults().confKeyCollectIntensiveAllowKeepScreenOn()))
					{
					}
				}
			}
		}

		// Stored before reportCellInfo so the report carries the new fix. refresh=false means an
		// unchanged fix is not re-reported.
		currentPps = fix;
		updated = true;
		app.positionCount++;
		reportCellInfo(false);
		return updated;
	}

	public void resetPps(java.lang.String reason)
	{
		currentPps = new LocationFix(false);
	}

	/**
	 * Converts an ASU value to a signal level from 0 to 4, or -1 when unknown.
	 */
	protected int toSignalLevel(Integer asu, Integer networkType)
	{
		int f = -1;
		if (asu != null) {
			// keep the signal strength in dBm as text
			app.cachedRegion = new StringBuffer(String.valueOf((asu.intValue() * 2 - 113))).append(" dBm").toString();
			// Levels: 0-2 gives 0, 3-4 gives 1, 5-7 gives 2, 8-11 gives 3, and 12 or more gives 4.
			// Negative values and 99 give -1.
			if (asu.intValue() >= 0 && asu.intValue() != 99) {
				if (asu.intValue() <= 2) {
					f = 0;
				} else if (asu.intValue() >= 12) {
					f = 4;
				} else if (asu.intValue() >= 8) {
					f = 3;
				} else if (asu.intValue() >= 5) {
					f = 2;
				} else {
					f = 1;
				}
			}
		}
		return f;
	}

	private void acquireWakeLock()
	{
		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		if (pm != null)
		{
			// A new lock is created on each call, so any held lock must be released first or its
			// handle is lost.
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK |
					PowerManager.ACQUIRE_CAUSES_WAKEUP,
					getClass().getName());

			if (wakeLock != null)
			{
				// Not reference counted, so one release() undoes any number of acquires. There is
				// no timeout, so the lock stays held until releaseWakeLock.
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire(); // no timeout...
				wakeLockHeld = true;
				// Paired with endUse in releaseWakeLock.
				app.beginUse(this);
			}
		}
	}

	private void releaseWakeLock()
	{
		if (wakeLock != null)
		{
			wakeLock.release();
			wakeLock = null;
			app.endUse(this);
			wakeLockHeld = false;
		}
	}

	/**
	 * Stops listening and releases the resources held.
	 */
	public void stop()
	{
		if (telephony != null)
			telephony.listen(this, PhoneStateListener.LISTEN_NONE);
		if (this.screenReceiver != null)
		{
			try
			{
				// unregisterReceiver throws IllegalArgumentException for a receiver that is not
				// registered.
				this.context.unregisterReceiver(this.screenReceiver);
			} catch (IllegalArgumentException e)
			{
				// Not registered
			}
		}
		deviceState.stopListening();
		if (this.wakeLockHeld)
		{
			this.releaseWakeLock();
		}
		// After this the scanner cannot be restarted; context is gone and the receiver is dropped.
		this.context = null;
		this.screenReceiver = null;
	}

	/**
	 * Tracks operator and service state; these also trigger reporting.
	 */
	@Override
	public void onServiceStateChanged(ServiceState serviceState)
	{
		this.serviceState = serviceState;
		if (this.serviceState == null || telephony == null)
		{
			// No state: marks the network unknown and skips reporting.
			app.currentNetworkType = -1;
			return;
		} else {
			if (serviceState != null)
			{
				this.carrierName = serviceState.getOperatorAlphaLong();
				String newMccMnc = serviceState.getOperatorNumeric();
				if (newMccMnc != null)
				{
					if (newMccMnc.length() > 2) {
						// Keeps the first three digits only; for example "20801" gives "208".
						// Shorter strings are kept whole.
						mccMnc = newMccMnc.substring(0, 3);
					} else {
						mccMnc = newMccMnc;
					}
				} else {
					mccMnc = null;
				}
			}
			if (ServiceState.STATE_OUT_OF_SERVICE == serviceState.getState())
			{
				if (telephony == null)
				{
					app.currentNetworkType = -1;
				} else if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
					if (telephony.getSimState() != TelephonyManager.SIM_STATE_READY) {
						app.currentNetworkType = -1;
					} else {
						// -3 means out of service with a usable SIM (always -3 on non-GSM phones).
						// GsmScanner reports this as an empty cell.
						app.currentNetworkType = -3;
					}
				} else {
					app.currentNetworkType = -3;
				}

			} else if (serviceState.getState() != ServiceState.STATE_IN_SERVICE)
			{
				// Emergency-only and power-off states count as unknown (-1).
				app.currentNetworkType = -1;
			} else
			{
				operator = telephony.getNetworkOperator();
				operatorName = telephony.getNetworkOperatorName();
			}
			// Every non-null state change reports with refresh=true.
			reportCellInfo(true);
		}
	}

}
