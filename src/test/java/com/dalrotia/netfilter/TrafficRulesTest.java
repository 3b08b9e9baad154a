/*
 * Checks DbImpl's sums against rows written straight into fresh tables, one row per snapshot type
 * (AGO, THIS, DAY, RESET). It then checks MainService's plan-alarm threshold against a 10 MB plan.
 */
package com.dalrotia.netfilter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;

import com.dalrotia.firewall.sdk.FwApi;
import com.dalrotia.netfilter.util.DataInfoSQLite;
import com.dalrotia.netfilter.util.DbImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** DbImpl's sums and snapshots, and MainService's plan-alarm threshold. */
public class TrafficRulesTest extends AppTestBase {

	private DataInfoSQLite db;

	/**
	 * Each test gets a new helper with the fm and real-time rows set up by initFmInfo and
	 * initRealTime, and close releases it afterwards.
	 */
	@Before
	public void freshTables() {
		db = new DataInfoSQLite(app);
		DbImpl.initFmInfo(db);
		DbImpl.initRealTime(db);
	}

	@After
	public void close() {
		db.close();
	}

	/**
	 * Counts the whole size as received and none as sent.
	 */
	private void uidRow(int uid, long size, int type) {
		ContentValues cv = new ContentValues();
		cv.put(DataInfoSQLite.UID, uid);
		cv.put(DataInfoSQLite.T_SIZE, size);
		cv.put(DataInfoSQLite.T_IN_SIZE, size);
		cv.put(DataInfoSQLite.T_OUT_SIZE, 0);
		cv.put(DataInfoSQLite.TYPE, type);
		db.insert(DataInfoSQLite.UID_SIZE_TABLE, null, cv);
	}

	/**
	 * Updates rather than inserts, so the row of that type must already exist; it sets G23_SIZE
	 * and T_SIZE to the same value.
	 */
	private void fmMobile(long size, int type) {
		ContentValues cv = new ContentValues();
		cv.put(DataInfoSQLite.G23_SIZE, size);
		cv.put(DataInfoSQLite.T_SIZE, size);
		db.update(DataInfoSQLite.FM_INFO_TABLE, cv, DataInfoSQLite.TYPE + "=" + type, null);
	}

	@Test
	public void perAppSumsSubtractTheDayAndMonthSnapshots() {
		// Worked: uid 10001 totals AGO 100 + THIS 50 = 150, so day use is 150 − 120 = 30 and month
		// use is 150 − 30 = 120. Uid 10002 has only THIS 7, so the sums over all uids are 30 + 7
		// and 120 + 7.
		uidRow(10001, 100, DataInfoSQLite.TYPE_AGO);
		uidRow(10001, 50, DataInfoSQLite.TYPE_THIS);
		uidRow(10001, 120, DataInfoSQLite.TYPE_DAY);
		uidRow(10001, 30, DataInfoSQLite.TYPE_RESET);
		uidRow(10002, 7, DataInfoSQLite.TYPE_THIS);
		assertArrayEquals(new long[] { 30, 120 }, DbImpl.queryUidDR(db, 10001));
		assertArrayEquals(new long[] { 37, 127 }, DbImpl.queryUidsSize(db));
		assertEquals(150, DbImpl.queryUidTotal(db, 10001));
		// Once the day snapshot copies each uid's total, day use drops to 0.
		DbImpl.updateUidsADR(db, DataInfoSQLite.TYPE_DAY);
		assertEquals(0, DbImpl.queryUidDR(db, 10002, DataInfoSQLite.TYPE_DAY));
	}

	@Test
	public void monthUseIsTotalLessTheResetSnapshotAndDaySnapshotsCopyTheTotal() {
		// Worked: total is 500 + 200 = 700 and month use is 700 − 300 = 400. The day snapshot then
		// copies 700 over the old 999, and index 1, the wifi count, stays 0.
		fmMobile(500, DataInfoSQLite.TYPE_AGO);
		fmMobile(200, DataInfoSQLite.TYPE_THIS);
		fmMobile(999, DataInfoSQLite.TYPE_DAY);
		fmMobile(300, DataInfoSQLite.TYPE_RESET);
		assertEquals(400, DbImpl.queryFmRSize(db));
		DbImpl.updateFmADR(db, DataInfoSQLite.TYPE_DAY);
		assertArrayEquals(new long[] { 700, 0, 700 }, DbImpl.queryFmDR(db, DataInfoSQLite.TYPE_DAY));
		assertArrayEquals(new long[] { 700, 0, 700 }, DbImpl.queryFmTotal(db));
	}

	@Test
	public void wifiCountersThatGoBackAreFoldedIntoTheEarlierCount() {
		// Worked: 8000 + 2000 = 10000. The reading then falls to 500, which is added on top for
		// 10500. It then rises to 1000, adding 500 for 11000.
		setCounters(0, 0, 8000, 2000);
		FwApi api = FwApi.getAPI();
		DbImpl.updateFmThis(db, api);
		assertEquals(10000, DbImpl.queryFmTotal(db)[1]);
		setCounters(0, 0, 300, 200);
		DbImpl.updateFmThis(db, api);
		assertEquals(10500, DbImpl.queryFmTotal(db)[1]);
		setCounters(0, 0, 900, 100);
		DbImpl.updateFmThis(db, api);
		assertEquals(11000, DbImpl.queryFmTotal(db)[1]);
		// A reading that fails keeps the stored rows, so the next good reading counts nothing twice.
		DbImpl.updateFmThis(db, new com.dalrotia.firewall.sdk.FwApiImpl() {
			@Override
			public long getWifiRxBytes() {
				throw new IllegalStateException("firewall service unavailable");
			}
		});
		DbImpl.updateFmThis(db, api);
		assertEquals(11000, DbImpl.queryFmTotal(db)[1]);
	}

	@Test
	public void planAlarmWaitsUntilOneMegabyteBeforeThePlan() {
		// With a 10 MB plan, one byte short of 9 MB starts nothing, while exactly 9 MB opens the
		// alarm within one more fmDelayMillis period.
		DbImpl.updateRealTime(db, 10, DataInfoSQLite.TYPE_S_ML);
		Robolectric.buildService(MainService.class).create();
		setCounters(9 * 1048576 - 1, 0, 0, 0);
		runFor(MainService.fmDelayMillis + 600);
		assertNull(shadowOf(app).getNextStartedActivity());
		setCounters(9 * 1048576, 0, 0, 0);
		runFor(MainService.fmDelayMillis);
		assertEquals(PopAlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
