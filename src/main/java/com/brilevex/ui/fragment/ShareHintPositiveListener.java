package com.brilevex.ui.fragment;

import android.view.View;

import com.brilevex.ui.OkCancelDialog;

/**
 * OK of the speed test share hint: closes it, remembers a "never show again", and shares the
 * result.
 */
public class ShareHintPositiveListener implements View.OnClickListener {

	private final SpeedTestFragment fragment;
	private final OkCancelDialog dialog;

	public ShareHintPositiveListener(SpeedTestFragment fragment, OkCancelDialog dialog) {
		this.fragment = fragment;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		if (dialog.isNeverShowAgainChecked()) {
			fragment.app.getPreferences().edit().putBoolean("speedtests_NEVER_SHOW_AGAIN_SHARE_HINT", true).commit();
		}
		fragment.app.trackPageView("/speedtest/share_hint/share");
		fragment.shareButton.performClick();
	}
}
