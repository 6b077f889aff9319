package com.brilevex.viewer.maptrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import com.brilevex.viewer.NewAppSession;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.MainActivity;
import com.brilevex.viewer.NewApp;
import com.brilevex.viewer.R;
import com.brilevex.viewer.database.MapTripDataLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTripFragmentTest extends NewAppSession {
	@Override
	public void startServer() throws Exception {
		super.startServer();
		server.setSdkConfig("mapTripIntervalSeconds", 1);
	}

	@Test
	public void tripStartedNamedAndStoppedIsSavedWithItsNodes() throws Exception {
		Brilevex app = NewApp.ready();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ShadowLocationManager gps = Shadows.shadowOf(lm);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps.simulateLocation(fix(52.52, 13.40));

		MainActivity main = openTripTabAndTapStart();
		AlertDialog naming = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) naming.findViewById(R.id.trip_name)).setText("Commute");
		naming.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		assertTrue(NewApp.waitFor(() -> app.getSdk().isMapTripInProgress() && app.getSdk().getMapTripStatus().getMapTripNodes().size() == 1));
		gps.simulateLocation(fix(52.53, 13.41));
		assertTrue(NewApp.waitFor(() -> app.getSdk().getMapTripStatus().getMapTripNodes().size() >= 2));
		// the trip so far is drawn
		View map = main.findViewById(R.id.map_view);
		Bitmap drawn = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(drawn));
		// the camera follows the phone: the line ends at the map's centre
		assertTrue(drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2) != drawn.getPixel(0, 0));
		main.findViewById(R.id.map_trip_stop).performLongClick();

		assertTrue(NewApp.waitFor(() -> !new MapTripDataLoader(app).loadMapTrips().isEmpty()));
		List<MapTripResults> trips = new MapTripDataLoader(app).loadMapTrips();
		assertEquals("Commute", trips.get(0).getMapTripName());
		assertTrue(trips.get(0).getNodes().size() >= 2);
		assertTrue(trips.get(0).getSamplesWifi() >= 2);
		assertTrue(trips.get(0).getDistanceMeters() > 1000);
	}

	@Test
	public void locationButtonOpensTheLocationSettings() throws Exception {
		Brilevex app = NewApp.ready();
		ShadowLocationManager locations = Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		BottomNavigationView navigation = main.findViewById(R.id.navigation);
		navigation.setSelectedItemId(navigation.getMenu().getItem(2).getItemId());
		assertTrue(NewApp.waitFor(() -> main.findViewById(R.id.map_trip_location_button) != null));
		main.findViewById(R.id.map_trip_location_button).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, Shadows.shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void tripStillRunningWhenLocationGoesOffOnAnotherTabIsSavedOnReturn() throws Exception {
		Brilevex app = NewApp.ready();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ShadowLocationManager gps = Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		gps.simulateLocation(fix(52.52, 13.40));

		MainActivity main = openTripTabAndTapStart();
		BottomNavigationView navigation = main.findViewById(R.id.navigation);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(NewApp.waitFor(() -> app.getSdk().isMapTripInProgress() && app.getSdk().getMapTripStatus().getMapTripNodes().size() == 1));

		// on the map tab, location is turned off; back on the trip tab, the trip ends and is kept
		navigation.setSelectedItemId(navigation.getMenu().getItem(0).getItemId());
		assertTrue(NewApp.waitFor(() -> main.findViewById(R.id.map_trip_stop) == null));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		navigation.setSelectedItemId(navigation.getMenu().getItem(2).getItemId());
		assertTrue(NewApp.waitFor(() -> !new MapTripDataLoader(app).loadMapTrips().isEmpty()));
	}

	/** Opens the main screen's trip tab and taps start, which asks for the trip's name. */
	private static MainActivity openTripTabAndTapStart() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		BottomNavigationView navigation = main.findViewById(R.id.navigation);
		navigation.setSelectedItemId(navigation.getMenu().getItem(2).getItemId());
		assertTrue(NewApp.waitFor(() -> main.findViewById(R.id.map_trip_splash_start) != null));
		main.findViewById(R.id.map_trip_splash_start).performClick();
		return main;
	}

	private static Location fix(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		return l;
	}
}
