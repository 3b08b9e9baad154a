/*
 * Drives the firewall screens of a started app and checks the result in two places: the iptables
 * scripts that the root shell recorded, and the per-uid blocked columns in the app's database. The
 * setup installs two apps with the internet permission and goes through the start to the main
 * screen. It waits until the app has written its data, then sets the browser to 5000 bytes and the
 * maps app to 300 bytes in the type 0 size rows, which fixes the ranking order. Each test opens a
 * tab through the main screen's LocalActivityManager and clicks rows, boxes or buttons. It then
 * waits for the dialog that reports the outcome before it reads the record or the database.
 */
package com.dalrotia.netfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.firewall.sdk.FwApi;
import com.dalrotia.netfilter.config.Constant;
import com.dalrotia.netfilter.util.DataInfoSQLite;
import com.dalrotia.netfilter.util.DbImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The firewall jobs: ranking and firewall tabs, the traffic tab's switches, checked in the su stand-in's record. */
public class FirewallJobsTest extends AppTestBase {

	/**
	 * The uids of the two installed apps. Rules parsed from the scripts and rows read from the
	 * database are matched against these numbers.
	 */
	private static final int BROWSER = 10070;
	private static final int MAPS = 10071;
	private MainActivity main;

	@Before
	public void mainScreenWithTwoApps() {
		// Both apps request INTERNET, which installApp marks as granted, so both are listed on the
		// firewall and ranking tabs.
		installApp("com.example.browser", BROWSER, true);
		installApp("com.example.maps", MAPS, true);
		main = startToMain().get();
		// The app sets this flag once its data is written, and the size rows below are changed
		// only after that.
		waitFor(() -> app.getSharedPreferences(Constant.SETTING_SP, 0).getBoolean(Constant.DATA_IS_UPDATE, false));
		DataInfoSQLite db = new DataInfoSQLite(app);
		ContentValues cv = new ContentValues();
		cv.put(DataInfoSQLite.T_SIZE, 5000);
		db.update(DataInfoSQLite.UID_SIZE_TABLE, cv, "uid=" + BROWSER + " and type=0", null);
		cv.put(DataInfoSQLite.T_SIZE, 300);
		db.update(DataInfoSQLite.UID_SIZE_TABLE, cv, "uid=" + MAPS + " and type=0", null);
		// Passes the changed sizes through DbImpl together with the firewall API, before any tab
		// reads them.
		DbImpl.updateUidsThis(db, FwApi.getAPI());
		db.close();
	}

	/** The uids the last recorded script rejects on the Wi-Fi and on the mobile interfaces. */
	private List<List<String>> lastRules() throws Exception {
		String all = suScripts();
		// Only the text after the last "### su" marker counts, so rules from earlier scripts in
		// the same record are ignored. The record must hold at least one marker, or substring(-1)
		// throws.
		String last = all.substring(all.lastIndexOf("### su"));
		List<String> wifi = new ArrayList<String>();
		List<String> mobile = new ArrayList<String>();
		// Each match gives the output interface and the uid. For example, "-o wlan+ -m owner
		// --uid-owner 10070 -j REJECT" adds "10070" to the Wi-Fi list, and a rule on any other
		// interface is skipped.
		Matcher m = Pattern.compile("-o (\\S+) -m owner --uid-owner (\\d+) -j REJECT").matcher(last);
		while (m.find()) {
			List<String> into = m.group(1).equals("wlan+") ? wifi : m.group(1).equals("rmnet+") ? mobile : null;
			if (into != null) {
				into.add(m.group(2));
			}
		}
		// The order is fixed: index 0 is Wi-Fi and index 1 is mobile. A browser blocked on both
		// therefore prints as "[[10070], [10070]]".
		List<List<String>> rules = new ArrayList<List<String>>();
		rules.add(wifi);
		rules.add(mobile);
		return rules;
	}

