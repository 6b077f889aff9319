/*
 * Reads the "CODE" integer stored by RequestBuilder, which is 0 when absent, and passes it to
 * handleCode, whose switch holds only a default branch that returns.
 */
package telsavan.tasks;

import android.content.Context;
import android.os.Bundle;

public class ResultHandler {

	public ResultHandler() {
	}

	public static void handle(Bundle bundle, Context context) {
		int code = bundle.getInt("CODE");

		handleCode(context, code);
	}

	private static void handleCode(Context context, int code) {
		switch (code) {
		default:
			return;
		}
	}
}
