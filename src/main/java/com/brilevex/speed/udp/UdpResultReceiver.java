/*
 * Forwards each delivered result code and bundle to one replaceable listener, on the handler given
 * at construction.
 */
package com.brilevex.speed.udp;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

@SuppressLint("ParcelCreator")
public class UdpResultReceiver extends ResultReceiver {
	public interface ResultListener {
		void onResult(int resultCode, Bundle resultData);
	}
	
	private ResultListener listener;
	
	public UdpResultReceiver(Handler handler) {
		super(handler);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// setListener must be called before any result arrives, because the listener is called
		// here without a null check.
		listener.onResult(resultCode, resultData);
	}
	
	public void setListener(ResultListener listener) {
		this.listener = listener;
	}
}
