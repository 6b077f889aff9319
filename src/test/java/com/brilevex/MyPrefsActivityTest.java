package com.brilevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.preference.Preference;
import android.widget.ListView;

import com.brilevex.activities.V3HomeActivity;
import com.brilevex.coverage.scan.ScannerService;
import com.brilevex.ui.V3PermissionsActivity;
import com.brilevex.ui.eula.EulaAcceptance;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import telsavan.adapters.DrawerAdapter;
import telsavan.res.Res;

public class MyPrefsActivityTest extends V3AppSession {
	@Before
	public void passTheGates() throws Exception {
		EulaAcceptance.accept(app);
		choose(Res.IdRes.permission_view_centr_text, new Intent());
	}

	private void choose(int contribution, Intent intent) {
		V3PermissionsActivity choice = Robolectric.buildActivity(V3PermissionsActivity.class,
				intent.setClass(app, V3PermissionsActivity.class)).setup().get();
		choice.findViewById(contribution).performClick();
		choice.findViewById(Res.IdRes.permission_btn_ok).performClick();
	}

	@Test
	public void contributionTurnedOffInSettingsStopsTheScanOnLeaving() {
		V3HomeActivity home = Robolectric.buildActivity(V3HomeActivity.class).setup().get();
		ListView drawer = (ListView) home.findViewById(Res.IdRes.home_activity_drawer_list);
		DrawerAdapter items = (DrawerAdapter) drawer.getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getIconResId(i) == Res.IdRes.v3_leftmenu_id_settings)
				drawer.performItemClick(null, i, i);
		Intent next = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(MyPrefsActivity.class.getName(), next.getComponent().getClassName());

		ActivityController<MyPrefsActivity> settings = Robolectric.buildActivity(MyPrefsActivity.class, next).setup();
		Preference contribution = settings.get().findPreference("contribution");
		contribution.getOnPreferenceClickListener().onPreferenceClick(contribution);
		choose(Res.IdRes.permission_view_left_text, Shadows.shadowOf(settings.get()).getNextStartedActivity());
		assertFalse(app.getSharedPrefs().getBoolean("allow_scans", true));

		ShadowApplication shadowApp = Shadows.shadowOf(app);
		while (shadowApp.getNextStartedService() != null);
		settings.pause().stop();
		Intent stop = shadowApp.getNextStartedService();
		assertEquals(ScannerService.class.getName(), stop.getComponent().getClassName());
		assertEquals("COMMAND_STOP", stop.getStringExtra("command"));
	}
}
