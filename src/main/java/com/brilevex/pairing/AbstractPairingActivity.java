package com.brilevex.pairing;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.common.PairingKind;

/**
 * Pairs the device with the portal when opened. Subclasses show the progress between
 * backgroundProcessingStart and backgroundProcessingEnd; the outcome then goes to
 * handlePairingSuccess or handlePairingFailure (1: the user does not allow portal pairing, 2: no
 * GCM registration yet, which is now requested, 3: the portal did not accept a request).
 */
public abstract class AbstractPairingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final BrilevexApplication app = (BrilevexApplication) getApplication();
		new AsyncTask<Void, Void, Integer>() {
			@Override
			protected void onPreExecute() {
				backgroundProcessingStart();
			}

			@Override
			protected Integer doInBackground(Void... params) {
				if (!app.isPortalPairingAllowed()) {
					return 1;
				}
				if (!PairingService.hasGcmRegistrationId(app)) {
					PairingService.setupInBackgroundAll(app);
					return 2;
				}
				for (PairingKind kind : PairingKind.values()) {
					if (PairingService.shouldPair(app, kind) && !PairingService.pair(app, kind)) {
						return 3;
					}
				}
				return 0;
			}

			@Override
			protected void onPostExecute(Integer errorCode) {
				backgroundProcessingEnd(errorCode == 0);
				if (errorCode == 0) {
					handlePairingSuccess();
				} else if (errorCode == 1) {
					handlePairingFailure(errorCode, "Portal pairing is not allowed");
				} else if (errorCode == 2) {
					handlePairingFailure(errorCode, "Waiting for the Google Cloud Messaging registration");
				} else {
					handlePairingFailure(errorCode, "The portal could not be reached");
				}
			}
		}.execute();
	}

	protected void backgroundProcessingStart() {
	}

	protected void backgroundProcessingEnd(boolean status) {
	}

	protected void handlePairingSuccess() {
		setResult(RESULT_OK);
	}

	protected void handlePairingFailure(int errorCode, String message) {
		setResult(RESULT_CANCELED);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
