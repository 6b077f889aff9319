package com.brilevex.ui;

import android.view.View;
import android.widget.ImageButton;

import com.brilevex.ui.fragment.BaseFragment;

/**
 * The help button of the checkin screen: flips the button and the fragment's help, as the back
 * key expects.
 */
public class CheckinClickListener implements View.OnClickListener {

	private final CheckinActivity activity;

	public CheckinClickListener(CheckinActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		ImageButton button = (ImageButton) v;
		button.setSelected(!button.isSelected());
		if (activity.currentFragment != null) {
			((BaseFragment) activity.currentFragment).toggleHelp();
		}
	}
}
