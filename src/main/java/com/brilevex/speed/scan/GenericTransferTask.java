package com.brilevex.speed.scan;


import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputResult;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import telsavan.log.AppLogger;

/**
 * The run that GenericDownloadTask and GenericUploadTask share: connectionCount parallel transfers
 * until sizeLimit() bytes have moved, the read timeout passes, a connection closes or running is
 * cleared.
 */
public abstract class GenericTransferTask extends SpeedTestTask {
	protected int connectionCount;

	public GenericTransferTask(ScanMode t, String label, BrilevexApplication application, String testhost, int index, boolean https, int connectTimeout, int readTimeout, int writeTimeout, int requests) {
		super(t, label, application, testhost, index, https, connectTimeout, readTimeout, writeTimeout);
		this.connectionCount = requests;
	}

	/**
	 * Sets up the counting stream of each connection, before any transfer is built.
	 */
	protected abstract void openStreams();

	/**
	 * Builds and prepares the transfer of connection i, over its stream.
	 */
	protected abstract Callable<Void> startTransfer(CountDownLatch doneSignal, CountDownLatch stopSignal, int i) throws Exception;

	/**
	 * The error that ended a transfer, or null.
	 */
	protected abstract Exception failureOf(Callable<Void> transfer);

	/**
	 * Aborts the stream of connection i and releases its transfer, which may be null.
	 */
	protected abstract void stopTransfer(int i, Callable<Void> transfer) throws Exception;

	protected abstract long sizeLimit();

	/**
	 * The bytes moved over all streams.
	 */
	protected abstract long countBytes();

	/**
	 * The earliest time a stream moved its first byte, or 0 before any.
	 */
	protected abstract long firstByteTime();

	@Override
	public SpeedTestTask copy2() {
		return (SpeedTestTask) copy();
	}

	@Override
	protected long getPing() {
		return timeToFirstByte;
	}

	@Override
	public long getDurationMs() {
		return timeToComplete - getStartTime();
	}

	@Override
	@SuppressWarnings("unchecked")
	protected ThroughputResult runTest(String... params) {
		super.runTest(params);
		if (!canRunTest()) {
			if (lastStatus == null)
				lastStatus = "ALREADY_RUNNING";
			try {
				submitResults();
			} catch (Throwable t) {
				AppLogger.getInstance().writeThrowable(this, t);
			}
			return createResult(getUrl(), ThroughputResult.Metric.THROUGHPUT, -1, -1);
		}
		long bytes = 0;
		long sizeBytes = sizeLimit();
		ExecutorService pool = null;
		Callable<Void>[] tasks = new Callable[connectionCount];
		try {
			long setupStart = System.currentTimeMillis();
			reserveBandwidth(getNetworkType(), true, controlServer, port, Phase.start, null);
			if (!resolveHost(timeoutMs - (System.currentTimeMillis() - setupStart))) {
				lastStatus = result.stopReason;
			} else {
				CountDownLatch doneSignal = new CountDownLatch(connectionCount);
				// The first connection to finish ends the measurement.
				CountDownLatch stopSignal = new CountDownLatch(1);
				openStreams();
				for (int i = 0; i < connectionCount; i++)
					tasks[i] = startTransfer(doneSignal, stopSignal, i);
				pool = Executors.newFixedThreadPool(connectionCount);
				startTime = System.currentTimeMillis();
				notifyRestarted();
				for (Callable<Void> task : tasks)
					pool.submit(task);
				int n = 1;
				boolean timeIsUp = false;
				while (running && stopSignal.getCount() > 0 && bytes < sizeBytes && !timeIsUp) {
					stopSignal.await(250, TimeUnit.MILLISECONDS);
					long now = System.currentTimeMillis();
					bytes = countBytes();
					timeIsUp = now - startTime > timeoutMs;
					hostHistory.add2(new ScanResult2(trafficMonitor.isScreenOnNow(), gpsTracker == null ? null : gpsTracker.lastLocation, locationProvider.getLastLocation(), now, snapshotTracker.buildSnapshot(isUpload() ? "genericUploadTask" : "genericDownloadTask"), n++));
					publishProgress(bytes, timeToFirstByte(), sizeBytes, (long) connectionCount - doneSignal.getCount(), now - startTime);
				}
				timeToComplete = System.currentTimeMillis();
				bytes = countBytes();
				if (!running)
					lastStatus = "STOP";
				else if (bytes >= sizeBytes)
					lastStatus = "MAXSIZE";
				else if (timeIsUp)
					lastStatus = "MAXTIME";
				else
					lastStatus = "CLOSE";
				for (Callable<Void> task : tasks) {
					Exception failure = task == null ? null : failureOf(task);
					if (failure != null)
						lastStatus = failure.getMessage();
				}
				timeToFirstByte = timeToFirstByte();
			}
		} catch (Throwable t) {
			AppLogger.getInstance().writeThrowable(this, t);
			lastStatus = "ERROR " + t.getMessage();
		} finally {
			if (timeToComplete == 0)
				timeToComplete = System.currentTimeMillis();
			for (int i = 0; i < tasks.length; i++) {
				try {
					stopTransfer(i, tasks[i]);
				} catch (Throwable t) {
					AppLogger.getInstance().writeThrowable(this, t);
				}
			}
			if (pool != null)
				pool.shutdownNow();
			try {
				submitResults();
			} catch (Throwable t) {
				AppLogger.getInstance().writeThrowable(this, t);
			}
		}
		// The final result names the server that served the test.
		if (targetInfo != null)
			label = targetInfo.host;
		result = createResult(getUrl(), ThroughputResult.Metric.THROUGHPUT, bytes, getDurationMs());
		return result;
	}

	/**
	 * Milliseconds from the start to the earliest first byte, or -1 before any byte moved.
	 */
	private long timeToFirstByte() {
		long first = firstByteTime();
		return first == 0 ? -1L : first - startTime;
	}

	@Override
	protected void updateProgress(Long... values) {
		result.bytesTransferred = values[0];
		result.durationMs = values[4];
	}
}
