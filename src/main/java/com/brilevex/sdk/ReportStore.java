package com.brilevex.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps scans and problem reports until they are uploaded.
 */
final class ReportStore extends SQLiteOpenHelper {

	private static final String KIND_SCAN = "scan";
	private static final String KIND_REPORT = "report";
	private static final int BATCH_SIZE = 50;

	ReportStore(Context context) {
		super(context, "brilevex_sdk.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT NOT NULL, body TEXT NOT NULL, time INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	synchronized void saveReport(String json) {
		save(KIND_REPORT, json);
	}

	synchronized void saveScan(ScanData scan) {
		save(KIND_SCAN, new Gson().toJson(scan));
	}

	private void save(String kind, String body) {
		ContentValues values = new ContentValues();
		values.put("kind", kind);
		values.put("body", body);
		values.put("time", System.currentTimeMillis());
		getWritableDatabase().insert("items", null, values);
	}

	/**
	 * Sends the kept scans and reports in batches; each batch is removed once the server took it.
	 */
	synchronized void upload(SdkConfig config) throws IOException {
		for (String kind : new String[]{KIND_SCAN, KIND_REPORT}) {
			while (true) {
				List<Long> ids = new ArrayList<>();
				JsonArray batch = new JsonArray();
				Cursor cursor = getReadableDatabase().rawQuery(
						"SELECT _id, body FROM items WHERE kind = ? ORDER BY _id LIMIT ?",
						new String[]{kind, String.valueOf(BATCH_SIZE)});
				while (cursor.moveToNext()) {
					ids.add(cursor.getLong(0));
					batch.add(new JsonParser().parse(cursor.getString(1)));
				}
				cursor.close();
				if (ids.isEmpty()) {
					break;
				}
				if (KIND_SCAN.equals(kind)) {
					if (config.getServerSettings().getScanUploadUrl().isEmpty()) {
						break;
					}
					Utils.uploadScans(config, batch);
				} else {
					if (config.getServerSettings().getReportUploadUrl().isEmpty()) {
						break;
					}
					Utils.uploadReports(config, batch);
				}
				SQLiteDatabase db = getWritableDatabase();
				for (long id : ids) {
					db.delete("items", "_id = ?", new String[]{String.valueOf(id)});
				}
				if (ids.size() < BATCH_SIZE) {
					break;
				}
			}
		}
	}
}
