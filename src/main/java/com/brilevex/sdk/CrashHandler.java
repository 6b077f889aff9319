package com.brilevex.sdk;

import android.content.Context;

/**
 * Reports crashes that start in the SDK before passing them to the previous handler.
 */
final class CrashHandler implements Thread.UncaughtExceptionHandler {

	private final Context context;
	private final Thread.UncaughtExceptionHandler previous;

	private CrashHandler(Context context, Thread.UncaughtExceptionHandler previous) {
		this.context = context;
		this.previous = previous;
	}

	static CrashHandler wrap(Context context, Thread.UncaughtExceptionHandler previous) {
		return new CrashHandler(context, previous);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable e) {
		Utils.handleUncaughtException(context, previous, thread, e);
	}
}
