package com.brilevex.ui.fieldtest;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.brilevex.coverage.messaging.NetworkMessagingService;

/**
 * Yes of the extract dialog (1): the messaging service extracts the messages to send to the SD card.
 */
public class ExtractListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	public ExtractListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startService(new Intent(activity, NetworkMessagingService.class).putExtra("&messageType=", -4));
	}
}
