package com.brilevex.ui.fieldtest;

import android.content.DialogInterface;

/**
 * OK of the build error dialog: closes the field test screen.
 */
public class BuildErrorListener implements DialogInterface.OnClickListener {

	private final BaseFieldTestActivity activity;

	public BuildErrorListener(BaseFieldTestActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.finish();
	}
}
