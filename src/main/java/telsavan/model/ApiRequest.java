package telsavan.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.brilevex.ViewerApplication;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.util.HttpClientFactory;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import telsavan.common.TestType;
import telsavan.log.AppLogger;

/**
 * The list of map overlays (one Carrier per operator, technology and test type), kept in
 * MapList.db and refreshed from the sync server, and the overlay the user has selected. Each
 * instance opens the database; close releases it.
 */
public class ApiRequest extends SQLiteOpenHelper {

	/**
	 * Set when the server's map list is newer than the copy on the phone.
	 */
	public static boolean mapListUpdateNeeded = false;

	/**
	 * The overlay id and test type of one overlay.
	 */
	public static class Overlay {
		public final String overlayId;
		public final TestType testType;

		public Overlay(Carrier carrier) {
			this.overlayId = carrier.key;
			this.testType = carrier.coverage;
		}
	}

	private final BrilevexApplication app;

	public ApiRequest(BrilevexApplication app) {
		super(app, "MapList.db", null, 1);
		this.app = app;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE carriers (key TEXT PRIMARY KEY, display_name TEXT, rank INTEGER,"
				+ " network_type TEXT, technology TEXT, test_type TEXT, priority TEXT, country_code TEXT,"
				+ " label TEXT, carrier_id INTEGER, latitude REAL, longitude REAL, category TEXT, region TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS carriers");
		onCreate(db);
	}

	/**
	 * Creates the database if it is missing.
	 */
	public static void init(BrilevexApplication app) {
		ApiRequest r = new ApiRequest(app);
		r.getWritableDatabase();
		r.close();
	}

	/**
	 * Restores the stored selection as the application's current carrier.
	 */
	public static void init(ViewerApplication app) {
		ApiRequest r = new ApiRequest(app);
		app.setScanState(r.getCurrentCarrier());
		r.close();
	}

	/**
	 * The English country name in lower case with dashes, as used in map paths: "US" gives
	 * "united-states".
	 */
	public static String countryPathSegment(String countryCode) {
		return new Locale("", countryCode).getDisplayCountry(Locale.ENGLISH).toLowerCase(Locale.ENGLISH)
				.replaceAll("[^a-z0-9]+", "-");
	}

	/**
	 * The country's name in the user's language; an unknown code comes back as the code.
	 */
	public static String getCountryName(String countryCode) {
		return new Locale("", countryCode.toUpperCase(Locale.US)).getDisplayCountry();
	}

	/**
	 * When the server's map list last changed, or -1 when that cannot be read.
	 */
	public static long getLastModificationTime(BrilevexApplication app) {
		try {
			String body = HttpClientFactory.create(app).execute(
					new HttpGet("http://sync" + app.getDomainForApis() + "/json/maplist/lastmodified"),
					new BasicResponseHandler());
			return Long.parseLong(body.trim());
		} catch (Exception e) {
			AppLogger.getInstance().writeThrowable(ApiRequest.class, e);
			return -1;
		}
	}

