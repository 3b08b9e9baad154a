package com.dalrotia.mp.api.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalrotia.mp.api.util.MpUtil;
import com.dalrotia.mp.api.view.MpMessage;
import com.dalrotia.netfilter.AppTestBase;
import com.dalrotia.netfilter.MainActivity;
import com.dalrotia.netfilter.config.Constant;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

/** MpService, as MainActivity starts it through MpMessage, sends the daily report at its time. */
public class MpServiceTest extends AppTestBase {

	@Test
	public void dailyReportGoesOutAtTheChosenTime() {
		MainActivity main = startToMain().get();
		Intent start = startedService(null);
		assertEquals(MpUtil.getPackageName(), start.getStringExtra("packageName"));
		assertEquals(Constant.MP_URL, start.getStringExtra("url"));
		MpService service = Robolectric.buildService(MpService.class, start).get();
		service.onStart(start, 1);
		Date now = new Date();
		service.times[0] = now.getHours() + ":" + now.getMinutes() + ":" + now.getSeconds();
		int before = server.dailyReports.size();
		service.equalsTime();
		if (!service.flag) {
			Date later = new Date();
			service.times[0] = later.getHours() + ":" + later.getMinutes() + ":" + later.getSeconds();
			service.equalsTime();
		}
		assertTrue(service.flag);
		assertEquals("com.dalrotia.netfilter", server.dailyReports.get(before));
		assertTrue(MpMessage.SUCCESS.equals(service.checkAppUninstall(Constant.MP_URL + MpUtil.mpSendEeveryDay + "&userid=x")));
	}
}
