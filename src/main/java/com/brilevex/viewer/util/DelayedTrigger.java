package com.brilevex.viewer.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls its listener once a delay has passed without a reset. The static part keeps the errors
 * reported by the app until they are written to the log folder that LogUploadService sends.
 */
public final class DelayedTrigger implements Runnable {

    public interface TriggerListener {
        void onTrigger();
    }

    private static final String TAG = "DelayedTrigger";
    private static final List<String> reports = new ArrayList<>();

    private final TriggerListener listener;
    private final int delayMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean pending;

    public DelayedTrigger(TriggerListener listener, int delayMillis) {
        this.listener = listener;
        this.delayMillis = delayMillis;
    }

    /**
     * Arms the trigger unless it is already waiting.
     */
    public final synchronized void trigger() {
        trigger(false);
    }

    /**
     * With restart, a waiting trigger starts its delay over.
     */
    public final synchronized void trigger(boolean restart) {
        if (pending && !restart) {
            return;
        }
        handler.removeCallbacks(this);
        pending = true;
        handler.postDelayed(this, delayMillis);
    }

    public final synchronized void reset() {
        handler.removeCallbacks(this);
        pending = false;
    }

    @Override
    public final void run() {
        synchronized (this) {
            pending = false;
        }
        listener.onTrigger();
    }

    /**
     * Keeps an error for the next log file.
     */
    public static void report(Throwable error) {
        StringWriter out = new StringWriter();
        error.printStackTrace(new PrintWriter(out));
        Log.e(TAG, "Reported error", error);
        synchronized (reports) {
            reports.add(System.currentTimeMillis() + " " + out);
        }
    }

    /**
     * Writes the kept errors to a new file in the cache's log folder.
     */
    public static void trigger(Context context) {
        synchronized (reports) {
            if (reports.isEmpty()) {
                return;
            }
            File dir = new File(context.getCacheDir(), "logs");
            dir.mkdirs();
            try (FileWriter writer = new FileWriter(new File(dir, "log-" + System.currentTimeMillis() + ".txt"))) {
                for (String report : reports) {
                    writer.write(report);
                    writer.write('\n');
                }
                reports.clear();
            } catch (IOException e) {
                Log.e(TAG, "Could not write the log file", e);
            }
        }
    }
}
