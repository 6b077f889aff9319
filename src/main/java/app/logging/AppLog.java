package app.logging;

import telsavan.log.AppLogger;

/**
 * Static log calls, written through AppLogger.
 */
public class AppLog {

	public static void error(String message) {
		AppLogger.getInstance().write(AppLog.class, message);
	}

	public static void error(String message, Throwable throwable) {
		AppLogger.getInstance().write(AppLog.class, message);
		AppLogger.getInstance().writeThrowable(AppLog.class, throwable);
	}

	public static void warn(String message) {
		AppLogger.getInstance().write(AppLog.class, message);
	}
}
