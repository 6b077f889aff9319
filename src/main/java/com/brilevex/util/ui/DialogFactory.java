package com.brilevex.util.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * Builds the dialogs of the older screens.
 */
public class DialogFactory {

	/**
	 * A spinning, cancelable progress dialog showing the given text.
	 */
	public static Dialog createLoadingDialog(Activity activity, int textId, DialogInterface.OnCancelListener cancelListener) {
		ProgressDialog dialog = new ProgressDialog(activity);
		dialog.setIndeterminate(true);
		dialog.setMessage(activity.getString(textId));
		dialog.setCancelable(true);
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}
}
