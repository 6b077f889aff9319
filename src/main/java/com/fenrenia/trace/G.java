package com.fenrenia.trace;

/**
 * The crash report settings under their short name; FILES_PATH is TraceConfig's.
 */
public class G extends TraceConfig {
}
