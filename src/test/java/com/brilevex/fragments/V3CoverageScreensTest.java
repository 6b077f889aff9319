package com.brilevex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.brilevex.V3App;
import com.brilevex.V3AppSession;
import com.brilevex.activities.V3HomeActivity;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;
import telsavan.adapters.DrawerAdapter;
import telsavan.common.TestType;
import telsavan.model.CoverageCell;
import telsavan.news.LastSpeedNews;
import telsavan.news.LoadState;
import telsavan.news.News;
import telsavan.news.NetworkUsageNews;
import telsavan.news.NewsFeed;
import telsavan.news.SpeedTestNews;
import telsavan.res.Res;
import telsavan.resources.R;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class V3CoverageScreensTest extends V3AppSession {
	@Override
	public void startServer() throws Exception {
		// the map list and /compare are asked of sync5.api.vendor.example, 127.0.0.1 by the hosts
		// file; their URLs have no port
		server = V3App.start(80);
		app = V3App.app();
		V3App.contribute();
		overlay("fr-orange-gsm", "gsm", "COVERAGE");
		overlay("fr-orange-lte", "lte", "COVERAGE");
		overlay("fr-orange-lte-up", "lte", "HTTP_UPLOAD_TEST");
		app.getSharedPrefs().edit().putBoolean("use_tile_cdn", true)
				.putString("tile_cdn_url", server.url() + "/tile/any/").commit();
	}

	private void overlay(String key, String technology, String testType) {
		overlay(key, technology, testType, "FR", 0, 0);
	}

	private void overlay(String key, String technology, String testType, String country, double lat, double lng) {
		Map<String, Object> o = new HashMap<String, Object>();
		o.put("key", key);
		o.put("display_name", "Orange F");
		o.put("label", "Orange F");
		o.put("technology", technology);
		o.put("test_type", testType);
		o.put("country_code", country);
		o.put("latitude", lat);
		o.put("longitude", lng);
		o.put("region", "eu");
		o.put("carrier_id", 1);
		o.put("mccmnc", "20801");
		o.put("network_type", "LTE");
		server.addOverlay(o);
	}

	/** The phone in Paris opens the map and picks Orange F's 4G coverage in the slide menu. */
	private V3HomeActivity openMapWithLayer() throws Exception {
		Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");
		ShadowLocationManager gps = Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(48.851);
		here.setLongitude(2.351);
		gps.simulateLocation(here);

		V3HomeActivity home = Robolectric.buildActivity(V3HomeActivity.class).setup().get();
		waitFor(() -> app.getSharedPrefs().contains("lastMapListUpdateTimeOnPhone"));
		home.findViewById(Res.IdRes.real_home_container_maps).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		home.findViewById(Res.IdRes.action_bar_right_drawer_icon).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		ListView carriers = (ListView) home.findViewById(Res.IdRes.slidemenu_list_carrier);
		View orange = carriers.getAdapter().getView(0, null, carriers);
		assertEquals("ORANGE F", ((TextView) orange.findViewById(Res.IdRes.slidemenu_list_item_carrier_name)).getText().toString());
		orange.findViewById(Res.IdRes.slidemenu_list_item_carrier_4g).performClick();
		waitFor(() -> texts(home.findViewById(Res.IdRes.home_fragment_news_view_pager)).contains("Orange F\n4G"));
		return home;
	}

	@Test
	public void layerChosenInTheSlideMenuIsDrawnWithTheCoverageOfTheViewport() throws Exception {
		// another phone's 4G measurement in Paris
		new URL(server.url() + "/json/m?latitude=48.85&longitude=2.35&mccmnc=20801&nst=13").openStream().close();
		V3HomeActivity home = openMapWithLayer();

		// the layer's tiles at the map's zoom, and the coverage of the viewport around the phone
		waitFor(() -> requests("/tile/any/fr-orange-lte/12/2074/2074/1408/1408.png").findAny().isPresent());
		assertTrue(requests("/tile/any/fr-orange-lte/12/2074/2074/1408/1408.png").findAny().isPresent());
		ApiServer.Request coverage = requests("/getcov").filter(r -> "fr-orange-lte".equals(r.params.get("overlay"))).findFirst().get();
		assertTrue(new LatLngBounds(new LatLng(Double.parseDouble(coverage.params.get("lat2")), Double.parseDouble(coverage.params.get("long1"))),
				new LatLng(Double.parseDouble(coverage.params.get("lat1")), Double.parseDouble(coverage.params.get("long2")))).contains(new LatLng(48.851, 2.351)));
		// the coverage card says of when its data is, as a date
		String card = texts(home.findViewById(Res.IdRes.home_fragment_news_view_pager));
		assertTrue(card, card.matches("(?s).*Orange F.*\\(data of \\d\\d \\w+ \\d{4}\\).*"));
		View map = ((ViewGroup) home.findViewById(Res.IdRes.home_fragment_map_google_fragment_container)).getChildAt(0);
		assertTrue(colours(map).contains(Color.GREEN));

		// dragging the map a view's width to the east loads the coverage there
		long before = requests("/getcov").count();
		drag(map, map.getWidth() - 1, 1);
		waitFor(() -> Double.parseDouble(requests("/getcov").reduce((a, b) -> b).get().params.get("long1")) > 2.4);
		assertTrue(Double.parseDouble(requests("/getcov").reduce((a, b) -> b).get().params.get("long1")) > 2.4);
	}

	@Test
	public void speedRadioAsksForTheSpeedTestsInViewAndPinsThem() throws Exception {
		// another phone's upload test in Paris: its reservation, its transfer and its located session
		String path;
		try (Socket control = new Socket("127.0.0.1", server.controlPort())) {
			new PrintStream(control.getOutputStream(), true).print("start\nkind=HTTP;upload=true;mccmnc=20801;sessionId=7;deviceId=and-other;origin=SViewer;network_type=0;network_subtype=13;\n");
			BufferedReader answer = new BufferedReader(new InputStreamReader(control.getInputStream()));
			answer.readLine();
			answer.readLine();
			path = answer.readLine();
		}
		HttpURLConnection post = (HttpURLConnection) new URL(server.url() + path.substring(path.indexOf('/')) + "upload").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(new byte[1 << 20]);
		post.getInputStream().close();
		new URL(server.url() + "/json/m?latitude=48.85&longitude=2.35&mccmnc=20801&nst=13&session=7").openStream().close();
		V3HomeActivity home = openMapWithLayer();

		home.findViewById(Res.IdRes.home_fragment_news_type_upload).performClick();
		waitFor(() -> requests("/getst").count() >= 2);
		ViewPager pages = (ViewPager) home.findViewById(Res.IdRes.home_fragment_news_view_pager);
		waitFor(() -> texts(pages).contains("Upload speeds"));

		// swiping to the best speeds pins them on the map
		View map = ((ViewGroup) home.findViewById(Res.IdRes.home_fragment_map_google_fragment_container)).getChildAt(0);
		Set<Integer> pins = new HashSet<Integer>();
		for (String pin : new String[] {"red", "orange", "green"})
			pins.add(BitmapFactory.decodeResource(app.getResources(), app.getResources().getIdentifier("v3_pushpin_" + pin, "drawable", app.getPackageName())).getPixel(12, 12));
		boolean pinned = false;
		for (int i = 0; i < pages.getChildCount() && !pinned; i++)
			if (texts(pages.getChildAt(i)).contains("Best speeds")) {
				pages.setCurrentItem((Integer) pages.getChildAt(i).getTag());
				pinned = colours(map).stream().anyMatch(pins::contains);
			}
		assertTrue(pinned);
	}

	@Test
	public void newsLinkToALayerInAnotherCountryCentersTheMapOnThatCountry() throws Exception {
		overlay("de-telekom-lte", "lte", "COVERAGE", "DE", 51.16, 10.45);
		V3HomeActivity home = openMapWithLayer();
		new NetworkUsageNews("usage", 0L, 1L, 0L, null, "Usage", "Text", "See the map", "c,de-telekom-lte").executeCallToAction(app, home);
		MapView map = (MapView) ((ViewGroup) home.findViewById(Res.IdRes.home_fragment_map_google_fragment_container)).getChildAt(0);
		LatLng[] center = new LatLng[1];
		map.getMapAsync(m -> center[0] = m.getCameraPosition().target);
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(51.16, center[0].latitude, 1e-6);
		assertEquals(10.45, center[0].longitude, 1e-6);
	}

	@Test
	public void aShareThePhoneRefusesSaysTheCardCannotBeShared() throws Exception {
		V3HomeActivity home = openMapWithLayer();
		ViewPager pages = (ViewPager) home.findViewById(Res.IdRes.home_fragment_news_view_pager);
		// the phone refuses to hand a file link to another app, as from Android 7 on
		StrictMode.enableDeathOnFileUriExposure();
		try {
			pages.findViewWithTag(pages.getCurrentItem()).findViewById(Res.IdRes.news_list_item_share).performClick();
			waitFor(() -> ShadowToast.getLatestToast() != null);
		} finally {
			StrictMode.disableDeathOnFileUriExposure();
		}
		assertEquals(app.getString(R.string.v3_news_item_cannot_share_text),
				((TextView) ShadowToast.getLatestToast().getView().findViewById(Res.IdRes.toast_small_content)).getText().toString());
	}

	@Test
	public void mapReopensAtThePlaceSavedLastTime() throws Exception {
		app.getSharedPrefs().edit().putString("fbwc_lastLocation", "48.85:2.35").commit();
		V3HomeActivity home = Robolectric.buildActivity(V3HomeActivity.class).setup().get();
		waitFor(() -> app.getSharedPrefs().contains("lastMapListUpdateTimeOnPhone"));
		home.findViewById(Res.IdRes.real_home_container_maps).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(48.85, app.lastLocation.getLatitude(), 1e-9);
		assertEquals(2.35, app.lastLocation.getLongitude(), 1e-9);
	}

	private Stream<ApiServer.Request> requests(String path) {
		return server.requests.stream().filter(r -> r.path.equals(path));
	}

	private static void drag(View view, float dx, float dy) {
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x - dx, y - dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x - dx, y - dy, 0));
	}

	/** The colours of the view as drawn. */
	private static Set<Integer> colours(View view) {
		Bitmap image = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(image));
		Set<Integer> found = new HashSet<Integer>();
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				found.add(image.getPixel(x, y));
		return found;
	}

	private static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view instanceof TextView)
			sb.append(((TextView) view).getText()).append('\n');
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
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

	@Test
	public void aFailedSpeedLoadMarksTheDownloadAndTheUploadPageFailed() {
		// the latest speeds over nine months, download and upload, as the map's speed pages hold them
		ArrayList<News> pages = new ArrayList<News>();
		pages.add(LastSpeedNews.createNews(1L, News.Timespan.PAST_NINE_MONTHS, app, R.string.v3_news_speedtests_latest_message,
				R.string.v3_news_speedtests_latest_caption, TestType.HTTP_DOWNLOAD_TEST));
		pages.add(LastSpeedNews.createNews(1L, News.Timespan.PAST_NINE_MONTHS, app, R.string.v3_news_speedtests_latest_message,
				R.string.v3_news_speedtests_latest_caption, TestType.HTTP_UPLOAD_TEST));
		// the speed tests in view could not be loaded
		NewsFeed.applySpeedResult(app, News.Timespan.PAST_NINE_MONTHS, pages, null);
		assertEquals(LoadState.FAILED, ((SpeedTestNews) pages.get(0)).state);
		assertEquals(LoadState.FAILED, ((SpeedTestNews) pages.get(1)).state);
	}
}
