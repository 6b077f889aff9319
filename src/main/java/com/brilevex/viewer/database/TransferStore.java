package com.brilevex.viewer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.GsonBuilder;
import com.brilevex.viewer.maptrip.MapTripResults;
import com.brilevex.viewer.maptrip.NodeListDeserializer;
import com.brilevex.viewer.speedtest.NetworkType;
import com.brilevex.viewer.speedtest.SpeedTestResults;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The store of an earlier app version ("transfer.db", tables SpeedTest and MapTrip with a
 * "transferred" flag). Its rows are read newest first and flagged once copied. Without the file
 * nothing is pending.
 */
public class TransferStore {
    private static final String NAME = "transfer.db";

    private final File file;
    private SQLiteDatabase speedTests;
    private SQLiteDatabase mapTrips;

    public TransferStore(Context context) {
        this.file = context.getDatabasePath(NAME);
    }

    private SQLiteDatabase open(SQLiteDatabase db) {
        if (db == null || !db.isOpen()) {
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        }
        return db;
    }

    private boolean hasPending(String table) {
        if (!file.exists()) {
            return false;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + table + " WHERE transferred = 0", null);
        boolean pending = cursor.moveToFirst() && cursor.getInt(0) > 0;
        cursor.close();
        db.close();
        return pending;
    }

    public boolean hasPendingSpeedTests() {
        return hasPending("SpeedTest");
    }

    public boolean hasPendingMapTrips() {
        return hasPending("MapTrip");
    }

    /**
     * Up to limit untransferred tests older than the given time, newest first.
     */
    public List<SpeedTestResults> getSpeedTestsSince(long time, int limit) {
        speedTests = open(speedTests);
        List<SpeedTestResults> results = new ArrayList<>();
        Cursor cursor = speedTests.rawQuery("SELECT * FROM SpeedTest WHERE transferred = 0 AND time < ? ORDER BY time DESC LIMIT ?",
                new String[]{String.valueOf(time), String.valueOf(limit)});
        while (cursor.moveToNext()) {
            results.add(new SpeedTestResults(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("network_name")),
                    NetworkType.fromCode(cursor.getInt(cursor.getColumnIndex("network_type"))),
                    cursor.getFloat(cursor.getColumnIndex("download_speed")),
                    cursor.getFloat(cursor.getColumnIndex("upload_speed")),
                    cursor.getInt(cursor.getColumnIndex("ping")),
                    cursor.getFloat(cursor.getColumnIndex("latitude")),
                    cursor.getFloat(cursor.getColumnIndex("longitude")),
                    cursor.getString(cursor.getColumnIndex("address")),
                    cursor.getLong(cursor.getColumnIndex("time")),
                    cursor.getString(cursor.getColumnIndex("device"))));
        }
        cursor.close();
        return results;
    }

    public List<MapTripResults> getMapTripsSince(long time, int limit) {
        mapTrips = open(mapTrips);
        List<MapTripResults> results = new ArrayList<>();
        Cursor cursor = mapTrips.rawQuery("SELECT * FROM MapTrip WHERE transferred = 0 AND time < ? ORDER BY time DESC LIMIT ?",
                new String[]{String.valueOf(time), String.valueOf(limit)});
        while (cursor.moveToNext()) {
            String nodes = cursor.getString(cursor.getColumnIndex("nodes"));
            results.add(new MapTripResults(
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getLong(cursor.getColumnIndex("time")),
                    cursor.getLong(cursor.getColumnIndex("duration")),
                    cursor.getInt(cursor.getColumnIndex("distance")),
                    cursor.getString(cursor.getColumnIndex("device")),
                    cursor.getString(cursor.getColumnIndex("start_location")),
                    cursor.getString(cursor.getColumnIndex("end_location")),
                    cursor.getString(cursor.getColumnIndex("operator")),
                    cursor.getInt(cursor.getColumnIndex("samples_wifi")),
                    cursor.getInt(cursor.getColumnIndex("samples_lte")),
                    cursor.getInt(cursor.getColumnIndex("samples_cellular")),
                    nodes == null ? null : new GsonBuilder()
                            .registerTypeAdapter(MapTripResults.NodeList.class, new NodeListDeserializer())
                            .create().fromJson(nodes, MapTripResults.NodeList.class)));
        }
        cursor.close();
        return results;
    }

    private static void markTransferred(SQLiteDatabase db, String table, long id) {
        ContentValues values = new ContentValues();
        values.put("transferred", 1);
        db.update(table, values, "_id = ?", new String[]{String.valueOf(id)});
    }

    public void updateSpeedTest(SpeedTestResults speedTest) {
        speedTests = open(speedTests);
        markTransferred(speedTests, "SpeedTest", speedTest.getItemId());
    }

    public void updateMapTrip(MapTripResults mapTrip) {
        mapTrips = open(mapTrips);
        markTransferred(mapTrips, "MapTrip", mapTrip.getItemId());
    }

    public void closeSpeedTests() {
        if (speedTests != null) {
            speedTests.close();
        }
    }

    public void closeMapTrips() {
        if (mapTrips != null) {
            mapTrips.close();
        }
    }
}
