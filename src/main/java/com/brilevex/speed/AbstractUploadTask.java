/*
 * Base class for an upload worker that reads its payload from a supplied InputStream. It works
 * like the download base: call runs runTask, which runs the subclass's execute, then counts down
 * the stop and done latches and marks the task finished in a finally block. The constructor also
 * keeps a connect timeout and a byte size, and the size stays private to this class.
 */
package com.brilevex.speed;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public abstract class AbstractUploadTask implements Callable<Void> {
	
	@Override
	public Void call() throws Exception {
		return runTask();
	}
	
	public AbstractUploadTask(SpeedTestTarget _request, InputStream _output,
			CountDownLatch _doneLatch, CountDownLatch _stopLatch, int _timeoutMS,
			int _connectTimeoutMS, long _size) {
		request = _request;
		// The constructor parameter _output is the stream the upload reads from, and it is stored
		// here as input.
		input = _output;
		doneLatch = _doneLatch;
		stopLatch = _stopLatch;
		timeoutMS = _timeoutMS;
		connectTimeoutMS = _connectTimeoutMS;
		sizeBytes = _size;
	}
	
	/**
	 * Whether this task has finished
	 */
	protected boolean finished = false;

	protected boolean cancelled = false;

	/**
	 * Destination server
	 */
	protected SpeedTestTarget request;

	/**
	 * Stream to read from
	 */
	protected InputStream input;

	protected long startTime;

	protected long endTime = 0;

	/**
	 * Latch to notify the caller the task has done
	 */
	protected CountDownLatch doneLatch;

	protected CountDownLatch stopLatch;
	public Exception exception = null;

	protected int timeoutMS;

	protected int connectTimeoutMS;

	private long sizeBytes;
	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
	public void prepare() throws Exception {
	}

	@Override
	public String toString() {
		return "Snooping in, heh ?";
	}

	public Void runTask() throws ScanException {

		try {

			execute();
		} finally {
			stopLatch.countDown();
			doneLatch.countDown();
			finished = true;
		}

		return null;
	}

	protected abstract void execute() throws ScanException;

}
