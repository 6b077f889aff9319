/*
 * Collects GPS and Wi-Fi state into a compact report that is attached to outgoing network
 * messages. The constructor subscribes this object to the location manager for fixes, registers it
 * for Wi-Fi scan broadcasts and requests a first scan. onReceive keeps a scan result only when it
 * differs from the previous broadcast. buildGpsReport then combines the running GPS time, the fix
 * age, satellite signal counts and that scan into a GpsReport, whose string form sendGpsReport
 * sends. stop undoes both registrations and records how long the GPS session lasted.
 */
package com.brilevex.common;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.brilevex.coverage.messaging.NetworkMessagingService;
import com.brilevex.pps.LocationFix;
import com.brilevex.pps.LocationObserver;
import com.brilevex.pps.PhilippeLocationManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import telsavan.log.AppLogger;

public class GpsPositionTracker extends BroadcastReceiver implements LocationObserver {

	/**
	 * One snapshot: buildGpsReport fills the GPS fields and fillScanStats the Wi-Fi fields. A null
	 * Integer prints as "null" in toString.
	 */
	public static class GpsReport {
		public boolean hasLocation;
		public long gpsOffset;
		public long age;
		public Integer satelliteCount;
		public Integer satellitesAbove30;
		public Integer satellitesAbove20;
		public Integer mode;
		// ------------WIFI Section

		public int scanDuration = -1;
		/**
		 * Absolute signal levels sorted ascending, so the strongest networks come first; at most
		 * 64 entries.
		 */
		public int[] signalLevels = null;
		/**
		 * Each bucket counts distinct SSIDs in its own 10 dB band only. countAbove_40 is level >
		 * -40, countAbove_50 is -50 < level <= -40, and so on. Levels at or below -100 fall in no
		 * bucket.
		 */
		public Integer countAbove_40 = null;
		public Integer countAbove_50 = null;
		public Integer countAbove_60 = null;
		public Integer countAbove_70 = null;
		public Integer countAbove_80 = null;
		public Integer countAbove_90 = null;
		public Integer countAbove_100 = null;
		/**
		 * Receives scanChangeCount, the number of changed scan broadcasts seen so far.
		 */
		public Integer sourceId = null;

		public boolean gpsEnabled;

		@Override
		public String toString() {
			// The leading field is the constant 6, followed by a colon; the satellite counts,
			// mode, hasLocation and gpsEnabled are not part of this string.
			return String
					.format("%d:%d;%d;%s;%s;%s;%s;%s;%s;%s;%d;%d;%s",
							6, gpsOffset, age, countAbove_40,
							countAbove_50, countAbove_60, countAbove_70,
							countAbove_80, countAbove_90, countAbove_100,
							scanDuration, sourceId, levelSignature());
		}

		/**
		 * @return String of the form: <base _delta1_delta2_..._>
		 */
		private String levelSignature() {
			StringBuilder sb = new StringBuilder();
			String res = "";
			if ((signalLevels != null) && (signalLevels.length != 0)) {
				// Writes the first level, then only the nonzero differences, each followed by an
				// underscore. Levels 40, 40, 55 give "40_", then "_" for the zero delta, then
				// "15_", so "40__15_". Because the array is sorted, the deltas are never negative.
				sb.append(signalLevels[0]).append("_");
				for (int i = 1; i < signalLevels.length; i++) {
					int delta = signalLevels[i] - signalLevels[i - 1];
					if (delta != 0)
						sb.append(delta);
					sb.append("_");
				}
				res = sb.toString();
			}

			return res;
		}

		public void fillScanStats(final ScanResult[] results, final long startTs, final long endTs, int sourceId) {
			this.sourceId = sourceId;
			// A zero start time marks that no changed scan is on record (see onReceive), so no
			// Wi-Fi statistics are produced.
			if ((startTs == 0L) || (results == null)) {
				this.scanDuration = -1;
				return;
			}
			// The end time is the report time, so this is the age of the scan in milliseconds
			// rather than how long the scan took.
			scanDuration = (int) (endTs - startTs);
			if (results != null) {
				Set<String> a40 = new HashSet<String>();
				Set<String> a50 = new HashSet<String>();
				Set<String> a60 = new HashSet<String>();
				Set<String> a70 = new HashSet<String>();
				Set<String> a80 = new HashSet<String>();
				Set<String> a90 = new HashSet<String>();
				Set<String> a100 = new HashSet<String>();
				int[] levels = new int[results.length];
				int i = 0;
				for (ScanResult result : results) {
					final int absLevel = Math.abs(result.level);
					levels[i++] = absLevel;
					// Counting SSIDs in sets means several access points sharing one name count
					// once per bucket, although one name can appear in several buckets.
					if (result.level > -40)
						a40.add(result.SSID);
					else if (result.level > -50)
						a50.add(result.SSID);
					else if (result.level > -60)
						a60.add(result.SSID);
					else if (result.level > -70)
						a70.add(result.SSID);
					else if (result.level > -80)
						a80.add(result.SSID);
					else if (result.level > -90)
						a90.add(result.SSID);
					else if (result.level > -100)
						a100.add(result.SSID);
				}
				countAbove_40 = a40.size();
				countAbove_50 = a50.size();
				countAbove_60 = a60.size();
				countAbove_70 = a70.size();
				countAbove_80 = a80.size();
				countAbove_90 = a90.size();
				countAbove_100 = a100.size();

				// Keeps the first 64 values after the ascending sort, which are the 64 strongest
				// signals.
				final int lvL = Math.min(64, levels.length);
				Arrays.sort(levels);
				signalLevels = new int[lvL];
				for (int k = 0; k < lvL; k++)
					signalLevels[k] = levels[k];
			}
		}
	}
	
