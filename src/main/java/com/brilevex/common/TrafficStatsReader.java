package com.brilevex.common;

import android.content.Intent;
import android.net.TrafficStats;
import android.os.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import telsavan.model2.InterfaceTraffic;

/**
 * Reads the traffic counters: the bytes of this application's uid, and the bytes of each network
 * interface from the kernel's per-interface statistics.
 */
public class TrafficStatsReader {

	private static final File NET_DIR = new File("/sys/class/net");

	private static TrafficStatsReader instance;

	public static synchronized TrafficStatsReader getInstance() {
		if (instance == null) {
			instance = new TrafficStatsReader();
		}
		return instance;
	}

	public long getUidRxBytes() {
		return TrafficStats.getUidRxBytes(Process.myUid());
	}

	public long getUidTxBytes() {
		return TrafficStats.getUidTxBytes(Process.myUid());
	}

	/**
	 * The counters of every interface, by interface name. An unreadable counter stays -1.
	 */
	public Map<String, InterfaceTraffic> getInterfaceStats() {
		Map<String, InterfaceTraffic> stats = new HashMap<String, InterfaceTraffic>();
		String[] names = NET_DIR.list();
		if (names != null) {
			for (String name : names) {
				InterfaceTraffic traffic = new InterfaceTraffic(name);
				traffic.rxBytes = readCounter(name, "rx_bytes");
				traffic.txBytes = readCounter(name, "tx_bytes");
				stats.put(name, traffic);
			}
		}
		return stats;
	}

	private static long readCounter(String interfaceName, String counter) {
		File file = new File(NET_DIR, interfaceName + "/statistics/" + counter);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			return Long.parseLong(reader.readLine().trim());
		} catch (Throwable t) {
			return -1;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Adds the current interface counters to a report.
	 */
	public void addExtras(BrilevexApplication app, Intent intent, String suffix) {
		addToIntent(app, intent, getInterfaceStats(), suffix);
	}

	/**
	 * Puts the counters as one "ift" extra, the serialized entries one after another. Nothing is
	 * added for a null or empty map, or when the field is not sent.
	 */
	public static void addToIntent(BrilevexApplication app, Intent intent, Map<String, InterfaceTraffic> interfaces, String suffix) {
		String key = "ift" + suffix;
		if (interfaces == null || interfaces.isEmpty() || !app.isFieldSent(key)) {
			return;
		}
		StringBuilder value = new StringBuilder();
		for (InterfaceTraffic traffic : interfaces.values()) {
			value.append(traffic.serialize());
		}
		intent.putExtra(key, value.toString());
	}
}
