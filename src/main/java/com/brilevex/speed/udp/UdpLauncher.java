/*
 * Contract for starting a UDP test run and stopping it through a separate call.
 */
package com.brilevex.speed.udp;

import android.content.Context;

public abstract class UdpLauncher {
	public abstract void launch(String uniqueId, Context context, int duration, String server, int port, long kbpsRate, boolean upload, String fileOut, String fileErr);
	public abstract void interrupt();
}
