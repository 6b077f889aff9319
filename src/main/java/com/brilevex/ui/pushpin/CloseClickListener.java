package com.brilevex.ui.pushpin;

import android.view.View;

/**
 * The close button of a balloon: hides the balloon.
 */
public class CloseClickListener implements View.OnClickListener {

	private final BalloonOverlayView balloon;

	public CloseClickListener(BalloonOverlayView balloon) {
		this.balloon = balloon;
	}

	@Override
	public void onClick(View v) {
		balloon.setVisibility(View.GONE);
	}
}
