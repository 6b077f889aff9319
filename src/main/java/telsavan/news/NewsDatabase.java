/*
 * Keeps a local SQLite table of news items: it seeds the database from a bundled asset, refreshes
 * rows from a line-based server feed, picks eligible items for display, and counts displays and
 * touches. syncNews parses the feed into ContentValues and merges them in one transaction,
 * updating rows by _timestamp or inserting them with zeroed counters, then deletes expired rows.
 * queryNews filters rows in SQL against launch counts, caps, validity window, overlay and network
 * patterns, elapsed-time gaps and an optional area, then lets each built item veto itself. The
 * static lock serialises writers (the mark methods and the sync merge), and each public method
 * opens and closes its own database handle.
 */
package telsavan.news;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.brilevex.ViewerApplication;
import com.brilevex.common.BrilevexApplication;

import telsavan.common.BoundingBox;
import telsavan.log.AppLogger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.protocol.HTTP;

/**
 * Version 39 is passed to the helper; onUpgrade handles an old version of 37 specially and
 * rebuilds the table for any other.
 */
public class NewsDatabase extends SQLiteOpenHelper {

	private static final String DBNAME = "News.db";
	private BrilevexApplication app;

	/**
	 * Shared by all instances so that writes from different helper objects do not interleave.
	 */
	private static final Object lock = new Object();

	/**
	 * Only copies when no database file exists yet, so a user's stored counters are never
	 * overwritten; on any copy failure the partial file is deleted. The helper is then opened and
	 * closed once, which lets onCreate or onUpgrade run against whatever file is now present.
	 */
	public static void copyDatabaseIfMissing(BrilevexApplication app) {
		File dbfile = app.getDatabasePath(DBNAME);
		if (!dbfile.exists()) {
			dbfile.getParentFile().mkdirs();
			InputStream in = null;
			OutputStream out = null;
			try {
				in = app.getAssets().open("databases/" + DBNAME);
				out = new BufferedOutputStream(new FileOutputStream(dbfile));
				ViewerApplication.copyStream(in, out);
				in.close();
				out.flush();
				out.close();
			} catch (Exception e) {
				try {
					if (in != null) in.close();
				} catch (Exception ignored) {
				}
				try {
					if (out != null) out.close();
				} catch (Exception ignored) {
				}
				// Removing the half-written file lets the helper create an empty schema instead of
				// opening a corrupt one.
				dbfile.delete();
			}
		}
		new NewsDatabase(app).close();
	}

	public NewsDatabase(BrilevexApplication app) {
		super(app, DBNAME, null, 39);
		this.app = app;
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE News (" + "_timestamp INTEGER,"
				+ "validity_start_ts INTEGER," + "validity_end_ts INTEGER,"
				+ "kind TEXT," + "title_en TEXT,"
		+ "text_en TEXT," + "cta_text_en TEXT,"
		/* Title, text and CTA text for the other supported language. */
		+ "language_other TEXT," + "title_other TEXT," + "text_other TEXT,"
		+ "cta_text_other TEXT," + "conf_req TEXT,"
		+ "overlayid_match TEXT," + "overlayid_unmatch TEXT,"
				/* For MCC/MNC based constraints. */
				+ "mccmnc_match TEXT," + "mccmnc_unmatch TEXT,"
				+ "roaming INTEGER," +

				"homemccmnc_match TEXT," + "homemccmnc_unmatch TEXT,"
				+ "must_have_seen_lte INTEGER,"
				/* Name of the icon to display. */
				+ "icon TEXT,"
				+ "background_st TEXT,"
				+ "background_news TEXT,"
				+ "latitude REAL," + "longitude REAL,"
				/* Bounding box of search criterion (nullable). */
				+ "bounding_box_nw_lat REAL," + "bounding_box_nw_long REAL,"
				+ "bounding_box_se_lat REAL,"
				+ "bounding_box_se_long REAL,"
				/*
				 * Intent definition for an intent to be called to realize the
				 * CTA.
				 */
				+ "cta_intentDefinition TEXT,"
				+ "num_displays INTEGER," + "num_touches INTEGER,"
				+ "num_cta_touches INTEGER,"
				+ "max_displays INTEGER," + "max_touches INTEGER,"
				+ "max_cta_actions INTEGER," + "min_launches INTEGER,"
				+ "max_launches INTEGER,"
				+ "min_v3launches INTEGER," + "max_v3launches INTEGER,"
				+ "lastDisplayed INTEGER," + "lastTouched INTEGER,"
				+ "lastCTATouched INTEGER,"
				/* Minimum time elapsed since the last display, touch and CTA touch. */
				+ "min_since_last_displayed INTEGER,"
				+ "min_since_last_touched INTEGER,"
				+ "min_since_last_cta_touched INTEGER,"
				+ "custom_extra TEXT, PRIMARY KEY (_timestamp)" + ");");
	}

