package com.brilevex.ui;

import static org.junit.Assert.assertEquals;

import com.brilevex.V3App;
import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import fi.foyt.foursquare.api.entities.CompactVenue;
import stubs.server.ApiServer;
import telsavan.res.Res;

/** The venue picker opened on its own searches Foursquare's venue search (the stand-in on port 443) around the fix. */
@RunWith(RobolectricTestRunner.class)
public class V3CheckinActivityTest {

	@After
	public void clearPrefs() {
		V3App.reset();
	}

	private static void waitForRows(ListView list, int rows) throws InterruptedException {
		for (int i = 0; i < 200 && list.getAdapter().getCount() != rows; i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(rows, list.getAdapter().getCount());
	}

	@Test
	public void typedQueryNarrowsThePlacesAroundAndThePickedOneIsReturned() throws Exception {
		ApiServer server = ApiServer.start(0).startHttps(443);
		try {
			V3App.berlinPlaces(server, 52.5255, 13.4015);

			V3CheckinActivity checkin = Robolectric.buildActivity(V3CheckinActivity.class).setup().get();
			ListView list = (ListView) checkin.findViewById(Res.IdRes.checkin_fragment_list);
			waitForRows(list, 2);
			EditText query = (EditText) checkin.findViewById(Res.IdRes.checkin_fragment_location_text);
			query.setText("kaffee");
			query.onEditorAction(EditorInfo.IME_ACTION_DONE);
			waitForRows(list, 1);
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

			ShadowActivity shadow = Shadows.shadowOf(checkin);
			assertEquals(Activity.RESULT_OK, shadow.getResultCode());
			assertEquals("Kaffeehaus Mitte", ((CompactVenue) shadow.getResultIntent().getSerializableExtra("location")).getName());
		} finally {
			server.stop();
		}
	}

	@Test
	public void turningTheScreenKeepsASingleVenueList() throws Exception {
		ApiServer server = ApiServer.start(0).startHttps(443);
		try {
			V3App.berlinPlaces(server, 52.5255, 13.4015);

			ActivityController<V3CheckinActivity> controller = Robolectric.buildActivity(V3CheckinActivity.class).setup();
			controller.recreate();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			ViewGroup frame = (ViewGroup) controller.get().findViewById(Res.IdRes.checkin_activity_content_frame);
			assertEquals(1, frame.getChildCount());
		} finally {
			server.stop();
		}
	}
}
