/*
 * Stores consolidated speed test results in a single SQLite table and reads them back.
 * insertResult flattens a ConsolidatedSpeedTestData into one row and joins its web navigation
 * items into one text column. getRecent rebuilds objects from the newest rows and splits that
 * column again. deleteOlderThan and countRecords prune and count rows. Every public method holds
 * the class-wide lock, opens the database and closes it before returning, so no connection is kept
 * between calls.
 */
package telsavan.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import telsavan.log.AppLogger;
import telsavan.model2.ConsolidatedSpeedTestData;
import telsavan.model2.WebNavigationItem;

public class SpeedTestHistoryDb extends SQLiteOpenHelper {

	/**
	 * Maps each column name to itself. getRecent passes no column list, so SQLiteQueryBuilder
	 * selects every column in this map.
	 */
	final private static HashMap<String, String> projectionMap;

	/**
	 * Static, so it serialises calls across all instances. Each method closes the database when
	 * done, and the lock keeps one call from closing it while another call in this class is still
	 * using it.
	 */
	private final static Object lock = new Object();

	static {
		projectionMap = new HashMap<String, String>();
		projectionMap.put("_id", "_id");
		projectionMap.put("accuracy", "accuracy");
		projectionMap.put("country", "country");
		projectionMap.put("locality", "locality");
        projectionMap.put("postal_code", "postal_code");
		projectionMap.put("constituent", "constituent");
		projectionMap.put("venue_id", "venue_id");
		projectionMap.put("venue_name", "venue_name");
		projectionMap.put("home_mccmnc", "home_mccmnc");
		projectionMap.put("latitude", "latitude");
		projectionMap.put("longitude", "longitude");
		projectionMap.put("nn", "nn");
		projectionMap.put("nt", "nt");
		projectionMap.put("nst", "nst");
		projectionMap.put("run_id", "run_id");
		projectionMap.put("ts", "ts");
		projectionMap.put("value_down", "value_down");
		projectionMap.put("value_up", "value_up");
		projectionMap.put("value_ping", "value_ping");
        projectionMap.put("value_webnav", "value_webnav");
	}

	public SpeedTestHistoryDb(Context context) {
		// Database file name and schema version 6. Raising the version makes the framework call
		// onUpgrade on existing installs.
		super(context, "SpeedtestHistory.db", null, 6);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + "SpeedTestHistory"
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "accuracy FLOAT,"
				+ "country TEXT,"
				+ "locality TEXT,"
                + "postal_code TEXT,"
				+ "constituent TEXT,"
                + "venue_name TEXT,"
				+ "venue_id TEXT,"
				+ "home_mccmnc TEXT,"
				+ "latitude FLOAT,"
				+ "longitude FLOAT,"
				+ "nn TEXT,"
				+ "nt INTEGER,"
				+ "nst INTEGER,"
				+ "run_id INTEGER,"
				+ "ts INTEGER,"
				+ "value_down FLOAT,"
				+ "value_up FLOAT,"
				+ "value_ping FLOAT,"
                + "value_webnav TEXT"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		// Versions 2 and below are rebuilt from scratch, which discards stored history. Later
		// versions are migrated in place by adding columns.
		if ( oldVer <= 2) {
			db.execSQL("DROP TABLE IF EXISTS " + "SpeedTestHistory");
			onCreate(db);
		} else {
            // Each step applies to every older version, so upgrading from 4 runs both ALTERs and
            // upgrading from 5 runs only the value_webnav one. Any failure, such as the column
            // already existing, is ignored and the upgrade continues.
            if (oldVer < 5) {
                try {
                    db.execSQL("ALTER TABLE " + "SpeedTestHistory"  + " ADD COLUMN postal_code TEXT;");
                } catch (Throwable ugh) {
                }
            }
            if (oldVer < 6) {
                try {
                    db.execSQL("ALTER TABLE " + "SpeedTestHistory"  + " ADD COLUMN value_webnav TEXT;");
                } catch (Throwable ugh) {
                }
            }
		}
	}


	/**
	 * Returns the new row id from SQLiteDatabase.insert, which gives -1 when the insert fails. If
	 * the insert throws instead, the error is logged and 0 is returned.
	 */
	public long insertResult(final ConsolidatedSpeedTestData consolidated) {
		synchronized (lock) {
			long retVal = 0;
			ContentValues vals = new ContentValues();
			vals.put("accuracy", consolidated.accuracyAverage);

			// Nullable address and venue fields are put only when set, so their columns stay NULL
			// otherwise.
			if (consolidated.addressCountry != null) {
				vals.put("country", consolidated.addressCountry);
			}
			if (consolidated.addressLocality != null) {
				vals.put("locality", consolidated.addressLocality);
			}
            if (consolidated.addressPostalCode != null) {
                vals.put("postal_code", consolidated.addressPostalCode);
            }

			vals.put("constituent", consolidated.constituent);
            if (consolidated.venueName != null) {
                vals.put("venue_name", consolidated.venueName);
            }
            if (consolidated.venueId != null) {
                vals.put("venue_id", consolidated.venueId);
            }

            vals.put("home_mccmnc", consolidated.homeMccmnc);

			vals.put("latitude", consolidated.latitudeAverage);
			vals.put("longitude", consolidated.longitudeAverage);
			vals.put("nn", consolidated.networkName);
			vals.put("nt", consolidated.networkType);
			vals.put("nst", consolidated.networkSubtype);
			vals.put("run_id", consolidated.runId);
			vals.put("ts", consolidated.timestamp);
			vals.put("value_down",
					consolidated.valueDown);
			vals.put("value_up",
					consolidated.valueUp);
			vals.put("value_ping",
					consolidated.valuePing);

            if (consolidated.webNavItems != null && !consolidated.webNavItems.isEmpty()) {
                StringBuilder str = new StringBuilder();
                for (WebNavigationItem wi : consolidated.webNavItems) {
                    str.append(wi.serialize()).append("\u0A05");
                }
                vals.put("value_webnav", str.toString());
            }

			SQLiteDatabase db = getWritableDatabase();
			try {
				retVal = db.insert("SpeedTestHistory", null, vals);

			} catch (Throwable t) {
                AppLogger.getInstance().writeThrowable(this, t);
            } finally {
				// Close errors are ignored so the row id is still returned.
				try {
					db.close();
				} catch (Throwable t) {

				}
			}


			return retVal;
		}
	}

