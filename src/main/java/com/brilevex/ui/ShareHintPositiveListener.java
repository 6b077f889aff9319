package com.brilevex.ui;

import android.view.View;

/**
 * OK of the explore map's share hint: closes it, remembers a "never show again", and shares the
 * map.
 */
public class ShareHintPositiveListener implements View.OnClickListener {

	private final ExploreMapActivity activity;
	private final OkCancelDialog dialog;

	public ShareHintPositiveListener(ExploreMapActivity activity, OkCancelDialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		if (dialog.isNeverShowAgainChecked()) {
			activity.app.getPreferences().edit().putBoolean("exploremap_NEVER_SHOW_AGAIN_SHARE_HINT", true).commit();
		}
		activity.app.trackPageView("/explore/map/share_hint/share");
		activity.progressContainer.setVisibility(View.VISIBLE);
		activity.startLocationLookup();
	}
}
