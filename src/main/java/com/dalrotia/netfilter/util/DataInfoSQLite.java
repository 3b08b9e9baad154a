/*
 * Opens netfilter.db through SQLiteOpenHelper and creates its five tables the first time the file
 * is opened. Callers name tables and columns with the constants here and go through the thin
 * insert, update, delete and query wrappers, each of which works on getWritableDatabase. Rows in
 * the size and real-time tables are told apart by their type column, which holds one of the TYPE
 * constants.
 */
package com.dalrotia.netfilter.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The traffic database. Callers read columns by index, so each table's column order is fixed:
 * uid table _id, uid, pkg, name, g23, wifi, t_size; per-uid size table uid, t_size, t_in_size,
 * t_out_size, type; whole-device table _id, mobile size/in/out, Wi-Fi size/in/out, total
 * size/in/out, type; real-time table _id, dtimes, type; app table _id, pkg.
 */
public class DataInfoSQLite extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "netfilter.db";
	/**
	 * onCreate runs only when the database file does not exist yet, so a changed schema reaches
	 * installed copies only through a higher version here and the matching work in onUpgrade.
	 */
	private static final int DATABASE_VERSION = 1;

	public static final String UID_INFO_TABLE = "uid_info";
	public static final String UID_SIZE_TABLE = "uid_size";
	public static final String FM_INFO_TABLE = "fm_info";
	public static final String REAL_TIME_TABLE = "real_time";
	public static final String APP_INFO_TABLE = "app_info";

	public static final String UID = "uid";
	public static final String PKG = "pkg";
	public static final String NAME = "name";
	public static final String G23 = "g23";
	public static final String WIFI = "wifi";
	public static final String T_SIZE = "t_size";
	public static final String T_IN_SIZE = "t_in_size";
	public static final String T_OUT_SIZE = "t_out_size";
	public static final String G23_SIZE = "g23_size";
	public static final String G23_IN_SIZE = "g23_in_size";
	public static final String G23_OUT_SIZE = "g23_out_size";
	public static final String WIFI_SIZE = "wifi_size";
	public static final String WIFI_IN_SIZE = "wifi_in_size";
	public static final String WIFI_OUT_SIZE = "wifi_out_size";
	public static final String DTIMES = "dtimes";
	public static final String TYPE = "type";

	/** Row types: AGO and THIS add up to the totals, DAY and RESET are the day and month snapshots. */
	public static final int TYPE_AGO = 0;
	/**
	 * TYPE_THIS is 1, one past TYPE_AGO; the values are stored in the type column, so changing one
	 * makes older rows read as a different kind.
	 */
	public static final int TYPE_THIS = 1;
	public static final int TYPE_DAY = 2;
	public static final int TYPE_RESET = 3;
	/** Further real-time rows. */
	public static final int TYPE_UIDS_TOTAL = 4;
	/**
	 * TYPE_UIDS_TOTAL and TYPE_S_ML continue the same numbering, so a new type needs a value not
	 * yet used, 6 or above.
	 */
	public static final int TYPE_S_ML = 5;

	public DataInfoSQLite(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// SQLite has no boolean type, so the g23 and wifi flags are kept in INTEGER columns.
		// Because callers read by index, a new column belongs at the end.
		db.execSQL("CREATE TABLE " + UID_INFO_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ UID + " INTEGER, " + PKG + " TEXT, " + NAME + " TEXT, " + G23 + " INTEGER, "
				+ WIFI + " INTEGER, " + T_SIZE + " INTEGER)");
		// uid_size has no _id and no key, so nothing here stops two rows from having the same uid
		// and type.
		db.execSQL("CREATE TABLE " + UID_SIZE_TABLE + " (" + UID + " INTEGER, " + T_SIZE + " INTEGER, "
				+ T_IN_SIZE + " INTEGER, " + T_OUT_SIZE + " INTEGER, " + TYPE + " INTEGER)");
		// fm_info keeps its mobile, Wi-Fi and total columns in that order, each as size, in, out,
		// matching the order given in the class comment.
		db.execSQL("CREATE TABLE " + FM_INFO_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ G23_SIZE + " INTEGER, " + G23_IN_SIZE + " INTEGER, " + G23_OUT_SIZE + " INTEGER, "
				+ WIFI_SIZE + " INTEGER, " + WIFI_IN_SIZE + " INTEGER, " + WIFI_OUT_SIZE + " INTEGER, "
				+ T_SIZE + " INTEGER, " + T_IN_SIZE + " INTEGER, " + T_OUT_SIZE + " INTEGER, "
				+ TYPE + " INTEGER)");
		db.execSQL("CREATE TABLE " + REAL_TIME_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ DTIMES + " INTEGER, " + TYPE + " INTEGER)");
		db.execSQL("CREATE TABLE " + APP_INFO_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ PKG + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * getWritableDatabase opens the database on first use and returns the same open handle on
	 * later calls, so the wrappers add no open or close of their own.
	 */
	public int delete(String table, String whereClause, String[] whereArgs) {
		return getWritableDatabase().delete(table, whereClause, whereArgs);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return getWritableDatabase().insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return getWritableDatabase().update(table, values, whereClause, whereArgs);
	}

	/**
	 * Passes null for groupBy and having, making this the ungrouped form of the seven-argument
	 * query below.
	 */
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String orderBy) {
		return query(table, columns, selection, selectionArgs, null, null, orderBy);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		// Reads also go through the writable handle, so the first call of any wrapper is the one
		// that creates the tables on a fresh install.
		return getWritableDatabase().query(table, columns, selection, selectionArgs, groupBy, having,
				orderBy);
	}
}
