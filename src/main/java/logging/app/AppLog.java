package logging.app;

import telsavan.log.AppLogger;

/**
 * Static error log call, written through AppLogger.
 */
public class AppLog {

	public static void e(String message) {
		AppLogger.getInstance().write(AppLog.class, message);
	}
}
