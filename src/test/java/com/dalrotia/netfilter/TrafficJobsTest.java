/*
 * Runs the traffic monitor's jobs on Robolectric's clock. Each test sets counter readings, brings
 * the app to its main screen, creates MainService or delivers a broadcast, then advances scheduled
 * work with runFor. It then checks what that work left in views, database rows, SharedPreferences,
 * notifications and started activities or services. A later setCounters call changes what the next
 * scheduled tick reads, which is how the tests step usage forward against the 30M plan the
 * expected texts assume.
 */
package com.dalrotia.netfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.widget.TextView;

import com.dalrotia.netfilter.config.Constant;
import com.dalrotia.netfilter.util.DataInfoSQLite;
import com.dalrotia.netfilter.util.DbImpl;
import com.dalrotia.netfilter.util.Verification;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The traffic monitor's jobs: the traffic tab, MainService, its alarm and reboot prompt, boot and installs. */
public class TrafficJobsTest extends AppTestBase {

	/**
	 * Bytes in one megabyte, 1024 × 1024; counters are set in bytes and shown as M.
	 */
	private static final int MB = 1048576;

	private String shown(FmActivity fm, int id) {
		return ((TextView) fm.findViewById(id)).getText().toString();
	}

	/**
	 * Reads package names from column 2 of findUidsInfo's cursor. Each call opens and closes its
	 * own helper and cursor, so repeated polling from waitFor leaves nothing open.
	 */
	private List<String> uidTablePackages() {
		DataInfoSQLite db = new DataInfoSQLite(app);
		Cursor cs = DbImpl.findUidsInfo(db);
		List<String> pkgs = new ArrayList<String>();
		while (cs.moveToNext()) {
			pkgs.add(cs.getString(2));
		}
		cs.close();
		db.close();
		return pkgs;
	}

	/** The service as Android creates it, after the main screen has set up its tables. */
	private ServiceController<MainService> createService() {
		return Robolectric.buildService(MainService.class).create();
	}

	@Test
	public void trafficTabFollowsTheCounters() {
		// Only the app installed with true is expected in the uid table afterwards; the one
		// installed with false must be left out.
		installApp("com.example.browser", 10050, true);
		installApp("com.example.offline", 10051, false);
		setCounters(2 * MB, 0, 0, 0);
		MainActivity main = startToMain().get();
		FmActivity fm = (FmActivity) main.getLocalActivityManager().getCurrentActivity();
		waitFor(() -> app.getSharedPreferences(Constant.SETTING_SP, 0).getBoolean(Constant.DATA_IS_UPDATE, false));
		assertTrue(uidTablePackages().contains("com.example.browser"));
		assertFalse(uidTablePackages().contains("com.example.offline"));
		// The traffic tab asks for its refresh through a started service intent carrying ISREFRESH
		// set to true.
		assertTrue(startedService(FmActivity.ACTION).getBooleanExtra(FmActivity.ISREFRESH, false));

		runFor(3500);
		assertEquals("2.0M/30M", shown(fm, R.id.percent));
		assertEquals(fm.getString(R.string.nf_fm_d_size, "2.0M"), shown(fm, R.id.g23_used));
		// Worked speed: the mobile reading goes from 2 MB to 5 + 1 = 6 MB within one second, so
		// the tab is expected to show 4.0M/s.
		setCounters(5 * MB, MB, 0, 0);
		runFor(1000);
		assertEquals(fm.getString(R.string.nf_fm_h_units, "4.0M/s"), shown(fm, R.id.nf_fm_units_sp));
		runFor(2100);
		// 6 MB of the 30 MB plan is 20 percent, the expected progress.
		assertEquals("6.0M/30M", shown(fm, R.id.percent));
		assertEquals(20, ((android.widget.ProgressBar) fm.findViewById(R.id.progress)).getProgress());
		assertEquals(fm.getString(R.string.nf_fm_d_size, "6.0M"), shown(fm, R.id.g23_used));
	}

