/*
 * Reads call_drop entries from the Android event log through reflection and copies the cause,
 * source and extra codes of one entry into call records. The static block resolves the EventLog
 * and Event methods once. If a lookup fails, that method and every later one stay null, and
 * readCallDrops fails when it reaches one of them, logging the error.
 */
package com.brilevex.droppedcalls;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import telsavan.log.AppLogger;

public class EventLogReader {

    private static Class<?> eventLogClass = null;
    private static Class<?> eventClass = null;

    /**
     * Null until the static block resolves them; a failure there leaves this and every method
     * after it null.
     */
    private static Method getTagCodeMethod = null;
    private static Method readEventsMethod = null;
    private static Method getTagNameMethod = null;
    private static Method getTimeNanosMethod = null;
    private static Method getTagMethod = null;
    private static Method getDataMethod = null;

    static {
        try {
             eventLogClass = Class.forName("android.util.EventLog");
             getTagCodeMethod = eventLogClass.getMethod("getTagCode", String.class);
             getTagNameMethod = eventLogClass.getMethod("getTagName", int.class);
             readEventsMethod = eventLogClass.getMethod("readEvents", int[].class, Collection.class);
             eventClass = Class.forName("android.util.EventLog$Event");
             getTimeNanosMethod = eventClass.getMethod("getTimeNanos");
             getTagMethod = eventClass.getMethod("getTag");
             getDataMethod = eventClass.getMethod("getData");
        } catch (Exception e) {
            AppLogger.getInstance().writeThrowable(EventLogReader.class, e);
        }
    }

    // Fills the given calls from the first call_drop event logged after the given time
    public static void readCallDrops(List<CallInfo> result, Context context, long earliestLogCatTime) {
        Method methodNoEx = getDataMethod;
        try {
            // Unboxing throws if the tag code comes back null, and the catch logs it.
            Integer tagCode = (Integer) getTagCodeMethod.invoke(null, "call_drop");

            int[] tags = { tagCode };

            List<Object> events = new ArrayList<Object>();
            // readEvents fills the list passed in instead of returning the events.
            readEventsMethod.invoke(null, tags, events);

            for (Object event : events) {
                Long timestamp = (Long) getTimeNanosMethod.invoke(event);

                // Compares the event's nanosecond time directly, so earliestLogCatTime must be in
                // nanoseconds too; the loop stops at the first later event in list order.
                if ( timestamp > earliestLogCatTime ) {
                    Object[] data = (Object[]) methodNoEx.invoke(event);

                    for(CallInfo call : result) {
                        // Every call in result gets that same event's values.
                        fillCallInfo(call, context, data, timestamp);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            AppLogger.getInstance().writeThrowable(EventLogReader.class, e);
        }
    }

    /**
     * Expects data as cause, source and extra codes followed by optional extra values, e.g. {16,
     * 3, 0, "x"} gives causeCode 16, sourceCode 3, extraCode 0 and extras ["x"]. A short array or
     * a non-Integer entry throws before any field is written, leaving the call unchanged.
     */
    private static void fillCallInfo(CallInfo call, Context context, Object[] data, long timestamp) {
        try {
            Integer causeCode   = (Integer) data[0];
            Integer sourceCode  = (Integer) data[1];
            Integer extraCode   = (Integer) data[2];

            List<String> extras = new ArrayList<String>();
            if (data.length > 3) {
                for (int i = 3; i < data.length; i++) {
                    extras.add(String.valueOf(data[i]));
                }
            }

            call.sourceCode = sourceCode;
            call.extraCode  = extraCode;

            call.causeCode = causeCode;
            call.fallbackNumber = lookupCauseName(causeCode);

            // Stores the event time, which getDuration divides by a million.
            call.durationNanos = timestamp;

            call.extras = extras;
        } catch (Exception e) { // NOSONAR (Sonar considers empty catch as bad)
        }
    }

    /**
     * "BRILEVEX_?" is the placeholder used throughout when a cause cannot be named.
     */
    private static String lookupCauseName(int causeCode) {
        // Codes missing from the reflected tables, or any code when reflection found none, fall
        // back to the placeholder.
        String result = DisconnectCauses.getInstance().getFailCause(causeCode);
        if (result == null) {
            result = "BRILEVEX_?";
        }
        return result;
    }
}
