/*
 * Loads the native library "nepim" when the class is first initialised. It runs the test through
 * native code, and interrupt is handled natively as well. launch records the run's id and passes
 * every setting to the native entry point with an empty argument array.
 */
package com.brilevex.speed.udp.nepim;

import android.content.Context;

import com.brilevex.speed.udp.UdpLauncher;

public class NepimLauncher extends UdpLauncher{
	private String uniqueId;
	
	static {
		System.loadLibrary("nepim");
	}

	@Override
	public native void interrupt();

	@Override
	public void launch(String uniqueId, Context context, int duration,
			String server, int port, long kbpsRate, boolean upload,
			String fileOut, String fileErr) {
		this.uniqueId = uniqueId;
		String[] args = {};
		// The rate is multiplied by 1000 before the native call, so 500 arrives as 500000.
		nativeLaunch(0, args, fileOut, fileErr, server, port, kbpsRate*1000, duration, upload, uniqueId);
	}
	
	public native void nativeLaunch(int androidNdk, String[] args, String fileOut, String fileErr, String server, int port, long kbpsRate, int duration, boolean upload, String uniqueId);
}
