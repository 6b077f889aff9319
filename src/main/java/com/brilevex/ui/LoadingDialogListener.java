package com.brilevex.ui;

import android.content.DialogInterface;

/**
 * Cancelling the signup's loading dialog (id 5) removes it, so it is built afresh next time.
 */
public class LoadingDialogListener implements DialogInterface.OnCancelListener {

	private final SignupActivity activity;

	public LoadingDialogListener(SignupActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.removeDialog(5);
	}
}
