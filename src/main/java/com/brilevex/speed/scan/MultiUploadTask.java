/*
 * Runs an HTTP upload over a configurable number of requests, creating an HttpUploadTask for each
 * input slot that the inherited upload logic asks for. parse reads the request count from
 * params[7], and copy passes connectionCount on to the new instance.
 */
package com.brilevex.speed.scan;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.speed.AbstractUploadTask;

import java.util.concurrent.CountDownLatch;

import proguard.annotation.Keep;
import telsavan.http.HttpUploadTask;
import telsavan.probe.ProbeType;

@Keep
public class MultiUploadTask extends GenericUploadTask {

	@Keep
	public MultiUploadTask(ScanMode t, String label, BrilevexApplication application, String testhost, int index, boolean https, int connectTimeout,int readTimeout, int writeTimeout, int fileSize, int requests) {
		super(t,label,application,testhost,index,https,connectTimeout,readTimeout,writeTimeout,fileSize,requests);
	}

	@Override
	protected int getLocationId() {
		return 30;
	}

	@Override
	protected int getSessionId() {
		return 29;
	}

	@Override
	protected ProbeType getNetworkType() {
		return ProbeType.HTTP;
	}

	protected String getTestLabel() {
		return "http_upload";
	}

	@Override
	public String getUrl() {
		return "http_upload";
	}

	@Override
	public MultiUploadTask copy() {
		return new MultiUploadTask(testType,name,application,controlServer,port,skipSyncCheck,priority,timeoutMs,graceMs,sizeBytes,connectionCount);
	}
	/**
	 * Eight fields are needed: params[3] to [5] are seconds turned into milliseconds, params[6]
	 * mebibytes turned into bytes, with the int cast saturating at Integer.MAX_VALUE, and
	 * params[7] the request count. A parse failure or a short row returns null.
	 */
	public static MultiUploadTask parse(BrilevexApplication application, ScanMode t, String testhost, int index, String[] params){
		MultiUploadTask g = null;
		try{
			g = new MultiUploadTask(t,params[1],application,testhost,index,Boolean.parseBoolean(params[2]),Integer.parseInt(params[3])*1000,Integer.parseInt(params[4])*1000,Integer.parseInt(params[5])*1000,(int) (Float.parseFloat(params[6])*1048576),Integer.parseInt(params[7]));
		}catch (Throwable xx){}
		return g;
	}


	@Override
	protected AbstractUploadTask createTask(CountDownLatch startSignal, CountDownLatch doneSignal, int port, int statIntervalMs, long sizeBytes) {
		return new HttpUploadTask(targetInfo,input[port],startSignal,doneSignal,timeoutMs,statIntervalMs,sizeBytes);
	}

}
