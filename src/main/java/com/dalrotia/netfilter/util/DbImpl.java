/*
 * Keeps per-app and whole-device traffic counters in a DataInfoSQLite store and derives totals
 * from them. Each counter table holds one row per kind (TYPE_AGO, TYPE_THIS, TYPE_DAY,
 * TYPE_RESET). updateFmThis and updateUidsThis copy current byte counts from FwApi into the
 * TYPE_THIS rows, and AGO plus THIS is read as the running total. updateFmADR and updateUidsADR
 * copy that total into a DAY or RESET row, which later queries subtract as a baseline. The kind
 * rows must first be created by initFmInfo and insertUidInfo (through getInitApps), because the
 * update methods only change existing rows and never insert. refresh prunes uids that lack
 * INTERNET before adding newly seen apps.
 */
package com.dalrotia.netfilter.util;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.dalrotia.firewall.sdk.FwApi;
import com.dalrotia.netfilter.config.StateMoblieWifi;

import java.util.List;
import java.util.Map;

public class DbImpl {

	/**
	 * Projection for updateUidsADR, which reads total, received and sent sizes by positions 0 to
	 * 2; TYPE is selected but never read.
	 */
	private static String[] queryUidCols = { DataInfoSQLite.T_SIZE,
			DataInfoSQLite.T_IN_SIZE, DataInfoSQLite.T_OUT_SIZE,
			DataInfoSQLite.TYPE };
	/**
	 * Single-column projection used by queryUidTotal and the three-argument queryUidDR, both of
	 * which read position 0.
	 */
	private static String[] queryUidTSizeCols = { DataInfoSQLite.T_SIZE };
	/**
	 * Size at position 0 and kind at position 1, so queryUidDR and queryUidsSize can decide per
	 * row whether to add or subtract.
	 */
	private static String[] queryDRArray = { DataInfoSQLite.T_SIZE,
			DataInfoSQLite.TYPE };
	/**
	 * Mobile, Wi-Fi and overall size in that order; queryFmTotal and queryFmDR return arrays
	 * indexed the same way.
	 */
	private static String[] queryFmCols = { DataInfoSQLite.G23_SIZE,
			DataInfoSQLite.WIFI_SIZE, DataInfoSQLite.T_SIZE };

	/**
	 * Empties the table and inserts four zeroed rows, one per kind. The same ContentValues is
	 * reused and only TYPE changes between inserts. Later updates only rewrite these rows, so
	 * updateFmThis and updateFmADR change nothing until this has run.
	 */
	public static void initFmInfo(DataInfoSQLite db) {
		db.delete(DataInfoSQLite.FM_INFO_TABLE, null, null);
		ContentValues cv = new ContentValues();
		cv.put(DataInfoSQLite.T_SIZE, 0);
		cv.put(DataInfoSQLite.T_IN_SIZE, 0);
		cv.put(DataInfoSQLite.T_OUT_SIZE, 0);

		cv.put(DataInfoSQLite.G23_SIZE, 0);
		cv.put(DataInfoSQLite.G23_IN_SIZE, 0);
		cv.put(DataInfoSQLite.G23_OUT_SIZE, 0);

		cv.put(DataInfoSQLite.WIFI_SIZE, 0);
		cv.put(DataInfoSQLite.WIFI_IN_SIZE, 0);
		cv.put(DataInfoSQLite.WIFI_OUT_SIZE, 0);

		cv.put(DataInfoSQLite.TYPE, DataInfoSQLite.TYPE_AGO);
		db.insert(DataInfoSQLite.FM_INFO_TABLE, null, cv);
		cv.put(DataInfoSQLite.TYPE, DataInfoSQLite.TYPE_THIS);
		db.insert(DataInfoSQLite.FM_INFO_TABLE, null, cv);
		cv.put(DataInfoSQLite.TYPE, DataInfoSQLite.TYPE_DAY);
		db.insert(DataInfoSQLite.FM_INFO_TABLE, null, cv);
		cv.put(DataInfoSQLite.TYPE, DataInfoSQLite.TYPE_RESET);
		db.insert(DataInfoSQLite.FM_INFO_TABLE, null, cv);
	}

