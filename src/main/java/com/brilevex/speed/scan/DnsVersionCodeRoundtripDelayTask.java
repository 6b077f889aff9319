/*
 * Measures DNS round-trip delay by sending up to pingCount queries half a second apart and timing
 * each one. The run stops early when it would overrun timeoutMs. Each query that neither times out
 * nor hits a network error adds a delay and a timestamped network and location snapshot to
 * hostHistory. It also publishes progress, whose handler copies the running sums into result. At
 * the end the results are always submitted, and a ThroughputResult is built unless fewer than two
 * replies arrived. addCommonExtras later turns the snapshot history into comma-separated report
 * extras.
 */
package com.brilevex.speed.scan;

import android.content.Intent;
import android.location.Location;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputResult;
import com.brilevex.common.ThroughputTest;
import com.brilevex.coverage.scan.NetworkSnapshot;
import com.brilevex.pps.LocationFix;
import com.brilevex.speed.SpeedTestTarget;

import java.util.ArrayList;
import java.util.List;

import proguard.annotation.Keep;

import telsavan.dns.DnsQuery;
import telsavan.log.AppLogger;
import telsavan.probe.ProbeType;

@Keep()
public class DnsVersionCodeRoundtripDelayTask extends SpeedTestTask
{
    @Override
   public SpeedTestTask copy2() {
		return copy3();
	}

	/**
     * Number of pings to request
     */
    private int pingCount;
    /**
     * First delay
     */
    private long firstDelay;
    /**
     * Average delay
     */
    private Double averageDelay;

    @Keep
	public DnsVersionCodeRoundtripDelayTask(ScanMode kind, String _label, BrilevexApplication _application, boolean _sync, int _maxAttempts, int _connectTimeout, int _readTimeout, int _pingCount)
    {
        // No control host is passed and the port is -1, because the queries go through DnsQuery.
        super(kind, _label, _application, null, -1, _sync, _maxAttempts, _connectTimeout, _readTimeout);
        pingCount = _pingCount;
    }

    /**
     * Creates a copy of this task
     */
    public DnsVersionCodeRoundtripDelayTask copy3()
    {
        // The copy is rebuilt from constructor arguments only, so this class's counters and delay
        // list start empty in it.
        return new DnsVersionCodeRoundtripDelayTask(testType, name, application,
        		skipSyncCheck, priority, timeoutMs, graceMs, pingCount);
    }

