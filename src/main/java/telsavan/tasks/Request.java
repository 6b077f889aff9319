/*
 * Single-method contract for a serializable unit of work run against the application. Its broad
 * throws list lets RequestBuilder map each kind of failure to an error code.
 */
package telsavan.tasks;

import com.brilevex.common.BrilevexApplication;

import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.text.ParseException;

import org.json.JSONException;

public interface Request<T extends Serializable> extends Serializable {

	T execute(BrilevexApplication application)
			throws GeneralSecurityException, URISyntaxException, IOException, ParseException, SQLException, JSONException;
}
