/*
 * Creates MainService with four installed apps listed as running processes and a 10 MB plan. It
 * then finds the floating window among the views held by Robolectric's window manager and drives
 * it by clicks, touches, start intents and runFor. Per-uid received bytes come from the RX map of
 * the UidTrafficStats shadow, and overall readings come from setCounters. The tests check the
 * speed texts, network and plan-bar drawables, the top-three list, the close and open buttons,
 * dragging, idle hiding and the settings switches.
 */
package com.dalrotia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrotia.netfilter.AppTestBase;
import com.dalrotia.netfilter.MainActivity;
import com.dalrotia.netfilter.MainService;
import com.dalrotia.netfilter.R;
import com.dalrotia.netfilter.SActivity;
import com.dalrotia.netfilter.TempRcActivity;
import com.dalrotia.netfilter.config.Constant;
import com.dalrotia.netfilter.util.DataInfoSQLite;
import com.dalrotia.netfilter.util.DbImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating window, through MainService as Android creates it. */
@Config(shadows = UidTrafficStats.class)
public class FloatingWindowTest extends AppTestBase {

	/**
	 * Kept so later start commands reach the same service instance.
	 */
	private ServiceController<MainService> service;
	/**
	 * Root view of the floating window, the added view that holds float_board; it stays null if
	 * none does.
	 */
	private View window;

	@Before
	public void serviceWithRunningApps() {
		// RX is a static map, so it is cleared before every test to keep counts from carrying
		// over.
		UidTrafficStats.RX.clear();
		List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		String[] names = { "mail", "video", "music", "news" };
		// Each app gets uid 10100 + i and pid 100 + i, in the order mail, video, music, news.
		for (int i = 0; i < names.length; i++) {
			installApp("com.example." + names[i], 10100 + i, true);
			ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo("com.example." + names[i], 100 + i,
					new String[] { "com.example." + names[i] });
			running.add(p);
		}
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(running);
		startToMain();
		DataInfoSQLite db = new DataInfoSQLite(app);
		// A 10 MB plan, so the later 9 MB reading falls in the plan's last megabyte.
		DbImpl.updateRealTime(db, 10, DataInfoSQLite.TYPE_S_ML);
		db.close();
		service = Robolectric.buildService(MainService.class).create();
		runFor(1000);
		// If more than one view holds float_board, the last one wins.
		for (View v : windowViews()) {
			window = v.findViewById(R.id.float_board) != null ? v : window;
		}
	}

	private List<View> windowViews() {
		ShadowWindowManagerImpl wm = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		return wm.getViews();
	}

	private String text(int id) {
		return ((TextView) window.findViewById(id)).getText().toString();
	}

	/**
	 * Drawables are compared by the resource id they were created from, which tells nf_m_prg_g
	 * from nf_m_prg_r.
	 */
	private int background(int id) {
		return shadowOf(window.findViewById(id).getBackground()).getCreatedFromResId();
	}

	@Test
	public void showsTheLastSecondsSpeedTheNetworkAndThePlanBar() {
		runFor(1000);
		long start = SystemClock.elapsedRealtime();
		setCounters(20480, 2048, 0, 0);
		runFor(1000);
		// Worked: the speed uses the measured interval. At exactly 1000 ms, 20480 bytes give 20480
		// × 1000 / 1000 / 1024.0 = 20.0, shown as "20.0K/S". The long division before 1024.0 drops
		// any fraction of a byte per second.
		long second = SystemClock.elapsedRealtime() - start;
		java.text.DecimalFormat df = new java.text.DecimalFormat("###.0");
		assertEquals(df.format(20480 * 1000 / second / 1024.0) + "K/S", text(R.id.total_speed_down));
		assertEquals(df.format(2048 * 1000 / second / 1024.0) + "K/S", text(R.id.total_speed_up));
		assertEquals(R.drawable.nf_g23_icon, background(R.id.nf_net_state_img));
		assertEquals(R.drawable.nf_m_prg_g, background(R.id.nf_progress));

		// 9 MB of the 10 MB plan is expected to switch the bar to nf_m_prg_r.
		setCounters(9 * 1048576, 2048, 0, 0);
		runFor(3000);
		window.findViewById(R.id.float_ll).performClick();
		assertEquals(R.drawable.nf_m_prg_r, background(R.id.nf_progress));
	}

