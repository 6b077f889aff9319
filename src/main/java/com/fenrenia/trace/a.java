package com.fenrenia.trace;

/**
 * Short name for CrashReporter.reportException.
 */
public class a {
    public static void a(Thread pThread, Throwable pException) {
        CrashReporter.reportException(pThread, pException);
    }
}
