/*
 * Runs the system ping binary against one host as a background scan task and reports the round
 * trip results. runTest checks canRunTest and resolves the host, and only then calls runPing.
 * runPing streams the ping output line by line through the PingUtils parsers into shared fields:
 * rttValues, seqNumbers, rttSum, replyCount, the packet counts and the raw summary lines. Each
 * line read triggers publishProgress, whose callback copies the running sums into result.
 * submitResults is called in both branches of runTest, and addCommonExtras reads the same fields
 * to fill the outgoing intent.
 */
package telsavan.icmp;

import android.content.Intent;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputResult;
import com.brilevex.common.ThroughputTest;
import com.brilevex.speed.SpeedTestTarget;
import com.brilevex.speed.scan.ScanMode;
import com.brilevex.speed.scan.SpeedTestTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import telsavan.common.Joiner;
import telsavan.log.AppLogger;
import telsavan.probe.ProbeType;

public class IcmpPingScan extends SpeedTestTask {

    private Process process = null;
    public String statusMessage = null;
    private double rttSum;
    public int packetSize = 56;

    /**
     * Number of echo requests passed to ping as -c; the constructor fills it from its timeout
     * argument. It is also the sent count assumed until a summary line reports the real one.
     */
    private int requestedCount;
    public int pingCount = 10;
    private int replyCount;
    private float pingInterval;
    /**
     * Round trip times in arrival order, one per distinct sequence number; seqNumbers holds those
     * numbers so repeated replies are skipped.
     */
    private ArrayList<Double> rttValues = new ArrayList<Double>();
    private ArrayList<Integer> seqNumbers = new ArrayList<Integer>();
    /**
     * Fraction of packets lost, from 0 to 1; stays null if neither a summary line nor any reply
     * was read. lossFromReplies is true when it was derived from the reply count rather than from
     * the summary.
     */
    private Double packetLoss = null;
    private boolean lossFromReplies;
    /**
     * Stays -1 until a summary line with packet counts is parsed.
     */
    private int receivedCount = -1;
    private int sentCount;
    private String[] rttStats; // min/avg/max/mdev round trip values
    private String packetsLine;
    private String rttLine; // The one with min/avg/max/stdev

    @Override
    public Object clone() throws CloneNotSupportedException {
        return this.copyScan();
    }

    @Override
    protected Object doInBackground(Object... objects) {
        return this.runTest((String[]) objects);
    }

    @Override
    public ThroughputTest copy() {
        return this.copyScan();
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        // Runs for each publishProgress from runPing and refreshes result from the running sums.
        this.fillResult((Long[]) values);
    }

    @Override
    public SpeedTestTask copy2() {
        return this.copyScan();
    }

    public IcmpPingScan(ScanMode testType, String testName, BrilevexApplication application, boolean resultsEnabled, int startDelay, int durationMs, int retryCount, String serverHost, int timeout, int packetSize) {

        super(testType, testName, application, null, -1, resultsEnabled, startDelay, durationMs, retryCount);

        // The timeout argument becomes the ping count; copyScan and fromArgs both pass a count in
        // this position.
        this.requestedCount = timeout;
        this.packetSize = packetSize;
        setTargetInfo(new SpeedTestTarget(serverHost, serverHost, null, null, null));

        // Seconds between pings for -i, read from shared preferences with 0.5 as the default.
        this.pingInterval = application.getSharedPrefs().getFloat("ping_interval", 0.5f);
    }

    @Override
    public String getUrl() {
        return "icmp_ping";
    }

