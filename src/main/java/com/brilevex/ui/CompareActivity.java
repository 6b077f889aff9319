package com.brilevex.ui;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.brilevex.ui.fragment.CompareAddressFragment;
import com.brilevex.ui.fragment.CompareTabsFragment;
import com.brilevex.ui.view.SegmentedBarListener;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;

public class CompareActivity extends BaseActivity implements SegmentedBarListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_compare);

		getActionBarHelper().setTitle(getString(R.string.compare_title), 0);
		getActionBarHelper().setHomeEnabled();

		configureActionBar();
		
		// A Location extra goes straight to the tabs; without one, the address fragment asks for
		// an address first.
		if (savedInstanceState != null) {
			// The fragment manager restores the fragment that was already shown
			currentFragment = getFragments().findFragmentById(R.id.compare_container);
		} else if (getIntent().getParcelableExtra("Location") != null) {
			showAddress((Address) getIntent().getParcelableExtra("Location"));
		} else {
			
			// No location given: show the address fragment
			final FragmentTransaction fm = getFragments().beginTransaction();
			currentFragment = new CompareAddressFragment();
			// The "address" and "tabs" tags must match the lookups in hideTabs and
			// onSegmentChanged.
			fm.add(R.id.compare_container, currentFragment, "address");
			fm.commit();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		app.trackPageView("/compare");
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

		toggleListener = new CompareClickListener(this);
		actionButton.setOnClickListener(toggleListener);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean rc = true;
		// Back here is consumed (returns true): it deselects the toggle and hides the tabs instead
		// of leaving the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && actionButton.isSelected() && !getFragments().popBackStackImmediate()) {
			actionButton.setSelected(false);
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
		currentFragment = new CompareTabsFragment();
		currentFragment.setArguments(args);

		getFragments().beginTransaction()
		.add(R.id.compare_container, currentFragment, "tabs")
		.commit();
	}

	private void configureActionBar() {
		Fonts.init(getApplicationContext());
		Fonts.apply(this, R.id.actionbar_compat_text, Fonts.regular);
	}
}
