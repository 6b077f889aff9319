package com.brilevex.ui;

import android.view.View;
import android.widget.ImageButton;

import com.brilevex.ui.fragment.BaseFragment;

/**
 * The help button of the map trip screen: flips the button and the fragment's help, as the back
 * key expects.
 */
public class MapTripClickListener implements View.OnClickListener {

	private final MapTrip2Activity activity;

	public MapTripClickListener(MapTrip2Activity activity) {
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
