package com.brilevex.ui.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brilevex.ui.BaseActivity;

/**
 * A venue row of the check-in search: opens the check-in form for that venue.
 */
public class VenueItemClickListener implements AdapterView.OnItemClickListener {

	private final CheckinSearchFragment fragment;

	public VenueItemClickListener(CheckinSearchFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CheckinFragment checkin = new CheckinFragment();
		Bundle args = new Bundle();
		args.putSerializable("location", fragment.venues[position]);
		checkin.setArguments(args);
		((BaseActivity) fragment.getActivity()).replaceFragment(checkin, true, true, true);
	}
}
