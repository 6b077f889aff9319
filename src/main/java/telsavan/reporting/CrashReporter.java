package telsavan.reporting;

/**
 * telsavan.crash.CrashReporter under the name its callers import.
 */
public class CrashReporter extends telsavan.crash.CrashReporter {
}
