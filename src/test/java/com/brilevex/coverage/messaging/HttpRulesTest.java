package com.brilevex.coverage.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;

public class HttpRulesTest {

	@Test
	public void dateHeaderInEachHttpFormElseTimeZero() {
		long expected = 784111777000L;	// Sun, 06 Nov 1994 08:49:37 GMT
		assertEquals(expected, HttpDateParser.parse("Sun, 06 Nov 1994 08:49:37 GMT").getTime());
		assertEquals(expected, HttpDateParser.parse("Sunday, 06-Nov-94 08:49:37 GMT").getTime());
		assertEquals(expected, HttpDateParser.parse(" Sun Nov  6 08:49:37 1994").getTime());
		assertEquals(0, HttpDateParser.parse("yesterday").getTime());
		assertEquals(0, HttpDateParser.parse("").getTime());
	}

	@Test
	public void timedRequestNeverRetriedAndKeptForServerTimeoutOnly() {
		assertFalse(HttpRetryPolicy.INSTANCE.retryRequest(new IOException(), 1, null));

		assertEquals(5000, HttpRetryPolicy.INSTANCE.getKeepAliveDuration(keepAlive("max=100, timeout=5"), null));
		assertEquals(0, HttpRetryPolicy.INSTANCE.getKeepAliveDuration(keepAlive("timeout=soon"), null));
		assertEquals(0, HttpRetryPolicy.INSTANCE.getKeepAliveDuration(keepAlive(null), null));
	}

	private static HttpResponse keepAlive(String value) {
		HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
		if (value != null)
			response.addHeader("Keep-Alive", value);
		return response;
	}
}
