package com.brilevex.ui.fragment;

import android.view.View;

import com.brilevex.ui.OkCancelDialog;

/**
 * OK of the speed test error dialog: closes it.
 */
public class ErrorDialogListener implements View.OnClickListener {

	private final SpeedTestFragment fragment;
	private final OkCancelDialog dialog;

	public ErrorDialogListener(SpeedTestFragment fragment, OkCancelDialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
