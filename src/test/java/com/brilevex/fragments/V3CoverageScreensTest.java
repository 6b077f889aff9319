package com.brilevex.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.location.Address;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevex.V3App;
import com.brilevex.V3AppSession;
import com.brilevex.activities.V3HomeActivity;
import com.google.android.gms.maps.model.Tile;

import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import telsavan.adapters.DrawerAdapter;
import telsavan.common.BoundingBox;
import telsavan.heatmap.HeatmapTileProvider;
import telsavan.model.ApiRequest;
import telsavan.model.Carrier;
import telsavan.model.CoverageCell;
import telsavan.model.MapArea;
import telsavan.news.NewsFeed;
import telsavan.res.Res;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V3CoverageScreensTest extends V3AppSession {
	@Override
	public void startServer() throws Exception {
		// the map list and /compare are asked of sync5.api.vendor.example, 127.0.0.1 by the hosts
		// file; their URLs have no port
		server = V3App.start(80);
		app = V3App.app();
		V3App.contribute();
		overlay("fr-orange-gsm", "gsm");
		overlay("fr-orange-lte", "lte");
	}

	private void overlay(String key, String technology) {
		Map<String, Object> o = new HashMap<String, Object>();
		o.put("key", key);
		o.put("display_name", "Orange F");
		o.put("label", "Orange F");
		o.put("technology", technology);
		o.put("test_type", "COVERAGE");
		o.put("country_code", "FR");
		o.put("region", "eu");
		o.put("carrier_id", 1);
		o.put("mccmnc", "20801");
		server.addOverlay(o);
	}

	@Test
	public void layerChosenInTheSlideMenuHasItsTileDrawn() throws Exception {
		app.getSharedPrefs().edit().putBoolean("use_tile_cdn", true)
				.putString("tile_cdn_url", server.url() + "/tile/any/").commit();
		// another phone's 4G measurement in Paris
		new URL(server.url() + "/json/m?latitude=48.85&longitude=2.35&mccmnc=20801&nst=13").openStream().close();
		Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");

		V3HomeActivity home = Robolectric.buildActivity(V3HomeActivity.class).setup().get();
		for (int i = 0; i < 100 && !app.getSharedPrefs().contains("lastMapListUpdateTimeOnPhone"); i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		}
		home.findViewById(Res.IdRes.real_home_container_maps).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(Res.IdRes.action_bar_right_drawer_icon).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ListView carriers = (ListView) home.findViewById(Res.IdRes.slidemenu_list_carrier);
		View orange = carriers.getAdapter().getView(0, null, carriers);
		assertEquals("ORANGE F", ((TextView) orange.findViewById(Res.IdRes.slidemenu_list_item_carrier_name)).getText().toString());
		orange.findViewById(Res.IdRes.slidemenu_list_item_carrier_4g).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Carrier chosen = new ApiRequest(app).getCurrentCarrier();
		assertEquals("fr-orange-lte", chosen.key);

		// the tile the map's overlay for that layer asks for at zoom 12, where the measurement is
		double n = Math.pow(2, 12), sin = Math.sin(Math.toRadians(48.85));
		double x = (2.35 + 180) / 360 * n, y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * n;
		Tile tile = new HeatmapTileProvider(chosen, app.buildTileBaseUrl(chosen.coverage, "", app.getFrom())).getTile((int) x, (int) y, 12);
		Bitmap image = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
		assertEquals(Color.GREEN, image.getPixel((int) (x % 1 * 256), (int) (y % 1 * 256)));
		// and the coverage the map screen loads for the layer over its viewport
		MapArea<CoverageCell> area = NewsFeed.loadCoverage(app, new BoundingBox(48.9, 2.4, 48.8, 2.3), 12, chosen.key);
		assertEquals("Orange F", area.entries.get(0).getTitle());
		assertEquals(100f, area.entries.get(0).getPercent4g(), 0.1f);
	}

	@Test
	public void carriersMeasuredAroundTheAddressAreListed() throws Exception {
		// another phone's 3G measurement near the address
		new URL(server.url() + "/json/m?latitude=48.851&longitude=2.351&mccmnc=20801&nst=3").openStream().close();
		// the address the app last placed the phone at (a speed test's reverse geocoding)
		Address address = new Address(Locale.US);
		address.setLatitude(48.85);
		address.setLongitude(2.35);
		address.setThoroughfare("Rue de Rivoli");
		address.setAddressLine(0, "Rue de Rivoli, Paris");
		app.lastAddress = address;
		app.lastUpdateTime = System.currentTimeMillis();

		V3HomeActivity home = Robolectric.buildActivity(V3HomeActivity.class).setup().get();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ListView drawer = (ListView) home.findViewById(Res.IdRes.home_activity_drawer_list);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			if (((DrawerAdapter) drawer.getAdapter()).getIconResId(i) == Res.IdRes.v3_leftmenu_id_compare)
				drawer.performItemClick(null, i, i);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(Res.IdRes.compare_fragment_around_button).performClick();
		ListView carriers = null;
		for (int i = 0; i < 100 && (carriers == null || carriers.getAdapter().getCount() < 2); i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			carriers = (ListView) home.findViewById(android.R.id.list);
		}
		assertEquals("Rue de Rivoli, Paris", ((TextView) home.findViewById(Res.IdRes.compare_location_text)).getText().toString());
		assertEquals("48.85", server.requests.stream().filter(r -> r.path.equals("/compare")).findFirst().get().params.get("lat"));
		assertEquals("Orange F", ((CoverageCell) carriers.getAdapter().getItem(0)).getTitle());
	}
}
