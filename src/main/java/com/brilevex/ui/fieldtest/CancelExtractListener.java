package com.brilevex.ui.fieldtest;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.brilevex.coverage.messaging.NetworkMessagingService;

/**
 * Yes of the cancel-extraction dialog (2): the messaging service takes the extraction back.
 */
public class CancelExtractListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	public CancelExtractListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startService(new Intent(activity, NetworkMessagingService.class).putExtra("&messageType=", -6));
	}
}
