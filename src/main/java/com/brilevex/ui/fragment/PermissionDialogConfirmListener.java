package com.brilevex.ui.fragment;

import android.view.View;

import com.brilevex.ui.OkCancelDialog;

/**
 * OK of the check-in screen's permission dialog: allows collection, closes the dialog and checks
 * in the way the user chose.
 */
public class PermissionDialogConfirmListener implements View.OnClickListener {

	private final CheckinFragment fragment;
	private final boolean useFoursquare;
	private final OkCancelDialog dialog;

	public PermissionDialogConfirmListener(CheckinFragment fragment, boolean useFoursquare, OkCancelDialog dialog) {
		this.fragment = fragment;
		this.useFoursquare = useFoursquare;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		fragment.app.setDataCollectionAllowed(true);
		dialog.dismiss();
		fragment.performCheckin(useFoursquare);
	}
}