    @Override
    protected boolean isUpload()
    {
        return false;
    }
    @Override
    protected ProbeType getNetworkType() {
    	return ProbeType.DNS_PING;
    }
    /**
     * Runs the DNS ping test
     */
    @SuppressWarnings("boxing")
    @Override
    protected ThroughputResult runTest(String... params)
    {
        ThroughputResult result1=null;
    	super.runTest(params);

        if (canRunTest())
        {
        	
            // This blank target's path is overwritten by each query with the text of the first
            // answer record, or with the error text.
            targetInfo = new SpeedTestTarget(null, null, null, null, null);
            rangeStart = currentRange();
            timeStart = currentTime();
            try {
                try {
                    firstDelay = -1;

                    // Total time spent in the queries
                    long requestCumulationTime = 0;

                    // Send up to pingCount DNS queries
                    long startRequestsTime = System.currentTimeMillis();
                    boolean earlyStop = false;
                    // running is checked each round, so clearing it ends the loop before the next
                    // query.
                    for (int i = 0; (i < pingCount) && !earlyStop && running; i++)
                    {

                        NetworkSnapshot state = snapshotTracker.buildSnapshot("dns");
                        LocationFix lastGpsLocationFix = (gpsTracker == null) ? null
                                : gpsTracker.lastLocation;

                        Boolean isScheduled = this.trafficMonitor.isScreenOnNow();
                        Location lastBrilevexFix = locationProvider.getLastLocation();

                        // This starts as minus the start time, so adding the end time gives the
                        // elapsed milliseconds. It stays negative for a query that throws or is
                        // not counted.
                        long interRequestStartTime = -System.currentTimeMillis();
                        long queryStartTime = System.currentTimeMillis();
                        try
                        {
                            DnsQuery pingDNS;
                            // When the snapshot's home MCC-MNC is 310410 and its network type is
                            // not 1, the queried name includes the current time, so each query
                            // asks a new name. Otherwise the fixed name version.bind. is queried.
                            if((state!=null) && "310410".equals(state.homeMccMnc) && state.getNetworkType().intValue()!=1)
                            {
                            	pingDNS = new DnsQuery("version-"+System.currentTimeMillis()+".mycingular.net", 1);
                            }
                            else
                            {
                            	pingDNS = new DnsQuery("version.bind.", 16, 3);
                            }
                            pingDNS.execute();

                            windowStart = System.currentTimeMillis();
                            if ((pingDNS.getRecords() != null) && (pingDNS.getRecords().length > 0))
                            {
                                targetInfo.path = pingDNS.getRecords()[0].getDataText();
                            }
                            else
                            {
                                targetInfo.path = pingDNS.getErrorText();
                            }
                            // Only the two error texts "timed out" and "network error" discard a
                            // query, so an answered query with any other error still counts as a
                            // reply.
                            if (!"timed out".equals(pingDNS.getErrorText()) && !"network error".equals(pingDNS.getErrorText()))
                            {
                                interRequestStartTime += System.currentTimeMillis();
                                // Add result
                                if (firstDelay == -1)
                                {
                                    // firstDelay keeps the first counted delay, which is reported
                                    // later as the d1 extra.
                                    firstDelay = interRequestStartTime;
                                }
                                
                                hostHistory.add2((new TimedSnapshot(isScheduled,lastGpsLocationFix,lastBrilevexFix,System.currentTimeMillis(),(long)interRequestStartTime,state,i)));
                                delays.add(interRequestStartTime);
                                
                                // Only replies whose snapshot has a cellDataAccess other than 0 or
                                // 4 add to successDelaySum and successCount, which getPing and
                                // getDurationMs return.
                                if(state != null && state.cellDataAccess != 0 && state.cellDataAccess !=4)
                                {
                                	successDelaySum += interRequestStartTime;
                                	successCount ++;
                                }
                                
                                replyCount++;
                                
                                // The first reply is left out of the average. With delays of 120,
                                // 40 and 50 ms, delaySumAfterFirst is 90 and averageDelay later
                                // becomes 90 / (3 - 1) = 45.
                                if(replyCount > 1)
                                {
                                	delaySumAfterFirst += interRequestStartTime;
                                }
                                publishProgress(new Long[0]);
                            }
                        } catch (Exception ex)
                        {
                        	AppLogger.getInstance().writeThrowable(this, ex);
                        } 
                        // The query time is added for every query, failed ones included, and feeds
                        // the mean used in the early-stop check.
                        requestCumulationTime += System.currentTimeMillis() - queryStartTime;
                        // timeToFirstByte takes the first non-negative delay, which is the first
                        // counted reply.
                        if (timeToFirstByte == -1 && interRequestStartTime >= 0)
                        {
                            timeToFirstByte = interRequestStartTime;
                        }
                        // There is no pause after the last query. The loop then stops once elapsed
                        // time plus the mean query time exceeds timeoutMs, e.g. 2400 + 200 >
                        // 2500.
                        if (i < pingCount - 1)
                        {
                            // Wait before the next query
                            Thread.sleep(500);
                        }
                        // Stop once the elapsed time plus the average query time exceeds the timeout
                        earlyStop = System.currentTimeMillis() - startRequestsTime + (int) (requestCumulationTime / (i + 1)) > timeoutMs;
                    }
                    // STOP marks a loop that ended normally. Any Throwable, including an
                    // interrupted sleep, replaces it with EXCEPTION- followed by the message.
                    lastStatus = "STOP";
                } catch (Throwable ex)
                {
                    lastStatus = "EXCEPTION-"+ex.getMessage();
                    AppLogger.getInstance().writeThrowable(this, ex);
                }
                rangeEnd = currentRange();
                timeEnd = currentTime();

                // With fewer than two replies there is no delay after the first to average, so
                // this returns null. The finally block still stamps completion and submits
                // results, and createResult is skipped.
                if(replyCount<2)
                {
                	return null;
                }
                averageDelay = (double)delaySumAfterFirst/(replyCount-1);
            } catch (Exception ex)
            {
                lastStatus = "EXCEPTION-"+ex.getMessage();
                AppLogger.getInstance().writeThrowable(this, ex);
            }
            finally
            {
                timeToComplete = System.currentTimeMillis();
                application.setCurrentTestIndex(-1);
                try
                {
                    submitResults();
                } catch (Throwable ex2)
                {
                	AppLogger.getInstance().writeThrowable(this, ex2);
                }
           
            }

        }
        else
        {
            // Another test is already running
            lastStatus = lastStatus==null ? "ALREADY_RUNNING" : lastStatus;
            // Results are submitted even when the run is skipped, and a result is still built
            // below from the counters as they stand.
            try
            {
                submitResults();
            } catch (Throwable ex2)
            {
            	AppLogger.getInstance().writeThrowable(this, ex2);
            }
        }
        // delaySumAfterFirst is passed together with replyCount, and replyCount includes the first
        // reply that the sum leaves out.
        result1 = createResult("dns_ping",ThroughputResult.Metric.AVERAGE, delaySumAfterFirst, replyCount);
        return result1;
    }

    
    private long successDelaySum = 0;
    private long successCount = 0;
	private long replyCount = 0;
	private long delaySumAfterFirst = 0;