	@Test
	public void aTapShowsTheTopThreeAppsAndTheyCollapseAgain() {
		window.findViewById(R.id.float_ll).performClick();
		ListView list = (ListView) window.findViewById(R.id.list_view);
		assertEquals(View.VISIBLE, list.getVisibility());
		// Worked ranking: video (uid 10101) has 900000 bytes, music (10102) 50000 and mail (10100)
		// 3000. News has no entry, so the list shows video, music, mail.
		UidTrafficStats.RX.put(10100, 3000L);
		UidTrafficStats.RX.put(10101, 900000L);
		UidTrafficStats.RX.put(10102, 50000L);
		runFor(1000);
		assertEquals(app.getString(R.string.nf_float_remind_hight_three_app), text(R.id.head_text));
		List<String> shown = new ArrayList<String>();
		// Position 0 is skipped, so only the rows after it are compared with the ranking.
		for (int i = 1; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			shown.add(((TextView) row.findViewById(R.id.name)).getText().toString());
		}
		assertEquals(Arrays.asList("video", "music", "mail"), shown);
		// Ten seconds later the list is expected to collapse by itself.
		runFor(10000);
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void closeAsksFirstAndOpenShowsTheRankingTab() {
		// The first close only shows a confirmation; cancelling it hides the prompt and keeps the
		// window added.
		window.findViewById(R.id.close_float_btn).performClick();
		assertEquals(View.VISIBLE, window.findViewById(R.id.close_remind_ll).getVisibility());
		window.findViewById(R.id.float_cenelclose_sure).performClick();
		assertEquals(View.GONE, window.findViewById(R.id.close_remind_ll).getVisibility());
		assertTrue(windowViews().contains(window));

		window.findViewById(R.id.float_open_rc_btn).performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(TempRcActivity.class.getName(), open.getComponent().getClassName());
		TempRcActivity temp = open(TempRcActivity.class, open);
		Intent main = shadowOf(temp).getNextStartedActivity();
		// TempRcActivity forwards idString 1, which MainActivity is expected to open as the tab
		// with id "1".
		assertEquals(1, main.getIntExtra("idString", -1));
		MainActivity shown = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		waitFor(() -> shown.getLocalActivityManager().getCurrentActivity() != null);
		assertEquals("1", shown.getLocalActivityManager().getCurrentId());

		window.findViewById(R.id.close_float_btn).performClick();
		// Confirming the close removes the window and stores S_FLC as false.
		window.findViewById(R.id.float_sure_close_sure).performClick();
		assertFalse(windowViews().contains(window));
		assertFalse(app.getSharedPreferences(Constant.SETTING_SP, 0).getBoolean(Constant.S_FLC, true));
	}

	@Test
	public void aLongPressDragsAndIdleTrafficHidesTheWindow() {
		View title = window.findViewById(R.id.float_ll);
		WindowManager.LayoutParams before = (WindowManager.LayoutParams) window.getLayoutParams();
		int y = before.y;
		long t = SystemClock.uptimeMillis();
		// The long press arms dragging, so the later move to y = 500 shifts the window's layout y.
		title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		title.performLongClick();
		title.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 500, 0));
		assertTrue(((WindowManager.LayoutParams) window.getLayoutParams()).y != y);
		title.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 500, 0));

		// 82 s with no traffic hides the window; 200000 bytes each way in the next second shows it
		// again.
		runFor(82000);
		assertEquals(View.GONE, window.getVisibility());
		setCounters(200000, 200000, 0, 0);
		runFor(1000);
		assertEquals(View.VISIBLE, window.getVisibility());
	}

	@Test
	public void theSpeedTickRunsOnTheMainThreadOnly() throws Exception {
		// Collects only uncaught exceptions whose stack mentions DesktopFlawView, and restores the
		// old handler in finally so later tests keep it. Thread.sleep waits in real time, giving
		// any other thread time to run.
		final List<Throwable> offMain = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
			if (Arrays.toString(e.getStackTrace()).contains(DesktopFlawView.class.getName())) {
				offMain.add(e);
			}
		});
		try {
			Robolectric.buildService(MainService.class).create();
			Thread.sleep(500);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		assertTrue(offMain.toString(), offMain.isEmpty());
	}

	@Test
	public void settingsSwitchAndExitDialogHideAndShowIt() {
		// S_FLC false under SActivity.ACTION removes the window and true adds it back; each start
		// command uses a new start id.
		service.withIntent(new Intent(SActivity.ACTION).putExtra(Constant.S_OC, true).putExtra(Constant.S_FLC, false))
				.startCommand(0, 1);
		assertFalse(windowViews().contains(window));
		service.withIntent(new Intent(SActivity.ACTION).putExtra(Constant.S_OC, true).putExtra(Constant.S_FLC, true))
				.startCommand(0, 2);
		assertTrue(windowViews().contains(window));
		window.setVisibility(View.GONE);
		// SHOW_FLOWVIEW_ACTION makes a hidden window visible again.
		service.withIntent(new Intent(MainActivity.SHOW_FLOWVIEW_ACTION)).startCommand(0, 3);
		assertEquals(View.VISIBLE, window.getVisibility());
		// Switched on while shown: still one tick a second, so idle traffic hides it only after 80 s.
		service.withIntent(new Intent(SActivity.ACTION).putExtra(Constant.S_OC, true).putExtra(Constant.S_FLC, true))
				.startCommand(0, 4);
		runFor(45000);
		assertEquals(View.VISIBLE, window.getVisibility());
	}
}