	/**
	 * Resets the table to six rows, one per kind, each with its starting DTIMES. updateRealTime
	 * later rewrites these rows by kind.
	 */
	public static void initRealTime(DataInfoSQLite db) {
		db.delete(DataInfoSQLite.REAL_TIME_TABLE, null, null);
		ContentValues cv = new ContentValues();
		cv.put(DataInfoSQLite.TYPE, DataInfoSQLite.TYPE_AGO);
		cv.put(DataInfoSQLite.DTIMES, 1);
		db.insert(DataInfoSQLite.REAL_TIME_TABLE, null, cv);

		cv.put(DataInfoSQLite.TYPE, DataInfoSQLite.TYPE_THIS);
		cv.put(DataInfoSQLite.DTIMES, 0);
		db.insert(DataInfoSQLite.REAL_TIME_TABLE, null, cv);

		cv.put(DataInfoSQLite.TYPE, DataInfoSQLite.TYPE_DAY);
		cv.put(DataInfoSQLite.DTIMES, -1);
		db.insert(DataInfoSQLite.REAL_TIME_TABLE, null, cv);

		cv.put(DataInfoSQLite.TYPE, DataInfoSQLite.TYPE_RESET);
		cv.put(DataInfoSQLite.DTIMES, -1);
		db.insert(DataInfoSQLite.REAL_TIME_TABLE, null, cv);

		cv.put(DataInfoSQLite.TYPE, DataInfoSQLite.TYPE_UIDS_TOTAL);
		cv.put(DataInfoSQLite.DTIMES, 0);
		db.insert(DataInfoSQLite.REAL_TIME_TABLE, null, cv);

		cv.put(DataInfoSQLite.TYPE, DataInfoSQLite.TYPE_S_ML);
		cv.put(DataInfoSQLite.DTIMES, 30);
		db.insert(DataInfoSQLite.REAL_TIME_TABLE, null, cv);
	}

	/**
	 * Overwrites DTIMES on every row of the given kind; when no such row exists, nothing is
	 * written.
	 */
	public static void updateRealTime(DataInfoSQLite db, long time, int type) {
		ContentValues cv = new ContentValues();
		cv.put(DataInfoSQLite.DTIMES, time);
		db.update(DataInfoSQLite.REAL_TIME_TABLE, cv,
				DataInfoSQLite.TYPE + "=" + type, null);
	}

	/**
	 * Returns -1 when no row of that kind exists. Otherwise it returns the first match's value at
	 * column position 1, which depends on the table's column order because every column is
	 * selected.
	 */
	public static long findRealTime(DataInfoSQLite db, int type) {
		Cursor cs = db.query(DataInfoSQLite.REAL_TIME_TABLE, null,
				DataInfoSQLite.TYPE + "=" + type, null, null);
		if (cs.getCount() == 0) {
			cs.close();
			return -1;
		} else {
			cs.moveToFirst();
			long time = cs.getLong(1);
			cs.close();
			return time;
		}
	}

	/**
	 * Creates the four zeroed size rows for a uid, one per kind, and returns the row id reported
	 * for the last insert (TYPE_RESET).
	 */
	private static long initSizeInfo(DataInfoSQLite db, int uid) {
		ContentValues cv = new ContentValues();
		cv.put(DataInfoSQLite.UID, uid);

		cv.put(DataInfoSQLite.T_SIZE, 0);
		cv.put(DataInfoSQLite.T_IN_SIZE, 0);
		cv.put(DataInfoSQLite.T_OUT_SIZE, 0);

		cv.put(DataInfoSQLite.TYPE, DataInfoSQLite.TYPE_AGO);
		db.insert(DataInfoSQLite.UID_SIZE_TABLE, null, cv);
		cv.put(DataInfoSQLite.TYPE, DataInfoSQLite.TYPE_THIS);
		db.insert(DataInfoSQLite.UID_SIZE_TABLE, null, cv);
		cv.put(DataInfoSQLite.TYPE, DataInfoSQLite.TYPE_DAY);
		db.insert(DataInfoSQLite.UID_SIZE_TABLE, null, cv);

		cv.put(DataInfoSQLite.TYPE, DataInfoSQLite.TYPE_RESET);
		return db.insert(DataInfoSQLite.UID_SIZE_TABLE, null, cv);
	}

	/**
	 * The returned id comes from the info-row insert, not from the size rows. The size rows are
	 * created even if that insert fails, so updateUidsThis and updateUidsADR always have rows to
	 * update.
	 */
	public static long insertUidInfo(DataInfoSQLite db, ContentValues cv,
			int uid) {
		long id = db.insert(DataInfoSQLite.UID_INFO_TABLE, null, cv);
		initSizeInfo(db, uid);
		return id;
	}

	public static void delUidInfo(DataInfoSQLite db, int uid) {
		db.delete(DataInfoSQLite.UID_INFO_TABLE, DataInfoSQLite.UID + "=" + uid,
				null);
	}

