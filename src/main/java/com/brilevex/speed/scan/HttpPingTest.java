/*
 * Measures HTTP round-trip latency as a speed-test task. runTest reserves a slot with the control
 * server and resolves the target within the time budget. It then calls runPingLoop, which sends up
 * to pingCount plain-HTTP GETs spaced pingInterval seconds apart and times each 200 response. The
 * timings build up in pingTimes, totalTime and the sent and success counters, which computeStats
 * turns into min, average, max and deviation strings. addCommonExtras packs all of these into the
 * result Intent when submitResults runs in runTest's finally block, and reset can end the loop
 * early by setting stopped and aborting the request in flight.
 */
package com.brilevex.speed.scan;

import android.content.Intent;

import com.brilevex.coverage.messaging.HttpRetryPolicy;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputResult;
import com.brilevex.speed.ScanException;
import com.brilevex.speed.ScanFailedException;
import telsavan.common.Joiner;
import telsavan.log.AppLogger;
import telsavan.probe.ProbeType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

public class HttpPingTest extends SpeedTestTask {

    /**
     * Set by reset and checked before each ping and before each sleep; when true the final status
     * is STOP.
     */
    private boolean stopped = false;
    /**
     * Round-trip milliseconds of each counted ping, in send order; joined with ";" into the hpr
     * extra and read by computeStats.
     */
    private ArrayList<Long> pingTimes = new ArrayList<Long>();
    /**
     * Kept so that reset can abort the GET that is in progress.
     */
    private HttpUriRequest currentRequest;

    private int pingCount;
    /**
     * Seconds between pings, from the shared preference ping_interval; the default 0.5 gives a 500
     * ms sleep.
     */
    private float pingInterval;
    private int sentCount = 0;
    private int successCount = 0;

    private long totalTime = 0;
    /**
     * Starts as the negated start time, so adding the current time later leaves the elapsed
     * milliseconds.
     */
    private long elapsed;

    /**
     * True when the reservation failed but a target was already known, so the pings still ran;
     * reported as p_if.
     */
    private boolean reservationFailed;
    private String serverHost;
    private String serverPath;
    /**
     * Min, average, max and deviation as strings; null until computeStats runs, so their extras
     * are skipped if the loop never ran.
     */
    private String[] stats;

    public HttpPingTest(ScanMode testType, String name, BrilevexApplication application, boolean skipSyncCheck,
                        int priority, int timeoutMs, int graceMs, int pingCount) {
        super(testType, name, application, null, -1, skipSyncCheck, priority, timeoutMs, graceMs);
        this.pingCount = pingCount;
        this.pingInterval = application.getSharedPrefs().getFloat("ping_interval", 0.5f);
    }

    /**
     * Reads the name from index 1 and skipSyncCheck from index 2. Indexes 3 to 5 are multiplied by
     * 1000 and passed as priority, timeoutMs and graceMs, and index 6 gives pingCount, so "10" at
     * index 4 gives a timeoutMs of 10000. A short array or a bad number returns null.
     */
    public static HttpPingTest fromArgs(BrilevexApplication application, ScanMode monitor, String[] scanParams) {
        HttpPingTest task = null;
        try {
            task = new HttpPingTest(monitor, scanParams[1], application, Boolean.parseBoolean(scanParams[2]),
                                    Integer.parseInt(scanParams[3]) * 1000, Integer.parseInt(scanParams[4]) * 1000,
                                    Integer.parseInt(scanParams[5]) * 1000, Integer.parseInt(scanParams[6]));
        } catch (Throwable t) {

        }
        return task;
    }

    @Override
    public String getUrl() {
        return "http_ping";
    }

    protected boolean usesServerFinder() {
        return false;
    }

    @Override
    protected boolean isUpload() {
        return false;
    }

    @Override
    protected int getSessionId() {
        return 0x30;
    }

    @Override
    protected int getLocationId() {
        return -1;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        result.mode = ThroughputResult.Metric.AVERAGE;
    }

