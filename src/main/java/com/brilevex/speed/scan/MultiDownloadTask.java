/*
 * Runs an HTTP download over a configurable number of requests, creating an HttpDownloadTask for
 * each output slot that the inherited download logic asks for. parse reads the request count from
 * params[7], and copy passes connectionCount on to the new instance.
 */
package com.brilevex.speed.scan;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.speed.AbstractTransferTask;

import java.util.concurrent.CountDownLatch;

import proguard.annotation.Keep;
import telsavan.http.HttpDownloadTask;
import telsavan.probe.ProbeType;

@Keep
public class MultiDownloadTask extends GenericDownloadTask{

	@Keep
	public MultiDownloadTask(ScanMode t, String label, BrilevexApplication application,String testhost, int index, boolean https, int connectTimeout,int readTimeout, int writeTimeout,long fileSize,int requests) {
		super(t,label,application,testhost,index,https,connectTimeout,readTimeout,writeTimeout,fileSize,requests);
	}

	@Override
	protected int getLocationId() {
		return 28;
	}

	@Override
	protected int getSessionId() {
		return 27;
	}



	@Override
	protected ProbeType getNetworkType() {
		return ProbeType.HTTP;
	}

	protected String getTestLabel() {
		return "http_download";
	}

	@Override
	public String getUrl() {
		return "http_download";
	}

	@Override
	public MultiDownloadTask copy() {
		return new MultiDownloadTask(testType,name,application,controlServer,port,skipSyncCheck,priority,timeoutMs,graceMs,sizeBytes,connectionCount);
	}

	@Override
	protected AbstractTransferTask createTask(CountDownLatch startSignal, CountDownLatch doneSignal, int port, int statIntervalMs) {
		return new HttpDownloadTask(targetInfo, output[port], startSignal, doneSignal, statIntervalMs);
	}

	/**
	 * Eight fields are needed: params[1] is the label, params[2] the https flag, params[3] to [5]
	 * seconds turned into milliseconds, params[6] mebibytes turned into bytes, and params[7] the
	 * request count. A parse failure or a short row returns null.
	 */
	public static MultiDownloadTask parse(BrilevexApplication application, ScanMode t, String testhost, int index, String[] params){
		MultiDownloadTask g = null;
		try{
			g = new MultiDownloadTask(t,params[1],application,testhost,index,Boolean.parseBoolean(params[2]),Integer.parseInt(params[3])*1000,Integer.parseInt(params[4])*1000,Integer.parseInt(params[5])*1000, (long) (Float.parseFloat(params[6])*1048576),Integer.parseInt(params[7]));
		}catch (Throwable xx){}
		return g;
	}
}
