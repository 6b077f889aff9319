/*
 * Writes stack traces into files under TraceConfig.FILES_PATH. As an uncaught-exception handler,
 * it writes an UNCAUGHT_CRASH report and then hands the exception to the handler it replaced.
 * reportException writes a SINGLE_REPORT only when FILES_PATH is set. Each file holds the app
 * version, app name, thread name and source on separate lines, then a blank line and the stack
 * trace.
 */
package com.fenrenia.trace;

import com.brilevex.common.BrilevexApplication;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Random;

import telsavan.log.AppLogger;

public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private BrilevexApplication application;

    public CrashReporter(Thread.UncaughtExceptionHandler pDefaultHandler, BrilevexApplication pApplication) {
        this.defaultHandler = pDefaultHandler;
        this.application = pApplication;
    }

    @Override
    public void uncaughtException(Thread pThread, Throwable pException) {
        writeCrashReport(pThread, pException, "UNCAUGHT_CRASH");

        if (application != null) {
            final Writer result = new StringWriter();
            final PrintWriter printWriter = new PrintWriter(result);
            pException.printStackTrace(printWriter);
        }

        // The stored previous handler runs after the file is written, so it must not be null.
        defaultHandler.uncaughtException(pThread, pException);
    }

    /**
     * Log the exceptionData into a file
     */
    public static void writeCrashReport(Thread pThread, Throwable pException, String pSource) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        pException.printStackTrace(printWriter);

        try {
            // The file name is the prefix, a dash and a random number from 0 to 99999998, for
            // example "app-4521.stacktrace". FileWriter overwrites, so a repeated number replaces
            // the earlier file.
            int number = new Random().nextInt(99999999);
            String filename = TraceConfig.fileNamePrefix + "-" + Integer.toString(number);

            BufferedWriter bos = new BufferedWriter(new FileWriter(TraceConfig.FILES_PATH + "/" + filename + ".stacktrace"));
            try {
                bos.write(TraceConfig.appVersion + "\n");
                bos.write(TraceConfig.appName + "\n");
                bos.write("THREAD = " + ((pThread == null) ? "null" : pThread.getName()) + "\n");
                bos.write("SOURCE = " + pSource + "\n");
                bos.write("\n");
                bos.write(result.toString());
                bos.flush();
            } finally {
                bos.close();
            }
        } catch (Exception pInnerException) {
            pInnerException.printStackTrace();
            AppLogger.getInstance().writeThrowable(CrashReporter.class, pInnerException);
        }
    }

    public static void reportException(Thread pThread, Throwable pException) {
        if (TraceConfig.FILES_PATH != null) {
            writeCrashReport(pThread, pException, "SINGLE_REPORT");
        }
    }
}
