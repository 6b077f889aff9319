/*
 * Contract for one UDP run's outcome: samples, summary, message, error number and loss time.
 */
package com.brilevex.speed.udp;

import java.util.List;

public interface UdpTestResult  {
	
	UdpSummary getSummary();
	UdpSample getSampleAt(long timestamp);
	void setMessage(String message);
	List<UdpSample> getSamples();
	String getMessage();
	String getErrno();
	Long getLossTime();
}
