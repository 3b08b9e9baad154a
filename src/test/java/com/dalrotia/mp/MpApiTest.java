/*
 * Calls MpApi directly for its user-info, anti-lost, remote-assist, config, back-info and
 * device-information requests. Before each test the shared MpApi instance from getAPI is pointed
 * at the server host, and the server's account, user-ID and anti-lost maps are cleared. Many calls
 * come in two forms: a raw form that returns the server's code string, and a form that takes a
 * Context and maps that code to 0 or 1. Several tests also check values that MpApi stores on the
 * device and reuses, and what each call returns when nothing answers.
 */
package com.dalrotia.mp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalrotia.mp.util.CmdExecute;
import com.dalrotia.mp.util.MD5;
import com.dalrotia.netfilter.AppTestBase;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;

import stubs.StandInServer;

/** MpApi's calls that no screen makes, as a caller would make them, against the stand-in server. */
public class MpApiTest extends AppTestBase {

	/**
	 * The account key for this phone. Requests that take an IMEI argument pass it in this hashed
	 * form.
	 */
	private static final String MD5_IMEI = MD5.getMD5(IMEI.getBytes());
	private MpApi mp;

	@Before
	public void pointAtTheStandIn() {
		mp = MpApi.getAPI();
		mp.setUserInfoURL(serverHost() + "/management/mobileUserInfo.do");
		mp.setAntiLostUrl("http://" + serverHost() + "/management/theftDeterrent.do");
		mp.setServerConfigURL(serverHost() + "/management/serverConfig.do");
		server.accounts.clear();
		server.userIds.clear();
		server.antiLostEmails.clear();
	}

	private void account(String name, String password) {
		seedAccount(name, password, MD5_IMEI);
	}

