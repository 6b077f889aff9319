package com.brilevex.ui;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.brilevex.ui.fragment.CompareAddressFragment;
import com.brilevex.ui.fragment.CompareTabsFragment;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;

public class CompareActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_compare);

		actionBar().setTitle(getString(R.string.compare_title), 0);
		actionBar().setHomeEnabled();

		configureActionBar();
		
		// A Location extra goes straight to the tabs; without one, the address fragment asks for
		// an address first.
		if (getIntent().getParcelableExtra("Location") != null) {
			showAddress((Address) getIntent().getParcelableExtra("Location"));
		} else {
			
			// No location given: show the address fragment
			final FragmentTransaction fm = getFragments().beginTransaction();
			fragment = new CompareAddressFragment();
			// The "address" and "tabs" tags must match the lookups in hideTabs and
			// onSegmentChanged.
			fm.add(R.id.compare_container, fragment, "address");
			fm.commit();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		tracker.trackPageView("/compare");
	}

	@Override
	protected void onNewIntent(final Intent intent) {
	    super.onNewIntent(intent);
	    
	    // This only replaces the stored intent. onCreate does not run again, so a new Location
	    // extra is not shown here.
	    setIntent(intent);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		clickListener = new CompareClickListener(this);
		toggleButton.setOnClickListener(clickListener);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean rc = true;
		// Back here is consumed (returns true): it deselects the toggle and hides the tabs instead
		// of leaving the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && toggleButton.isSelected() && !actionBar().getFragments().popBackStackImmediate()) {
			toggleButton.setSelected(false);
			hideTabs();
		} else {
			rc = super.onKeyDown(keyCode, event);

		}
		return rc;
	}
	
	final void hideTabs() {
		// The tabs fragment is absent when only the address fragment was added.
		if (getFragments().findFragmentByTag("tabs") != null)
			((CompareTabsFragment)getFragments().findFragmentByTag("tabs")).showCompareView();
		getFragments().popBackStackImmediate();
	}

	@Override
	public void onSegmentChanged(final int index, final boolean viaInteraction) {
		super.onSegmentChanged(index, viaInteraction);

		if (getFragments().findFragmentByTag("tabs") != null) {
			((CompareTabsFragment)getFragments().findFragmentByTag("tabs")).hideCompareView();
		}
	}
	
	/**
	 * The address travels to the tabs fragment under the same "Location" key that onCreate reads
	 * from the intent.
	 */
	public void showAddress(final Address location) {
		
		final Bundle args = new Bundle();
		args.putParcelable("Location", location);
		
		// Create the tabs fragment for the given location
		fragment = new CompareTabsFragment();
		fragment.setArguments(args);

		getFragments().beginTransaction()
		.add(R.id.compare_container, fragment, "tabs")
		.commit();
	}

	private void configureActionBar() {
		Fonts.init(getApplicationContext());
		Fonts.apply(this, R.id.actionbar_compat_text, Fonts.regular);
	}
}