	@Test
	public void serviceKeepsSnapshotsAndShowsTheNotification() throws Exception {
		startToMain();
		setCounters(3 * MB, MB, 2 * MB, 0);
		MainService service = createService().get();
		DataInfoSQLite db = new DataInfoSQLite(app);
		// On create, the day row gets today's day of month and a copy of the mobile total, 3 MB
		// down plus 1 MB up = 4 MB. The 2 MB of wifi stays out of element 0.
		assertEquals(new java.util.Date().getDate(), DbImpl.findRealTime(db, DataInfoSQLite.TYPE_DAY));
		assertEquals(4 * MB, DbImpl.queryFmDR(db, DataInfoSQLite.TYPE_DAY)[0]);
		assertEquals(new java.util.Date().getMonth(), DbImpl.findRealTime(db, DataInfoSQLite.TYPE_RESET));
		setCounters(5 * MB, MB, 2 * MB, 0);
		runFor(3100);
		// After the later reading the mobile total is 5 + 1 = 6 MB, so today's use in the
		// notification title is 6 − 4 = 2 MB.
		assertEquals(6 * MB, DbImpl.queryFmTotal(db)[0]);
		db.close();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(0);
		assertEquals(app.getString(R.string.nf_fm_t_size, "2.0M"), shadowOf(n).getContentTitle().toString());
		assertEquals(app.getString(R.string.nf_fm_taocan) + "2.0M/30M", shadowOf(n).getContentText().toString());
		// Tapping the notification goes through TempActivity, which is expected to finish at once
		// and forward to MainActivity.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(TempActivity.class.getName(), tap.getComponent().getClassName());
		TempActivity temp = open(TempActivity.class, tap);
		assertTrue(temp.isFinishing());
		assertEquals(MainActivity.class.getName(), shadowOf(temp).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void planAlarmOpensOnceAndActsOnTheChoice() {
		startToMain();
		createService();
		// 29 MB of the 30 MB plan lies in the plan's last megabyte, so the alarm is expected after
		// one fmDelayMillis period plus a margin.
		setCounters(29 * MB, 0, 0, 0);
		runFor(MainService.fmDelayMillis + 600);
		Intent alarm = nextStartedActivity();
		assertEquals(PopAlarmActivity.class.getName(), alarm.getComponent().getClassName());
		// Another full period with the same reading must start nothing: the alarm opens once, not
		// on every tick.
		runFor(MainService.fmDelayMillis + 100);
		assertNull(shadowOf(app).getNextStartedActivity());

		open(PopAlarmActivity.class, alarm);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog offers three choices with the third preselected. Confirming that choice
		// starts the service with PopAlarmActivity.ACTION, while picking index 1 opens the
		// wireless settings screen.
		assertEquals(3, dialog.getListView().getCount());
		assertEquals(2, dialog.getListView().getCheckedItemPosition());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertNotNull(startedService(PopAlarmActivity.ACTION));

		open(PopAlarmActivity.class, alarm);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(1);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertEquals("android.settings.WIRELESS_SETTINGS", nextStartedActivity().getAction());
	}

	@Test
	public void rebootPromptKeepsTheCountsAndConfirmReapplies() throws Exception {
		startToMain();
		setCounters(5 * MB, 0, 0, 0);
		// Worked reboot: 5 MB is stored as this boot's reading, with its time an hour past the
		// current elapsedRealtime. The reading then drops to 1 MB, and the total is expected to
		// keep both, 5 + 1 = 6 MB.
		DataInfoSQLite db = new DataInfoSQLite(app);
		DbImpl.updateFmThis(db, com.dalrotia.firewall.sdk.FwApi.getAPI());
		DbImpl.updateRealTime(db, SystemClock.elapsedRealtime() + 3600000, DataInfoSQLite.TYPE_THIS);
		setCounters(MB, 0, 0, 0);
		createService();
		assertEquals(6 * MB, DbImpl.queryFmTotal(db)[0]);
		Intent prompt = nextStartedActivity();
		assertEquals(PopRebootActivity.class.getName(), prompt.getComponent().getClassName());

		open(PopRebootActivity.class, prompt);
		// Confirming is expected to run su scripts containing " -N dalrotia" and then show the
		// nf_s_submit_remind_6 message. Declining is expected to store S_OC as false.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> app.getString(R.string.nf_s_submit_remind_6).equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		assertTrue(suScripts().contains(" -N dalrotia"));

		open(PopRebootActivity.class, prompt);
		DbImpl.updateRealTime(db, 0, DataInfoSQLite.TYPE_AGO);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(() -> true);
		assertFalse(app.getSharedPreferences(Constant.SETTING_SP, 0).getBoolean(Constant.S_OC, true));
		db.close();
	}

	@Test
	public void aStickyRestartAndTheDestroyOfTheServiceLeaveNoTimersRunning() {
		startToMain();
		ServiceController<MainService> service = createService();
		// A null intent is what a sticky service receives when Android restarts it. After it and
		// destroy, started activities are drained, so the later null check only sees what a
		// leftover timer would start.
		service.get().onStartCommand(null, 0, 1);
		service.destroy();
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		setCounters(29 * MB, 0, 0, 0);
		runFor(MainService.fmDelayMillis + 600);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theDailyRunWaitsForTheResetDayBeforeTheMonthlySnapshot() {
		startToMain();
		java.util.Date today = new java.util.Date();
		// The reset day is tomorrow.
		app.getSharedPreferences(Constant.SETTING_SP, 0).edit().putInt(Constant.S_CD, today.getDate()).commit();
		DataInfoSQLite db = new DataInfoSQLite(app);
		// Previous month in Date.getMonth numbering, which counts from 0; January (0) wraps to
		// December (11).
		int lastMonth = (today.getMonth() + 11) % 12;
		DbImpl.updateRealTime(db, lastMonth, DataInfoSQLite.TYPE_RESET);
		MainService service = createService().get();
		((Runnable) org.robolectric.util.ReflectionHelpers.getField(service, "refDay")).run();
		assertEquals(lastMonth, DbImpl.findRealTime(db, DataInfoSQLite.TYPE_RESET));
		db.close();
	}

	@Test
	public void bootStartsTheService() {
		deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(MainService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void installsAndRemovalsKeepTheUidTable() {
		startToMain();
		waitFor(() -> app.getSharedPreferences(Constant.SETTING_SP, 0).getBoolean(Constant.DATA_IS_UPDATE, false));
		installApp("com.example.chat", 10060, true);
		// The uid table keeps the app's row only while its current install was made with true as
		// the third installApp argument. A replace with false, or a removal, drops it.
		deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.example.chat")));
		waitFor(() -> uidTablePackages().contains("com.example.chat"));

		installApp("com.example.chat", 10060, false);
		deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, android.net.Uri.parse("package:com.example.chat")));
		waitFor(() -> !uidTablePackages().contains("com.example.chat"));

		installApp("com.example.game", 10061, true);
		deliver(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:com.example.game")));
		assertTrue(uidTablePackages().contains("com.example.game"));
		shadowOf(app.getPackageManager()).removePackage("com.example.game");
		deliver(new Intent(Intent.ACTION_PACKAGE_REMOVED, android.net.Uri.parse("package:com.example.game")));
		waitFor(() -> !uidTablePackages().contains("com.example.game"));
	}
}
