/*
 * Declares a bounded ten-entry string queue and a log tag as static state, plus a synchronized
 * writeLog whose empty body leaves both untouched.
 */
package com.brilevex.coverage.scan;

import android.content.Context;

import com.brilevex.common.CollectTrigger;
import com.brilevex.common.STOP_REASON;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class ScanLog {

	/**
	 * Bounded queue of log entries
	 */
	private static Queue<String> logQueue = new LinkedBlockingQueue<String>(10);
	private static String logTag = "FSLOG";

	/**
	 * Logging is disabled; this does nothing.
	 */
	public static synchronized void writeLog(Context context,
			long millisecsSincePrevPerfNoActivity,
			CollectTrigger reason,
			STOP_REASON stopReason,
			long collectDurationMillisecs,
			long maximumTimeoutMillis,
			int loopCount) {
	}
}
