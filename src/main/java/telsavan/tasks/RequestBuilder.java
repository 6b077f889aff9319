/*
 * Runs a Request and packs its outcome into a Bundle. A non-null result goes under "RESULT" with
 * code 0, and the "CODE" entry always holds the final code.
 */
package telsavan.tasks;

import android.os.Bundle;

import com.brilevex.common.BrilevexApplication;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.text.ParseException;

import org.json.JSONException;

public class RequestBuilder {

	public Bundle execute(BrilevexApplication application, Request<?> request) {

		// 5 stays when the request returns null, so a null result and an unrecognised exception
		// share the same code.
		int errorCode = 5;
		Bundle bundle = new Bundle();
		try {
			Serializable serializable = request.execute(application);
			if (serializable != null) {
				bundle.putSerializable("RESULT", serializable);
				errorCode = 0;
			}
			bundle.putInt("CODE", errorCode);
		} catch (Exception error) {
			errorCode = toErrorCode(error);
		}
		bundle.putInt("CODE", errorCode);
		return bundle;
	}

	private static int toErrorCode(Exception error) {

		error.printStackTrace();

		int errorCode = 7;
		if (error instanceof SQLException) {
			errorCode = 1;
		} else if (error instanceof UnsupportedEncodingException) {
			errorCode = 2;
		} else if (error instanceof IOException) {
			errorCode = 6;
		} else if (error instanceof ParseException || error instanceof JSONException) {
			errorCode = 7;
		} else if (error instanceof GeneralSecurityException) {
			errorCode = 8;
		} else if (error instanceof URISyntaxException) {
			errorCode = 8;
		} else {
			errorCode = 5;
		}
		return errorCode;
	}
}
