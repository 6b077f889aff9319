package com.brilevex.common;

import android.net.TrafficStats;
import android.os.SystemClock;

/**
 * Device-wide receive and send rates while a scan runs: each reading gives the bytes per second
 * since the previous reading (or since tracking started).
 */
public class IpTrafficStatsMonitor {

	private static IpTrafficStatsMonitor instance;

	private boolean tracking;
	private long lastRxBytes;
	private long lastRxTime;
	private long lastTxBytes;
	private long lastTxTime;

	public static synchronized IpTrafficStatsMonitor getInstance() {
		if (instance == null) {
			instance = new IpTrafficStatsMonitor();
		}
		return instance;
	}

	public synchronized void startTracking() {
		long now = SystemClock.elapsedRealtime();
		lastRxBytes = TrafficStats.getTotalRxBytes();
		lastTxBytes = TrafficStats.getTotalTxBytes();
		lastRxTime = now;
		lastTxTime = now;
		tracking = true;
	}

	public synchronized void stopTracking() {
		tracking = false;
	}

	/**
	 * @return bytes per second received, null when not tracking or unsupported
	 */
	public synchronized Long getRxSpeed() {
		long bytes = TrafficStats.getTotalRxBytes();
		long now = SystemClock.elapsedRealtime();
		Long speed = rate(bytes, lastRxBytes, now, lastRxTime);
		lastRxBytes = bytes;
		lastRxTime = now;
		return speed;
	}

	/**
	 * @return bytes per second sent, null when not tracking or unsupported
	 */
	public synchronized Long getTxSpeed() {
		long bytes = TrafficStats.getTotalTxBytes();
		long now = SystemClock.elapsedRealtime();
		Long speed = rate(bytes, lastTxBytes, now, lastTxTime);
		lastTxBytes = bytes;
		lastTxTime = now;
		return speed;
	}

	private Long rate(long bytes, long lastBytes, long now, long lastTime) {
		if (!tracking || bytes == TrafficStats.UNSUPPORTED || lastBytes == TrafficStats.UNSUPPORTED
				|| now <= lastTime) {
			return null;
		}
		return (bytes - lastBytes) * 1000 / (now - lastTime);
	}
}
