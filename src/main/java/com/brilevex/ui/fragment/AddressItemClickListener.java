package com.brilevex.ui.fragment;

import android.location.Address;
import android.view.View;
import android.widget.AdapterView;

/**
 * A row of the search screen's address list: opens the map at that address.
 */
public class AddressItemClickListener implements AdapterView.OnItemClickListener {

	private final SearchFragment fragment;

	public AddressItemClickListener(SearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		fragment.openLocation((Address) parent.getItemAtPosition(position));
	}
}
