/*
 * Works through the settings tab, the options menu, the back-key exit dialog, the help page and
 * the program-manager link of a started main screen. Results are read from shared preferences,
 * toasts, dialogs, started intents and the recorded su scripts. Each test begins from a main
 * screen reached through the full start, with CommActivity.isCancelDownload cleared, because that
 * static flag would otherwise carry over between tests. Dialogs are read through
 * ShadowAlertDialog's latest dialog. A test that needs a new message therefore resets the shadow
 * first or waits until the latest message matches.
 */
package com.dalrotia.netfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dalrotia.member.ui.DalrotiaLoginActivity;
import com.dalrotia.netfilter.config.Constant;
import com.dalrotia.netfilter.util.DataInfoSQLite;
import com.dalrotia.netfilter.util.DbImpl;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings tab, the main screen's menu and exit dialog, the help page and the program-manager link. */
public class SettingsMenuJobsTest extends AppTestBase {

	private MainActivity main;
	private SharedPreferences settings;

	@Before
	public void mainScreen() {
		main = startToMain().get();
		settings = app.getSharedPreferences(Constant.SETTING_SP, 0);
		CommActivity.isCancelDownload = false;
	}

	private SActivity openSettings() {
		main.findViewById(R.id.s_ll).performClick();
		// Idles once so the settings activity is created and current before it is cast.
		waitFor(() -> true);
		return (SActivity) main.getLocalActivityManager().getCurrentActivity();
	}

	private AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String alertMessage() {
		// Returns null when no alert has been shown yet, so waits that call it do not throw.
		return alert() == null ? null : String.valueOf(shadowOf(alert()).getMessage());
	}

	private void ok(AlertDialog dialog) {
		// Clicks OK, then idles once so the app's response is posted before the assertions.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> true);
	}

	@Test
	public void settingsFirewallSwitch() throws Exception {
		SActivity s = openSettings();
		// Tapping the row turns the firewall off. S_OC becomes false, the script flushes the
		// dalrotia chain without any REJECT rule, and the service is told S_OC false with S_FLC
		// still true.
		s.findViewById(R.id.s_nf_oc_ll).performClick();
		waitFor(() -> app.getString(R.string.nf_s_succes_remind).equals(alertMessage()));
		assertFalse(settings.getBoolean(Constant.S_OC, true));
		assertTrue(suScripts().contains(" -F dalrotia") && !suScripts().contains("REJECT"));
		Intent told = startedService(SActivity.ACTION);
		assertFalse(told.getBooleanExtra(Constant.S_OC, true));
		assertTrue(told.getBooleanExtra(Constant.S_FLC, false));

		// Clears the recorded dialogs so the earlier success message cannot satisfy the next wait.
		ShadowAlertDialog.reset();
		// The ".deny" file makes the root shell refuse. After the failed attempt to turn the
		// firewall back on, the checkbox and S_OC both stay off.
		new File(suLog() + ".deny").createNewFile();
		try {
			s.findViewById(R.id.s_nf_oc_ll).performClick();
			waitFor(() -> app.getString(R.string.nf_fc_failue_remind_1).equals(alertMessage()));
		} finally {
			new File(suLog() + ".deny").delete();
		}
		assertFalse(((CheckBox) s.findViewById(R.id.s_nf_oc)).isChecked());
		assertFalse(settings.getBoolean(Constant.S_OC, true));
	}

