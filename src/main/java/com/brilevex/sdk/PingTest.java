package com.brilevex.sdk;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Times TCP connections to the configured ping host ("host" or "host:port", port 80 by
 * default); a failed connection counts as a lost ping.
 */
final class PingTest extends PerformanceTest {

	private static final int INTERVAL_MS = 200;

	PingTest(SdkConfig config) {
		this(config, false);
	}

	PingTest(SdkConfig config, boolean useDataLimit) {
		super(config, useDataLimit);
	}

	@Override
	PerformanceTestSummary createSummary() {
		return new PingTestSummary(maxTimeMs(), config.getSettings().getPingCount(), config.getSettings().getPingHost());
	}

	@Override
	void measure(PerformanceTestSummary testSummary) throws IOException {
		PingTestSummary summary = (PingTestSummary) testSummary;
		String server = summary.getServer();
		if (server.isEmpty()) {
			throw new IOException("No ping server configured");
		}
		summary.setServerAddress(server);
		int colon = server.lastIndexOf(':');
		String host = colon > 0 ? server.substring(0, colon) : server;
		int port = colon > 0 ? Integer.parseInt(server.substring(colon + 1)) : 80;
		while (true) {
			PerformanceTestSummary.StopReason reason = limitReached(summary.getPingCount(), summary.getMaxPings(), summary);
			if (reason != null) {
				summary.setStopReason(reason == PerformanceTestSummary.StopReason.MAX_DATA_USAGE
						? PerformanceTestSummary.StopReason.COMPLETED : reason);
				return;
			}
			long start = System.nanoTime();
			int time;
			try (Socket socket = new Socket()) {
				socket.connect(new InetSocketAddress(host, port), maxTimeMs());
				time = (int) ((System.nanoTime() - start) / 1000000);
			} catch (IOException e) {
				time = -1;
			}
			summary.addSample(new PingTestSummary.PingSample(time));
			progress(summary);
			try {
				Thread.sleep(INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
