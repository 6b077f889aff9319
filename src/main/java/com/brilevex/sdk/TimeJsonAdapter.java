/*
 * A Gson adapter that writes a Long epoch-millisecond time as an ISO-8601 instant string through
 * ThreeTenBP, and parses such a string back into epoch milliseconds. Writing a value that is not a
 * Long throws ClassCastException.
 */
package com.brilevex.sdk;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class TimeJsonAdapter extends TypeAdapter {
    @Override
    public final void write(JsonWriter writer, Object value) throws IOException {
        writer.value(org.threeten.bp.Instant.ofEpochMilli(((Long)value).longValue()).toString());
    }

    @Override
    public final Object read(JsonReader in) throws IOException {
        org.threeten.bp.Instant time = org.threeten.bp.Instant.parse(in.nextString());
        return time.toEpochMilli();
    }
}
