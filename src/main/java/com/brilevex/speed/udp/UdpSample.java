/*
 * Read-only view of one UDP measurement, where loss may be null.
 */
package com.brilevex.speed.udp;

public interface UdpSample {

	long getTimestamp();
	long getBitsPerSecond();
	Double getLoss();
}
