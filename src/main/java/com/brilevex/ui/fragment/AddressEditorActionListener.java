package com.brilevex.ui.fragment;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * The keyboard's action in the compare address box: looks up the typed address.
 */
public class AddressEditorActionListener implements TextView.OnEditorActionListener {

	private final CompareAddressFragment fragment;

	public AddressEditorActionListener(CompareAddressFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		fragment.addressSearchController.search(v.getText().toString());
		return true;
	}
}
