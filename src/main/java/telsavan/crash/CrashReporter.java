package telsavan.crash;

import telsavan.log.AppLogger;

/**
 * Reports caught exceptions through com.fenrenia.trace.CrashReporter and log lines through
 * AppLogger.
 */
public class CrashReporter {

	private static final CrashReporter instance = new CrashReporter();

	protected CrashReporter() {
	}

	public static CrashReporter getInstance() {
		return instance;
	}

	public void report(Object source, Throwable throwable) {
		com.fenrenia.trace.CrashReporter.reportException(Thread.currentThread(), throwable);
	}

	public void log(Class<?> source, String message) {
		AppLogger.getInstance().write(source, message);
	}
}