    @Override
    protected ThroughputResult runTest(String... params) {
        super.runTest(params);
        ThroughputResult r;
        if (canRunTest()) {
            try {
                elapsed = -System.currentTimeMillis();
                Map<String, String> headers = new HashMap<>();
                headers.put("maxDuration", String.valueOf(timeoutMs / 1000));

                try {
                    // A ScanFailedException with no targetInfo is rethrown and ends in the outer
                    // catch. With a target, the test goes on, labelled with its host.
                    reserveBandwidth(ProbeType.HTTP_PING, true, controlServer, port, Phase.start, headers);
                } catch (ScanFailedException e) {
                    if (targetInfo == null) throw e;
                    result.label = targetInfo.host;
                    lastStatus = null;
                    reservationFailed = true;
                } catch (ScanException e) {
                    throw e;
                }

                long setupTime = elapsed + System.currentTimeMillis();
                // The lookup gets the remaining budget less 500 ms; for example, timeoutMs 10000
                // and setupTime 300 give 9200.
                boolean completed = resolveHost(Math.max(0, timeoutMs - setupTime) - 500L);
                elapsed += System.currentTimeMillis();
                int msLeft = timeoutMs;

                if( isTimeSynced() ) {
                    // Subtracts elapsed, or twice elapsed when it is negative. With timeoutMs
                    // 10000 and elapsed 1500, msLeft is 8500.
                    msLeft -= (int) (elapsed + Math.min(elapsed, 0));
                }

                rangeStart = currentRange();
                timeStart = currentTime();

                // A failed lookup keeps its stop reason, and under 1000 ms left skips pinging with
                // SETUP_TOO_LONG. Only otherwise does the loop run.
                if (!completed) {
                    lastStatus = result.stopReason;
                } else if (msLeft < 1000) {
                    lastStatus = "SETUP_TOO_LONG";
                } else {
                    // Restarting the clock here makes the loop deadline and getDurationMs count
                    // from the first ping rather than from setup.
                    startTime = System.currentTimeMillis();
                    notifyRestarted();
                    runPingLoop();
                }

            } catch (Throwable t) {
                AppLogger.getInstance().writeThrowable(this, t);
                lastStatus = "ERROR " + t.getMessage();
                // Any failure replaces the result with a -1 result so that a result is still
                // returned.
                result = createResult("http_ping", ThroughputResult.Metric.AVERAGE, -1, -1);
            } finally {
                // Runs after success or failure, so the end markers are recorded and results are
                // submitted either way. A failing submit is only logged.
                timeToComplete = System.currentTimeMillis();
                rangeEnd = currentRange();
                timeEnd = currentTime();
                application.setCurrentTestIndex(-1);

                try {
                    submitResults();
                } catch (Throwable t2) {

                    AppLogger.getInstance().writeThrowable(this, t2);
                }
            }

            result.lowerBound = endSnapshot.getNetworkType();
            result.upperBound = endSnapshot.getNetworkSubtype();
            r = result;

        } else {
            // Keeps a status set earlier, or else records ALREADY_RUNNING, and still submits so
            // the skipped run is reported.
            if (lastStatus == null) {
                lastStatus = "ALREADY_RUNNING";
            }

            try {
                submitResults();
            } catch (Throwable t) {

                AppLogger.getInstance().writeThrowable(this, t);
            }

            r = createResult("http_ping", ThroughputResult.Metric.AVERAGE, -1, -1);
        }

        return r;
    }

    @Override
    protected boolean addCommonExtras(Intent in) {
        in.putExtra("p_if", reservationFailed);
        String times = Joiner.joinListWith(";", pingTimes);
        in.putExtra("isp", pingCount);
        in.putExtra("hpi", pingInterval);
        in.putExtra("hpr", times);
        in.putExtra("hppr", successCount);
        in.putExtra("hpps", sentCount);
        if (stats != null) {
            in.putExtra("hppm", stats[0]);
            in.putExtra("hppA", stats[1]);
            in.putExtra("hppM", stats[2]);
            in.putExtra("hppD", stats[3]);
        }

        // Host and path are joined by a fixed separator character; both are null when the ping
        // loop never ran.
        in.putExtra("hppRL", String.format("%s%s%s", serverHost, "\u0a05", serverPath));
        return super.addCommonExtras(in);
    }