	private void waitForAlert(int message) {
		// Matches on the message text because the latest dialog may still be an older one while
		// the app's threads are working. String.valueOf turns a null message into the text "null".
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& app.getString(message).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	/**
	 * Reads one column of the uid's row. The row must exist, because the cursor is read straight
	 * after moveToFirst.
	 */
	private int blocked(int uid, String column) {
		DataInfoSQLite db = new DataInfoSQLite(app);
		android.database.Cursor cs = DbImpl.findUidInfoByUid(db, uid);
		cs.moveToFirst();
		int v = cs.getInt(cs.getColumnIndex(column));
		cs.close();
		db.close();
		return v;
	}

	private android.app.Activity openTab(int tab) {
		main.findViewById(tab).performClick();
		// waitFor with a condition that is already true only idles the main looper once, so the
		// tab's activity is created and current before it is returned.
		waitFor(() -> true);
		return main.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void rankingTabListsByTrafficAndBlocksTheUntickedApp() throws Exception {
		RcActivity rc = (RcActivity) openTab(R.id.rc_ll);
		ListView list = (ListView) rc.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		// Position 0 is the list header (the adapter is a HeaderViewListAdapter, see cursorOf), so
		// positions 1 and 2 are the apps ranked first and second.
		View first = list.getAdapter().getView(1, null, list);
		View second = list.getAdapter().getView(2, null, list);
		assertEquals("browser", ((TextView) first.findViewById(R.id.text)).getText().toString());
		// The browser's 5000 bytes from the setup are expected to show as 4.9K.
		assertEquals(rc.getString(R.string.nf_rc_has_usered, "4.9K"), ((TextView) first.findViewById(R.id.info)).getText().toString());
		assertEquals(rc.getString(R.string.nf_rc_has_usered, "1K"), ((TextView) second.findViewById(R.id.info)).getText().toString());
		assertEquals(rc.getString(R.string.nf_rc_has_usered, "0K"),
				((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.info)).getText().toString());

		// A ticked box means the app may use the network. Unticking the browser's box blocks it on
		// both interfaces, in the script and in both database columns.
		CheckBox box = (CheckBox) first.findViewById(R.id.rem_check);
		assertTrue(box.isChecked());
		box.performClick();
		waitForAlert(R.string.nf_fc_oper_info);
		assertEquals("[[" + BROWSER + "], [" + BROWSER + "]]", lastRules().toString());
		assertEquals(1, blocked(BROWSER, DataInfoSQLite.G23));
		assertEquals(1, blocked(BROWSER, DataInfoSQLite.WIFI));

		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		View row = list.getAdapter().getView(1, null, list);
		row.performClick();
		ShadowAlertDialog.getLatestAlertDialog();
		// Moves the clock on one second so the detail dialog fills in its day total and speed. The
		// counters were zeroed in the base setup and have not changed since, which gives 0K/S.
		runFor(1000);
		TextView day = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.d_size);
		assertEquals(rc.getString(R.string.nf_rc_d_size, "4.9K"), day.getText().toString());
		TextView speed = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.nf_rc_h_units);
		assertEquals(rc.getString(R.string.nf_fm_h_units, "0K/S"), speed.getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void withTheFirewallOffTheRankingTabOnlyReminds() throws Exception {
		// With S_OC false the firewall is off, so the click should only warn. The su record was
		// deleted in the base setup, so its absence shows that no script ran.
		app.getSharedPreferences(Constant.SETTING_SP, 0).edit().putBoolean(Constant.S_OC, false).commit();
		RcActivity rc = (RcActivity) openTab(R.id.rc_ll);
		ListView list = (ListView) rc.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		list.getAdapter().getView(1, null, list).findViewById(R.id.rem_check).performClick();
		waitForAlert(R.string.nf_fm_remind_1);
		assertFalse(new File(suLog()).exists());
		// OK shows the stored state again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
		assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.rem_check)).isChecked());
	}

	/**
	 * The list wraps a CursorAdapter inside a HeaderViewListAdapter. The cursor reached through
	 * both is compared by identity below.
	 */
	private static android.database.Cursor cursorOf(ListView list) {
		return ((android.widget.CursorAdapter) ((android.widget.HeaderViewListAdapter) list.getAdapter())
				.getWrappedAdapter()).getCursor();
	}

	@Test
	public void closedTabsStopTheirListRefresh() {
		ListView rcList = (ListView) openTab(R.id.rc_ll).findViewById(R.id.list);
		waitFor(() -> rcList.getAdapter() != null);
		ListView fcList = (ListView) openTab(R.id.fc_ll).findViewById(R.id.list);
		waitFor(() -> fcList.getAdapter() != null);
		android.database.Cursor rcCursor = cursorOf(rcList);
		android.database.Cursor fcCursor = cursorOf(fcList);
		// The tabs' activities are destroyed, then the clock runs 10.5 seconds. The test expects
		// each adapter to still hold the same cursor object, so no refresh replaced it after the
		// close.
		main.getLocalActivityManager().removeAllActivities();
		runFor(10500);
		assertSame(rcCursor, cursorOf(rcList));
		assertSame(fcCursor, cursorOf(fcList));
	}

	@Test
	public void firewallTabAppliesExactlyTheTickedAppsOnSure() throws Exception {
		FcActivity fc = (FcActivity) openTab(R.id.fc_ll);
		ListView list = (ListView) fc.findViewById(R.id.list);
		waitFor(() -> list.getAdapter() != null);
		// Clicking a ticked box unticks it: the browser loses mobile data and maps loses Wi-Fi.
		// Nothing is written until Sure, as the missing record confirms.
		list.getAdapter().getView(1, null, list).findViewById(R.id.g23).performClick();
		list.getAdapter().getView(2, null, list).findViewById(R.id.wifi).performClick();
		waitFor(() -> true);
		assertFalse(new File(suLog()).exists());

		fc.findViewById(R.id.sure).performClick();
		waitForAlert(R.string.nf_fc_oper_info);
		// The Wi-Fi list holds only maps and the mobile list only the browser, and each app's
		// other column stays 0.
		assertEquals("[[" + MAPS + "], [" + BROWSER + "]]", lastRules().toString());
		assertEquals(1, blocked(BROWSER, DataInfoSQLite.G23));
		assertEquals(0, blocked(BROWSER, DataInfoSQLite.WIFI));
		assertEquals(1, blocked(MAPS, DataInfoSQLite.WIFI));
	}

	@Test
	public void aRefusedRootShellOffersTheModuleReload() throws Exception {
		FcActivity fc = (FcActivity) openTab(R.id.fc_ll);
		waitFor(() -> ((ListView) fc.findViewById(R.id.list)).getAdapter() != null);
		// While a file named like the su record plus ".deny" exists, the test expects the root
		// shell to refuse. The file is deleted in finally so later tests get a working shell.
		new File(suLog() + ".deny").createNewFile();
		try {
			fc.findViewById(R.id.sure).performClick();
			waitForAlert(R.string.nf_fc_failue_remind_1);
		} finally {
			new File(suLog() + ".deny").delete();
		}
		// The positive button on the failure alert starts the module reload. The test then waits
		// until IS_WALL_INSMOD is false and a dialog is shown again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !app.getSharedPreferences(Constant.SETTING_SP, 0).getBoolean(Constant.IS_WALL_INSMOD, true)
				&& ShadowAlertDialog.getLatestAlertDialog() != null);
	}

	@Test
	public void trafficTabSwitches() throws Exception {
		// The traffic tab is the one that is current when the main screen opens, so no tab click
		// is needed.
		FmActivity fm = (FmActivity) main.getLocalActivityManager().getCurrentActivity();
		DataInfoSQLite db = new DataInfoSQLite(app);
		ContentValues cv = new ContentValues();
		// Marks maps as blocked on Wi-Fi first, so the script that the switch rebuilds must keep
		// that rule.
		cv.put(DataInfoSQLite.WIFI, 1);
		DbImpl.updateUidInfoByUid(db, MAPS, cv);
		db.close();

		// Turning mobile data off rejects every app on rmnet+, while Wi-Fi keeps only the stored
		// maps rule, and G23_OC is saved as false.
		fm.findViewById(R.id.fm_g23_oc).performClick();
		waitForAlert(R.string.nf_s_succes_remind);
		List<List<String>> rules = lastRules();
		assertEquals("[" + MAPS + "]", rules.get(0).toString());
		assertTrue(rules.get(1).contains("" + BROWSER) && rules.get(1).contains("" + MAPS));
		assertFalse(app.getSharedPreferences(Constant.SETTING_SP, 0).getBoolean(Constant.G23_OC, true));

		fm.findViewById(R.id.s_nf_oc).performClick();
		// After FM_OC turns false, the newest script rejects the browser on both interfaces.
		waitFor(() -> !app.getSharedPreferences(Constant.SETTING_SP, 0).getBoolean(Constant.FM_OC, true));
		rules = lastRules();
		assertTrue(rules.get(0).contains("" + BROWSER) && rules.get(1).contains("" + BROWSER));

		// Tapping the Wi-Fi row ticks its checkbox and turns Wi-Fi on in the WifiManager.
		fm.findViewById(R.id.fm_wifi_ll).performClick();
		waitFor(() -> ((CheckBox) fm.findViewById(R.id.fm_wifi_oc)).isChecked());
		assertTrue(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
	}
}
