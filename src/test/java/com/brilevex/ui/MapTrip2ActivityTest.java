package com.brilevex.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Looper;
import android.widget.ViewFlipper;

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
public class MapTrip2ActivityTest {
	@After
	public void clearStatics() {
		V3App.reset();
	}

	@Test
	public void startButtonStartsScanAndShowsProgress() {
		ViewerApplication app = V3App.app();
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
