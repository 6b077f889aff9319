/*
 * Keeps a SQLite table of device-state intervals. Each row holds a start and end time, the events
 * that opened and closed the interval, a bit mask of which state columns are filled, and those
 * state values. insertState writes one interval and stores each state value only when its mask bit
 * is set. queryStates reads raw intervals back, and queryDailyUsage sums interval durations per
 * local day and per distinct combination of state values. queryNetworkStateTotals asks
 * NetworkUsageService to flush its pending records, takes those daily sums and then folds in the
 * live, unsaved state. The query, insert and delete methods each open the database themselves and
 * close it before returning, with closes and writes serialized on one static lock.
 */
package telsavan.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.NetworkInfo.DetailedState;

import com.brilevex.common.CommonCONST;
import com.brilevex.common.BrilevexApplication;
import com.brilevex.usage.NetworkUsageService;
import com.brilevex.usage.UsageEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import telsavan.log.AppLogger;
import telsavan.model.CoverageRecord;
import telsavan.model.DailyRecord;

public class HistoryDatabase extends SQLiteOpenHelper {

	/**
	 * Shared by all instances. insertState and deleteStatesBefore hold it for their whole write,
	 * while the queries hold it only while closing, so through this class a close never runs
	 * during another caller's locked write.
	 */
	private static final Object LOCK = new Object();

	/**
	 * Typed zero-length array handed to toArray so that the projection comes back as a String[].
	 */
	private static final String[] EMPTY_STRINGS = new String[] {};

	/**
	 * Maps each column name to itself. queryStates passes it to SQLiteQueryBuilder and uses its
	 * keys as the projection, so a column added to the table must also be added here before
	 * queryStates can read it by name.
	 */
	private static HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();
	
	static {
		PROJECTION_MAP.put("_id", "_id");
		PROJECTION_MAP.put("transition", "transition");
		PROJECTION_MAP.put("mask", "mask");
		PROJECTION_MAP.put("ec_start", "ec_start");
		PROJECTION_MAP.put("ec_end", "ec_end");
		PROJECTION_MAP.put("localday", "localday");
		PROJECTION_MAP.put("start", "start");
		PROJECTION_MAP.put("end", "end");
		PROJECTION_MAP.put("poweredoff", "poweredoff");
		PROJECTION_MAP.put("airplanemode", "airplanemode");
		PROJECTION_MAP.put("radio", "radio");
		PROJECTION_MAP.put("networkType", "networkType");
		PROJECTION_MAP.put("networkSubtype", "networkSubtype");
		PROJECTION_MAP.put("state", "state");
		PROJECTION_MAP.put("ssid", "ssid");
		PROJECTION_MAP.put("bssid", "bssid");
		PROJECTION_MAP.put("mccmnc", "mccmnc");
		PROJECTION_MAP.put("simmccmnc", "simmccmnc");
		PROJECTION_MAP.put("name", "name");
		PROJECTION_MAP.put("screenon", "screenon");
		PROJECTION_MAP.put("incall", "incall");
		PROJECTION_MAP.put("isroaming", "isroaming");
		PROJECTION_MAP.put("simstate", "simstate");
		PROJECTION_MAP.put("wifistate", "wifistate");
		PROJECTION_MAP.put("wifiapstate", "wifiapstate");
		PROJECTION_MAP.put("gpsenabled", "gpsenabled");
		PROJECTION_MAP.put("telephonystate", "telephonystate");
		PROJECTION_MAP.put("batterystatus", "batterystatus");
		PROJECTION_MAP.put("batteryplugged", "batteryplugged");
	}

