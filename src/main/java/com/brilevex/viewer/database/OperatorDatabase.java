package com.brilevex.viewer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brilevex.viewer.map.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Keeps the operators fetched for the map, with their layers and buckets, in DatabaseHelper's
 * tables.
 */
public class OperatorDatabase {
    private final Context context;

    public OperatorDatabase(final Context context) {
        this.context = context;
    }

    public List<Operator> loadOperators(Set<Integer> operatorIds) {
        final ArrayList<Operator> operators = new ArrayList<>();
        final SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        for (int id : operatorIds) {
            final Cursor cursor = db.rawQuery("SELECT * FROM Operator WHERE _id = ?", new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                final Operator operator = new Operator(id,
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("country")),
                        cursor.getString(cursor.getColumnIndex("country_code")),
                        cursor.getInt(cursor.getColumnIndex("priority")),
                        cursor.getLong(cursor.getColumnIndex("last_fetched")));
                final Cursor layers = db.rawQuery("SELECT * FROM Layer WHERE operator_id = ? ORDER BY _id", new String[]{String.valueOf(id)});
                while (layers.moveToNext()) {
                    final int layerId = layers.getInt(layers.getColumnIndex("_id"));
                    final Operator.Layer layer = operator.addLayer(layerId,
                            layers.getString(layers.getColumnIndex("network_class")),
                            layers.getString(layers.getColumnIndex("type")));
                    final Cursor buckets = db.rawQuery("SELECT * FROM Bucket WHERE layer_id = ? ORDER BY rowid", new String[]{String.valueOf(layerId)});
                    while (buckets.moveToNext()) {
                        layer.addBucket(buckets.getString(buckets.getColumnIndex("network_class")),
                                buckets.getString(buckets.getColumnIndex("category")),
                                buckets.getFloat(buckets.getColumnIndex("threshold")),
                                buckets.getString(buckets.getColumnIndex("color")));
                    }
                    buckets.close();
                }
                layers.close();
                operators.add(operator);
            }
            cursor.close();
        }
        db.close();
        return operators;
    }

    public void saveOperators(List<Operator> operators) {
        final SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        db.beginTransaction();
        try {
            for (Operator operator : operators) {
                delete(db, operator.getId());
                final ContentValues values = new ContentValues();
                values.put("_id", operator.getId());
                values.put("name", operator.getName());
                values.put("country", operator.getCountry());
                values.put("country_code", operator.getCountryCode());
                values.put("priority", operator.getPriority());
                values.put("last_fetched", operator.getLastFetched());
                db.insert("Operator", null, values);
                for (Operator.Layer layer : operator.getLayers()) {
                    final ContentValues layerValues = new ContentValues();
                    layerValues.put("_id", layer.getId());
                    layerValues.put("operator_id", operator.getId());
                    layerValues.put("network_class", layer.getNetworkClass().getName());
                    layerValues.put("type", layer.getType().getName());
                    db.insert("Layer", null, layerValues);
                    for (Operator.Layer.Bucket bucket : layer.getBuckets()) {
                        final ContentValues bucketValues = new ContentValues();
                        bucketValues.put("layer_id", layer.getId());
                        bucketValues.put("network_class", bucket.getNetworkClass().getName());
                        bucketValues.put("category", bucket.getCategory());
                        bucketValues.put("threshold", bucket.getThreshold());
                        bucketValues.put("color", bucket.getColor());
                        db.insert("Bucket", null, bucketValues);
                    }
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public void deleteOperators(ArrayList<Operator> operators) {
        final SQLiteDatabase db = new DatabaseHelper(context).getWritableDatabase();
        for (Operator operator : operators) {
            delete(db, operator.getId());
        }
        db.close();
    }

    private static void delete(SQLiteDatabase db, int operatorId) {
        final String[] args = {String.valueOf(operatorId)};
        db.delete("Bucket", "layer_id IN (SELECT _id FROM Layer WHERE operator_id = ?)", args);
        db.delete("Layer", "operator_id = ?", args);
        db.delete("Operator", "_id = ?", args);
    }
}
