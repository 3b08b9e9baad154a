package com.dalrotia.netfilter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.dalrotia.netfilter.config.Constant;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.util.ReflectionHelpers;

import stubs.StandInServer;

/**
 * Runs the app as its host does: from the launcher activity, following what it starts, with an
 * IMEI on the phone and the server setting pointed at the stand-in server on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	public static final String IMEI = "860000000000001";
	protected static StandInServer server;
	protected Application app;

	@Before
	public void setUpDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		if (server == null && System.getProperty("netfilter.server") == null) {
			server = new StandInServer();
			server.start(0);
		}
		app.getSharedPreferences(Constant.SERVER_SETTING_SP, Context.MODE_PRIVATE).edit()
				.putString(Constant.SERVER_SETTING_URL, serverHost()).commit();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
		setNetworks(ConnectivityManager.TYPE_MOBILE);
		turnOffSandboxActivityFlag();
		new File(suLog()).delete();
		setCounters(0, 0, 0, 0);
		MainService.rcDelayMillis = 60000;
	}

	/** A phone with mobile data and Wi-Fi, the given one connected; -1 for none. */
	protected void setNetworks(int activeType) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = network(ConnectivityManager.TYPE_MOBILE, "MOBILE", activeType);
		NetworkInfo wifi = network(ConnectivityManager.TYPE_WIFI, "WIFI", activeType);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(activeType == ConnectivityManager.TYPE_WIFI ? wifi
				: activeType == ConnectivityManager.TYPE_MOBILE ? mobile : null);
	}

	private static NetworkInfo network(int type, String name, int activeType) {
		boolean on = type == activeType;
		NetworkInfo info = ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, type, 0, on,
				on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(info, "mTypeName", name);
		return info;
	}

	/** The stand-in server: -Dnetfilter.server=host:port, or one that the tests start. */
	protected static String serverHost() {
		String external = System.getProperty("netfilter.server");
		return external != null ? external : "127.0.0.1:" + server.port();
	}

	/** Where the su stand-in records the scripts (SU_LOG, set by surefire). */
	protected static String suLog() {
		String log = System.getenv("SU_LOG");
		return log != null ? log : "/tmp/netfilter-su.log";
	}

	protected static String suScripts() throws Exception {
		File f = new File(suLog());
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	/**
	 * A gap of the host, not of the app: LocalActivityManager fails at SDK 35 unless the sandbox
	 * activity flag is off.
	 */
	static void turnOffSandboxActivityFlag() throws Exception {
		Field field = Flags.class.getDeclaredField("FEATURE_FLAGS");
		field.setAccessible(true);
		FeatureFlags old = (FeatureFlags) field.get(null);
		if (old instanceof FakeFeatureFlagsImpl) {
			return;
		}
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(old);
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		field.set(null, flags);
	}

	/** An account that the stand-in sign-in service already holds, for the phone with that MD5 IMEI. */
	protected static StandInServer.Account seedAccount(String name, String password, String md5Imei) {
		StandInServer.Account a = new StandInServer.Account();
		a.username = name;
		a.password = com.dalrotia.mp.util.MD5.getMD5(password.getBytes());
		a.email = name + "@mail.example";
		a.phone = "13800000000";
		a.imei = md5Imei;
		a.id = 42;
		server.accounts.put(name, a);
		return a;
	}

	/** Installs an app with the given uid, holding the internet permission or not. */
	protected void installApp(String pkg, int uid, boolean internet) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.uid = uid;
		info.applicationInfo.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
		if (internet) {
			info.requestedPermissions = new String[] { Manifest.permission.INTERNET };
			info.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
		}
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** Sets the phone's mobile and Wi-Fi counters (bytes received, sent). */
	protected static void setCounters(int mobileRx, int mobileTx, int wifiRx, int wifiTx) {
		ShadowTrafficStats.setMobileRxBytes(mobileRx);
		ShadowTrafficStats.setMobileTxBytes(mobileTx);
		ShadowTrafficStats.setTotalRxBytes(mobileRx + wifiRx);
		ShadowTrafficStats.setTotalTxBytes(mobileTx + wifiTx);
	}

	/** Lets the app's clock and main looper run for the given milliseconds. */
	protected static void runFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app asked to start, waiting for its threads. */
	protected Intent nextStartedActivity() {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Creates the activity as Android does: one that finishes in onCreate goes no further. */
	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** Builds the activity that the app asked to start, checking which one it is. */
	protected <T extends Activity> T follow(Class<T> expected) {
		Intent intent = nextStartedActivity();
		org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
		return open(expected, intent);
	}

	/** The last service start with that action among those the app asked for since the last call. */
	protected Intent startedService(String action) {
		Intent found = null;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			found = java.util.Objects.equals(action, i.getAction()) ? i : found;
		}
		return found;
	}

	/** Delivers a broadcast to the receivers that the manifest registers for it, as Android does. */
	protected void deliver(Intent intent) {
		for (android.content.BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(intent)) {
			receiver.onReceive(app, intent);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the app from the launcher; on its first start it shows the licence. */
	protected ActivityController<StartLoadingActivity> launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(StartLoadingActivity.class, launcher).setup();
	}

	/** The licence screen that the first start opens, answered with agree or disagree. */
	protected void answerLicence(ActivityController<StartLoadingActivity> start, boolean agree) {
		Intent licence = nextStartedActivity();
		ActivityController<FirstStartActivity> first = Robolectric
				.buildActivity(FirstStartActivity.class, licence).setup();
		first.get().findViewById(agree ? R.id.agree_button : R.id.disagree_button).performClick();
		shadowOf(start.get()).receiveResult(licence, Activity.RESULT_CANCELED, null);
	}

	/** Opens the main screen that the start asked for, and waits until its tabs are up. */
	protected ActivityController<MainActivity> openMain() {
		Intent main = nextStartedActivity();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main).setup();
		waitFor(() -> controller.get().getLocalActivityManager().getCurrentActivity() != null);
		waitFor(() -> Constant.DEFAULT_URL_TEMP.equals(serverHost()));
		waitFor(() -> !app.getSharedPreferences(Constant.SETTING_SP, 0).getString(Constant.CHANNEL_ID, "").equals(""));
		return controller;
	}

	/** The whole start through the licence to the main screen. */
	protected ActivityController<MainActivity> startToMain() {
		ActivityController<StartLoadingActivity> start = launch();
		if (!app.getSharedPreferences(StartLoadingActivity.AGREE_SETTING, 0).getBoolean("isAggressListener", false)) {
			answerLicence(start, true);
		}
		return openMain();
	}
}
