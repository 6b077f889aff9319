package telsavan.logging;

import telsavan.log.AppLogger;

/**
 * AppLogger under the names its callers use.
 */
public class Logger {

	private static final Logger instance = new Logger();

	public static Logger getInstance() {
		return instance;
	}

	public void log(Object source, String message) {
		AppLogger.getInstance().write(source, message);
	}

	public void logError(Object source, Throwable throwable) {
		AppLogger.getInstance().writeThrowable(source, throwable);
	}
}
