package com.brilevex.ui;

import android.view.View;

/**
 * Cancel of the explore map's share hint: closes it and remembers a "never show again".
 */
public class ShareHintNegativeListener implements View.OnClickListener {

	private final ExploreMapActivity activity;
	private final OkCancelDialog dialog;

	public ShareHintNegativeListener(ExploreMapActivity activity, OkCancelDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		if (dialog.isNeverShowAgainChecked()) {
			activity.app.getPreferences().edit().putBoolean("exploremap_NEVER_SHOW_AGAIN_SHARE_HINT", true).commit();
		}
	}
}