	/**
	 * From version 37 only the language_other column is added, with existing rows set to 'fr',
	 * keeping their counters; from any other version the table is dropped and recreated, losing
	 * all rows.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion == 37) {
			// Add a language other field -> defaults to french
			db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s TEXT",
					"News", "language_other"));
			db.execSQL(String.format("UPDATE %s SET %s='fr'", "News",
					"language_other"));
			return;
		}
		db.execSQL("DROP TABLE IF EXISTS News");
		onCreate(db);
	}

	/**
	 * Returns the single eligible item of kind "theme" whose validity ends latest, or null when
	 * none passes; the cast assumes the factory builds ThemeNews for that kind.
	 */
	public ThemeNews getFirstNews(boolean enableJustForTests,
			String overlayId, String mccMnc, String homeMccMnc,
			boolean isRoaming, BoundingBox netScail) {
		final long timeStamp = System.currentTimeMillis();
		final SQLiteDatabase db = this.getReadableDatabase();

		List<News> news = queryNews(db, enableJustForTests, timeStamp,
				String.format("%s DESC", "validity_end_ts"), overlayId,
				mccMnc, homeMccMnc, isRoaming, netScail, "theme", 1);
		try {
			db.close();
		} catch (Throwable iggy) {
		}

		return news.isEmpty() ? null : (ThemeNews) news.get(0);
	}

