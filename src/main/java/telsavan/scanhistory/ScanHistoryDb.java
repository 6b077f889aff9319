/*
 * Keeps a SQLite history of scan sessions, one row per ScanRecord with start and end times, start
 * and end reasons, venue and place-type values, and per-technology counts. insertRecord writes
 * rows, and queryRecords and getRecordsSince read them back newest first. deleteOlderThan prunes
 * by start time, and getSummary aggregates background-triggered sessions into a MessageSummary.
 * Every method holds a class-wide lock and closes the database before returning.
 */
package telsavan.scanhistory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.brilevex.common.CollectTrigger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import telsavan.log.AppLogger;

public class ScanHistoryDb extends SQLiteOpenHelper {

	/**
	 * Identity column map, so queryRecords, which passes no column list, selects every column
	 * listed here.
	 */
	final private static HashMap<String, String> projectionMap;


	private final static Object lock = new Object();

	static {
		projectionMap = new HashMap<String, String>();
		projectionMap.put("_id", "_id");
		projectionMap.put("start", "start");
		projectionMap.put("end", "end");
		projectionMap.put("caption", "caption");
		projectionMap.put("reason_start", "reason_start");
        projectionMap.put("reason_end", "reason_end");
        projectionMap.put("fsq_venue_start", "fsq_venue_start");
        projectionMap.put("fsq_venue_end", "fsq_venue_end");
        projectionMap.put("placetype_mask_start", "placetype_mask_start");
        projectionMap.put("placetype_mask_end", "placetype_mask_end");

		projectionMap.put("count_gsm", "count_gsm");
		projectionMap.put("count_cdma", "count_cdma");
		projectionMap.put("count_wifi", "count_wifi");
		projectionMap.put("count_lte", "count_lte");
        projectionMap.put("count_wimax", "count_wimax");

	}

