/*
 * Runs the jobs that talk to the server over HTTP against the server the base class provides. It
 * checks both what the server received and what the app shows or stores. The server object is
 * static and shared by all tests, so the setup empties its module, channel, flow and popularity
 * collections and publishes version 0.7 with 0.1 as its second value. The update tests raise those
 * values. Each test reaches the main screen through the full start. It then waits for alerts by
 * their message text, because the app answers from its own threads and several dialogs may be open
 * at once.
 */
package com.dalrotia.netfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.dalrotia.mp.util.MD5;
import com.dalrotia.netfilter.config.Constant;
import com.dalrotia.netfilter.util.Verification;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.StandInServer;

/** The jobs that talk to the vendor's servers, against the stand-in server. */
public class ServerJobsTest extends AppTestBase {

	/**
	 * Taken from the app's own kernel version lookup. Modules are published under this value, so
	 * the app can find one for the kernel it reports.
	 */
	private static final String KERNEL = Verification.getKernelVersion();

	@Before
	public void freshServer() {
		// The server survives from one test to the next, so whatever earlier tests left in it is
		// removed here.
		server.modules.clear();
		server.channels.clear();
		server.flowRecords.clear();
		server.popularityRows.clear();
		server.publish("com.dalrotia.netfilter", "0.7", "0.1");
	}