	/**
	 * Version 12 is the schema that onUpgrade migrates to. Raising it without a matching branch
	 * there sends the upgrade into the drop-and-recreate path.
	 */
	public HistoryDatabase(Context context) {
		super(context, 
				"nuh1.db", 
				null, 
				12);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every state column is nullable. insertState leaves a column NULL when its mask bit is
		// clear or its value is null or empty, and the readers turn NULL back into null.
		db.execSQL("CREATE TABLE History (_id INTEGER PRIMARY KEY AUTOINCREMENT,transition INTEGER,mask INTEGER,ec_start TEXT,ec_end TEXT,localday INTEGER,start INTEGER,end INTEGER,poweredoff INTEGER,airplanemode INTEGER,radio INTEGER,networkType INTEGER,networkSubtype INTEGER,state TEXT,ssid TEXT,bssid TEXT,mccmnc TEXT,simmccmnc TEXT,name TEXT,screenon INTEGER,incall INTEGER,isroaming INTEGER,simstate INTEGER,wifistate INTEGER,wifiapstate INTEGER,gpsenabled INTEGER,telephonystate INTEGER,batterystatus INTEGER,batteryplugged INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades to version 12 add only the columns the old schema lacks: from 9 they add
		// wifiapstate, gpsenabled and bssid, and from 11 only bssid. A version pair that matches
		// none of the branches loses all rows, because the table is dropped and rebuilt.
		if (oldVersion < 12 && newVersion >= 12) {
			if (oldVersion < 10) {
				db.execSQL("ALTER TABLE History ADD COLUMN wifiapstate INTEGER");
			}
			if (oldVersion < 11) {
				db.execSQL("ALTER TABLE History ADD COLUMN gpsenabled INTEGER");
			}
			db.execSQL("ALTER TABLE History ADD COLUMN bssid TEXT");
		} else if (oldVersion < 11 && newVersion == 11) {
			db.execSQL("ALTER TABLE History ADD COLUMN gpsenabled INTEGER");
		} else if (oldVersion < 10 && newVersion == 10) {
			db.execSQL("ALTER TABLE History ADD COLUMN wifiapstate INTEGER");
		} else {
			db.execSQL("DROP TABLE IF EXISTS History");
			onCreate(db);
		}
	}

	/**
	 * Returns one DailyRecord per local day and distinct set of state values. It covers rows
	 * overlapping [allStart, allEnd] whose mask contains every bit of fields. Errors are logged,
	 * and the records built up to that point are returned.
	 */
	public List<DailyRecord> queryDailyUsage(
			BrilevexApplication context, 
			long allStart, 
			long allEnd,
			long fields) {
		List<DailyRecord> list = new ArrayList<DailyRecord>();
		
		// These state columns form the grouping key and follow the day in the select list, so
		// their order fixes the cursor indexes 3 to 23 read below.
		String inclusionPart = "poweredoff" + "," +
				"airplanemode" + "," +
				"radio" + "," +
				"networkType" + "," +
				"networkSubtype" + "," +
				"state" + "," +
				"ssid" + "," +
				"bssid" + "," +
				"mccmnc" + "," +
				"simmccmnc" + "," +
				"name" + "," +
				"screenon" + "," +
				"incall" + "," +
				"isroaming" + "," +
				"simstate" + "," +
				"wifistate" + "," +
				"gpsenabled" + "," +
				"telephonystate" + "," +
				"batterystatus" + "," +
				"batteryplugged" + "," +
				"wifiapstate";
		
		// The day is the local calendar date of each row's start, with start taken as milliseconds
		// and divided down to seconds. The mask test keeps rows containing all bits of fields:
		// with fields 12, a mask of 14 passes (14 & 12 = 12) and a mask of 4 fails (4 & 12 = 4).
		// Rows opened by DISABLED or ENABLED are excluded. Groups come newest start first, then
		// longest duration first.
		String query = String.format(
				"select min(%s) min_start, max(%s) max_end,%s,%s,sum(%s-%s) duration " +
				"from %s " +
				"where %s>=%d and %s<=%d " +
				"and %s!='%s' " +
				"and %s!='%s' " +
				"and (%s & (%d))=%d " +
				"group by %s,%s " +
				"order by 1 desc,duration desc",
				"start",
				"end",
				"strftime('%Y-%m-%d', datetime(cast(start/1000 as int), 'unixepoch','localtime'))",
				inclusionPart,
				"end",
				"start",
				"History",
				"end",
				allStart,
				"start",
				allEnd,
				"ec_start",
				UsageEvent.DISABLED.name(),
				"ec_start",
				UsageEvent.ENABLED.name(),
				"mask",
				fields,
				fields,
				"strftime('%Y-%m-%d', datetime(cast(start/1000 as int), 'unixepoch','localtime'))",
				inclusionPart);
	
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		try {
			cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					
					// Index 0 is the earliest start in the group and index 1 the latest end.
					// Columns are read by position, so these indexes must follow the select list
					// order.
					Long queryStart = readLong(cursor, 0);
					Long queryEnd = readLong(cursor, 1);
					// Crop the parts of the grouped states lying outside the requested range
					long startCropped = 0;
					long endCropped = 0;
					// Cropping uses the group's earliest start and latest end. For example, with
					// allStart 1000, a group starting at 400 has 600 removed from its duration and
					// reports 1000 as its start. With allEnd 5000, a group ending at 5300 has 300
					// removed.
					if (queryStart < allStart) {
						startCropped = allStart - queryStart;
						queryStart = allStart;
					} 
					if (queryEnd > allEnd) {
						endCropped = queryEnd - allEnd;
					}
					
					String day = cursor.getString(2);
					Boolean poweredOff = readBoolean(cursor, 3);
					Integer airplaneModeState = readInteger(cursor, 4);
					Integer radioState = readInteger(cursor, 5);
					Integer networkType = readInteger(cursor, 6);
					Integer networkSubtype = readInteger(cursor, 7);

					String detailedString = readString(cursor, 8);
					DetailedState detailedState = null;
					// Stored text must be a DetailedState constant name, as insertState writes it
					// through name(). Otherwise valueOf throws, and the outer catch ends the loop
					// with the records read so far.
					if (detailedString != null ) {
						detailedState = DetailedState.valueOf(detailedString);
					}
					
					String ssid = cursor.getString(9);
					String bssid = cursor.getString(10);
					String mccmnc = cursor.getString(11);
					String simMccmnc = cursor.getString(12);
					String operatorName = cursor.getString(13);
					

					Boolean screenOn = readBoolean(cursor, 14);
					Boolean incall = readBoolean(cursor, 15);
					Boolean isRoaming = readBoolean(cursor, 16);
					Integer simState = readInteger(cursor, 17);
					Integer wifiState = readInteger(cursor, 18);
					Boolean gpsEnabled = readBoolean(cursor, 19);
					Integer telephonyState = readInteger(cursor, 20);

					Integer batteryStatus = readInteger(cursor, 21);
					Integer batteryPlugged = readInteger(cursor, 22);
					Integer wifiApState = readInteger(cursor, 23);
					
					// Index 24 is the summed end minus start of the group's rows, less the parts
					// cropped above.
					long duration = cursor.getLong(24) - startCropped - endCropped;
					
					// fields fills both the transition and mask slots. Only the start time, the day
					// and the state values carry data; localDay holds the day as yyyyMMdd, while end
					// and both events are left empty.
					CoverageRecord coverage = new CoverageRecord(
							fields, 
							fields,
							Integer.parseInt(day.replace("-", "")),
							queryStart,
							0, 
							null, 
							null, 
							detailedState, 
							poweredOff, 
							airplaneModeState, 
							radioState, 
							networkType, 
							networkSubtype, 
							ssid, 
							bssid, 
							simMccmnc, 
							mccmnc, 
							operatorName, 
							screenOn, 
							incall, 
							isRoaming, 
							simState,
							wifiState,
							wifiApState, 
							gpsEnabled, telephonyState, batteryStatus, batteryPlugged);
					list.add(new DailyRecord(day, duration, coverage));
				} while (cursor.moveToNext());
			}
		} catch (Throwable t) {
			// Any failure, including a bad cursor read, is logged rather than thrown, so callers
			// get a possibly partial or empty list.
			AppLogger.getInstance().writeThrowable(this, t);
		} finally {
			// If rawQuery failed, cursor is still null and the resulting exception is swallowed
			// here, so the database close below still runs.
			try {
				cursor.close();
			} catch(Throwable t) {
			}
			// Closing under LOCK keeps the close from running while insertState or
			// deleteStatesBefore holds the lock.
			synchronized (LOCK) {
				try {
					db.close();
				} catch(Throwable t) {
				}
			}
		}
		
