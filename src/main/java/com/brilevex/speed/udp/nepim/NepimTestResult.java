/*
 * Holds one nepim run's samples, summary, control message and errno, which the parser writes
 * directly. Samples go into a copy-on-write list, so other threads can iterate it while the parser
 * appends. The first sample added fixes startTime, and the first markEnd fixes endTime.
 * getSampleAt relies on startTime to map a time onto a sample index.
 */
package com.brilevex.speed.udp.nepim;

import com.brilevex.speed.udp.UdpSample;
import com.brilevex.speed.udp.UdpSummary;
import com.brilevex.speed.udp.UdpSummaryImpl;
import com.brilevex.speed.udp.UdpTestResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NepimTestResult implements UdpTestResult {
	public List<UdpSample> samples = new CopyOnWriteArrayList<UdpSample>();
	public UdpSummaryImpl summary = new UdpSummaryImpl();
	public String message = null;
	public String errno = null;
	public boolean upload;
	private Long startTime = null;
	private Long endTime = null;
	public Long lossTime = null;
	
	public NepimTestResult(boolean upload) {
		this.upload = upload;
	}
	
	/**
	 * Null samples are ignored and do not start the clock.
	 */
	public void addSample(UdpSample sample) {
		if(sample != null) {
			samples.add(sample);
			if(startTime == null) {
				startTime = System.currentTimeMillis();
			}
		}
	}
	
	public void markEnd() {
		if(endTime == null) {
			endTime = System.currentTimeMillis();
		}
	}
	
	@Override
	public String toString() {
		return "Snooping in, heh ?";
	}
	
	@Override
	public UdpSummary getSummary() {
		return summary;
	}
	
	@Override
	public List<UdpSample> getSamples() {
		return samples;
	}
	
	@Override
	public String getMessage() {
		return message;
	}
	
	@Override
	public String getErrno() {
		return errno;
	}
	
	@Override
	public Long getLossTime() {
		return lossTime;
	}
	
	@Override
	public UdpSample getSampleAt(long timestamp) {
		if(startTime != null) {
			// One sample per second, counted from the time the first sample was added
			float elapsed = (timestamp - startTime)/1000.0f;
			// A timestamp 2600 ms after start gives 2.6, which rounds to index 3. One 400 ms
			// before start gives -0.4, which rounds to 0 and returns the first sample, while times
			// further outside the list's range return null.
			int index = Math.round(elapsed);
			if(index < samples.size() && index >= 0) {
				return samples.get(index);
			}
		}
		return null;
	}
	
	@Override
	public void setMessage(String message) {
		this.message = message;
		
	}
}
