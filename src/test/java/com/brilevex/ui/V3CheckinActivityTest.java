package com.brilevex.ui;

import static org.junit.Assert.assertEquals;

import com.brilevex.V3App;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import fi.foyt.foursquare.api.JSONFieldParser;
import fi.foyt.foursquare.api.entities.CompactVenue;
import telsavan.res.Res;

/**
 * The venue search itself goes to Foursquare's fixed https://api.foursquare.com/v2/ (a constant in
 * foursquare-api, no setting points it elsewhere), so the picker is started as the speed-test screen
 * starts it, with the venues it already found.
 */
@RunWith(RobolectricTestRunner.class)
public class V3CheckinActivityTest {

	@After
	public void clearPrefs() {
		V3App.reset();
	}

	@Test
	public void pickedVenueIsReturnedToTheCaller() throws Exception {
		ArrayList<CompactVenue> venues = new ArrayList<CompactVenue>();
		venues.add((CompactVenue) JSONFieldParser.parseEntity(CompactVenue.class, new JSONObject("{\"id\":\"v1\",\"name\":\"Cafe Central\"}"), true));
		venues.add((CompactVenue) JSONFieldParser.parseEntity(CompactVenue.class, new JSONObject("{\"id\":\"v2\",\"name\":\"Gare du Nord\"}"), true));
		Intent start = new Intent(RuntimeEnvironment.getApplication(), V3CheckinActivity.class).putExtra("extra_venues", venues);

		V3CheckinActivity checkin = Robolectric.buildActivity(V3CheckinActivity.class, start).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) checkin.findViewById(Res.IdRes.checkin_fragment_list);
		assertEquals(2, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

		ShadowActivity shadow = Shadows.shadowOf(checkin);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("v2", ((CompactVenue) shadow.getResultIntent().getSerializableExtra("location")).getId());
	}
}
