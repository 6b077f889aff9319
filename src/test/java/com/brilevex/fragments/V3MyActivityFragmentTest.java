package com.brilevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevex.V3App;
import com.brilevex.V3AppSession;
import com.brilevex.activities.V3HomeActivity;
import com.brilevex.common.CollectTrigger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import telsavan.cache.SpeedTestHistoryDb;
import telsavan.model2.ConsolidatedSpeedTestData;
import telsavan.news.ManualScanNews;
import telsavan.news.MyContributionNews;
import telsavan.res.Res;
import telsavan.scanhistory.ScanHistoryDb;
import telsavan.scanhistory.ScanRecord;

public class V3MyActivityFragmentTest extends V3AppSession {
	@Before
	public void passTheGatesWithPassiveContribution() throws Exception {
		app.getSharedPrefs().edit()
				.putBoolean("app.myactivity.tab.transition.transition.show", true).commit();
		V3App.passGates(Res.IdRes.permission_view_right_text);
	}

	@Test
	public void pagesShowSummaryTransitionsTripsAndSpeedTests() {
		long now = System.currentTimeMillis();
		ConsolidatedSpeedTestData st = new ConsolidatedSpeedTestData();
		st.timestamp = now - 60000;
		st.valueDown = 12.5f;
		st.networkName = "Carrier";
		st.networkSubtype = 13;
		new SpeedTestHistoryDb(app).insertResult(st);
		new ScanHistoryDb(app).insertRecord(new ScanRecord("trip", now - 3600000, now - 600000,
				String.valueOf(CollectTrigger.BACKGROUND), "MANUAL", 3, 40, 0, 12, 0, null, null, 0, 0));

		V3HomeActivity home = Robolectric.buildActivity(V3HomeActivity.class).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(Res.IdRes.real_home_container_check_network).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = (ViewPager) home.findViewById(Res.IdRes.my_activity_pager);
		PagerAdapter pages = pager.getAdapter();
		assertEquals(4, pages.getCount());
		assertEquals(app.getString(Res.StringRes.v3_my_activity_fragment_network_transitions_title), pages.getPageTitle(1));

		ListView summary = list(pager, 0, Res.IdRes.mystats_news_fragment_list);
		assertEquals(1, items(summary, MyContributionNews.class));
		assertNotNull(list(pager, 1, Res.IdRes.mystats_news_fragment_list));
		ListView trips = list(pager, 2, Res.IdRes.mystats_news_fragment_list);
		assertEquals(1, items(trips, ManualScanNews.class));
		ListView tests = list(pager, 3, Res.IdRes.speedtest_history_fragment_list);
		assertEquals(st.timestamp, ((ConsolidatedSpeedTestData) tests.getAdapter().getItem(0)).timestamp);
		assertNotNull(tests.getAdapter().getView(0, null, tests));
	}

	@Test
	public void aNewsShareThePhoneRefusesSaysItCannotBeShared() {
		V3HomeActivity home = Robolectric.buildActivity(V3HomeActivity.class).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(Res.IdRes.real_home_container_check_network).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ListView summary = list((ViewPager) home.findViewById(Res.IdRes.my_activity_pager), 0, Res.IdRes.mystats_news_fragment_list);
		// the phone refuses to hand a file link to another app, as from Android 7 on
		StrictMode.enableDeathOnFileUriExposure();
		try {
			summary.getChildAt(0).findViewById(Res.IdRes.news_list_item_share).performClick();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		} finally {
			StrictMode.disableDeathOnFileUriExposure();
		}
		assertEquals(app.getString(Res.StringRes.v3_news_item_cannot_share_text),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(Res.IdRes.toast_small_content)).getText().toString());
	}

	private static ListView list(ViewPager pager, int i, int listId) {
		pager.setCurrentItem(i);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		return (ListView) ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, i)).getView().findViewById(listId);
	}

	private static int items(ListView list, Class<?> kind) {
		int n = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (kind.isInstance(list.getAdapter().getItem(i))) {
				assertNotNull(list.getAdapter().getView(i, null, list));
				n++;
			}
		}
		return n;
	}
}
