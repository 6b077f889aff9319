/*
 * Extends a scan result with a sample window given by start and end times, plus a sample count. It
 * counts as valid only when at least one sample was taken, which decides whether ScanResultIndex
 * lists it among valid or invalid results.
 */
package com.brilevex.speed.scan;

import android.location.Location;

import com.brilevex.coverage.scan.NetworkSnapshot;
import com.brilevex.pps.LocationFix;

public class TimedScanResult extends ScanResult2 {

	protected long startTime;
	protected long endTime;
	protected long sampleCount;

	public TimedScanResult(Boolean enabled, LocationFix pps, Location location, long timestamp, long sampleCount, long startTime, long endTime, NetworkSnapshot snapshot, int indexSelection) {
		super(enabled, pps, location, timestamp, snapshot, indexSelection);
		this.startTime=startTime;
		this.endTime=endTime;
		this.sampleCount=sampleCount;
	}

	@Override
	public String toString() {
		return "Snooping in, heh ?";
	}

	public long getStartTime() {
		return startTime;
	}
	
	public long getEndTime() {
		return endTime;
	}

	public long getSampleCount() {
		return sampleCount;		
	}

	// valid only when samples were taken
	@Override
	public boolean getWapStrength() {
		return (sampleCount>0);
	}
}
