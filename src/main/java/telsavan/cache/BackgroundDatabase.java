/*
 * Caches background photo records in one SQLite table, each row tagged with a key built from an
 * Address's locality, country and postal code. savePhotos writes rows while holding a static lock,
 * and savePhoto simply delegates to it. The query methods and countPhotos take no lock: each opens
 * a readable database, runs its query, turns rows into FlickrPhoto objects and closes both cursor
 * and database in a finally block. Because picture_url is UNIQUE ON CONFLICT REPLACE, saving a
 * known URL again replaces the old row. Any schema version change drops the table, so cached rows
 * are lost.
 */
package telsavan.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.location.Address;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import telsavan.log.AppLogger;
import telsavan.model.FlickrPhoto;

/**
 * SQLiteOpenHelper for the background providers databases
 */
public class BackgroundDatabase extends SQLiteOpenHelper {
    // SQL Statement to create a new database.
    private static final String DB_CREATE = "CREATE TABLE "
        + "FlickrPhoto"
        + " ("
        + "_id"
        + " INTEGER PRIMARY KEY AUTOINCREMENT,"
        + "location_key"
        + " TEXT,"
        + "city_name"
        + " TEXT,"
        + "country_name"
        + " TEXT,"
        + "owner_name"
        + " TEXT,"
        + "picture_local"
        + " TEXT,"
        + "picture_url"
        + " TEXT CONSTRAINT uniq UNIQUE ON CONFLICT REPLACE,"
        + "picture_web"
        + " TEXT,"
        + "source"
        + " TEXT,"
        + "timestamp"
        + " INTEGER,"
        + "latitude"
        + " FLOAT,"
        + "longitude"
        + " FLOAT,"
        + "size"
        + " INTEGER" + ");";

    // the lock object
    private static final Object lock = new Object();
    private static final String[] EMPTY_STRINGS = new String[]{};
    // map of columns in the database
    private static HashMap<String, String> projectionMap;

    static {
        // Maps every FlickrPhoto column to itself; each query method hands it to a
        // SQLiteQueryBuilder through setProjectionMap.
        projectionMap = new HashMap<String, String>();
        projectionMap.put("_id", "_id");
        projectionMap.put("source", "source");
        projectionMap.put("city_name", "city_name");
        projectionMap.put("location_key", "location_key");
        projectionMap.put("country_name", "country_name");
        projectionMap.put("owner_name", "owner_name");
        projectionMap.put("picture_local", "picture_local");
        projectionMap.put("picture_url", "picture_url");
        projectionMap.put("picture_web", "picture_web");
        projectionMap.put("timestamp", "timestamp");
        projectionMap.put("latitude", "latitude");
        projectionMap.put("longitude", "longitude");
        projectionMap.put("size", "size");

    }

    private Context context;

    public BackgroundDatabase(Context context) {
        // Changing the version number 11 makes onUpgrade run on existing installs, which wipes the
        // cache.
        super(context, "st_backgrounds.db", null, 11);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DB_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {
        // Both version numbers are ignored, so every upgrade drops all cached photos and rebuilds
        // the empty table through onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + "FlickrPhoto");
        onCreate(db);
    }

    private String locationKey(Address address) {
        // String.format prints a null part as "null", so an Address without a postal code still
        // yields a key, for example "Lyon|France|null"; saves and lookups match only when all
        // three parts produce the identical string.
        return String.format("%s|%s|%s", address.getLocality(), address.getCountryName(), address.getPostalCode());
    }

    /**
     * Returns up to limit photos with source gp or yw, nearest first, across all location keys; a
     * limit of zero or less returns an immutable empty list without opening the database.
     */
    public List<FlickrPhoto> queryNearest(double lat, double lon, int limit) {
        if (limit <= 0) { return Collections.emptyList(); }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("FlickrPhoto");
        qb.setProjectionMap(projectionMap);

        SQLiteDatabase db = this.getReadableDatabase();
        // If the query throws, c stays null; the NullPointerException from c.close() is swallowed,
        // so db.close() still runs.
        Cursor c = null;
        // The ORDER BY is squared distance in plain degrees, with the coordinates written into the
        // SQL text; for lat 10.0 and lon 20.0, a row at (11, 20) scores 1 and one at (10, 22)
        // scores 4, and the parentheses around each value keep negatives valid, as in
        // latitude-(-3.5).
        try {
            // order by squared distance to the given point
            c = db.query("FlickrPhoto", null, String.format("%s IN ('%s','%s')", "source", "gp", "yw"), null, null, null, String
                .format("((%s-(%s))*(%s-(%s))+(%s-(%s))*(%s-(%s))) ASC", "latitude", lat, "latitude", lat, "longitude", lon, "longitude", lon), String.valueOf(limit));
            List<FlickrPhoto> pics = new ArrayList<FlickrPhoto>();
            if (c.moveToFirst()) {
                do {
                    // The query passes a null column list, so every column is present for
                    // FlickrPhoto.fromCursor to read.
                    FlickrPhoto bkph = FlickrPhoto.fromCursor(c);
                    pics.add(bkph);
                } while (c.moveToNext());
            }
            return pics;
        } finally {
            try {
                c.close();
            } catch (Throwable t) {}
            try {
                db.close();
            } catch (Throwable t) {}
        }
    }

    /**
     * Returns photos with source gp whose key exactly matches the address, nearest to the
     * address's own coordinates first; limit is not checked, so 0 gives no rows and, by SQLite
     * rules, a negative limit means no limit.
     */
    public List<FlickrPhoto> queryByAddress(Address address, int limit) {
        String key = locationKey(address);

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("FlickrPhoto");
        qb.setProjectionMap(projectionMap);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            // Only the location key is bound as an argument; the source value is written straight
            // into the WHERE text.
            c = db.query("FlickrPhoto", null, String.format("%s=? and %s='%s'", "location_key", "source", "gp"), new String[]{key}, null, null, String
                .format("((%s-(%s))*(%s-(%s))+(%s-(%s))*(%s-(%s))) ASC", "latitude", address.getLatitude(), "latitude", address.getLatitude(), "longitude", address.getLongitude(), "longitude", address.getLongitude()), String.valueOf(limit));
            List<FlickrPhoto> pics = new ArrayList<FlickrPhoto>();
            if (c.moveToFirst()) {
                do {
                    FlickrPhoto bkph = FlickrPhoto.fromCursor(c);
                    pics.add(bkph);
                } while (c.moveToNext());
            }
            return pics;
        } finally {
            try {
                c.close();
            } catch (Throwable t) {}
            try {
                db.close();
            } catch (Throwable t) {}
        }
    }

