package com.brilevex.usage;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.PreciseCallState;
import android.telephony.PreciseDataConnectionState;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.text.format.Time;

import com.brilevex.BitUtils;
import com.brilevex.common.CommonCONST;
import com.brilevex.common.LocationHelper;
import com.brilevex.common.ScreenStateListener;
import com.brilevex.common.ScreenStateMonitor;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.BaseService;
import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.coverage.scan.CheckinHelper;
import com.brilevex.coverage.scan.NetworkSnapshot;
import com.brilevex.coverage.scan.NetworkTracker;
import com.brilevex.coverage.scan.WifiReceiver;
import com.brilevex.flattened.Listener3;
import com.brilevex.flattened.ListenerForScans;
import com.brilevex.pps.PhilippeLocationManager;
import com.brilevex.wakes.WakeManager;
import telsavan.appinfo.AppInfoCollector;
import telsavan.battery.BatteryPolicy;
import telsavan.cell.CellInfoUtil;
import telsavan.database.HistoryDatabase;
import telsavan.log.AppLogger;
import telsavan.model.CoverageRecord;
import telsavan.model.DailyRecord;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import proguard.annotation.Keep;

public class NetworkUsageService extends BaseService {

	/**
	 * Indexes 1 to 15 line up with the TelephonyManager network type values, and 0 is the
	 * no-coverage label. A type above 15 has no entry.
	 */
	public static final String[] NETWORK_TYPE_NAMES = { "NO COVERAGE", "GPRS", "EDGE", "UMTS", "CDMA", "EVDO_0", "EVDO_A", "1xRTT",
			"HSDPA", "HSUPA", "HSPA", "iDEN", "EVDO_B", "LTE", "eHRPD", "HSPA+" };

	private LocationManager locationManager;
	private TelephonyManager telephonyManager;
	private WifiManager wifiManager;
	
	private boolean cellListening = false;

	/**
	 * One instance is created per start and passed to both acquire and release of the tracker.
	 */
	public class PhoneStateTracker extends PhoneStateListener {

	}

	private NetworkTracker scanner;

	private PhoneStateTracker scanListener;

	// Disconnect details of the last call, read from the incoming intent
	private int callDisconnectCode;
	private String callDisconnectMessage;

	@Override
	public void onCreate() {
		super.onCreate();

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		startListeners();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		stopListeners();

	}

	private ScreenStateMonitor screenMonitor;

	private ScreenStateListener screenStateListener = new ScreenStateListener() {
		@Override
		public void onScreenChanged(boolean screenOn) {
			// The snapshot is taken now and handled later through startService in
			// handleServiceMessage.
			String cause = "onScreenStateChanged";
			NetworkSnapshot snapshot = scanner.buildSnapshot(cause);

			Intent intent = new Intent(application, NetworkUsageService.this.getClass()).setAction(screenOn ? "com.brilevex.ason" : "com.brilevex.asoff");
			intent.putExtra("com.brilevex.T", System.currentTimeMillis()).putExtra("com.brilevex.NS", snapshot);
			startService(intent);
		}
	};

	/**
	 * Shared by both phone state listeners, and read as the default in dispatchAction,
	 * computeTransitionMask and loadCurrentRecord. stopListeners resets it to this value.
	 */
	private static int serviceState = -1238435345;

