package com.brilevex.speed.udp;

/**
 * This type adds the closing message; it separates the overall summary from per-interval samples.
 */
public interface UdpSummary extends UdpSample {
	
	/**
	 * The summary line the tool wrote at the end of its run, or null before it did.
	 */
	String getMessage();
}