	@Test
	public void userIdIsAskedOnceAndStored() {
		account("ann", "annpass");
		// The first call asks the server and gets "42". After the server forgets both the ID and
		// the account, the same ID still comes back, so it was stored locally.
		assertEquals("42", mp.getUserId(app));
		server.userIds.clear();
		server.accounts.clear();
		assertEquals("42", mp.getUserId(app));
		final Object[] got = new Object[1];
		mp.getUserIdAsync(app, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got[0] = msg.obj;
			}
		});
		// The async form posts its answer to the handler, so the main looper must be run before
		// msg.obj holds the ID.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("42", got[0]);
	}

	@Test
	public void antiLostBindsAnEmailAndRecoversThePassword() {
		// Before an email is bound, the reset gives "3001", which the Context form maps to 0. A
		// malformed address gives "7001", or 0. A valid address binds with "7002", or 1. After
		// binding, the reset gives "3002", or 1.
		assertEquals("3001", mp.forgetAntiLostPassword("newpw", MD5_IMEI));
		assertEquals(0, mp.forgetAntiLostPassword(app, "newpw"));
		assertEquals("7001", mp.bindEmail("not-an-address", MD5_IMEI));
		assertEquals(0, mp.bindEmail(app, "not-an-address"));
		assertEquals("7002", mp.bindEmail("ann@mail.example", MD5_IMEI));
		assertEquals(1, mp.bindEmail(app, "ann@mail.example"));
		assertEquals("3002", mp.forgetAntiLostPassword("newpw", MD5_IMEI));
		assertEquals(1, mp.forgetAntiLostPassword(app, "newpw"));
	}

	@Test
	public void remoteAssistNeedsTheRemoteUsersAddress() {
		// ann is registered on another phone and ben on this one. A request to assist ben fails as
		// offline until ben has submitted a local IP, and fails again once it is cancelled.
		seedAccount("ann", "annpass", "another-phone");
		account("ben", "benpass");
		assertEquals(MpApi.FAILED_REQUEST_REMOTE_OFFLINE, mp.requestRemoteAssist("ann", "10.0.0.5", "ben"));
		assertEquals(MpApi.FAILED_SUBMIT_LOCAL_IP, mp.submitLocalIP("nobody", "10.0.0.6"));
		assertEquals(MpApi.SUCCESS_SUBMIT_LOCAL_IP, mp.submitLocalIP("ben", "10.0.0.6"));
		assertEquals(MpApi.SUCCESS_REQUEST_REMOTE_ASSIST, mp.requestRemoteAssist("ann", "10.0.0.5", "ben"));
		assertEquals(MpApi.SUCCESS_CANCEL_LOCAL_IP, mp.cancelLocalIP("ben"));
		// A second cancel fails because no IP is left to cancel.
		assertEquals(MpApi.FAILED_CANCEL_LOCAL_IP, mp.cancelLocalIP("ben"));
		assertEquals(MpApi.FAILED_REQUEST_REMOTE_OFFLINE, mp.requestRemoteAssist("ann", "10.0.0.5", "ben"));

		assertEquals(MpApi.SUCCESS_USER_LOGIN, mp.assistUserLogin("ann", "annpass").error);
		assertEquals("ann@mail.example", mp.assistUserLogin("ann", "annpass").email);
		assertEquals(MpApi.ERROR_USER_LOGIN, mp.assistUserLogin("ann", "nope").error);
		// The forgotten-password request for this phone's IMEI resets the password of ben, the
		// account on this phone, so ben logs in with "fresh1". An unknown IMEI gives the error
		// constant.
		assertEquals("6002", mp.forgotRegisterPassword("fresh1", MD5_IMEI));
		assertEquals(MpApi.SUCCESS_USER_LOGIN, mp.userLogin("ben", "fresh1").error);
		assertEquals(MpApi.ERROR_FORGOT_REGISTER_PASSWORD, mp.forgotRegisterPassword("fresh1", "unknown"));
	}

	@Test
	public void serverConfigIsStoredAndThenCurrent() {
		// The first fetch stores the server's IP and version, which getValue reads back. The
		// second fetch finds the same version and reports that no update is needed.
		assertEquals(MpApi.UPDATE_SUCCESS, mp.getConfig(app));
		assertEquals(serverHost(), mp.getValue(MpApi.CONFIG_IP, app));
		assertEquals(StandInServer.CONFIG_VERSION, mp.getValue(MpApi.CONFIG_VERSION, app));
		assertEquals(MpApi.NO_NEED_UPDATE, mp.getConfig(app));
	}

	@Test
	public void backInfoIsKeptAndAnswered() {
		String url = "http://" + serverHost() + "/management/backInfo.do";
		// The server keeps the text under the IMEI hash and answers with the same text, and the
		// escaped non-ASCII text comes back unchanged.
		assertEquals("locked now", mp.submitBackInfo(MD5_IMEI, "locked now", url));
		assertEquals("locked now", server.backInfo.get(MD5_IMEI));
		assertEquals("\u5df2\u9501\u5b9a", mp.submitBackInfo(MD5_IMEI, "\u5df2\u9501\u5b9a", url));
	}

	@Test
	public void aNameWithSpacesLogsInAndAnEmptyReplyIsNoAnswer() {
		account("ann lee", "annpass");
		assertEquals(MpApi.SUCCESS_USER_LOGIN, mp.userLogin("ann lee", "annpass").error);
		// The config service answers a login with nothing.
		mp.setUserInfoURL(serverHost() + "/management/serverConfig.do");
		assertNull(mp.userLogin("ann lee", "annpass").error);
	}

	@Test
	public void phoneInformation() throws Exception {
		assertEquals(Build.MODEL, mp.getPhoneModel());
		assertNull(mp.getPhoneOSInfo());
		// No /system/bin/cat here, so no CPU text: the rest is still given.
		assertNotNull(mp.getPhoneHardWareInfo(app).mobileFreeMemory);
		File dir = new File(app.getFilesDir(), "cmd");
		dir.mkdirs();
		FileWriter w = new FileWriter(new File(dir, "version"));
		w.write("Linux version 3.0.8\n");
		w.close();
		// CmdExecute runs the command in the given directory and returns its full output,
		// including the trailing newline.
		assertEquals("Linux version 3.0.8\n", new CmdExecute().run(new String[] { "cat", "version" }, dir.getPath()));
	}

	@Test
	public void withNoServerTheCallsSayNothingCameBack() throws Exception {
		// Binding to port 0 takes a free port, and closing the socket at once leaves an address
		// that refuses connections.
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		String closed = "127.0.0.1:" + socket.getLocalPort();
		socket.close();
		mp.setUserInfoURL(closed + "/management/mobileUserInfo.do");
		mp.setServerConfigURL(closed + "/management/serverConfig.do");
		mp.setAntiLostUrl(closed + "/management/theftDeterrent.do");
		// Without an answer, the request calls give null, the config fetch gives UPDATE_FAILED and
		// bindEmail gives 0. The IMEI hash still comes back because it needs no server.
		assertNull(mp.userLogin("ann", "annpass"));
		assertNull(mp.submitLocalIP("ann", "10.0.0.5"));
		assertEquals(MpApi.UPDATE_FAILED, mp.getConfig(app));
		assertEquals(0, mp.bindEmail(app, "ann@mail.example"));
		assertNull(mp.getUserId(app));
		assertNotNull(mp.getPhoneMd5Imei(app));
	}
}
