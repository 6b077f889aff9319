package com.brilevex.ui.fragment;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The keyboard's action in the check-in search box: looks up the typed address.
 */
public class SearchEditorActionListener implements TextView.OnEditorActionListener {

	private final CheckinSearchFragment fragment;

	public SearchEditorActionListener(CheckinSearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		fragment.searchController.search(v.getText().toString());
		return true;
	}
}
