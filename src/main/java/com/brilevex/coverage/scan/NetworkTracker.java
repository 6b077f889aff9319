/*
 * Keeps one shared, reference-counted tracker that gathers telephony, Wi-Fi and connectivity state
 * and builds NetworkSnapshot objects from it. On the first acquire, init looks up optional
 * platform methods by reflection, starts a HandlerThread whose PhoneStateListener caches the
 * latest service state, signal strength and precise states with timestamps, and registers a
 * receiver for vendor carrier-aggregation broadcasts. Each listener callback is passed on to every
 * forwarder registered through acquire. buildSnapshot combines those cached values with fresh
 * queries and keeps the SIM operator and a per-subscriber LTE-seen flag in shared preferences. The
 * last matching release quits the thread and unregisters the receiver.
 */
package com.brilevex.coverage.scan;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.HandlerThread;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.PreciseCallState;
import android.telephony.PreciseDataConnectionState;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.brilevex.common.CommonCONST;
import com.brilevex.common.ScreenStateMonitor;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.TrafficStatsReader;
import com.brilevex.coverage.NetworkTypes2;
import com.brilevex.coverage.scan.lte.LteSignalReader;
import com.brilevex.coverage.scan.wimax.WimaxProvider;
import telsavan.cell.CellInfoUtil;
import telsavan.log.AppLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressLint("NewApi")
public class NetworkTracker {

    /**
     * Created once at class load and never replaced. stop does not clear cached fields such as
     * serviceState or lteIndicator, so values from an earlier acquire period can remain until new
     * callbacks overwrite them.
     */
    private static NetworkTracker sInstance = new NetworkTracker();
	/**
	 * These four hold the latest objects delivered to DispatchingPhoneStateListener on the
	 * tracking thread. Each stays null until its first callback.
	 */
	private ServiceState serviceState = null;
	private SignalStrength signalStrength = null;
	private PreciseCallState preciseCallState = null;
	private PreciseDataConnectionState preciseDataConnectionState = null;

	/**
	 * Forwarding targets. add, remove and every dispatch loop synchronize on this list object
	 * itself.
	 */
	private List<PhoneStateListener> listeners = new ArrayList<PhoneStateListener>();
	/**
	 * Both stay null when the platform does not expose these listener methods.
	 */
	private Method preciseCallStateMethod;
	private Method preciseDataConnectionStateMethod;

	/**
	 * System.nanoTime of the last signal and service callbacks. They stay 0 until the first
	 * callback, so the snapshot age is then measured from the nanoTime origin, not from any
	 * callback.
	 */
	private long signalStrengthTime;
	private long serviceStateTime;

	private LteSignalReader lteScanner;
	private WimaxProvider wimaxScanner;
	private TrackingThread trackingThread;
	private TelephonyManager telephonyManager;
	private ConnectivityManager connectivityManager;
	private BrilevexApplication application;
	private WifiManager wifiManager;
	
	/**
	 * Looked up on the runtime WifiManager class and null when absent, so the snapshot then
	 * carries a null AP state.
	 */
	private Method getWifiApStateMethod;

	private Class<?> systemPropertiesClass;
	private Method systemPropertiesGetMethod;

	private Class<TelephonyManager> telephonyManagerClass;
	/**
	 * Resolved in init as public no-argument methods. Any that is missing stays null, and
	 * invokeSafely then yields null for it in the snapshot.
	 */
	private Method getVoiceNetworkTypeMethod;
	private Method isRadioOnMethod;
	private Method isWorldPhoneMethod;
	private Method isSmsCapableMethod;
	private Method isSmsCapableAltMethod;
	private Method isVideoCallingEnabledMethod;
	private Method isVolteAvailableMethod;
	private Method isVideoTelephonyAvailableMethod;
	private Method isWifiCallingAvailableMethod;
	private Method isMultiSimEnabledMethod;
	private Method getMultiSimConfigurationMethod;
	private Method getPhoneCountMethod;

