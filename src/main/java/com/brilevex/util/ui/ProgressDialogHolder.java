package com.brilevex.util.ui;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Shows a spinning progress dialog over the activity from construction until dismiss.
 */
public class ProgressDialogHolder {

	private final ProgressDialog dialog;

	public ProgressDialogHolder(Activity activity) {
		dialog = new ProgressDialog(activity);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}
}
