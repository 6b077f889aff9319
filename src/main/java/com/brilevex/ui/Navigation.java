package com.brilevex.ui;

import android.content.Intent;
import android.view.View;

import com.brilevex.viewer.MyOverlaysActivity;
import com.brilevex.viewer.R;

/**
 * Navigation of the older screens. Its menu items open the matching entry of the home screen's
 * left menu; the menu button is the home button of the screen's action bar.
 */
public class Navigation {

	private final BaseActivity activity;

	/** The button that opens the menu, or null before the action bar is laid. */
	public View menuButton;

	public Navigation(BaseActivity activity) {
		this.activity = activity;
		View bar = activity.getActionBarHelper().getActionBarView();
		menuButton = bar == null ? null : bar.findViewById(R.id.actionbar_compat_home);
	}

	/** The menu of this navigation (this one). */
	public Navigation getMenu() {
		return this;
	}

	/** Opens the home screen on the left-menu entry for the item (coverage, speed test or settings). */
	public void selectItem(int itemId) {
		int entry = itemId == R.id.menu_speedtest ? R.id.v3_leftmenu_id_speedtest
				: itemId == R.id.menu_settings ? R.id.v3_leftmenu_id_settings : R.id.v3_leftmenu_id_maps;
		Intent intent = new Intent(activity, MyOverlaysActivity.class);
		intent.putExtra("EXTRA_START_FRAGMENTID_FROM_NOTIFICATION", entry);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
	}
}
