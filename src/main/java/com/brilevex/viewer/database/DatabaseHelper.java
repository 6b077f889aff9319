package com.brilevex.viewer.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app database: saved speed tests and map trips, and the operators fetched for the map.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String NAME = "brilevex.db";
    private static final int VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE SpeedTest (_id INTEGER PRIMARY KEY AUTOINCREMENT, network_name TEXT, network_type INTEGER, download_speed REAL, upload_speed REAL, ping INTEGER, latitude REAL, longitude REAL, address TEXT, time INTEGER, device TEXT)");
        db.execSQL("CREATE TABLE MapTrip (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, time INTEGER, duration INTEGER, distance INTEGER, device TEXT, start_location TEXT, end_location TEXT, operator TEXT, samples_wifi INTEGER, samples_lte INTEGER, samples_cellular INTEGER, nodes TEXT)");
        db.execSQL("CREATE TABLE Operator (_id INTEGER PRIMARY KEY, name TEXT, country TEXT, country_code TEXT, priority INTEGER, last_fetched INTEGER)");
        db.execSQL("CREATE TABLE Layer (_id INTEGER PRIMARY KEY, operator_id INTEGER, network_class TEXT, type TEXT)");
        db.execSQL("CREATE TABLE Bucket (layer_id INTEGER, network_class TEXT, category TEXT, threshold REAL, color TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