	/**
	 * Deletes every row whose ts is at or before dt, inclusive, and returns how many were removed.
	 * dt is concatenated into the clause, so 1000 gives "ts<=1000".
	 */
	public int deleteOlderThan(long dt) {
		synchronized (lock) {
			int ret = 0;
			SQLiteDatabase db = getWritableDatabase();
			try {

				ret = db.delete("SpeedTestHistory",
						"ts" + "<=" + dt,
						null);
			} finally {
				try {
					db.close();
				} catch (Throwable t) {

				}
			}

			return ret;
		}
	}

	public List<ConsolidatedSpeedTestData> getRecent(
			int rows) {
		synchronized (lock) {

			final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables("SpeedTestHistory");
			builder.setProjectionMap(projectionMap);
			SQLiteDatabase db = getWritableDatabase();
			Cursor c = null;
			try {
				// Orders newest inserted rows first by _id and caps the result at rows, so passing
				// 10 yields LIMIT 10.
				c = builder.query(db, null, null, null, null, null,
						"_id" + " DESC", String.valueOf(rows));

				List<ConsolidatedSpeedTestData> ret = new ArrayList<ConsolidatedSpeedTestData>(
						5);

				if (c.moveToFirst()) {
					do {

						ConsolidatedSpeedTestData st = new ConsolidatedSpeedTestData();
						// These device fields come from the phone running the query, not from the
						// stored row.
						st.deviceModel = Build.DEVICE;
						st.phoneModel = Build.MODEL;
						st.phoneManufacture = Build.MANUFACTURER;
						st.accuracyAverage = c.getInt(c
								.getColumnIndex("accuracy"));

						st.addressCountry = c.getString(c
								.getColumnIndex("country"));
						st.addressLocality = c.getString(c
								.getColumnIndex("locality"));
                        st.addressPostalCode = c.getString(c
                                .getColumnIndex("postal_code"));
						st.constituent = c.getString(c
								.getColumnIndex("constituent"));
                        st.venueName = c.getString(c
                                .getColumnIndex("venue_name"));
                        st.venueId = c.getString(c
                                .getColumnIndex("venue_id"));
						st.homeMccmnc = c.getString(c
								.getColumnIndex("home_mccmnc"));

						st.latitudeAverage = c.getDouble(c
								.getColumnIndex("latitude"));
						st.longitudeAverage = c.getDouble(c
								.getColumnIndex("longitude"));
						st.networkName = c.getString(c.getColumnIndex("nn"));
						st.networkSubtype = c.getInt(c.getColumnIndex("nst"));
						st.networkType = c.getInt(c.getColumnIndex("nt"));
						st.runId = c.getLong(c.getColumnIndex("run_id"));
						st.timestamp = c.getLong(c.getColumnIndex("ts"));

						st.valueDown = c.getFloat(c
								.getColumnIndex("value_down"));
						st.valueUp = c.getFloat(c
								.getColumnIndex("value_up"));
						st.valuePing = c.getFloat(c
								.getColumnIndex("value_ping"));

                        String strWebNavValue = c.getString(c.getColumnIndex("value_webnav"));
                        if (strWebNavValue != null) {
                            String[] strWebNavParts = strWebNavValue.split("\u0A05");
                            if (strWebNavParts.length > 0) {
                                st.webNavItems = new ArrayList<WebNavigationItem>();
                                for (String part : strWebNavParts) {
                                    WebNavigationItem wi = WebNavigationItem.parse(part);
                                    st.webNavItems.add(wi);
                                }
                            }
                        }

						ret.add(st);
					} while (c.moveToNext());
				}

				for (ConsolidatedSpeedTestData v : ret) {

				}

				return ret;
			} finally {
				try {
					c.close();
				} catch (Throwable t) {

				}
				try {
					db.close();
				} catch (Throwable t) {

				}
			}

		}
	}
	
	/**
	 * Counts all rows, or with webnav true only rows whose value_webnav is set, giving "SELECT
	 * COUNT(*) FROM SpeedTestHistory WHERE value_webnav IS NOT NULL". COUNT(*) returns one row, so
	 * the loop reads a single value. On any error it logs and returns 0.
	 */
	public int countRecords(boolean webnav) {
		synchronized (lock) {
			
			int ret = 0;
			
			SQLiteDatabase db = getWritableDatabase();
			
			Cursor cur = null;
			try {
				final String query = String.format(
						"SELECT COUNT(*) FROM %s %s",
                        "SpeedTestHistory",
                        webnav ?
                                String.format("WHERE %s IS NOT NULL", "value_webnav")
                                : "");
				cur = db.rawQuery(
						query
						, new String[0]);

				if (cur.moveToFirst()) {
					do {
						
                        ret = cur.getInt(0);
						
					} while (cur.moveToNext());
				}
				
			} catch (Throwable t) {
                AppLogger.getInstance().writeThrowable(this, t);
            } finally {
				try {
					cur.close();
				} catch (Throwable t1) {

				}
				try {
					db.close();
				} catch (Throwable t1) {

				}
			}
			
			return ret;
			
		}
	}

}
