/*
 * Times a single-connection HTTP upload. The inherited upload logic runs the transfer through an
 * HttpUploadTask per input slot, and updateProgress copies bytes and duration into result. runTest
 * then swaps the throughput result for an AVERAGE metric holding the elapsed upload time. parse
 * builds an instance from a split configuration row, and copy builds a new one from the inherited
 * fields in constructor order.
 */
package com.brilevex.speed.scan;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputResult;
import com.brilevex.speed.AbstractUploadTask;

import java.util.concurrent.CountDownLatch;

import proguard.annotation.Keep;
import telsavan.http.HttpUploadTask;
import telsavan.probe.ProbeType;

@Keep
public class HttpUploadTimeTask extends GenericUploadTask {

	@Keep
	public HttpUploadTimeTask(ScanMode t, String label, BrilevexApplication application, String testhost, int index, boolean https, int connectTimeout,int readTimeout, int writeTimeout, int fileSize) {
		// The trailing 1 fixes the request count at one, where MultiUploadTask takes it as a
		// parameter.
		super(t,label,application,testhost,index,https,connectTimeout,readTimeout,writeTimeout,fileSize,1);
	}

	@Override
	protected int getLocationId() {
		return 42;
	}

	@Override
	protected int getSessionId() {
		return 43;
	}

	@Override
	protected ProbeType getNetworkType() {
		return ProbeType.HTTP;
	}
	protected int getConnectTimeout() {
		return 5000;
	}

	@Override
	public String getUrl() {
		return "http_uptime";
	}

	protected String getTestLabel() {
		return "http_uptime";
	}

	/**
	 * With timeoutMs 10000 and graceMs 2000 this gives 5000 + 10000 + 2000 = 17000.
	 */
	public int getTotalTimeout() {
		return getConnectTimeout()+timeoutMs+graceMs;
	}

	@Override
	public HttpUploadTimeTask copy() {
		return new HttpUploadTimeTask(testType,name,application,controlServer,port,skipSyncCheck,priority,timeoutMs,graceMs,sizeBytes);
	}

	/**
	 * params[0] is not read; params[3] to [5] are seconds scaled to milliseconds, and params[6] is
	 * mebibytes scaled by 1048576, so "1.5" gives 1572864 bytes. The int cast saturates, so 2048
	 * or more becomes Integer.MAX_VALUE. A parse failure or a short row returns null.
	 */
	public static HttpUploadTimeTask parse(BrilevexApplication application, ScanMode t, String testhost, int index, String[] params){
		HttpUploadTimeTask g = null;
		try{
			g = new HttpUploadTimeTask(t, params[1], application, testhost, index, Boolean.parseBoolean(params[2]), Integer.parseInt(params[3]) * 1000, Integer.parseInt(params[4]) * 1000, Integer.parseInt(params[5]) * 1000,(int) (Float.parseFloat(params[6]) * 1048576));
		} catch (Throwable xx) {
		}
		return g;
	}

	@Override
	protected ThroughputResult runTest(String... params) {
        ThroughputResult result = super.runTest(params);
		// The result is replaced only when both timestamps are set and there is no other stop
		// reason.
		if (timeToComplete != 0 && getStartTime() != 0 && !result.hasOtherStopReason()) {
			// A start time of 1000 and completion at 4500 give 3500.
			long totalUploadTime = timeToComplete-getStartTime();
			result = createResult("http_uptime",ThroughputResult.Metric.AVERAGE, getPing(), totalUploadTime);
		}
		return result;
	}

	@Override
	protected void updateProgress(Long... values) {
		// values needs at least five entries: index 0 is the byte count and index 4 the duration.
		result.bytesTransferred = values[0];
		result.durationMs = values[4];
	}

	@Override
	protected AbstractUploadTask createTask(CountDownLatch startSignal, CountDownLatch doneSignal, int port, int statIntervalMs, long sizeBytes) {
		// Passes the task's read timeout, the connect timeout and the per-call size.
		return new HttpUploadTask(targetInfo,input[port],startSignal,doneSignal,timeoutMs,statIntervalMs,sizeBytes);
	}



}
