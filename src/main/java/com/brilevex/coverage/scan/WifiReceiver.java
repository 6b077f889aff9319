/*
 * Listens for the system's Wi-Fi scan-result broadcasts, drops blacklisted or all-zero-BSSID
 * access points, optionally skips scans identical to an earlier one, and passes the SSID-sorted
 * rest, with connection and network info, to a ScanResultListener. The constructor reads blacklist
 * patterns from shared preferences, registers the receiver and, when isSdp is set, starts a timer
 * that calls requestScan. requestScan sets scanInProgress and onReceive clears it in its finally
 * block, so no new scan starts while one is pending. Unless criteria are ignored, the current
 * LocationFix gates both starting scans and notifying. stop() unregisters everything and nulls the
 * context.
 */
package com.brilevex.coverage.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.brilevex.common.ScreenStateMonitor;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.pps.LocationFix;
import telsavan.log.AppLogger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

public class WifiReceiver extends BroadcastReceiver {
	/**
	 * Last accepted, filtered scan; null again whenever a scan is skipped as unchanged.
	 */
	public List<ScanResult> scanResults;
	public long scanTime;
	private WifiInfo connectionInfo;
	/**
	 * Counts only scans that got past both duplicate checks, not every broadcast.
	 */
	public int receivedCount = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Without a WifiManager, a broadcast only retries the lookup and is otherwise dropped.
		if (wifiManager == null) {
			wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager == null) {
				wifiUnavailable = true;
			}
			return;
		}

		try {
			List<ScanResult> filteredResults = filterResults(wifiManager.getScanResults());
			// Comparison is by position, so the same access points in a different order count as
			// changed.
			if (skipDuplicates) {
				if (previousResults == null) {
					previousResults = filteredResults;
					unchanged = false;
				} else if (previousResults.size() == filteredResults.size()) {
					// check if any ScanResults changed
					unchanged = true;
					for (int i = 0; i < previousResults.size(); i++) {
						if (sameResult(previousResults.get(i), filteredResults.get(i))) {
							continue;
						}
						unchanged = false;
						break;
					}
				} else {
					unchanged = false;
				}
				previousResults = filteredResults;
				// An empty scan is never skipped here, since the size check fails; a skipped scan
				// increments app.remainingCount and clears receivedAt and scanResults.
				if((filteredResults != null) && (filteredResults.size() > 0) && unchanged) {
					app.remainingCount++;
					receivedAt = 0L;
					scanResults = null;
					return;
				}
			}

			// Because the text is stored in shared preferences, this check also spans separate
			// receiver instances using the same sdpId.
			if (sdpId != null) {
				// skip results identical to the ones last stored for this sdp id
				String previous = app.getSharedPrefs().getString("BRILEVEX_sdp-" + sdpId, null);
				StringBuilder changes = new StringBuilder();
				if (filteredResults != null) for (ScanResult sr : filteredResults) appendResult(changes, sr);
				// An empty scan yields an empty text but is never treated as identical, because of
				// the size check.
				boolean identical = filteredResults != null && filteredResults.size() > 0 && changes.toString().equals(previous);
				if (identical) {
					app.remainingCount++;
					receivedAt = 0L;
					scanResults = null;
					return;
				}
				app.getSharedPrefs().edit().putString("BRILEVEX_sdp-" + sdpId, changes.toString()).commit();
			}

			receivedCount++;
			receivedAt=System.currentTimeMillis();
			connectionInfo = wifiManager.getConnectionInfo();

			scanResults = filteredResults;
			scanTime = System.currentTimeMillis();
			LocationFix current = criteria;

			// sort the scanResults according to ssid
			SortedSet<ScanResult> sortedResults = new TreeSet<ScanResult>(ssidComparator);
			sortedResults.addAll(filteredResults);

			// unless criteria are ignored, only notify when they still allow it
			if (!ignoreCriteria && current.isExpired()) return;
			if (!ignoreCriteria && current.equals(lastCriteria) && current.getAccuracy() >= lastCriteria.getAccuracy()) return;
			if (!ignoreCriteria && current.isUnusableNow()) return;

			// notify
			notifyListener(current, sortedResults, connectionInfo);
		} catch(Exception e) {
			AppLogger.getInstance().writeThrowable(this, e);
		} finally {
			// Runs on early returns and exceptions too, so requestScan can start the next scan.
			scanInProgress = false;
		}
	}

	/**
	 * Writes tab-separated fields ending in the same separator character the blacklist uses; level
	 * is included, so a signal change alone makes the text differ.
	 */
	private void appendResult(StringBuilder changes, ScanResult sr) {
		changes.append(sr.SSID).append("\t").append(sr.BSSID).append("\t").append(sr.capabilities).append("\t").append(sr.level)
				.append("\t").append(sr.frequency).append("\t");
		if(Build.VERSION.SDK_INT >= 23){
			changes.append(sr.operatorFriendlyName).append("\t")
					.append(sr.venueName).append("\t")
					.append(sr.centerFreq0).append("\t")
					.append(sr.centerFreq1).append("\t")
					.append(sr.channelWidth).append("\t")
					.append(sr.isPasspointNetwork()).append("\t")
					.append(sr.is80211mcResponder());
		}
		changes.append("\u0a05");
	}

	private List<ScanResult> filterResults(List<ScanResult> scanResults) {
		List<ScanResult> filtered = new ArrayList<ScanResult>();
		for (ScanResult sr : scanResults) {
			if (!isExcluded(sr)) {
				// The stored SSID is replaced by its unquoted form, so the comparator, sameResult
				// and the listener all see it without quotes.
				sr.SSID = stripQuotes(sr.SSID);
				filtered.add(sr);
			}
		}
		return filtered;
	}

	/**
	 * Patterns are matched against the unquoted SSID; for example, a contains entry "guest"
	 * excludes "MyguestNet".
	 */
	private boolean isExcluded(ScanResult scanResult) {
		if (scanResult == null || scanResult.SSID == null) return true;
		String ssid = stripQuotes(scanResult.SSID);
		if ("00:00:00:00:00:00".equals(scanResult.BSSID)) return true;
		for (String exact : exactBlacklist) if (ssid.equals(exact)) return true;
		for (String contains : containsBlacklist) if (ssid.contains(contains)) return true;
		for (String prefix : prefixBlacklist) if (ssid.startsWith(prefix)) return true;
		for (String suffix : suffixBlacklist) if (ssid.endsWith(suffix)) return true;
		return false;
	}

	public int getReceivedCount(){
		return receivedCount;
	}

	/**
	 * Includes level, so a 1 dBm change in any entry marks the whole scan as changed.
	 */
	private boolean sameResult(ScanResult a, ScanResult b) {
		return objectsEqual(a.BSSID, b.BSSID) &&
				objectsEqual(a.capabilities, b.capabilities) &&
				a.frequency == b.frequency &&
				a.level == b.level &&
				objectsEqual(a.SSID, b.SSID);
	}

	private boolean objectsEqual(Object a, Object b) {
		return (a == null) ? (b == null) : ((b != null) && a.equals(b));
	}

	private void notifyListener(LocationFix fix, SortedSet<ScanResult> sortedResults, WifiInfo conn) {
		NetworkInfo ni = (connectivity == null) ? null : connectivity.getActiveNetworkInfo();
		if (listener != null) listener.onWifiScan(monitor.isScreenOnNow(), sortedResults, fix, receivedAt, conn, ni);
		// lastCriteria and notifyCount are updated even when no listener is set.
		lastCriteria = fix;
		notifyCount++;
	}

	public static String stripQuotes(String value) {
		// Example: on API 17 and above, "\"Home\"" becomes "Home"; on older versions the value is
		// returned as is.
		if ((value != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1);
		}

		return value;
	}
	private long receivedAt;
	public int notifyCount = 0;
	public boolean wifiUnavailable;
	private ScanResultListener listener;
	private Context context;
	private String networkName;
	private LocationFix criteria;
	private LocationFix lastCriteria;
	private ScreenStateMonitor monitor;
	private boolean scanRequested = false;
	/**
	 * Shared between the timer thread calling requestScan and the thread delivering broadcasts.
	 */
	private volatile boolean scanInProgress = false;
	private boolean ignoreCriteria;
	private BrilevexApplication app;
	private WifiManager wifiManager;
	private ConnectivityManager connectivity;
	private List<String> suffixBlacklist = new ArrayList<String>();
	private List<String> prefixBlacklist = new ArrayList<String>();
	private List<String> containsBlacklist = new ArrayList<String>();
	private List<String> exactBlacklist = new ArrayList<String>();
	private Timer scanTimer;
	private List<ScanResult> previousResults;
	private boolean skipDuplicates;
	/**
	 * Without duplicate skipping and without an sdp id.
	 */
	public WifiReceiver(ScanResultListener listener, Context context, BrilevexApplication app, boolean enabled, Boolean useFilterInMonitor, boolean isSdp) {
		this(listener, context, app, enabled, useFilterInMonitor, isSdp, false, null);
	}

	/**
	 * enabled sets ignoreCriteria and isWifiScan sets skipDuplicates; criteria starts as
	 * LocationFix(true).
	 */
	public WifiReceiver(ScanResultListener listener, Context context, BrilevexApplication app, boolean enabled, Boolean useFilterInMonitor, boolean isSdp, boolean isWifiScan, String sdpId) {
		skipDuplicates = isWifiScan;
		this.sdpId = sdpId;
		criteria = new LocationFix(true);
		ignoreCriteria = enabled;
		this.context = context;
		this.listener = listener;
		connectivity = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));

		this.app = app;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager == null) wifiUnavailable = true;

		String ssids = app.getSharedPrefs().getString("events_wifi_blacklist", "");
		// Entries are split on the separator character; "*abc*" adds a contains pattern, "*abc" a
		// suffix, "abc*" a prefix, anything else an exact name. A lone "*" becomes an empty
		// suffix, which every SSID ends with.
		String[] blacklist = ssids.split("\u0a05");
		for (String ssid : blacklist) {
			if (ssid.length() == 0) continue;
			if (ssid.length() > 1 && ssid.startsWith("*") && ssid.endsWith("*")) {
				containsBlacklist.add(ssid.substring(1, ssid.length() - 1));
			} else if (ssid.startsWith("*")) {
				suffixBlacklist.add(ssid.substring(1, ssid.length()));
			} else if (ssid.endsWith("*")) {
				prefixBlacklist.add(ssid.substring(0, ssid.length() - 1));
			} else {
				exactBlacklist.add(ssid);
			}
		}

		monitor = new ScreenStateMonitor(context, useFilterInMonitor);
		// From here on the receiver gets broadcasts until stop() unregisters it.
		context.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

		periodic = isSdp;
		if (periodic) scanTimer = new Timer();
		// Calls requestScan on the timer's thread, first after 500 ms, then every 3000 ms.
		if (periodic) scanTimer.schedule(new TimerTask() { @Override public void run() { requestScan(); } }, 500, 3000);
	}

	/**
	 * Each step swallows its own failure, so calling stop twice does not throw; the receiver is
	 * not meant to be reused afterwards.
	 */
	public void stop() {
		if (scanTimer != null) scanTimer.cancel();
		try {
			context.unregisterReceiver(WifiReceiver.this);
		} catch (Throwable ignored) { }
		try {
			monitor.stopListening();
		} catch (Throwable ignored) { }
		context = null;
	}
	public void setNetworkName(String networkName) {
		this.networkName = networkName;
		// Setting a network name and setting criteria exclude each other: each clears the other's
		// state.
		criteria = new LocationFix(false);
	}
	public void setCriteria(LocationFix criteria) {
		this.criteria = criteria;
		networkName = null;
	}
	private final Comparator<ScanResult> ssidComparator = new Comparator<ScanResult>() {
			public int compare(ScanResult lhs, ScanResult rhs) {
				if(lhs.SSID.equals(rhs.SSID))
					return lhs.BSSID.compareTo(rhs.BSSID);
				else
					return lhs.SSID.compareTo(rhs.SSID);
			}
	};
	private boolean unchanged = false;
	private boolean periodic = true;
	private String sdpId;

	public void requestScan() {
		// Unless criteria are ignored, no scan starts once the criteria are already unusable or
		// expired.
		if (!ignoreCriteria && (criteria.isUnusableNow() || criteria.isExpired())) {
			wifiUnavailable = true;
			return;
		}
		// Scanning counts as possible with Wi-Fi off only if the device allows background
		// scanning, checked on API 18 and above.
		boolean scanAlwaysAvailable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) && wifiManager != null && wifiManager.isScanAlwaysAvailable();
		if ((wifiManager != null) && (!wifiManager.isWifiEnabled()) && (!scanAlwaysAvailable)) {
			wifiUnavailable = true;
			return;
		}
		if (scanInProgress) return;
		scanInProgress = true;
		scanRequested = (wifiManager != null) && wifiManager.startScan();
		// A refused or impossible startScan clears the flag at once, letting the next timer tick
		// retry.
		if (!scanRequested) scanInProgress = false;
	}

}