	public static void updateUidInfoByUid(DataInfoSQLite db, int uid,
			ContentValues cv) {
		db.update(DataInfoSQLite.UID_INFO_TABLE, cv, DataInfoSQLite.UID + "="
				+ uid, null);
	}

	/**
	 * Every info row, largest T_SIZE first; updateUidsThis keeps that column equal to AGO plus
	 * THIS minus RESET.
	 */
	public static Cursor findUidsInfo(DataInfoSQLite db) {
		return db.query(DataInfoSQLite.UID_INFO_TABLE, null, null, null,
				null, null, DataInfoSQLite.T_SIZE + " desc");
	}

	/**
	 * Runs the same query as findUidsInfo.
	 */
	public static Cursor findUidsInfoFc(DataInfoSQLite db) {
		return db.query(DataInfoSQLite.UID_INFO_TABLE, null, null, null,
				null, null, DataInfoSQLite.T_SIZE + " desc");
	}

	public static Cursor findUidInfoByUid(DataInfoSQLite db, int uid) {
		return db.query(DataInfoSQLite.UID_INFO_TABLE, null,
				DataInfoSQLite.UID + "=" + uid, null, null, null, null);
	}

	public static Cursor findAppInfoByPkg(DataInfoSQLite db, String pkg) {
		// pkg is passed as a bound argument instead of being concatenated into the selection.
		return db.query(DataInfoSQLite.APP_INFO_TABLE, null,
				DataInfoSQLite.PKG + "=?", new String[] { pkg }, null, null,
				null);
	}

	public static void insertAppInfo(DataInfoSQLite db, ContentValues cv) {
		db.insert(DataInfoSQLite.APP_INFO_TABLE, null, cv);
	}

	/**
	 * 刷新
	 * 
	 * @param db
	 */
	public static void refresh(Context ctx, DataInfoSQLite db) {
		// Rows for uids that vanished or lost INTERNET are removed first; rows are then added for
		// apps not yet stored.
		clearEmptyUid(ctx, db);
		getInitApps(ctx, db);
	}

	public static void getInitApps(Context ctx, DataInfoSQLite db) {
		// Adds an info row and its size rows for each installed app granted INTERNET whose uid has
		// no info row yet. When several apps share a uid, only the first one in the list gets a
		// row.
		PackageManager pkgmanager = ctx.getPackageManager();
		List<ApplicationInfo> installed = pkgmanager
				.getInstalledApplications(0);
		// Built once: the flags and T_SIZE stay false and 0 for every insert, while UID, PKG and
		// NAME are overwritten for each new uid.
		ContentValues uidCv = new ContentValues();
		uidCv.put(DataInfoSQLite.G23, false);
		uidCv.put(DataInfoSQLite.WIFI, false);
		uidCv.put(DataInfoSQLite.T_SIZE, 0);
		for (ApplicationInfo apinfo : installed) {
			if (pkgmanager.checkPermission(Manifest.permission.INTERNET,
					apinfo.packageName) == PackageManager.PERMISSION_GRANTED) {
				// The lookup is by uid, so an existing row is left as it is and is never refreshed
				// here.
				Cursor uidCs = findUidInfoByUid(db, apinfo.uid);
				if (uidCs.getCount() == 0) {
					uidCv.put(DataInfoSQLite.UID, apinfo.uid);
					uidCv.put(DataInfoSQLite.PKG, apinfo.packageName);
					String name = pkgmanager.getApplicationLabel(apinfo)
							.toString();
					if (name != null) {
						uidCv.put(DataInfoSQLite.NAME, name);
					} else {
						uidCv.put(DataInfoSQLite.NAME, "");
					}
					insertUidInfo(db, uidCv, apinfo.uid);
				}
				uidCs.close();
			}

		}
	}

	public static void clearEmptyUid(Context ctx, DataInfoSQLite db) {
		// Deletes a uid's info row when the package manager returns no packages for it, or when
		// none of its packages is granted INTERNET; a single granted package keeps the row.
		PackageManager pkgmanager = ctx.getPackageManager();
		Cursor uidCs = db.query(DataInfoSQLite.UID_INFO_TABLE,
				new String[] { DataInfoSQLite.UID }, null, null, null);
		for (int i = 0; i < uidCs.getCount(); i++) {
			uidCs.moveToPosition(i);
			int uid = uidCs.getInt(uidCs.getColumnIndex(DataInfoSQLite.UID));
			String[] pkgs = pkgmanager.getPackagesForUid(uid);
			boolean isClear = true;
			if (pkgs != null) {
				for (String pkg : pkgs) {
					if (pkgmanager.checkPermission(
							Manifest.permission.INTERNET, pkg) == PackageManager.PERMISSION_GRANTED) {
						isClear = false;
						break;
					}
				}
				if (isClear)
					db.delete(DataInfoSQLite.UID_INFO_TABLE,
							DataInfoSQLite.UID + "=" + uid, null);
			} else {
				db.delete(DataInfoSQLite.UID_INFO_TABLE, DataInfoSQLite.UID
						+ "=" + uid, null);
			}
		}
		uidCs.close();
	}

