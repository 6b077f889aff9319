/*
 * Measures two-way UDP throughput as a background task; subclasses supply prepareSession, stopScan
 * and updateResults, which refreshes sendResults and receiveResults. onPreExecute creates the
 * UdpTest result and makes this task the listener of a UdpResultReceiver. runTest then calls
 * measureAchievableRate, which prepares the session, polls both direction results while adding
 * ScanResult2 entries to hostHistory, stops the scan, fills in final messages and submits.
 * lastStatus, hostHistory, timeToComplete and the two result objects are shared across these
 * steps.
 */
package com.brilevex.speed.scan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.brilevex.common.CommonCONST;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputResult;
import com.brilevex.speed.ScanException;
import com.brilevex.speed.udp.UdpResultReceiver;
import com.brilevex.speed.udp.UdpSample;
import com.brilevex.speed.udp.UdpTest;
import com.brilevex.speed.udp.UdpTestResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Scanner;

import telsavan.log.AppLogger;

/**
 * Polls send and receive UDP results in 500 ms cycles until both summaries carry a message, both
 * directions report an error, the run exceeds timeoutMs, or running is cleared.
 */
public abstract class AchievableRateTask extends SpeedTestTask implements UdpResultReceiver.ResultListener {
	protected UdpResultReceiver resultReceiver;
	/**
	 * One result per direction; the loop reads their summaries and errors to decide when to stop,
	 * and the final UdpTest holds them as {sendResults, receiveResults}. Both must be non-null
	 * when the loop first checks them, which normally happens before any updateResults call.
	 */
	public UdpTestResult sendResults, receiveResults;
	protected Context context;
	protected String clientId, clientKey;
	protected int maxSamples, sampleCount;

	public AchievableRateTask(ScanMode t, String label, BrilevexApplication application,String testhost, int index, boolean https, int connectTimeout, int readTimeout, int writeTimeout, int maxSamples) {
		this(t,label,application,testhost,index,https,connectTimeout,readTimeout,writeTimeout,maxSamples,maxSamples);
	}
	/**
	 * The id gets an "and-" prefix and the key appends "@" plus the application key, so id x and
	 * key k give clientId "and-x" and clientKey "and-x@k". sampleCount starts at minSamples, and
	 * the shorter constructor passes maxSamples for both.
	 */
	public AchievableRateTask(ScanMode t, String label, BrilevexApplication application,String testhost, int index, boolean https, int connectTimeout, int readTimeout, int writeTimeout, int maxSamples, int minSamples) {
		super(t,label,application,testhost,index,https,connectTimeout,readTimeout,writeTimeout);
        this.context = application;
		String safe_cid = CommonCONST.getAnonymousPhoneId(application);
		this.clientId = "and-" + safe_cid;
		this.clientKey = this.clientId + "@" + application.getKey();
		this.maxSamples = maxSamples;
		this.sampleCount = minSamples;
	}

	@Override
	protected boolean addCommonExtras(Intent intent) {
		intent.putExtra("s_ci", sessionCellId);
		intent.putExtra("st_rI", String.valueOf(application.cachedTimestamp));
		return true;
	}

