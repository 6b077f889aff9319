package com.brilevex.ui;

import android.view.View;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.coverage.messaging.NetworkMessagingService;

/**
 * Force-send button of the details screen: the messaging service sends the pending measurements
 * now.
 */
public class ForceSendClickListener implements View.OnClickListener {

	private final DetailsActivity activity;

	public ForceSendClickListener(DetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		NetworkMessagingService.forceSend((BrilevexApplication) activity.getApplication());
	}
}
