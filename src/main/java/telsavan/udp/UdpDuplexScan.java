/*
 * Runs a UDP upload and a UDP download at the same time as one achievable-rate task. onPreExecute
 * creates the two result holders. prepareSession reserves the session with the control server,
 * names four output files in the cache directory, and starts the upload service with the nuttcp
 * launcher and the download service with the nepim launcher. updateResults parses those files into
 * sendResults and receiveResults, the extras methods copy their summaries and per-sample values
 * into intents, stopScan sends stop commands to both services, and cleanup reads and deletes the
 * files.
 */
package telsavan.udp;

import android.content.Intent;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.speed.ScanException;
import com.brilevex.speed.scan.AchievableRateTask;
import com.brilevex.speed.scan.ScanMode;
import com.brilevex.speed.scan.ScanResult2;
import com.brilevex.speed.udp.UdpDownloadServiceRunner;
import com.brilevex.speed.udp.UdpSample;
import com.brilevex.speed.udp.UdpUploadServiceRunner;
import com.brilevex.speed.udp.nepim.NepimLauncher;
import com.brilevex.speed.udp.nepim.NepimResultParser;
import com.brilevex.speed.udp.nepim.NepimTestResult;
import com.brilevex.speed.udp.nuttcp.NuttcpLauncher;
import com.brilevex.speed.udp.nuttcp.NuttcpOutputParser;
import com.brilevex.speed.udp.nuttcp.NuttcpResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import telsavan.log.AppLogger;
import telsavan.probe.ProbeType;

public abstract class UdpDuplexScan extends AchievableRateTask {

    /**
     * Paths set in prepareSession and read by updateResults and cleanup; they stay null if
     * prepareSession never got that far, which cleanup checks.
     */
    private String uploadOutFile;
    private String uploadErrFile;
    private String downloadOutFile;
    private String downloadErrFile;

    @Override
    protected void updateResults() throws FileNotFoundException, ScanException {
        // Parsing time is measured but not used
        long startMs = -System.currentTimeMillis();
        // The start time is stored negated, so adding the current time gives the elapsed time:
        // -1000 plus 1250 is 250 ms. The casts rely on the holder types created in onPreExecute,
        // and NepimResultParser takes the error file before the output file.
        NuttcpOutputParser.parse(clientKey, (NuttcpResult) sendResults, uploadOutFile, uploadErrFile);
        NepimResultParser.parseFile((NepimTestResult) receiveResults, downloadErrFile, downloadOutFile, false);
        long elapsedMs = System.currentTimeMillis() + startMs;
    }

    public UdpDuplexScan(ScanMode testType, String testName, BrilevexApplication application, String serverHost, int serverPort, boolean resultsEnabled, int startDelay, int durationMs, int sampleCount, int maxSamples) {
        super(testType, testName, application, serverHost, serverPort, resultsEnabled, startDelay, durationMs, sampleCount, maxSamples);
    }

    @Override
    protected void cleanup() {
        // Each file is read through readFileLines before deletion; a failed delete is logged and
        // does not stop the other files or super.cleanup.
        if (uploadOutFile != null) {
            readFileLines(uploadOutFile);

            try {
                new File(uploadOutFile).delete();
            } catch (final Throwable e) {
                AppLogger.getInstance().writeThrowable(this, e);
                // Ignore any exception that might occur
            }
        }
        if (uploadErrFile != null) {
            readFileLines(uploadErrFile);

            try {
                new File(uploadErrFile).delete();
            } catch (final Throwable e) {
                AppLogger.getInstance().writeThrowable(this, e);
                // Ignore any exception that might occur
            }
        }
        if (downloadOutFile != null) {
            readFileLines(downloadOutFile);

            try {
                new File(downloadOutFile).delete();
            } catch (final Throwable e) {
                AppLogger.getInstance().writeThrowable(this, e);
                // Ignore any exception that might occur
            }
        }
        if (downloadErrFile != null) {
            readFileLines(downloadErrFile);

            try {
                new File(downloadErrFile).delete();
            } catch (final Throwable e) {
                AppLogger.getInstance().writeThrowable(this, e);
                // Ignore any exception that might occur
            }
        }

        super.cleanup();
    }

