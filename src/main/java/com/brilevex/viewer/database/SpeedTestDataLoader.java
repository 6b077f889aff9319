/*
 * Stores and reads speed test results in the SpeedTest table. saveSpeedTest inserts one result and
 * writes the new row id back into it, while loadSpeedTests reads every row into result objects.
 * Each call opens its own database and closes it before returning.
 */
package com.brilevex.viewer.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.brilevex.viewer.speedtest.NetworkType;
import com.brilevex.viewer.speedtest.SpeedTestResults;

import java.util.ArrayList;

public class SpeedTestDataLoader {
    private final Context context;

    public SpeedTestDataLoader(final Context context) {
        this.context = context;
    }

    /**
     * Overwrites the result's item id with the new row id, so callers needing the old id must read
     * it first, as DataTransferService does.
     */
    public void saveSpeedTest(SpeedTestResults speedTest) {
        final SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();

        // Ten placeholders, bound below by position 1 to 10 in this column order.
        final String SQL = "INSERT INTO SpeedTest (network_name, network_type, download_speed, upload_speed, ping, latitude, longitude, address, time, device) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

        final SQLiteStatement statement = db.compileStatement(SQL);

        // SQLiteStatement.bindString throws on null, so network name, location name and device
        // name must all be non-null.
        statement.bindString(1, speedTest.getNetworkName());
        // The network type is stored as its integer code and turned back with NetworkType.fromCode
        // when read.
        statement.bindLong(2, speedTest.getNetworkType().getCode());
        statement.bindDouble(3, speedTest.getDownloadSpeed());
        statement.bindDouble(4, speedTest.getUploadSpeed());
        statement.bindLong(5, speedTest.getPingMs());
        statement.bindDouble(6, speedTest.getLatitude());
        statement.bindDouble(7, speedTest.getLongitude());
        statement.bindString(8, speedTest.getLocationName());
        statement.bindLong(9, speedTest.getTimestamp());
        statement.bindString(10, speedTest.getDeviceName());

        // executeInsert returns the new row id, or -1 if the insert fails.
        final long id = statement.executeInsert();
        speedTest.setItemId(id);

        statement.close();

        db.close();
    }

    public ArrayList<SpeedTestResults> loadSpeedTests() {
        final ArrayList<SpeedTestResults> speedTests = new ArrayList<>();

        final SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT * FROM SpeedTest", null);

        readSpeedTests(speedTests, cursor);

        cursor.close();
        db.close();

        return speedTests;
    }

    private static void readSpeedTests(ArrayList<SpeedTestResults> speedTests, Cursor cursor) {
        // moveToFirst is false on an empty result, leaving the list empty.
        if (cursor.moveToFirst()) {
            do {
                // Columns are found by name, so the order of SELECT * does not matter; speeds and
                // coordinates are bound as doubles but read back as floats.
                final SpeedTestResults test = new SpeedTestResults(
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
                        cursor.getString(cursor.getColumnIndex("device"))
                );

                speedTests.add(test);
            }
            while(cursor.moveToNext());
        }
    }
}
