package com.brilevex.ui.fieldtest;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * No of the extract dialog (1): closes it.
 */
public class ExtractCancelListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	public ExtractCancelListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.dismissDialog(1);
	}
}
