package com.brilevex.ui;

import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.RadioButton;

import com.brilevex.V3App;
import com.brilevex.ViewerApplication;
import com.brilevex.ui.eula.EulaAcceptance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import telsavan.res.Res;

@RunWith(RobolectricTestRunner.class)
public class ExploreMapActivityTest {
	@After
	public void clearStatics() {
		V3App.reset();
	}

	@Test
	public void satelliteChoiceShowsAndIsKept() {
		ViewerApplication app = V3App.app();
		EulaAcceptance.accept(app);
		app.getSharedPrefs().edit().putBoolean("allow_scans", true).commit();
		ExploreMapActivity a = Robolectric.buildActivity(ExploreMapActivity.class).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		((RadioButton) a.findViewById(Res.IdRes.map_overlay_radio_2)).performClick();
		assertTrue(ExploreMapActivity.mapView.isSatellite());
		assertTrue(app.getPreferences().getBoolean("MAP_LAST_SATELLITES", false));
	}
}
