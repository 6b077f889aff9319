package com.brilevex.viewer.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;

import com.brilevex.viewer.NewAppSession;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.NewApp;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.List;

public class OperatorLoaderTest extends NewAppSession {
	/** Held here as the map page holds them: the loader keeps its listener, and its task the loader, only weakly. */
	private NetworkSelectionListener listener;
	private OperatorLoader loader;

	@Override
	public void startServer() throws Exception {
		super.startServer();
		server.addNetwork(7, "Netz Eins", "Germany", "DE", true, "26201");
		server.addNetwork(8, "Elsewhere", "France", "FR", false, "20801");
	}

	@Test
	public void viewportLoadsNetworksWithScansThereAndTheirCoverageTiles() throws Exception {
		Brilevex app = (Brilevex) org.robolectric.RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("26201");
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		Shadows.shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.52);
		fix.setLongitude(13.40);
		fix.setTime(System.currentTimeMillis());
		Shadows.shadowOf(lm).simulateLocation(fix);
		NewApp.ready();
		assertTrue(NewApp.waitFor(() -> app.getLastLocatedScanResults() != null));
		app.getSdk().upload(null);
		assertTrue(NewApp.waitFor(() -> !server.sdkScans.isEmpty()));

		Operator[] loaded = new Operator[1];
		listener = new NetworkSelectionListener() {
			@Override
			public void onOperatorsLoaded(List<Operator> operators) {
				loaded[0] = operators.get(0);
				assertEquals(1, operators.size());
			}

			@Override
			public void onOperatorLoaded(Operator operator) {
			}
		};
		loader = new OperatorLoader(app, listener);
		loader.loadViewport(new LatLng(52, 13), new LatLng(53, 14));
		assertTrue(NewApp.waitFor(() -> loaded[0] != null));
		assertEquals(7, loaded[0].getId());

		Tile tile = new CoverageTileProvider(app, loaded[0].getBestLayer()).getTile(8802, 5373, 14);
		assertEquals(256, tile.width);
		assertTrue(tile.data.length > 0);
		assertTrue(server.requests.stream().anyMatch(r -> r.path.equals("/sdk/tiles/7/14/8802/5373.png")));
	}
}