	/** The shown alert with that message, waiting for the app's threads. */
	private AlertDialog alertSaying(int message) {
		String text = app.getString(message);
		final AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			// Checks every shown dialog instead of only the latest one, because a later dialog can
			// cover the one wanted. Only a showing AlertDialog with exactly that message counts.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing()
						&& text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
					found[0] = (AlertDialog) d;
					return true;
				}
			}
			return false;
		});
		// Set inside the lambda, which can only assign to an array element. It is not null on
		// return, because waitFor throws on timeout instead of returning.
		return found[0];
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles the main looper once so the app reacts to the click before the next step.
		waitFor(() -> true);
	}

	@Test
	public void uidModuleAtStartUploadsTheKernelAndLoadsTheArchive() throws Exception {
		// Publishes a module for this kernel with 3 as its second value. The error test publishes
		// with 2 and gets a different alert.
		server.publishModule(KERNEL, 3);
		startToMain();
		click(alertSaying(R.string.nf_s_submit_remind_1), DialogInterface.BUTTON_POSITIVE);
		alertSaying(R.string.nf_s_insmod_remind_4);
		// The newest kernel upload carries the kernel version and the phone model.
		java.util.Map<String, String> sent = server.kernelUploads.get(server.kernelUploads.size() - 1);
		assertEquals(KERNEL, sent.get("kernel_version"));
		assertEquals(android.os.Build.MODEL, sent.get("mobile_style"));
		// After the download, the archive and the unpacked module are both in the app's files
		// directory. The su record holds an insmod of the module's absolute path.
		assertTrue(app.getFileStreamPath(Constant.UID_STAT_FILE_NAME).exists());
		assertTrue(app.getFileStreamPath("dalrotia_uid_stat.ko").exists());
		assertTrue(suScripts().contains("insmod " + app.getFileStreamPath("dalrotia_uid_stat.ko").getAbsolutePath()));
	}

	@Test
	public void uidModuleErrorPaths() throws Exception {
		startToMain();
		// Declining the kernel submission ends with remind_2.
		click(alertSaying(R.string.nf_s_submit_remind_1), DialogInterface.BUTTON_NEGATIVE);
		alertSaying(R.string.nf_s_insmod_remind_2);

		// The second start skips the licence because the agreement is already stored. With no
		// module published, the submission ends with remind_6.
		MainActivity main = startToMain().get();
		click(alertSaying(R.string.nf_s_submit_remind_1), DialogInterface.BUTTON_POSITIVE);
		alertSaying(R.string.nf_s_insmod_remind_6);

		server.publishModule(KERNEL, 2);
		// Menu item 5 opens the module update. With the module published under 2, it ends with
		// remind_4.
		shadowOf(main).clickMenuItem(5);
		click(alertSaying(R.string.nf_s_submit_remind_3), DialogInterface.BUTTON_POSITIVE);
		alertSaying(R.string.nf_s_insmod_remind_4);

		String host = Constant.DEFAULT_URL_TEMP;
		// Binding port 0 takes a free port, and closing it right away leaves a port that refuses
		// connections. Both failure cases below use it.
		java.net.ServerSocket closed = new java.net.ServerSocket(0);
		int closedPort = closed.getLocalPort();
		// DEFAULT_URL_TEMP is static, so it is restored in finally whatever the outcome.
		Constant.setDEFAULT_URL_TEMP("127.0.0.1:" + closedPort);
		closed.close();
		try {
			shadowOf(main).clickMenuItem(5);
			click(alertSaying(R.string.nf_s_submit_remind_3), DialogInterface.BUTTON_POSITIVE);
			alertSaying(R.string.nf_s_download_remind_2);
		} finally {
			Constant.setDEFAULT_URL_TEMP(host);
		}

		String statUrl = com.dalrotia.mp.api.util.MpUtil.getUrl();
		com.dalrotia.mp.api.util.MpUtil.setUrl("http://127.0.0.1:" + closedPort + "/management/mobileStat.do");
		try {
			// A failed statistics upload returns null and keeps the popularity rows: there are
			// some, and two reads give the same count.
			assertEquals(null, com.dalrotia.mp.api.view.MpMessage.onCreateMpStatic(main));
		} finally {
			com.dalrotia.mp.api.util.MpUtil.setUrl(statUrl);
		}
		com.dalrotia.mp.api.database.DatabaseHelper dh = new com.dalrotia.mp.api.database.DatabaseHelper(app);
		int rows = dh.getUserAppPopularity(dh).size();
		assertTrue(rows > 0);
		assertEquals(rows, dh.getUserAppPopularity(dh).size());

		// With no active network, the same menu path ends with remind_5.
		setNetworks(-1);
		shadowOf(main).clickMenuItem(5);
		click(alertSaying(R.string.nf_s_submit_remind_3), DialogInterface.BUTTON_POSITIVE);
		alertSaying(R.string.nf_s_insmod_remind_5);
	}

	@Test
	public void wallModuleReloadDownloadsAndReappliesTheRules() throws Exception {
		server.publishModule(KERNEL, 3);
		MainActivity main = startToMain().get();
		// The reload unpacks xt_owner.ko, creates the dalrotia chain with -N and stores
		// IS_WALL_INSMOD as true.
		shadowOf(main).clickMenuItem(5);
		click(alertSaying(R.string.nf_s_submit_remind_3), DialogInterface.BUTTON_POSITIVE);
		alertSaying(R.string.nf_s_insmod_remind_7);
		assertTrue(app.getFileStreamPath("xt_owner.ko").exists());
		assertTrue(suScripts().contains(" -N dalrotia"));
		assertTrue(app.getSharedPreferences(Constant.SETTING_SP, 0).getBoolean(Constant.IS_WALL_INSMOD, false));
	}

	@Test
	public void autoUpdateOffersAndInstallsTheNewerVersion() {
		// Publishing 0.8, above the installed version, offers an optional update. OK starts the
		// package installer on the downloaded apk and finishes the main screen.
		server.publish("com.dalrotia.netfilter", "0.8", "0.1");
		MainActivity main = startToMain().get();
		click(alertSaying(R.string.nf_update_remind_5), DialogInterface.BUTTON_POSITIVE);
		Intent install = nextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).getName().equals("com.dalrotia.netfilter-0.8.apk"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void aForcedUpdateEndsTheAppWhenCancelled() {
		// With the second value raised to 0.8 the update is forced, and cancelling it finishes the
		// main screen.
		server.publish("com.dalrotia.netfilter", "0.9", "0.8");
		MainActivity main = startToMain().get();
		click(alertSaying(R.string.nf_update_remind_4), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void channelIdAndUsageStatisticsGoToTheServerOnce() {
		startToMain();
		String md5Imei = MD5.getMD5(IMEI.getBytes());
		// The server stores channels keyed by the MD5 of the IMEI.
		assertEquals("netfilter_default", server.channels.get(md5Imei));
		assertEquals("netfilter_default", app.getSharedPreferences(Constant.SETTING_SP, 0).getString(Constant.CHANNEL_ID, ""));
		// The start uploads its popularity rows, the first for category 100, and no local row of
		// that category is left afterwards.
		assertTrue(server.popularityRows.get(0).startsWith("100,1,"));
		com.dalrotia.mp.api.database.DatabaseHelper dh = new com.dalrotia.mp.api.database.DatabaseHelper(app);
		for (com.dalrotia.mp.api.database.data.UserAppPopularity row : dh.getUserAppPopularity(dh)) {
			assertTrue(row.getCatagory() != 100);
		}

		// With CHANNEL_ID already stored, neither a second main screen nor a direct call sends the
		// channel again.
		server.channels.clear();
		Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> true);
		Verification.submitChannelId(Robolectric.buildActivity(MainActivity.class).get());
		assertTrue(server.channels.isEmpty());
	}

	@Test
	public void serverAddressComesFromTheConfigService() {
		app.getSharedPreferences(Constant.SERVER_SETTING_SP, Context.MODE_PRIVATE).edit()
				.putString(Constant.SERVER_SETTING_URL, "localhost:" + server.port()).commit();
		Constant.getPolicyUrl(app);
		assertEquals(serverHost(), app.getSharedPreferences(Constant.SERVER_SETTING_SP, 0).getString(Constant.SERVER_SETTING_URL, ""));
		startToMain();
		// The upload path is built from the stored host.
		assertEquals("http://" + serverHost() + "/management/uploadFlow.do", Constant.UPLOAD_FLOW_PATH);
	}

	@Test
	public void trafficUploadSendsThePerAppRecord() {
		installApp("com.example.browser", 10090, true);
		startToMain();
		waitFor(() -> app.getSharedPreferences(Constant.SETTING_SP, 0).getBoolean(Constant.DATA_IS_UPDATE, false));
		// Robolectric only records startService calls, so the test takes the refresh intent the
		// app asked for and builds MainService with it by hand.
		Intent refresh = startedService(FmActivity.ACTION);
		org.robolectric.android.controller.ServiceController<MainService> service = Robolectric
				.buildService(MainService.class, refresh).create().startCommand(0, 1);
		// Further refreshes, at once and after the upload, send nothing more that day.
		service.startCommand(0, 2);
		waitFor(() -> !server.flowRecords.isEmpty());
		service.startCommand(0, 3);
		try {
			// The pause gives any further upload time to arrive before the count is checked.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		assertEquals(1, server.flowRecords.size());
		StandInServer.FlowRecord record = server.flowRecords.get(0);
		// The record carries the MD5 of the IMEI and maps uid 10090 to its package name.
		assertEquals(MD5.getMD5(IMEI.getBytes()), record.imei);
		assertEquals("com.example.browser", record.pkgs.get(10090));
	}

	@Test
	public void withoutAnImeiNothingIsUploaded() {
		// A Wi-Fi-only phone: no IMEI.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(null);
		// Wi-Fi is connected, so a missing network cannot explain an empty upload.
		setNetworks(ConnectivityManager.TYPE_WIFI);
		startToMain();
		Intent refresh = startedService(FmActivity.ACTION);
		Robolectric.buildService(MainService.class, refresh).create().startCommand(0, 1);
		waitFor(() -> true);
		assertTrue(server.flowRecords.isEmpty());
		// Without an IMEI, even the local upload file is not written.
		assertFalse(app.getFileStreamPath(Constant.UPLOAD_FILE_NAME).exists());
		// Confirms that the refresh was requested, so the empty result comes from the missing
		// IMEI.
		assertNotNull(refresh);
	}
}
