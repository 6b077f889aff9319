package com.brilevex.viewer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brilevex.viewer.maptrip.MapTripResults;
import com.brilevex.viewer.maptrip.NodeListDeserializer;
import com.brilevex.viewer.maptrip.NodeListSerializer;

import java.util.ArrayList;

/**
 * Reads and writes the MapTrip table through DatabaseHelper, with the nodes kept as JSON. Every
 * call opens its own connection and closes it before returning.
 */
public class MapTripDataLoader {
    private final Context context;
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(MapTripResults.NodeList.class, new NodeListSerializer())
            .registerTypeAdapter(MapTripResults.NodeList.class, new NodeListDeserializer())
            .create();

    public MapTripDataLoader(final Context context) {
        this.context = context;
    }

    public void saveMapTrip(MapTripResults mapTrip) {
        final SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put("name", mapTrip.getMapTripName());
        values.put("time", mapTrip.getTimestamp());
        values.put("duration", mapTrip.getDurationMillis());
        values.put("distance", mapTrip.getDistanceMeters());
        values.put("device", mapTrip.getDeviceModel());
        values.put("start_location", mapTrip.getStartLocationName(context));
        values.put("end_location", mapTrip.getEndLocationName(context));
        values.put("operator", mapTrip.getOperatorName());
        values.put("samples_wifi", mapTrip.getSamplesWifi());
        values.put("samples_lte", mapTrip.getSamplesLte());
        values.put("samples_cellular", mapTrip.getSamplesCellular());
        if (mapTrip.hasNodeList()) {
            values.put("nodes", gson.toJson(mapTrip.getNodeList(), MapTripResults.NodeList.class));
        }
        mapTrip.setItemId(db.insert("MapTrip", null, values));
        db.close();
    }

    public ArrayList<MapTripResults> loadMapTrips() {
        final ArrayList<MapTripResults> mapTrips = new ArrayList<>();
        final SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        final Cursor cursor = db.rawQuery("SELECT * FROM MapTrip", null);
        if (cursor.moveToFirst()) {
            do {
                final String nodes = cursor.getString(cursor.getColumnIndex("nodes"));
                mapTrips.add(new MapTripResults(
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
                        nodes == null ? null : gson.fromJson(nodes, MapTripResults.NodeList.class)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return mapTrips;
    }
}
