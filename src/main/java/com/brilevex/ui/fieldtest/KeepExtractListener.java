package com.brilevex.ui.fieldtest;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * No of the cancel-extraction dialog (2): closes it.
 */
public class KeepExtractListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	public KeepExtractListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.dismissDialog(2);
	}
}
