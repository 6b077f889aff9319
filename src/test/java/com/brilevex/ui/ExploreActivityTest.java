package com.brilevex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.location.Address;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.brilevex.V3App;
import com.brilevex.ui.eula.EulaAcceptance;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.ApiServer;
import telsavan.res.Res;

/** The OLD explore search, as its search button opens it, asks the geocoding stand-in (port 443). */
@RunWith(RobolectricTestRunner.class)
public class ExploreActivityTest {

	@After
	public void clearStatics() {
		V3App.reset();
	}

	@Test
	public void searchListsTheMatchingPlacesAndOpensTheMapOnThePickedOne() throws Exception {
		ApiServer server = ApiServer.start(0).startHttps(443);
		try {
			server.addPlace("Grote Markt", "Grote Markt 1, Antwerpen, Belgium", "Square", 51.2213, 4.3997);
			server.addPlace("Centraal Station", "Koningin Astridplein 27, Antwerpen, Belgium", "Station", 51.2172, 4.4211);
			server.addPlace("Korenmarkt", "Korenmarkt 1, Gent, Belgium", "Square", 51.0545, 3.7217);
			EulaAcceptance.accept(V3App.app());
			ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class,
					new Intent(V3App.app(), ExploreActivity.class).putExtra("search", true)).setup().get();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			EditText text = (EditText) explore.findViewById(Res.IdRes.compare_location_text);
			text.setText("Antwerpen");
			text.onEditorAction(EditorInfo.IME_ACTION_DONE);
			ListView list = (ListView) explore.findViewById(android.R.id.list);
			for (int i = 0; i < 200 && list.getAdapter().getCount() != 2; i++) {
				Thread.sleep(50);
				Shadows.shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(2, list.getAdapter().getCount());
			list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

			Intent map = Shadows.shadowOf(explore).getNextStartedActivity();
			assertEquals(ExploreMapActivity.class.getName(), map.getComponent().getClassName());
			assertEquals(51.2172, ((Address) map.getParcelableExtra("location")).getLatitude(), 1e-6);
		} finally {
			server.stop();
		}
	}

	@Test
	public void aSingleMatchOpensTheMapOnceAndComingBackStaysOnTheSearch() throws Exception {
		ApiServer server = ApiServer.start(0).startHttps(443);
		try {
			server.addPlace("Korenmarkt", "Korenmarkt 1, Gent, Belgium", "Square", 51.0545, 3.7217);
			EulaAcceptance.accept(V3App.app());
			ActivityController<ExploreActivity> controller = Robolectric.buildActivity(ExploreActivity.class,
					new Intent(V3App.app(), ExploreActivity.class).putExtra("search", true).putExtra("s_contents", "Gent")).setup();
			ShadowActivity explore = Shadows.shadowOf(controller.get());
			Intent map = null;
			for (int i = 0; i < 200 && (map = explore.getNextStartedActivity()) == null; i++) {
				Thread.sleep(50);
				Shadows.shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(ExploreMapActivity.class.getName(), map.getComponent().getClassName());

			controller.pause().stop().restart().start().resume();
			for (int i = 0; i < 40 && (map = explore.getNextStartedActivity()) == null; i++) {
				Thread.sleep(50);
				Shadows.shadowOf(Looper.getMainLooper()).idle();
			}
			assertNull(map);
		} finally {
			server.stop();
		}
	}
}
