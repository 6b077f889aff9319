/*
 * Keeps a history of call records in the DC_History table of its own database file. insertCall
 * adds a row, updatePosition later fills in location fields for a row picked by _id, deleteBefore
 * prunes rows by their time column and loadCalls reads the newest rows back as CallInfo objects.
 * All four methods synchronize on one static lock and close the database before returning.
 * Upgrading from below version 11 adds the sc_n column in place.
 */
package telsavan.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.brilevex.common.BrilevexApplication;
import com.brilevex.droppedcalls.CallInfo;
import com.brilevex.droppedcalls.DisconnectCauses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import telsavan.log.AppLogger;

public class DroppedCallDatabase extends SQLiteOpenHelper {
    private static final String DB_CREATE = "CREATE TABLE "
        + "DC_History"
        + " ("
        + "_id"
        + " INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "time"
        + " INTEGER,"
        + "cs"
        + " TEXT,"
        + "c"
        + " INTEGER,"
        + "la"
        + " REAL,"
        + "long"
        + " REAL,"
        + "accuracy"
        + " REAL,"
        + "position_ts"
        + " REAL,"
        + "provider"
        + " TEXT,"
        + "sc"
        + " INTEGER,"
        + "sc_n"
        + " INTEGER"
        + ");";

    /**
     * Shared by all instances, so inserts, updates, deletes and loads across the process never
     * overlap.
     */
    private static final Object lock = new Object();

    private static HashMap<String, String> projectionMap;

    static {
        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("time", "time");
        projectionMap.put("cs", "cs");
        projectionMap.put("c", "c");
        projectionMap.put("la", "la");
        projectionMap.put("long", "long");
        projectionMap.put("accuracy", "accuracy");
        projectionMap.put("position_ts", "position_ts");
        projectionMap.put("provider", "provider");
        projectionMap.put("sc", "sc");
        projectionMap.put("sc_n", "sc_n");
    }

    public DroppedCallDatabase(Context context) {
        // The version 11 here must match the threshold onUpgrade checks when it adds sc_n.
        super(context, "DroppedCallHistory.db", null, 11);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Crossing into version 11 from an older schema only adds sc_n, so existing rows keep
        // their data and have NULL in the new column.
        if (oldVersion < 11 && newVersion >= 11) {
            db.execSQL(String.format("ALTER TABLE %s ADD COLUMN %s INTEGER;", "DC_History", "sc_n"));
        } else {
            onCreate(db);
        }
    }

    /**
     * Returns the new row's _id, or -1 when the insert fails or throws.
     */
    public long insertCall(CallInfo call) {
        synchronized (lock) {
            ContentValues values = new ContentValues();
            // The time column stores getDuration() times 1,000,000, so a duration of 3 is saved as
            // 3,000,000; deleteBefore compares its argument against this stored value.
            values.put("time", Long.valueOf(call.getDuration() * 1000000L));
            values.put("c", Integer.valueOf(call.getCauseCode()));
            values.put("cs", call.getNumber());
            // A NaN coordinate or a level of -1 leaves its column out, so it is stored as NULL;
            // loadCalls turns NULL coordinates back into NaN.
            if (!Double.isNaN(call.latitude)) {
                values.put("la", Double.valueOf(call.latitude));
            }
            if (!Double.isNaN(call.longitude)) {
                values.put("long", Double.valueOf(call.longitude));
            }
            if (call.rssiLevel != -1) {
                values.put("sc", Integer.valueOf(call.rssiLevel));
            }
            if (call.linkQuality != -1) {
                values.put("sc_n", Integer.valueOf(call.linkQuality));
            }

            SQLiteDatabase db = this.getWritableDatabase();
            try {
                // SQLiteDatabase.insert returns -1 on failure instead of throwing, so both failure
                // paths give the same result.
                return db.insert("DC_History", null, values);
            } catch (Throwable t) {
                AppLogger.getInstance().writeThrowable(this, t);
                return -1;
            } finally {
                try {
                    db.close();
                } catch (Throwable t) {}
            }
        }
    }

    /**
     * Deletes rows whose time is less than or equal to timestamp and returns how many were
     * removed; unlike the other methods it has no catch, so database errors reach the caller.
     */
    public int deleteBefore(long timestamp) {
        synchronized (lock) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                return db.delete("DC_History", "time" + "<=" + timestamp, null);
            } finally {
                try {
                    db.close();
                } catch (Throwable t) {}
            }
        }
    }

    /**
     * The first parameter is compared with _id, not with time, so callers pass a row id such as
     * the one insertCall returns or the one loadCalls puts into CallInfo.timestamp; an unknown id
     * updates nothing.
     */
    public void updatePosition(long timestamp, double latitude, double longitude, double accuracy, long time, String provider) {
        synchronized (lock) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                ContentValues values = new ContentValues();
                values.put("la", Double.valueOf(latitude));
                values.put("long", Double.valueOf(longitude));
                values.put("position_ts", Long.valueOf(time));
                values.put("provider", provider);
                db.update("DC_History", values, "_id" + "=" + timestamp, null);
            } catch (Throwable t) {
                AppLogger.getInstance().writeThrowable(this, t);
            } finally {
                try {
                    db.close();
                } catch (Throwable t) {}
            }
        }
    }

    /**
     * Reads up to howMany rows, newest _id first, and skips rows whose cs value DisconnectCauses
     * reports as known, so the list can be shorter than howMany; appCore is not read.
     */
    public List<CallInfo> loadCalls(BrilevexApplication appCore, final int howMany) {
        synchronized (lock) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables("DC_History");
            qb.setProjectionMap(projectionMap);

            SQLiteDatabase db = this.getWritableDatabase();
            Cursor c = null;
            try {
                // Only these seven columns are fetched, so c, accuracy, sc and sc_n are never read
                // back.
                c = qb.query(db, new String[]{"_id", "cs", "time", "la", "long", "provider", "position_ts"},
                    null, null, null, null, "_id" + " DESC", String.valueOf(howMany));
                ArrayList<CallInfo> callList = new ArrayList<CallInfo>(5);
                if (c.moveToFirst()) {
                    do {
                        // Ignore "known" tags.
                        if (!DisconnectCauses.getInstance().isKnownCause(c.getString(c.getColumnIndex("cs")))) {
                            CallInfo i = new CallInfo(true, -1, -1,
                                c.getString(c.getColumnIndex("cs")),
                                Integer.valueOf(-1),
                                c.getLong(c.getColumnIndex("time")), null);
                            // The row id goes into timestamp so it can be handed back to
                            // updatePosition.
                            i.timestamp = c.getLong(c.getColumnIndex("_id"));
                            // Reading NULL as NaN matches how insertCall skips NaN coordinates, so
                            // a missing position survives a save and load.
                            i.latitude = c.isNull(c.getColumnIndex("la")) ? Double.NaN : c.getDouble(c.getColumnIndex("la"));
                            i.longitude = c.isNull(c.getColumnIndex("long")) ? Double.NaN : c.getDouble(c.getColumnIndex("long"));
                            callList.add(i);
                        }
                    } while (c.moveToNext());
                }
                return callList;
            } finally {
                try {
                    c.close();
                } catch (Throwable t) {}
                try {
                    db.close();
                } catch (Throwable t) {}
            }
        }
    }

}
