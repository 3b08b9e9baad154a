package com.dalrotia.mp.api.util;

/** Settings of the usage-statistics client. */
public class MpUtil {

	/** Logs through LogUtil only while this is true. */
	public static boolean DEBUG = false;

	/** Path and query of the daily report, appended to the statistics url. */
	public static final String mpSendEveryDay = "?method=sendEveryDay";

	private static String mobileVersion = "";
	private static String packageName = "";
	private static String url = "";

	public static void setMobileVersion(String version) {
		mobileVersion = version;
	}

	public static String getMobileVersion() {
		return mobileVersion;
	}

	public static void setPackageName(String name) {
		packageName = name;
	}

	public static String getPackageName() {
		return packageName;
	}

	public static void setUrl(String statUrl) {
		url = statUrl;
	}

	public static String getUrl() {
		return url;
	}
}