	/**
     * List of delays
     */
    private List<Long> delays = new ArrayList<Long>();
    

    /**
     * Runs from onProgressUpdate for each counted reply. It stores the running sum in
     * bytesTransferred and the number of replies after the first in durationMs, so three replies
     * give 90 and 2.
     */
    protected void updateResults(Long... _values)
    {
    	result.bytesTransferred = delaySumAfterFirst;
    	result.durationMs = replyCount-1;
    }

    @Override
    protected int getLocationId()
    {
        return -1;
    }

    /**
     * Returns successCount, the number of replies that passed the cellDataAccess filter.
     */
    @Override
	public long getDurationMs()
    {
    	return successCount;
    }
    
    /**
     * Returns successDelaySum, the summed delay in milliseconds of the same filtered replies.
     */
    @Override
    protected long getPing()
    {
    	return successDelaySum;
    }
    
    @Override
    protected int getSessionId()
    {
        return 25;
    }

    @Override
    @SuppressWarnings("boxing")
    protected boolean addCommonExtras(Intent reportIntent)
    {
    	// ret gets every snapshot's value. ret_1, ret_2 and ret_3 also take those with
    	// cellDataAccess 1, 2 or 3, and ret_0 takes those with 4. Other values, or a missing
    	// snapshot, go only into ret.
    	StringBuilder ret_0 = new StringBuilder();
    	StringBuilder ret_1 = new StringBuilder();
    	StringBuilder ret_2 = new StringBuilder();
    	StringBuilder ret_3 = new StringBuilder();
    	StringBuilder ret = new StringBuilder();
    	int count = 0;
    	for (ScanResult2 delay : hostHistory.getAllResults()) {
    		TimedSnapshot snapshot = (TimedSnapshot)delay;
			appendValue(ret, snapshot.getWifiState(), count);
    		switch(snapshot.snapshot == null ? 0 : snapshot.snapshot.cellDataAccess)
    		{
    		case 1:
    			appendValue(ret_1, snapshot.getWifiState(), count);
    			break;
    		case 2:
    			appendValue(ret_2, snapshot.getWifiState(), count);
    			break;
    		case 3:
    			appendValue(ret_3, snapshot.getWifiState(), count);
    			break;
    		case 4:
    			appendValue(ret_0, snapshot.getWifiState(), count);
    			break;
    		}
    		count ++;
		}

    	reportIntent.putExtra("d_a0", ret_0.toString());
    	reportIntent.putExtra("d_a1",  ret_1.toString());
    	reportIntent.putExtra("d_a2", ret_2.toString());
    	reportIntent.putExtra("d_a3", ret_3.toString());
    	reportIntent.putExtra("d_o", ret.toString());

    	// d1 is added only if at least one reply was counted; otherwise firstDelay is still -1.
    	if(firstDelay!=-1)
    	{
    		reportIntent.putExtra("d1", firstDelay);
    	}
    	return super.addCommonExtras(reportIntent);
    }

	/**
	 * A comma goes before every value except at index 0, so values 5 and 7 at indices 0 and 1 give
	 * "5,7".
	 */
	protected void appendValue(StringBuilder _ret, long _value, int _i) {
		if(_i!=0)
		{
			_ret.append(",");
		}
		_ret.append(_value);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return copy3();
	}

	@Override
	protected Object doInBackground(Object[] _params) {
		return runTest((String[])_params);
	}

	@Override
	protected void onProgressUpdate(Object[] _values) {
		Long[] values = (Long[])_values;
		updateResults(values);
	}


	@Override
	public String getUrl() {
		return "dns_ping";
	}


	@Override
	public ThroughputTest copy() {
		return copy3();
	}
}
