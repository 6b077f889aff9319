package com.brilevex.speed.scan;


import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputResult;
import com.brilevex.speed.AbstractTransferTask;
import com.brilevex.speed.TimedOutputStream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import telsavan.log.AppLogger;

/**
 * Downloads over connectionCount parallel connections into counting sinks until sizeBytes have
 * arrived, the read timeout passes, a connection closes or running is cleared.
 */
public abstract class GenericDownloadTask extends SpeedTestTask {
	protected long sizeBytes;
	protected int connectionCount;
	/**
	 * One sink per connection, set up by runTest before createTask is called.
	 */
	protected TimedOutputStream[] output;

	public GenericDownloadTask(ScanMode t, String label, BrilevexApplication application, String testhost, int index, boolean https, int connectTimeout, int readTimeout, int writeTimeout, long fileSize, int requests) {
		super(t, label, application, testhost, index, https, connectTimeout, readTimeout, writeTimeout);
		this.sizeBytes = fileSize;
		this.connectionCount = requests;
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
		ExecutorService pool = null;
		AbstractTransferTask[] tasks = new AbstractTransferTask[connectionCount];
		try {
			long setupStart = System.currentTimeMillis();
			reserveBandwidth(getNetworkType(), true, controlServer, port, Phase.start, null);
			if (!resolveHost(timeoutMs - (System.currentTimeMillis() - setupStart))) {
				lastStatus = result.stopReason;
			} else {
				CountDownLatch doneSignal = new CountDownLatch(connectionCount);
				// The first connection to finish ends the measurement.
				CountDownLatch stopSignal = new CountDownLatch(1);
				output = new TimedOutputStream[connectionCount];
				for (int i = 0; i < connectionCount; i++) {
					output[i] = new TimedOutputStream(new NullOutputStream());
					tasks[i] = createTask(doneSignal, stopSignal, i, priority);
					tasks[i].prepare();
				}
				pool = Executors.newFixedThreadPool(connectionCount);
				startTime = System.currentTimeMillis();
				notifyRestarted();
				for (AbstractTransferTask task : tasks)
					pool.submit(task);
				int n = 1;
				boolean timeIsUp = false;
				while (running && stopSignal.getCount() > 0 && bytes < sizeBytes && !timeIsUp) {
					stopSignal.await(250, TimeUnit.MILLISECONDS);
					long now = System.currentTimeMillis();
					bytes = countBytes();
					timeIsUp = now - startTime > timeoutMs;
					hostHistory.add2(new ScanResult2(trafficMonitor.isScreenOnNow(), gpsTracker == null ? null : gpsTracker.lastLocation, locationProvider.getLastLocation(), now, snapshotTracker.buildSnapshot("genericDownloadTask"), n++));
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
				for (AbstractTransferTask task : tasks)
					if (task != null && task.exception != null)
						lastStatus = task.exception.getMessage();
				timeToFirstByte = timeToFirstByte();
			}
		} catch (Throwable t) {
			AppLogger.getInstance().writeThrowable(this, t);
			lastStatus = "ERROR " + t.getMessage();
		} finally {
			if (timeToComplete == 0)
				timeToComplete = System.currentTimeMillis();
			stopTransfers(tasks);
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

	private long countBytes() {
		long bytes = 0;
		for (TimedOutputStream out : output)
			bytes += out.getByteCount();
		return bytes;
	}

	/**
	 * Milliseconds from the start to the earliest first write, or -1 before any byte arrived.
	 */
	private long timeToFirstByte() {
		long first = 0;
		for (TimedOutputStream out : output)
			if (out.getFirstWriteTime() != 0 && (first == 0 || out.getFirstWriteTime() < first))
				first = out.getFirstWriteTime();
		return first == 0 ? -1L : first - startTime;
	}

	private void stopTransfers(AbstractTransferTask[] tasks) {
		for (int i = 0; i < tasks.length; i++) {
			try {
				if (output != null && output[i] != null)
					output[i].abort();
				if (tasks[i] != null)
					tasks[i].cleanup();
			} catch (Throwable t) {
				AppLogger.getInstance().writeThrowable(this, t);
			}
		}
	}

	@Override
	protected void updateProgress(Long... values) {
		result.bytesTransferred = values[0];
		result.durationMs = values[4];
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