	@Test
	public void settingsPlanSizeResetDayAndSwitches() {
		SActivity s = openSettings();
		s.findViewById(R.id.s_ml_ll).performClick();
		EditText ml = (EditText) alert().findViewById(R.id.ml);
		// The plan size dialog opens with the stored 30, and confirming it unchanged shows no
		// toast.
		assertEquals("30", ml.getText().toString());
		ok(alert());
		assertNull(ShadowToast.getLatestToast());
		s.findViewById(R.id.s_ml_ll).performClick();
		((EditText) alert().findViewById(R.id.ml)).setText("");
		// An empty entry is rejected with nf_err_input.
		ok(alert());
		assertEquals(app.getString(R.string.nf_err_input), ShadowToast.getTextOfLatestToast());
		s.findViewById(R.id.s_ml_ll).performClick();
		((EditText) alert().findViewById(R.id.ml)).setText("50");
		ok(alert());
		// 50 is accepted with nf_suc_input.
		assertEquals(app.getString(R.string.nf_suc_input), ShadowToast.getTextOfLatestToast());
		s.findViewById(R.id.s_ml_ll).performClick();
		((EditText) alert().findViewById(R.id.ml)).setText("99999999999");
		ok(alert());
		// 99999999999 is above the int maximum of 2147483647 and is rejected. The value 50 stays
		// in the preferences and in the real-time table.
		assertEquals(app.getString(R.string.nf_err_input), ShadowToast.getTextOfLatestToast());
		assertEquals(50, settings.getInt(Constant.S_ML, 0));
		DataInfoSQLite db = new DataInfoSQLite(app);
		assertEquals(50, DbImpl.findRealTime(db, DataInfoSQLite.TYPE_S_ML));
		db.close();

		s.findViewById(R.id.s_cd_ll).performClick();
		ListView days = alert().getListView();
		// The reset-day list has 28 entries, and index 4 reads "5" plus the day unit. Choosing it
		// stores 4, so the stored value is the index, one below the day shown.
		assertEquals(28, days.getCount());
		assertEquals("5" + app.getString(R.string.nf_s_cd_day_units), days.getAdapter().getItem(4));
		shadowOf(alert()).clickOnItem(4);
		ok(alert());
		assertEquals(4, settings.getInt(Constant.S_CD, 0));

		s.findViewById(R.id.s_flc_ll).performClick();
		// Each tap flips its switch: S_FLC becomes false and the service is told so, then S_FROC
		// becomes false.
		assertFalse(settings.getBoolean(Constant.S_FLC, true));
		assertFalse(startedService(SActivity.ACTION).getBooleanExtra(Constant.S_FLC, true));
		s.findViewById(R.id.s_froc_ll).performClick();
		assertFalse(settings.getBoolean(Constant.S_FROC, true));

		s.findViewById(R.id.s_rooper_ll).performClick();
		// There are three choices. The default of 2 in getInt lets the stored 1 be told apart from
		// an unset value.
		assertEquals(3, alert().getListView().getCount());
		shadowOf(alert()).clickOnItem(1);
		ok(alert());
		assertEquals(1, settings.getInt(Constant.S_ROOPER, 2));
	}

