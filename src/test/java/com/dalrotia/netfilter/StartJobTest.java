/*
 * Drives the launch path from StartLoadingActivity through the licence answer. Agreeing must
 * finish the start screen and open MainActivity on its FmActivity tab, with an MpService report
 * aimed at the server host. Declining must finish the start screen with no activity started. A
 * later launch after an earlier agreement must go straight to MainActivity.
 */
package com.dalrotia.netfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import com.dalrotia.mp.api.service.MpService;
import com.dalrotia.netfilter.config.Constant;

public class StartJobTest extends AppTestBase {

	@Test
	public void agreeReachesTheMainScreenWithTheTrafficTab() {
		// A fresh process: the server host is the one written in the code until the setting is read.
		Constant.setDEFAULT_URL_TEMP("www.netfilter.example");
		ActivityController<StartLoadingActivity> start = launch();
		answerLicence(start, true);
		ActivityController<MainActivity> main = openMain();
		assertTrue(start.get().isFinishing());
		assertTrue(main.get().getLocalActivityManager().getCurrentActivity() instanceof FmActivity);
		assertEquals(1, ((android.widget.LinearLayout) main.get().findViewById(R.id.container)).getChildCount());
		Intent report = startedService(null);
		assertEquals(MpService.class.getName(), report.getComponent().getClassName());
		assertEquals("http://" + serverHost() + "/management/mobileStat.do", report.getStringExtra("url"));
	}

	@Test
	public void disagreeEndsWithoutTheMainScreen() {
		ActivityController<StartLoadingActivity> start = launch();
		answerLicence(start, false);
		waitFor(() -> start.get().isFinishing());
		// An empty queue here means declining started nothing, MainActivity included.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aSecondStartSkipsTheLicence() {
		answerLicence(launch(), true);
		// Drains the MainActivity started by the first launch, so the next read only sees what the
		// second launch starts.
		nextStartedActivity();
		launch();
		Intent next = nextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}
}
