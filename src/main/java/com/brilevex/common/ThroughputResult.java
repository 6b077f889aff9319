/*
 * Holds one throughput measurement, bytes moved and elapsed milliseconds, with its stop reason and
 * metric mode, and turns it into a number. computeByMode picks bytes per millisecond, the toMbps
 * conversion or the raw duration, and yields NaN for a null mode.
 */
package com.brilevex.common;

import telsavan.log.AppLogger;

public class ThroughputResult {
	/**
	 * Numeric fields start at -1 to mark them unset; the shorter constructor leaves bytes and
	 * duration that way.
	 */
	public long sequence = -1;
	public Integer lowerBound = null, upperBound = null;
	public long bytesTransferred = -1;
	public long durationMs = -1;
	public long startTime = -1;
	public String label;
	public String stopReason;
	public Metric mode;
	public Object payload;
	public boolean done = false;
	
	public ThroughputResult(String name, Integer lowerBound, Integer upperBound, Metric mode, String stopReason, Object payload) {
		this.stopReason = stopReason;
		this.mode = mode;
		this.payload = payload;
		this.name = name;
		this.lowerBound = lowerBound;
		this.upperBound = upperBound;
	}
	
	public double computeAverage() {
		// A zero or unset duration gives NaN; otherwise the result is bytes per millisecond, so
		// 1,000,000 bytes over 2000 ms gives 500.0.
		return durationMs==0 || durationMs==-1 ? Double.NaN : bytesTransferred / (double)durationMs; 
	}

	public double computeThroughput() {
		double mbytesPerSecond;
		// Any duration below 500 ms, including the -1 sentinel, yields NaN.
		if(durationMs==0 || durationMs==-1 || durationMs < 500) {
			AppLogger.getInstance().write(this, String.format("%d bytes / %d ms <500ms => 0 Mb/s", bytesTransferred, durationMs));
			mbytesPerSecond = Double.NaN;
		} else {	
			mbytesPerSecond = CommonCONST.toMbps(bytesTransferred, durationMs);
			AppLogger.getInstance().write(this, String.format("%d bytes / %d ms = %s Mb/s", bytesTransferred, durationMs, mbytesPerSecond));
		}
		return mbytesPerSecond;
	}
	
	public ThroughputResult(String name, Integer lowerBound, Integer upperBound, Metric mode, String stopReason, long bytesTransferred, long durationMs, String label, Object payload) {
		this(name, lowerBound, upperBound, mode, stopReason, payload);
		this.bytesTransferred = bytesTransferred;
		this.durationMs = durationMs;
		this.label = label;
	}
	@Override
	public String toString() {
		return "Snooping in, heh ?";
	}
	public boolean hasOtherStopReason() {
		// True for any reason outside the four listed, null included.
		return !"MAXTIME".equals(stopReason)
		&& !"MAXSIZE".equals(stopReason)
		&& !"CLOSE".equals(stopReason)
		&& !"STOP".equals(stopReason);
	}
	
	public static enum Metric {
		THROUGHPUT,
		AVERAGE,
		DENOMINATOR
	}
	public String name;
	public int errors = 0;
	public double computeByMode() {
		return this.mode==Metric.AVERAGE ? computeAverage() : 
			this.mode == Metric.THROUGHPUT ? 
					computeThroughput()
					: 
					this.mode == Metric.DENOMINATOR ? 
							durationMs
							:
							Double.NaN
					;
	}
}