	@Test
	public void menuItems() {
		// Menu item 0 opens the member login, 1 the "more" web page and 6 another web page.
		shadowOf(main).clickMenuItem(0);
		assertEquals(DalrotiaLoginActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(1);
		assertEquals("http://www.netfilter.example/gengduo/index.html",
				nextStartedActivity().getStringExtra(HelpWebViewActivity.URL));
		shadowOf(main).clickMenuItem(6);
		assertTrue(nextStartedActivity().getStringExtra(HelpWebViewActivity.URL).startsWith("http"));

		shadowOf(main).clickMenuItem(2);
		Intent help = nextStartedActivity();
		assertEquals("file:///android_asset/html/help.html", help.getStringExtra(HelpWebViewActivity.URL));
		// The help page takes its title from nf_menu_help and loads the asset URL into its
		// WebView. The return button finishes it.
		HelpWebViewActivity page = open(HelpWebViewActivity.class, help);
		assertEquals(app.getString(R.string.nf_menu_help), page.getTitle().toString());
		assertEquals("file:///android_asset/html/help.html",
				shadowOf((WebView) page.findViewById(R.id.help_webview)).getLastLoadedUrl());
		page.findViewById(R.id.returnBtn).performClick();
		assertTrue(page.isFinishing());

		shadowOf(main).clickMenuItem(3);
		// The share dialog's view is the list itself, with two choices. Index 0 wraps an
		// ACTION_SEND mail in a chooser, and index 1 opens the SMS composer with the same text in
		// sms_body.
		ListView choices = (ListView) shadowOf(alert()).getView();
		assertEquals(2, choices.getCount());
		choices.performItemClick(null, 0, 0);
		Intent chooser = nextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(app.getString(R.string.share_content), mail.getStringExtra(Intent.EXTRA_TEXT));
		choices.performItemClick(null, 1, 1);
		Intent sms = nextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(app.getString(R.string.share_content), sms.getStringExtra("sms_body"));
	}

	@Test
	public void updateModuleMenuOffersTheReloadOnlyWithACompleteArchive() throws Exception {
		shadowOf(main).clickMenuItem(5);
		assertEquals(app.getString(R.string.nf_s_submit_remind_3), alertMessage());
		// Without the archive, the neutral reload button is hidden. OK with no module on the
		// server ends with remind_6.
		assertFalse(alert().getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
		ok(alert());
		waitFor(() -> app.getString(R.string.nf_s_insmod_remind_6).equals(alertMessage()));

		// Writes an archive under the module archive's file name, holding the three module entries
		// of one byte each. That is enough for the menu to offer the reload, which loads the
		// modules and creates the dalrotia chain.
		java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(
				app.openFileOutput(Constant.UID_STAT_FILE_NAME, 0));
		for (String name : new String[] { "dalrotia_uid_stat.ko", "ip_tables.ko", "xt_owner.ko" }) {
			zip.putNextEntry(new java.util.zip.ZipEntry(name));
			zip.write(1);
		}
		zip.close();
		shadowOf(main).clickMenuItem(5);
		assertEquals(app.getString(R.string.nf_s_submit_remind_4), alertMessage());
		alert().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> app.getString(R.string.nf_s_insmod_remind_7).equals(alertMessage()));
		assertTrue(suScripts().contains("-N dalrotia"));
	}

	@Test
	public void withoutANetworkTheMemberMenuAndTheLinkOnlySaySo() {
		// With no active network, the member menu and the program-manager link only show a toast,
		// and no activity is started.
		setNetworks(-1);
		shadowOf(main).clickMenuItem(0);
		assertEquals(app.getString(R.string.remind_no_network), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		main.getLocalActivityManager().getCurrentActivity().findViewById(R.id.FmMainCxglLinearLayout).performClick();
		assertEquals(app.getString(R.string.remind_no_network), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void exitDialog() {
		// Back shows the app's own exit dialog, and its cancel button dismisses it.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.nf_btn_exit_title),
				((android.widget.TextView) dialog.findViewById(R.id.DialogTitleTextView)).getText().toString());
		dialog.findViewById(R.id.DialogCancelButton).performClick();
		assertFalse(dialog.isShowing());

		// A launch recorded after the start's statistics went to the server, as the next start records it.
		com.dalrotia.mp.api.database.DatabaseHelper dh = new com.dalrotia.mp.api.database.DatabaseHelper(app);
		// Adds a category 100 launch row, since the start's statistics upload left none, so the
		// exit has a row to stamp.
		dh.insertUserAppPopularityBycatagory(app, 100);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// OK on the exit dialog starts the flow view service and writes appLastCloseTime into that
		// row.
		ShadowDialog.getLatestDialog().findViewById(R.id.DialogOKButton).performClick();
		assertNotNull(startedService(MainActivity.SHOW_FLOWVIEW_ACTION));
		android.database.sqlite.SQLiteDatabase db = dh.getReadableDatabase();
		android.database.Cursor c = db.rawQuery("select appLastCloseTime from UserAppPopularity where catagory=100", null);
		c.moveToFirst();
		assertNotNull(c.getString(0));
		c.close();
	}

	@Test
	public void programManagerLinkOpensItOrDownloadsIt() {
		FmActivity fm = (FmActivity) main.getLocalActivityManager().getCurrentActivity();
		// With the program manager absent, the link offers to download it. OK starts the installer
		// on the downloaded apk, which must not be empty.
		fm.findViewById(R.id.FmMainCxglLinearLayout).performClick();
		waitFor(() -> alert() != null && app.getString(R.string.nf_fm_remind_cygl_null).equals(alertMessage()));
		ok(alert());
		Intent install = nextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(install.getData().getPath().endsWith("com.dalrotia.cxgl.programmanage-1.0.apk"));
		assertTrue(new File(install.getData().getPath()).length() > 0);

		PackageInfo pm = new PackageInfo();
		pm.packageName = "com.dalrotia.cxgl.programmanage";
		// Once that package is installed, the link launches its StartLoadingActivity instead.
		shadowOf(app.getPackageManager()).installPackage(pm);
		fm.findViewById(R.id.FmMainCxglLinearLayout).performClick();
		assertEquals("com.dalrotia.cxgl.programmanage.main.StartLoadingActivity",
				nextStartedActivity().getComponent().getClassName());
	}
}
