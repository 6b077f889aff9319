package com.brilevex.speed.scan;


import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.ThroughputResult;
import com.brilevex.speed.AbstractUploadTask;
import com.brilevex.speed.RandomDataInputStream;
import com.brilevex.speed.ReadTimeoutInputStream;

import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import telsavan.log.AppLogger;

/**
 * Uploads generated data over connectionCount parallel connections until sizeBytes have been sent,
 * the read timeout passes, a connection closes or running is cleared.
 */
public abstract class GenericUploadTask extends SpeedTestTask {
	protected int sizeBytes;
	protected int connectionCount;
	/**
	 * One source per connection, set up by runTest before createTask is called.
	 */
	protected InputStream[] input;

	public GenericUploadTask(ScanMode t, String label, BrilevexApplication application, String testhost, int index, boolean https, int connectTimeout, int readTimeout, int writeTimeout, int fileSize, int requests) {
		super(t, label, application, testhost, index, https, connectTimeout, readTimeout, writeTimeout);
		this.sizeBytes = fileSize;
		this.connectionCount = requests;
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
		AbstractUploadTask[] tasks = new AbstractUploadTask[connectionCount];
		try {
			long setupStart = System.currentTimeMillis();
			reserveBandwidth(getNetworkType(), true, controlServer, port, Phase.start, null);
			if (!resolveHost(timeoutMs - (System.currentTimeMillis() - setupStart))) {
				lastStatus = result.stopReason;
			} else {
				CountDownLatch doneSignal = new CountDownLatch(connectionCount);
				// The first connection to finish ends the measurement.
				CountDownLatch stopSignal = new CountDownLatch(1);
				input = new InputStream[connectionCount];
				long size = sizeBytes / connectionCount;
				for (int i = 0; i < connectionCount; i++) {
					input[i] = new ReadTimeoutInputStream(timeoutMs, new RandomDataInputStream(size));
					tasks[i] = createTask(doneSignal, stopSignal, i, priority, size);
					tasks[i].prepare();
				}
				pool = Executors.newFixedThreadPool(connectionCount);
				startTime = System.currentTimeMillis();
				notifyRestarted();
				for (AbstractUploadTask task : tasks)
					pool.submit(task);
				int n = 1;
				boolean timeIsUp = false;
				while (running && stopSignal.getCount() > 0 && bytes < sizeBytes && !timeIsUp) {
					stopSignal.await(250, TimeUnit.MILLISECONDS);
					long now = System.currentTimeMillis();
					bytes = countBytes();
					timeIsUp = now - startTime > timeoutMs;
					hostHistory.add2(new ScanResult2(trafficMonitor.isScreenOnNow(), gpsTracker == null ? null : gpsTracker.lastLocation, locationProvider.getLastLocation(), now, snapshotTracker.buildSnapshot("genericUploadTask"), n++));
					publishProgress(bytes, timeToFirstByte(), (long) sizeBytes, (long) connectionCount - doneSignal.getCount(), now - startTime);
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
				for (AbstractUploadTask task : tasks)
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
		for (InputStream in : input)
			bytes += ((ReadTimeoutInputStream) in).getByteCount();
		return bytes;
	}

	/**
	 * Milliseconds from the start to the earliest first read, or -1 before any byte was taken.
	 */
	private long timeToFirstByte() {
		long first = 0;
		for (InputStream in : input) {
			long t = ((ReadTimeoutInputStream) in).getFirstReadTime();
			if (t != 0 && (first == 0 || t < first))
				first = t;
		}
		return first == 0 ? -1L : first - startTime;
	}

	private void stopTransfers(AbstractUploadTask[] tasks) {
		for (int i = 0; i < tasks.length; i++) {
			try {
				if (input != null && input[i] != null)
					((ReadTimeoutInputStream) input[i]).abort("STOP");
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

}
