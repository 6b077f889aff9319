/*
 * Times a single-connection HTTP download. The inherited download logic runs the transfer through
 * an HttpDownloadTask per output slot, and updateProgress copies bytes and duration into result.
 * runTest then swaps the throughput result for an AVERAGE metric holding the elapsed download
 * time. parse builds an instance from a split configuration row, and copy builds a new one from
 * the inherited fields in constructor order.
 */
package com.brilevex.speed.scan;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputResult;
import com.brilevex.speed.AbstractTransferTask;

import java.util.concurrent.CountDownLatch;

import proguard.annotation.Keep;
import telsavan.http.HttpDownloadTask;
import telsavan.probe.ProbeType;

@Keep
public class HttpDownloadTimeTask extends GenericDownloadTask {

	@Keep
	public HttpDownloadTimeTask(ScanMode t, String label, BrilevexApplication application, String testhost, int index, boolean https, int connectTimeout,int readTimeout, int writeTimeout, long fileSize) {
		// The trailing 1 fixes the request count at one, where MultiDownloadTask takes it as a
		// parameter.
		super(t,label,application,testhost,index,https,connectTimeout,readTimeout,writeTimeout,fileSize,1);
	}

	@Override
	protected int getLocationId() {
		return 40;
	}

	@Override
	protected int getSessionId() {
		return 41;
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
		return "http_downtime";
	}

	protected String getTestLabel() {
		return "http_downtime";
	}
	/**
	 * With timeoutMs 10000 and graceMs 2000 this gives 5000 + 10000 + 2000 = 17000.
	 */
	public int getTotalTimeout() {
		return getConnectTimeout()+timeoutMs+graceMs;
	}

	@Override
	public HttpDownloadTimeTask copy() {
		return new HttpDownloadTimeTask(testType,name,application,controlServer,port,skipSyncCheck,priority,timeoutMs,graceMs,sizeBytes);
	}

	/**
	 * params[0] is not read; params[3] to [5] are seconds scaled to milliseconds, and params[6] is
	 * mebibytes scaled by 1048576, so "1.5" gives 1572864 bytes. A parse failure or a row shorter
	 * than seven fields returns null.
	 */
	public static HttpDownloadTimeTask parse(BrilevexApplication application, ScanMode t, String testhost, int index, String[] params){
		HttpDownloadTimeTask g = null;
		try{
			g = new HttpDownloadTimeTask(t, params[1], application, testhost, index, Boolean.parseBoolean(params[2]), Integer.parseInt(params[3]) * 1000, Integer.parseInt(params[4]) * 1000, Integer.parseInt(params[5]) * 1000, (long) (Float.parseFloat(params[6]) * 1048576));
		} catch (Throwable xx) {
		}
		return g;
	}

	@Override
	protected void updateProgress(Long... values) {
		// values needs at least five entries: index 0 is the byte count and index 4 the duration.
		result.bytesTransferred = values[0];
		result.durationMs = values[4];
	}

	@Override
	protected AbstractTransferTask createTask(CountDownLatch startSignal, CountDownLatch doneSignal, int port, int statIntervalMs) {
		return new HttpDownloadTask(targetInfo, output[port], startSignal, doneSignal, statIntervalMs);
	}

	@Override
	protected ThroughputResult runTest(String... params) {
        ThroughputResult result = super.runTest(params);
		// The result is replaced only when both timestamps are set and there is no other stop
		// reason.
		if (timeToComplete != 0 && getStartTime() != 0 && !result.hasOtherStopReason()) {
			// A start time of 1000 and completion at 4500 give 3500.
			long totalDownloadTime = timeToComplete-getStartTime();
			result = createResult("http_downtime",ThroughputResult.Metric.AVERAGE, getPing(), totalDownloadTime);
		}
		return result;
	}



}
