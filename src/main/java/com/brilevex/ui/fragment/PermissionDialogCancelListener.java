package com.brilevex.ui.fragment;

import android.view.View;

import com.brilevex.ui.OkCancelDialog;

/**
 * Cancel of the check-in screen's permission dialog: closes it; nothing is checked in.
 */
public class PermissionDialogCancelListener implements View.OnClickListener {

	private final CheckinFragment fragment;
	private final OkCancelDialog dialog;

	public PermissionDialogCancelListener(CheckinFragment fragment, OkCancelDialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
