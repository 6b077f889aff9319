package com.brilevex.sdk;

import android.util.Log;

import timber.log.Timber;

/**
 * Hands every SDK log line to a listener, such as the admin screen.
 */
final class LogForwarder extends Timber.Tree {

	interface LogListener {
		void onLogMessage(String level, String message);
	}

	private final LogListener listener;

	LogForwarder(LogListener listener) {
		this.listener = listener;
	}

	@Override
	protected void log(int priority, String tag, String message, Throwable t) {
		String level = priority == Log.ERROR ? "E" : priority == Log.WARN ? "W" : priority == Log.INFO ? "I" : "D";
		listener.onLogMessage(level, message);
	}
}
