package com.brilevex.viewer.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.MainActivity;
import com.brilevex.viewer.NewApp;
import com.brilevex.viewer.NewAppSession;
import com.brilevex.viewer.R;
import com.brilevex.viewer.database.OperatorDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class MapPageFragmentTest extends NewAppSession {
	@Override
	public void startServer() throws Exception {
		super.startServer();
		server.addNetwork(7, "Netz Eins", "Germany", "DE", true, "26201");
		server.addNetwork(8, "Elsewhere", "France", "FR", false, "20801");
	}

	/** The phone on Netz Eins in Berlin scans there, and its scan reaches the server. */
	private Brilevex scanUploadedInBerlin() throws Exception {
		Brilevex app = (Brilevex) org.robolectric.RuntimeEnvironment.getApplication();
		Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("26201");
		NewApp.gpsFix(app, 52.52, 13.40);
		NewApp.ready();
		assertTrue(NewApp.waitFor(() -> app.getLastLocatedScanResults() != null));
		app.getSdk().upload(null);
		assertTrue(NewApp.waitFor(() -> !server.sdkScans.isEmpty()));
		return app;
	}

	@Test
	public void mapAroundThePhoneListsTheNetworksScannedThereAndDrawsTheChosenOnesTiles() throws Exception {
		Brilevex app = scanUploadedInBerlin();

		// the map page opens on the phone's place and lists the networks with scans in view
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView operators = main.findViewById(R.id.operator_list);
		assertTrue(NewApp.waitFor(() -> operators.getChildCount() == 1));
		operators.getChildAt(0).performClick();
		// the network's coverage tiles at the map's zoom (16) around the phone
		assertTrue(NewApp.waitFor(() -> server.requests.stream().anyMatch(r -> r.path.equals("/sdk/tiles/7/16/35207/21492.png"))));
	}

	@Test
	public void aNetworkFetchedAgainWithoutTheChosenLayerIsListedWithTheLayersItHas() throws Exception {
		Brilevex app = scanUploadedInBerlin();
		// the networks fetched stay in memory for the process: a new process starts without them
		ReflectionHelpers.setStaticField(OperatorLoader.LoadOperatorsTask.class, "operatorCache", new SparseArray<Operator>());
		// stored an hour ago, when the network had a 3G layer too; the server now has its LTE layer alone
		Operator stored = new Operator(7, "Netz Eins", "Germany", "DE", 100, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1));
		stored.addLayer(7, "lte", "coverage");
		stored.addLayer(70, "3g", "coverage");
		new OperatorDatabase(app).saveOperators(Collections.singletonList(stored));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView operators = main.findViewById(R.id.operator_list);
		assertTrue(NewApp.waitFor(() -> operators.getChildCount() > 1));
		assertEquals("Netz Eins 3G", ((TextView) operators.getChildAt(1).findViewById(R.id.name)).getText().toString());
		operators.getChildAt(1).performClick();
		// the map is dragged a little: the networks in view are loaded again
		View map = main.findViewById(R.id.map_view);
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 110, 110, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 110, 110, 0));
		assertTrue(NewApp.waitFor(() -> operators.getChildCount() == 1));
		assertEquals("Netz Eins LTE", ((TextView) operators.getChildAt(0).findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void speedTabShowsTheSpeedLayerChoice() throws Exception {
		NewApp.ready();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabLayout tabs = main.findViewById(R.id.tabs);
		View speedChoice = main.findViewById(R.id.speed_test_group);
		assertEquals(View.GONE, speedChoice.getVisibility());

		((View) tabs.getTabAt(1).view).performClick();
		assertEquals(1, tabs.getSelectedTabPosition());
		assertEquals(View.VISIBLE, speedChoice.getVisibility());
		((View) tabs.getTabAt(0).view).performClick();
		assertEquals(View.GONE, speedChoice.getVisibility());
	}

	@Test
	public void myLocationButtonAsksToTurnOnLocationServicesWhenTheyAreOff() throws Exception {
		Brilevex app = NewApp.ready();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		Shadows.shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		// the map's my-location button, in its top right corner
		View map = main.findViewById(R.id.map_view);
		float x = map.getWidth() - 32 * app.getResources().getDisplayMetrics().density, y = 32 * app.getResources().getDisplayMetrics().density;
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(app.getString(R.string.map_enable_location_body), ((TextView) dialog.findViewById(R.id.message)).getText().toString());
	}

	@Test
	public void linkToTheSiteRootOpensTheMapPage() throws Exception {
		NewApp.ready();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
		assertNotNull(main.findViewById(R.id.operator_list));
	}

	@Test
	public void linkWithAWordForTheOperatorOpensTheMapPage() throws Exception {
		NewApp.ready();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/en/map/de/all/x/y/lte/coverage"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
		assertNotNull(main.findViewById(R.id.operator_list));
	}
}
