package com.brilevex.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers the device state for scans, keeps Wi-Fi results fresh while scans run, and asks for a
 * scan when a call ends.
 */
final class Scanner {

	interface WorkListener {
		void onWork(LocationWork work);
	}

	private final Context context;
	private final WorkListener listener;
	private int activeScans;
	private PhoneStateListener callListener;

	Scanner(Context context, WorkListener listener) {
		this.context = context;
		this.listener = listener;
	}

	void configure(SdkConfig config, final boolean disabled) {
		new Handler(Looper.getMainLooper()).post(() -> {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				return;
			}
			try {
				if (disabled) {
					if (callListener != null) {
						tm.listen(callListener, PhoneStateListener.LISTEN_NONE);
						callListener = null;
					}
				} else if (callListener == null) {
					callListener = new PhoneStateListener() {
						private int lastState = TelephonyManager.CALL_STATE_IDLE;

						@Override
						public void onCallStateChanged(int state, String phoneNumber) {
							if (lastState == TelephonyManager.CALL_STATE_OFFHOOK
									&& state == TelephonyManager.CALL_STATE_IDLE) {
								listener.onWork(new LocationWork(WorkType.ScanReason.HANG_UP));
							}
							lastState = state;
						}
					};
					tm.listen(callListener, PhoneStateListener.LISTEN_CALL_STATE);
				}
			} catch (SecurityException e) {
				callListener = null;
			}
		});
	}

	/**
	 * The first scan in progress asks for fresh Wi-Fi results.
	 */
	synchronized void beginScan() {
		if (activeScans++ == 0) {
			WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wifi != null && wifi.isWifiEnabled()) {
				wifi.startScan();
			}
		}
	}

	synchronized void endScan() {
		if (activeScans > 0) {
			activeScans--;
		}
	}

	ScanData.DeviceInfo collect() {
		ScanData.DeviceInfo info = new ScanData.DeviceInfo();
		info.airplaneMode = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
		info.cellInfo = CellInfo.collect(context);

		info.networks = new ArrayList<>();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo active = cm.getActiveNetworkInfo();
			// The active network comes first; scan results take their network from it.
			if (active != null) {
				info.networks.add(new NetworkInfoEntry(active));
			}
			for (NetworkInfo network : cm.getAllNetworkInfo()) {
				if (active == null || network.getType() != active.getType()) {
					info.networks.add(new NetworkInfoEntry(network));
				}
			}
		}

		info.wifiNetworks = new ArrayList<>();
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi != null) {
			WifiInfo connection = wifi.getConnectionInfo();
			String connectedBssid = connection != null ? connection.getBSSID() : null;
			boolean connectedSeen = false;
			try {
				List<ScanResult> results = wifi.getScanResults();
				if (results != null) {
					for (ScanResult result : results) {
						boolean connected = result.BSSID != null && result.BSSID.equals(connectedBssid);
						connectedSeen |= connected;
						info.wifiNetworks.add(new WifiNetwork(result.BSSID, result.SSID, result.level, connected));
					}
				}
			} catch (SecurityException e) {
				// location permission not granted
			}
			if (!connectedSeen && connectedBssid != null && connection.getNetworkId() != -1) {
				info.wifiNetworks.add(new WifiNetwork(connectedBssid,
						connection.getSSID().replace("\"", ""), connection.getRssi(), true));
			}
		}
		return info;
	}
}
