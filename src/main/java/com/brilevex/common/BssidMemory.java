package com.brilevex.common;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telsavan.common.Joiner;

/**
 * Collection of scanned bssids that remember the last N insertions or all.
 */
public class BssidMemory {

	/**
	 * Oldest entry sits at index 0. This list is also the lock guarding every read and write.
	 */
	private List<String> entries;

	private int capacity;

	/**
	 * Trimming leaves at most capacity - 1 entries, so there is a free slot for the next add. For
	 * example, capacity 3 with 5 entries keeps the newest 2. Capacity 0 removes everything.
	 */
	public void setCapacity(int capacity) {
		synchronized (entries) {
			/* -1 means unlimited */
			if (capacity == -1) {
				entries.clear();
			} else if ((this.capacity != capacity) || capacity < entries.size()) {
				this.capacity = capacity;
				/* drop older entries */
				while (entries.size() > 0 && entries.size() + 1 > capacity) {
					entries.remove(0);
				}
			}
		}
	}

	public BssidMemory(int capacity) {
		this.capacity = capacity;
		this.entries = new ArrayList<String>();
	}

	/**
	 * Build entry collection instance from stored value/capacity parameters.
	 */
	public BssidMemory(int capacity, String serializedEntries) {
		this.capacity = capacity;
		if (serializedEntries == null || ("").equals(serializedEntries)) {
			this.entries = new ArrayList<String>();
		} else {
			// Limit -1 keeps trailing empty strings, so a value ending in the separator yields an
			// empty final entry.
			this.entries = new ArrayList<String>(Arrays.asList(serializedEntries.split("\u0a05", -1)));
		}

		/* trim if necessary */
		setCapacity(capacity);
	}

	/**
	 * Writes the capacity, the separator, then the entries joined, which load() splits on the same
	 * separators. Entries containing either separator do not survive a round trip.
	 */
	public void save(SharedPreferences prefs) {
		synchronized (entries) {
			prefs.edit().putString(
					"__bssid_mem",
					String.format("%s%s%s", capacity,
							"\u0b06", Joiner.joinListWith(
									"\u0a05", entries))).commit();
		}
	}

	/**
	 * Falls back to an empty memory sized from "perf_passive_b_mem_s" when nothing is stored or
	 * the stored value cannot be parsed.
	 */
	public static BssidMemory load(SharedPreferences prefs, ConfigurationDefaults cfgDefaults) {
		BssidMemory bssidMemory = null;
		String stored = prefs.getString("__bssid_mem", null);
		if (null == stored) {
			bssidMemory = new BssidMemory(prefs.getInt(
					"perf_passive_b_mem_s", cfgDefaults.getRetryLimitIndex()));
		} else {
			try {
				String[] parts = stored.split("\u0b06", -1);
				int size = Integer.parseInt(parts[0]);

				bssidMemory = (parts.length > 1) ? new BssidMemory(size, parts[1])
						: new BssidMemory(size, null);
			} catch (Throwable e) {
				/* fall back to defaults */
				bssidMemory = new BssidMemory(prefs.getInt(
						"perf_passive_b_mem_s", cfgDefaults.getRetryLimitIndex()));
			}
		}
		return bssidMemory;
	}

	/**
	 * Capacity -1 means unlimited, but nothing is stored then, so this reports false.
	 */
	public boolean contains(Object bssid) {
		synchronized (entries) {
			if (capacity == -1) {
				return false;
			} else {
				return entries.contains(bssid);
			}
		}
	}

	/**
	 * Returns true only when a new bssid was recorded or capacity is -1. A duplicate returns
	 * false. The nested contains() re-enters the same monitor, which Java allows.
	 */
	public boolean add(String bssid) {
		boolean result = false;
		synchronized (entries) {
			/* if all bssids are being accepted, it doesnt really matter */
			if (capacity == -1) {
				result =  true;
			} else {
				/* TODO omit this call to avoid hitting collection twice ? */
				if (!contains(bssid)) {
					/* free slot if necessary, after which we're guaranteed to have room */
					if (entries.size() > 0 && entries.size() + 1 > capacity) {
						entries.remove(0);
					}
					result = entries.add(bssid);
				}
			}
		}
		return result;
	}

	public boolean isRememberedBssid(String bssid) {
		return contains(bssid);
	}
}
