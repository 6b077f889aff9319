/*
 * Implements SharedPreferences on a SQLite table of name and value string rows, and at startup
 * chooses between the platform's own preference file and this table. get() probes whether the
 * native file accepts a write. It then keeps the native file, copies the database rows into it and
 * deletes the database, or falls back to this class. Reads go through a static cache shared by all
 * instances, filled from every row when an instance is built, with a per-key query on a miss.
 * Writes update the cache at once, persist in a background task and notify listeners, while
 * removals delete on the caller's thread; the static migrate helpers copy fixed key lists through
 * one Editor and one commit.
 */
package telsavan.prefs;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;

import com.brilevex.BaseAsyncTask;
import telsavan.log.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseSharedPreferences implements SharedPreferences {

    /**
     * Per-instance listeners, notified on the caller's thread after each store or remove made
     * through this instance; a HashSet, so registering the same listener twice keeps one copy.
     */
    private final Set<OnSharedPreferenceChangeListener> listeners = new HashSet<OnSharedPreferenceChangeListener>();
    /**
     * Static, so every instance reads and writes the same map keyed by preference name;
     * ConcurrentHashMap rejects null keys, so a null key throws NullPointerException on any get or
     * put.
     */
    private static Map<String, PrefEntry> cache = new ConcurrentHashMap<String, PrefEntry>();
    /**
     * Every read and write against the preferences table runs through this store's
     * runInTransaction.
     */
    private PrefsStore<PrefEntry> entries;
    public Context context;
    /**
     * Built once by get() and returned as is afterwards; it holds either the native preferences or
     * a DatabaseSharedPreferences.
     */
    static private SharedPreferences sharedInstance;

    /**
     * Private, so instances come only from get() and its migration paths; the optional listeners
     * are registered before the cache is loaded.
     */
    private DatabaseSharedPreferences(Context ctx, OnSharedPreferenceChangeListener... lstr) {
        super();
        this.context = ctx;
        listeners.addAll(Arrays.asList(lstr));
        entries = new PrefsStore<PrefEntry>(context) {
            @Override
            public List<PrefEntry> fromCursor(Cursor cursor) {
                // Column indexes are resolved once per cursor rather than once per row.
                final int idIdx = cursor.getColumnIndex("_id");
                final int nameIdx = cursor.getColumnIndex("pref_name");
                final int valueIdx = cursor.getColumnIndex("pref_value");
                List<PrefEntry> items = new ArrayList<PrefEntry>();
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // A NULL pref_value stays null in the entry, which every getter treats as
                        // absent and answers with its default.
                        PrefEntry entry = new PrefEntry(cursor.getString(nameIdx), cursor.isNull(valueIdx) ? null : cursor.getString(valueIdx));
                        // The row id is kept on the entry, but toContentValues does not write it
                        // back, so each insert lets the table assign the id.
                        entry.setId(cursor.getLong(idIdx));
                        items.add(entry);
                    } while (cursor.moveToNext());
                }
                return items;
            }

            @Override
            public ContentValues toContentValues(PrefEntry entity) {
                ContentValues cv = new ContentValues();
                cv.put("pref_name", entity.getName());
                // A null value puts SQL NULL into pref_value, which fromCursor reads back as a
                // null value.
                cv.put("pref_value", entity.getValue());
                return cv;
            }
        };

        // Fills the static cache with every row; names already cached but without a row stay, and
        // a row replaces a cached entry of the same name.
        for (PrefEntry entry : loadAll()) {
            cache.put(entry.getName(), entry);
        }
    }

    /**
     * Synchronized so concurrent first calls build a single instance; once it is set, ctx is
     * ignored and the same object comes back. Writable native file and no database keeps the
     * native file; writable with a database copies the rows across, deletes the database and keeps
     * native; not writable switches to the database store.
     */
    static public synchronized SharedPreferences get(Context ctx) {
        if (sharedInstance == null) {
            sharedInstance = ctx.getSharedPreferences("sensorlyprefs", Context.MODE_PRIVATE);
            boolean nSharedAccessOk, dbPreferencesExists;
            // Write probe: the result of commit() shows whether the native file really took the
            // write, and the key is read back as well. The probe key stays in the native
            // file.
            boolean probeCommitted = sharedInstance.edit().putString("BOGUS_KEY_TO_CHECK_WRITE", ctx.toString()).commit();
            String retval = sharedInstance.getString("BOGUS_KEY_TO_CHECK_WRITE", null);
            // Both checks must pass: a false commit or a read-back that differs from
            // ctx.toString() marks the native file as unusable.
            nSharedAccessOk = probeCommitted && ctx.toString().equals(retval);
            dbPreferencesExists = PrefsStore.databaseExists(ctx);
            if (dbPreferencesExists == false && nSharedAccessOk == true) {
                // Native preferences are writable and there is no database: keep using them
                AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", nSharedAccessOk, dbPreferencesExists);
                // The v1_mig_ok flag, written at the end of migrateLegacy, keeps the legacy copy
                // from running again once it has been committed.
                if (sharedInstance.getBoolean("v1_mig_ok", false) == false) {
                    migrateLegacy(ctx, sharedInstance);
                }
            } else if (nSharedAccessOk == true) {
                // Native preferences are writable: move the database values into them
                DatabaseSharedPreferences dbStore = new DatabaseSharedPreferences(ctx);
                try {
                    migrateAll(dbStore, sharedInstance);
                    // Runs only after migrateAll returns; if either call throws, the catch
                    // switches to the database store even when the copy had already committed.
                    PrefsStore.deleteDatabase(ctx);
                } catch (Throwable d) {
                    // keep working on the database-backed preferences
                    sharedInstance = dbStore;
                }
            } else {
                // Native preferences are not writable: fall back to the database
                AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", nSharedAccessOk, dbPreferencesExists);
                sharedInstance = new DatabaseSharedPreferences(ctx);
                if (sharedInstance.getBoolean("v1_mig_ok", false) == false) {
                    // The cast holds because sharedInstance was assigned a
                    // DatabaseSharedPreferences just above.
                    migrateLegacy(ctx, (DatabaseSharedPreferences) sharedInstance);
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Has no body, so calling it changes nothing.
     */
    public static void initialize() {
    }

    @Override
    public boolean getBoolean(String prefName, boolean defaultValue) {
        // The lookup goes to the cache first, then the database. Boolean.valueOf yields true only
        // for the text true in any letter case, so any other stored text, such as 1 or yes, reads
        // as false.
        PrefEntry entry = loadEntry(prefName);
        return (entry != null && entry.getValue() != null) ? Boolean.valueOf(entry.getValue()) : defaultValue;
    }

    @Override
    public long getLong(String key, long defValue) {
        PrefEntry entry = loadEntry(key);
        // Long.valueOf throws NumberFormatException when the stored text is not a decimal long,
        // for example the text true left by putBoolean.
        return (entry != null && entry.getValue() != null) ? Long.valueOf(entry.getValue()) : defValue;
    }

    @Override
    public float getFloat(String key, float defValue) {
        PrefEntry entry = loadEntry(key);
        // Float.valueOf parses any Java float text, so a value stored by putInt, such as 5, reads
        // back as 5.0.
        return (entry != null && entry.getValue() != null) ? Float.valueOf(entry.getValue()) : defValue;
    }

    @Override
    public int getInt(String key, int defValue) {
        PrefEntry entry = loadEntry(key);
        // Integer.valueOf throws NumberFormatException for text that is not an int, such as
        // 3000000000 stored by putLong, which is above the int range.
        return (entry != null && entry.getValue() != null) ? Integer.valueOf(entry.getValue()) : defValue;
    }

    /**
     * Returns the cached entry when there is one, otherwise the first matching row. A miss is not
     * added to the cache, so a key with no row queries the database on every read.
     */
    private PrefEntry loadEntry(final String key) {
        PrefEntry preText = cache.get(key);
        if (preText != null) {
            return preText;
        } else {
            return entries.runInTransaction(new DbOperation<PrefEntry>() {
                @Override
                public PrefEntry execute(SQLiteDatabase db) {

                    Cursor cursor = db.query("preferences", null, "pref_name =  ? ", new String[]{key}, null, null, null);

                    try {
                        // firstOrNull gives the first matching row, or null when no row matches.
                        return firstOrNull(entries.fromCursor(cursor));
                    } finally {
                        // Closing in finally frees the cursor even when mapping the rows throws.
                        cursor.close();
                    }

                }
            });

        }
    }

    /**
     * Reads every row in one transaction; the constructor uses it to fill the cache.
     */
    private List<PrefEntry> loadAll() {
        return entries.runInTransaction(new DbOperation<List<PrefEntry>>() {
            @Override
            public List<PrefEntry> execute(SQLiteDatabase db) {
                // get all from preferences table
                Cursor c = db.query("preferences", null, null, null, null, null, null);
                try {
                    return entries.fromCursor(c);
                } finally {
                    c.close();
                }
            }
        });
    }

    @Override
    public String getString(String prefName, String defaultValue) {
        PrefEntry entry = loadEntry(prefName);
        // Unlike the typed getters this does no parsing, so a value stored by any put method comes
        // back as its text.
        return (entry != null && entry.getValue() != null) ? entry.getValue() : defaultValue;
    }

    /**
     * Each typed put stores String.valueOf of its value, so putInt(k, 7) keeps the text 7 and
     * putBoolean(k, true) keeps the text true, which the getters parse back.
     */
    void putBoolean(String key, boolean value2) {
        storeValue(key, String.valueOf(value2));
    }

    void putLong(String key, long value2) {
        storeValue(key, String.valueOf(value2));
    }

    void putFloat(String key, float value2) {
        storeValue(key, String.valueOf(value2));
    }

    void putInt(String key, int value2) {
        storeValue(key, String.valueOf(value2));
    }

    /**
     * The cache changes before the task starts, so reads on any thread see the new value at once,
     * while the row is written later in a background transaction.
     */
    private void storeValue(final String key, String value2) {
        final PrefEntry entry = new PrefEntry(key, value2);
        cache.put(key, entry);
        AsyncTask<Void, Void, Void> task = new BaseAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                super.doInBackground(params);
                // Names the worker thread so this write can be told apart in thread listings.
                Thread.currentThread().setName("DatabaseSharedPref putProperty AsyncTask");
                entries.runInTransaction(new DbOperation<Void>() {
                    @Override
                    public Void execute(SQLiteDatabase db) {
                        // A later put or a remove for this key has replaced this entry in the
                        // cache, so the row is left to that call.
                        if (cache.get(key) != entry) {
                            return null;
                        }
                        // Every row with this name is deleted before the insert, so the
                        // transaction leaves a single row for the key.
                        db.delete("preferences", "pref_name = ?", new String[]{key});
                        // insertOrThrow raises an exception on failure instead of returning -1;
                        // the cache keeps the new value either way.
                        db.insertOrThrow("preferences", null, entries.toContentValues(entry));
                        return null;
                    }
                });
                return null;
            }
        };
        // run on the parallel pool where the platform supports it
        if (Build.VERSION.SDK_INT < 11) {
            task.execute();
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        //fire if registered
        for (OnSharedPreferenceChangeListener listener : listeners) {
            // Listeners run on the caller's thread, usually before the background write finishes,
            // and a listener reading the key gets the new value from the cache.
            listener.onSharedPreferenceChanged(this, key);
        }
    }

    /**
     * Stores the string as is; a null value becomes an entry with a null value, so contains() then
     * reports true while getString returns the default.
     */
    void putString2(String key, String value2) {
        storeValue(key, value2);
    }

    void removeValue(final String key) {
        cache.remove(key);
        // Unlike storeValue, this delete runs on the caller's thread. A storeValue for the same
        // key still queued in the background finds its entry gone from the cache and skips it.
        entries.runInTransaction(new DbOperation<Void>() {
            @Override
            public Void execute(SQLiteDatabase db) {
                db.delete("preferences", "pref_name = ?", new String[]{key});
                return null;
            }
        });

        //fire if registered
        for (OnSharedPreferenceChangeListener listener : listeners) {
            // Listeners hear about the removal only after the synchronous delete has run.
            listener.onSharedPreferenceChanged(this, key);
        }
    }

    @Override
    public boolean contains(String key) {
        // True for any cached entry or matching row, even one whose value is null.
        PrefEntry entry = loadEntry(key);
        return entry != null;
    }

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> retvals = new HashMap<String, Object>();
        // Reads the cache, so a value whose background write has not finished is already
        // shown here. Every value comes back as a String, whatever put method
        // stored it.
        for (PrefEntry entry : cache.values()) {
            // A name whose value is null is included with a null value, which the migrate helpers
            // then skip.
            retvals.put(entry.getName(), entry.getValue());
        }
        return retvals;
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public Editor edit() {
        // Each call returns a new editor bound to this instance.
        return new PrefsEditor(this);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) {
        // Every call throws, so string sets cannot be read from this store.
        throw new RuntimeException("Not implemented");
    }

    /**
     * Copies one string key. Presence is checked against map, the source's getAll snapshot; a null
     * value is logged and skipped, so the target keeps whatever value it already had.
     */
    private static void migrateString(Editor nNewSp, Map<String, ?> map, SharedPreferences prefs, String key) {
        if (false == map.containsKey(key)) {
            AppLogger.getInstance().write(DatabaseSharedPreferences.class, String.format("Unable to migrate String settings [%s] because key not in original SharedPreferences", key));
        } else {
            AppLogger.getInstance().write(DatabaseSharedPreferences.class, "Migrating String value for key=" + key);
            String stored = prefs.getString(key, null);
            if (stored != null) {
                nNewSp.putString(key, stored);
            } else {
                AppLogger.getInstance().write(DatabaseSharedPreferences.class, String.format("Unable to migrate String setting [%s] because no value in original SharedPreferences", key));
            }
        }
    }

    private static void migrateInteger(Editor nNewSp, Map<String, ?> map, SharedPreferences prefs, String key) {
        // The presence check uses the snapshot map rather than prefs, so a key added to the source
        // after getAll is treated as absent.
        if (false == map.containsKey(key)) {
            AppLogger.getInstance().write(DatabaseSharedPreferences.class, String.format("Unable to migrate Integer settings [%s] because key not in original SharedPreferences", key));
        } else {
            AppLogger.getInstance().write(DatabaseSharedPreferences.class, "Migrating Integer value for key=" + key);

            // With a DatabaseSharedPreferences source, a row with a NULL value is in the map with
            // a null value and is skipped, as in migrateString. The other helpers do the same.
            Integer stored = map.get(key) != null ? prefs.getInt(key, 10) : null;
            if (stored != null) {
                nNewSp.putInt(key, stored);
            } else {
                AppLogger.getInstance().write(DatabaseSharedPreferences.class, String.format("BAD : Unable to migrate Integer setting [%s] because no value in original SharedPreferences", key));
            }
        }
    }

    private static void migrateFloat(Editor nNewSp, Map<String, ?> map, SharedPreferences prefs, String key) {
        if (false == map.containsKey(key)) {
            AppLogger.getInstance().write(DatabaseSharedPreferences.class, String.format("Unable to migrate Float settings [%s] because key not in original SharedPreferences", key));
        } else {
            AppLogger.getInstance().write(DatabaseSharedPreferences.class, "Migrating Float value for key=" + key);

            // map.get(key) only decides between copying and skipping; the number itself comes from
            // prefs.getFloat, so that store's own parsing or typing applies.
            Float stored = map.get(key) != null ? prefs.getFloat(key, 10.0F) : null;
            if (stored != null) {
                nNewSp.putFloat(key, stored);
            } else {
                AppLogger.getInstance().write(DatabaseSharedPreferences.class, String.format("BAD : Unable to migrate Integer setting [%s] because no value in original SharedPreferences", key));
            }
        }
    }

    private static void migrateLong(Editor nNewSp, Map<String, ?> map, SharedPreferences prefs, String key) {
        if (false == map.containsKey(key)) {
            AppLogger.getInstance().write(DatabaseSharedPreferences.class, String.format("Unable to migrate Long settings [%s] because key not in original SharedPreferences", key));
        } else {
            AppLogger.getInstance().write(DatabaseSharedPreferences.class, "Migrating Long value for key=" + key);

            // Example: a DatabaseSharedPreferences source holding the text 1500 gives 1500L
            // through Long.valueOf, and the target editor receives it through putLong.
            Long stored = map.get(key) != null ? prefs.getLong(key, 10L) : null;
            if (stored != null) {
                nNewSp.putLong(key, stored);
            } else {
                AppLogger.getInstance().write(DatabaseSharedPreferences.class, String.format("BAD : Unable to migrate Long setting [%s] because no value in original SharedPreferences", key));
            }
        }
    }

    private static void migrateBoolean(Editor nNewSp, Map<String, ?> map, SharedPreferences prefs, String key) {
        if (false == map.containsKey(key)) {
            AppLogger.getInstance().write(DatabaseSharedPreferences.class, String.format("Unable to migrate Boolean settings [%s] because key not in original SharedPreferences", key));
        } else {
            AppLogger.getInstance().write(DatabaseSharedPreferences.class, "Migrating Boolean value for key=" + key);

            // A database source holding any text other than true, such as yes, migrates as false.
            Boolean stored = map.get(key) != null ? prefs.getBoolean(key, false) : null;
            if (stored != null) {
                nNewSp.putBoolean(key, stored);
            } else {
                AppLogger.getInstance().write(DatabaseSharedPreferences.class, String.format("BAD : Unable to migrate Boolean setting [%s] because no value in original SharedPreferences", key));
            }
        }
    }

    /**
     * Reads three fixed legacy preference files in turn, replacing settings and map for each one,
     * and sends all their keys through a single editor of nSp.
     */
    static public void migrateLegacy(Context ctx, SharedPreferences nSp) {

        SharedPreferences settings =
                ctx.getSharedPreferences("brilevex_battery",
                        Context.MODE_PRIVATE);
        Map<String, ?> map = settings.getAll();
        Editor nNewSp = nSp.edit();

        migrateLong(nNewSp, map, settings, "PRECISE_BATTERY_DISCHARGE_0");
        migrateLong(nNewSp, map, settings, "PRECISE_BATTERY_DISCHARGE_1");
        migrateLong(nNewSp, map, settings, "PRECISE_BATTERY_DISCHARGE_2");
        migrateLong(nNewSp, map, settings, "PRECISE_BATTERY_DISCHARGE_3");
        migrateLong(nNewSp, map, settings, "PRECISE_BATTERY_DISCHARGE_4");
        migrateLong(nNewSp, map, settings, "PRECISE_BATTERY_DISCHARGE_5");
        migrateLong(nNewSp, map, settings, "PRECISE_BATTERY_DISCHARGE_6");
        migrateInteger(nNewSp, map, settings, "BATTERY_SCALE");

        settings = ctx.getSharedPreferences("brilevex_phoneid", Context.MODE_PRIVATE);
        map = settings.getAll();
        migrateString(nNewSp, map, settings, "ANONYMOUS_id");

        settings = ctx.getSharedPreferences("freeboxwifi", Context.MODE_PRIVATE);
        map = settings.getAll();
        migrateBoolean(nNewSp, map, settings, "aggressive_mem_flush");
        migrateBoolean(nNewSp, map, settings, "allow_scans");
        migrateBoolean(nNewSp, map, settings, "allow_wake_for_send");
        migrateBoolean(nNewSp, map, settings, "chargingonly");

        migrateInteger(nNewSp, map, settings, "max_drainage_passive");
        migrateInteger(nNewSp, map, settings, "min_battery_level_for_scan_new");


        // Phones auto scan settings
        migrateBoolean(nNewSp, map, settings, "allow_auto_scan");
        migrateBoolean(nNewSp, map, settings, "allow_auto_scan_on_car_dock");
        migrateBoolean(nNewSp, map, settings, "allow_auto_scan_on_gps_fix");
        migrateBoolean(nNewSp, map, settings, "allow_auto_scan_on_plugged_in");
        migrateBoolean(nNewSp, map, settings, "allow_auto_scan_on_wake");
        migrateInteger(nNewSp, map, settings, "auto_scan_period");

        migrateBoolean(nNewSp, map, settings, "time_synced_speed_tests");
        migrateBoolean(nNewSp, map, settings, "warn_if_screen_off");
        migrateBoolean(nNewSp, map, settings, "warn_if_screen_off_with_sound");
        migrateBoolean(nNewSp, map, settings, "wifi_turnon_allowed");
        migrateBoolean(nNewSp, map, settings, "wifionly");


        // home carrier info
        migrateString(nNewSp, map, settings, "HOME.CARRIER_NAME");
        migrateString(nNewSp, map, settings, "HOME.MCC");
        migrateInteger(nNewSp, map, settings, "HOME.NETWORK_ID");
        migrateInteger(nNewSp, map, settings, "HOME.SYSTEM_ID");

        migrateBoolean(nNewSp, map, settings, "allow_cell_scan");
        migrateBoolean(nNewSp, map, settings, "allow_wifi_scan");
        migrateBoolean(nNewSp, map, settings, "allow_turn_screen_on");
        migrateBoolean(nNewSp, map, settings, "sendwhileroaming");

        migrateLong(nNewSp, map, settings, "NEXT_ALARM_time");
        migrateString(nNewSp, map, settings, "lastknown_phoneinfo");
        migrateLong(nNewSp, map, settings, "lastknown_phoneinfo_firsttime_");
        migrateLong(nNewSp, map, settings, "lastknown_phoneinfo_send_attempt_time_");
        migrateLong(nNewSp, map, settings, "nms_max_id_last_extract");
        migrateLong(nNewSp, map, settings, "nms_message_count_replays_exceluded");
        migrateLong(nNewSp, map, settings, "nms_message_count");

        // The flag goes through the same editor as the values, just before the single commit, so
        // get() skips this copy later only once that commit has been made.
        nNewSp.putBoolean("v1_mig_ok", true);

        // On a native editor, commit writes synchronously, so the copy is stored before get()
        // returns.
        nNewSp.commit();
    }

    /**
     * Copies a fixed list of keys from nSp to nNewSp, each with its own type. Keys absent from nSp
     * are logged and skipped, and a key listed twice is written twice with the same value.
     */
    public static void migrateAll(SharedPreferences nSp, SharedPreferences nNewSp) {
        // One snapshot decides, for the whole copy, which keys exist in the source.
        Map<String, ?> map = nSp.getAll();
        Editor out = nNewSp.edit();

        migrateString(out, map, nSp, "LAST_NETWORK_SHOWN");

        migrateBoolean(out, map, nSp, "check_foursquare");
        migrateBoolean(out, map, nSp, "check_friends");
        migrateBoolean(out, map, nSp, "check_facebook");
        migrateBoolean(out, map, nSp, "check_carrier");

        migrateBoolean(out, map, nSp, "NONWORKING");

        migrateInteger(out, map, nSp, "speedtests_HINT_COUNT");
        migrateBoolean(out, map, nSp, "speedtests_NEVER_SHOW_AGAIN_SHARE_HINT");

        migrateBoolean(out, map, nSp, "AFR_na");
        migrateInteger(out, map, nSp, "AEC");
        migrateBoolean(out, map, nSp, "MAP_LAST_SATELLITES");
        migrateBoolean(out, map, nSp, "show_forecast_on_tap");
        migrateInteger(out, map, nSp, "MAP_LAST_ZOOM");
        migrateInteger(out, map, nSp, "exploremap_HINT_COUNT");
        migrateBoolean(out, map, nSp, "exploremap_NEVER_SHOW_AGAIN_SHARE_HINT");
        migrateBoolean(out, map, nSp, "show_exit_warn");

        migrateBoolean(out, map, nSp, "warn_if_screen_off");
        migrateBoolean(out, map, nSp, "warn_if_screen_off_with_sound");

        migrateLong(out, map, nSp, "PRECISE_BATTERY_DISCHARGE_0");
        migrateLong(out, map, nSp, "PRECISE_BATTERY_DISCHARGE_1");
        migrateLong(out, map, nSp, "PRECISE_BATTERY_DISCHARGE_2");
        migrateLong(out, map, nSp, "PRECISE_BATTERY_DISCHARGE_3");
        migrateLong(out, map, nSp, "PRECISE_BATTERY_DISCHARGE_4");
        migrateLong(out, map, nSp, "PRECISE_BATTERY_DISCHARGE_5");
        migrateLong(out, map, nSp, "PRECISE_BATTERY_DISCHARGE_6");

        migrateInteger(out, map, nSp, "BATTERY_SCALE");

        migrateInteger(out, map, nSp, "brilevex.NEv");
        migrateInteger(out, map, nSp, "NUMBER_OF_SCANS");

        migrateLong(out, map, nSp, "rcct");
        migrateLong(out, map, nSp, "l_r_c_u3");

        migrateString(out, map, nSp, "ANONYMOUS_id");
        migrateBoolean(out, map, nSp, "aggressive_mem_flush");
        migrateBoolean(out, map, nSp, "allow_wifi_scan");
        migrateBoolean(out, map, nSp, "allow_cell_scan");
        migrateBoolean(out, map, nSp, "events_collect");
        migrateBoolean(out, map, nSp, "allow_drops");
        migrateBoolean(out, map, nSp, "allow_allcalls");
        migrateBoolean(out, map, nSp, "allow_appinfo");
        migrateBoolean(out, map, nSp, "allow_scans");
        migrateBoolean(out, map, nSp, "wifi_turnon_allowed");

        migrateBoolean(out, map, nSp, "allow_turn_screen_on");

        migrateInteger(out, map, nSp, "min_battery_level_for_scan_new");
        migrateBoolean(out, map, nSp, "allow_auto_scan");
        migrateInteger(out, map, nSp, "max_drainage_passive");
        migrateInteger(out, map, nSp, "max_passive_handles_per_day");

        migrateFloat(out, map, nSp, "min_move_2start");
        migrateInteger(out, map, nSp, "min_move_during_int");
        migrateInteger(out, map, nSp, "ms_2stop_no_pos_int");
        migrateInteger(out, map, nSp, "ms_2_move_1_int");
        migrateInteger(out, map, nSp, "ms_2_move_2_int");

        // Phones auto scan settings
        migrateBoolean(out, map, nSp, "allow_auto_scan_on_car_dock");
        migrateBoolean(out, map, nSp, "allow_auto_scan_on_gps_fix");
        migrateBoolean(out, map, nSp, "allow_auto_scan_on_plugged_in");
        migrateBoolean(out, map, nSp, "allow_auto_scan_on_wake");
        migrateInteger(out, map, nSp, "auto_scan_period");

        migrateBoolean(out, map, nSp, "wifionly");
        migrateBoolean(out, map, nSp, "chargingonly");
        migrateBoolean(out, map, nSp, "allow_wake_for_send");
        migrateBoolean(out, map, nSp, "sendwhileroaming");

        migrateInteger(out, map, nSp, "send_maxpending");
        migrateBoolean(out, map, nSp, "use_tile_cdn");
        migrateString(out, map, nSp, "tile_cdn_url");

        migrateString(out, map, nSp, "conf_hash");
        migrateString(out, map, nSp, "conf_hash_E");
        migrateBoolean(out, map, nSp, "time_synced_speed_tests");

        migrateString(out, map, nSp, "mode_of_operation");

        migrateInteger(out, map, nSp, "st_controlport");
        migrateString(out, map, nSp, "st_controlserver");

        migrateInteger(out, map, nSp, "st_u_controlport");
        migrateString(out, map, nSp, "st_u_controlserver");

        migrateFloat(out, map, nSp, "ping_interval");
        migrateInteger(out, map, nSp, "ftp_connect_to_ms");
        migrateInteger(out, map, nSp, "ftp_read_to_ms");

        migrateString(out, map, nSp, "perf_scenario");
        migrateLong(out, map, nSp, "dc_log_check_period");

        migrateBoolean(out, map, nSp, "stat_on");
        migrateInteger(out, map, nSp, "stat_s_to");
        migrateInteger(out, map, nSp, "stat_pa");
        migrateInteger(out, map, nSp, "stat_pi");
        migrateString(out, map, nSp, "c_i");
        migrateString(out, map, nSp, "c_n");

        migrateString(out, map, nSp, "p_url");
        migrateString(out, map, nSp, "config_url");

        migrateBoolean(out, map, nSp, "warn_if_screen_off");
        migrateBoolean(out, map, nSp, "warn_if_screen_off_with_sound");

        // home carrier info
        migrateString(out, map, nSp, "HOME.CARRIER_NAME");
        migrateString(out, map, nSp, "HOME.MCC");
        migrateInteger(out, map, nSp, "HOME.NETWORK_ID");
        migrateInteger(out, map, nSp, "HOME.SYSTEM_ID");

        migrateBoolean(out, map, nSp, "com.brilevex.LTE_SEEN");
        migrateString(out, map, nSp, "fbwc_lastLocation");
        migrateLong(out, map, nSp, "com.brilevex.as.LST");
        migrateLong(out, map, nSp, "aslr");
        migrateLong(out, map, nSp, "com.brilevex.LSET");

        migrateInteger(out, map, nSp, "dc_total");
        migrateInteger(out, map, nSp, "dc_dropped");
        migrateInteger(out, map, nSp, "dc_setup");
        migrateInteger(out, map, nSp, "dc_success");
        migrateLong(out, map, nSp, "dc_lastEventNanoTime");
        migrateLong(out, map, nSp, "dc_firstTimeEvent");

        migrateLong(out, map, nSp, "calls_cms");

        migrateLong(out, map, nSp, "NEXT_ALARM_time");
        migrateString(out, map, nSp, "lastknown_phoneinfo");
        migrateLong(out, map, nSp, "lastknown_phoneinfo_firsttime_");
        migrateLong(out, map, nSp, "lastknown_phoneinfo_send_attempt_time_");
        migrateLong(out, map, nSp, "nms_max_id_last_extract");
        migrateLong(out, map, nSp, "nms_message_count_replays_exceluded");
        migrateLong(out, map, nSp, "nms_message_count");

        // All copied keys go through a single commit call at the end.
        out.commit();

    }

}
