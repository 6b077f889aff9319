/*
 * Placeholder speed-test task that runs the base runTest and returns a null result. It reports no
 * network type, session, location or ping. Its duration and sample count come out as 0 in cell
 * mode, and as timeoutMs in any other mode.
 */
package com.brilevex.speed.scan;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputResult;

import telsavan.probe.ProbeType;

public class NopTask extends SpeedTestTask {

	public NopTask(ScanMode testType, String testName, BrilevexApplication application, boolean emulated, int warmup,
			int duration, int cooldown) {
		super(testType, testName, application, null, -1, emulated, warmup, duration,
				cooldown);
	}

	@Override
	public String getUrl() {
		return "nop";
	}

	@Override
	protected boolean isUpload() { return false; }

	@Override
	protected ThroughputResult runTest(String... params) {
		// The base runTest still runs, but there is no measurement, so callers always get null
		// from this task.
		super.runTest(params);
		
		return null;
	}

	@Override
	protected ProbeType getNetworkType() { return null; }

	@Override
	protected int getSessionId() { return -1; }

	@Override
	protected long getPing() {
		return 0;
	}

	@Override
	protected int getLocationId() { return -1; }

	@Override
	public SpeedTestTask copy2() {
		return copy();
	}

	@Override
	public NopTask copy() {
		return new NopTask(testType, name, application, skipSyncCheck, priority, timeoutMs, graceMs);
	}

	@Override
	public long getDurationMs() {
		// if cell-mode, then the total time is irrelevant
		return "cell".equals(application.getSharedPrefs().getString("mode_of_operation",
				application.getConfigurationDefaults().getModeOfOperation())) ? 0L : timeoutMs;
	}
	
	@Override
	public int getSampleCount() {
		// if cell-mode, then the total time is irrelevant
		return "cell".equals(application.getSharedPrefs().getString("mode_of_operation",
				application.getConfigurationDefaults().getModeOfOperation())) ? 0 : timeoutMs;
	}
}
