package com.brilevex.droppedcalls;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import telsavan.log.AppLogger;

/**
 * Follows one logcat buffer ("-v time") with the given tag filters and hands each line to every
 * listener that takes it. Lines stamped more than marginMs before the start time are the old
 * backlog and are skipped. Where there is no logcat to run, the thread ends at once and the
 * listeners get no lines.
 */
public class LogcatReader extends Thread {

    private final String buffer;

    private final String filters;

    private final long since;

    private final List<LogLineHandler> listeners = new ArrayList<LogLineHandler>();

    private volatile boolean stopping = false;

    private Process process;

    public LogcatReader(String buffer, String filters, long since, int marginMs) {
        super("LogcatReader-" + buffer);
        this.buffer = buffer;
        this.filters = filters;
        this.since = since - marginMs;
    }

    public void addListener(LogLineHandler listener) {
        listeners.add(listener);
    }

    /**
     * Ends the logcat process, so the reading loop stops at its next line.
     */
    public synchronized void scheduleStop() {
        stopping = true;
        if (process != null) {
            process.destroy();
        }
    }

    @Override
    public void run() {
        List<String> command = new ArrayList<String>(Arrays.asList("logcat", "-b", buffer, "-v", "time"));
        command.addAll(Arrays.asList(filters.split(" ")));
        command.add("*:S");
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        try {
            synchronized (this) {
                if (stopping) {
                    return;
                }
                process = new ProcessBuilder(command).redirectErrorStream(true).start();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while (!stopping && (line = reader.readLine()) != null) {
                try {
                    Calendar stamp = Calendar.getInstance();
                    stamp.setTime(format.parse(line.substring(0, "11-07 23:46:28.169".length())));
                    stamp.set(Calendar.YEAR, year);
                    if (stamp.getTimeInMillis() < since) {
                        continue;
                    }
                } catch (Exception e) {
                    // an unstamped line (a buffer header) is passed on as it is
                }
                for (LogLineHandler listener : listeners) {
                    try {
                        if (listener.isRelatedLine(line)) {
                            listener.onLogLine(line);
                        }
                    } catch (Throwable t) {
                        AppLogger.getInstance().writeThrowable(LogcatReader.class, t);
                    }
                }
            }
        } catch (Throwable t) {
            AppLogger.getInstance().writeThrowable(LogcatReader.class, t);
        } finally {
            scheduleStop();
        }
    }
}
