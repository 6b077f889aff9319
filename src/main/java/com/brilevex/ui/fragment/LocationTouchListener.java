package com.brilevex.ui.fragment;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touching the compare location box stops a search under way, so the user can type another place.
 */
public class LocationTouchListener implements View.OnTouchListener {

	private final CompareTabsFragment fragment;

	public LocationTouchListener(CompareTabsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			fragment.cancelLocationSearch();
		}
		return false;
	}
}
