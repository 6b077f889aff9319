package com.brilevex.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.brilevex.viewer.NewAppSession;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.MainActivity;
import com.brilevex.viewer.NewApp;
import com.brilevex.viewer.R;
import com.brilevex.viewer.database.MapTripDataLoader;
import com.brilevex.viewer.database.SpeedTestDataLoader;
import com.brilevex.viewer.maptrip.MapTripActivity;
import com.brilevex.viewer.maptrip.MapTripResults;
import com.brilevex.viewer.speedtest.NetworkType;
import com.brilevex.viewer.speedtest.SpeedTestActivity;
import com.brilevex.viewer.speedtest.SpeedTestResults;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

public class ActivityHistoryFragmentTest extends NewAppSession {
	@Test
	public void activityTabListsSavedTripsAndTestsNewestFirstAndOpensOne() throws Exception {
		Brilevex app = NewApp.ready();
		long now = System.currentTimeMillis();
		new SpeedTestDataLoader(app).saveSpeedTest(new SpeedTestResults(0, "Home", NetworkType.WIFI, 20, 5, 30, 0, 0, "", now - 60000, "phone"));
		new MapTripDataLoader(app).saveMapTrip(new MapTripResults(0, "Commute", now, 1000, 500, "phone", "", "", "", 1, 0, 0, null));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		BottomNavigationView navigation = main.findViewById(R.id.navigation);
		navigation.setSelectedItemId(navigation.getMenu().getItem(3).getItemId());
		assertTrue(NewApp.waitFor(() -> main.findViewById(R.id.list) != null
				&& ((RecyclerView) main.findViewById(R.id.list)).getChildCount() == 2));
		RecyclerView list = main.findViewById(R.id.list);
		assertEquals("Commute", ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
		list.getChildAt(1).performClick();
		SpeedTestResults opened = NewApp.started(Shadows.shadowOf(main), SpeedTestActivity.class)
				.getParcelableExtra("com.brilevex.viewer.SpeedTest.Results");
		assertEquals("Home", opened.getNetworkName());
	}

	@Test
	public void savedTestWithoutALocationCanBeShared() throws Exception {
		Brilevex app = NewApp.ready();
		SpeedTestResults results = new SpeedTestResults(0, "Home", NetworkType.WIFI, 20, 5, 30, 0, 0, "", System.currentTimeMillis(), "phone");
		Intent intent = new Intent(app, SpeedTestActivity.class).putExtra("com.brilevex.viewer.SpeedTest.Results", results);
		SpeedTestActivity screen = Robolectric.buildActivity(SpeedTestActivity.class, intent).setup().get();
		// sharing asks for the storage it saves the picture to
		screen.findViewById(R.id.speed_test_share).performClick();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, Shadows.shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
	}

	@Test
	public void openedTripStaysShownWhenTheScreenTurns() throws Exception {
		Brilevex app = NewApp.ready();
		new MapTripDataLoader(app).saveMapTrip(new MapTripResults(0, "Commute", System.currentTimeMillis(), 1000, 500, "phone", "", "", "", 1, 0, 0, null));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		BottomNavigationView navigation = main.findViewById(R.id.navigation);
		navigation.setSelectedItemId(navigation.getMenu().getItem(3).getItemId());
		assertTrue(NewApp.waitFor(() -> main.findViewById(R.id.list) != null
				&& ((RecyclerView) main.findViewById(R.id.list)).getChildCount() == 1));
		((RecyclerView) main.findViewById(R.id.list)).getChildAt(0).performClick();

		Intent opened = NewApp.started(Shadows.shadowOf(main), MapTripActivity.class);
		ActivityController<MapTripActivity> trip = Robolectric.buildActivity(MapTripActivity.class, opened).setup();
		trip.recreate();
		assertFalse(trip.get().isFinishing());
		assertEquals("Commute", ((TextView) trip.get().findViewById(R.id.trip_name)).getText().toString());
	}
}
