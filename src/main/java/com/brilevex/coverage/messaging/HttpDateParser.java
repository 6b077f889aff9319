package com.brilevex.coverage.messaging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the Date header of an HTTP response (RFC 1123, RFC 850 or asctime form).
 */
public class HttpDateParser {
    private static final String[] PATTERNS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz", "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy"};

    /**
     * @return the date, or the time 0 when the value matches no form
     */
    public static Date parse(String value) {
        for (String pattern : PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return format.parse(value.trim());
            } catch (ParseException e) {
            }
        }
        return new Date(0);
    }
}
