package com.brilevex.ui.fragment;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The keyboard's action in the location box of the compare or search screen: looks up the typed
 * place.
 */
public class LocationEditorActionListener implements TextView.OnEditorActionListener {

	private final AddressSearchController search;

	public LocationEditorActionListener(CompareTabsFragment fragment) {
		this.search = fragment.locationSearch;
	}

	public LocationEditorActionListener(SearchFragment fragment) {
		this.search = fragment.presenter;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		search.search(v.getText().toString());
		return true;
	}
}
