package com.brilevex.ui.fragment;

import android.view.View;

import com.brilevex.ViewerApplication;
import com.brilevex.common.TestError;
import com.brilevex.common.ThroughputResult;
import com.brilevex.speed.scan.MultiDownloadTask;
import com.brilevex.speed.scan.ScanMode;

/**
 * Download step of the speed test screen (test 1 of its run): the program's download test over
 * as many connections as the network suits, its speed shown on the application while it runs.
 */
public class DownloadTask extends MultiDownloadTask {

	private final SpeedTestFragment fragment;
	private final ViewerApplication app;

	public DownloadTask(SpeedTestFragment fragment, ViewerApplication app, int durationMs, long sizeBytes) {
		super(ScanMode.REGULAR, "download", app, null, -1, false, 0, durationMs, 0, sizeBytes,
				fragment.getDownloadThreadCount());
		this.fragment = fragment;
		this.app = app;
		setRetries(1);
	}

	/** The screen starts the task with execute() and no parameters, so none are passed on. */
	@Override
	protected Object doInBackground(Object[] params) {
		return runTest();
	}

	@Override
	protected void onPreExecute() {
		app.downloadPhase = true;
		super.onPreExecute();
	}

	/** Bytes so far over ms so far is the speed in KB/s (1000 bytes per second per byte/ms). */
	@Override
	protected void updateProgress(Long... values) {
		super.updateProgress(values);
		if (values[4] > 0) {
			app.downloadSpeed = values[0] / (float) values[4] * 1000f / 1024f;
		}
	}

	@Override
	protected void reportResult(ThroughputResult result) {
		super.reportResult(result);
		app.downloadPhase = false;
		if (result != null && !Double.isNaN(result.computeAverage())) {
			app.downloadResultSpeed = (float) (result.computeAverage() * 1000 / 1024);
			fragment.downloadCheck.setVisibility(View.VISIBLE);
		}
		app.lastResult = result;
		fragment.handleError(new TestError(result == null ? getLastStatus() : result.stopReason));
		fragment.runNextTask();
	}
}
