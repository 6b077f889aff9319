/*
 * Contract for turning a raw response string into a Serializable result of type T, failing with
 * ParseException or JSONException.
 */
package telsavan.parsers;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;

public interface ResponseParser<T extends Serializable> extends Serializable {

	T parse(String script) throws ParseException, JSONException;
}