    /**
     * Like queryByAddress, but restricted to source yw and ignoring coordinates.
     */
    public List<FlickrPhoto> queryRandom(Address address, int limit) {
        String key = locationKey(address);

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("FlickrPhoto");
        qb.setProjectionMap(projectionMap);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            // RANDOM() reorders rows on each call, so repeated calls with a limit smaller than the
            // match count can return different subsets.
            c = db.query("FlickrPhoto", null, String.format("%s=? and %s='%s'", "location_key", "source", "yw"), new String[]{key}, null, null, " RANDOM() ", String.valueOf(limit));
            List<FlickrPhoto> pics = new ArrayList<FlickrPhoto>();
            if (c.moveToFirst()) {
                do {
                    FlickrPhoto bkph = FlickrPhoto.fromCursor(c);
                    pics.add(bkph);
                } while (c.moveToNext());
            }
            return pics;
        } finally {
            try {
                c.close();
            } catch (Throwable t) {}
            try {
                db.close();
            } catch (Throwable t) {}
        }
    }

    /**
     * Counts rows for the address key, and also for source when it is not null; a null source
     * counts every source.
     */
    public int countPhotos(Address address, String source) {
        int count = 0;

        String key = locationKey(address);

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            String query = String.format("select count(*) from %s where %s=?", "FlickrPhoto", "location_key");
            String[] args = new String[]{key};
            // The argument array is rebuilt together with the extra placeholder so the number of ?
            // marks and values always match.
            if (source != null) {
                query += String.format(" and %s=?", "source");
                args = new String[]{key, source};
            }
            c = db.rawQuery(query, args);

            // count(*) always yields one row, so a successful query sets count even when it is 0.
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        } catch (Throwable t) {
            AppLogger.getInstance().writeThrowable(this, t);
            // -1 lets callers tell a failed count apart from an empty cache.
            count = -1;
        } finally {
            try {
                c.close();
            } catch (Throwable t) {}
            try {
                db.close();
            } catch (Throwable t) {}
        }

        return count;
    }

    public void savePhoto(FlickrPhoto photo, Address address) {
        // Wraps the single photo in a list so both save paths share one insert loop.
        ArrayList<FlickrPhoto> list = new ArrayList<FlickrPhoto>();
        list.add(photo);
        savePhotos(list, address);
    }

    /**
     * Every photo gets the key, city and country of the one address passed in, not values taken
     * from the photo.
     */
    public void savePhotos(ArrayList<FlickrPhoto> photos, Address address) {
        String key = locationKey(address);

        // The lock is static, so saves from all instances in the process run one at a time; the
        // read methods do not wait for it.
        synchronized (lock) {
            SQLiteDatabase db = this.getWritableDatabase();
            try {
                for (FlickrPhoto photo : photos) {
                    ContentValues values = new ContentValues();
                    values.put("location_key", key);
                    values.put("source", photo.source);
                    // The time is read per row in milliseconds, so rows in one batch can differ by
                    // a few milliseconds.
                    values.put("timestamp", Long.valueOf(System.currentTimeMillis()));
                    values.put("city_name", address.getLocality());
                    values.put("country_name", address.getCountryName());
                    values.put("owner_name", photo.getOwnerName());
                    values.put("picture_local", photo.getLocalPath());
                    // A URL already in the table makes SQLite delete the old row and insert this
                    // one with a new _id, key and timestamp.
                    values.put("picture_url", photo.getImageUrl());
                    values.put("picture_web", photo.getPhotoPageUrl());
                    values.put("latitude", Double.valueOf(photo.latitude));
                    values.put("longitude", Double.valueOf(photo.longitude));
                    values.put("size", Long.valueOf(photo.size));

                    // There is no transaction: if a later photo throws, the rows already inserted
                    // stay and the rest of the list is skipped.
                    db.insert("FlickrPhoto", null, values);
                    AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", key, photo.source, photo.getLocalPath(), photo.getPhotoPageUrl());
                }
            } catch (Throwable t) {
                AppLogger.getInstance().writeThrowable(this, t);
            } finally {
                try {
                    db.close();
                } catch (Throwable t) {}
            }
        }
    }

}