	/**
	 * 获取应用状态信息
	 *
	 * @param disableUids
	 * @param cs
	 * @return
	 */
	public static Map<Integer, StateMoblieWifi> getUidsState(
			Map<Integer, StateMoblieWifi> disableUids, Cursor cs) {
		// The caller's map is cleared and refilled, and that same instance is returned.
		disableUids.clear();
		for (int i = 0; i < cs.getCount(); i++) {
			cs.moveToPosition(i);
			boolean g23_isSelect = false;
			// Columns are read by position: 4 and 5 become the two flags, and any non-zero value
			// counts as true. The cursor must therefore have the full info-table layout, as
			// findUidsInfo provides.
			int g23_int = cs.getInt(4);
			if (g23_int == 0)
				g23_isSelect = false;
			else
				g23_isSelect = true;
			boolean wifi_isSelect = false;
			int wifi_int = cs.getInt(5);
			if (wifi_int == 0)
				wifi_isSelect = false;
			else
				wifi_isSelect = true;
			// Position 1 is the map key; if a uid appears twice, the later row wins.
			disableUids.put(cs.getInt(1), new StateMoblieWifi(g23_isSelect,
					wifi_isSelect));
		}
		return disableUids;
	}

	/**
	 * 整机流量本次
	 *
	 * @param db
	 * @param api
	 */
	public static void updateFmThis(DataInfoSQLite db, FwApi api) {
		long g23_in = 0;
		long g23_out = 0;
		long wifi_in = 0;
		long wifi_out = 0;
		long t = 0;
		// A failing read leaves the stored rows as they are until the next reading.
		try {
			g23_in = api.getMobileRxBytes();
			g23_out = api.getMobileTxBytes();
			wifi_in = api.getWifiRxBytes();
			wifi_out = api.getWifiTxBytes();
		} catch (Exception e) {
			return;
		}
		// The per-network columns take the raw counter values just read, with no adjustment.
		ContentValues cv = new ContentValues();
		cv.put(DataInfoSQLite.G23_SIZE, g23_in + g23_out);
		cv.put(DataInfoSQLite.G23_IN_SIZE, g23_in);
		cv.put(DataInfoSQLite.G23_OUT_SIZE, g23_out);
		cv.put(DataInfoSQLite.WIFI_SIZE, wifi_in + wifi_out);
		cv.put(DataInfoSQLite.WIFI_IN_SIZE, wifi_in);
		cv.put(DataInfoSQLite.WIFI_OUT_SIZE, wifi_out);

		Cursor sizeCs = db.query(
				DataInfoSQLite.FM_INFO_TABLE,
				new String[] { DataInfoSQLite.WIFI_SIZE,
						DataInfoSQLite.WIFI_IN_SIZE,
						DataInfoSQLite.WIFI_OUT_SIZE, DataInfoSQLite.TYPE },
				DataInfoSQLite.TYPE + "=" + DataInfoSQLite.TYPE_AGO + " or "
						+ DataInfoSQLite.TYPE + "=" + DataInfoSQLite.TYPE_THIS,
				null, DataInfoSQLite.TYPE + " desc");

		// After the loop, t, t_in and t_out hold the Wi-Fi columns of AGO plus THIS.
		long t_in = 0;
		long t_out = 0;
		int type = 0;

		boolean isUpdateAgo = false;

		for (int j = 0; j < sizeCs.getCount(); j++) {
			sizeCs.moveToPosition(j);
			t += sizeCs.getLong(0);
			t_in += sizeCs.getLong(1);
			t_out += sizeCs.getLong(2);
			type = sizeCs.getInt(3);
			if (type == DataInfoSQLite.TYPE_THIS) {
				// A stored THIS Wi-Fi total larger than the new reading means the counter went
				// backwards.
				if (sizeCs.getLong(0) > wifi_in + wifi_out) {
					isUpdateAgo = true;
				}
			}
		}
		// Folds the old THIS Wi-Fi values into AGO before THIS is overwritten, so AGO plus THIS
		// keeps growing. Example: AGO 500, THIS 300, new reading 40; AGO becomes 800 and THIS 40,
		// giving 840 instead of 340.
		if (isUpdateAgo) {
			ContentValues cvAgo = new ContentValues();
			cvAgo.put(DataInfoSQLite.WIFI_SIZE, t);
			cvAgo.put(DataInfoSQLite.WIFI_IN_SIZE, t_in);
			cvAgo.put(DataInfoSQLite.WIFI_OUT_SIZE, t_out);
			db.update(DataInfoSQLite.FM_INFO_TABLE, cvAgo,
					DataInfoSQLite.TYPE + "=" + DataInfoSQLite.TYPE_AGO, null);
		}
		sizeCs.close();

		// The overall columns are mobile plus Wi-Fi from the current reading.
		cv.put(DataInfoSQLite.T_SIZE, g23_in + g23_out + wifi_in + wifi_out);
		cv.put(DataInfoSQLite.T_IN_SIZE, g23_in + wifi_in);
		cv.put(DataInfoSQLite.T_OUT_SIZE, g23_out + wifi_out);

		db.update(DataInfoSQLite.FM_INFO_TABLE, cv, DataInfoSQLite.TYPE + "="
				+ DataInfoSQLite.TYPE_THIS, null);
	}

