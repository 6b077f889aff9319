package com.brilevex.sdk;

import timber.log.Timber;

/**
 * Logs to logcat in debuggable builds, with the SDK's tag prefix.
 */
final class DebugLogTree extends Timber.DebugTree {

	@Override
	protected String createStackElementTag(StackTraceElement element) {
		return "Brilevex." + super.createStackElementTag(element);
	}
}
