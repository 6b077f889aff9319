package com.brilevex.speed.scan;


import com.brilevex.common.BrilevexApplication;
import com.brilevex.speed.AbstractTransferTask;
import com.brilevex.speed.TimedOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads over connectionCount parallel connections into counting sinks until sizeBytes have
 * arrived, the read timeout passes, a connection closes or running is cleared.
 */
public abstract class GenericDownloadTask extends GenericTransferTask {
	protected long sizeBytes;
	/**
	 * One sink per connection, set up by runTest before createTask is called.
	 */
	protected TimedOutputStream[] output;

	public GenericDownloadTask(ScanMode t, String label, BrilevexApplication application, String testhost, int index, boolean https, int connectTimeout, int readTimeout, int writeTimeout, long fileSize, int requests) {
		super(t, label, application, testhost, index, https, connectTimeout, readTimeout, writeTimeout, requests);
		this.sizeBytes = fileSize;
	}

	/**
	 * Builds the transfer of connection i, which writes into output[i].
	 */
	protected abstract AbstractTransferTask createTask(CountDownLatch doneSignal, CountDownLatch stopSignal, int i, int timeoutMs);

	@Override
	protected boolean isUpload() {
		return false;
	}

	@Override
	protected void openStreams() {
		output = new TimedOutputStream[connectionCount];
	}

	@Override
	protected Callable<Void> startTransfer(CountDownLatch doneSignal, CountDownLatch stopSignal, int i) throws Exception {
		output[i] = new TimedOutputStream(new NullOutputStream());
		AbstractTransferTask task = createTask(doneSignal, stopSignal, i, priority);
		task.prepare();
		return task;
	}

	@Override
	protected Exception failureOf(Callable<Void> transfer) {
		return ((AbstractTransferTask) transfer).exception;
	}

	@Override
	protected void stopTransfer(int i, Callable<Void> transfer) throws Exception {
		if (output != null && output[i] != null)
			output[i].abort();
		if (transfer != null)
			((AbstractTransferTask) transfer).cleanup();
	}

	@Override
	protected long sizeLimit() {
		return sizeBytes;
	}

	@Override
	protected long countBytes() {
		long bytes = 0;
		for (TimedOutputStream out : output)
			bytes += out.getByteCount();
		return bytes;
	}

	@Override
	protected long firstByteTime() {
		long first = 0;
		for (TimedOutputStream out : output)
			if (out.getFirstWriteTime() != 0 && (first == 0 || out.getFirstWriteTime() < first))
				first = out.getFirstWriteTime();
		return first;
	}

	/**
	 * Discards what is written; only the count kept by TimedOutputStream matters.
	 */
	private static class NullOutputStream extends OutputStream {
		@Override
		public void write(int b) throws IOException {
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
		}
	}
}
