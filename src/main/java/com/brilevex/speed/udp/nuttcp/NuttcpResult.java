package com.brilevex.speed.udp.nuttcp;

import com.brilevex.speed.udp.nepim.NepimTestResult;

/**
 * The outcome of one nuttcp run. It keeps its samples, summary, message and errno the same way as
 * the nepim result.
 */
public class NuttcpResult extends NepimTestResult {

	public NuttcpResult(boolean upload) {
		super(upload);
	}
}
