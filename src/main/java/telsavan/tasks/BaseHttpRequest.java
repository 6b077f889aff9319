/*
 * Runs an HTTP GET built from baseUrl and the params map, then hands the response body to the
 * parser that subclasses assign. Subclasses fill params and set parser in their constructors,
 * before execute is called. execute wraps the network call in application.beginUse and endUse.
 */
package telsavan.tasks;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.util.HttpClientFactory;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;

import telsavan.parsers.ResponseParser;

public class BaseHttpRequest<T extends Serializable> implements Request<Serializable> {

	/**
	 * Held per instance. Set by the constructor and used by buildUrl.
	 */
	protected String baseUrl = "";

	protected Map<String, Object> params;

	protected ResponseParser<T> parser;

	public BaseHttpRequest(String baseUrl) {

		this.params = new HashMap<String, Object>();
		this.baseUrl = baseUrl;
	}

	@Override
	public Serializable execute(BrilevexApplication application) throws UnsupportedEncodingException, JSONException,
			ParseException {

		Serializable result = null;
		HttpClient client = HttpClientFactory.create();
		HttpUriRequest request = new HttpGet(buildUrl());
		application.beginUse(this);
		try {
			// BasicResponseHandler returns the body as a string and throws for statuses of 300 and
			// above; those and other IO failures are swallowed, which leaves result null.
			String json = (String) client.execute(request, new BasicResponseHandler());
			if (parser != null) {
				result = parser.parse(json);
			}
		} catch (ClientProtocolException error) {
		} catch (IOException ex) {
		} finally {
			// endUse sits in finally, so every beginUse is paired even when parsing throws.
			application.endUse(this);
		}
		return result;
	}

	/**
	 * Every param value must be a String, or the cast throws ClassCastException, and HashMap gives
	 * no fixed parameter order. For example, params {q: "a b"} produce baseUrl followed by
	 * "?q=a+b".
	 */
	private String buildUrl() {
		StringBuilder stringBuilder = new StringBuilder(baseUrl).append("?");
		List<NameValuePair> qparams = new LinkedList<NameValuePair>();
		for (String key : params.keySet()) {
			qparams.add(new BasicNameValuePair(key, (String) params.get(key)));
		}
		return stringBuilder.append(URLEncodedUtils.format(qparams, "utf-8")).toString();
	}
}
