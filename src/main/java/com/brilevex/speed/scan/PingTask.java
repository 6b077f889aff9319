/*
 * Measures latency to one target two ways at once: a loop of HTTP GETs on the calling thread and
 * an external ICMP ping process read on a worker thread. runTest reserves bandwidth, resolves the
 * host, trims the time budget by the setup time, starts both probes, then polls the volatile
 * mIcmpRunning flag until the worker finishes. Its finally block records the end time and this
 * app's byte counters and submits results. addCommonExtras packs the HTTP and ICMP figures into an
 * Intent it is given. reset may come from another thread: it sets mStop, aborts the current
 * request and destroys the ping process.
 */
package com.brilevex.speed.scan;

import android.content.Intent;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputResult;

import com.brilevex.coverage.messaging.HttpRetryPolicy;
import com.brilevex.speed.ScanException;
import com.brilevex.speed.ScanFailedException;
import telsavan.common.Joiner;
import telsavan.icmp.PingUtils;
import telsavan.log.AppLogger;
import telsavan.probe.ProbeType;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class PingTask extends SpeedTestTask {
	/**
	 * Set by the ICMP thread and cleared only through the synchronized stopProcess, which both
	 * that thread and reset call.
	 */
	private Process mPingProc;
	/**
	 * Written by the worker thread and polled by runTest every 250 ms; volatile so the poll sees
	 * the change.
	 */
	private volatile boolean mIcmpRunning;
	private String mIpRawLine;
	private String mIpPingLine;
	private int mIpSent;
	private int mIpReceived;
	/**
	 * Fraction of lost ICMP packets; null means neither a summary line nor a sequence-based
	 * estimate was available.
	 */
	private Double mIpLoss;
    private String[] mIpStats;
    /**
     * True when mIpLoss was estimated from reply sequence numbers instead of the ping summary
     * line.
     */
    private boolean mIpLossWithCount;

    private double mRttSum;
    private int mRttCount;
    /**
     * Round-trip times in ms, one per HTTP attempt that got a 200 response with a body.
     */
    private ArrayList<Long> mTimeList = new ArrayList<Long>();
    private int mAttemptCount=0;
    private int mPingResponses = 0; //number of ping responses
    private long mTimeSum = 0L; //total time of successful pings
    private long mTotalTime = 0L; //total ping time
    /**
     * Holds minus the start time at first, so adding the current time later gives the elapsed
     * setup time.
     */
    private long mSetupTime; //time spent before the measurement starts
    
    private ArrayList<Double> mSuccessLatencyList = new ArrayList<Double>();
    
    
    private int mSuccessCount = 0;
    /**
     * Sequence numbers already counted, so a duplicated ICMP reply adds no second latency sample.
     */
    private ArrayList<Integer> mUniqueList = new ArrayList<Integer>();
    
    /**
     * Measurement budget in ms: timeoutMs, reduced by the setup time when the clock is synced.
     */
    private int mMaxDuration;
    private int mLastUniqueSeq;

    private String[] pingStats;
    private HttpUriRequest mHttpRequest;
    
    private boolean mStop=false;
    private boolean mKeepServer;
    // this app's received and sent bytes at the start and at the end of the run
    private long mStartByteCount, mStartSentByteCount, mByteCount, mSentByteCount;
    
    private int mCount;
    private int mPacketSize;
    private float mPingInterval;
    
	public PingTask(ScanMode testType, String testName,
			BrilevexApplication application, String host,
			int priority, boolean emulated, int warmup,
			int duration, int cooldown, int count,
			int packetSize) {
		super(testType, testName, application, host, priority, emulated, warmup, duration,
				cooldown);
		
		mCount = count;
		mPacketSize = packetSize;
		// Interval between pings in seconds, shared by the HTTP sleep and the ICMP -i option;
		// defaults to 0.5.
		mPingInterval = application.getSharedPrefs().getFloat("ping_interval", 0.5F);
	}

	@Override
	public String getUrl() {
		return "ping";	
	}
	
	@Override
	protected boolean isUpload() { return false; }

	@Override
	protected ThroughputResult runTest(String... params) {
		super.runTest(params);
		
		ThroughputResult result;
		if(canRunTest()) {
			try {
				// Storing the negative start time lets a later addition give elapsed ms directly,
				// e.g. -1000 + 1350 = 350.
				mSetupTime = -System.currentTimeMillis();
				
				//reserve bandwidth
				Map<String, String> reserve_eParams = new HashMap<String, String>();
				reserve_eParams.put("maxDuration", String.valueOf(timeoutMs/1000));
				try {
					// A failed reservation is tolerated when targetInfo is already set: the result
					// is labelled with its host and mKeepServer is later sent as p_if. Otherwise
					// the exception propagates to the outer catch.
					reserveBandwidth(ProbeType.HTTP_PING, true, controlServer, port, Phase.start, reserve_eParams);
				}
				catch(ScanFailedException e) {
					if (targetInfo != null) {
						this.result.label = targetInfo.host;
						lastStatus = null;
						mKeepServer = true;
					}
					else {
						throw e;
					}
				}
				catch(ScanException e) {
					throw e;
				}
				long elapsed = mSetupTime + System.currentTimeMillis();
				// DNS gets what is left of timeoutMs minus 500 ms, e.g. timeoutMs 10000 with 1200
				// ms elapsed gives 8300 ms. If setup already exceeded timeoutMs, it gets -500.
				boolean resolved = resolveHost(Math.max(0L, timeoutMs - elapsed) - 500L);
				mSetupTime += System.currentTimeMillis();
				mMaxDuration = timeoutMs;
				if (isTimeSynced())
					mMaxDuration -= (int) (mSetupTime + Math.min(mSetupTime, 0L));
				// Baseline for this app's received and sent bytes; the matching end values are
				// read in finally.
				mStartByteCount = trafficReader.getUidRxBytes();
				mStartSentByteCount = trafficReader.getUidTxBytes();
				if(!resolved)
					lastStatus = this.result.stopReason;
				else if(mMaxDuration < 1000)
					lastStatus = "SETUP_TOO_LONG";
				else {
					//start is: almost now, after possible DNS-resolution
					startTime = System.currentTimeMillis();

					//now more precisely known when the measurement starts
					notifyRestarted();

					// run the ping in separate Thread
					mIcmpRunning = true;
					// ICMP runs on its own thread so both probes cover the same window, while
					// runHttpPing blocks this thread.
					new Thread() {
						@Override
						public void run() {
							runIcmpPing();		
						}
					}.start();
					
					runHttpPing();
					
					// The loop ends once the ICMP thread has cleared mIcmpRunning, which it
					// always does on exit.
					while(mIcmpRunning)
						Thread.sleep(250L); // wait for thread completion
				}
			}
			catch(Throwable e) {
				// Any failure here, including a rethrown scan exception, replaces the result with
				// -1 values and an ERROR status.
				AppLogger.getInstance().writeThrowable(this, e);
				lastStatus = "ERROR " + e.getMessage();
				this.result = createResult("ping", ThroughputResult.Metric.AVERAGE, -1L, -1L);
			}
			finally {
				// Runs on success and failure alike, so the end time and byte counters are
				// recorded and results are submitted; a submission error is only logged.
				timeToComplete = System.currentTimeMillis();
				mByteCount = trafficReader.getUidRxBytes();
				mSentByteCount = trafficReader.getUidTxBytes();
				application.setCurrentTestIndex(-1);
				try {
					submitResults();
				} catch (Throwable e) {
					AppLogger.getInstance().writeThrowable(this, e);
				}
			}

			this.result.lowerBound = endSnapshot.getNetworkType();
			this.result.upperBound = endSnapshot.getNetworkSubtype();
			result = this.result;
		}
		else {
			// When canRunTest refuses, any status already set is kept, otherwise ALREADY_RUNNING.
			// Results are still submitted and a -1 result is returned.
			if(lastStatus == null)
				lastStatus = "ALREADY_RUNNING";
			try {
				submitResults();
			} catch (Throwable e) {
				AppLogger.getInstance().writeThrowable(this, e);
			}
			result = createResult("ping", ThroughputResult.Metric.AVERAGE, -1L, -1L);
		}

		return result;
	}
   

	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		result.mode = ThroughputResult.Metric.AVERAGE;
	}

	
	@Override
	protected boolean addCommonExtras(Intent toLaunch) {
		toLaunch.putExtra("p_if", mKeepServer);
		toLaunch.putExtra("isp", mCount);
		toLaunch.putExtra("hpi", mPingInterval);
		// HTTP round-trip times are joined with ";", e.g. 40;60;50. The pingStats extras are
		// present only after computeHttpStats has run.
		toLaunch.putExtra("hpr", Joiner.joinListWith(";", mTimeList));
		
        toLaunch.putExtra("hppr", mPingResponses);
        toLaunch.putExtra("hpps", mAttemptCount);
        
        if (pingStats != null) {
            toLaunch.putExtra("hppm",pingStats[0]);
            toLaunch.putExtra("hppA",pingStats[1]);
            toLaunch.putExtra("hppM",pingStats[2]);
            toLaunch.putExtra("hppD",pingStats[3]);
        }
        
		// ICMP ping data
		String ping_l = Joiner.joinListWith(";", mSuccessLatencyList);
		toLaunch.putExtra("isb", mPacketSize);
		toLaunch.putExtra("ir", ping_l);

        toLaunch.putExtra("ipl", mIpLoss);
        toLaunch.putExtra("iplwc", mIpLossWithCount);
        toLaunch.putExtra("ipr", mIpReceived);
        toLaunch.putExtra("ips", mIpSent);
        
        if (mIpStats != null) {
            toLaunch.putExtra("ipm",mIpStats[0]);
            toLaunch.putExtra("ipA",mIpStats[1]);
            toLaunch.putExtra("ipM",mIpStats[2]);
            toLaunch.putExtra("ipD",mIpStats[3]);
        }
      
        // The packet-count line and the first stats line are joined by a separator character; a
        // line never seen appears as the text null through %s.
        toLaunch.putExtra("ipRL",
    			String.format("%s%s%s", mIpRawLine, "\u0a05", mIpPingLine));
	
		return super.addCommonExtras(toLaunch);
	}
	
	// run ping using HTTP
	private void runHttpPing() {
		// Each run builds its own HTTP-only client, and its connection manager is shut down after
		// the loop.
		SchemeRegistry supportedSchemes = new SchemeRegistry();
	   	supportedSchemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	   	ClientConnectionManager ccm = new ThreadSafeClientConnManager(new BasicHttpParams(), supportedSchemes);
	    
	   	BasicHttpParams params = new BasicHttpParams();
		// Both timeouts are twice the per-ping share of the budget, e.g. 8000 ms over 10 pings
		// gives 1600 ms. mCount must be non-zero, or the integer division throws and runTest
		// reports an ERROR.
		HttpConnectionParams.setSoTimeout(params, mMaxDuration*2/mCount);
		HttpConnectionParams.setConnectionTimeout(params, mMaxDuration*2/mCount);
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		
		DefaultHttpClient hc = new DefaultHttpClient(ccm, params);
		
        hc.getParams().setBooleanParameter("http.connection.stalecheck", false);
        hc.setHttpRequestRetryHandler(HttpRetryPolicy.INSTANCE);
        hc.setKeepAliveStrategy(HttpRetryPolicy.INSTANCE);
        
		String target = targetInfo.path;
		String uri = (target.startsWith("http") ? "" : "http://")+(targetInfo.displayName==null?"":targetInfo.displayName+":"+targetInfo.summary+"@")+ target + targetInfo.password
		+ targetInfo.label;
		boolean ok = true;
		int i=0;
		
		ByteArrayOutputStream bout = null;
		
		for(i=0; i < mCount; i++) {
			// Both a stop request and an exhausted budget clear ok. lastStatus then tells them apart
			// as STOP or MAXTIME.
			if (mStop ||
			(System.currentTimeMillis() - startTime > mMaxDuration)) {
				ok=false;
				break;
			}
			
			try {
				long _start = System.currentTimeMillis();
				// The timestamp query makes every request URL distinct.
				mHttpRequest = new HttpGet(uri+"?dummy="+System.currentTimeMillis()); //add timestamp
				mAttemptCount++;
				HttpResponse response = hc.execute(mHttpRequest);
				// _stop is taken when execute returns, before the body is read, so the time
				// excludes the body download.
				long _stop = System.currentTimeMillis();

				// Only a 200 with an entity counts. Other statuses have their body consumed so the
				// connection is released, and exceptions are logged without ending the loop.
				if (response.getStatusLine().getStatusCode()==200) {
					
    				HttpEntity resEntity = response.getEntity();
    
    				if (resEntity != null) {
    					bout = new ByteArrayOutputStream();
    					resEntity.writeTo(bout);
    					mTimeList.add(_stop-_start);
    					mTotalTime += (_stop-_start);
    					mPingResponses++;
    					if(mPingResponses > 0) {
    						mSuccessCount++;
        					mTimeSum += (_stop-_start);
    					}
    				}
				} else if (response.getEntity() != null) {
					response.getEntity().consumeContent();
				}
			} catch (IOException e0) {
				AppLogger.getInstance().writeThrowable(this, e0);
			} catch (Exception e) {
				AppLogger.getInstance().writeThrowable(this, e);
			} finally {
				if (bout != null) try {bout.close();} catch (IOException e) {
					AppLogger.getInstance().writeThrowable(this, e);
				}
			}
			publishProgress();
			// No sleep follows the last attempt or a stop request, so the loop ends without an
			// extra interval.
			if ((i < mCount - 1) && !mStop) { //we minus one, since the for loop would break without sleeping after the last iteration
				try {
					Thread.sleep((long)(mPingInterval*1000.0f));
				} catch (InterruptedException e) {
					//don't do anything
				}
			}
		}
		
		// Shut down the connection manager to ensure immediate deallocation of all system resources
		try {
			ccm.shutdown();
		}
		catch (Throwable t) {
			//doesnt matter
		}
		
		//status
		if (mStop) 
			lastStatus="STOP";
		else
			if (ok)
				lastStatus="CLOSE";
			else
				lastStatus="MAXTIME";
		
		//process data
		computeHttpStats(); 
			
		// Total successful round-trip time and success count, e.g. times 40, 60 and 50 ms give 150
		// and 3.
		result = createResult("ping", ThroughputResult.Metric.AVERAGE, mTotalTime, mTimeList.size());
		return;
 	}
	 
	/**
	 * Fills pingStats with min, integer mean, max and population standard deviation of mTimeList,
	 * as strings. For 40, 60 and 50 that is 40, 50, 60 and about 8.165. An empty list leaves all
	 * four null.
	 */
	private void computeHttpStats() {
	//Performs statistical calculations in this test

		pingStats = new String[4]; //min avg max stdev

		if (!mTimeList.isEmpty()) {
			long mMax = 0L;
			long mMin = Long.MAX_VALUE;
			long mSum = 0L;

			for (Long pingTime : mTimeList) {
				mMin = Math.min(mMin, pingTime);
				mMax = Math.max(mMax, pingTime);
				mSum += pingTime;
			}

			pingStats[0] = String.valueOf(mMin);
			// Integer division truncates, e.g. 10 and 15 give 12 here, while the stdev uses the
			// exact 12.5.
			pingStats[1] = String.valueOf((mSum / mTimeList.size()));
			pingStats[2] = String.valueOf(mMax);

		//Convert to double for the next values
			// avg time 
			double mAvg = (double) mSum/mTimeList.size();
			double sqrDiffToMean = 0;

			// std deviation
			for (Long pingTime : mTimeList) {
				sqrDiffToMean += (pingTime-mAvg)*(pingTime-mAvg);
			}
			double mStdev = Math.sqrt((sqrDiffToMean/mTimeList.size()));;
			pingStats[3] = String.valueOf(mStdev);
		}
	}

	// run the ping
	private void runIcmpPing() {
		// PingUtils picks the binary from targetInfo.retryCount; null means no binary to run.
		String ping = PingUtils.binaryPath(targetInfo.retryCount);
		// With no ping binary, mPingProc and mIcmpRunning are cleared so the waiting loop in runTest can end.
		if(ping == null) {
			mPingProc = null;
			mIcmpRunning = false;
			return;
		}
		
		String mErrorMsg=null;
		// The finally block destroys the process and clears mIcmpRunning on every exit path, which
		// is what lets runTest's wait loop end.
		try {
			// The -w deadline is the budget in whole seconds minus 2, e.g. 8500 ms gives 6.
			// targetInfo.user is the ping target.
			String mCmd = PingUtils.buildCommand(ping, "-i", mPingInterval, "-s", mPacketSize, "-w", (mMaxDuration/1000-2), "-c", mCount, targetInfo.user);
			mPingProc = Runtime.getRuntime().exec(mCmd);
			InputStream in = mPingProc.getInputStream();
			BufferedReader bin = new BufferedReader(new InputStreamReader(in));
			String line;
			
			mRttSum=0;
			mRttCount=0;
			mIpSent=0;
			while((line=bin.readLine()) != null){
				// A reply line gives a sequence number and a time. A sequence seen before is
				// skipped, so each probe is counted once.
				String[] reply = PingUtils.parseReply(line);
				if (reply != null) {
					mLastUniqueSeq = Integer.parseInt(reply[0]); //sequence
					double t = Double.parseDouble(reply[1]); //time
					if(!mUniqueList.contains(mLastUniqueSeq)) {
						mSuccessLatencyList.add(t);
						mRttCount++;
						mRttSum+=t;
						mUniqueList.add(mLastUniqueSeq);
					}
				}
				
				int[] sirr = PingUtils.parsePacketCounts(line);
				if (sirr != null) {
					mIpRawLine = line;
					mIpSent = sirr[0];
					mIpReceived = sirr[1];
					// Loss is 1 - received/sent, e.g. 10 sent and 8 received give 0.2.
					mIpLoss = (1-((double)mIpReceived)/mIpSent);
					mIpLossWithCount = false;
				}
              
				// The parse of every line replaces mIpStats, while mIpPingLine keeps only the
				// first line that parsed to non-null.
				mIpStats = PingUtils.parseStats(line);
				if (mIpStats != null && mIpPingLine == null) {
                    mIpPingLine = line;
				}
			}
			// Without a summary line, loss is estimated from the last sequence seen, e.g. 8 unique
			// replies by sequence 10 give 0.2. It is then flagged through mIpLossWithCount.
			if((mIpLoss==null) || (mIpLoss==Double.MIN_VALUE)) {
				if (mLastUniqueSeq > 0) {
					mIpLossWithCount=true;
					mIpLoss=(1-((double)mSuccessLatencyList.size()/mLastUniqueSeq));
				}
			}
	        double avgRTT = mRttSum/mRttCount;
		} catch (Throwable t) {
			mErrorMsg = "ERROR " + t.getMessage();
		}
		finally {stopProcess(); mIcmpRunning = false;}
	}
	
	// stop ping process
	private synchronized void stopProcess() {
		// The field is nulled even if destroy throws, so a second call, from reset or the worker,
		// only clears it again.
		try {
			if(mPingProc != null)
				mPingProc.destroy();
		}
		catch(Exception e) {
			AppLogger.getInstance().writeThrowable(this, e);
		}
		finally {
			mPingProc = null;
		}
	}
	
	@Override
	public void reset() {
		// mStop ends the HTTP loop at its next check, and abort cuts a blocked execute short.
		// Destroying the process ends the ICMP reading loop.
		mStop=true;
		if (mHttpRequest!=null) {
			try {
				mHttpRequest.abort();
			}
			catch(Throwable t) {
				//nothing
			}
		}
		stopProcess();
	}

	@Override
	public SpeedTestTask copy2() {
		return copy();
	}

	@Override
	public PingTask copy() {
		return new PingTask(testType, name, application, controlServer, port, skipSyncCheck, priority, timeoutMs, graceMs, mCount,mPacketSize);
	}

	@Override
	protected int getLocationId() {
		return -1; // a ping request has no location id;
	}

	@Override
	protected int getSessionId() {
		return 49;
	}

	@Override
	protected long getPing() {
		return -1L;
	}

	@Override
	protected ProbeType getNetworkType() { return ProbeType.HTTP_PING; }
	
	@Override
	public long getDurationMs() {
		 // startTime is reset just before the probes start, so this spans the measurement plus the
		 // submission steps in finally.
		 return timeToComplete - startTime;
	}
	
//AsyncTask specific methods
	
	@Override
	protected void updateProgress(Long... values) {
		// Progress reuses result fields: bytesTransferred holds summed successful round-trip ms,
		// and durationMs holds the success count.
		result.bytesTransferred = mTimeSum;
		result.durationMs = mSuccessCount;
	}
	
	/**
	 * Arguments are positional: 1 name, 2 emulated flag, 3 to 5 warmup, duration and cooldown in
	 * seconds converted to ms, 7 count, 8 packet size; index 6 is not read. A short array or
	 * unparsable value returns null.
	 */
	public static PingTask parse(BrilevexApplication application, ScanMode testType, String host, int priority, String[] args) {
		PingTask test = null;
		try {
			test = new PingTask (testType,
						args[1], //name
						application,
						host,
						priority,
						Boolean.parseBoolean(args[2]), //forced(?)
						Integer.parseInt(args[3])*1000, //warmup
						Integer.parseInt(args[4])*1000, //duration
						Integer.parseInt(args[5])*1000, //cooldown
						Integer.parseInt(args[7]), //count
						Integer.parseInt(args[8]));  //packet size
		}
		catch(Throwable t) {
			// malformed arguments yield null
		}
		return test;
	}
}
