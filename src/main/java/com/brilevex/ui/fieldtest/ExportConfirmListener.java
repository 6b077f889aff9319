package com.brilevex.ui.fieldtest;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.brilevex.coverage.messaging.NetworkMessagingService;

/**
 * Yes of the wipe dialog (0): the messaging service deletes the messages extracted to the SD card.
 */
public class ExportConfirmListener implements DialogInterface.OnClickListener {

	private final Activity activity;

	public ExportConfirmListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startService(new Intent(activity, NetworkMessagingService.class).putExtra("&messageType=", -5));
	}
}