    @Override
    protected ThroughputResult runTest(final String... params) {
        super.runTest(params);

        // When canRunTest refuses, lastStatus is set (if still null), results are submitted and a
        // -1/-1 result is returned without pinging.
        if (canRunTest()) {

            label = targetInfo.label;

            try {
                // Ping runs only when this returns true; the time budget handed in is 500 ms under
                // timeoutMs.
                boolean isRestarting = resolveHost(timeoutMs - 500);

                // Start markers are taken after host resolution, so the measured span covers the
                // ping itself.
                rangeStart = currentRange();
                timeStart = currentTime();
                startTime = System.currentTimeMillis();

                if (isRestarting) {
                    notifyRestarted();

                    // Do the ping
                    runPing();
                }

            } catch (final Throwable e) {
                AppLogger.getInstance().writeThrowable(this, e);
                lastStatus = "ERROR " + e.getMessage();

                // On any failure the result is replaced by a -1/-1 placeholder so submitResults
                // still has something to send.
                result = createResult("icmp_ping", ThroughputResult.Metric.AVERAGE, -1L, -1L);
            } finally {
                // The finally block records end markers, clears the current test index and submits
                // results whether or not ping ran; a failing submit is only logged.
                timeToComplete = System.currentTimeMillis();
                rangeEnd = currentRange();
                timeEnd = currentTime();
                application.setCurrentTestIndex(-1);

                try {
                    submitResults();
                } catch (final Throwable e) {
                    AppLogger.getInstance().writeThrowable(this, e);
                }
            }
        } else {
            if (lastStatus == null) {
                lastStatus = "ALREADY_RUNNING";
            }

            try {
                submitResults();
            } catch (final Throwable e) {
                AppLogger.getInstance().writeThrowable(this, e);
            }
            return createResult("icmp_ping", ThroughputResult.Metric.AVERAGE, -1L, -1L);
        }

        // Only the normal path reaches here; the network type and subtype from the end snapshot
        // are stored in the result's bound fields.
        result.lowerBound = endSnapshot.getNetworkType();
        result.upperBound = endSnapshot.getNetworkSubtype();
        return result;
    }

    @Override
    protected boolean addCommonExtras(final Intent notificationIntent) {
        // Round trip times travel as one string joined with semicolons.
        final String rttString = Joiner.joinListWith(";", rttValues);
        notificationIntent.putExtra("isp", requestedCount);
        notificationIntent.putExtra("isb", packetSize);
        notificationIntent.putExtra("ir", rttString);
        notificationIntent.putExtra("ipl", packetLoss);
        notificationIntent.putExtra("iplwc", lossFromReplies);
        notificationIntent.putExtra("ipr", receivedCount);
        notificationIntent.putExtra("ips", sentCount);
        // rttStats holds min, avg, max and mdev in that order; these four extras are left out when
        // no statistics line matched.
        if (rttStats != null) {
            notificationIntent.putExtra("ipm", rttStats[0]);
            notificationIntent.putExtra("ipA", rttStats[1]);
            notificationIntent.putExtra("ipM", rttStats[2]);
            notificationIntent.putExtra("ipD", rttStats[3]);
        }
        // The two raw summary lines are sent joined by one separator character; a line never seen
        // shows up as the text null through String.format.
        notificationIntent.putExtra("ipRL", String.format("%s%s%s", packetsLine, "\u0A05", rttLine));
        return super.addCommonExtras(notificationIntent);
    }

    /**
     * Destroying is best effort: a null process is ignored and an exception is logged, so reset
     * and runPing's finally block can call this in any state.
     */
    private void destroyProcess(Process process) {
        if (process != null) {
            try {
                process.destroy();
            }
            catch (Exception e) {
                AppLogger.getInstance().writeThrowable(this, e);
            }
        }
    }

