package com.brilevex.ui.fragment;

import android.view.View;

import com.brilevex.ui.OkCancelDialog;

/**
 * Cancel of the speed test share hint: closes it and remembers a "never show again".
 */
public class ShareHintNegativeListener implements View.OnClickListener {

	private final SpeedTestFragment fragment;
	private final OkCancelDialog dialog;

	public ShareHintNegativeListener(SpeedTestFragment fragment, OkCancelDialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		if (dialog.isNeverShowAgainChecked()) {
			fragment.app.getPreferences().edit().putBoolean("speedtests_NEVER_SHOW_AGAIN_SHARE_HINT", true).commit();
		}
	}
}