	/**
	 * 应用本次
	 *
	 * @param db
	 * @param api
	 */
	public static void updateUidsThis(DataInfoSQLite db, FwApi api) {
		// For each stored uid, writes the live counters into its THIS size row, then refreshes
		// T_SIZE on its info row.
		Cursor uidsCs = db
				.query(DataInfoSQLite.UID_INFO_TABLE,
						new String[] { DataInfoSQLite.UID }, null, null, null);
		long size = 0;
		int uid = 0;
		long in = 0;
		long out = 0;
		ContentValues cv = new ContentValues();
		for (int i = 0; i < uidsCs.getCount(); i++) {
			in = 0;
			out = 0;
			// Cleared on every pass so that a uid skipped by the catch carries no values into the
			// next one.
			cv.clear();
			uidsCs.moveToPosition(i);
			uid = uidsCs.getInt(0);
			// A failing read leaves this uid's rows as they are.
			try {
				in = api.getUIDRxBytes(uid);
				out = api.getUIDTxBytes(uid);
			} catch (Exception e) {
				continue;
			}
			size = in + out;
			cv.put(DataInfoSQLite.T_SIZE, size);
			cv.put(DataInfoSQLite.T_IN_SIZE, in);
			cv.put(DataInfoSQLite.T_OUT_SIZE, out);
			db.update(DataInfoSQLite.UID_SIZE_TABLE, cv, DataInfoSQLite.UID
					+ "=" + uid + " and " + DataInfoSQLite.TYPE + "="
					+ DataInfoSQLite.TYPE_THIS, null);
			// Cleared so that the in and out sizes put above are not written into the info table.
			cv.clear();
			// Runs after THIS is written and uses AGO plus THIS minus RESET. Example: AGO 1000,
			// THIS 200, RESET 300 gives 900, the value findUidsInfo sorts by.
			cv.put(DataInfoSQLite.T_SIZE, queryUidDR(db, uid)[1]);
			db.update(DataInfoSQLite.UID_INFO_TABLE, cv, DataInfoSQLite.UID
					+ "=" + uid, null);
		}
		uidsCs.close();
	}

