package com.brilevex.sdk;

import android.os.Handler;
import android.os.Looper;

import com.brilevex.sdk.exceptions.BrilevexException;

import java.io.IOException;

/**
 * One performance test, measured on its own thread. Listeners hear of it on the main thread.
 * stop() ends it early with what was measured; cancel() ends it without a result.
 */
abstract class PerformanceTest {

	final SdkConfig config;
	final boolean useDataLimit;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private BrilevexSDK.PerformanceTestListener listener;
	private io.reactivex.SingleEmitter<PerformanceTestSummary> emitter;
	private volatile boolean stopped;
	private volatile boolean cancelled;
	private long startTime;

	PerformanceTest(SdkConfig config, boolean useDataLimit) {
		this.config = config;
		this.useDataLimit = useDataLimit;
	}

	abstract PerformanceTestSummary createSummary();

	/**
	 * Measures until done or stopped, calling progress() as it goes.
	 */
	abstract void measure(PerformanceTestSummary summary) throws IOException;

	final synchronized void setListener(BrilevexSDK.PerformanceTestListener listener) {
		this.listener = listener;
	}

	final synchronized void clearListeners() {
		this.listener = null;
	}

	final void stop() {
		stopped = true;
	}

	final void cancel() {
		cancelled = true;
		stopped = true;
	}

	final boolean isStopped() {
		return stopped;
	}

	final int maxTimeMs() {
		return config.getSettings().getTestMaxTimeMs();
	}

	/**
	 * With false the test does not run: it was stopped before it could start.
	 */
	final io.reactivex.Single<PerformanceTestSummary> run(boolean start) {
		if (!start) {
			return io.reactivex.Single.error(new BrilevexException("The test was stopped before it started"));
		}
		return io.reactivex.Single.create(e -> {
			emitter = e;
			begin();
		});
	}

	final void begin() {
		new Thread(this::execute, getClass().getSimpleName()).start();
	}

	final void progress(PerformanceTestSummary summary) {
		summary.setElapsedTimeMs((int) (System.currentTimeMillis() - startTime));
		final BrilevexSDK.PerformanceTestListener l = currentListener();
		if (l != null) {
			mainHandler.post(() -> l.onPerformanceTestProgressUpdate(summary));
		}
	}

	private synchronized BrilevexSDK.PerformanceTestListener currentListener() {
		return listener;
	}

	private void execute() {
		final PerformanceTestSummary summary = createSummary();
		final BrilevexSDK.PerformanceTestListener starting = currentListener();
		if (starting != null) {
			mainHandler.post(() -> starting.onPerformanceTestWillStart(summary));
		}
		startTime = System.currentTimeMillis();
		try {
			measure(summary);
		} catch (IOException | RuntimeException e) {
			summary.setStopReason(PerformanceTestSummary.StopReason.TEST_ERROR);
		}
		summary.setElapsedTimeMs((int) (System.currentTimeMillis() - startTime));
		if (cancelled) {
			if (emitter != null) {
				emitter.tryOnError(new BrilevexException("The test was cancelled"));
			}
			return;
		}
		final BrilevexSDK.PerformanceTestListener finished = currentListener();
		mainHandler.post(() -> {
			if (finished != null) {
				finished.onPerformanceTestFinished(summary);
			}
			if (emitter != null) {
				emitter.onSuccess(summary);
			}
		});
	}

	/**
	 * The reason a transfer loop ends, or null while it may go on.
	 */
	final PerformanceTestSummary.StopReason limitReached(long bytes, long maxBytes, PerformanceTestSummary summary) {
		if (stopped) {
			return PerformanceTestSummary.StopReason.NONE;
		}
		if (summary.getElapsedTimeMs() >= maxTimeMs()) {
			return PerformanceTestSummary.StopReason.MAX_TIME;
		}
		if (maxBytes > 0 && bytes >= maxBytes) {
			return useDataLimit ? PerformanceTestSummary.StopReason.MAX_DATA_USAGE : PerformanceTestSummary.StopReason.COMPLETED;
		}
		return null;
	}
}
