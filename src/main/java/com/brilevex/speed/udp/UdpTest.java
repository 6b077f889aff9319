/*
 * A throughput result tagged "udp" that keeps per-run UDP results in a public array and never
 * reports another stop reason.
 */
package com.brilevex.speed.udp;

import com.brilevex.common.ThroughputResult;
import com.brilevex.speed.scan.ScanResultIndex;

public class UdpTest extends ThroughputResult {

	public UdpTestResult[] results;

	public UdpTest(Integer minimum, Integer bitRate, Metric phase, String hostname, ScanResultIndex index) {
		super("udp", minimum, bitRate, phase, hostname, index);
	}

	@Override
	public boolean hasOtherStopReason() {
		return false;
	}
}