    @Override
    protected boolean isUpload() {
        return true;
    }

    private void connectToServer () throws ScanException {

        try {
            final Map<String, String> parameters = new HashMap<String, String>();

            parameters.put("deviceId", clientId);

            // The reservation sends the client id as deviceId; notifyRestarted runs only once it
            // returns.
            reserveBandwidth(getNetworkType(), true, controlServer, port, Phase.start, parameters, true);
            notifyRestarted();

        } catch (final Throwable e) {
            // Any failure, runtime errors included, is rethrown as a ScanException with the
            // CANT_COMMUNICATE_THROUGH_UDP code, which prepareSession propagates before any
            // service starts.
            throw new ScanException("CANT_COMMUNICATE_THROUGH_UDP", e);
        }
    }

    @Override
    protected boolean addCommonExtras(final Intent intent) {
        boolean updated = super.addCommonExtras(intent);
        intent.putExtra("p_scan_sr", lastStatus);

        if (targetInfo != null) {
            intent.putExtra("t_s", targetInfo.host);
            intent.putExtra("t_p", targetInfo.maxAttempts);
        }

        // Rates are the values sent as kbps_rate times 1000: sampleCount for download and
        // maxSamples for upload, e.g. 500 gives 500000.
        intent.putExtra("u_tbr", sampleCount * 1000);
        intent.putExtra("u_tbru", maxSamples * 1000);

        // Each direction's block is written only when its result holder exists; its summary gives
        // loss and bits per second.
        if (sendResults != null) {
            intent.putExtra("tU_nv", getTypeName());
            intent.putExtra("uU_c", sendResults.getSamples().size());
            intent.putExtra("uU_lp", sendResults.getSummary().getLoss());
            intent.putExtra("uU_br", sendResults.getSummary().getBitsPerSecond());
        }

        if (receiveResults != null) {
            intent.putExtra("tD_nv", getLabel());
            intent.putExtra("uD_c", receiveResults.getSamples().size());
            intent.putExtra("uD_lp", receiveResults.getSummary().getLoss());
            intent.putExtra("uD_br", receiveResults.getSummary().getBitsPerSecond());
        }

        return updated;
    }

    @Override
    protected boolean addSampleExtras(final Intent intent, final ScanResult2 result) {
        boolean result1 = false, updated = super.addSampleExtras(intent, result);

        if (sendResults != null || receiveResults != null) {
            // Look for the nuttcp summaries
            boolean nuttcpUp = true;
            boolean nuttcpDown = true;

            // Samples are matched by the result's timestamp; a direction with no sample at that
            // time adds no extras.
            final UdpSample nuttcpSample = sendResults.getSampleAt(result.timestamp);

            if (nuttcpSample == null) {
                nuttcpUp = false;
            }
            else {
                intent.putExtra("tU_nv", getTypeName());
                intent.putExtra("u_tbru", maxSamples * 1000);
                intent.putExtra("uU_lp", nuttcpSample.getLoss());
                intent.putExtra("uU_br", nuttcpSample.getBitsPerSecond());
            }

            // Look for the nepim summaries
            final UdpSample nepimSample = receiveResults.getSampleAt(result.timestamp);

            if (nepimSample == null) {
                nuttcpDown = false;
            } else {
                intent.putExtra("tD_nv", getLabel());
                intent.putExtra("u_tbr", sampleCount * 1000);
                intent.putExtra("uD_lp", nepimSample.getLoss());
                intent.putExtra("uD_br", nepimSample.getBitsPerSecond());
            }

            // True only when the superclass added extras and at least one direction had a sample;
            // an upload sample alone still gives true.
            result1 = (!updated || (!nuttcpUp && !nuttcpDown)) ? false : true;
        }

        return result1;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Upload results are a NuttcpResult and download results a NepimTestResult; updateResults
        // casts to exactly these types.
        sendResults = new NuttcpResult(true);
        receiveResults = new NepimTestResult(false);
    }

    @Override
    protected int getLocationId() {
        return 19;
    }

    @Override
    protected String getLabel() {
        return "nepim;0.53";
    }

    @Override
    protected String getTypeName() {
        return "nuttcp;7.1.4";
    }

