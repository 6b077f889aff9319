package com.brilevex.coverage.messaging;

import java.io.IOException;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * For timed requests: a failed request is never silently repeated (it would falsify the timing),
 * and a connection is kept only as long as the server's Keep-Alive timeout allows.
 */
public class HttpRetryPolicy implements HttpRequestRetryHandler, ConnectionKeepAliveStrategy {
    public static final HttpRetryPolicy INSTANCE = new HttpRetryPolicy();

    @Override
    public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
        return false;
    }

    @Override
    public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
        HeaderElementIterator it = new BasicHeaderElementIterator(response.headerIterator(HTTP.CONN_KEEP_ALIVE));
        while (it.hasNext()) {
            HeaderElement element = it.nextElement();
            if ("timeout".equalsIgnoreCase(element.getName()) && element.getValue() != null) {
                try {
                    return Long.parseLong(element.getValue()) * 1000;
                } catch (NumberFormatException e) {
                }
            }
        }
        return 0;
    }
}
