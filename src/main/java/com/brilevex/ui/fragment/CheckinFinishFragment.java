/*
 * Shows the thank-you screen after a checkin: it inflates a fixed layout, keeps a FragmentState
 * across recreation by storing it in the saved-instance Bundle under the key "STATE", and records
 * a page view each time it resumes.
 */
package com.brilevex.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilevex.common.FragmentState;
import com.brilevex.viewer.R;

/**
 * Fragment containing the thanks for checkin screen.
 */
public class CheckinFinishFragment extends BaseFragment {
	private FragmentState state;
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// On recreation the state written by onSaveInstanceState is read back under the same
			// key, so both methods must keep "STATE" in step.
			state = (FragmentState) savedInstanceState.getSerializable("STATE");
		} else {
			state = new FragmentState();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("STATE", state);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_checkin_finish, container, false);
		initViews();
		initLayout();
		return rootView;
	}
	
	private void initViews() {
	}
	
	private void initLayout() {
		
	}
	
	/******************************************************/
	/*******************		EVENTS		*****************/
	/******************************************************/
	
	@Override
	public void onResume() {
		super.onResume();
		app.trackPageView("/checkin/thanks");
	}

}
