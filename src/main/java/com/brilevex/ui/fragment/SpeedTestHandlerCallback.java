package com.brilevex.ui.fragment;

import android.os.Handler;
import android.os.Message;

/**
 * Runs the speed test screen's refresh messages.
 */
public class SpeedTestHandlerCallback implements Handler.Callback {

	private final SpeedTestFragment fragment;

	public SpeedTestHandlerCallback(SpeedTestFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean handleMessage(Message msg) {
		return fragment.updateProgress(msg.what);
	}
}
