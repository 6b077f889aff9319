package com.brilevex.speed.scan;


import com.brilevex.common.BrilevexApplication;
import com.brilevex.speed.AbstractUploadTask;
import com.brilevex.speed.RandomDataInputStream;
import com.brilevex.speed.ReadTimeoutInputStream;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

/**
 * Uploads generated data over connectionCount parallel connections until sizeBytes have been sent,
 * the read timeout passes, a connection closes or running is cleared.
 */
public abstract class GenericUploadTask extends GenericTransferTask {
	protected int sizeBytes;
	/**
	 * One source per connection, set up by runTest before createTask is called.
	 */
	protected InputStream[] input;

	public GenericUploadTask(ScanMode t, String label, BrilevexApplication application, String testhost, int index, boolean https, int connectTimeout, int readTimeout, int writeTimeout, int fileSize, int requests) {
		super(t, label, application, testhost, index, https, connectTimeout, readTimeout, writeTimeout, requests);
		this.sizeBytes = fileSize;
	}

	/**
	 * Builds the transfer of connection i, which reads size bytes from input[i].
	 */
	protected abstract AbstractUploadTask createTask(CountDownLatch doneSignal, CountDownLatch stopSignal, int i, int timeoutMs, long size);

	@Override
	protected boolean isUpload() {
		return true;
	}

	@Override
	protected void openStreams() {
		input = new InputStream[connectionCount];
	}

	@Override
	protected Callable<Void> startTransfer(CountDownLatch doneSignal, CountDownLatch stopSignal, int i) throws Exception {
		long size = sizeBytes / connectionCount;
		input[i] = new ReadTimeoutInputStream(timeoutMs, new RandomDataInputStream(size));
		AbstractUploadTask task = createTask(doneSignal, stopSignal, i, priority, size);
		task.prepare();
		return task;
	}

	@Override
	protected Exception failureOf(Callable<Void> transfer) {
		return ((AbstractUploadTask) transfer).exception;
	}

	@Override
	protected void stopTransfer(int i, Callable<Void> transfer) throws Exception {
		if (input != null && input[i] != null)
			((ReadTimeoutInputStream) input[i]).abort("STOP");
	}

	@Override
	protected long sizeLimit() {
		return sizeBytes;
	}

	@Override
	protected long countBytes() {
		long bytes = 0;
		for (InputStream in : input)
			bytes += ((ReadTimeoutInputStream) in).getByteCount();
		return bytes;
	}

	@Override
	protected long firstByteTime() {
		long first = 0;
		for (InputStream in : input) {
			long t = ((ReadTimeoutInputStream) in).getFirstReadTime();
			if (t != 0 && (first == 0 || t < first))
				first = t;
		}
		return first;
	}
}
