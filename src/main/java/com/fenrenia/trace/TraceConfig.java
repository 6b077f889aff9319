/*
 * Static settings that CrashReporter reads when naming and filling report files. FILES_PATH stays
 * null until it is assigned, and while it is null reportException writes nothing. The name fields
 * default to "unknown".
 */
package com.fenrenia.trace;

import com.brilevex.common.BrilevexApplication;

import proguard.annotation.Keep;

public class TraceConfig {
    @Keep
    public static String FILES_PATH = null;
    public static String fileNamePrefix = "unknown";
    public static String packageName = "unknown";
    public static String userId = null;
    public static String appName = "unknown";
    public static String appVersion = "unknown";
    public static String reportUrl = BrilevexApplication.REPORT_CRASHES_URL;
    public static String traceVersion = "0.4.0";
}