	/**
	 * Rows are matched by SQL first, at most 10 are fetched in orderBy order, and each is turned
	 * into an item that must also pass its own isEligible check; the loop stops as soon as
	 * maxResults items are collected.
	 */
	private List<News> queryNews(SQLiteDatabase db,
			boolean enableJustForTests, final long timeStamp,
			final String orderBy, String overlayId, String mccMnc,
			String homeMccMnc, boolean isRoaming, BoundingBox netScail,
			String newskind, int maxResults) {
		// Rows that require LTE are matched only when this stored flag equals their
		// must_have_seen_lte value.
		boolean mustHaveSeenLte = app.getSharedPrefs().getBoolean(
				"com.brilevex.LTE_SEEN", false);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("News");

		int actualAEC = app.getSharedPrefs().getInt("AEC",
				0);
		int actualAECV3 = app.getSharedPrefs().getInt(
				"v3-AEC", 0);

		// The overlay, MCC/MNC and home MCC/MNC columns are LIKE patterns applied to the current
		// value, so a match of '%' with a NULL unmatch accepts everything. The three elapsed-time
		// tests take SQLite's current epoch seconds times 1000 minus the stored millisecond time;
		// for example lastTouched 60000 ms ago with min_since_last_touched 30000 passes. The '%%s'
		// becomes '%s' after formatting. In test mode, rows whose custom_extra contains
		// force_on_tests and whose kind matches bypass every other filter through the leading OR.
		String where = String
				.format(Locale.ENGLISH,
						"%s "
								+ "(    %s=? AND (%s IS NULL OR %s>=%s) and (%s IS NULL or %s<=%s) "
								+ "AND (%s IS NULL OR %s>=%s) and (%s IS NULL or %s<=%s) "
								+ "AND (%s<%s OR %s IS NULL) "
								+ "AND (%s<%s OR %s IS NULL) "
								+ "AND (%s<%s OR %s IS NULL) "
								+
								// Is now between validity start and end
								"AND %d between %s and %s "
								+
								// Is the current overlay ID in the match list
								"AND ? LIKE %s and (%s IS NULL OR NOT(? LIKE %s)) "
								+
								// Is the current MCCMNC in the match list
								"AND ? LIKE %s and (%s IS NULL OR NOT(? LIKE %s)) "
								+ "AND (%s IS NULL OR %s=%d) "
								+
								// Is the current HOME MCCMNC in the match list
								"AND ? LIKE %s and (%s IS NULL OR NOT(? LIKE %s)) "
								+ "AND (%s IS NULL OR %s=%d) "
								+ "AND "
								+
								// Time elapsed in millis since lastTouched, lastCTATouched and lastDisplayed
								"(%s is null or (cast(strftime('%%s') as int)*1000-%s)>=%s)"
								+ " AND "
								+ "(%s is null or (cast(strftime('%%s') as int)*1000-%s)>=%s)"
								+ " AND "
								+ "(%s is null or (cast(strftime('%%s') as int)*1000-%s)>=%s)"
								+ " %s)",
						enableJustForTests ? String.format(
								"(%s LIKE '%%force_on_tests%%' AND %s=?) OR ",
								"custom_extra", "kind") : "1=1 AND ",
						"kind", "min_v3launches", actualAECV3,
						"min_v3launches", "max_v3launches", actualAECV3,
						"max_v3launches", "min_launches", actualAEC,
						"min_launches", "max_launches", actualAEC,
						"max_launches", "num_touches", "max_touches",
						"max_touches", "num_displays", "max_displays",
						"max_displays", "num_cta_touches", "max_cta_actions",
						"max_cta_actions", timeStamp, "validity_start_ts",
						"validity_end_ts", "overlayid_match",
						"overlayid_unmatch", "overlayid_unmatch",
						"mccmnc_match", "mccmnc_unmatch",
						"mccmnc_unmatch", "roaming", "roaming", isRoaming ? 1
								: 0, "homemccmnc_match",
						"homemccmnc_unmatch", "homemccmnc_unmatch",
						"must_have_seen_lte", "must_have_seen_lte",
						mustHaveSeenLte ? 1 : 0,
						"min_since_last_touched", "lastTouched",
						"min_since_last_touched",
						"min_since_last_cta_touched", "lastCTATouched",
						"min_since_last_cta_touched",
						"min_since_last_displayed", "lastDisplayed",
						"min_since_last_displayed", netScail != null
								&& netScail.isValid() ? String
								.format(" AND (%s IS NULL OR (%s BETWEEN %s and %s AND %s BETWEEN %s and %s))",
										"bounding_box_nw_lat",
										(netScail.latSouth + netScail.latNorth) / 2.0,
										"bounding_box_se_lat",
										"bounding_box_nw_lat",
										(netScail.lonEast + netScail.lonWest) / 2.0,
										"bounding_box_nw_long",
										"bounding_box_se_long") : "");
		// The order of these arguments must follow the placeholders: the extra kind for the test
		// prefix first, then kind, then each pattern value twice for its match and unmatch tests.
		List<String> whereArgs = new ArrayList<String>();
		if (enableJustForTests) {
			whereArgs.add(String.valueOf(newskind));
		}
		whereArgs.add(String.valueOf(newskind));
		whereArgs.add(String.valueOf(overlayId));
		whereArgs.add(String.valueOf(overlayId));
		whereArgs.add(String.valueOf(mccMnc));
		whereArgs.add(String.valueOf(mccMnc));
		whereArgs.add(String.valueOf(homeMccMnc));
		whereArgs.add(String.valueOf(homeMccMnc));
		List<News> mit = new ArrayList<News>();
		Cursor cur = null;
		try {
			cur = qb.query(db, null, where,
					whereArgs.toArray(new String[whereArgs.size()]), null,
					null, orderBy, String.valueOf(10));
			// An item is skipped when the factory returns null or isEligible rejects it, so fewer
			// than maxResults may come back even with 10 rows read.
			if (cur.moveToFirst()) {
				do {
					GenericNews n = NewsItemFactory.createItemFromCursor(app, cur);
					if (n != null && n.isEligible(app)) {
						mit.add(n);
					}
				} while (mit.size() < maxResults && cur.moveToNext());
			}
		} finally {
			try {
				cur.close();
			} catch (Throwable iggy) {
			}
			try {
				db.endTransaction();
			} catch (Throwable iggy) {
			}
		}
		return mit;
	}

	public void onSyncFinished() {

	}

	/**
	 * Sets lastDisplayed to now and adds one to num_displays for the row with this _timestamp and
	 * kind; failures are swallowed and the handle is always closed.
	 */
	public void markDisplayed(String newsKind, long onTimeStamp) {
		final SQLiteDatabase db;
		synchronized (lock) {
			db = this.getWritableDatabase();
			try {
				String update = String
						.format(Locale.ENGLISH, "UPDATE %s SET %s = %d, %s= 1+%s WHERE %s = %d AND %s = ?",
								"News", "lastDisplayed",
								System.currentTimeMillis(), "num_displays",
								"num_displays", "_timestamp", onTimeStamp,
								"kind");
				db.execSQL(update, new Object[] { newsKind });
			} catch (Exception ohhhh) {
			} finally {
				try {
					db.close();
				} catch (Throwable iggy) {
				}
			}
		}
	}

