package com.dalrotia.mp.api.view;

import android.content.Context;
import android.content.Intent;

import com.dalrotia.mp.api.database.DatabaseHelper;
import com.dalrotia.mp.api.database.data.UserAppPopularity;
import com.dalrotia.mp.api.service.MpService;
import com.dalrotia.mp.api.util.MpUtil;
import com.dalrotia.mp.http.UploadApache;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Entry points of the usage statistics. */
public class MpMessage {

	/** The server's answer when it accepts a report. */
	public static final String SUCCESS = "2000";

	/** Starts MpService, which sends the daily report. */
	public static void onCreateMpDynamic(Context context) {
		Intent intent = new Intent(context, MpService.class);
		intent.putExtra("packageName", MpUtil.getPackageName());
		intent.putExtra("url", MpUtil.getUrl());
		context.startService(intent);
	}

	/**
	 * Sends the recorded usage rows to the statistics server and empties the table once it accepts
	 * them. Returns the server's answer, or null when nothing was sent or it could not be reached.
	 */
	public static String onCreateMpStatic(Context context) {
		DatabaseHelper dh = new DatabaseHelper(context);
		try {
			List<UserAppPopularity> rows = dh.getUserAppPopularity(dh);
			if (rows.isEmpty()) {
				return null;
			}
			StringBuilder data = new StringBuilder();
			for (UserAppPopularity row : rows) {
				data.append(row.getCatagory()).append(',').append(row.getAppUseNumber()).append(',')
						.append(row.getSystime()).append(',').append(row.getAppLastOpenTime()).append(',')
						.append(row.getAppLastCloseTime()).append(';');
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "uploadPopularity");
			params.put("packagename", MpUtil.getPackageName());
			params.put("version", MpUtil.getMobileVersion());
			params.put("data", data.toString());
			String ret = new UploadApache(60000, 60000).post(MpUtil.getUrl(), params);
			if (SUCCESS.equals(ret)) {
				dh.cleanTable();
			}
			return ret;
		} catch (Exception e) {
			return null;
		} finally {
			dh.close();
		}
	}
}
