package com.brilevex.ui.fragment;

import android.view.View;

import com.brilevex.ViewerApplication;
import com.brilevex.common.BoundedBlockingQueue;
import com.brilevex.common.TestError;
import com.brilevex.common.ThroughputResult;
import com.brilevex.speed.scan.ScanMode;

/**
 * Ping step of the speed test screen: the program's ping test, run as the first of the screen's
 * three tests (ping 0, download 1, upload 2). It lays out the result slots of that run, shows its
 * phase on the application while it runs, and hands over to the next step when done.
 */
public class PingTask extends com.brilevex.speed.scan.PingTask {

	private final SpeedTestFragment fragment;
	private final ViewerApplication app;

	@SuppressWarnings("unchecked")
	public PingTask(SpeedTestFragment fragment, ViewerApplication app, int durationMs, int count) {
		super(ScanMode.REGULAR, "ping", app, null, -1, false, 0, durationMs, 0, count, 56);
		this.fragment = fragment;
		this.app = app;
		// The screen's run is a schedule of three tests, wired to their slots as the performance
		// test service wires its own schedule.
		app.timestampHistory = new long[3];
		app.measurementBuckets = new BoundedBlockingQueue[3];
		for (int i = 0; i < 3; i++) {
			app.measurementBuckets[i] = new BoundedBlockingQueue<ThroughputResult>(5);
		}
		app.testResults = new ThroughputResult[3];
		setRetries(0);
	}

	/** The screen starts the task with execute() and no parameters, so none are passed on. */
	@Override
	protected Object doInBackground(Object[] params) {
		return runTest();
	}

	@Override
	protected void onPreExecute() {
		app.downloadSpeed = null;
		app.downloadResultSpeed = null;
		app.uploadSpeed = null;
		app.pingPhase = true;
		super.onPreExecute();
	}

	@Override
	protected void reportResult(ThroughputResult result) {
		super.reportResult(result);
		app.pingPhase = false;
		if (result != null && !Double.isNaN(result.computeAverage())) {
			// The ping result holds the total time of the answered pings over their count.
			fragment.pingMs = Math.round(result.computeAverage());
			fragment.pingCheck.setVisibility(View.VISIBLE);
		}
		fragment.handleError(new TestError(result == null ? getLastStatus() : result.stopReason));
		fragment.runNextTask();
	}
}