	@SuppressLint("MissingPermission")
	public GpsPositionTracker(Context context, BrilevexApplication app, Object locLock) {
		locationManager = PhilippeLocationManager.getInstance(context, false);
		
		LocationManager legacyManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Without both managers, gpsEnabled stays false, lastLocation stays null and gpsTimeOffset
		// stays 0.
		if ((locationManager != null) && (legacyManager != null)) {
			gpsEnabled = locationManager.isGpsEnabled();
			
			try {
					locationManager.addListener(this, app);
					// Seeds lastLocation with the last known GPS location until onFix delivers a
					// newer one.
					lastLocation = LocationFix.fromLocation(legacyManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
						
					// gpsTimeOffset starts at -<start time>; stop() adds the stop time,
					// so that it then holds the duration of the gps session.
					AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", hashCode());
					gpsTimeOffset = -System.currentTimeMillis();
			} catch (Throwable e) {
			}
		}
			
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Registered even when wifiManager is null; onReceive then returns at once.
		context.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)); 
		if (wifiManager != null)
			wifiManager.startScan();
		
		// Kept only so that stop can unregister this receiver.
		mContext = context;
	}
	
	public long getLocationTime() {
		// Requires locationManager, which is present only when the constructor obtained one.
		return locationManager.getRunningMillis();
	}
	
	public String getLastProviderName() {
		// Returns the satellite info text of the current GPS state, or null when there is no
		// state.
		return locationManager.getGpsState() != null ? locationManager.getGpsState().satelliteInfo : null;
	}
	
	public GpsReport buildGpsReport() {
		try {
			final GpsReport res = new GpsReport();

			// When GPS is off, gpsOffset and age stay 0 and the satellite counts stay null.
			if ((locationManager == null) || !locationManager.isGpsEnabled()) {
				res.gpsEnabled = false;
			} else {
				res.gpsEnabled = true;
				res.gpsOffset = locationManager.getRunningMillis();

				// Set whenever GPS is enabled, whether or not a fix exists.
				res.hasLocation = true;
				res.age = -1;
				if (locationManager.getGpsState() != null) {
					// The cast applies to the millisecond difference before dividing, so 12 500 ms
					// gives an age of 12 seconds.
					res.age = (int)(System.currentTimeMillis() - locationManager.getGpsState().timestamp) / 1000;
				}

				if ((locationManager.getGpsState() != null) && (locationManager.getGpsState().gpsStatus != null)) {
					GpsStatus status = locationManager.getGpsState().gpsStatus;

					res.satelliteCount = 0;
					res.satellitesAbove20 = 0;
					res.satellitesAbove30 = 0;
					{
						// A satellite with SNR above 30 counts only in satellitesAbove30; one with
						// SNR above 20 up to 30 counts in satellitesAbove20; satelliteCount counts
						// them all.
						for (GpsSatellite sat : status.getSatellites()) {
							res.satelliteCount++;
							if (sat.getSnr() > 30)
								res.satellitesAbove30++;
							else if (sat.getSnr() > 20)
								res.satellitesAbove20++;
						}
					}
				}
			}
				
			// Passing lastScanTime and the current time makes scanDuration the age of the last
			// changed scan.
			if ((wifiManager != null) && (latestScans != null))
				res.fillScanStats(latestScans.toArray(new ScanResult[0]), lastScanTime, System.currentTimeMillis(), scanChangeCount);
			else {
				res.countAbove_40 = null;
				res.countAbove_50 = null;
				res.countAbove_60 = null;
				res.countAbove_70 = null;
				res.countAbove_80 = null;
				res.countAbove_90 = null;
				res.countAbove_100 = null;
				res.scanDuration = -1;
			}

			// Request a new scan when the last results are more than 5 seconds old.
			if (res.scanDuration > 5000 && wifiManager != null)
				wifiManager.startScan();

			// mode is always -1.
			res.mode = -1;
			
			return res;
		} catch (Throwable e) {
			// Any failure is logged and null is returned; sendGpsReport then sends the text
			// "null".
			AppLogger.getInstance().writeThrowable(this, e);
		}
		return null;
	}
	
	@SuppressLint("MissingPermission")
	public static LocationFix getLastLocation(Context ctx) {
		LocationManager legacyManager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
		// With the GPS provider disabled, a new LocationFix(true) is returned instead of the last
		// known location.
		if ((legacyManager != null) && legacyManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
			return LocationFix.fromLocation(legacyManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		else return new LocationFix(true);
	}
	
	public void stop(Object locLock) {
		try {
			mContext.unregisterReceiver(this);
		} catch (Throwable e) {
			AppLogger.getInstance().writeThrowable(this, e);
		}
		mContext = null;
		
		if (locationManager != null) {
			try {
				locationManager.removeListener(this);
				// For example, a session started at 5 000 and stopped at 65 000 leaves -5 000 + 65
				// 000 = 60 000 ms.
				gpsTimeOffset += System.currentTimeMillis();
			} catch(Throwable e) {
			} finally {
				// Logged in finally, so the session length is written even when removing the
				// listener fails.
				AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", hashCode(), gpsTimeOffset);
			}
		}
	}
	
	public void addListener(LocationObserver listener, BrilevexApplication app) {
		locationManager.addListener(listener, app);
	}
	
	public void removeListener(LocationObserver listener) {
		locationManager.removeListener(listener);
	}
	
	// LocationObserver members

	@Override
	public void onFix(LocationFix fix) {
		lastLocation = fix;
	}
	
	@Override
	public void onErrorCleared() {
		gpsEnabled = true;
	}
	
	@Override
	public void onGpsDisabled() { lastLocation = null; }
	
	@Override
	public void onError(String error) {
		lastLocation = null;
		gpsEnabled = false;
	}
	
	// BroadcastReceiver members
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (wifiManager == null)
			return;
		List<ScanResult> newScans = wifiManager.getScanResults();
		if (newScans == null)
			return;
		
		// Detect if the wifi list differs from previousScans.
		boolean changed = true;
		// previousScans holds the list from the previous broadcast, so each list is compared with
		// the one before it, entry by entry in order.
		if (previousScans == null)
			previousScans = newScans;
		else if (previousScans.size() == newScans.size()) {
			// Lists of equal size are compared entry by entry in order; a size difference, or the
			// first broadcast, counts as a change.
			changed = false;
			for (int i = 0; i < previousScans.size(); i++) {
				if (!(isSameScan(previousScans.get(i), newScans.get(i)))) {
					changed = true;
					break;
				}
			}
		}
		previousScans = newScans;
		// An empty result list is always treated as a change.
		if (changed || (newScans == null) || newScans.size() <= 0) {
			scanChangeCount++;
			latestScans = wifiManager.getScanResults();
			lastScanTime = System.currentTimeMillis();
		} else {
			// An unchanged broadcast clears the stored scan, so the next report carries null
			// counts and scanDuration -1.
			latestScans = null;
			lastScanTime = 0;
		}
 	}
	
	// Members
	
	private Context mContext;
	
	private WifiManager wifiManager;
	/**
	 * Updated by the location callbacks; buildGpsReport does not read it and asks locationManager
	 * instead.
	 */
	public boolean gpsEnabled;

	private List<ScanResult> previousScans;
	/**
	 * Holds results only from the last broadcast, and only if that broadcast brought a change.
	 */
	private List<ScanResult> latestScans;
	private long lastScanTime = 0;
	/**
	 * Increases once for each changed broadcast and is reported as sourceId.
	 */
	private int scanChangeCount;

	private long gpsTimeOffset;
	
	
	private PhilippeLocationManager locationManager = null;
	
	/**
	 * Replaced by each fix and cleared when GPS is disabled or reports an error.
	 */
	public LocationFix lastLocation = null;
	
	// Helpers
	
	private boolean isSameScan(ScanResult s1, ScanResult s2) {
		// The scan timestamp is not compared, so a repeated scan with the same networks at the
		// same levels counts as unchanged.
		return equalsNullSafe(s1.BSSID, s2.BSSID)
				&& equalsNullSafe(s1.capabilities, s2.capabilities)
				&& (s1.frequency == s2.frequency) && (s1.level == s2.level)
				&& equalsNullSafe(s1.SSID, s2.SSID);
	}

	/**
	 * Two nulls are equal; a null and a non-null value are not.
	 */
	private boolean equalsNullSafe(Object a, Object b) {
		boolean res = false;
		if (a == null) {
			if (b == null)
				res = true;
			else
				res = false;
		} else {
			if (b == null)
				res = false;
			else
				res = a.equals(b);
		}
		return res;
	}

	public void sendGpsReport(BrilevexApplication application, Intent result) {
		// The whole sequence shares one try, so an exception skips the remaining extras and is
		// ignored.
		try {
			NetworkMessagingService.putOptionalExtra(application, result, "sats", getLastProviderName());
			NetworkMessagingService.putOptionalExtra(application, result, "gpsOs", getLocationTime());
			NetworkMessagingService.putOptionalExtra(application, result, "opd", String.valueOf(buildGpsReport()));
		} catch (Throwable e) { }
	}
}
