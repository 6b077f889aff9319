package com.brilevex.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.brilevex.V3App;
import com.brilevex.V3AppSession;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.ui.V3PermissionsActivity;
import com.brilevex.ui.eula.EulaActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import telsavan.res.Res;

public class V3StartTest extends V3AppSession {
	@Before
	public void pointAppAtServer() throws Exception {
		server.setConfig("default", "STRING", "news_test_marker", "from-server");
	}

	@Test
	public void newUserWalksEulaThenChoiceToHome() throws Exception {
		MyOverlaysActivity launcher = Robolectric.buildActivity(MyOverlaysActivity.class).setup().get();
		Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
		assertEquals(EulaActivity.class.getName(), next.getComponent().getClassName());

		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, next).setup().get();
		eula.findViewById(android.R.id.button1).performClick();
		next = Shadows.shadowOf(eula).getNextStartedActivity();
		assertEquals(V3HomeActivity.class.getName(), next.getComponent().getClassName());

		V3HomeActivity home = Robolectric.buildActivity(V3HomeActivity.class, next).setup().get();
		next = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(V3PermissionsActivity.class.getName(), next.getComponent().getClassName());

		V3PermissionsActivity choice = Robolectric.buildActivity(V3PermissionsActivity.class, next).setup().get();
		choice.findViewById(Res.IdRes.permission_view_centr_text).performClick();
		choice.findViewById(Res.IdRes.permission_btn_ok).performClick();
		next = Shadows.shadowOf(choice).getNextStartedActivity();
		assertEquals(V3HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(V3PermissionsActivity.isScanAllowed(app));

		home = Robolectric.buildActivity(V3HomeActivity.class, next).setup().get();
		ListView drawer = (ListView) home.findViewById(Res.IdRes.home_activity_drawer_list);
		assertEquals(9, drawer.getAdapter().getCount());

		for (int i = 0; i < 100 && !"from-server".equals(app.getSharedPrefs().getString("news_test_marker", null)); i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("from-server", app.getSharedPrefs().getString("news_test_marker", null));
	}

	@Test
	public void withNoStoredConfigUrlTheConfigComesFromTheSyncHostOverHttps() throws Exception {
		// the built URL names sync5.api.vendor.example, 127.0.0.1 by the hosts file of surefire's argLine
		server.startHttps(443);
		app.getSharedPrefs().edit().remove("conf_hash").remove("config_url").commit();
		V3App.passGates(Res.IdRes.permission_view_centr_text);
		Robolectric.buildActivity(V3HomeActivity.class).setup();

		for (int i = 0; i < 100 && !"from-server".equals(app.getSharedPrefs().getString("news_test_marker", null)); i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("from-server", app.getSharedPrefs().getString("news_test_marker", null));
	}
}
