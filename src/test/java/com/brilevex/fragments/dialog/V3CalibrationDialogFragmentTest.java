package com.brilevex.fragments.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.brilevex.V3App;
import com.brilevex.V3AppSession;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.coverage.scan.CheckinService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import telsavan.res.Res;

public class V3CalibrationDialogFragmentTest extends V3AppSession {
	private V3HomeActivity home;

	@Before
	public void passTheGates() throws Exception {
		V3App.passGates(Res.IdRes.permission_view_centr_text);
		Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** Opens home after the given app-open count; the calibration dialog it shows, or null. */
	private V3CalibrationDialogFragment openHome(int appOpens) {
		app.getSharedPrefs().edit().putInt("v3-AEC", appOpens).commit();
		home = Robolectric.buildActivity(V3HomeActivity.class).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return (V3CalibrationDialogFragment) home.getSupportFragmentManager().findFragmentByTag("calibration_dialog");
	}

	private View view(V3CalibrationDialogFragment dialog, int id) {
		return dialog.getView().findViewById(id);
	}

	@Test
	public void shownOnEveryFifthAppOpenUntilNeverAndFromTheDrawer() throws Exception {
		assertNull(openHome(7));
		V3CalibrationDialogFragment dialog = openHome(6);
		assertEquals(View.VISIBLE, view(dialog, Res.IdRes.calibration_dialog_never_btn).getVisibility());
		assertTrue(!view(dialog, Res.IdRes.calibration_dialog_done_btn).isEnabled());
		view(dialog, Res.IdRes.calibration_chooser_underground_togglebutton).performClick();
		while (Shadows.shadowOf(app).getNextStartedService() != null);
		view(dialog, Res.IdRes.calibration_dialog_done_btn).performClick();
		Intent report = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(CheckinService.class.getName(), report.getComponent().getClassName());
		assertEquals("4|underground", report.getStringExtra("usr"));

		// within the hour no second show; after it, "never" stops the automatic ones
		assertNull(openHome(11));
		app.getSharedPrefs().edit().putLong("v3c.ldt", 0).commit();
		view(openHome(11), Res.IdRes.calibration_dialog_never_btn).performClick();
		app.getSharedPrefs().edit().putLong("v3c.ldt", 0).commit();
		assertNull(openHome(16));

		// the drawer entry shows it anyway, without "never"
		((ListView) home.findViewById(Res.IdRes.home_activity_drawer_list)).performItemClick(null, 8, 0);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		dialog = (V3CalibrationDialogFragment) home.getSupportFragmentManager().findFragmentByTag("calibration_dialog");
		assertEquals(View.GONE, view(dialog, Res.IdRes.calibration_dialog_never_btn).getVisibility());
	}
}
