/*
 * Forwards each log level to android.util.Log only while MpUtil.DEBUG is true. The flag is read on
 * every call, so switching it takes effect at once.
 */
package com.dalrotia.mp.util;

import android.util.Log;

import com.dalrotia.mp.api.util.MpUtil;

/** android.util.Log, quiet while MpUtil.DEBUG is false. */
public class LogUtil {

	public static void d(String tag, String msg) {
		if (MpUtil.DEBUG) {
			// String.valueOf passes the text "null" for a null message instead of null itself.
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void v(String tag, String msg) {
		if (MpUtil.DEBUG) {
			Log.v(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		if (MpUtil.DEBUG) {
			Log.w(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (MpUtil.DEBUG) {
			Log.e(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (MpUtil.DEBUG) {
			Log.e(tag, String.valueOf(msg), tr);
		}
	}
}
