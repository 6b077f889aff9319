package com.brilevex.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevex.V3App;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import stubs.server.ApiServer;
import com.brilevex.viewer.R;

/** The OLD check-in, opened by its intent, lists the places near the fix (venue-search stand-in, port 443) and sends the check-in. */
@RunWith(RobolectricTestRunner.class)
public class CheckinActivityTest {

	@After
	public void clearStatics() {
		V3App.reset();
	}

	@Test
	public void listsThePlacesNearTheFixAndChecksInAtThePickedOne() throws Exception {
		ApiServer server = ApiServer.start(0).startHttps(443);
		try {
			Location fix = V3App.berlinPlaces(server, 52.5220, 13.4130);
			V3App.contribute();

			CheckinActivity checkin = Robolectric.buildActivity(CheckinActivity.class).setup().get();
			ListView list = (ListView) checkin.findViewById(android.R.id.list);
			for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() != 2); i++) {
				Thread.sleep(50);
				Shadows.shadowOf(V3App.app().getSystemService(LocationManager.class)).simulateLocation(fix);
				Shadows.shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(2, list.getAdapter().getCount());
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Alexanderplatz", ((TextView) checkin.findViewById(R.id.checkin_location_name_text)).getText().toString());
			while (Shadows.shadowOf(V3App.app()).getNextStartedService() != null);
			checkin.findViewById(R.id.checkin_button).performClick();
			Intent sent = Shadows.shadowOf(V3App.app()).getNextStartedService();
			while (!String.valueOf(sent.getComponent()).contains("CheckinService"))
				sent = Shadows.shadowOf(V3App.app()).getNextStartedService();
			assertEquals("4sq_st", sent.getStringExtra("why"));
			assertEquals(Integer.toHexString("Alexanderplatz".hashCode()), sent.getStringExtra("v_4sq"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void turningTheScreenKeepsTheCheckinFormAlone() throws Exception {
		ApiServer server = ApiServer.start(0).startHttps(443);
		try {
			Location fix = V3App.berlinPlaces(server, 52.5220, 13.4130);
			V3App.contribute();

			ActivityController<CheckinActivity> controller = Robolectric.buildActivity(CheckinActivity.class).setup();
			ListView list = (ListView) controller.get().findViewById(android.R.id.list);
			for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() != 2); i++) {
				Thread.sleep(50);
				Shadows.shadowOf(V3App.app().getSystemService(LocationManager.class)).simulateLocation(fix);
				Shadows.shadowOf(Looper.getMainLooper()).idle();
			}
			list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
			Shadows.shadowOf(Looper.getMainLooper()).idle();

			CheckinActivity turned = controller.recreate().get();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			int shown = 0;
			for (Fragment f : turned.getFragments().getFragments())
				if (f.getId() == R.id.checkin_container && f.isAdded())
					shown++;
			assertEquals(1, shown);
			assertEquals("Alexanderplatz", ((TextView) turned.findViewById(R.id.checkin_location_name_text)).getText().toString());
		} finally {
			server.stop();
		}
	}
}