	/**
	 * 应用流量日和最近
	 *
	 * @param db
	 * @param type
	 */
	public static void updateUidsADR(DataInfoSQLite db, int type) {
		// Copies each uid's AGO plus THIS sizes into its row of the given kind, to serve as a
		// baseline. Example: AGO 100, THIS 50 sets DAY to 150; once THIS reaches 80, queryUidDR
		// gives 100 + 80 − 150 = 30.
		Cursor uidsCs = db
				.query(DataInfoSQLite.UID_INFO_TABLE,
						new String[] { DataInfoSQLite.UID }, null, null, null);
		long t = 0;
		long t_in = 0;
		long t_out = 0;
		int uid = 0;
		ContentValues cv = new ContentValues();
		for (int i = 0; i < uidsCs.getCount(); i++) {
			t = 0;
			t_in = 0;
			t_out = 0;
			cv.clear();
			uidsCs.moveToPosition(i);
			uid = uidsCs.getInt(0);
			// One query per uid, limited to its AGO and THIS rows.
			Cursor sizeCs = db.query(DataInfoSQLite.UID_SIZE_TABLE,
					queryUidCols, "("
					+ DataInfoSQLite.TYPE + "=" + DataInfoSQLite.TYPE_AGO
					+ " or " + DataInfoSQLite.TYPE + "="
					+ DataInfoSQLite.TYPE_THIS + ") and "
					+ DataInfoSQLite.UID + "=" + uid,
					null, null);

			for (int j = 0; j < sizeCs.getCount(); j++) {
				sizeCs.moveToPosition(j);
				t += sizeCs.getLong(0);
				t_in += sizeCs.getLong(1);
				t_out += sizeCs.getLong(2);
			}
			sizeCs.close();
			cv.put(DataInfoSQLite.T_SIZE, t);
			cv.put(DataInfoSQLite.T_IN_SIZE, t_in);
			cv.put(DataInfoSQLite.T_OUT_SIZE, t_out);
			// With no row of the given kind for this uid, the update changes nothing.
			db.update(DataInfoSQLite.UID_SIZE_TABLE, cv, DataInfoSQLite.UID
					+ "=" + uid + " and " + DataInfoSQLite.TYPE + "=" + type,
					null);
		}
		uidsCs.close();
	}

	/**
	 * 某个应用总流量
	 *
	 * @param db
	 * @param uid
	 * @return
	 */
	public static long queryUidTotal(DataInfoSQLite db, int uid) {
		// Sums T_SIZE over the uid's AGO and THIS rows; returns 0 when it has neither.
		Cursor cs = db.query(
				DataInfoSQLite.UID_SIZE_TABLE,
				queryUidTSizeCols,
				"("
						+ DataInfoSQLite.TYPE + "=" + DataInfoSQLite.TYPE_AGO
						+ " or " + DataInfoSQLite.TYPE + "="
						+ DataInfoSQLite.TYPE_THIS + ") and "
						+ DataInfoSQLite.UID + "=" + uid, null, null);
		long t = 0;
		for (int i = 0; i < cs.getCount(); i++) {
			cs.moveToPosition(i);
			t += cs.getLong(0);
		}
		cs.close();
		return t;
	}

	/**
	 * 某个应用的日或最近流量
	 *
	 * @param db
	 * @param uid
	 * @param type
	 * @return
	 */
	public static long queryUidDR(DataInfoSQLite db, int uid, int type) {
		// Returns the stored T_SIZE of the first row of that kind, or 0 when there is none.
		// Nothing is subtracted, so for DAY or RESET this is the baseline itself, not the usage
		// since it.
		Cursor cs = db.query(
				DataInfoSQLite.UID_SIZE_TABLE,
				queryUidTSizeCols,
				DataInfoSQLite.TYPE + "=" + type + " and " + DataInfoSQLite.UID
						+ "=" + uid, null, null);
		long t = 0;
		if (cs.getCount() > 0) {
			cs.moveToFirst();
			t = cs.getLong(0);
		}
		cs.close();
		return t;
	}

    /**
     * 获取日或最近
     *
     * @param db
     * @param uid
     * @return
     */
    public static long[] queryUidDR(DataInfoSQLite db, int uid) {
        // Returns [AGO+THIS−DAY, AGO+THIS−RESET] from all of the uid's size rows, ignoring other
        // kinds. Example: AGO 100, THIS 80, DAY 150, RESET 60 gives [30, 120]; a uid with no rows
        // gives [0, 0].
        Cursor cs = db.query(
                DataInfoSQLite.UID_SIZE_TABLE,
                queryDRArray,
                DataInfoSQLite.UID + "=" + uid, null, null);
        long[] t = new long[2];
        int type = 0;
        long dSize = 0;
        long mSize = 0;

        for (int i = 0; i < cs.getCount(); i++) {
            cs.moveToPosition(i);
            type = cs.getInt(1);
            switch (type) {
                case DataInfoSQLite.TYPE_AGO:
                    dSize += cs.getLong(0);
                    mSize += cs.getLong(0);
                    break;
                case DataInfoSQLite.TYPE_THIS:
                    dSize += cs.getLong(0);
                    mSize += cs.getLong(0);
                    break;
                case DataInfoSQLite.TYPE_DAY:
                    dSize -= cs.getLong(0);
                    break;
                case DataInfoSQLite.TYPE_RESET:
                    mSize -= cs.getLong(0);
                    break;
            }
        }
        cs.close();
        t[0] = dSize;
        t[1] = mSize;
        return t;
    }

