/*
 * Task that only waits: it sleeps for a fixed offset plus a random delay drawn once at
 * construction from 0 to duration-1 ms, then returns a null result. It reports no network type,
 * session, location or ping. Its duration and sample count both report the random delay.
 */
package com.brilevex.speed.scan;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputResult;

import telsavan.probe.ProbeType;

import java.util.Random;

public class RandomWaitTask extends SpeedTestTask {

	private int delayMillis;
	private int waitOffset;
	
	public RandomWaitTask(ScanMode testType, String testName, BrilevexApplication application, boolean emulated, int warmup,
			int duration, int cooldown, int waitOffset) {
		super(testType, testName, application, null, -1, emulated, warmup, duration,
				cooldown);
		// nextInt throws unless duration is positive, so a zero duration fails construction, and
		// parse then returns null. Each construction, copy included, draws a new delay.
		delayMillis=new Random().nextInt(duration); // 0 to duration-1
		this.waitOffset=waitOffset;
	}

	@Override
	public String getUrl() {
		return "randomwait";
	}

	@Override
	protected boolean isUpload() { return false; }

	@Override
	protected ThroughputResult runTest(String... params) {
		super.runTest(params);
		// random wait task
		try {
			// E.g. an offset of 2000 and a delay of 1234 sleep 3234 ms; an interrupt just ends the
			// wait early.
			Thread.sleep(waitOffset + delayMillis);
		} catch (InterruptedException e0) {
			//nothing
		}
		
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

	/**
	 * Arguments 3 to 6 are seconds converted to ms, with args[6] the wait offset. Any parse
	 * failure returns null.
	 */
	public static RandomWaitTask parse(BrilevexApplication application, ScanMode testType, String testName, int priority, String[] args) {
		RandomWaitTask test = null;
		try {
			test = new RandomWaitTask (
					testType,
					args[1], // name
					application,
					Boolean.parseBoolean(args[2]),
					Integer.parseInt(args[3])*1000,
					Integer.parseInt(args[4])*1000,
					Integer.parseInt(args[5])*1000,
					Integer.parseInt(args[6])*1000);
		}
		catch(Throwable t) {
			//nothing
		}
		return test;
	}

	@Override
	public SpeedTestTask copy2() {
		return copy();
	}

	@Override
	public RandomWaitTask copy() {
		return new RandomWaitTask(testType, name, application, skipSyncCheck, priority, timeoutMs, graceMs, waitOffset);
	}

	@Override
	public long getDurationMs() {
		// Only the random part is reported; waitOffset is not included.
		return delayMillis;
	}
	
	@Override
	public int getSampleCount() {
		return delayMillis;
	}
	
}
