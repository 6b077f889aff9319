package com.brilevex.ui;

import android.view.View;

import com.brilevex.viewer.R;

/**
 * Search button of the explore screen's action bar: shows the search and marks this button alone
 * as selected.
 */
public class ExploreTabClickListener implements View.OnClickListener {

	private final ExploreActivity activity;

	public ExploreTabClickListener(ExploreActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (!v.isSelected()) {
			activity.clearSelectedStates();
			v.setSelected(true);
			activity.showSearchFragment(R.id.explore_container, false, null);
		}
	}
}
