/*
 * Runs UDP test commands that arrive as intents on the IntentService worker thread. A start loads
 * the launcher class named in the intent, stores it in the static field, and runs it on its own
 * thread. A stop interrupts that stored launcher and then ends the whole process.
 */
package com.brilevex.speed.udp;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.os.ResultReceiver;

import telsavan.log.AppLogger;

/**
 * Each intent carries either "start" or "stop". The launcher field is static, so the launcher set
 * by a start is visible to a later stop even if the service instance was recreated in between.
 */
public abstract class UdpServiceRunner extends IntentService {
	private static UdpLauncher launcher;
	
	public UdpServiceRunner() {
		super("UdpServiceRunner");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		ResultReceiver receiver = (ResultReceiver) intent.getParcelableExtra("receiver");
		String command = intent.getStringExtra("command");
		final Bundle extras = intent.getExtras();

		final String uniqueId = intent.getStringExtra("uniqueid");
		// Defaults used when the intent omits them: 20 for duration, 1 for the rate and 0 for the
		// port.
		final int duration = intent.getIntExtra("duration", 20);
		final int kbpsRate = intent.getIntExtra("kbps_rate", 1);
		final int port = intent.getIntExtra("port", 0);
		final String server = intent.getStringExtra("server");
		final boolean upload = intent.getBooleanExtra("upload?", false);
		final String fileOut = intent.getStringExtra("file.out");
		final String fileErr = intent.getStringExtra("file.err");
		String launcherClass = intent.getStringExtra("launcher");
		
		if ("start".equals(command)) {
			// Code 0 is sent with the unchanged extras before the launcher is even loaded, so
			// receivers see a start even when loading then fails.
			receiver.send(0, extras);
			try {
				// The class must be a UdpLauncher subtype with an accessible no-argument
				// constructor, or newInstance throws and the catch below reports it.
				final Class<? extends UdpLauncher> clazz = (Class<? extends UdpLauncher>) Class.forName(launcherClass);
				final UdpLauncher current = clazz.newInstance();
				launcher = current;
				// The launch runs on a new thread, so this handler returns without waiting for the
				// test, and failures thrown inside launch are not caught here.
				Thread thread = new Thread() {
					public void run() {
						Thread.currentThread().setName("UDP test launcher thread");
						current.launch(uniqueId, UdpServiceRunner.this, duration, server, port, (long)kbpsRate, upload, fileOut, fileErr);
					};
				};
				thread.start();
			} catch (Throwable e) {
				// Any failure in loading or starting the launcher sends code 2, adding the
				// exception message to the extras under errorMessage.
				extras.putString("errorMessage", e.getMessage());
				receiver.send(2, extras);
				AppLogger.getInstance().writeThrowable(this, e);
			}
		} else if ("stop".equals(command)) {
			if (launcher != null) {
				launcher.interrupt();
			}
			// Stop ends the process rather than only this service, and commands other than start
			// and stop are ignored.
			Process.killProcess(Process.myPid());
			System.exit(1);
		}
	}
}
