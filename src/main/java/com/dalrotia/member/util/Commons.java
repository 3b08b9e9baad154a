package com.dalrotia.member.util;

import com.dalrotia.netfilter.config.Constant;

public class Commons {

public static final String USER_INFO_DO = "/management/mobileUserInfo.do";
public static final String ANTILOST_DO="/management/theftDeterrent.do";
public static final String PACKAGE_UPDATE_DO="/management/";
/**
 * The path already has the query parameter method=upload, so any further parameters must be joined
 * with & rather than ?.
 */
public static final String BACKUP_DO="/management/backup.do?method=upload";
	public static final String SERVER_URL = "http://"+Constant.DEFAULT_URL_TEMP+PACKAGE_UPDATE_DO;
	/**
	 * Null until a caller stores a session id here.
	 */
	public static String SESSIONID=null;
	
	public static String[] dalrotiaPackages = new String[]{
		"com.dalrotia.member",
		"com.dalrotia.antilost",
		"com.dalrotia.cxgl.programmanage",
		"com.dalrotia.system.backup"
	};
	//默认服务器地址
		public static final String DEFAULT_URL="http://"+Constant.DEFAULT_URL_TEMP;
		public static String URL_MORE_FUNCTION = "http://www.vendor.example/gengduo/index.html";
			
		/**
		 * Built once when the class loads; a later change to DEFAULT_URL_TEMP would not reach this
		 * field unless it is reassigned.
		 */
		public static String userinfo_url=Commons.DEFAULT_URL+USER_INFO_DO;//用户中心地址
		public static String antilost_url=Commons.DEFAULT_URL+ANTILOST_DO;
		public static String update_url=Commons.DEFAULT_URL+PACKAGE_UPDATE_DO;
		public static String backup_url=Commons.DEFAULT_URL+BACKUP_DO;
		public static final String[] systemPrefixTable = new String[]{
			"com.google.process",
			"com.android.phone",
			"android.process",
			"system",
			"com.android.inputmethod",
			"com.android.alarmclock",
			"com.android.email",
			"com.android.settings",
			"com.svox.pico",
			"com.dalrotia.cxg.programmanage"
		};
	
}