	public ScanHistoryDb(Context context) {
		// Schema version 2. onUpgrade drops the table, so any version change loses stored history.
		super(context, "ScanHistory.db", null, 2);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + "ScanHistory"
				+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "start INTEGER,"
                + "end INTEGER,"
                + "caption TEXT,"
                + "reason_start TEXT,"
                + "reason_end TEXT,"
                + "fsq_venue_start TEXT,"
                + "fsq_venue_end TEXT,"
                + "placetype_mask_start INTEGER,"
                + "placetype_mask_end INTEGER,"
				+ "count_gsm INTEGER,"
				+ "count_cdma INTEGER,"
				+ "count_wifi INTEGER,"
				+ "count_lte INTEGER,"
				+ "count_wimax INTEGER"
				+ ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + "ScanHistory");
		onCreate(db);
	}


    /**
     * Builds totals for rows whose reason_start equals CollectTrigger.BACKGROUND, using two
     * aggregate queries. Errors are logged and the partly filled summary is still returned.
     */
    public MessageSummary getSummary() {
        synchronized (lock) {

            MessageSummary ret = new MessageSummary();
            SQLiteDatabase db = getReadableDatabase();
            Cursor cur = null;
            try {
                // Aggregates without GROUP BY return exactly one row. duration_s sums end minus
                // start in milliseconds and divides once, so sessions of 90000 and 30500 ms give
                // 120500/1000 = 120 seconds. With no matching rows every aggregate is NULL.
                final String query = String.format(
                        "SELECT SUM(%s) gsm,SUM(%s) cdma,SUM(%s) wimax ,SUM(%s) lte,sum(%s) wifi,SUM(%s-%s)/1000 duration_s,max(%s),max(%s) FROM %s WHERE %s='%s'",
                        "count_gsm",
                        "count_cdma",
                        "count_wimax",
                        "count_lte",
                        "count_wifi",
                        "end",
                        "start",
                        "start",
                        "end",
                        "ScanHistory",
                        "reason_start",
                        CollectTrigger.BACKGROUND
                );
                cur = db.rawQuery(
                        query
                        , new String[0]);

                if (cur.moveToFirst()) {
                    do {

                        ret.countGsm = cur.getInt(0);
                        ret.countCdma = cur.getInt(1);
                        ret.countWimax = cur.getInt(2);
                        ret.countLte = cur.getInt(3);

                        ret.countWifi = cur.getInt(4);

                        ret.duration = cur.getInt(5);
                        ret.maxStart = cur.getLong(6);
                        ret.maxEnd = cur.getLong(7);

                    } while (cur.moveToNext());
                }
                // The first cursor is closed before the variable is reused, since the finally
                // block closes only the last one.
                cur.close();
                // Gets the count, earliest start and latest end over the same background rows,
                // with the trigger bound as an argument.
                cur = db.rawQuery("SELECT COUNT(*), MIN(start), MAX(end) FROM ScanHistory WHERE reason_start = ?",
                        new String[] { String.valueOf(CollectTrigger.BACKGROUND) });
                if (cur.moveToFirst()) {
                    ret.count = cur.getInt(0);
                    ret.start = cur.getLong(1);
                    ret.end = cur.getLong(2);
                    // Report and update times are taken from the latest end and latest start of
                    // the first query.
                    ret.reportTime = ret.maxEnd;
                    ret.updateTime = ret.maxStart;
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


	/**
	 * Returns the row id from SQLiteDatabase.insert, or -1 on failure. Exceptions are not caught
	 * here and propagate after the database is closed.
	 */
	public long insertRecord(ScanRecord r) {
		synchronized (lock) {

			long retVal = 0;
			ContentValues vals = new ContentValues();
			vals.put("caption", r.caption);


            vals.put("start", r.start);
			vals.put("end", r.end);
            vals.put("reason_start", r.reasonStart);
            vals.put("reason_end", r.reasonEnd);
			vals.put("end", r.end);

			vals.put("count_gsm", r.countGsm);
			vals.put("count_cdma", r.countCdma);
			vals.put("count_lte", r.countLte);
			vals.put("count_wimax", r.countWimax);
			vals.put("count_wifi", r.countWifi);

            vals.put("fsq_venue_start", r.fsqVenueStart);
            vals.put("fsq_venue_end", r.fsqVenueEnd);
            vals.put("placetype_mask_start", r.placetypeMaskStart);
            vals.put("placetype_mask_end", r.placetypeMaskEnd);
			SQLiteDatabase db = getWritableDatabase();
			try {
				retVal = db.insert("ScanHistory", null, vals);

			} finally {
				try {
					db.close();
				} catch (Throwable t) {

				}
			}

			return retVal;
		}
	}

	/**
	 * Removes every row whose start is at or before dt, inclusive, and returns how many were
	 * deleted.
	 */
	public int deleteOlderThan(long dt) {
		synchronized (lock) {
			int ret = 0;
			SQLiteDatabase db = getWritableDatabase();
			try {

				ret = db.delete("ScanHistory",
						"start" + "<=" + dt,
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

    /**
     * Always restricted to background-triggered records.
     */
    public List<ScanRecord> getRecordsSince(long since) {
        return queryRecords(since, true);
    }

    /**
     * Returns all matching rows newest first by _id, with no limit. With background true and since
     * 5000 the clause is reason_start = 'X' AND start >= 5000, where X is
     * CollectTrigger.BACKGROUND. With background false only the start bound applies.
     */
    public List<ScanRecord> queryRecords(long since, boolean background) {
        synchronized (lock) {

            final SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("ScanHistory");
            builder.setProjectionMap(projectionMap);

            String condition = "";
            if (background) {
                condition = "reason_start" + " = '" + CollectTrigger.BACKGROUND + "' AND ";
            }

            condition += "start" + " >= " + since;
            SQLiteDatabase db = getReadableDatabase();
            Cursor c = null;
            try {

                c = builder.query(db, null, condition, null, null, null,
                        "_id DESC", null);

                List<ScanRecord> ret = new ArrayList<ScanRecord>(5);

                if (c.moveToFirst()) {
                    do {

                        // The argument order differs from the column order, with count_wifi ahead
                        // of the other counts, and it must match ScanRecord's constructor.
                        ScanRecord st = new ScanRecord(
                                c.getString(c
                                        .getColumnIndex("caption")),
                                c.getLong(c.getColumnIndex("start")),
                                c.getLong(c.getColumnIndex("end")),
                                c.getString(c
                                        .getColumnIndex("reason_start")),
                                c.getString(c
                                        .getColumnIndex("reason_end")),
                                c.getInt(c.getColumnIndex("count_wifi")),
                                c.getInt(c.getColumnIndex("count_gsm")),
                                c.getInt(c.getColumnIndex("count_cdma")),
                                c.getInt(c.getColumnIndex("count_lte")),
                                c.getInt(c.getColumnIndex("count_wimax")),
                                c.getString(c
                                        .getColumnIndex("fsq_venue_start")),
                                c.getString(c
                                        .getColumnIndex("fsq_venue_end")),
                                c.getInt(c
                                        .getColumnIndex("placetype_mask_start")),
                                c.getInt(c
                                        .getColumnIndex("placetype_mask_end"))

                        );


                        ret.add(st);
                    } while (c.moveToNext());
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


}
