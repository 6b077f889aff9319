package com.brilevex.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.brilevex.V3App;
import com.brilevex.ViewerApplication;
import com.brilevex.activities.V3HomeActivity;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.server.ApiServer;
import telsavan.news.NetworkUsageNews;
import telsavan.news.NewsFeed;
import telsavan.news.ThemeNews;
import telsavan.res.Res;

@RunWith(RobolectricTestRunner.class)
public class V3RealHomeFragmentTest {
	private ApiServer server;
	private ViewerApplication app;
	private V3HomeActivity home;

	@Before
	public void openHomeBehindTheGates() throws Exception {
		// the news host sync5.api.vendor.example is 127.0.0.1 by the surefire argLine's
		// -Djdk.net.hosts.file=stubs/stubs/server/hosts; its HTTPS URL has no port
		server = ApiServer.start(0).startHttps(443);
		// a theme news record, fetched from /news at the app's first launch
		long now = System.currentTimeMillis();
		String[] f = new String[34];
		Arrays.fill(f, "");
		f[0] = String.valueOf(now - 1000);
		f[1] = String.valueOf(now - 60000);
		f[2] = String.valueOf(now + 3600000);
		f[3] = "theme";
		f[6] = f[8] = f[11] = "%";
		f[31] = "Spring";
		f[32] = "st.bg=http://127.0.0.1/bg_!!DPI!!.png`news.bg=x";
		server.addNews(f);
		app = V3App.app();
		app.getSharedPrefs().edit().putString("conf_hash", "none")
				.putString("config_url", server.url() + "/json/remoteconfig").commit();
		V3App.passGates(Res.IdRes.permission_view_centr_text);
	}

	@After
	public void stopServer() {
		V3App.reset();
		server.stop();
	}

	private Fragment shown() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return home.getSupportFragmentManager().findFragmentById(Res.IdRes.home_activity_drawer_layout);
	}

	private Fragment tap(int tile) {
		shown();
		home.findViewById(tile).performClick();
		return shown();
	}

	@Test
	public void serverNewsReachesTheFeedAndOwnTilesOpenTheirSections() throws Exception {
		home = Robolectric.buildActivity(V3HomeActivity.class).setup().get();
		for (int i = 0; i < 100 && !app.getSharedPrefs().contains("news_hash39"); i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		ThemeNews theme = NewsFeed.readNetworkSnapshot(app);
		assertTrue(theme.resolve(app, "st.bg").startsWith("http://127.0.0.1/bg_"));

		assertTrue(shown() instanceof V3RealHomeFragment);
		assertTrue(tap(Res.IdRes.real_home_container_check_network) instanceof V3MyActivityFragment);
		home.navigateTo(null, Res.IdRes.v3_leftmenu_id_home);
		assertTrue(tap(Res.IdRes.real_home_container_reporting) instanceof V3ReportingFragment);
		home.navigateTo(null, Res.IdRes.v3_leftmenu_id_home);
		tap(Res.IdRes.real_home_container_call);
		Intent call = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:611", call.getDataString());
	}

	@Test
	public void theCallTileOnAPhoneWithoutADialerLeavesTheHomeOpen() throws Exception {
		home = Robolectric.buildActivity(V3HomeActivity.class).setup().get();
		assertTrue(shown() instanceof V3RealHomeFragment);
		while (Shadows.shadowOf(home).getNextStartedActivity() != null) {
		}
		// no app on this phone handles ACTION_CALL
		Shadows.shadowOf(app).checkActivities(true);
		tap(Res.IdRes.real_home_container_call);
		assertNull(Shadows.shadowOf(home).getNextStartedActivity());
		assertTrue(shown() instanceof V3RealHomeFragment);
	}

	@Test
	public void mailCallToActionAddressesTheMailToItsRecipient() throws Exception {
		home = Robolectric.buildActivity(V3HomeActivity.class).setup().get();
		Shadows.shadowOf(home).clearNextStartedActivities();
		new NetworkUsageNews("usage", 0L, 1L, 0L, null, "Usage", "Text", "Write to us",
				"m,support@operator.example,Hello,Body").executeCallToAction(app, home);
		Intent chooser = Shadows.shadowOf(home).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"support@operator.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}
}
