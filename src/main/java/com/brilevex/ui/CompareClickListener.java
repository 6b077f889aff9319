package com.brilevex.ui;

import android.view.View;
import android.widget.ImageButton;

import com.brilevex.ui.fragment.BaseFragment;

/**
 * The help button of the compare screen: flips the button and the fragment's help, as the back
 * key expects.
 */
public class CompareClickListener implements View.OnClickListener {

	private final CompareActivity activity;

	public CompareClickListener(CompareActivity activity) {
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