    @Override
    public long getDurationMs() {
        // Zero until windowStart is set, so a scan that never opened its window reports no
        // duration.
        return (windowStart != 0) ? timeToComplete - windowStart : 0;
    }

    @Override
    protected void prepareSession() throws ScanException {
        // The server reservation comes first; if it throws, no files are named and no service is
        // started.
        connectToServer();

        final File cacheDir = context.getCacheDir();
        final String prefixFilename = "udp";
        final String suffixOut = ".out";
        final String suffixErr = ".err";
        final String basePath = prefixFilename + "_" + clientKey;
        final String uploadPrefix = "_up";

        // Names combine direction, prefix and clientKey: clientKey abc gives _upudp_abc.out and
        // _upudp_abc.err here, and _doudp_abc.out and _doudp_abc.err for download.
        uploadOutFile = new File(cacheDir, uploadPrefix + basePath + suffixOut).getAbsolutePath();
        uploadErrFile = new File(cacheDir, uploadPrefix + basePath + suffixErr).getAbsolutePath();

        final Intent uploadIntent = new Intent(Intent.ACTION_SYNC, null, context, UdpUploadServiceRunner.class);

        uploadIntent.putExtra("tD_nv", getLabel());
        uploadIntent.putExtra("tU_nv", getTypeName());
        uploadIntent.putExtra("launcher", NuttcpLauncher.class.getName());
        uploadIntent.putExtra("receiver", resultReceiver);
        uploadIntent.putExtra("command", "start");
        uploadIntent.putExtra("uniqueid", clientKey);
        uploadIntent.putExtra("port", targetInfo.maxAttempts);
        uploadIntent.putExtra("upload?", true);
        // Both directions run for timeoutMs/1000 - 10 seconds, e.g. 60000 ms gives 50; upload uses
        // maxSamples as its rate.
        uploadIntent.putExtra("duration", (timeoutMs / 1000) - 10);
        uploadIntent.putExtra("kbps_rate", maxSamples);
        uploadIntent.putExtra("server", targetInfo.host);
        uploadIntent.putExtra("file.out", uploadOutFile);
        uploadIntent.putExtra("file.err", uploadErrFile);
        context.startService(uploadIntent);

        final Intent downloadIntent = new Intent(Intent.ACTION_SYNC, null, context, UdpDownloadServiceRunner.class);
        final String downloadPrefix = "_do";

        downloadIntent.putExtra("launcher", NepimLauncher.class.getName());
        downloadIntent.putExtra("receiver", resultReceiver);
        downloadIntent.putExtra("command", "start");
        downloadIntent.putExtra("uniqueid", clientKey);
        downloadIntent.putExtra("port", targetInfo.maxAttempts);
        downloadIntent.putExtra("duration", (timeoutMs / 1000) - 10);
        // The download side takes sampleCount as its rate, matching the u_tbr extra; its file
        // paths are assigned inline below.
        downloadIntent.putExtra("kbps_rate", sampleCount);
        downloadIntent.putExtra("server", targetInfo.host);
        downloadIntent.putExtra("file.out", downloadOutFile = new File(cacheDir, downloadPrefix + basePath + suffixOut).getAbsolutePath());
        downloadIntent.putExtra("file.err", downloadErrFile = new File(cacheDir, downloadPrefix + basePath + suffixErr).getAbsolutePath());
        downloadIntent.putExtra("upload?", false);
        context.startService(downloadIntent);
    }

    @Override
    protected void stopScan (final String status) {
        // Stop intents carry only the command and go to the same two service classes that
        // prepareSession started.
        running = false;

        final Intent uploadIntent = new Intent(Intent.ACTION_SYNC, null, context, UdpUploadServiceRunner.class);

        uploadIntent.putExtra("command", "stop");
        context.startService(uploadIntent);

        final Intent downloadIntent = new Intent(Intent.ACTION_SYNC, null, context, UdpDownloadServiceRunner.class);

        downloadIntent.putExtra("command", "stop");
        context.startService(downloadIntent);
    }

    @Override
    protected ProbeType getNetworkType() {
        return ProbeType.UDP_DUPLEX;
    }
}
