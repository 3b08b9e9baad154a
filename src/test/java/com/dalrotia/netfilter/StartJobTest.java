package com.dalrotia.netfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class StartJobTest extends AppTestBase {

	@Test
	public void agreeReachesTheMainScreenWithTheTrafficTab() {
		ActivityController<StartLoadingActivity> start = launch();
		answerLicence(start, true);
		ActivityController<MainActivity> main = openMain();
		assertTrue(start.get().isFinishing());
		assertTrue(main.get().getLocalActivityManager().getCurrentActivity() instanceof FmActivity);
		assertEquals(1, ((android.widget.LinearLayout) main.get().findViewById(R.id.container)).getChildCount());
	}

	@Test
	public void disagreeEndsWithoutTheMainScreen() {
		ActivityController<StartLoadingActivity> start = launch();
		answerLicence(start, false);
		waitFor(() -> start.get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aSecondStartSkipsTheLicence() {
		answerLicence(launch(), true);
		nextStartedActivity();
		launch();
		Intent next = nextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
	}
}
