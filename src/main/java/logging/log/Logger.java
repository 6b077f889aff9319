package logging.log;

import telsavan.log.AppLogger;

/**
 * Static log calls, written through AppLogger.
 */
public class Logger {

	public static void error(String message) {
		AppLogger.getInstance().write(Logger.class, message);
	}

	public static void error(String message, Throwable throwable) {
		AppLogger.getInstance().write(Logger.class, message);
		AppLogger.getInstance().writeThrowable(Logger.class, throwable);
	}

	public static void exception(Throwable throwable, String message) {
		error(message, throwable);
	}
}