	@Override
	protected boolean addSampleExtras(Intent intent, ScanResult2 sample) {
		intent.putExtra("s_ci", sessionCellId);
		intent.putExtra("st_rI",String.valueOf(application.cachedTimestamp));
		return true;
	}

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one; the new result becomes application.currentMeasurement before any test work starts.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        lastStatus = "ONGOING";
        result = createResult(ThroughputResult.Metric.THROUGHPUT);
        application.currentMeasurement = result;
        resultReceiver = new UdpResultReceiver(new Handler());
        resultReceiver.setListener(this);
    }

    /**
     * Network type and subtype come from endSnapshot, or -1 for both when there is none;
     * lastStatus and hostHistory are taken as they stand at the call, so lastStatus must be set
     * first.
     */
    protected UdpTest createResult(ThroughputResult.Metric metric){
        if(endSnapshot != null)
            return new UdpTest(endSnapshot.getNetworkType(),endSnapshot.getNetworkSubtype(),metric,lastStatus,hostHistory);
        else
            return new UdpTest(-1,-1,metric,lastStatus,hostHistory);
    }

    public void readFileLines(String fname) {
		if (fname != null) {
			try {
				Scanner scanner = new Scanner(new File(fname));
				while (scanner.hasNextLine()) {
					@SuppressWarnings("unused")
					String line = scanner.nextLine();
				}
				scanner.close();
			} catch (FileNotFoundException fnfE) {
			} catch (Throwable t) {
                AppLogger.getInstance().writeThrowable(this,t);
            }
		}
	}

	protected abstract String getTypeName();

	protected abstract void updateResults() throws FileNotFoundException, ScanException;

	protected abstract void stopScan(String message);

	protected abstract void  prepareSession() throws ScanException;

	protected void onProgress(UdpTestResult... progress){

    }
	@Override
	public long getDurationMs(){
		return timeToComplete-windowStart;
	}

	protected abstract String getLabel();

	@Override
	protected void reportResult(ThroughputResult result) {
		super.reportResult(result);
	}

	@Override
	protected void onPostExecute(Object result) {
		reportResult((ThroughputResult) result);
	}

	@Override
	protected void onProgressUpdate(Object[] values) {
		// publishProgress hands over an Object[], so the results are copied into a typed array.
		this.onProgress(Arrays.copyOf(values, values.length, UdpTestResult[].class));
	}

	@Override
	protected ThroughputResult runTest(String[] params) {
		return measureAchievableRate(params);
	}

	@Override
	protected int getLocationId() {
		return 19;
	}

	@Override
	protected int getSessionId() {
		return 20;
	}

	@Override
	protected long getPing() {
		return -1L;
	}

	protected UdpTest measureAchievableRate(String... params) {
        super.runTest(params);
		UdpTest udpResult=null;
        if(!canRunTest()){ //dont allow concurrent measurements
            if(lastStatus==null)
                lastStatus = "ALREADY_RUNNING";
            // When refused, an existing lastStatus is kept and ALREADY_RUNNING is used only if it
            // is null; the test index is reset to -1, and the returned result has no results
            // array.
            application.setCurrentTestIndex(-1);
            try {
                submitResults();
            }catch (Throwable t){
                AppLogger.getInstance().writeThrowable(this,t);
            }
            udpResult = createResult(ThroughputResult.Metric.THROUGHPUT);
            return udpResult;
        }
		try {
			try {
				rangeStart = currentRange();
				timeStart = currentTime();

				prepareSession();

				int n = 1;
				boolean finished = false;
				long sessionStartTime = System.currentTimeMillis();
				long currentTime = sessionStartTime;
				// History entry 0 marks the session start; progress entries are numbered 1, 2, and
				// so on, and the final entry takes the next number.
				hostHistory.add2(new ScanResult2(trafficMonitor.isScreenOnNow(),gpsTracker==null ? null : gpsTracker.lastLocation,locationProvider.getLastLocation(),currentTime,snapshotTracker.buildSnapshot("achievableRateTask"),0));
				// With exact 500 ms cycles progress fires on the third cycle: at 1000 ms the check
				// 1000 > 1000 fails and at 1500 ms it passes, while any drift past 1000 ms makes
				// it fire on the second.
				int sleepTimeMs = 500, reportFrequencyMs = 1000;
				long timeSinceLastProgress = currentTime, timeSinceLastCycle = System.currentTimeMillis();
				try {
					boolean isSuccess = false, isException = false;
					long runDuration = 0;
					while (!finished && running) {
						// Time spent on work since the last wake-up is taken off the 500 ms: if
						// updateResults took 300 ms the thread sleeps 200 ms, and work longer than
						// 500 ms gives a sleep of 0.
						long sleepTime = Math.max(0, sleepTimeMs - (System.currentTimeMillis() - timeSinceLastCycle));
						try {
							Thread.sleep(sleepTime);
						} catch (InterruptedException e) {
							// An interrupt is only logged; the loop goes on until it finishes or
							// running is cleared.
							AppLogger.getInstance().writeThrowable(this,e);
						}
						timeSinceLastCycle = System.currentTimeMillis();
						if (timeSinceLastCycle - timeSinceLastProgress > reportFrequencyMs) {
							updateResults();
							publishProgress(sendResults, receiveResults);

							int progressNumber = n++;
							AppLogger.getInstance().write(this,"Published progress");
							hostHistory.add2( new ScanResult2(trafficMonitor.isScreenOnNow(),gpsTracker==null ? null : gpsTracker.lastLocation,locationProvider.getLastLocation(),timeSinceLastCycle,snapshotTracker.buildSnapshot("achievableRateTask"),progressNumber));
							AppLogger.getInstance().write(this,"added to progress reporting");
							timeSinceLastProgress = timeSinceLastCycle;
						}

						currentTime = System.currentTimeMillis();
						runDuration = currentTime - sessionStartTime;
						boolean isFinished;
						// Success needs a summary message in both directions; one direction alone
						// keeps the loop going.
						isSuccess = (sendResults.getSummary().getMessage() != null && receiveResults.getSummary().getMessage() != null);
						isFinished = isSuccess;
						// a failure is only reported when both directions carry an error
						isException = (sendResults.getMessage() != null || sendResults.getErrno() != null) && (receiveResults.getMessage() != null || receiveResults.getErrno() != null);
						isFinished = isFinished || isException;

						// timeoutMs caps the whole run here, not a single socket read.
						if (runDuration > timeoutMs) {
							isFinished = true;
						}
						finished = finished || isFinished;
					}
					// Update percentage and results one last time.

					updateResults();

					int progressNumber = n++;
					hostHistory.add2( new ScanResult2(trafficMonitor.isScreenOnNow(),gpsTracker==null ? null : gpsTracker.lastLocation,locationProvider.getLastLocation(), System.currentTimeMillis(),snapshotTracker.buildSnapshot("achievableRateTask"),progressNumber));
					// Precedence is STOP when running was cleared, then FAIL, then LOSS_RATE
					// whenever success was not reached, including a timeout, and MAXTIME only when
					// both summaries arrived after timeoutMs. With timeoutMs 10000, a run ending
					// at 10200 ms with only the send summary gives LOSS_RATE.
					if (!running) {
						lastStatus = "STOP";
					} else {
						if(isException)
							lastStatus = "FAIL";
						else if(!isSuccess)
							lastStatus = "LOSS_RATE";
						else if(runDuration>timeoutMs)
							lastStatus = "MAXTIME";
						else
							lastStatus = "FINISHED";
					}



				} catch (Throwable t) {
					// The status includes the throwable's toString, and the finally block still
					// sets timeToComplete.
					lastStatus = "EXCEPTION-"+t;
					AppLogger.getInstance().writeThrowable(this,t);
				} finally {
					// When both directions report a loss time, the later of the two replaces the
					// wall-clock end time.
					timeToComplete = System.currentTimeMillis();
					if(sendResults.getLossTime() != null && receiveResults.getLossTime() != null)
						timeToComplete = Math.max(sendResults.getLossTime(),receiveResults.getLossTime());
				}
				stopScan(lastStatus);
				rangeEnd = currentRange();
				timeEnd = currentTime();
				// A one-second pause comes before a last updateResults whose failures are ignored,
				// so messages and submission below still run.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				try {
					updateResults();
				}catch (Throwable t){

				}
			} catch (Throwable tt) {
				AppLogger.getInstance().writeThrowable(this,tt);
			}
			// Only a still-running task overwrites both directions' messages with lastStatus; "No
			// data" is set only when lastStatus is null and that direction has neither a summary
			// message nor its own message.
			if (running) {
				if (lastStatus != null) {
					sendResults.setMessage(lastStatus);
					receiveResults.setMessage(lastStatus);
				} else {
					if (sendResults.getSummary().getMessage() == null && sendResults.getMessage() == null) {
						sendResults.setMessage("No data");
					}
					if (receiveResults.getSummary().getMessage() == null && receiveResults.getMessage() == null) {
						receiveResults.setMessage("No data");
					}
				}
			}
			if (sendResults != null) {
				for (UdpSample udpSample : sendResults.getSamples()) {
				}
			}
			if (receiveResults != null) {
				for (UdpSample udpSample : receiveResults.getSamples()) {
				}
			}
			try {
				submitResults();
			}catch (Throwable t){
				AppLogger.getInstance().writeThrowable(this,t);
			}
			// lastStatus becomes RESULT before createResult so that the returned UdpTest carries
			// that status.
			lastStatus = "RESULT";
			udpResult = createResult(ThroughputResult.Metric.THROUGHPUT);
			udpResult.results = new UdpTestResult[]{sendResults,receiveResults};
		} catch (Exception e) {
			AppLogger.getInstance().writeThrowable(this,e);
			udpResult = null;
		}
        return udpResult;
	}

	@Override
	public void onResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
		}
	}

}
