package com.brilevex.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Search button of the action bar (details and explore map screens): marks the button and opens
 * the explore search.
 */
public class SearchClickListener implements View.OnClickListener {

	private final Activity activity;

	public SearchClickListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		v.setSelected(true);
		activity.startActivity(new Intent(activity, ExploreActivity.class).putExtra("search", true));
	}
}
