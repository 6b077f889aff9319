package com.brilevex.ui.fieldtest;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the field test screen's refresh messages on the screen's handler.
 */
public class RefreshCallback implements Handler.Callback {

	private final BaseFieldTestActivity activity;

	public RefreshCallback(BaseFieldTestActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean handleMessage(Message msg) {
		return activity.handleRefreshMessage(msg.what);
	}
}
