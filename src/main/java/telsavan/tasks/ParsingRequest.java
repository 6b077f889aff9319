/*
 * Base for requests that need no network fetch. The default execute runs the parser on an empty
 * string and returns null when no parser is set, and subclasses may override execute instead.
 */
package telsavan.tasks;

import com.brilevex.common.BrilevexApplication;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;

import telsavan.parsers.ResponseParser;

public abstract class ParsingRequest<T extends Serializable> implements Request<T> {

	protected ResponseParser<T> parser;

	@Override
	public T execute(BrilevexApplication application) throws ParseException, JSONException {
		T data = null;
		if (parser != null) {
			data = parser.parse("");
		}
		return data;
	}
}