	/**
	 * 整机流量日或最近
	 *
	 * @param db
	 * @param type
	 */
	public static void updateFmADR(DataInfoSQLite db, int type) {
		// Sums all nine size columns over the AGO and THIS rows and writes the sums into the row
		// of the given kind. The columns are read by positions 1 to 9 because every column is
		// selected, so the table must keep the mobile, Wi-Fi and overall triples in that order.
		Cursor fmAgoCs = db.query(DataInfoSQLite.FM_INFO_TABLE, null,
				DataInfoSQLite.TYPE + "=" + DataInfoSQLite.TYPE_AGO + " or "
						+ DataInfoSQLite.TYPE + "=" + DataInfoSQLite.TYPE_THIS,
				null, null);
		long g23Size = 0;
		long g23InSize = 0;
		long g23OutSize = 0;

		long wifiSize = 0;
		long wifiInSize = 0;
		long wifiOutSize = 0;

		long tSize = 0;
		long tInSize = 0;
		long tOutSize = 0;
		for (int i = 0; i < fmAgoCs.getCount(); i++) {
			fmAgoCs.moveToPosition(i);
			g23Size += fmAgoCs.getLong(1);
			g23InSize += fmAgoCs.getLong(2);
			g23OutSize += fmAgoCs.getLong(3);

			wifiSize += fmAgoCs.getLong(4);
			wifiInSize += fmAgoCs.getLong(5);
			wifiOutSize += fmAgoCs.getLong(6);

			tSize += fmAgoCs.getLong(7);
			tInSize += fmAgoCs.getLong(8);
			tOutSize += fmAgoCs.getLong(9);
		}
		ContentValues cv = new ContentValues();
		cv.put(DataInfoSQLite.G23_SIZE, g23Size);
		cv.put(DataInfoSQLite.G23_IN_SIZE, g23InSize);
		cv.put(DataInfoSQLite.G23_OUT_SIZE, g23OutSize);
		cv.put(DataInfoSQLite.WIFI_SIZE, wifiSize);
		cv.put(DataInfoSQLite.WIFI_IN_SIZE, wifiInSize);
		cv.put(DataInfoSQLite.WIFI_OUT_SIZE, wifiOutSize);
		cv.put(DataInfoSQLite.T_SIZE, tSize);
		cv.put(DataInfoSQLite.T_IN_SIZE, tInSize);
		cv.put(DataInfoSQLite.T_OUT_SIZE, tOutSize);
		db.update(DataInfoSQLite.FM_INFO_TABLE, cv, DataInfoSQLite.TYPE + "="
				+ type, null);
		fmAgoCs.close();
	}

	public static void updateReBootFmADR(DataInfoSQLite db, int type) {
		// Same AGO plus THIS sums as updateFmADR, but only the mobile and overall columns are
		// written; the Wi-Fi columns of the target row keep their stored values.
		Cursor fmAgoCs = db.query(DataInfoSQLite.FM_INFO_TABLE, null,
				DataInfoSQLite.TYPE + "=" + DataInfoSQLite.TYPE_AGO + " or "
						+ DataInfoSQLite.TYPE + "=" + DataInfoSQLite.TYPE_THIS,
				null, null);
		long g23Size = 0;
		long g23InSize = 0;
		long g23OutSize = 0;

		long wifiSize = 0;
		long wifiInSize = 0;
		long wifiOutSize = 0;

		long tSize = 0;
		long tInSize = 0;
		long tOutSize = 0;
		for (int i = 0; i < fmAgoCs.getCount(); i++) {
			fmAgoCs.moveToPosition(i);
			g23Size += fmAgoCs.getLong(1);
			g23InSize += fmAgoCs.getLong(2);
			g23OutSize += fmAgoCs.getLong(3);

			wifiSize += fmAgoCs.getLong(4);
			wifiInSize += fmAgoCs.getLong(5);
			wifiOutSize += fmAgoCs.getLong(6);

			tSize += fmAgoCs.getLong(7);
			tInSize += fmAgoCs.getLong(8);
			tOutSize += fmAgoCs.getLong(9);
		}
		ContentValues cv = new ContentValues();
		cv.put(DataInfoSQLite.G23_SIZE, g23Size);
		cv.put(DataInfoSQLite.G23_IN_SIZE, g23InSize);
		cv.put(DataInfoSQLite.G23_OUT_SIZE, g23OutSize);
		cv.put(DataInfoSQLite.T_SIZE, tSize);
		cv.put(DataInfoSQLite.T_IN_SIZE, tInSize);
		cv.put(DataInfoSQLite.T_OUT_SIZE, tOutSize);
		db.update(DataInfoSQLite.FM_INFO_TABLE, cv, DataInfoSQLite.TYPE + "="
				+ type, null);
		fmAgoCs.close();
	}

