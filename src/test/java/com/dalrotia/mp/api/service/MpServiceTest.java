/*
 * Checks how MpService, started by MainActivity, sends its daily report when the clock reaches a
 * slot. equalsTime compares the time of the previous check (current) and the present time against
 * times[slotIndex]. A report sent for a slot sets reported, and the report reaches
 * server.dailyReports. A failed send moves slotIndex on to the next slot. The static url field is
 * shared by every instance and survives the service's restart of itself. The worker thread started
 * by onStartCommand must stop when the service is destroyed.
 */
package com.dalrotia.mp.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalrotia.mp.api.util.MpUtil;
import com.dalrotia.mp.api.view.MpMessage;
import com.dalrotia.netfilter.AppTestBase;
import com.dalrotia.netfilter.MainActivity;
import com.dalrotia.netfilter.config.Constant;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** MpService, as MainActivity starts it through MpMessage, sends the daily report at its time. */
public class MpServiceTest extends AppTestBase {

	/**
	 * Slot times are written and read in 24-hour form.
	 */
	private final SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

	@Test
	public void dailyReportGoesOutAtTheChosenTime() {
		MainActivity main = startToMain().get();
		// MainActivity starts the service with the package name and the MP URL as extras. onStart
		// reads them before any check is made.
		Intent start = startedService(null);
		assertEquals(MpUtil.getPackageName(), start.getStringExtra("packageName"));
		assertEquals(Constant.MP_URL, start.getStringExtra("url"));
		MpService service = Robolectric.buildService(MpService.class, start).get();
		service.onStart(start, 1);
		Date now = new Date();
		// The slot is set to the present time, without zero padding. If the second has changed
		// before equalsTime runs, the slot is set once more, which makes sure a report is sent.
		service.times[0] = now.getHours() + ":" + now.getMinutes() + ":" + now.getSeconds();
		int before = server.dailyReports.size();
		service.equalsTime();
		if (!service.reported) {
			Date later = new Date();
			service.times[0] = later.getHours() + ":" + later.getMinutes() + ":" + later.getSeconds();
			service.equalsTime();
		}
		assertTrue(service.reported);
		assertEquals("com.dalrotia.netfilter", server.dailyReports.get(before));
		// checkAppUninstall answers with MpMessage.SUCCESS for the daily-send URL.
		assertTrue(MpMessage.SUCCESS.equals(service.checkAppUninstall(Constant.MP_URL + MpUtil.mpSendEveryDay + "&userid=x")));
	}

	@Test
	public void aLateCheckStillMeetsTheSlotAndMidnightAndAFailedSlotMovesOn() throws Exception {
		startToMain();
		Intent start = startedService(null);
		MpService service = Robolectric.buildService(MpService.class, start).get();
		service.onStart(start, 1);
		// The previous check was two seconds ago and the slot one second ago.
		long now = System.currentTimeMillis();
		// The previous check was at now-2s and the slot at now-1s. The slot therefore falls
		// between two checks and still counts, even though no check landed on it exactly.
		service.times[0] = df.format(new Date(now - 1000));
		service.current = df.parse(df.format(new Date(now - 2000)));
		int before = server.dailyReports.size();
		service.equalsTime();
		assertTrue(service.reported);
		assertEquals(before + 1, server.dailyReports.size());

		// The first check after midnight starts the new day.
		service.current = df.parse("23:59:59");
		service.equalsTime();
		assertFalse(service.reported);

		// With no server, each failed slot moves on to the next one.
		String url = MpService.url;
		// A free port that is then closed makes each report fail. Each failed slot moves slotIndex
		// from 0 to 1 and from 1 to 2. The static url is put back in finally because every
		// instance shares it.
		java.net.ServerSocket socket = new java.net.ServerSocket(0);
		MpService.url = "http://127.0.0.1:" + socket.getLocalPort() + "/management/mobileStat.do";
		socket.close();
		try {
			for (int slot = 0; slot < 2; slot++) {
				now = System.currentTimeMillis();
				service.times[slot] = df.format(new Date(now - 1000));
				service.current = df.parse(df.format(new Date(now - 2000)));
				service.equalsTime();
				assertEquals(slot + 1, service.slotIndex);
			}
		} finally {
			MpService.url = url;
		}
	}

	@Test
	public void itsOwnRestartKeepsTheAddressAndEndsTheOldLoop() throws Exception {
		startToMain();
		Intent start = startedService(null);
		ServiceController<MpService> first = Robolectric.buildService(MpService.class, start).create().startCommand(0, 1);
		first.destroy();
		// Destroying the service ends its worker loop, and join gives the thread up to 5 seconds
		// to finish.
		first.get().worker.join(5000);
		assertFalse(first.get().worker.isAlive());

		Intent again = shadowOf(app).getNextStartedService();
		// The service restarts itself with an intent that has no extras. The second instance keeps
		// the static URL set by the first.
		assertNull(again.getExtras());
		ServiceController<MpService> second = Robolectric.buildService(MpService.class, again).create().startCommand(0, 2);
		assertEquals(Constant.MP_URL, MpService.url);
		second.destroy();
	}
}