	/**
	 * Replaces the stored list with the server's when an update is needed or forced, then brings
	 * the viewer's current carrier up to date. The excluded fields go to the server, which leaves
	 * them out. With reportProgress, the listener is told how many overlays are stored and can
	 * stop the update by returning false.
	 */
	public void updateMapList(BrilevexApplication app, String from, String version, boolean force,
			ViewerApplication viewer, ScanListener listener, Collection<String> excludedFields, boolean reportProgress) {
		if (!mapListUpdateNeeded && !force) {
			return;
		}
		listener.onStart();
		try {
			String url = "http://sync" + app.getDomainForApis() + "/json/maplist?from=" + URLEncoder.encode(String.valueOf(from), "UTF-8")
					+ "&version=" + URLEncoder.encode(String.valueOf(version), "UTF-8")
					+ "&exclude=" + URLEncoder.encode(TextUtils.join(",", excludedFields), "UTF-8");
			JSONArray list = new JSONArray(HttpClientFactory.create(app).execute(new HttpGet(url), new BasicResponseHandler()));
			SQLiteDatabase db = getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete("carriers", null, null);
				for (int i = 0; i < list.length(); i++) {
					JSONObject o = list.getJSONObject(i);
					ContentValues cv = new ContentValues();
					cv.put("key", o.getString("key"));
					cv.put("display_name", o.optString("display_name"));
					cv.put("rank", o.optInt("rank"));
					cv.put("network_type", o.optString("network_type"));
					cv.put("technology", o.optString("technology"));
					cv.put("test_type", o.optString("test_type", TestType.COVERAGE.name()));
					cv.put("priority", o.optString("priority"));
					cv.put("country_code", o.getString("country_code"));
					cv.put("label", o.optString("label"));
					cv.put("carrier_id", o.optInt("carrier_id"));
					cv.put("latitude", o.optDouble("latitude", 0));
					cv.put("longitude", o.optDouble("longitude", 0));
					cv.put("category", o.optString("category", null));
					cv.put("region", o.optString("region"));
					db.insert("carriers", null, cv);
					if (reportProgress && !listener.onRange(list.length(), 100 * (i + 1) / list.length())) {
						return;
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			app.getSharedPrefs().edit().putLong("lastMapListUpdateTimeOnPhone", System.currentTimeMillis()).commit();
			mapListUpdateNeeded = false;
			viewer.setScanState(getCurrentCarrier());
		} catch (Exception e) {
			AppLogger.getInstance().writeThrowable(ApiRequest.class, e);
			listener.onMessage(e.getMessage());
		} finally {
			listener.onStop();
		}
	}

	private static Carrier read(Cursor c) {
		String testType = c.getString(c.getColumnIndex("test_type"));
		return new Carrier(c.getString(c.getColumnIndex("key")), c.getString(c.getColumnIndex("display_name")),
				c.getInt(c.getColumnIndex("rank")), c.getString(c.getColumnIndex("network_type")),
				c.getString(c.getColumnIndex("technology")), TestType.valueOf(testType),
				c.getString(c.getColumnIndex("priority")), c.getString(c.getColumnIndex("country_code")),
				c.getString(c.getColumnIndex("label")), c.getInt(c.getColumnIndex("carrier_id")),
				c.getDouble(c.getColumnIndex("latitude")), c.getDouble(c.getColumnIndex("longitude")),
				c.getString(c.getColumnIndex("category")));
	}

	/**
	 * The matching carriers, highest rank first.
	 */
	private List<Carrier> query(String selection, String... args) {
		List<Carrier> result = new ArrayList<Carrier>();
		Cursor c = getReadableDatabase().query("carriers", null, selection, args, null, null, "rank DESC, label");
		try {
			while (c.moveToNext()) {
				result.add(read(c));
			}
		} finally {
			c.close();
		}
		return result;
	}

	private List<String> distinct(String column, String selection, String... args) {
		List<String> result = new ArrayList<String>();
		Cursor c = getReadableDatabase().query(true, "carriers", new String[] { column }, selection, args, null, null, column, null);
		try {
			while (c.moveToNext()) {
				result.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return result;
	}

	/**
	 * The carrier with this overlay id, or Carrier.UNKNOWN.
	 */
	public Carrier getById(String overlayId) {
		List<Carrier> found = query("key = ?", String.valueOf(overlayId));
		return found.isEmpty() ? Carrier.UNKNOWN : found.get(0);
	}

	/**
	 * The carriers of a country; without speedTests, only the coverage overlays.
	 */
	public List<Carrier> getCarriers(String countryCode, boolean speedTests) {
		return speedTests ? query("country_code = ?", countryCode)
				: query("country_code = ? AND test_type = ?", countryCode, TestType.COVERAGE.name());
	}

	public List<String> getRegions() {
		return distinct("region", null);
	}

	public List<String> getCountries(String region) {
		return distinct("country_code", "region = ?", region);
	}

	public Collection<String> getCountryCodes() {
		return distinct("country_code", null);
	}

	/**
	 * The same operator's overlay for another test type: the same technology if there is one,
	 * else any of its technologies, else Carrier.UNKNOWN.
	 */
	public Carrier getForTestType(Carrier carrier, TestType testType) {
		if (carrier.coverage == testType) {
			return carrier;
		}
		List<Carrier> found = query("carrier_id = ? AND country_code = ? AND technology = ? AND test_type = ?",
				String.valueOf(carrier.carrierId), carrier.countryCode, carrier.technology, testType.name());
		if (found.isEmpty()) {
			found = query("carrier_id = ? AND country_code = ? AND test_type = ?",
					String.valueOf(carrier.carrierId), carrier.countryCode, testType.name());
		}
		return found.isEmpty() ? Carrier.UNKNOWN : found.get(0);
	}

	public Carrier findCarrier(Carrier carrier, TestType testType) {
		return getForTestType(carrier, testType);
	}

	private String getNetworkCountry() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? null : tm.getNetworkCountryIso();
	}

	/**
	 * The selected overlay; with none selected, the first coverage overlay of the country the
	 * phone is in; else Carrier.UNKNOWN.
	 */
	public Carrier getCurrentCarrier() {
		Carrier carrier = getById(app.getSharedPrefs().getString("selected_overlay", null));
		String country = getNetworkCountry();
		if (carrier == Carrier.UNKNOWN && !TextUtils.isEmpty(country)) {
			List<Carrier> found = getCarriers(country.toUpperCase(Locale.US), false);
			if (!found.isEmpty()) {
				carrier = found.get(0);
			}
		}
		return carrier;
	}

	public Carrier getCurrent() {
		return getCurrentCarrier();
	}

	public Carrier currentCarrier() {
		return getCurrentCarrier();
	}

	public Carrier getCarrier() {
		return getCurrentCarrier();
	}

	public Overlay getCurrentSelection() {
		return new Overlay(getCurrentCarrier());
	}

	public Overlay getOverlay() {
		return getCurrentSelection();
	}

	public Overlay getOverlay(String overlayId) {
		return new Overlay(getById(overlayId));
	}

	/**
	 * The selected overlay's carrier for the given test type.
	 */
	public Carrier getSelectedCarrier(Overlay selection, TestType testType) {
		return getForTestType(getById(selection.overlayId), testType);
	}

	public boolean isMapAvailable() {
		return getCurrentCarrier() != Carrier.UNKNOWN;
	}

	/**
	 * Whether the network tells which country the phone is in.
	 */
	public boolean isCountryKnown() {
		return !TextUtils.isEmpty(getNetworkCountry());
	}

	/**
	 * Stores the selection and makes it the application's current carrier; null or
	 * Carrier.UNKNOWN clears the selection.
	 */
	public void select(Carrier carrier, ViewerApplication viewer) {
		if (carrier == null || carrier == Carrier.UNKNOWN) {
			app.getSharedPrefs().edit().remove("selected_overlay").commit();
		} else {
			app.getSharedPrefs().edit().putString("selected_overlay", carrier.key).commit();
		}
		viewer.setScanState(getCurrentCarrier());
	}

	public void setCarrier(Carrier carrier, ViewerApplication viewer) {
		select(carrier, viewer);
	}
}
