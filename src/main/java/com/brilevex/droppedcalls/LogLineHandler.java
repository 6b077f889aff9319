package com.brilevex.droppedcalls;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Receives the lines of a LogcatReader and turns the ones it is given into CallHandlerService
 * messages. Every message carries the line, prefixed with "[tag]", and its logcat time.
 */
public abstract class LogLineHandler {

    private final Context context;

    private final String tag;

    public LogLineHandler(Context context, String tag) {
        this.context = context;
        this.tag = tag;
    }

    /**
     * True when the line is for this handler; subclasses narrow it to their own lines.
     */
    public boolean isRelatedLine(String line) {
        return line != null;
    }

    public abstract void onLogLine(String line);

    /**
     * The line must begin with a "-v time" stamp such as "11-07 23:46:28.169", which is read in the
     * current year. A line without one is timed now.
     */
    protected Bundle buildExtras(String line) {
        long when = System.currentTimeMillis();
        try {
            Calendar stamp = Calendar.getInstance();
            stamp.setTime(new SimpleDateFormat("MM-dd HH:mm:ss.SSS").parse(line.substring(0, "11-07 23:46:28.169".length())));
            stamp.set(Calendar.YEAR, Calendar.getInstance().get(Calendar.YEAR));
            when = stamp.getTimeInMillis();
        } catch (Exception e) {
            // keep the current time
        }
        Bundle extras = new Bundle();
        extras.putLong("com.brilevex.CHS.ET", when);
        extras.putString("com.brilevex.CHS.LL", "[" + tag + "]" + line);
        return extras;
    }

    protected void sendToService(String action, Bundle extras) {
        context.startService(new Intent(context, CallHandlerService.class).setAction(action).putExtras(extras));
    }

    /**
     * The integer between the first start marker and the next end marker after it, or null.
     */
    protected Integer parseIntBetween(String text, String start, String end) {
        try {
            return Integer.valueOf(substringBetween(text, start, end).trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The text between the first start marker and the next end marker after it, or null when
     * either is missing.
     */
    protected String substringBetween(String text, String start, String end) {
        int from = text.indexOf(start);
        if (from == -1) {
            return null;
        }
        from += start.length();
        int to = text.indexOf(end, from);
        return to == -1 ? null : text.substring(from, to);
    }
}