	/**
	 * Same as markDisplayed but for lastTouched and num_touches; these two columns feed the touch
	 * cap and the min_since_last_touched gap in queryNews.
	 */
	public void markTouched(String newsKind, long onTimeStamp) {
		final SQLiteDatabase db;
		synchronized (lock) {
			db = this.getWritableDatabase();
			try {
				String update = String.format(Locale.ENGLISH,
						"UPDATE %s SET %s = %d, %s= 1+%s WHERE %s = %d and %s=?",
						"News", "lastTouched", System.currentTimeMillis(),
						"num_touches", "num_touches", "_timestamp",
						onTimeStamp, "kind");
				db.execSQL(update, new Object[] { newsKind });
			} catch (Exception ohhhh) {
			} finally {
				try {
					db.close();
				} catch (Throwable iggy) {
				}
			}
		}
	}

	/**
	 * Marks associated news as "touched on cta" and updates num_cta_touches and
	 * lastCTATouched
	 * 
	 * @param newsKind
	 *            - the kind of the news
	 * @param onTimeStamp
	 *            - the _timestamp of the news
	 */
	public void markCtaTouched(String newsKind, long onTimeStamp) {
		final SQLiteDatabase db;
		synchronized (lock) {
			db = this.getWritableDatabase();
			try {
				String update = String.format(Locale.ENGLISH,
						"UPDATE %s SET %s = %d, %s= 1+%s WHERE %s = %d and %s=?",
						"News", "lastCTATouched", System.currentTimeMillis(),
						"num_cta_touches", "num_cta_touches", "_timestamp",
						onTimeStamp, "kind");

				db.execSQL(update, new Object[] { newsKind });
			} catch (Exception ohhhh) {
			} finally {
				try {
					db.close();
				} catch (Throwable iggy) {
				}
			}

		}
	}

