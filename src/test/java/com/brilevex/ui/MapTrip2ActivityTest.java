package com.brilevex.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import android.widget.ViewFlipper;

import com.brilevex.ViewerApplication;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.ui.eula.EulaAcceptance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import telsavan.prefs.DatabaseSharedPreferences;
import telsavan.res.Res;

@RunWith(RobolectricTestRunner.class)
public class MapTrip2ActivityTest {
	@After
	public void clearStatics() {
		// statics outlive the test's app: the next test gets its own prefs and its own UI launch
		ReflectionHelpers.setStaticField(DatabaseSharedPreferences.class, "sharedInstance", null);
		ReflectionHelpers.setStaticField(BrilevexApplication.class, "sharedPrefsInstance", null);
		ReflectionHelpers.setStaticField(BrilevexApplication.class, "uiRunningCount", 0);
	}

	@Test
	public void startButtonStartsScanAndShowsProgress() {
		ViewerApplication app = (ViewerApplication) RuntimeEnvironment.getApplication();
		EulaAcceptance.accept(app);
		app.getSharedPrefs().edit().putBoolean("allow_scans", true).commit();
		MapTrip2Activity a = Robolectric.buildActivity(MapTrip2Activity.class).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		a.findViewById(Res.IdRes.maptrip_start_btn).performClick();
		Intent started = Shadows.shadowOf(app).getNextStartedService();
		assertEquals("CMD_START_SCAN", started.getStringExtra("command"));
		ViewFlipper top = (ViewFlipper) a.findViewById(Res.IdRes.fragment_maptrip_flipper);
		assertEquals(Res.IdRes.fragment_maptrip_top_progress, top.getCurrentView().getId());
	}
}
