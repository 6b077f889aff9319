package reporting.log;

import telsavan.log.AppLogger;

/**
 * Static exception log call, written through AppLogger.
 */
public class AppLog {

	public static void log(Throwable throwable) {
		AppLogger.getInstance().writeThrowable(AppLog.class, throwable);
	}
}