    private void runPingLoop() {
        BasicHttpParams params;
        SchemeRegistry schemeRegistry;
        ClientConnectionManager connectionManager;

        schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        connectionManager = new ThreadSafeClientConnManager(new BasicHttpParams(), schemeRegistry);
        params = new BasicHttpParams();
        // Connect and read each give up after half the budget, so with timeoutMs 10000 a stalled
        // ping waits at most 5000 ms per phase.
        HttpConnectionParams.setSoTimeout(params, timeoutMs / 2);
        HttpConnectionParams.setConnectionTimeout(params, timeoutMs / 2);
        HttpConnectionParams.setStaleCheckingEnabled(params, false);

        DefaultHttpClient httpclient = new DefaultHttpClient(connectionManager, params);
        httpclient.getParams().setBooleanParameter("http.connection.stalecheck", false);
        httpclient.setHttpRequestRetryHandler(HttpRetryPolicy.INSTANCE);
        httpclient.setKeepAliveStrategy(HttpRetryPolicy.INSTANCE);

        String prefix = targetInfo.path.startsWith("http") ? "" : "http://";
        String path = targetInfo.path;

        String authentication = targetInfo.displayName == null ? "" : targetInfo.displayName + ":" + targetInfo.summary + "@";
        String ip = prefix + authentication + path;

        String url = ip + targetInfo.password + targetInfo.label;
        // Reported as hppRL: the host pinged, without credentials, and what follows it in the URL.
        serverHost = path;
        serverPath = targetInfo.password + targetInfo.label;

        ByteArrayOutputStream out = null;
        boolean timeIsUp = false;

        for (int i = 0; i < pingCount; i++) {
            // Checked before each ping, so the loop ends at pingCount, on stop, or once
            // timeoutMs has passed since startTime.
            timeIsUp = stopped || System.currentTimeMillis() - startTime > timeoutMs;
            if (timeIsUp)
                break;

            try {
                long t0 = System.currentTimeMillis();
                // the timestamp parameter keeps caches from answering the request
                currentRequest = new HttpGet(url + "?dummy=" + System.currentTimeMillis());
                // Counted before execute, so failed attempts show as the gap between hpps and
                // hppr.
                sentCount++;
                HttpResponse response = httpclient.execute(currentRequest);
                // t1 is taken before the body is read, so the body download is not part of the
                // round-trip.
                long t1 = System.currentTimeMillis();
                // A ping counts only for status 200 with a body, and the body is read in full
                // first.
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = response.getEntity();
                    if (entity != null) {
                        out = new ByteArrayOutputStream();
                        entity.writeTo(out);
                        pingTimes.add(t1 - t0);
                        totalTime += t1 - t0;
                        successCount++;

                    }
                } else if (response.getEntity() != null) {
                    // Reading out the unused body lets the connection manager reuse the
                    // connection.
                    response.getEntity().consumeContent();
                }

            } catch (IOException e) {
                // Failed pings are logged and not timed, and the loop goes on to the next one.
                AppLogger.getInstance().writeThrowable(this, e);

            } catch (Exception e) {
                AppLogger.getInstance().writeThrowable(this, e);

            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        AppLogger.getInstance().writeThrowable(this, e);
                    }
                }
            }
            // Each attempt triggers updateProgress, whether it succeeded or not.
            publishProgress();
            // No wait follows the last ping or a stop. An interrupt ends the wait early without
            // error.
            if (i < pingCount - 1 && !stopped) {
                try {
                    Thread.sleep((long) (pingInterval * 1000));
                } catch (InterruptedException e) {
                }
            }
        }

        try {
            // Closes the pooled connections that this loop's client opened.
            connectionManager.shutdown();
        } catch (Throwable t) {

        }
        // Stop takes precedence over the time limit, and CLOSE means all pingCount attempts were
        // made.
        if (stopped)
            lastStatus = "STOP";
        else if (timeIsUp)
            lastStatus = "MAXTIME";
        else
            lastStatus = "CLOSE";

        computeStats();
    }

    /**
     * Uses the population deviation. For 10, 20 and 30 ms this gives min 10, average 20, max 30,
     * squared deviations summing to 200 and a deviation of about 8.16. The average uses integer
     * division, so 10 and 11 give 10.
     */
    private void computeStats() {
        long min = Long.MAX_VALUE;
        long avg;
        long sum = 0;
        long max = 0;
        double sumsq = 0;
        double stddev = 0;
        double mean;
        stats = new String[4];

        if (!pingTimes.isEmpty()) {
            for (Long l : pingTimes) {
                min = Math.min(min, l);
                max = Math.max(max, l);
                sum += l;
            }
            stats[0] = String.valueOf(min);
            avg = sum / pingTimes.size();
            stats[1] = String.valueOf(avg);
            stats[2] = String.valueOf(max);
            mean = ((double) sum) / pingTimes.size();
            for (Long l : pingTimes) {
                sumsq += (l - mean) * (l - mean);
            }
            stddev = Math.sqrt(sumsq / pingTimes.size());
            stats[3] = String.valueOf(stddev);
        }
    }


    @Override
    public void reset() {
        // The aborted execute throws inside the loop, which logs it and then breaks at the next
        // stopped check.
        stopped = true;
        if (currentRequest != null)
            try {
                currentRequest.abort();
            } catch (Throwable t) {

            }
    }

    @Override
    protected long getPing() {
        return -1;
    }

    @Override
    public long getDurationMs() {
        // startTime is set just before the ping loop and timeToComplete in runTest's finally
        // block.
        return timeToComplete - startTime;
    }

    @Override
    public HttpPingTest clone() {
        // Builds a fresh task with the same settings and none of the collected timings or
        // counters.
        return new HttpPingTest(testType, name, application, skipSyncCheck, priority, timeoutMs, graceMs, pingCount);
    }

    @Override
    public SpeedTestTask copy2() {
        return clone();
    }

    @Override
    protected ProbeType getNetworkType() {
        return ProbeType.HTTP_PING;
    }

    @Override
    protected void updateProgress(Long... progress) {
        // The result's fields carry ping data here: bytesTransferred holds the total round-trip
        // milliseconds and durationMs holds the successful ping count.
        result.bytesTransferred = totalTime;
        result.durationMs = successCount;
    }
}