	/**
	 * Fetches the feed, sending the last stored hash so the server can answer 304, which leaves
	 * the table untouched. Any status other than 200 also returns without changes, and every error
	 * is swallowed; the client is shut down and onSyncFinished runs in all cases.
	 */
	public void syncNews(BrilevexApplication app) {
		DefaultHttpClient client = null;
		try {
			BasicHttpParams hhtpParams = new BasicHttpParams();
			client = new DefaultHttpClient(hhtpParams);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			String lastKnownHash = app.getSharedPrefs().getString(
					"news_hash39", null);
			StringBuilder requestUrl = new StringBuilder("https://sync");
			requestUrl.append(app.getDomainForApis());
			// The current time as a query value gives every request a distinct URL.
			requestUrl.append("/news?dummy=").append(
					System.currentTimeMillis());
			if (lastKnownHash != null) {
				requestUrl.append(String.format("&%s=%s", "lkh", lastKnownHash));
			}
			HttpGet httpGet;
			httpGet = new HttpGet(requestUrl.toString());
			HttpResponse response;
			response = client.execute(httpGet);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_MODIFIED) {
				// Nothing new here
				return;
			} else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return;
			}
			HttpEntity resEntity = response.getEntity();
			if (resEntity != null) {
				resEntity.writeTo(baos);
			}
			String news = baos.toString(HTTP.UTF_8).trim();
			BufferedReader reader = new BufferedReader(new StringReader(news));
			String currentLine;
			Collection<ContentValues> newsToStore = new HashSet<ContentValues>();
			int linecount = 0;
			String serverListLanguages = null;
			List<String> listLanguages = null;
			long currentTime = System.currentTimeMillis();
			String serverSideHash = null;
			// Blank and '#' lines are skipped; the first line must be the LANGUAGES= list or
			// reading stops. A HASH: line equal to the stored hash stops reading and later skips
			// the whole merge.
			while ((currentLine = reader.readLine()) != null) {
				linecount++;
				if ("".equals(currentLine.trim())) {
					continue;
				}
				if (currentLine.trim().startsWith("#")) {
					continue;
				} else if (linecount == 1 && !currentLine.startsWith("LANGUAGES=")){
					// Reading stops when the first line is not the languages list.
					break;
				}
				// LANGUAGES= list
				else if (currentLine.startsWith("LANGUAGES=")) {
					serverListLanguages = currentLine.substring(
							"LANGUAGES=".length()).trim();
					listLanguages = Arrays.asList(serverListLanguages
							.split(","));
					continue;
				} else if (currentLine.startsWith("HASH:")){
					serverSideHash = currentLine.substring("HASH:".length());
					if (serverSideHash!= null && serverSideHash.equals(lastKnownHash)){
						break;
					}
					continue;
				}
				try {
					// The limit of -1 keeps trailing empty fields, so a line ending in empty texts
					// still yields every index; an empty field becomes SQL NULL.
					String[] args = currentLine.trim().split("\u0B06",-1);
					ContentValues cv = new ContentValues();
					cv.put("_timestamp", Long.parseLong(args[0]));
					putLongOrNull(cv, "validity_start_ts", args[1]);
					putLongOrNull(cv, "validity_end_ts", args[2]);
					putIfNotEmpty(cv, "kind", args[3]);
					putStringOrNull(cv, "custom_extra", args[4]);
					putStringOrNull(cv, "conf_req", args[5]);
					putStringOrNull(cv, "overlayid_match", args[6]);
					putStringOrNull(cv, "overlayid_unmatch", args[7]);
					putStringOrNull(cv, "mccmnc_match", args[8]);
					putStringOrNull(cv, "mccmnc_unmatch", args[9]);
					// An empty roaming flag stores NULL, which queryNews treats as matching either
					// roaming state.
					if (args[10] != null && args[10].length() != 0) {
						boolean b = Boolean.parseBoolean(args[10]);
						putIntOrNull(cv, "roaming", b ? "1" : "0");
					} else {
						putIntOrNull(cv, "roaming", null);
					}
					putStringOrNull(cv, "homemccmnc_match", args[11]);
					putStringOrNull(cv, "homemccmnc_unmatch", args[12]);
					if (args[13] != null && args[13].length() != 0) {
						boolean b = Boolean.parseBoolean(args[13]);
						putIntOrNull(cv, "must_have_seen_lte", b ? "1" : "0");
					} else {
						putIntOrNull(cv, "must_have_seen_lte", null);
					}
					putStringOrNull(cv, "icon", args[14]);
					putStringOrNull(cv, "background_st", args[15]);
					putStringOrNull(cv, "background_news", args[16]);
					putDoubleOrNull(cv, "latitude", args[17]);
					putDoubleOrNull(cv, "longitude", args[18]);
					// Kept aside and parsed after the texts as four comma-separated numbers in NW
					// latitude, NW longitude, SE latitude, SE longitude order.
					String boundingBox = args[19];
					putStringOrNull(cv, "cta_intentDefinition", args[20]);
					putIntOrNull(cv, "max_displays", args[21]);
					putIntOrNull(cv, "max_touches", args[22]);
					putIntOrNull(cv, "max_cta_actions", args[23]);
					putIntOrNull(cv, "min_launches", args[24]);
					putIntOrNull(cv, "max_launches", args[25]);
					putIntOrNull(cv, "min_v3launches", args[26]);
					putIntOrNull(cv, "max_v3launches", args[27]);
					putLongOrNull(cv, "min_since_last_displayed", args[28]);
					putLongOrNull(cv, "min_since_last_touched", args[29]);
					putLongOrNull(cv, "min_since_last_cta_touched", args[30]);
					String currentLang = Locale.getDefault().getLanguage();
					// Fields from 31 onward come in groups of three (title, text, CTA text) per
					// language in LANGUAGES order. With LANGUAGES=en,fr on a French device, 31 to
					// 33 fill the English columns and 34 to 36 the other-language columns; on a
					// German device 34 to 36 are skipped.
					int argNumber = 31;
					for (String aLang : listLanguages) {
						if ("en".equals(aLang)) {
							putStringOrNull(cv, "title_en", args[argNumber++]);
							putStringOrNull(cv, "text_en", args[argNumber++]);
							putStringOrNull(cv, "cta_text_en", args[argNumber++]);
						} else if (aLang.equals(currentLang)) {
							putStringOrNull(cv, "title_other", args[argNumber++]);
							putStringOrNull(cv, "text_other", args[argNumber++]);
							putStringOrNull(cv, "cta_text_other", args[argNumber++]);
							putStringOrNull(cv, "language_other", aLang);
						} else {
							argNumber += 3;
						}
					}
					if (boundingBox != null && !"".equals(boundingBox)) {
						String[] bb = boundingBox.split(",");
						putDoubleOrNull(cv, "bounding_box_nw_lat", bb[0]);
						putDoubleOrNull(cv, "bounding_box_nw_long", bb[1]);
						putDoubleOrNull(cv, "bounding_box_se_lat", bb[2]);
						putDoubleOrNull(cv, "bounding_box_se_long", bb[3]);
					}
					// Any exception while reading fields, such as a short line or a bad number,
					// drops the line before it is added.
					newsToStore.add(cv);
				} catch (Exception e) {
					// Malformed lines are skipped
				}

			}
			// A matching hash means the stored data is current, so only a log entry is written.
			if (serverSideHash!= null && serverSideHash.equals(lastKnownHash)){
				AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", lastKnownHash);
			} else {
				synchronized (lock) {
					SQLiteDatabase db = this.getWritableDatabase();
					try {
						db.beginTransaction();
						int count = 0;
						if (newsToStore.size() > 0) {
							for (ContentValues nts : newsToStore) {
								count++;
								int nInserts = 0;
								try {
									// Updating first keeps the counters and last-action times of
									// an existing item, since the feed never carries those
									// columns.
									nInserts = db.update(
											"News",
											nts,
											String.format("%s=%s ",
													"_timestamp",
													nts.getAsString("_timestamp")),
											new String[0]);
								} catch (Throwable underlyingException) {
								}
								// A new item starts with all counters and last-action times at 0,
								// so its caps and gaps start from zero.
								if (nInserts == 0) {
									try {
										nts.put("num_displays", 0);
										nts.put("num_touches", 0);
										nts.put("num_cta_touches", 0);
										nts.put("lastDisplayed", 0);
										nts.put("lastTouched", 0);
										nts.put("lastCTATouched", 0);
										db.insertOrThrow("News", "NULLHACK",
												nts);
									} catch (Throwable ohshitagain) {
										AppLogger.getInstance()
												.writeThrowable(this,
														ohshitagain);
									}
								}
							}
						}
						// Expired rows are removed using the time taken before parsing, even if
						// the feed no longer lists them.
						db.delete("News",
								String.format(Locale.ENGLISH, " %s<%d", "validity_end_ts",
										currentTime), null);
						db.setTransactionSuccessful();
						app.getSharedPrefs()
								.edit()
								.putString("rns.LANGUAGES_ON_SERVER",
										serverListLanguages).commit();
					} finally {
						db.endTransaction();
						db.close();
					}
				}
				// We store the hash. 
				if (serverSideHash!= null){
					app.getSharedPrefs().edit().putString("news_hash39", serverSideHash).commit();
				}
				AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", lastKnownHash);
			}
		} catch (Throwable e) {
			// Sync failures are ignored
		} finally {
			if (client != null) {
				try {
					client.getConnectionManager().shutdown();
				} catch (Throwable iggy) {
				}
			}
			this.onSyncFinished();
		}
	}

	/**
	 * Unlike the others, an empty value leaves the column out entirely, so an update keeps the
	 * stored kind.
	 */
	private void putIfNotEmpty(ContentValues cv, String name, String value) {
		if (value != null && !"".equals(value)) {
			cv.put(name, value);
		}
	}

	private void putStringOrNull(ContentValues cv, String name, String value) {
		if (value != null && !"".equals(value)) {
			cv.put(name, value);
		} else {
			cv.putNull(name);
		}
	}

	/**
	 * An empty value stores NULL, but an unparseable one leaves the column out, so an update keeps
	 * the old value.
	 */
	private void putDoubleOrNull(ContentValues cv, String name, String value) {
		if (value != null && !"".equals(value)) {
			try {
				cv.put(name, Double.parseDouble(value));
			} catch (NumberFormatException e) {

			}
		} else {
			cv.putNull(name);
		}
	}

	/**
	 * Same rule as putDoubleOrNull, parsing as int: "" stores NULL, "abc" sets nothing.
	 */
	private void putIntOrNull(ContentValues cv, String name, String value) {
		if (value != null && !"".equals(value)) {
			try {
				cv.put(name, Integer.parseInt(value));
			} catch (NumberFormatException e) {

			}
		} else {
			cv.putNull(name);
		}
	}

	/**
	 * Same rule, parsing as long; used for timestamps and millisecond gaps.
	 */
	private void putLongOrNull(ContentValues cv, String name, String value) {
		if (value != null && !"".equals(value)) {
			try {
				cv.put(name, Long.parseLong(value));
			} catch (NumberFormatException e) {

			}
		} else {
			cv.putNull(name);
		}
	}

}
