/*
 * Hosts the map trip screen inside a single fragment container. It sets the action bar title and
 * font, adds a new fragment on first creation or finds the one restored after recreation, and once
 * creation completes gives the action button a new click handler.
 */
package com.brilevex.ui;

import android.os.Bundle;

import com.brilevex.ui.fragment.Maptrip2MainFragment;
import com.brilevex.util.ui.Fonts;
import com.brilevex.viewer.R;
import telsavan.tracking.AnalyticsTracker;

public class MapTrip2Activity extends BaseActivity {

	private final static String TAG = MapTrip2Activity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_maptrip);
		
		AnalyticsTracker tracker=getActionBarHelper();
		String key = getString(R.string.menu_title_right);
		tracker.setTitle(key, 0);
		getActionBarHelper().init();
		applyActionBarStyle();
		
		// On recreation the fragment manager has already restored the fragment, so adding another
		// here would stack a duplicate.
		if (savedInstanceState == null) {
		android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		currentFragment = new Maptrip2MainFragment();
		ft.add(R.id.maptrip_container, currentFragment).commit();
		} else {
			currentFragment = (Maptrip2MainFragment) getSupportFragmentManager().findFragmentById(R.id.maptrip_container);
		}
	}
	
	private void applyActionBarStyle() {
		// Fonts are initialised before the action bar title is given its typeface.
		Fonts.init(getApplicationContext());
		Fonts.setTypeface(this, R.id.actionbar_compat_text, Fonts.actionBar);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		toggleListener=new MapTripClickListener(this);
		this.actionButton.setOnClickListener(toggleListener);
	}

}