	private PhoneStateListener serviceStateListener = new PhoneStateListener() {
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			NetworkUsageService.serviceState = serviceState.getState();
		}
	};

	/**
	 * Cell info and cell location listener
	 */
	private PhoneStateListener cellInfoListener = new PhoneStateListener() {
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			super.onServiceStateChanged(serviceState);
			NetworkUsageService.serviceState = serviceState.getState();
		}

		private CellLocation lastCellLocation = null;
		private List<CellInfo> lastCellInfos = null;
		
		@Override
		public void onCellInfoChanged(List<CellInfo> cellInfo) {
			super.onCellInfoChanged(cellInfo);
			// Cell events are forwarded only when event collection is allowed and report id 23 is
			// set. The snapshot is built here, so it reflects the moment of the change.
			if (!CommonCONST.isEventCollectionAllowed(application)
					|| !checkEvent(getReportMask(application), 23))
				return;
			String cause = "onCellInfoChanged";
			NetworkSnapshot snapshot = scanner.buildSnapshot(cause);
			
			Intent intent = new Intent(application, NetworkUsageService.this.getClass()).setAction("com.brilevex.NUS.cc");
			intent.putExtra("com.brilevex.T", System.currentTimeMillis()).putExtra("com.brilevex.NS", snapshot);
			startService(intent);
			lastCellInfos = cellInfo;
		}

		@Override
		public void onCellLocationChanged(CellLocation location) {
			super.onCellLocationChanged(location);

			if (!CommonCONST.isEventCollectionAllowed(application)
					|| !checkEvent(getReportMask(application), 23))
				return;

			Intent intent = new Intent(application, NetworkUsageService.this.getClass());

			String cause = "onCellLocationChanged";
			NetworkSnapshot snapshot = scanner.buildSnapshot(cause);

			intent.setAction("com.brilevex.NUS.cc");
			intent.putExtra("com.brilevex.T", System.currentTimeMillis()).putExtra("com.brilevex.NS", snapshot);
			startService(intent);
			lastCellLocation = location;
		}

	};

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location location) {
		}
	};

	/**
	 * This returns, leaving running false, when neither event nor full collection is allowed. The
	 * screen and cell values are written as the baseline for the first comparison, and the editor
	 * is committed once at the end.
	 */
	private void startListeners() {
		if (!CommonCONST.isEventCollectionAllowed(application) && !CommonCONST.isFullCollectionAllowed(application)) {
			return;
		}
		running = true;
		
		scanListener = new PhoneStateTracker();

		scanner = NetworkTracker.acquire(application, this.getClass().getSimpleName(), scanListener);
		SharedPreferences.Editor editor = getSharedPreferences("ntb-12", Context.MODE_PRIVATE).edit();
		// 0x4000 is bit 14, screen tracking, and 0x800000 is bit 23, cell tracking. Only the
		// report mask enables these listeners.
		if ((getReportMask(application) & 0x4000L) > 0) {
			screenMonitor = new ScreenStateMonitor(this, null);
			screenMonitor.setListener(screenStateListener);
			editor.putBoolean("com.brilevex.CURRENT_SCREEN_STATE", screenMonitor.isScreenOnNow());
		}
		if (telephonyManager != null)
			telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);
		if ((getReportMask(application) & 0x800000L) != 0 && telephonyManager != null) {
			NetworkSnapshot snapshot = scanner.buildSnapshot("startListeners");
			editor.putString("com.brilevex.CURRENT_CELL_INFOS", (CellInfoUtil.formatCells(Collections.singletonList(snapshot.getPrimaryCell()))));
			if (snapshot.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				editor.putString("com.brilevex.CURRENT_CELL_LOCATION_CDMA", String.valueOf(snapshot.getCellLocation()));
			} else if (snapshot.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
				editor.putString("com.brilevex.CURRENT_CELL_LOCATION_GSM_CID", formatGsmCid(snapshot.getCellLocation()));
				editor.putString("com.brilevex.CURRENT_CELL_LOCATION_UMTS_PSC", formatGsmPsc(snapshot.getCellLocation()));
			}

			telephonyManager.listen(cellInfoListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CELL_INFO);
			cellListening = true;
		}
		editor.commit();
	}

	/**
	 * Callers pass only GSM locations, which the cast needs. The result is "lac,cid", for example
	 * "1234,5678", or null for no location. formatGsmPsc has the same form with the PSC.
	 */
	private static String formatGsmCid(CellLocation cellLocation) {
		if (cellLocation == null)
			return null;
		GsmCellLocation loc = (GsmCellLocation) cellLocation;
		return String.format("%s,%s", loc.getLac(), loc.getCid());
	}

	private static String formatGsmPsc(CellLocation cellLocation) {
		if (cellLocation == null)
			return null;
		GsmCellLocation loc = (GsmCellLocation) cellLocation;
		return String.format("%s,%s", loc.getLac(), loc.getPsc());
	}

	private boolean running = false;

	/**
	 * The cell keys are removed so a later start records a fresh baseline. The scanner is released
	 * with the same tag and listener it was acquired with.
	 */
	private void stopListeners() {
		running = false;
		if (screenMonitor != null)
			screenMonitor.stopListening();
		if (telephonyManager != null) {
			telephonyManager.listen(serviceStateListener, PhoneStateListener.LISTEN_NONE);
			telephonyManager.listen(cellInfoListener, PhoneStateListener.LISTEN_NONE);
			NetworkUsageService.serviceState = -1238435345;

			SharedPreferences.Editor editor = getSharedPreferences("ntb-12", Context.MODE_PRIVATE).edit();
			editor.remove("com.brilevex.CURRENT_CELL_LOCATION_CDMA").remove("com.brilevex.CURRENT_CELL_LOCATION_GSM_CID")
					.remove("com.brilevex.CURRENT_CELL_LOCATION_UMTS_PSC");
			editor.remove("com.brilevex.CURRENT_CELL_INFOS");
			editor.commit();
			cellListening = false;
		}

		if (scanner != null) {
			scanner.release(this.getClass().getSimpleName(), scanListener);
			scanner = null;
		}
	}

	@Override
	protected void handleServiceMessage(Intent intent, int startId) {
		long time = intent.getLongExtra("com.brilevex.T", System.currentTimeMillis());
		String action = intent.getAction();

		AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", action);
		// The daily report actions are handled on their own and skip dispatchAction.
		if ("com.brilevex.SAI".equals(action)) {
			AppInfoCollector.sendDailyReport(this, false);
		} else if ("com.brilevex.SUD".equals(action) || "com.brilevex.scd".equals(action)) {
			sendDailyReports(application, false, true);
		} else {
			// A resync restarts the listeners and still goes through dispatchAction so a config
			// change can be recorded.
			if ("com.brilevex.RESYNC_WITH_CONFIG".equals(action)) {
				resyncListeners(startId);
			}

			dispatchAction(time, action, intent);
		}

		stopIfIdle(startId);
	}

	private void resyncListeners(int startId) {
		// Stopping first means startListeners never acquires a second tracker or registers twice.
		stopListeners();
		if (UsageReceiver.shouldRecord(this, getEventMask(application))) {
			startListeners();
		} else {
			stopListeners();
			stopIfIdle(startId);
		}
	}

	@Override
	protected boolean isReady() {
		return !Listener3.isComponentEnabled(this);
	}

	private void dispatchAction(long time, String action, Intent intent) {
		// Until the Listener3 component is enabled, only NUS.ae is handled, and it starts the
		// listeners if they are not running.
		if (!Listener3.isComponentEnabled(this) && !"com.brilevex.NUS.ae".equals(intent.getAction()))
			return;

		if (!this.running && "com.brilevex.NUS.ae".equals(intent.getAction())) {
			startListeners();
		}

		callDisconnectCode = Integer.MIN_VALUE;
		callDisconnectMessage = null;
		// Call disconnect details are only read when call events are tracked
		if (((getEventMask(application) | getReportMask(application)) & 0x8000010L) > 0) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

				callDisconnectCode = intent.getIntExtra("android.telecom.extra.CALL_DISCONNECT_CAUSE", Integer.MIN_VALUE);
				callDisconnectMessage = intent.getStringExtra("android.telecom.extra.CALL_DISCONNECT_MESSAGE");
				if (callDisconnectMessage == null && callDisconnectCode != Integer.MIN_VALUE) {

				}

			}
		}
		int serviceState;
		NetworkSnapshot snapshot = null;
		boolean preserveCallInfo = false;
		// A snapshot parcelled into the intent was built when the event happened, so it is
		// preferred over a fresh one.
		if (intent.hasExtra("com.brilevex.NS") && intent.getParcelableExtra("com.brilevex.NS") != null) {
			snapshot = intent.getParcelableExtra("com.brilevex.NS");
			preserveCallInfo = true;
		} else {
			// With no parcelled snapshot, scanner must already have been set by startListeners.
			snapshot = scanner.buildSnapshot("NetworkUsageService.everythingElse()");
		}

		LocationManager locationService = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

		boolean callSnapshot = false;
		if (snapshot.calls != 0) {
			callSnapshot = true;
		}
		boolean networkSnapRoaming = snapshot.isRoaming();
		int cellSnapSignalLevel = snapshot.cellSignalLevel == null ? -1238435345 : snapshot.cellSignalLevel;
		int wifiSnapState = snapshot.getWifiSignal() == null ? -1238435345 : snapshot.getWifiSignal();
		int wifiSnapSignalLevel = snapshot.getWapStrength() == null ? -1238435345 : snapshot.getWapStrength();

		boolean gpsProviderEnabled = locationService.isProviderEnabled(LocationManager.GPS_PROVIDER);

		// Battery
		Intent batteryStatus = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int batteryStatusInt = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

		SharedPreferences prefs = getSharedPreferences("ntb-12", Context.MODE_PRIVATE);
		// The last state saved from a SERVICE_STATE broadcast wins. The listener's static value is
		// used only when no broadcast has been saved.
		serviceState = prefs.getInt("android.intent.action.SERVICE_STATE", NetworkUsageService.serviceState);

		Boolean screenState = null;

		if (prefs.contains("com.brilevex.SCREEN_STATE_TRACKER")) {
			screenState = prefs.getBoolean("com.brilevex.SCREEN_STATE_TRACKER", false);
		}

		// Get Airplane mode status
		int airplaneMode = CommonCONST.getAirplaneMode(this);
		int dockMode = CommonCONST.getDockState(this, -1238435345);

		long lastMonCfg = prefs.getLong("com.brilevex.nus.TM", 0);
		DetailedState detailedState = snapshot.getDetailedState();
		int networkType = snapshot.getNetworkType() == null ? -1 : snapshot.getNetworkType();
		int networkSubtype = snapshot.getNetworkSubtype() == null ? -1 : snapshot.getNetworkSubtype();
		if (action.equals("com.brilevex.RESYNC_WITH_CONFIG")) {
			// A resync records CONFIG_CHANGE only when the event mask differs from the one saved
			// with the last state. LTMC stores when that happened.
			if (lastMonCfg != getEventMask(application)) {
				application.getSharedPrefs().edit().putLong("com.brilevex.LTMC", time).commit();
				// Spew a CONFIG_CHANGE if the events desired have changed
				recordTransition(preserveCallInfo, snapshot, time, UsageEvent.CONFIG_CHANGE, dockMode, airplaneMode, screenState, callSnapshot,
						networkSnapRoaming, cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState,
						batteryStatusInt, plugged, detailedState, time, networkType, networkSubtype,
						networkType == ConnectivityManager.TYPE_WIFI ? getCurrentSsid(wifiManager) : null,
						networkType == ConnectivityManager.TYPE_WIFI ? getCurrentBssid(wifiManager) : null);

			}

		} else if (action.equals("com.brilevex.NUS.ad")) {
			// DISABLED is recorded with a null detailed state, so localState stays DISCONNECTED
			// and the connection fields are cleared.
			recordTransition(preserveCallInfo, snapshot, time, UsageEvent.DISABLED, dockMode, -1238435345, null, false, false, -1238435345,
					-1238435345, -1238435345, false, -1238435345, -1238435345, -1238435345,
					// Simulate Disconnect
					null, time, -1238435345, -1238435345, null, null);
			clearCellPrefs(false);
		} else if (action.equals("com.brilevex.NUS.ae")) {
			// Call prefs are cleared before ENABLED is recorded, so a call id left from an earlier
			// run is not reused.
			clearCellPrefs(true);
			recordTransition(preserveCallInfo, snapshot, time, UsageEvent.ENABLED, dockMode, airplaneMode, screenState, callSnapshot,
					networkSnapRoaming, cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState,
					batteryStatusInt, plugged, detailedState, time, networkType, networkSubtype,
					networkType == ConnectivityManager.TYPE_WIFI ? getCurrentSsid(wifiManager) : null, networkType == ConnectivityManager.TYPE_WIFI ? getCurrentBssid(wifiManager)
							: null);
			
		} else if (action.equals("com.brilevex.ason")) {
			prefs.edit().putBoolean("com.brilevex.SCREEN_STATE_TRACKER", true).commit();
			recordTransition(preserveCallInfo, snapshot, time, UsageEvent.SCREEN_ON, dockMode, airplaneMode, true, callSnapshot,
					networkSnapRoaming, cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState,
					batteryStatusInt, plugged, detailedState, time, networkType, networkSubtype,
					networkType == ConnectivityManager.TYPE_WIFI ? getCurrentSsid(wifiManager) : null, networkType == ConnectivityManager.TYPE_WIFI ? getCurrentBssid(wifiManager)
							: null);
		} else if (action.equals("com.brilevex.asoff")) {
			prefs.edit().putBoolean("com.brilevex.SCREEN_STATE_TRACKER", false).commit();
			recordTransition(preserveCallInfo, snapshot, time, UsageEvent.SCREEN_OFF, dockMode, airplaneMode, false, callSnapshot,
					networkSnapRoaming, cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState,
					batteryStatusInt, plugged, detailedState, time, networkType, networkSubtype,
					networkType == ConnectivityManager.TYPE_WIFI ? getCurrentSsid(wifiManager) : null, networkType == ConnectivityManager.TYPE_WIFI ? getCurrentBssid(wifiManager)
							: null);
		
		} else if (action.equals("com.brilevex.NUS.cc")) {
			recordTransition(preserveCallInfo, snapshot, time, UsageEvent.CELL_CHANGE, dockMode, airplaneMode, true, callSnapshot,
					networkSnapRoaming, cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState,
					batteryStatusInt, plugged, detailedState, time, networkType, networkSubtype,
					networkType == ConnectivityManager.TYPE_WIFI ? getCurrentSsid(wifiManager) : null, networkType == ConnectivityManager.TYPE_WIFI ? getCurrentBssid(wifiManager) : null);
		} else if (action.equals("android.intent.action.SERVICE_STATE")) {
			int sstate = intent.getExtras().getInt("state");
			prefs.edit().putInt("android.intent.action.SERVICE_STATE", sstate).commit();
			recordTransition(preserveCallInfo, snapshot, time, UsageEvent.CHANGE, dockMode, airplaneMode, screenState, callSnapshot,
					networkSnapRoaming, cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, sstate,
					batteryStatusInt, plugged, detailedState, time, networkType, networkSubtype,
					networkType == ConnectivityManager.TYPE_WIFI ? getCurrentSsid(wifiManager) : null, networkType == ConnectivityManager.TYPE_WIFI ? getCurrentBssid(wifiManager)
							: null);
		} else if (action.equals("android.intent.action.PRECISE_DATA_CONNECTION_STATE_CHANGED")) {
			String apnType = intent.getStringExtra("apnType");
			// Only changes on the "default" or "*" APN type are recorded; other APN types are
			// ignored.
			if ("default".equals(apnType) || "*".equals(apnType)) {
				recordTransition(preserveCallInfo, snapshot, time, UsageEvent.CHANGE, dockMode, airplaneMode, screenState, callSnapshot,
						networkSnapRoaming, cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState,
						batteryStatusInt, plugged, detailedState, time, networkType, networkSubtype,
						networkType == ConnectivityManager.TYPE_WIFI ? getCurrentSsid(wifiManager) : null, networkType == ConnectivityManager.TYPE_WIFI ? getCurrentBssid(wifiManager)
								: null);
			}
		} else if (action.equals("android.intent.action.PRECISE_CALL_STATE")) {
			intent.getIntExtra("disconnect_cause", -1);
			recordTransition(preserveCallInfo, snapshot, time, UsageEvent.CHANGE, dockMode, airplaneMode, screenState, callSnapshot,
					networkSnapRoaming, cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState,
					batteryStatusInt, plugged, detailedState, time, networkType, networkSubtype,
					networkType == ConnectivityManager.TYPE_WIFI ? getCurrentSsid(wifiManager) : null, networkType == ConnectivityManager.TYPE_WIFI ? getCurrentBssid(wifiManager)
							: null);
		} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			recordTransition(preserveCallInfo, snapshot, time, UsageEvent.POWER_DISCONNECTED, dockMode, airplaneMode, screenState, callSnapshot,
					networkSnapRoaming, cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState,
					batteryStatusInt, plugged, detailedState, time, networkType, networkSubtype,
					networkType == ConnectivityManager.TYPE_WIFI ? getCurrentSsid(wifiManager) : null, networkType == ConnectivityManager.TYPE_WIFI ? getCurrentBssid(wifiManager)
							: null);
		} else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
			recordTransition(preserveCallInfo, snapshot, time, UsageEvent.POWER_CONNECTED, dockMode, airplaneMode, screenState, callSnapshot,
					networkSnapRoaming, cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState,
					batteryStatusInt, plugged, detailedState, time, networkType, networkSubtype,
					networkType == ConnectivityManager.TYPE_WIFI ? getCurrentSsid(wifiManager) : null, networkType == ConnectivityManager.TYPE_WIFI ? getCurrentBssid(wifiManager)
							: null);
		} else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE") || action.equals("com.brilevex.coverage.alarm.NEWWAKE")
				|| action.equals("android.net.wifi.WIFI_STATE_CHANGED") || action.equals("android.net.wifi.STATE_CHANGE")
				|| action.equals("android.net.wifi.supplicant.CONNECTION_CHANGE") || action.equals("android.net.wifi.supplicant.STATE_CHANGE")
				|| action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED") || action.equals("android.intent.action.GPS_ENABLED_CHANGE_ACTION")
				|| action.equals("com.brilevex.atcst") || action.equals("com.brilevex.atsst")
				|| "android.intent.action.PHONE_STATE_workaround".equals(action) || action.equals("android.intent.action.PHONE_STATE")) {

			UsageEvent event = UsageEvent.CHANGE;
			if (action.equals("com.brilevex.coverage.alarm.NEWWAKE"))
				event = UsageEvent.NOW;

			// With no detailed state, type and subtype 0 and no wifi names are passed.
			if (detailedState == null) {

				recordTransition(preserveCallInfo, snapshot, time, event, dockMode, airplaneMode, screenState, callSnapshot, networkSnapRoaming,
						cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState, batteryStatusInt,
						plugged, DetailedState.DISCONNECTED, time, 0, 0, null, null);
			} else {
				recordTransition(preserveCallInfo, snapshot, time, event, dockMode, airplaneMode, screenState, callSnapshot, networkSnapRoaming,
						cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState, batteryStatusInt,
						plugged, detailedState, time, networkType, networkSubtype,
						networkType == ConnectivityManager.TYPE_WIFI ? getCurrentSsid(wifiManager) : null, networkType == ConnectivityManager.TYPE_WIFI ? getCurrentBssid(wifiManager)
								: null);
			}

		} else if (action.equals("android.intent.action.BOOT_COMPLETED") || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action)
				|| "android.intent.action.QUICKBOOT_POWERON".equals(action)) {
			recordTransition(preserveCallInfo, snapshot, time, UsageEvent.BOOT, dockMode, airplaneMode, screenState, callSnapshot,
					networkSnapRoaming, cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState,
					batteryStatusInt, plugged, DetailedState.DISCONNECTED, time, 0, 0, null, null);
		} else if (action.equals("android.intent.action.AIRPLANE_MODE")) {
			if (intent.getExtras().getBoolean("state")) {
				// Turned on
				recordTransition(preserveCallInfo, snapshot, time, UsageEvent.AIRPLANEON, dockMode, airplaneMode, screenState, callSnapshot,
						networkSnapRoaming, cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState,
						batteryStatusInt, plugged, DetailedState.DISCONNECTED, time, 0, 0, null, null);
			} else {
				// Turned off
				prefs.edit().putLong("aslamo", System.currentTimeMillis()).commit();
				recordTransition(preserveCallInfo, snapshot, time, UsageEvent.AIRPLANEOFF, dockMode, airplaneMode, screenState, callSnapshot,
						networkSnapRoaming, cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState,
						batteryStatusInt, plugged, DetailedState.DISCONNECTED, time, 0, 0, null, null);
				sendDailyReports(application, false, true);
			}
		} else if (action.equals("android.intent.action.ACTION_SHUTDOWN") || "com.htc.intent.action.QUICKBOOT_POWEROFF".equals(action)
				|| action.equals("android.intent.action.QUICKBOOT_POWEROFF") || "android.intent.action.REBOOT".equals(action)) {
			recordTransition(preserveCallInfo, snapshot, time, UsageEvent.POWEROFF, dockMode, airplaneMode, screenState, callSnapshot,
					networkSnapRoaming, cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState,
					batteryStatusInt, plugged, DetailedState.DISCONNECTED, time, 0, 0, null, null);
		}

		// Stop listening once event collection has been disabled
		if (running && "com.brilevex.NUS.ad".equals(intent.getAction())) {
			stopListeners();
			stopIfIdle(-1);
		}
	}

	private String getCurrentSsid(WifiManager wm) {
		String ssid = null;
		if (wm != null) {
			WifiInfo connectionInfo = wm.getConnectionInfo();
			if (connectionInfo != null) {
				ssid = WifiReceiver.stripQuotes(connectionInfo.getSSID());
			}
		}
		return ssid;
	}

	private String getCurrentBssid(WifiManager wm) {
		String bssid = null;
		if (wm != null) {
			WifiInfo connectionInfo = wm.getConnectionInfo();
			if (connectionInfo != null) {
				bssid = connectionInfo.getBSSID();
			}
		}
		return bssid;
	}

	/**
	 * Compare with the saved current state. If any salient differences, write
	 * to database. If salient and reportable to the server, also send a
	 * checkin.
	 */
	public void recordTransition(boolean callSnapshot, NetworkSnapshot snapshot, long tsInMillis, UsageEvent cause, int dockMode,
			int airplaneState, Boolean screenState, boolean hasCall, boolean networkSnapRoaming, int cellSnapSignalLevel, int wifiSnapState,
			int wifiSnapSignalLevel, boolean gpsProviderEnabled, int serviceState, int batteryStatus, int batteryPlugged,
			DetailedState detailedState, long lastEventTS, int message, int receiver, String connectedWifi, String aBoolean) {

		SharedPreferences prefs = getSharedPreferences("ntb-12", Context.MODE_PRIVATE);

		boolean poweredOff = prefs.getBoolean("com.brilevex.CURRENT_POWERED_OFF", false);
		String mccMnc = snapshot.mccMnc;
		String homeMccMNC = snapshot.homeMccMnc;
		String operatorName = snapshot.gsmNetworkName;
		int radio = snapshot.getRadioType();
		if (radio == TelephonyManager.PHONE_TYPE_NONE) {
			operatorName = snapshot.serviceName;
		}

		DetailedState localState = DetailedState.DISCONNECTED;

		if (detailedState != null) {

			// A positive airplane mode or a saved powered-off state forces STATE_POWER_OFF, and
			// localState stays DISCONNECTED. Both effects then clear the cell and connection
			// fields below.
			if (airplaneState > 0) {
				serviceState = ServiceState.STATE_POWER_OFF;
			} else if (poweredOff) {
				serviceState = ServiceState.STATE_POWER_OFF;
			} else {
				localState = DetailedState.valueOf(detailedState.name());
			}

		}

		if (localState == DetailedState.DISCONNECTED) {
			message = -1238435345;
			receiver = -1238435345;
			connectedWifi = null;
		}
		
		if (serviceState == ServiceState.STATE_POWER_OFF) {// Radio off: drop the cell data
			radio = -1238435345;
			mccMnc = null;
			homeMccMNC = null;
			operatorName = null;
			hasCall = false;
			networkSnapRoaming = false;
			cellSnapSignalLevel = 0;
		}

		// With no saved start, there is nothing to diff against. The first state is saved as a
		// baseline, and no transition, checkin or database row is produced.
		if (prefs.getLong("com.brilevex.CURRENT_NETWORK_STATE_START", 0) == 0) { // no history yet, only save the state
			saveCurrentState(snapshot, cause, dockMode, localState, false, airplaneState, lastEventTS, screenState, hasCall,
					networkSnapRoaming, cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState,
					batteryStatus, batteryPlugged, radio, 0, 0, null, null, mccMnc, homeMccMNC, operatorName);
		} else { // previous state exists: encode the changes as a mask

			long mask = computeTransitionMask(snapshot, cause, dockMode, screenState, hasCall, networkSnapRoaming, cellSnapSignalLevel,
					wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState, batteryStatus, batteryPlugged, localState, radio,
					message, receiver, connectedWifi, aBoolean, mccMnc, homeMccMNC);

			long eventsReport = mask & getReportMask(application);
			long eventsMask = mask & getEventMask(application);
			long eventsIntensive = mask & getIntensiveMask(application);
			long eventsPerformance = mask & getPerformanceMask(application);
			if (mask != 0) {
				UsageReceiver.recordDailyCount(application, "ntr.NUMBER_OF_TRANSITIONS");
				if (eventsReport != 0) {
					sendCheckin(tsInMillis, callSnapshot, snapshot, cause, mask, hasCall);
				}
				if (eventsPerformance != 0 || eventsIntensive != 0) {
					doPassiveProcessing(eventsIntensive != 0, eventsPerformance != 0);
				}
				// stop previous state and start the fresh one in db
				recordNetworkState(lastEventTS, cause, mask);
				// Set the new starting point
				switch (cause) {
				// After a power-off, the saved state is marked powered off and stores no network
				// type, subtype or wifi names. A later BOOT is then seen as leaving power-off (bit
				// 16) rather than as a plain boot (bit 25).
				case POWEROFF:
					saveCurrentState(snapshot, cause, dockMode, localState, true, airplaneState, lastEventTS, screenState, hasCall,
							networkSnapRoaming, cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState,
							batteryStatus, batteryPlugged, radio, 0, 0, null, null, mccMnc, homeMccMNC, operatorName);
					break;
				default:
					saveCurrentState(snapshot, cause, dockMode, localState, false, airplaneState, lastEventTS, screenState, hasCall,
							networkSnapRoaming, cellSnapSignalLevel, wifiSnapState, wifiSnapSignalLevel, gpsProviderEnabled, serviceState,
							batteryStatus, batteryPlugged, radio, message, receiver, connectedWifi, aBoolean, mccMnc, homeMccMNC,
							operatorName);
					break;
				}
				// 0x8000010 is bits 27 and 4, the precise call state and in-call changes. Once one
				// of them fires with no call active, the stashed call id, type and disconnect
				// details are cleared, so the next call gets a fresh id.
				if ((0x8000010L & mask) > 0 && !hasCall) {
					prefs.edit().remove("brilevex.CCI_NUS").remove("brilevex.CCT_NUS").remove("brilevex.CCDC_NUS").remove("brilevex.CCPDC_NUS").commit();
					callDisconnectCode = Integer.MIN_VALUE;// Reset disconnect code to mark start of a new call
					callDisconnectMessage = null;
				}
			}
		}

	}

	private void doPassiveProcessing(boolean eventsIntensive, boolean eventsPerformance) {
		Location lastLocation = LocationHelper.getLastLocation(this);
		// A scan needs an unrestricted battery policy and either the scan component with auto scan
		// allowed or Listener3 with auto perf allowed. With no last known location, no scan is
		// made.
		boolean canScan = !BatteryPolicy.isRestricted(application)
				&& (ListenerForScans.isComponentEnabled(this) && application.getSharedPrefs().getBoolean("allow_auto_scan_on_tx_rep",
						application.getConfigurationDefaults().allowAutoScanOnTxRep()) || Listener3.isComponentEnabled(this)
						&& application.getSharedPrefs().getBoolean("allow_auto_perf_on_tx_rep", application.getConfigurationDefaults().allowAutoPerfOnTxRep()));
		if (lastLocation == null) {
			canScan = false;
		} else if (canScan) {
			ListenerForScans.onLocationEvent(application, lastLocation, eventsIntensive, eventsPerformance);
		}

		// The next wake is reset whenever the scan component is off or a scan was started.
		if (!ListenerForScans.isComponentEnabled(this) || canScan) {
			WakeManager.resetNextWake("doPassiveProcessingIfShould", application, false, false, false);
		}
	}

	private void sendCheckin(long tsInMillis, boolean poweredOff, NetworkSnapshot snapshot, UsageEvent cause, long mask, boolean hasCall) {
		// Only reportable bits are passed on. The checkin type is the call type, if any, then "|"
		// and the report mask in decimal, for example "MO|8388608".
		mask = mask & getReportMask(application);
		if (mask != 0) {
			Intent mIntent = new Intent();
			mIntent.putExtra("pst", UsageReceiver.getYesterdayCount(application, "ntr.NUMBER_OF_RECEIVES"));
			mIntent.putExtra("not", UsageReceiver.getYesterdayCount(application, "ntr.NUMBER_OF_TRANSITIONS"));
			mIntent.putExtra("nor", UsageReceiver.getYesterdayCount(application, "ntr.NUMBER_OF_REPORTS"));
			// the call id, the call direction and the disconnect details are stashed in the prefs
			SharedPreferences prefs = getSharedPreferences("ntb-12", Context.MODE_PRIVATE);
			// A stashed call id is attached only while CCI_NUS is set. With no call active, the
			// stored disconnect causes are merged into the call state, and tm_dc and tm_dm are
			// added when a disconnect code was read.
			if (prefs.getLong("brilevex.CCI_NUS", -1) != -1) {
				mIntent.putExtra("callid", prefs.getLong("brilevex.CCI_NUS", 0));
				// Last details about in call states
				if (snapshot.calls == 0 && snapshot.callState != null) {
					snapshot.callState = new PreciseCallState(
							((PreciseCallState) snapshot.callState).getRingingCallState(),
							((PreciseCallState) snapshot.callState).getForegroundCallState(),
							((PreciseCallState) snapshot.callState).getBackgroundCallState(),
							prefs.getInt("brilevex.CCDC_NUS", -1),
							prefs.getInt("brilevex.CCPDC_NUS", -1));
				}
				if (snapshot.calls == 0 && callDisconnectCode != Integer.MIN_VALUE) {
					mIntent.putExtra("tm_dc", callDisconnectCode);
					mIntent.putExtra("tm_dm", callDisconnectMessage);
				}
			}
			snapshot.fillIntent(application, mIntent);
			mIntent.putExtra("swii", poweredOff);

			// The location flags are set when the reported bits overlap the GPS or network
			// location event masks.
			long gps = mask & application.getSharedPrefs().getLong("events_gpsloc_mask", 0);
			long network = mask & application.getSharedPrefs().getLong("events_netloc_mask", 0);
			String callType = prefs.getString("brilevex.CCT_NUS", null);
			String mCheckinType;
			if (callType != null) {
				mIntent.putExtra("cci", "MT".equals(callType));
				mCheckinType = callType + String.format("|%s", getReportMask(application));
			} else {
				mCheckinType = String.format("|%s", getReportMask(application));
			}
			CheckinHelper.reportMetric(application, gps != 0, network != 0, tsInMillis, cause, mask, true,
					mIntent.getExtras(), mCheckinType);
			UsageReceiver.recordDailyCount(application, "ntr.NUMBER_OF_REPORTS");
		}
	}

	private void saveCurrentState(NetworkSnapshot snapshot, UsageEvent cause, int dockMode, DetailedState localState,
			boolean poweredOff, int airplaneMode, long tsInMillis, Boolean screenState,
			boolean callSnapshot, boolean networkSnapRoaming, int networkSnapSignalLevel, int wifiSnapState, int wifiSnapSignalLevel,
			boolean gpsProviderEnabled, int serviceState, int batteryStatus, int batteryPlugged, int radio, int message, int receiver,
			String connectedWifi, String aBoolean, String mccMnc, String homeMccMnc, String operatorName) {

		SharedPreferences prefs = getSharedPreferences("ntb-12", Context.MODE_PRIVATE);

		Editor editor = prefs.edit();

		// Saving the event mask here is what RESYNC_WITH_CONFIG compares against to decide whether
		// to record CONFIG_CHANGE.
		editor.putLong("com.brilevex.nus.TM", getEventMask(application));

		// current ntr-state
		editor.putString("com.brilevex.CURRENT_NETWORK_STATE", localState == null ? null : localState.name());

		editor.putLong("com.brilevex.CURRENT_NETWORK_STATE_START", tsInMillis);

		// cause of the current state
		editor.putString("com.brilevex.CURRENT_NETWORK_STATE_ENTRYCAUSE_START", cause.name());

		editor.putInt("com.brilevex.CURRENT_RADIO", radio);
		editor.putInt("com.brilevex.CURRENT_NETWORK_STATE_TYPE", message);
		editor.putInt("com.brilevex.CURRENT_NETWORK_STATE_SUBTYPE", receiver);
		editor.putString("com.brilevex.CURRENT_NETWORK_STATE_wifiSSID", connectedWifi);
		editor.putString("com.brilevex.CURRENT_NETWORK_STATE_wifiBSSID", aBoolean);
		editor.putString("com.brilevex.CURRENT_NETWORK_STATE_OPERATOR_NAME", operatorName);
		editor.putString("com.brilevex.CURRENT_NETWORK_STATE_MCCMNC", mccMnc);
		editor.putString("com.brilevex.CURRENT_NETWORK_STATE_SIM_MCCMNC", homeMccMnc);
		if (screenState == null) {
			editor.remove("com.brilevex.CURRENT_SCREEN_STATE");
		} else {
			editor.putBoolean("com.brilevex.CURRENT_SCREEN_STATE", screenState);
		}
		editor.putBoolean("com.brilevex.CURRENT_NETWORK_STATE_IS_INCALL", callSnapshot);
		// The cell keys are removed first, so a snapshot without a cell location, or of another
		// phone type, leaves none set. A stale cell from the previous state could otherwise be
		// compared.
		editor.remove("com.brilevex.CURRENT_CELL_LOCATION_CDMA");
		editor.remove("com.brilevex.CURRENT_CELL_LOCATION_GSM_CID");
		editor.remove("com.brilevex.CURRENT_CELL_LOCATION_UMTS_PSC");
		if (snapshot.getCellLocation() != null) {
			if (snapshot.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
				editor.putString("com.brilevex.CURRENT_CELL_LOCATION_CDMA", String.valueOf(snapshot.getCellLocation()));
			} else if (snapshot.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
				editor.putString("com.brilevex.CURRENT_CELL_LOCATION_GSM_CID", formatGsmCid(snapshot.getCellLocation()));
				editor.putString("com.brilevex.CURRENT_CELL_LOCATION_UMTS_PSC", formatGsmPsc(snapshot.getCellLocation()));
			}
		}
		if (snapshot.getPrimaryCell() == null) {
			editor.remove("com.brilevex.CURRENT_CELL_INFOS");
		} else {
			editor.putString("com.brilevex.CURRENT_CELL_INFOS", CellInfoUtil.formatCells(Collections.singletonList(snapshot.getPrimaryCell())));
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			editor.putString("com.brilevex.DETAILED_CALL_STATE", PreciseCallStateUtil.serialize((PreciseCallState) snapshot.callState));
			editor.putString("com.brilevex.DETAILED_DATA_CONNECTION_STATE",
					DataConnectionStateUtil.serialize((PreciseDataConnectionState) snapshot.dataState));
		}

		editor.putBoolean("com.brilevex.CURRENT_NETWORK_STATE_IS_ROAMING", networkSnapRoaming);
		editor.putInt("com.brilevex.CURRENT_NETWORK_STATE_SIM_STATE", networkSnapSignalLevel);
		editor.putInt("com.brilevex.CURRENT_WIFI_STATE", wifiSnapState);
		editor.putInt("com.brilevex.CURRENT_WIFI_AP_STATE", wifiSnapSignalLevel);
		editor.putBoolean("com.brilevex.CURRENT_GPS_ENABLED", gpsProviderEnabled);
		editor.putInt("com.brilevex.CURRENT_TELEPHONY_STATE", serviceState);
		editor.putInt("com.brilevex.CURRENT_BATTERY_STATUS", batteryStatus);
		editor.putInt("com.brilevex.CURRENT_BATTERY_PLUGGED", batteryPlugged);
		editor.putBoolean("com.brilevex.CURRENT_POWERED_OFF", poweredOff);
		editor.putInt("com.brilevex.CURRENT_AIRPLANE_MODE", airplaneMode);
		editor.putInt("com.brilevex.CURRENT_DOCK_STATE", dockMode);
		editor.commit();
	}

	/**
	 * Determine which tracked properties changed since the saved state, as a
	 * bit mask of transitions.
	 */
	private long computeTransitionMask(NetworkSnapshot snapshot, UsageEvent cause, int dockMode, Boolean screenState,
			boolean hasCall, boolean networkSnapRoaming, int networkSnapSignalLevel, int wifiSnapState, int wifiSnapSignalLevel,
			boolean gpsProviderEnabled, int serviceState, int batteryStatus, int batteryPlugged, DetailedState localState,
			int radioType, int message, int receiver, String connectedWifi, String aBoolean, String mccMnc, String homeMccMnc) {
		// A property is compared if any of the four masks asks for it. A bit set here can still
		// produce no checkin when the report mask lacks it.
		long monitoringMask = getEventMask(application) | getReportMask(application) | getIntensiveMask(application)
				| getPerformanceMask(application);
		long mask = 0;

		// Check Monitoring started/stopped
		if (cause == UsageEvent.CONFIG_CHANGE) {
			mask = 0x200000L;
		} else if (checkEvent(monitoringMask, 22) && (cause == UsageEvent.DISABLED || cause == UsageEvent.ENABLED)) {
			mask = 0x400000L;
		} else {

			SharedPreferences prefs = getSharedPreferences("ntb-12", Context.MODE_PRIVATE);
			long lastEventTS = prefs.getLong("com.brilevex.CURRENT_NETWORK_STATE_START", 0);

			// first time we save the state
			if (lastEventTS == 0) {
				mask = 0;
			} else {

				boolean poweredOff = prefs.getBoolean("com.brilevex.CURRENT_POWERED_OFF", false);

				int dockState = prefs.getInt("com.brilevex.CURRENT_DOCK_STATE", dockMode);
				int lastAirplane = prefs.getInt("com.brilevex.CURRENT_AIRPLANE_MODE", -1238435345);
				boolean airplaneOn = false;
				if (lastAirplane != -1238435345 && lastAirplane > 0) {
					airplaneOn = true;
				}

				String lastCDMACellLocation = prefs.getString("com.brilevex.CURRENT_CELL_LOCATION_CDMA", null);
				String lastGSMCellLocation = prefs.getString("com.brilevex.CURRENT_CELL_LOCATION_GSM_CID", null);
				String lastUMTSCellLocation = prefs.getString("com.brilevex.CURRENT_CELL_LOCATION_UMTS_PSC", null);
				String lastAboveMCellInfos = prefs.getString("com.brilevex.CURRENT_CELL_INFOS", null);

				// While the saved state is powered off, uploadable causes produce no bits. While
				// the saved airplane mode is positive, network-change causes produce none. In both
				// cases the state is still saved by recordTransition.
				if (poweredOff && cause.isUploadable) {
					mask = 0;
				} else if (airplaneOn && cause.isNetworkChange) {
					mask = 0;
				} else {

					// Each checkEvent id N is paired with bit 1 << N in the mask. For example, 24
					// goes with 0x1000000 and 23 with 0x800000. Keep the id and the constant in
					// step when adding a property.
					if (cause == UsageEvent.NOW && checkEvent(monitoringMask, 24)) {
						mask |= 0x1000000L;
					}

					String currentCellInfos = null;
					if (snapshot.getPrimaryCell() != null) {
						currentCellInfos = (CellInfoUtil.formatCells(Collections.singletonList(snapshot.getPrimaryCell())));
					}
					String cdmaCell = null, gsmCell = null, umtsCell = null;
					if (snapshot.getCellLocation() != null) {
						if (snapshot.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
							cdmaCell = String.valueOf(snapshot.getCellLocation());
						} else if (snapshot.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
							gsmCell = formatGsmCid(snapshot.getCellLocation());
							umtsCell = formatGsmPsc(snapshot.getCellLocation());
						}
					}
					// GSM: the CID must change, and the PSC must change too
					// unless both PSCs are unset (ending in ,0 or ,-1)
					if (checkEvent(monitoringMask, 23)
							&& (snapshot.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && !valuesEqual(lastCDMACellLocation, cdmaCell)
									|| snapshot.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM && !valuesEqual(lastGSMCellLocation, gsmCell)
									&& (!valuesEqual(lastUMTSCellLocation, umtsCell) || ((lastUMTSCellLocation != null) && (lastUMTSCellLocation
											.endsWith(",0") || lastUMTSCellLocation.endsWith(",-1")) && (umtsCell != null && (umtsCell
											.endsWith(",0") || umtsCell.endsWith(",-1")))))
									|| !valuesEqual(lastAboveMCellInfos, currentCellInfos))) {
						mask |= 0x800000L;
					}

					if (checkEvent(monitoringMask, 16)
							&& (cause == UsageEvent.POWEROFF && !poweredOff || cause == UsageEvent.BOOT && poweredOff)) {
						mask |= 0x10000L;
					}
					if (checkEvent(monitoringMask, 25) && cause == UsageEvent.BOOT && !poweredOff) {
						mask |= 0x2000000L;
					}
					if (checkEvent(monitoringMask, 15)
							&& (cause == UsageEvent.AIRPLANEON && !airplaneOn || cause == UsageEvent.AIRPLANEOFF && airplaneOn)) {
						mask |= 0x8000L;
					}
					if (checkEvent(monitoringMask, 29) && dockState != dockMode) {
						mask |= 0x20000000L;
					}

					Boolean lastScreenState = (!prefs.contains("com.brilevex.CURRENT_SCREEN_STATE")) ? null : prefs.getBoolean(
							"com.brilevex.CURRENT_SCREEN_STATE", false);
					if (checkEvent(monitoringMask, 14) && !valuesEqual(screenState, lastScreenState)) {
						mask |= 0x4000L;
					}

					boolean lastNetworkSnapRoaming = prefs.getBoolean("com.brilevex.CURRENT_NETWORK_STATE_IS_ROAMING", false);
					int lastNetworkSnapState = prefs.getInt("com.brilevex.CURRENT_NETWORK_STATE_SIM_STATE", 0);
					// These defaults must match the ones in loadCurrentRecord: 4 for wifi state,
					// -1 for wifi AP state, 0 for SIM state. Otherwise a missing key reads
					// differently in the comparison and in the stored record.
					int lastWifiState = prefs.getInt("com.brilevex.CURRENT_WIFI_STATE", 4);
					int lastWifiSignalLevel = prefs.getInt("com.brilevex.CURRENT_WIFI_AP_STATE", -1);
					// This default is the current value, so a missing key never counts as a GPS
					// change. The dock state default above works the same way.
					boolean lastGpsProviderEnabled = prefs.getBoolean("com.brilevex.CURRENT_GPS_ENABLED", gpsProviderEnabled);
					int lastServiceState = prefs.getInt("com.brilevex.CURRENT_TELEPHONY_STATE", NetworkUsageService.serviceState);
					int lastBatteryStatus = prefs.getInt("com.brilevex.CURRENT_BATTERY_STATUS", -1238435345);
					int lastBatteryPlugged = prefs.getInt("com.brilevex.CURRENT_BATTERY_PLUGGED", -1238435345);
					boolean lastHasCall = prefs.getBoolean("com.brilevex.CURRENT_NETWORK_STATE_IS_INCALL", false);
					int lastRadio = prefs.getInt("com.brilevex.CURRENT_RADIO", 0);
					String lastCoverageCategory = CommonCONST.getCoverageLabel(lastRadio);

					PreciseCallState lastDetailedCallState = PreciseCallStateUtil.parse(prefs.getString("com.brilevex.DETAILED_CALL_STATE",
							null));
					PreciseDataConnectionState lastDetailedDataState = DataConnectionStateUtil.parse(prefs.getString(
							"com.brilevex.DETAILED_DATA_CONNECTION_STATE", null));
					String currentCoverageCategory = CommonCONST.getCoverageLabel(radioType);
					int lastMessage = prefs.getInt("com.brilevex.CURRENT_NETWORK_STATE_TYPE", -1238435345);
					int lastReceiver = prefs.getInt("com.brilevex.CURRENT_NETWORK_STATE_SUBTYPE", -1238435345);
					String lastWifiSSID = CommonCONST.getCoverageLabel(lastReceiver);
					String currentSubTypeName = CommonCONST.getCoverageLabel(receiver);
					String lastwifiSSID = prefs.getString("com.brilevex.CURRENT_NETWORK_STATE_wifiSSID", null);
					String lastwifiBSSID = prefs.getString("com.brilevex.CURRENT_NETWORK_STATE_wifiBSSID", null);
					String stored = prefs.getString("com.brilevex.CURRENT_NETWORK_STATE", null);
					DetailedState lastNetworkDetailedState = stored == null ? null : DetailedState.valueOf(stored);

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						if (checkEvent(monitoringMask, 28)
								&& DataConnectionStateUtil.isDifferent(lastDetailedDataState, (PreciseDataConnectionState) snapshot.dataState)) {
							mask |= 0x10000000L;
						}
						if (checkEvent(monitoringMask, 27)
								&& PreciseCallStateUtil.isDifferent(lastDetailedCallState, (PreciseCallState) snapshot.callState)) {
							mask |= 0x8000000L;
						}
					}

					if (checkEvent(monitoringMask, 4) && lastHasCall != hasCall) {
						mask |= 0x10L;
					}
					// 0x1b covers bits 0, 1, 3 and 4, the last being the in-call bit set just
					// above. A call id is stashed only once per call, while CCI_NUS is still -1.
					// This happens here, before recordTransition calls sendCheckin, so the checkin
					// for the event that starts the call already carries the id.
					if ((mask & 0x1bL) > 0 && hasCall) {
						boolean setCallSyncData = (prefs.getLong("brilevex.CCI_NUS", -1) == -1);
						if (setCallSyncData) {
							long initTimestamp = System.currentTimeMillis();
							// A positive stoppedAt is used as the call id in place of the current
							// time.
							if (application.stoppedAt > 0) {
								initTimestamp = application.stoppedAt;
							}
							String callType = null;
							// A direction is recorded only when the saved state had no call.
							// snapshot.calls of 1 gives "MT" and 2 gives "MO"; any other value
							// leaves CCT_NUS unset.
							if (!lastHasCall) {
								// call has started
								if (snapshot.calls == 1) {
									callType = "MT";
								} else if (snapshot.calls == 2) {
									callType = "MO";
								}
							}
							// stash a timestamp as the call id
							Editor mEditor = prefs.edit();
							mEditor.putLong("brilevex.CCI_NUS", initTimestamp);
							if (callType != null) {
								mEditor.putString("brilevex.CCT_NUS", callType);
							}
							mEditor.commit();
						}
					}
					if (checkEvent(monitoringMask, 12) && lastNetworkSnapRoaming != networkSnapRoaming) {
						mask |= 0x1000L;
					}
					if (checkEvent(monitoringMask, 13) && lastNetworkSnapState != networkSnapSignalLevel) {
						mask |= 0x2000L;
					}
					if (checkEvent(monitoringMask, 17)
							&& (lastWifiState != wifiSnapState || lastWifiSignalLevel != wifiSnapSignalLevel)) {
						mask |= 0x20000L;
					}
					if (checkEvent(monitoringMask, 26) && lastGpsProviderEnabled != gpsProviderEnabled) {
						mask |= 0x4000000L;
					}
					if (checkEvent(monitoringMask, 18) && lastServiceState != serviceState) {
						mask |= 0x40000L;
					}
					if (checkEvent(monitoringMask, 19) && lastBatteryStatus != batteryStatus) {
						mask |= 0x80000L;
					}
					if (checkEvent(monitoringMask, 20) && lastBatteryPlugged != batteryPlugged) {
						mask |= 0x100000L;
					}
					if (checkEvent(monitoringMask, 3)
							&& !valuesEqual(lastCoverageCategory, currentCoverageCategory)) {
						mask |= 8L;
					}
					if (checkEvent(monitoringMask, 2) && radioType != lastRadio) {
						mask |= 4L;
					}
					if (checkEvent(monitoringMask, 5) && message != lastMessage) {
						mask |= 0x20L;
					}
					if (checkEvent(monitoringMask, 7)
							&& !valuesEqual(lastWifiSSID, currentSubTypeName)) {
						mask |= 0x80L;
					}
					if (checkEvent(monitoringMask, 6) && receiver != lastReceiver) {
						mask |= 0x40L;
					}
					if (checkEvent(monitoringMask, 8) && message == ConnectivityManager.TYPE_WIFI
							&& !valuesEqual(connectedWifi, lastwifiSSID)) {
						mask |= 0x100L;
					}
					if (checkEvent(monitoringMask, 30) && message == ConnectivityManager.TYPE_WIFI
							&& !valuesEqual(aBoolean, lastwifiBSSID)) {
						mask |= 0x40000000L;
					}
					if (checkEvent(monitoringMask, 1) && lastNetworkDetailedState != localState) {
						mask |= 2L;
					}
					String lastmccmnc = prefs.getString("com.brilevex.CURRENT_NETWORK_STATE_MCCMNC", null);
					String lastSimMccmnc = prefs.getString("com.brilevex.CURRENT_NETWORK_STATE_SIM_MCCMNC", null);
					if (checkEvent(monitoringMask, 9) && !valuesEqual(lastmccmnc, mccMnc)) {
						mask |= 0x200L;
					}
					if (checkEvent(monitoringMask, 10) && !valuesEqual(lastSimMccmnc, homeMccMnc)) {
						mask |= 0x400L;
						// Remember the last SIM MCC/MNC
						if (homeMccMnc != null && !"".equals(homeMccMnc)) {
							application.getSharedPrefs().edit().putString("lkhm", homeMccMnc).commit();
						}
					}
				}
			}

		}

		return mask;
	}

	public static long getEventMask(BrilevexApplication app) {
		return app.getSharedPrefs().getLong("events_mask", app.getConfigurationDefaults().eventsMask());
	}

	/**
	 * True only when every bit of the given mask is enabled. A mask of 0 is always true.
	 */
	public static boolean isEventEnabled(BrilevexApplication app, long mask) {
		return (getEventMask(app) & mask) == mask;
	}

	public static long getReportMask(BrilevexApplication app) {
		return app.getSharedPrefs().getLong("events_report", app.getConfigurationDefaults().eventsReport());
	}

	/**
	 * Returns 0 when auto perf is not allowed, so no passive performance processing can trigger.
	 * getIntensiveMask does the same for auto scan.
	 */
	public static long getPerformanceMask(BrilevexApplication app) {
		return app.getSharedPrefs().getBoolean("allow_auto_perf_on_tx_rep",
				app.getConfigurationDefaults().allowAutoPerfOnTxRep()) ? app.getSharedPrefs().getLong(
				"events_mask_performance_passive", app.getConfigurationDefaults().eventsMaskPerformancePassive()) : 0;
	}

	public static long getIntensiveMask(BrilevexApplication app) {
		return app.getSharedPrefs().getBoolean("allow_auto_scan_on_tx_rep",
				app.getConfigurationDefaults().allowAutoScanOnTxRep()) ? app.getSharedPrefs().getLong(
				"events_mask_intensive_passive", app.getConfigurationDefaults().eventsMaskIntensivePassive()) : 0;
	}

	/**
	 * Null and the empty string count as equal.
	 */
	public static boolean valuesEqual(Object o1, Object o2) {
		if (!"null".equals(o1) && "null".equals(o2)) {
		}
		if (o1 == null && o2 != null)
			return ("".equals(o2));
		else if (o1 != null && o2 == null)
			return ("".equals(o1));
		else if (o1 == null)
			return true;
		return o1.equals(o2);
	}

	private CoverageRecord recordNetworkState(long lastEventTS, UsageEvent cause, long mask) {
		// Flushing first moves CURRENT_NETWORK_STATE_START to the most recent midnight. The record
		// built next therefore covers only today's part of the state, and earlier days are already
		// stored as SPLIT segments.
		flushDailyRecords(application, mask);
		getSharedPreferences("ntb-12", Context.MODE_PRIVATE);

		CoverageRecord prev = loadCurrentRecord(application, lastEventTS, cause);

		HistoryDatabase db = new HistoryDatabase(this);
		db.insertState(prev, mask);
		db.close();
		return prev;
	}

	/**
	 * @param application
	 * @param tsInMillis
	 *            end of the record
	 * @param cause
	 * @return the saved current state as a record, or null if none is saved
	 */
	public static CoverageRecord loadCurrentRecord(BrilevexApplication application, long tsInMillis, UsageEvent cause) {
		SharedPreferences prefs = application.getSharedPreferences("ntb-12", Context.MODE_PRIVATE);

		long tsInPrefsInMillis = prefs.getLong("com.brilevex.CURRENT_NETWORK_STATE_START", 0);

		if (tsInPrefsInMillis == 0) { // no saved start yet
			return null;
		}

		String currentState = prefs.getString("com.brilevex.CURRENT_NETWORK_STATE", null);

		// record id is the start day as yyyyMMdd
		Time timeAtPSTPb = new Time();
		timeAtPSTPb.set(tsInPrefsInMillis);
		// The record id is the start's local date as an eight-digit year-month-day number, based
		// on the default time zone.
		int recordid = Integer.parseInt(timeAtPSTPb.format("%Y%m%d"));

		return new CoverageRecord(0L, getEventMask(application), recordid, tsInPrefsInMillis, tsInMillis,
				UsageEvent.valueOf(prefs.getString("com.brilevex.CURRENT_NETWORK_STATE_ENTRYCAUSE_START", null)), cause, currentState == null ? null
						: DetailedState.valueOf(currentState), prefs.getBoolean("com.brilevex.CURRENT_POWERED_OFF", false), prefs.getInt(
						"com.brilevex.CURRENT_AIRPLANE_MODE", -1238435345), prefs.getInt("com.brilevex.CURRENT_RADIO", -1238435345),
				prefs.getInt("com.brilevex.CURRENT_NETWORK_STATE_TYPE", -1238435345), prefs.getInt(
						"com.brilevex.CURRENT_NETWORK_STATE_SUBTYPE", -1238435345), prefs.getString(
						"com.brilevex.CURRENT_NETWORK_STATE_wifiSSID", null), prefs.getString(
						"com.brilevex.CURRENT_NETWORK_STATE_wifiBSSID", null), prefs.getString(
						"com.brilevex.CURRENT_NETWORK_STATE_SIM_MCCMNC", null), prefs.getString(
						"com.brilevex.CURRENT_NETWORK_STATE_MCCMNC", null), prefs.getString(
						"com.brilevex.CURRENT_NETWORK_STATE_OPERATOR_NAME", null), prefs.getBoolean("com.brilevex.CURRENT_SCREEN_STATE",
						false), prefs.getBoolean("com.brilevex.CURRENT_NETWORK_STATE_IS_INCALL", false), prefs.getBoolean(
						"com.brilevex.CURRENT_NETWORK_STATE_IS_ROAMING", false), prefs.getInt(
						"com.brilevex.CURRENT_NETWORK_STATE_SIM_STATE", 0), prefs.getInt("com.brilevex.CURRENT_WIFI_STATE",
						4), prefs.getInt("com.brilevex.CURRENT_WIFI_AP_STATE", -1),
				prefs.getBoolean("com.brilevex.CURRENT_GPS_ENABLED", false),
				prefs.getInt("com.brilevex.CURRENT_TELEPHONY_STATE", serviceState), prefs.getInt(
						"com.brilevex.CURRENT_BATTERY_STATUS", -1238435345), prefs.getInt(
						"com.brilevex.CURRENT_BATTERY_PLUGGED", -1238435345));
	}

	/**
	 * Split the current state at each midnight passed since its start and
	 * store every complete day segment in the db.
	 */
	public static void flushDailyRecords(BrilevexApplication application, long mask) {
		long currentTimeInMillis = System.currentTimeMillis();

		SharedPreferences prefs = application.getSharedPreferences("ntb-12", Context.MODE_PRIVATE);

		long tsInMillis = prefs.getLong("com.brilevex.CURRENT_NETWORK_STATE_START", 0);

		if (tsInMillis == 0) { // no saved start yet
			return;
		}

		Calendar lastStartCal = Calendar.getInstance();
		lastStartCal.setTimeInMillis(tsInMillis);

		Calendar nowCal = Calendar.getInstance();
		nowCal.setTimeInMillis(currentTimeInMillis);

		// A start later than the clock, for example after the clock was set back, is left
		// untouched rather than split.
		if (nowCal.before(lastStartCal)) { // start lies in the future
			return;
		}

		long deltaInMillis = nowCal.getTimeInMillis() - lastStartCal.getTimeInMillis();
		// Counts whole 24-hour spans and is used only for the 30-day cutoff. The midnight count
		// below uses calendar days instead, so the two can differ by one.
		long deltaDays = deltaInMillis / (1000 * 60 * 60 * 24);

		// Past 30 whole days, for example at 31, splitting would cost too many inserts. The
		// history is dropped instead, and LSET is removed so the next daily report starts from 0.
		if (deltaDays > 30) {
			// too old: clear the db
			HistoryDatabase db = new HistoryDatabase(application);
			db.deleteStatesBefore(System.currentTimeMillis());
			db.close();
			application.getSharedPrefs().edit().remove("com.brilevex.LSET").commit();
			return;
		}

		// count the midnights crossed since the start
		int crossedDailyBoundaries = 0;
		{
			Calendar copy = (Calendar) lastStartCal.clone();
			while (true) {
				if (isSameDay(copy, nowCal)) {
					break;
				}
				copy.add(Calendar.DAY_OF_MONTH, 1);
				crossedDailyBoundaries++;
			}
		}

		if (crossedDailyBoundaries == 0) {
			return;
		}

		long newTime = 0;
		// Each pass stores one whole local day. The first segment starts at the real start time
		// and every later one starts at a midnight. In the example with 2 crossings, the stored
		// spans are start→midnight and midnight→midnight, and newTime ends as today's midnight.
		// Calendar.add handles 23- and 25-hour days.
		for (int i = 0; i <= crossedDailyBoundaries - 1; i++) {
			long localFirst = 0;
			if (i == 0) {
				localFirst = tsInMillis;
			} else {
				Calendar noon = (Calendar) lastStartCal.clone();
				noon.add(Calendar.DAY_OF_MONTH, i);
				noon.set(Calendar.HOUR_OF_DAY, 0);
				noon.set(Calendar.MINUTE, 0);
				noon.set(Calendar.SECOND, 0);
				noon.set(Calendar.MILLISECOND, 0);
				localFirst = noon.getTimeInMillis();
			}
			Calendar nextDay = (Calendar) lastStartCal.clone();
			nextDay.add(Calendar.DAY_OF_MONTH, i + 1);
			nextDay.set(Calendar.HOUR_OF_DAY, 0);
			nextDay.set(Calendar.MINUTE, 0);
			nextDay.set(Calendar.SECOND, 0);
			nextDay.set(Calendar.MILLISECOND, 0);
			newTime = nextDay.getTimeInMillis();

			// Every segment reuses the single saved state and only its start and end times are
			// replaced. This is right because the state did not change during the split span.
			CoverageRecord prev = loadCurrentRecord(application, localFirst, UsageEvent.SPLIT);
			if (prev != null) {
				prev.start = localFirst;
				prev.end = newTime;

				HistoryDatabase db = new HistoryDatabase(application);
				db.insertState(prev, mask);
				db.close();
			}
		}

		// persist the new segment start time.
		{
			Editor editor = prefs.edit();
			editor.putLong("com.brilevex.CURRENT_NETWORK_STATE_START", newTime);
			editor.commit();
		}
	}

	private static boolean isSameDay(Calendar d1, final Calendar d2) {
		boolean equalDay = ((d1.get(Calendar.YEAR) == d2.get(Calendar.YEAR))
				&& (d1.get(Calendar.MONTH) == d2.get(Calendar.MONTH)) && (d1.get(Calendar.DATE) == d2.get(Calendar.DATE)));
		return equalDay;
	}

	private void sendDailyReports(BrilevexApplication c, boolean todayToo, boolean modifyPrefs) {
		flushDailyRecords(c, 1);
		if (!CommonCONST.isFullCollectionAllowed(c)) {
			return;
		}

		long lastReportedTs = c.getSharedPrefs().getLong("com.brilevex.LSET", 0);

		Calendar end = Calendar.getInstance();
		end.set(Calendar.MILLISECOND, 0);
		end.set(Calendar.SECOND, 0);
		end.set(Calendar.MINUTE, 0);
		end.set(Calendar.HOUR_OF_DAY, 0);

		long endMillis = end.getTimeInMillis();
		// LSET later than today's midnight means this day has already been reported.
		if (endMillis < lastReportedTs) {
			return; // already reported past today
		}

		// This is the zone offset in milliseconds at today's midnight; UTC+2 gives 7200000. It is
		// sent as "tzo" with every daily record.
		int local = end.getTimeZone().getOffset(end.getTimeInMillis());

		// When today's midnight is already reported and todayToo is set, the query start moves
		// back one day. Yesterday's usage is then queried again, while LSET stays at today's
		// midnight.
		if (lastReportedTs == endMillis) {
			if (todayToo) {
				end.add(Calendar.DAY_OF_MONTH, -1);
				lastReportedTs = end.getTimeInMillis();
			} else {
				return;
			}
		}

		Location networkLocation = PhilippeLocationManager.getLastKnownNetworkLocation(c);

		HistoryDatabase db = new HistoryDatabase(c);
		// With no LSET, lastReportedTs is 0 and the query starts at the epoch.
		List<DailyRecord> stats = db.queryDailyUsage(c, lastReportedTs, endMillis, getEventMask(c));

		long lastMonCfg = c.getSharedPrefs().getLong("com.brilevex.LTMC", 0);

		long tst = 0;
		for (DailyRecord rec : stats) {
			tst += rec.duration;

			Intent mIntent = NetworkMessagingService.buildSendIntent(c, System.currentTimeMillis(), 33);
			mIntent.putExtra("ltmt", lastMonCfg).putExtra("pst", UsageReceiver.getYesterdayCount(c, "ntr.NUMBER_OF_RECEIVES"))
					.putExtra("not", UsageReceiver.getYesterdayCount(c, "ntr.NUMBER_OF_TRANSITIONS"))
					.putExtra("nor", UsageReceiver.getYesterdayCount(c, "ntr.NUMBER_OF_REPORTS"))
					.putExtra("tzo", local).putExtra("ud", rec.day).putExtra("udu", rec.duration)
					.putExtra("am", rec.coverage.airplaneMode).putExtra("bps", rec.coverage.batteryPlugged)
					.putExtra("bss", rec.coverage.batteryStatus).putExtra("calls", rec.coverage.inCall).putExtra("roam", rec.coverage.isRoaming)
					.putExtra("mccmnc", rec.coverage.mccmnc)
					.putExtra("ns", String.valueOf(rec.coverage.detailedState)).putExtra("nst", rec.coverage.networkSubtype)
					.putExtra("nt", rec.coverage.networkType)
					.putExtra("gNN", rec.coverage.operatorName).putExtra("po", rec.coverage.poweredOff).putExtra("radio", rec.coverage.radio)
					.putExtra("screen", rec.coverage.screenOn)
					.putExtra("hmccmnc", rec.coverage.simMccmnc).putExtra("css", rec.coverage.simState).putExtra("servs", rec.coverage.telephonyState)
					.putExtra("w_ssid", rec.coverage.ssid).putExtra("w_bssid", rec.coverage.bssid).putExtra("w_s", rec.coverage.wifiState);

			LocationHelper.putLocationExtras(networkLocation, mIntent);
			// With modifyPrefs false, nothing is sent and LSET is left alone, so the same range
			// can be queried again.
			if (modifyPrefs) {
				c.startService(mIntent);
			}
		}

		long delta = endMillis - lastReportedTs;

		db.queryTotalDuration(lastReportedTs, endMillis);

		// set the last reported timestamp so we don't duplicate
		// information
		if (modifyPrefs) {
			// Advancing LSET to today's midnight keeps the next run from resending the same days.
			c.getSharedPrefs().edit().putLong("com.brilevex.LSET", endMillis).commit();
			// 2678400000 ms is 31 days and 172800000 ms is 2 days, so this keeps states from the
			// last 33 days before today's midnight, less 1 ms. The deletion runs only after LSET
			// has moved forward.
			db.deleteStatesBefore(endMillis - 2678400000L - 172800000L - 1L);
			AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED");
		} else {
			List<CoverageRecord> states = db
					.queryStates(lastReportedTs, System.currentTimeMillis(), true, Long.MAX_VALUE);
			CoverageRecord previous = null;

			for (CoverageRecord rec : states) {
				if (previous != null && previous.end != rec.start) {
				}
				previous = rec;
			}
		}
		db.close();
	}

	/**
	 * A resync restarts or stops the listeners to match the current configuration.
	 */
	public static void requestResync(BrilevexApplication app) {
		Intent intent = new Intent(app, NetworkUsageService.class).setAction("com.brilevex.RESYNC_WITH_CONFIG");
		app.startService(intent);
	}

	@Keep
	public static synchronized void ensureRepeatingDailyAlarm(Context ctxt) {
		BrilevexApplication app = (BrilevexApplication) ctxt.getApplicationContext();
		final AlarmManager alarm = (AlarmManager) ctxt.getSystemService(Context.ALARM_SERVICE);
		// The same request code, action and flag give back the same PendingIntent. A repeat call
		// replaces the alarm rather than adding one, and cancel removes the one set here.
		final PendingIntent pendingEvents = PendingIntent.getService(ctxt, 0, new Intent(ctxt, NetworkUsageService.class)
				.setAction("com.brilevex.SUD"), PendingIntent.FLAG_UPDATE_CURRENT);
		if (!CommonCONST.isFullCollectionAllowed(app)) {
			alarm.cancel(pendingEvents);
			return;
		}

		// A trigger time of 0 is already past, so the first report fires as soon as the system
		// allows.
		alarm.setInexactRepeating(1, // 1 = RTC
				0,
				AlarmManager.INTERVAL_HOUR * 12, // every 12 hours
				pendingEvents);
		AppLogger.getInstance().writeAppLog("Alarm set for sending network transitions.");

	}

	private void clearCellPrefs(boolean running2) {
		getSharedPreferences("ntb-12", Context.MODE_PRIVATE).edit()
				.remove("brilevex.CCI_NUS").remove("brilevex.CCT_NUS").commit();
	}

	public boolean checkEvent(long mask, int id) {
		return BitUtils.isBitSet(mask, id);
	}

}