    private void runPing() {
        // The target's retryCount picks the binary, so any value other than 4 or 16 ends the run
        // with NO_PING_BINARY and the sums as they stand.
        final String pingBinary = PingUtils.binaryPath(this.targetInfo.retryCount);

        if (pingBinary == null) {
            lastStatus = "NO_PING_BINARY";
            result = createResult("icmp_ping", ThroughputResult.Metric.AVERAGE, (long)rttSum, replyCount);
            return;
        }

        double rttAvg = 0;
        String error = null;

        try {

            // -w sets a deadline of timeoutMs/1000 - 2 seconds, e.g. 30000 ms gives 28.
            final String[] pingCommand = new String[] {pingBinary,
                    "-i", String.valueOf(pingInterval),
                    "-s", String.valueOf(packetSize),
                    "-w", String.valueOf((timeoutMs / 1000) - 2),
                    "-c", String.valueOf(requestedCount),
                    String.valueOf(this.targetInfo.user)};

            process = Runtime.getRuntime().exec(pingCommand);
            InputStream in = process.getInputStream();
            BufferedReader read = new BufferedReader(new InputStreamReader(in));
            String line;
            // Sums restart at zero for each run, and sentCount assumes every requested packet went
            // out until a summary says otherwise.
            rttSum = 0;
            replyCount = 0;
            sentCount = requestedCount;
            while ((line = read.readLine()) != null) {
                // While the ping is still running, read the output.
                String results[] = PingUtils.parseReply(line);

                // Try to parse the reply from the ping
                if (results != null) {
                    // There is a match, try to parse it.
                    int seq = Integer.parseInt(results[0]);
                    double rtt = Double.parseDouble(results[1]);

                    // A sequence number already seen is skipped, so rttSum and replyCount count
                    // each sequence at most once.
                    if (!seqNumbers.contains(seq)) {
                        rttValues.add(rtt); // Add the round trip times
                        replyCount++; // Add the number of packets
                        rttSum = rttSum + rtt; // the rtt
                        seqNumbers.add(seq); // Add the sequence numbers
                    }
                }

                int[] result = PingUtils.parsePacketCounts(line);

                if (result != null) {
                    packetsLine = line;
                    // Loss from the summary: 10 sent and 9 received gives 1 - 9/10 = 0.1.
                    sentCount = result[0];
                    receivedCount = result[1];
                    packetLoss = 1 - ((double) receivedCount / sentCount);
                    lossFromReplies = false;
                }

                // rttStats is reassigned for every line, while rttLine keeps only the first line
                // that parsed as statistics.
                rttStats = PingUtils.parseStats(line);
                if (rttStats != null && rttLine == null) {
                    rttLine = line;
                }

                publishProgress(new Long[0]);
            }

            // No summary line gave the loss: derive it from the replies read
            if ((packetLoss == null || packetLoss.doubleValue() == Double.MIN_VALUE) && replyCount > 0) {
                // Example: no summary, 7 replies and 10 requested give 1 - 7/10 = 0.3. With no
                // replies at all, packetLoss is left as it was.
                lossFromReplies = true;
                packetLoss = 1 - ((double) replyCount / sentCount);
            }

            rttAvg = rttSum / replyCount;

        } catch (final Throwable e) {
            // Catch any exception that might occur
            error = "ERROR " + e.getMessage();
        } finally {

            if (error != null) {
                lastStatus = error;
            } else {
                // MAXTIME means the summary reported fewer packets sent than requested, for
                // instance 15 of 20; otherwise the status is CLOSE.
                if (requestedCount > sentCount) {
                    lastStatus = "MAXTIME";
                } else {
                    lastStatus = "CLOSE";
                }
            }

            // Built even after an error, from rttSum truncated to a long and from replyCount.
            result = createResult("icmp_ping", ThroughputResult.Metric.AVERAGE, (long)rttSum, replyCount);
            destroyProcess(process);
        }
    }

    protected void fillResult(final Long... values) {
        // The result's bytes and duration fields carry the RTT sum and the reply count for this
        // task, not bytes or time.
        result.bytesTransferred = (long) rttSum;
        result.durationMs = replyCount;
    }

    @Override
    public void reset() {
        // Stops a ping still running; the collected lists are not cleared here.
        destroyProcess(process);
    }

    public IcmpPingScan copyScan() {
        // A new scan with the same settings; the timeout slot receives requestedCount, which the
        // constructor stores back into requestedCount. Collected round trip times and counts do
        // not carry over.
        return new IcmpPingScan(testType, name, application, skipSyncCheck, priority, timeoutMs, graceMs, this.targetInfo.host, this.requestedCount, this.packetSize);
    }

    @Override
    protected int getLocationId() {
        return -1;
    }

    @Override
    protected int getSessionId() {
        return 0x22;
    }

    @Override
    protected long getPing() {
        return -1L;
    }

    @Override
    public long getDurationMs() {
        // Spans from the start marker set after host resolution to the finally block in runTest.
        return timeToComplete - startTime;
    }

    public static IcmpPingScan fromArgs(BrilevexApplication application, ScanMode testType, final String[] params) {

        IcmpPingScan scan = null;

        try {
            // Seconds in params 3 to 5 become milliseconds, e.g. 30 gives 30000; params 7 and 8
            // are passed as they are. A missing index or an unparsable number makes fromArgs
            // return null.
            scan =  new IcmpPingScan(testType,
                    // Common parameters
                    /* 1 */ params[1],   /* testName */
                    application,
                    /* 2 */ Boolean.parseBoolean(params[2]), /* resultsEnabled */
                    /* 3 */ Integer.parseInt(params[3]) * 1000, /* startDelay */
                    /* 4 */ Integer.parseInt(params[4]) * 1000, /* durationMs */
                    /* 5 */ Integer.parseInt(params[5]) * 1000, /* retryCount */
                    // Fields used to build a target
                    /* 6 */ params[6], /* serverHost */
                    // specific parameters
                    /* 7 */ Integer.parseInt(params[7]), /* requestedCount */
                    /* 8 */ Integer.parseInt(params[8])); /* packetSize */
        } catch (final Throwable e) {
            // Ignore: scan is null
        }
        return scan;
    }

    @Override
    protected ProbeType getNetworkType() {
        return ProbeType.ICMP_PING;
    }

    @Override
    protected boolean isUpload() {
        return false;
    }
}
