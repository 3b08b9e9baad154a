package com.dalrotia.netfilter.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalrotia.member.util.Commons;
import com.dalrotia.mp.MpApi;

/**
 * Keys of the settings file, private file names, and the vendor server's addresses, all built on
 * DEFAULT_URL_TEMP (host[:port]).
 */
public class Constant {

	/** Settings file and its keys. */
	public static final String SETTING_SP = "nf_setting";
	public static final String DATA_IS_UPDATE = "data_is_update";
	public static final String S_OC = "s_oc";
	public static final String S_FLC = "s_flc";
	public static final String S_FROC = "s_froc";
	public static final String S_CD = "s_cd";
	public static final String S_ML = "s_ml";
	public static final String S_ROOPER = "s_rooper";
	public static final String G23_OC = "g23_oc";
	public static final String WIFI_OC = "wifi_oc";
	public static final String FM_OC = "fm_oc";
	public static final String FmFirstUsed = "fm_first_used";
	public static final String IS_UID_INSMOD = "is_uid_insmod";
	public static final String IS_WALL_INSMOD = "is_wall_insmod";
	public static final String CHANNEL_ID = "channel_id";

	/** Private files: the module archive, and the traffic record before and after zipping. */
	public static final String UID_STAT_FILE_NAME = "uid_stat.zip";
	public static final String UPLOAD_FILE_TEMP = "flow_record.tmp";
	public static final String UPLOAD_FILE_NAME = "flow_record.zip";

	/** Preferences that hold the server address (the setting that points the app at a server). */
	public static final String SERVER_SETTING_SP = "server_setting";
	public static final String SERVER_SETTING_URL = "url";

	public static final String SERVER_CONFIG_DO = "/management/serverConfig.do";

	/** The vendor server, host[:port]. */
	public static String DEFAULT_URL_TEMP = "www.netfilter.example";

	public static String MP_URL;
	public static String DOWN_APP_URL;
	public static String AUTO_UPDATE_URL;
	public static String Submit_Channel_URL;
	public static String UPLOAD_CONFIG_PATH;
	public static String UPLOAD_FLOW_PATH;

	static {
		buildUrls();
	}

	/** Sets the server host and rebuilds every address built on it. */
	public static void setDEFAULT_URL_TEMP(String host) {
		DEFAULT_URL_TEMP = host;
		buildUrls();
	}

	private static void buildUrls() {
		String base = "http://" + DEFAULT_URL_TEMP;
		MP_URL = base + "/management/mobileStat.do";
		AUTO_UPDATE_URL = base + "/management/autoUpdate.do";
		DOWN_APP_URL = AUTO_UPDATE_URL;
		Submit_Channel_URL = base + Commons.USER_INFO_DO;
		UPLOAD_CONFIG_PATH = base + "/management/uploadConfig.do";
		UPLOAD_FLOW_PATH = base + "/management/uploadFlow.do";
	}

	/**
	 * Asks the server-config service at the stored server (or the default one) and stores the
	 * server address it answers, or the host it asked when none comes back.
	 */
	public static void getPolicyUrl(Context context) {
		SharedPreferences shared = context.getSharedPreferences(SERVER_SETTING_SP, Context.MODE_PRIVATE);
		String host = shared.getString(SERVER_SETTING_URL, "");
		if (host.equals("")) {
			host = DEFAULT_URL_TEMP;
		}
		MpApi mp = MpApi.getAPI();
		mp.setServerConfigURL(host + SERVER_CONFIG_DO);
		mp.getConfig(context);
		String ip = mp.getValue(MpApi.CONFIG_IP, context);
		shared.edit().putString(SERVER_SETTING_URL, (ip == null || ip.equals("")) ? host : ip).commit();
	}
}
