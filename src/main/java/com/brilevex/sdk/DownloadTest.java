package com.brilevex.sdk;

import java.io.IOException;
import java.io.InputStream;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads from the configured download URL until the size, the time limit or the end of the
 * data is reached.
 */
final class DownloadTest extends PerformanceTest {

	DownloadTest(SdkConfig config) {
		this(config, false);
	}

	DownloadTest(SdkConfig config, boolean useDataLimit) {
		super(config, useDataLimit);
	}

	@Override
	PerformanceTestSummary createSummary() {
		return new DownloadTestSummary(maxTimeMs(), (long) config.getSettings().getDownloadSizeMb() << 20);
	}

	@Override
	void measure(PerformanceTestSummary testSummary) throws IOException {
		DownloadTestSummary summary = (DownloadTestSummary) testSummary;
		String url = config.getSettings().getDownloadUrl();
		if (url.isEmpty()) {
			throw new IOException("No download server configured");
		}
		summary.setServerAddress(url);
		summary.setServerDownload(url);
		long maxBytes = (long) config.getSettings().getDownloadSizeMb() << 20;
		Request request = new Request.Builder().url(url).build();
		try (Response response = HttpClientProvider.getInstance().getClient(false).newCall(request).execute()) {
			if (!response.isSuccessful()) {
				throw new IOException("Download failed with status " + response.code());
			}
			InputStream in = response.body().byteStream();
			byte[] buffer = new byte[4096];
			int read;
			while (true) {
				PerformanceTestSummary.StopReason reason = limitReached(summary.getDownloadedByteCount(), maxBytes, summary);
				if (reason != null) {
					summary.setStopReason(reason);
					return;
				}
				read = in.read(buffer);
				if (read < 0) {
					summary.setStopReason(PerformanceTestSummary.StopReason.COMPLETED);
					return;
				}
				summary.addDownloadedChunk(read);
				progress(summary);
			}
		}
	}
}
