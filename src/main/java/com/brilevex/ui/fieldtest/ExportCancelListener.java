package com.brilevex.ui.fieldtest;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * No of the wipe dialog (0): closes it.
 */
public class ExportCancelListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	public ExportCancelListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.dismissDialog(0);
	}
}
