/*
 * A concrete UDP duplex scan that reports its URL as udp and builds copies and new instances;
 * clone, copy and copy2 all go through duplicate, and fromArgs parses a string array into the
 * constructor.
 */
package telsavan.udp;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputTest;
import com.brilevex.speed.scan.ScanMode;
import com.brilevex.speed.scan.SpeedTestTask;

public class UdpScan extends UdpDuplexScan {

    @Override
    public Object clone() throws CloneNotSupportedException {
        return duplicate();
    }

    @Override
    public ThroughputTest copy() {
        return duplicate();
    }

    @Override
    public SpeedTestTask copy2() {
        return duplicate();
    }

    @Override
    public String getUrl() {
        return "udp";
    }

    public UdpScan duplicate () {
        // A new instance built from the current settings, so each copy starts without this run's
        // results.
        return new UdpScan(testType, name, application, controlServer, port, skipSyncCheck, priority, timeoutMs, graceMs, sampleCount, maxSamples);
    }

    public UdpScan(ScanMode testType, String testName, BrilevexApplication application, String serverHost, int serverPort, boolean resultsEnabled, int startDelay, int len, int retryCount, int sampleCount, int maxSamples) {
        // The len argument is passed to the superclass in its durationMs position.
        super(testType, testName, application, serverHost, serverPort, resultsEnabled, startDelay, len, sampleCount, maxSamples);
    }

    public static UdpScan fromArgs(BrilevexApplication application, ScanMode testType, String serverHost, int serverPort, final String[] params) {
        UdpScan scan = null;

        try {
            // Params 3 to 5 are seconds scaled to milliseconds, e.g. 10 gives 10000; params 6 and
            // 7 are passed as they are. Host and port come from the method's arguments, and any
            // parse or index error returns null.
            scan = new UdpScan(testType,
                    /* 1 */ params[1], /* testName */
                    application,
                    serverHost, /* serverHost */
                    serverPort, /* serverPort */
                    /* 2 */ Boolean.parseBoolean(params[2]), /* resultsEnabled */
                    /* 3 */ Integer.parseInt(params[3]) * 1000, /* startDelay */
                    /* 4 */ Integer.parseInt(params[4]) * 1000, /* len */
                    /* 5 */ Integer.parseInt(params[5]) * 1000, /* retryCount */
                    /* 6 */ Integer.parseInt(params[6]), /* sampleCount */
                    /* 7 */ Integer.parseInt(params[7])); /* maxSamples */
        } catch (final Throwable e) {
            // Ignore any exception that might occur
        }
        return scan;
    }
}
