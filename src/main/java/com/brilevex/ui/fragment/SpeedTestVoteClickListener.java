package com.brilevex.ui.fragment;

import android.view.View;

/**
 * Vote button of the compare speed test tab: counts one vote per tab for speed test comparisons.
 */
public class SpeedTestVoteClickListener implements View.OnClickListener {

	private final TabFragmentSet.SpeedTestFragment fragment;

	public SpeedTestVoteClickListener(TabFragmentSet.SpeedTestFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (!fragment.voted) {
			fragment.voted = true;
			fragment.app.trackEvent("compare", "vote", "speedtests", 1);
			v.setEnabled(false);
		}
	}
}