	/**
	 * Stays null until a matching broadcast arrives. buildSnapshot falls back to
	 * application.getCachedFlag() while it is null.
	 */
	private Boolean lteIndicator = null;

	/**
	 * Checks run in a fixed order and only the first match applies. Each later broadcast
	 * overwrites the value, and nothing resets it to null.
	 */
	private BroadcastReceiver indicatorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On Sony devices the service state broadcast carries the data radio technology; 19 sets the indicator
			if (Build.MANUFACTURER != null &&
					Build.MANUFACTURER.startsWith("Sony") &&
					intent.getAction().equals("android.intent.action.SERVICE_STATE") &&
					intent.hasExtra("dataRadioTechnology")) {
				// Any other value sets false, and so does a missing extra, which reads as 0.
				lteIndicator = 19 == intent.getIntExtra("dataRadioTechnology", 0);
			} else if (intent.hasExtra("caindicator")) {
				lteIndicator = intent.getBooleanExtra("caindicator", false);
			} else if (intent.hasExtra("4G+")) {
				lteIndicator = intent.getBooleanExtra("4G+", false);
			} else if (intent.getExtras() != null) {
			}
		}
	};

    /**
     * Number of current holders. init runs on the 0 to 1 step and stop on the 1 to 0 step.
     */
    private AtomicInteger userCount = new AtomicInteger();

    /**
     * Pass phone state listener to receive call notifications.
     */
    public static synchronized NetworkTracker acquire(BrilevexApplication app, final String tag,
    		PhoneStateListener forwarder) {
        // The increment and init happen under the class monitor, so two first callers cannot both
        // run init.
        if (sInstance.userCount.addAndGet(1) == 1) {
            sInstance.init(app);
        }
    	// A null forwarder still counts as a user but receives no callbacks.
    	if (forwarder != null) {
    		sInstance.addListener(forwarder);
    	}
        return sInstance;
    }

	/**
	 * With a forwarder that is not in the list, the count is left unchanged, so an unmatched
	 * release cannot stop the tracker. With a null forwarder, the count is always decremented.
	 */
	public void release(final String tag, PhoneStateListener forwarder) {
		boolean listenerRemoved = true;
		if (forwarder != null) {
			listenerRemoved = sInstance.removeListener(forwarder);
		}
		if (!listenerRemoved && forwarder != null) {
			// Wasn't removed - user count can't be modified.
			userCount.get();
		} else {
			// Uses the same monitor as the static synchronized acquire, so init and stop cannot
			// interleave.
			synchronized (NetworkTracker.class) {
				if (userCount.addAndGet(-1) == 0) {
					stop();
				}
			}
		}
	}

	/**
	 * Duplicates are allowed, and a listener added twice receives every callback twice.
	 */
	private void addListener(PhoneStateListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Removes only the first matching entry and returns false when none matched.
	 */
	private boolean removeListener(PhoneStateListener listener) {
		synchronized (listeners) {
			return listeners.remove(listener);
		}
	}

    /**
     * Order matters here: application and telephonyManager must be set before the thread starts,
     * because startListening on that thread uses both.
     */
    private void init(final BrilevexApplication application) {
		try {
			// Throwable is caught so that a missing class or method leaves both fields null
			// instead of failing init.
			preciseCallStateMethod = PhoneStateListener.class.getMethod("onPreciseCallStateChanged",
					new Class[] {PreciseCallState.class});
			preciseDataConnectionStateMethod = PhoneStateListener.class.getMethod("onPreciseDataConnectionStateChanged",
					new Class[] {PreciseDataConnectionState.class});
		} catch (Throwable e) {
		}

    	this.application = application;
        telephonyManager = (TelephonyManager) application.getSystemService(BrilevexApplication.TELEPHONY_SERVICE);

		try {
			// Hidden platform class. Any failure leaves both fields null.
			systemPropertiesClass = Class.forName("android.os.SystemProperties");
			systemPropertiesGetMethod = systemPropertiesClass.getMethod("get", String.class, String.class);
		} catch (Throwable e) {
		}

		telephonyManagerClass = TelephonyManager.class;
		getVoiceNetworkTypeMethod = findMethod(telephonyManagerClass, "getVoiceNetworkType");
		isRadioOnMethod = findMethod(telephonyManagerClass, "isRadioOn");
		isWorldPhoneMethod = findMethod(telephonyManagerClass, "isWorldPhone");
		isSmsCapableMethod = findMethod(telephonyManagerClass, "isSmsCapable");
		// Looks up the same name as the line above, so both fields refer to the same method or are
		// both null.
		isSmsCapableAltMethod = findMethod(telephonyManagerClass, "isSmsCapable");
		isVideoCallingEnabledMethod = findMethod(telephonyManagerClass, "isVideoCallingEnabled");
		isVolteAvailableMethod = findMethod(telephonyManagerClass, "isVolteAvailable");
		isVideoTelephonyAvailableMethod = findMethod(telephonyManagerClass, "isVideoTelephonyAvailable");
		isWifiCallingAvailableMethod = findMethod(telephonyManagerClass, "isWifiCallingAvailable");
		isMultiSimEnabledMethod = findMethod(telephonyManagerClass, "isMultiSimEnabled");
		getMultiSimConfigurationMethod = findMethod(telephonyManagerClass, "getMultiSimConfiguration");
		getPhoneCountMethod = findMethod(telephonyManagerClass, "getPhoneCount");
        lteScanner = new LteSignalReader(application);
        wifiManager = (WifiManager) application.getSystemService(BrilevexApplication.WIFI_SERVICE);
		if (wifiManager != null) {
			try {
				// Only NoSuchMethodException is caught here.
				getWifiApStateMethod = wifiManager.getClass().getMethod("getWifiApState");
			} catch (NoSuchMethodException e) {}
		}
        connectivityManager = (ConnectivityManager) application.getSystemService(BrilevexApplication.CONNECTIVITY_SERVICE);
        // wimaxScanner is assigned later, on this thread in startListening, so a snapshot taken
        // right after acquire may carry null WiMAX info.
        trackingThread = new TrackingThread("NetworkTracking background thread");
        trackingThread.start();

		final IntentFilter ifilter = new IntentFilter("com.sec.android.LTE_WIDEBAND_INFO");
		ifilter.addAction("com.lge.systemui.ACTION_Italy_CAT_6_CA_INDICATOR");
		// The Sony service-state action is added only on Sony devices, which matches the first
		// branch in indicatorReceiver.
		if (Build.MANUFACTURER != null &&
				Build.MANUFACTURER.startsWith("Sony")) {
			ifilter.addAction("android.intent.action.SERVICE_STATE");
		}
		application.registerReceiver(indicatorReceiver, ifilter);
	}

	/**
	 * Returns null only when no public no-argument method of that name exists, inherited ones
	 * included.
	 */
	private Method findMethod(Class<?> clazz, String name) {
		try {
			return clazz.getMethod(name);
		} catch (NoSuchMethodException e) {
		}
		return null;
	}

	private void stop() {
	    // Quitting the looper ends run, and its finally block then stops the phone listener on the
	    // tracking thread itself.
	    trackingThread.quit();
		application.unregisterReceiver(indicatorReceiver);
    }

	public static NetworkSnapshot getSnapshot(final String tag) {
		// Returns null while no holder is registered, that is, before the first acquire or after
		// the last release.
		if (sInstance != null && sInstance.isActive()) {
			return sInstance.buildSnapshot(tag);
		} else {
			return null;
		}
	}

	private boolean isActive() {
		return sInstance.userCount.get() > 0;
	}

	@SuppressLint("NewApi")
	public NetworkSnapshot buildSnapshot(final String tag) {
		final long tic = -System.nanoTime();
		NetworkSnapshot result = null;
		if (telephonyManager == null) {
			return result;
		}
		// The operator is stored only when it is non-empty and differs from the stored value. The
		// snapshot reads the stored value, so it keeps the last known operator even when none is
		// reported now.
		final String simOperator = telephonyManager.getSimOperator();
		if (simOperator != null && !"".equals(simOperator)) {
			if (!simOperator.equals(application.getSharedPrefs().getString("lkhm", null))) {
				application.getSharedPrefs().edit().putString("lkhm", simOperator).commit();
			}
		}

		// The flag is tied to a subscriber id. Example: stored id A with flag true, current id B
		// leads to flag false and id B stored, and a later type code of 13 sets it true again. A
		// null current id keeps whatever is stored.
		boolean lteSeen = application.getSharedPrefs().getBoolean("com.brilevex.LTE_SEEN", false);
		final String imsi = telephonyManager.getSubscriberId();
		String prefsImsi = application.getSharedPrefs().getString("com.brilevex.LTE_SEEN_IMSI", null);
		if (imsi != null && (prefsImsi == null || !imsi.equals(prefsImsi))) {
			lteSeen = false;
			final SharedPreferences.Editor edit = application.getSharedPrefs().edit();
			edit.putBoolean("com.brilevex.LTE_SEEN", lteSeen);
			edit.putString("com.brilevex.LTE_SEEN_IMSI", imsi);
			edit.commit();
			prefsImsi = imsi;
		}

		// The stored id is written back together with the flag so the pair stays consistent.
		if (!lteSeen && (getNetworkTypeCode() == 13 || getVoiceNetworkTypeCode() == 13)) {
			lteSeen = true;
			final SharedPreferences.Editor edit = application.getSharedPrefs().edit();
			edit.putBoolean("com.brilevex.LTE_SEEN", lteSeen);
			edit.putString("com.brilevex.LTE_SEEN_IMSI", prefsImsi);
			edit.commit();
		}

		final int callState = telephonyManager.getCallState();

		// Each value is null when its method is missing or the call throws. The casts assume the
		// platform's return types.
		Integer wifiApState = (Integer) invokeSafely(getWifiApStateMethod, wifiManager);
		Boolean isRadioOn = (Boolean) invokeSafely(isRadioOnMethod, telephonyManager);
		Boolean isWorldPhone = (Boolean) invokeSafely(isWorldPhoneMethod, telephonyManager);
		Boolean isSmsCapable = (Boolean) invokeSafely(isSmsCapableMethod, telephonyManager);
		Boolean isSmsCapable2 = (Boolean) invokeSafely(isSmsCapableAltMethod, telephonyManager);
		Boolean isVideoCallingEnabled = (Boolean) invokeSafely(isVideoCallingEnabledMethod, telephonyManager);
		Boolean isVolteAvailable = (Boolean) invokeSafely(isVolteAvailableMethod, telephonyManager);
		Boolean isVideoTelephonyAvailable = (Boolean) invokeSafely(isVideoTelephonyAvailableMethod, telephonyManager);
		Boolean isWifiCallingAvailable = (Boolean) invokeSafely(isWifiCallingAvailableMethod, telephonyManager);
		Boolean isMultiSimEnabled = (Boolean) invokeSafely(isMultiSimEnabledMethod, telephonyManager);
		Object multiSimConfig = invokeSafely(getMultiSimConfigurationMethod, telephonyManager);
		String multiSimConf = null;
		if (multiSimConfig != null) {
			multiSimConf = String.valueOf(multiSimConfig);
		}
		Integer phoneCount = (Integer) invokeSafely(getPhoneCountMethod, telephonyManager);
		// -1 marks an unavailable phone count.
		if (phoneCount == null) {
			phoneCount = -1;
		}

		// The first two arguments are ages in milliseconds, computed as a nanosecond difference
		// divided by 1,000,000, so 2,500,000,000 ns gives 2500. readSignal may receive null before
		// the first signal callback.
		result = new NetworkSnapshot(
				(System.nanoTime() - signalStrengthTime) / (1000 * 1000), // ms
				(System.nanoTime() - serviceStateTime) / (1000 * 1000), // ms
				CellInfoUtil.getInstance().getAllCellInfo(telephonyManager),
				application.getSharedPrefs().getString("lkhm", null),
				wifiApState,
				lteSeen,
				CommonCONST.getAirplaneMode((Context) application),
				wimaxScanner != null ? wimaxScanner.getInfo() : null,
				getPhoneType(),
				getNetworkOperator(),
				getSimOperator(),
				getVoiceNetworkTypeCode(),
				getNetworkTypeCode(),
				getSimOperatorName(),
				getNetworkOperatorName(),
				getDataActivity(),
				getDataState(),
				getSimState(),
				callState,
				getCellLocation(),
				findBestLteCellInfo(),
				serviceState,
				signalStrength,
				getActiveNetworkInfo(),
				getWifiState(),
				getWifiConnectionInfo(),
				telephonyManager.getNeighboringCellInfo(),
				telephonyManager.isNetworkRoaming(),
				lteScanner.readSignal(signalStrength),
				CellInfoUtil.getInstance().describeCells(telephonyManager, this),
				preciseCallState,
				preciseDataConnectionState,
				TelephonyReflector.getInstance().getOptionalRadioTech(serviceState),
				lteIndicator == null? application.getCachedFlag() : lteIndicator,
				TrafficStatsReader.getInstance().getInterfaceStats(),
				isRadioOn,
				isWorldPhone,
				isSmsCapable,
				isSmsCapable2,
				isVideoCallingEnabled,
				isVolteAvailable,
				isVideoTelephonyAvailable,
				isWifiCallingAvailable,
				isMultiSimEnabled,
				multiSimConf,
				phoneCount
				);
		final long toc = System.nanoTime() + tic;
		return result;
	}

	/**
	 * Returns null when the method is null or when the call throws anything, including a wrapped
	 * exception from the target. Callers cannot tell a missing method from a failed call.
	 */
	private Object invokeSafely(Method method, Object receiver, Object... args) {
		Object result = null;
		if (method != null) {
			try {
				result = method.invoke(receiver, args);
			} catch (NoSuchMethodError e) {
			} catch (Throwable e) {
			}
		}
		return result;
	}

	private CellLocation getCellLocation() {
    	return telephonyManager == null ? null : telephonyManager.getCellLocation();
	}

	// Registered LTE cell whose identity is lower than the one kept so far, when on LTE
	private CellInfo findBestLteCellInfo() {
		// Returns null when cell info is unavailable, when there is no manager or cell list, or
		// when the data network is not LTE.
		if (!CellInfoUtil.getInstance().isAvailable() || telephonyManager == null) {
			return null;
		}
		// A registered LTE cell replaces the kept one when any one of TAC, CI or PCI is smaller,
		// and then all three minima take the new cell's values. Example: kept (tac 5, ci 100, pci
		// 10) and candidate (tac 7, ci 90, pci 20) give a replacement with minima 7, 90 and 20.
		// The outcome therefore depends on list order.
		int minTacId = Integer.MAX_VALUE;
		int minCi = Integer.MAX_VALUE;
		int minPci = Integer.MAX_VALUE;
		CellInfo result = null;
		List<CellInfo> allCellInfo = telephonyManager.getAllCellInfo();
		if (allCellInfo == null) {
			return result;
		}
		if (telephonyManager.getNetworkType() == TelephonyManager.NETWORK_TYPE_LTE) {
			for (final CellInfo candidate : allCellInfo) {
				if (candidate.isRegistered() && candidate instanceof CellInfoLte) {
					CellIdentityLte identity = ((CellInfoLte) candidate).getCellIdentity();
					if (identity != null) {
						final int ci = identity.getCi();
						final int pci = identity.getPci();
						final int tac = identity.getTac();
						if (result == null ||
								tac < minTacId ||
								ci < minCi ||
								pci < minPci) {
							minTacId = tac;
							minCi = ci;
							minPci = pci;
							result = candidate;
						}
					}
				}
			}
		}
		return result;
	}

	private NetworkInfo getActiveNetworkInfo() {
		return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
	}

	private Integer getWifiState() {
		return wifiManager == null ? null : wifiManager.getWifiState();
	}

	private WifiInfo getWifiConnectionInfo() {
		return wifiManager == null ? null : wifiManager.getConnectionInfo();
	}

	private String getNetworkOperator() {
		return telephonyManager == null ? null : telephonyManager.getNetworkOperator();
	}

	private String getNetworkOperatorName() {
		return telephonyManager == null ? null : telephonyManager.getNetworkOperatorName();
	}

	private String getSimOperatorName() {
		return telephonyManager == null ? null : telephonyManager.getSimOperatorName();
	}

	private int getNetworkTypeCode() {
		// Returns -1 without a manager. Otherwise the raw platform type is mapped through
		// NetworkTypes2.
		return telephonyManager == null ? -1 : NetworkTypes2.toNetworkTypeCode(telephonyManager.getNetworkType());
	}

	private int getVoiceNetworkTypeCode() {
		int result = -1;
		if (telephonyManager == null) {
			return result;
		}
		// When the reflective call gives null on KitKat or later, the result stays -1.
		Integer voiceNetworkType = (Integer) invokeSafely(getVoiceNetworkTypeMethod, telephonyManager);
		if (voiceNetworkType == null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				// Before KitKat the data network type stands in for the voice one.
				result = getNetworkTypeCode();
			}
		} else {
			result = NetworkTypes2.toNetworkTypeCode(voiceNetworkType);
		}
		return result;
	}

	private Integer getDataActivity() {
		return telephonyManager == null ? null : telephonyManager.getDataActivity();
	}

	private Integer getDataState() {
		return telephonyManager == null ? null : telephonyManager.getDataState();
	}

	private Integer getSimState() {
		return telephonyManager == null ? null : telephonyManager.getSimState();
	}

	private Integer getPhoneType() {
		return telephonyManager == null ? null : telephonyManager.getPhoneType();
	}

	private String getSimOperator() {
		return telephonyManager == null ? null : telephonyManager.getSimOperator();
	}

    /**
     * Being a HandlerThread, it gives the listener created in onLooperPrepared a looper, so phone
     * callbacks run on this thread rather than the caller's.
     */
    private class TrackingThread extends HandlerThread {
    	private DispatchingPhoneStateListener listener;

		public TrackingThread(String name) {
			super(name);
		}

		@Override
		protected void onLooperPrepared() {
			// A failed start unregisters at once and rethrows. run then catches the error and its
			// finally block unregisters a second time. stopListening tolerates this because it
			// catches every throwable.
			try {
				startListening();
			} catch (RuntimeException e) {
				stopListening();
				throw e;
			}
		}

		@Override
		public void run() {
			// run swallows any Throwable, and the finally block always detaches the listener once
			// the looper ends, whether by quit or by an error.
			try {
				super.run();
			} catch (Throwable e) {
			} finally {
				stopListening();
			}
		}

		private void startListening() {
			wimaxScanner = WimaxProvider.create(application, null);
			listener = new DispatchingPhoneStateListener();
			int events = PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
            		PhoneStateListener.LISTEN_SERVICE_STATE |
            		PhoneStateListener.LISTEN_CALL_STATE |
            		PhoneStateListener.LISTEN_CELL_LOCATION |
            		PhoneStateListener.LISTEN_CELL_INFO;
            // The precise-state bits are requested only when the permission is granted, so the two
            // precise fields stay null without it.
            if (hasPreciseStatePermission(application)) {
				// precise call and data connection states
				events |= 0x00000800;
            	events |= 0x00001000;
			}
			telephonyManager.listen(listener, events);
		}

		private void stopListening() {
			try {
				// Each step is wrapped separately so a failure in the WiMAX cleanup still lets the
				// phone listener be removed. Failures are logged, not rethrown.
				wimaxScanner.unregisterReceivers(application);
			} catch (Throwable e) {
				AppLogger.getInstance().writeThrowable(NetworkTracker.this, e);
			}
			try {
				telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
			} catch (Throwable e) {
				AppLogger.getInstance().writeThrowable(NetworkTracker.this, e);
			}
		}
    }

	public static boolean hasPreciseStatePermission(BrilevexApplication application) {
		// checkCallingOrSelfPermission grants the permission if either the caller or this process
		// holds it.
		return application.checkCallingOrSelfPermission("android.permission.READ_PRECISE_PHONE_STATE") == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Each override calls super and then forwards to every registered listener while holding the
	 * list lock. Callbacks run on the tracking thread, so a forwarder must not acquire or release
	 * from inside a callback: changing the list during the loop makes the iterator throw.
	 */
	private class DispatchingPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			synchronized (listeners) {
				for (PhoneStateListener listener : listeners) {
					listener.onCallStateChanged(state, incomingNumber);
				}
			}
		}

		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			// The state and its timestamp are stored before forwarding, so a forwarder that builds
			// a snapshot during the callback already sees the new value.
			NetworkTracker.this.serviceState = serviceState;
			serviceStateTime = System.nanoTime();
			synchronized (listeners) {
				for (PhoneStateListener listener : listeners) {
					listener.onServiceStateChanged(serviceState);
				}
			}
		}

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			super.onSignalStrengthsChanged(signalStrength);
			NetworkTracker.this.signalStrength = signalStrength;
			signalStrengthTime = System.nanoTime();
			synchronized (listeners) {
				for (PhoneStateListener listener : listeners) {
					listener.onSignalStrengthsChanged(signalStrength);
				}
			}
		}

		@Override
		public void onCallForwardingIndicatorChanged(boolean forwarding) {
			super.onCallForwardingIndicatorChanged(forwarding);
			synchronized (listeners) {
				for (PhoneStateListener listener : listeners) {
					listener.onCallForwardingIndicatorChanged(forwarding);
				}
			}
		}

		@Override
		public void onCellInfoChanged(List<CellInfo> cellInfo) {
			ScreenStateMonitor.isScreenOn(application);
			super.onCellInfoChanged(cellInfo);
			synchronized (listeners) {
				for (PhoneStateListener listener : listeners) {
					listener.onCellInfoChanged(cellInfo);
				}
			}
		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			ScreenStateMonitor.isScreenOn(application);
			super.onCellLocationChanged(location);
			synchronized (listeners) {
				for (PhoneStateListener listener : listeners) {
					listener.onCellLocationChanged(location);
				}
			}
		}

		@Override
		public void onDataActivity(int direction) {
			super.onDataActivity(direction);
			synchronized (listeners) {
				for (PhoneStateListener listener : listeners) {
					listener.onDataActivity(direction);
				}
			}
		}

		@Override
		public void onDataConnectionStateChanged(int state, int networkType) {
			super.onDataConnectionStateChanged(state, networkType);
			synchronized (listeners) {
				for (PhoneStateListener listener : listeners) {
					listener.onDataConnectionStateChanged(state, networkType);
				}
			}
		}

		@Override
		public void onDataConnectionStateChanged(int state) {
			super.onDataConnectionStateChanged(state);
			synchronized (listeners) {
				for (PhoneStateListener listener : listeners) {
					listener.onDataConnectionStateChanged(state);
				}
			}
		}

		@Override
		public void onMessageWaitingIndicatorChanged(boolean mwi) {
			super.onMessageWaitingIndicatorChanged(mwi);
			synchronized (listeners) {
				for (PhoneStateListener listener : listeners) {
					listener.onMessageWaitingIndicatorChanged(mwi);
				}
			}
		}

		@Deprecated
		@Override
		public void onSignalStrengthChanged(int asu) {
			super.onSignalStrengthChanged(asu);
			synchronized (listeners) {
				for (PhoneStateListener listener : listeners) {
					listener.onSignalStrengthChanged(asu);
				}
			}
		}

		/**
		 * Only stores the state; it is not forwarded to the registered listeners.
		 */
		public void onPreciseCallStateChanged(PreciseCallState callState) {
			NetworkTracker.this.preciseCallState = callState;
		}

		public void onPreciseDataConnectionStateChanged(PreciseDataConnectionState dataConnectionState) {
			NetworkTracker.this.preciseDataConnectionState = dataConnectionState;
		}
	}
}
