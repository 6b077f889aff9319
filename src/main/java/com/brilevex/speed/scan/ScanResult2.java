/*
 * Holds one scan sample: network snapshot, location fix, platform Location, enabled flag,
 * timestamp and index. The constructor marks a non-null fix as not comparable. getWapStrength is
 * the validity test ScanResultIndex filters on, and here it is always true.
 */
package com.brilevex.speed.scan;

import android.location.Location;

import com.brilevex.coverage.scan.NetworkSnapshot;
import com.brilevex.pps.LocationFix;

public class ScanResult2 {
	public NetworkSnapshot snapshot;
	public LocationFix pps;
	public Location location;
	public Boolean enabled;
	public long timestamp;
	public int index;

	public ScanResult2(Boolean enabled, LocationFix pps, Location location, long timestamp, NetworkSnapshot snapshot, int indexSelection) {
		this.enabled = enabled;
		this.snapshot = snapshot;
		this.pps = pps;
		if (pps!=null)
			this.pps.setComparable(false);
		this.location = location;
		this.timestamp = timestamp;
		this.index = indexSelection;
	}

	// scan result validity; a plain result is always valid
	public boolean getWapStrength() {
		return true;
	}

	// retreive snapshot
	public NetworkSnapshot describeNeighbors() {
		return snapshot;
	}
}