	/**
	 * 整机流量总流量
	 *
	 * @param db
	 * @return
	 */
	public static long[] queryFmTotal(DataInfoSQLite db) {
		// Returns [mobile, Wi-Fi, overall] as AGO plus THIS, or zeros when neither row exists.
		long[] sizes = new long[3];
		Cursor fmTotalCs = db.query(
				DataInfoSQLite.FM_INFO_TABLE,
				queryFmCols,
				DataInfoSQLite.TYPE + "=" + DataInfoSQLite.TYPE_AGO + " or "
						+ DataInfoSQLite.TYPE + "=" + DataInfoSQLite.TYPE_THIS,
				null, null);
		for (int i = 0; i < fmTotalCs.getCount(); i++) {
			fmTotalCs.moveToPosition(i);
			sizes[0] += fmTotalCs.getLong(0);
			sizes[1] += fmTotalCs.getLong(1);
			sizes[2] += fmTotalCs.getLong(2);
		}
		fmTotalCs.close();
		return sizes;
	}

	/**
	 * 整机流量日或最近
	 *
	 * @param db
	 * @param type
	 * @return
	 */
	public static long[] queryFmDR(DataInfoSQLite db, int type) {
		// Returns the stored row of the given kind with nothing subtracted. A row of that kind
		// must exist, as initFmInfo creates, because an empty cursor leaves no row to read after
		// moveToFirst.
		long[] sizes = new long[3];
		Cursor fmDayCs = db.query(DataInfoSQLite.FM_INFO_TABLE, queryFmCols,
				DataInfoSQLite.TYPE + "=" + type, null, null);
		fmDayCs.moveToFirst();
		sizes[0] = fmDayCs.getLong(0);
		sizes[1] = fmDayCs.getLong(1);
		sizes[2] = fmDayCs.getLong(2);
		fmDayCs.close();
		return sizes;
	}

	/**
	 * 获取实际流量
	 *
	 * @param db
	 * @return
	 */
	public static long queryFmRSize(DataInfoSQLite db) {
		// Covers mobile only: AGO plus THIS minus RESET, ignoring DAY. Example: AGO 700, THIS 300,
		// RESET 200 gives 800.
		long sizes = 0;
		Cursor fmDayCs = db.query(DataInfoSQLite.FM_INFO_TABLE, new String[] {
				DataInfoSQLite.G23_SIZE, DataInfoSQLite.TYPE }, null, null,
				null);
		int type = 0;
		for (int i = 0; i < fmDayCs.getCount(); i++) {
			fmDayCs.moveToPosition(i);
			type = fmDayCs.getInt(1);
			switch (type) {
				case DataInfoSQLite.TYPE_AGO:
					sizes += fmDayCs.getLong(0);
					break;
				case DataInfoSQLite.TYPE_THIS:
					sizes += fmDayCs.getLong(0);
					break;
				case DataInfoSQLite.TYPE_RESET:
					sizes -= fmDayCs.getLong(0);
					break;
			}
		}
		fmDayCs.close();
		return sizes;
	}

	/**
	 * 获取所有应用的流量
	 *
	 * @param db
	 * @return
	 */
	public static long[] queryUidsSize(DataInfoSQLite db) {
		// Applies the same add and subtract rule as the two-argument queryUidDR, but over every
		// uid's rows at once. Example: uids giving [30, 120] and [10, 40] yield [40, 160].
		Cursor cs = db.query(DataInfoSQLite.UID_SIZE_TABLE, queryDRArray, null, null, null);
		long[] t = new long[2];
		int type = 0;
		long dSize = 0;
		long mSize = 0;

		for (int i = 0; i < cs.getCount(); i++) {
			cs.moveToPosition(i);
			type = cs.getInt(1);
			switch (type) {
				case DataInfoSQLite.TYPE_AGO:
					dSize += cs.getLong(0);
					mSize += cs.getLong(0);
					break;
				case DataInfoSQLite.TYPE_THIS:
					dSize += cs.getLong(0);
					mSize += cs.getLong(0);
					break;
				case DataInfoSQLite.TYPE_DAY:
					dSize -= cs.getLong(0);
					break;
				case DataInfoSQLite.TYPE_RESET:
					mSize -= cs.getLong(0);
					break;
			}
			cs.moveToPosition(i);
		}
		cs.close();
		t[0] = dSize;
		t[1] = mSize;

		return t;
	}
}
