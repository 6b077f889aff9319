/*
 * Summary sample whose message is whatever raw line is stored in the inherited field.
 */
package com.brilevex.speed.udp;

public class UdpSummaryImpl extends UdpSampleImpl implements UdpSummary {

	public Long startTime;
	public Long endTime;
	public String name;
	
	@Override
	public String getMessage() {
		return rawLine;
	}
	
	@Override
	public String toString() {
		return "Snooping in, heh ?";
	}
}
