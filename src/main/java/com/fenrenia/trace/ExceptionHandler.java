package com.fenrenia.trace;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.brilevex.common.BrilevexApplication;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import telsavan.log.AppLogger;

/**
 * Sets up TraceConfig, installs CrashReporter as the uncaught exception handler, and sends the
 * stored .stacktrace files to the report URL.
 */
public class ExceptionHandler {

    public static void register(Context context, BrilevexApplication application, String url) {
        TraceConfig.FILES_PATH = context.getFilesDir().getAbsolutePath();
        TraceConfig.packageName = context.getPackageName();
        TraceConfig.appName = context.getPackageName();
        TraceConfig.reportUrl = url;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            TraceConfig.appVersion = pi.versionName;
            TraceConfig.fileNamePrefix = pi.versionName;
        } catch (Exception e) {
            AppLogger.getInstance().writeThrowable(ExceptionHandler.class, e);
        }
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Registering twice would make the reporter pass each crash to itself.
        if (!(current instanceof CrashReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(current, application));
        }
    }

    /**
     * Posts each stored report to the report URL and deletes the ones the server accepted.
     */
    public static void submitStackTraces(Context context) {
        if (TraceConfig.FILES_PATH == null) {
            return;
        }
        File[] files = new File(TraceConfig.FILES_PATH).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.getName().endsWith(".stacktrace")) {
                continue;
            }
            try {
                RandomAccessFile in = new RandomAccessFile(file, "r");
                byte[] content = new byte[(int) in.length()];
                in.readFully(content);
                in.close();
                String body = "package_name=" + URLEncoder.encode(TraceConfig.packageName, "UTF-8")
                        + "&package_version=" + URLEncoder.encode(TraceConfig.appVersion, "UTF-8")
                        + "&stacktrace=" + URLEncoder.encode(new String(content, "UTF-8"), "UTF-8");
                HttpURLConnection connection = (HttpURLConnection) new URL(TraceConfig.reportUrl).openConnection();
                try {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(body.getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                    int code = connection.getResponseCode();
                    if (code / 100 == 2) {
                        file.delete();
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                AppLogger.getInstance().writeThrowable(ExceptionHandler.class, e);
            }
        }
    }
}