		initialize(context);
		return list;
	}

	/**
	 * Sums end minus start over rows lying wholly inside [allStart, allEnd], with no mask filter.
	 * This differs from queryDailyUsage, which takes any overlapping row and crops it. Returns
	 * null when the query or read fails, after logging the failure.
	 */
	public Long queryTotalDuration(long allStart, long allEnd) {
		String query = String.format(
				"select sum(%s-%s) duration " +
				"from %s " +
				"where %s>=%d and %s<=%d " +
				"and %s!='%s' " +
				"and %s!='%s'",
				"end",
				"start",
				"History",
				"start",
				allStart,
				"end",
				allEnd,
				"ec_start",
				UsageEvent.DISABLED.name(),
				"ec_start",
				UsageEvent.ENABLED.name());
	
		Cursor cursor = null;
		SQLiteDatabase db = getReadableDatabase();
		try {
			cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				// The finally block still runs after this return, closing both the cursor and the
				// database.
				return cursor.getLong(0);
			}
		} catch (Throwable t) {
			AppLogger.getInstance().writeThrowable(this, t);
		} finally {
			try {
				cursor.close();
			} catch(Throwable t) {
			}
			synchronized (LOCK) {
				try {
					db.close();
				} catch(Throwable t) {
				}
			}
		}
		return null;
	}
	
	/**
	 * These helpers turn a NULL column into null instead of a default value. readBoolean maps 1 to
	 * true and any other integer to false.
	 */
	private Boolean readBoolean(Cursor cursor, int index) {
		return cursor.isNull(index) ? null : (cursor.getInt(index) == 1 ? Boolean.TRUE : Boolean.FALSE);
	}
	private Integer readInteger(Cursor cursor, int index) {
		return cursor.isNull(index) ? null : (cursor.getInt(index));
	}
	private Long readLong(Cursor cursor, int index) {
		return cursor.isNull(index) ? null : (cursor.getLong(index));
	}
	private String readString(Cursor cursor, int index) {
		return cursor.isNull(index) ? null : (cursor.getString(index));
	}

	/**
	 * Writes one interval and returns its new row id, or -1 when the insert fails or throws; both
	 * cases are logged. eventStart, eventEnd, detailedState, poweredOff, screenOn, inCall,
	 * isRoaming and gpsEnabled are dereferenced before any mask check. A null in any of them
	 * throws NullPointerException to the caller before the lock is taken.
	 */
	public long insertState(CoverageRecord stateUsage, long transitions) {
		ContentValues values = new ContentValues();
		values.put("mask", stateUsage.mask);
		values.put("transition", transitions);
		values.put("ec_start", stateUsage.eventStart.name());
		values.put("ec_end", stateUsage.eventEnd.name());
		values.put("localday", stateUsage.localDay);
		values.put("start", stateUsage.start);
		values.put("end", stateUsage.end);
		
		// Each column is stored only when stateUsage.mask shares a bit with its gate, so unmasked
		// values read back as NULL. A gate covering two bits passes if either bit is set: with
		// gate 12 for radio, a mask of 4 or 8 stores radio.
		putIntegerIfMasked(values, "poweredoff", 
				stateUsage.poweredOff.booleanValue() ? 1 : 0, 
				stateUsage.mask, 
				65536L);
		putIntegerIfMasked(values, "airplanemode", 
				stateUsage.airplaneMode, 
				stateUsage.mask, 
				32768L);
		putIntegerIfMasked(values, "radio", 
				stateUsage.radio, 
				stateUsage.mask, 
				12L);
		putIntegerIfMasked(values, "networkType", 
				stateUsage.networkType, 
				stateUsage.mask, 
				32L);
		putIntegerIfMasked(values, "networkSubtype", 
				stateUsage.networkSubtype, 
				stateUsage.mask, 
				192L);
		putStringIfMasked(values, "state", 
				stateUsage.detailedState.name(), 
				stateUsage.mask, 
				2L);
		putStringIfMasked(values, "ssid", 
				stateUsage.ssid, 
				stateUsage.mask, 
				256L);
		putStringIfMasked(values, "bssid", 
				stateUsage.bssid, 
				stateUsage.mask, 
				1073741824L);
		putStringIfMasked(values, "mccmnc", 
				stateUsage.mccmnc, 
				stateUsage.mask, 
				512L);
		putStringIfMasked(values, "simmccmnc", 
				stateUsage.simMccmnc, 
				stateUsage.mask, 
				1024L);
		putStringIfMasked(values, "name", 
				stateUsage.operatorName, 
				stateUsage.mask, 
				2048L);
		putIntegerIfMasked(values, "screenon", 
				stateUsage.screenOn.booleanValue() ? 1 : 0, 
				stateUsage.mask, 
				16384L);
		putIntegerIfMasked(values, "incall", 
				stateUsage.inCall.booleanValue() ? 1 : 0, 
				stateUsage.mask, 
				16L);
		putIntegerIfMasked(values, "isroaming", 
				stateUsage.isRoaming.booleanValue() ? 1 : 0, 
				stateUsage.mask, 
				4096L);
		putIntegerIfMasked(values, "simstate", 
				stateUsage.simState, 
				stateUsage.mask, 
				8192L);
		putIntegerIfMasked(values, "wifistate", 
				stateUsage.wifiState, 
				stateUsage.mask, 
				131072L);
		// wifiapstate uses the same 131072 gate as wifistate, so the two columns are stored or
		// skipped together.
		putIntegerIfMasked(values, "wifiapstate", 
				stateUsage.wifiApState, 
				stateUsage.mask, 
				131072L);
		putIntegerIfMasked(values, "gpsenabled", 
				stateUsage.gpsEnabled.booleanValue() ? 1 : 0, 
				stateUsage.mask, 
				67108864L);
		putIntegerIfMasked(values, "telephonystate", 
				stateUsage.telephonyState, 
				stateUsage.mask, 
				262144L);
		putIntegerIfMasked(values, "batterystatus", 
				stateUsage.batteryStatus, 
				stateUsage.mask, 
				524288L);
		putIntegerIfMasked(values, "batteryplugged", 
				stateUsage.batteryPlugged, 
				stateUsage.mask, 
				1048576L);
		
		// The whole open-insert-close sequence runs under LOCK, so it cannot interleave with
		// another locked write or close.
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			try {
				long result = db.insert("History", null, values);
				// insert reports failure by returning -1 rather than throwing, and that value is
				// returned either way.
				if (result == -1) {
					AppLogger.getInstance().write(this, "insert() - Failed to insert the data !!!");
				}
				return result;
			} catch(Throwable t) {
				AppLogger.getInstance().writeThrowable(this, t);
			} finally {
				try {
					db.close();
				} catch(Throwable t) {	
				}
			}
			
		}
		// Reached only when insert threw.
		return -1;
	}

	/**
	 * An empty string is treated like null and leaves the column NULL.
	 */
	private void putStringIfMasked(ContentValues values, String column, String value, long mask, long targetMaskValue) {
		if ((mask & targetMaskValue) != 0 && value != null && !"".equals(value)) {
			values.put(column, value);
		}
	}

	/**
	 * Unlike the string variant, any non-null value, including 0, is stored.
	 */
	private void putIntegerIfMasked(ContentValues values, String column, Integer value, long mask, long targetMaskValue) {
		if ((mask & targetMaskValue) != 0 && value != null) {
			values.put(column, value);
		}
	}

	/**
	 * Deletes every row whose end is at or before timestamp and returns how many rows went. Rows
	 * that started earlier but end later are kept. Exceptions are not caught here; they reach the
	 * caller after the database is closed.
	 */
	public int deleteStatesBefore(long timestamp) {
		synchronized (LOCK) {
			SQLiteDatabase db = getWritableDatabase();
			try {
				int result = db.delete("History", "end" + "<=" + timestamp, null);
				return result;
			} finally {
				try {
					db.close();
				} catch(Throwable t) {
				}
			}
		}
	}

	/**
	 * Returns raw rows lying wholly within [start, end] whose transition shares at least one bit
	 * with maskTransitions, ordered by _id ascending or descending. A maskTransitions of 0 matches
	 * nothing. Exceptions propagate after cleanup.
	 */
	public List<CoverageRecord> queryStates(long start, long end, boolean ascending, long maskTransitions) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("History");
		builder.setProjectionMap(PROJECTION_MAP);
		String orderBy = "_id" + (ascending ? " ASC" : " DESC");
		SQLiteDatabase db = getReadableDatabase();
		Cursor result = null;
		try {
			result = builder.query(db, PROJECTION_MAP.keySet().toArray(EMPTY_STRINGS), "start" + " >= " + start + " AND " +
					"end" + " <= " + end + " AND " +
					"((" + "transition" + " & " + maskTransitions + ") !=0)",
					null, null, null, orderBy);
			
			List<CoverageRecord> list = new ArrayList<CoverageRecord>();
			if (result.moveToFirst()) {
	            do {	
	            	// Columns are located by name, so their position in the projection does not
	            	// matter. Each row needs ec_start and ec_end naming a UsageEvent, or valueOf
	            	// throws and the whole query fails. NULL state columns become null.
	            	CoverageRecord add = new CoverageRecord(
	            			result.getLong(result.getColumnIndex("transition")),
	            			result.getLong(result.getColumnIndex("mask")),
	            			result.getInt(result.getColumnIndex("localday")),
	            			result.getLong(result.getColumnIndex("start")),
	            			result.getLong(result.getColumnIndex("end")),
	            			UsageEvent.valueOf(result.getString(result.getColumnIndex("ec_start"))),
	            			UsageEvent.valueOf(result.getString(result.getColumnIndex("ec_end"))),
	            			result.isNull(result.getColumnIndex("state")) ? null : DetailedState.valueOf(result.getString(result.getColumnIndex("state"))), 
	            			result.isNull(result.getColumnIndex("poweredoff")) ? null : result.getInt(result.getColumnIndex("poweredoff"))==1, 
	            			result.isNull(result.getColumnIndex("airplanemode")) ? null : result.getInt(result.getColumnIndex("airplanemode")), 
	            			result.isNull(result.getColumnIndex("radio")) ? null : result.getInt(result.getColumnIndex("radio")), 
	            			result.isNull(result.getColumnIndex("networkType")) ? null : result.getInt(result.getColumnIndex("networkType")), 
	            			result.isNull(result.getColumnIndex("networkSubtype")) ? null : result.getInt(result.getColumnIndex("networkSubtype")), 
	            			result.isNull(result.getColumnIndex("ssid")) ? null : result.getString(result.getColumnIndex("ssid")),
	            			result.isNull(result.getColumnIndex("bssid")) ? null : result.getString(result.getColumnIndex("bssid")),
	            			result.isNull(result.getColumnIndex("simmccmnc")) ? null : result.getString(result.getColumnIndex("simmccmnc")),
	            			result.isNull(result.getColumnIndex("mccmnc")) ? null : result.getString(result.getColumnIndex("mccmnc")),
	            			result.isNull(result.getColumnIndex("name")) ? null : result.getString(result.getColumnIndex("name")), 
	            			result.isNull(result.getColumnIndex("screenon")) ? null : result.getInt(result.getColumnIndex("screenon"))==1, 
	            			result.isNull(result.getColumnIndex("incall")) ? null : result.getInt(result.getColumnIndex("incall"))==1, 
	            			result.isNull(result.getColumnIndex("isroaming")) ? null : result.getInt(result.getColumnIndex("isroaming"))==1, 
	            			result.isNull(result.getColumnIndex("simstate")) ? null : result.getInt(result.getColumnIndex("simstate")),
	            			result.isNull(result.getColumnIndex("wifistate")) ? null : result.getInt(result.getColumnIndex("wifistate")),
	            			result.isNull(result.getColumnIndex("wifiapstate")) ? null : result.getInt(result.getColumnIndex("wifiapstate")),
	            			result.isNull(result.getColumnIndex("gpsenabled")) ? null : result.getInt(result.getColumnIndex("gpsenabled"))==1,
	            			result.isNull(result.getColumnIndex("telephonystate")) ? null : result.getInt(result.getColumnIndex("telephonystate")),
	            			result.isNull(result.getColumnIndex("batterystatus")) ? null : result.getInt(result.getColumnIndex("batterystatus")),
	            			result.isNull(result.getColumnIndex("batteryplugged")) ? null : result.getInt(result.getColumnIndex("batteryplugged")));
	            	list.add(add);
	            } while (result.moveToNext());
	        }
			return list;
		} finally {
			try {
				// result is null when builder.query itself threw. The NullPointerException raised
				// here is swallowed so that the database still closes and the original exception
				// propagates.
				result.close();
			} catch(Throwable t) {
			}
			synchronized (LOCK) {
				try {
					db.close();
				} catch(Throwable t) {
				}
			}
		}
	}
	
	/**
	 * Returns the stored daily totals for [rangeStart, rangeEnd] plus the live state. Pending
	 * records are flushed first so that the query sees them. Then, when usage or coverage
	 * monitoring is on, the current state is added to its matching day group or appended as a new
	 * record.
	 */
	public List<DailyRecord> queryNetworkStateTotals(BrilevexApplication context, long rangeStart, long rangeEnd, long fields) {
		AppLogger.getInstance().write(this, "queryForNetworkStateTotals() - Starting for start=" + rangeStart + " end=" + rangeEnd);
		List<DailyRecord> records = new ArrayList<DailyRecord>();

		// Time of the call, passed to loadCurrentRecord below.
		long start = System.currentTimeMillis();
		NetworkUsageService.flushDailyRecords(context, 1L);
				
		records.addAll(queryDailyUsage(context, rangeStart, rangeEnd, fields));

		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

		boolean addedToExisting = false;
		if (CommonCONST.isUsageMonitoringEnabled(context) ||
				CommonCONST.isCoverageMonitoringEnabled(context)) {
			CoverageRecord currentState = NetworkUsageService.loadCurrentRecord(context, start, UsageEvent.NOW);
			// A state opened by DISABLED is left out, matching the SQL exclusion of DISABLED rows; with no
			// current state (none loaded yet) only the stored totals are returned.
			if (currentState != null && UsageEvent.DISABLED != currentState.eventStart) {
				// Add the current, not yet stored state to the first matching total
				for (DailyRecord record : records) {
					// A record matches when the mask, the yyyyMMdd day of the current start and
					// the listed state values all agree; poweredOff, airplaneMode, wifiApState and
					// gpsEnabled are not compared. Only the first match receives the current
					// duration, because addedToExisting blocks any later ones.
					if (!addedToExisting &&
							currentState != null &&
							record.coverage.mask == currentState.mask &&
							NetworkUsageService.valuesEqual(String.valueOf(record.coverage.localDay), format.format(currentState.start)) &&
							NetworkUsageService.valuesEqual(record.coverage.radio, currentState.radio) &&
							NetworkUsageService.valuesEqual(record.coverage.networkType, currentState.networkType) &&
							NetworkUsageService.valuesEqual(record.coverage.networkSubtype, currentState.networkSubtype) &&
							NetworkUsageService.valuesEqual(record.coverage.detailedState, currentState.detailedState) &&
							NetworkUsageService.valuesEqual(record.coverage.ssid, currentState.ssid) &&
							NetworkUsageService.valuesEqual(record.coverage.bssid, currentState.bssid) &&
							NetworkUsageService.valuesEqual(record.coverage.mccmnc, currentState.mccmnc) &&
							NetworkUsageService.valuesEqual(record.coverage.simMccmnc, currentState.simMccmnc) &&
							NetworkUsageService.valuesEqual(record.coverage.operatorName, currentState.operatorName) &&
							NetworkUsageService.valuesEqual(record.coverage.screenOn, currentState.screenOn) &&
							NetworkUsageService.valuesEqual(record.coverage.inCall, currentState.inCall) &&
							NetworkUsageService.valuesEqual(record.coverage.isRoaming, currentState.isRoaming) &&
							NetworkUsageService.valuesEqual(record.coverage.simState, currentState.simState) &&
							NetworkUsageService.valuesEqual(record.coverage.wifiState, currentState.wifiState) &&
							NetworkUsageService.valuesEqual(record.coverage.telephonyState, currentState.telephonyState) &&
							NetworkUsageService.valuesEqual(record.coverage.batteryStatus, currentState.batteryStatus) &&
							NetworkUsageService.valuesEqual(record.coverage.batteryPlugged, currentState.batteryPlugged)) {
						addedToExisting = true;
						// For example, a stored group of 3,600,000 ms plus a current state running
						// from 10,000 to 70,000 becomes 3,660,000.
						record.duration += (currentState.end - currentState.start);
					} 
				}
				
				// With no matching group, the current state becomes its own record, keyed by the
				// yyyy-MM-dd date of its start.
				if (!addedToExisting) {
					AppLogger.getInstance().write(this, "Never found a state totals to add current to, adding one to the end. Added = " + currentState);
					DailyRecord toAdd = new DailyRecord(new SimpleDateFormat("yyyy-MM-dd").format(currentState.start), (currentState.end - currentState.start), currentState);
					records.add(toAdd);
				}
			}
		}
		// The total is only logged and does not change the returned records.
		int sum = 0;
		for (DailyRecord record : records) {
			sum += record.duration;
		}

		AppLogger.getInstance().write(this, "Overall duration = " + sum);

		return records;
	}

	public static void initialize(BrilevexApplication application) {
	}
	
}
