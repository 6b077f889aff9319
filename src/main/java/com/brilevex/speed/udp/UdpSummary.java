package com.brilevex.speed.udp;

/**
 * This marker type adds no methods; it separates the overall summary from per-interval samples.
 */
public interface UdpSummary extends UdpSample {
	
}
