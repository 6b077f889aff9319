package com.brilevex.ui.fragment;

import android.os.Bundle;
import android.view.View;

/**
 * Refresh button of the check-in error overlay: repeats what failed, which the button's tag
 * tells: venue loader 0 or 1, or 2 for the address search.
 */
public class RefreshClickListener implements View.OnClickListener {

	private final CheckinSearchFragment fragment;

	public RefreshClickListener(CheckinSearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.errorOverlay.setVisibility(View.GONE);
		int failed = v.getTag() == null ? 0 : (Integer) v.getTag();
		if (failed == 2) {
			fragment.searchController.search(fragment.searchText.getText().toString());
		} else {
			Bundle args = new Bundle();
			if (failed == 1) {
				args.putParcelable("address", fragment.selectedAddress);
			}
			fragment.venueLoader = fragment.getLoaderManager().restartLoader(failed, args, fragment);
			fragment.venueLoader.forceLoad();
		}
	}
}
