package com.brilevex.ui.fragment;

import android.view.View;

/**
 * OK button of the check-in search: looks up the typed address, whose venues are then listed.
 */
public class OkClickListener implements View.OnClickListener {

	private final CheckinSearchFragment fragment;

	public OkClickListener(CheckinSearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.searchController.search(fragment.searchText.getText().toString());
	}
}
