package com.brilevex.sdk;

import java.io.IOException;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Uploads random data to the configured upload URL until the size or the time limit is reached.
 */
final class UploadTest extends PerformanceTest {

	private static final int CHUNK = 4096;

	UploadTest(SdkConfig config) {
		this(config, false);
	}

	UploadTest(SdkConfig config, boolean useDataLimit) {
		super(config, useDataLimit);
	}

	@Override
	PerformanceTestSummary createSummary() {
		return new UploadTestSummary(maxTimeMs(), config.getSettings().getUploadSizeMb() << 20);
	}

	@Override
	void measure(PerformanceTestSummary testSummary) throws IOException {
		final UploadTestSummary summary = (UploadTestSummary) testSummary;
		String url = config.getSettings().getUploadUrl();
		if (url.isEmpty()) {
			throw new IOException("No upload server configured");
		}
		summary.setServerAddress(url);
		summary.setServerUpload(url);
		final long maxBytes = summary.getMaxBytes();
		RequestBody body = new RequestBody() {
			@Override
			public MediaType contentType() {
				return MediaType.parse("application/octet-stream");
			}

			@Override
			public void writeTo(BufferedSink sink) throws IOException {
				byte[] chunk = new byte[CHUNK];
				new Random().nextBytes(chunk);
				while (true) {
					PerformanceTestSummary.StopReason reason = limitReached(summary.getUploadedByteCount(), maxBytes, summary);
					if (reason != null) {
						summary.setStopReason(reason);
						return;
					}
					sink.write(chunk);
					sink.flush();
					summary.addUploadedChunk(CHUNK);
					progress(summary);
				}
			}
		};
		Request request = new Request.Builder().url(url).post(body).build();
		try (Response response = HttpClientProvider.getInstance().getClient(true).newCall(request).execute()) {
			if (!response.isSuccessful()) {
				throw new IOException("Upload failed with status " + response.code());
			}
		}
	}
}
