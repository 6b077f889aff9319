package com.brilevex.ui.fragment;

import android.view.View;

/**
 * OK button of the search screen: looks up the typed place.
 */
public class SearchOkClickListener implements View.OnClickListener {

	private final SearchFragment fragment;

	public SearchOkClickListener(SearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.presenter.search(fragment.locationText.getText().toString());
	}
}
