package com.brilevex.ui.fieldtest;

import com.brilevex.coverage.scan.wimax.WimaxProvider;

/**
 * WiMAX modem changes seen by the field test screen: the views are refreshed at once.
 */
public class ViewIds implements WimaxProvider.Callback {

	private final BaseFieldTestActivity activity;

	public ViewIds(BaseFieldTestActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onChanged() {
		// The pending refresh is replaced by an immediate one, which schedules the next as usual.
		activity.refreshHandler.removeMessages(0);
		activity.refreshHandler.sendEmptyMessage(0);
	}
}
