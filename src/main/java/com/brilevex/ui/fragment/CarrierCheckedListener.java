package com.brilevex.ui.fragment;

import android.widget.CompoundButton;

/**
 * The add-carrier checkbox of the check-in screen: adds the network details to the comment, or
 * takes them out.
 */
public class CarrierCheckedListener implements CompoundButton.OnCheckedChangeListener {

	private final CheckinFragment fragment;

	public CarrierCheckedListener(CheckinFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			fragment.appendNetworkComment();
		} else {
			fragment.removeNetworkComment();
		}
	}
}
