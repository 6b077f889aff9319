package com.brilevex.speed.udp.nuttcp;

import android.content.Context;

import com.brilevex.speed.udp.UdpLauncher;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import telsavan.log.AppLogger;

/**
 * Runs the nuttcp executable in UDP mode with one report per second in key=value form, writing
 * its stdout and stderr to the given files. The executable is taken from the app's files
 * directory, else from the PATH.
 */
public class NuttcpLauncher extends UdpLauncher {
	private Process process;

	@Override
	public void launch(String uniqueId, Context context, int duration,
			String server, int port, long kbpsRate, boolean upload,
			String fileOut, String fileErr) {
		File bundled = new File(context.getFilesDir(), "nuttcp");
		String binary = bundled.canExecute() ? bundled.getAbsolutePath() : "nuttcp";
		// -t transmits from here, -r receives; the rate is given in kbps, e.g. 500 gives "-R500k".
		ProcessBuilder builder = new ProcessBuilder(binary, upload ? "-t" : "-r", "-u", "-fparse", "-i1",
				"-T" + duration, "-R" + kbpsRate + "k", "-p" + port, server);
		builder.redirectOutput(new File(fileOut));
		builder.redirectError(new File(fileErr));
		try {
			synchronized (this) {
				process = builder.start();
			}
			process.waitFor();
		} catch (Throwable e) {
			AppLogger.getInstance().writeThrowable(this, e);
			// The parser reads a failed start like an error reported by the tool.
			try {
				FileWriter writer = new FileWriter(fileErr, true);
				writer.write("nuttcp: " + e.getMessage() + "\n");
				writer.close();
			} catch (IOException e2) {
				AppLogger.getInstance().writeThrowable(this, e2);
			}
		}
	}

	@Override
	public synchronized void interrupt() {
		if (process != null)
			process.destroy();
	}
}
