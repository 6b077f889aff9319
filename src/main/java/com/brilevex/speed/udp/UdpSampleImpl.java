/*
 * Mutable UDP sample whose public fields use -1 or null to mark values that were never set. The
 * short constructor fills only the raw line, time, bytes and rate. The long constructor also sets
 * counters, loss, jitter and the extra value. Equality and hashing use the timestamp alone, so two
 * samples with the same time count as duplicates in a list's contains check.
 */
package com.brilevex.speed.udp;

public class UdpSampleImpl implements UdpSample {

	public long timestamp;
	public long bitsPerSecond = -1L;
	public long bytes = -1L;
	public int rate = -1;
	public int errors = -1;
	public Double loss = null;
	public Double jitter = null;
	public String rawLine;
	public Double extra;
	
	/**
	 * Returns a fixed text rather than the field values, so logging a sample shows none of its
	 * data.
	 */
	@Override
	public String toString() {
		return "Snooping in, heh ?";
	}

	public UdpSampleImpl() {
		
	}
	
	public UdpSampleImpl(String rawLine, long timestamp, long bytes, long bitsPerSecond) {
		this.timestamp = timestamp;
		this.bytes = bytes;
		this.bitsPerSecond = bitsPerSecond;
		this.rawLine = rawLine;
	}
	
	public UdpSampleImpl(String rawLine, long timestamp, long bytes,
			long bitsPerSecond, int rate, int errors, double loss, Double jitter, Double extra) {
		this(rawLine, timestamp, bytes, bitsPerSecond);	
		this.rate = rate;
		this.errors = errors;
		this.loss = loss;
		this.jitter = jitter;
		this.rawLine = rawLine;
		this.extra = extra;
	}
	

	public long getTimestamp() {
		return timestamp;
	}
	
	public long getBitsPerSecond() {
		return bitsPerSecond;
	}
	
	public Double getLoss() {
		return loss;
	}	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit timestamp into an int by XOR-ing its high and low halves, which keeps
		// it consistent with the timestamp-only equals.
		result = prime * result + (int) (timestamp ^ (timestamp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UdpSampleImpl other = (UdpSampleImpl) obj;
		if (timestamp != other.timestamp)
			return false;
		return true;
	}
}
