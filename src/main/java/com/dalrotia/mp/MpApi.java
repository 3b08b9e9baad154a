/*
 * Defines the contract for the member platform client: abstract methods for login, registration,
 * password, email and phone changes, device information, IP registration, remote assist and push
 * channel upload. It also holds the server result codes and the config key names as constants.
 * getAPI loads the concrete class com.dalrotia.mp.MpApiImpl by reflection on first use and caches
 * it. Most calls return a code string that callers compare with these constants; login and
 * registration return small response holders.
 */
package com.dalrotia.mp;

import android.content.Context;
import android.os.Handler;

public abstract class MpApi {

	// 成功
	// 用户登录
	public static final String SUCCESS_USER_LOGIN = "1002";

	// 查看用户是否存在
	public static final String SUCCESS_CHECK_USERNAME = "2002";

	// 用户注册
	public static final String SUCCESS_USER_REGISTER = "2003";

	// 忘记防丢密码
	public static final String SUCCESS_FORGET_ANTILOST_PASSWORD = "3002";

	// 变更邮箱
	public static final String SUCCESS_CHANGE_EMAIL = "3002";

	// 变更注册锁密码
	public static final String SUCCESS_CHANGE_REGISTER_PASSWORD = "4002";

	// 验证密码
	public static final String SUCCESS_CHECK_PASSWORD = "5002";

	// 绑定邮箱
	public static final String SUCCESS_BIND_EMAIL = "7002";

	// 再次注册
	public static final String SUCCESS_REGISTER_RETRY = "8002";

	// 变更手机号码
	public static final String SUCCESS_CHANGE_PHONE_NUMBER = "9002";

	// 失败
	// 用户登录
	public static final String ERROR_USER_LOGIN = "1001";

	// 查看用户是否存在
	public static final String ERROR_CHECK_USERNAME_EXIST = "2001";

	// 用户注册
	public static final String ERROR_USER_REGISTER = "2002";
	/**
	 * A registration rejected for its email gets its own code, separate from the general
	 * registration failure 2002.
	 */
	public static final String ERROR_USER_REGISTER_EMAIL_ERROR = "2004";

	// 忘记防丢密码
	public static final String ERROR_FORGET_ANTILOST_PASSWORD = "3001";

	// 变更邮箱
	public static final String ERROR_CHANGE_EMAIL = "3001";

	// 变更注册锁密码
	public static final String ERROR_CHANGE_REGISTER_PASSWORD = "4001";

	// 验证密码
	public static final String ERROR_CHECK_PASSWORD = "5001";

	// 忘记注册锁密码
	public static final String ERROR_FORGOT_REGISTER_PASSWORD = "6001";

	// 绑定邮箱
	public static final String ERROR_BIND_EMAIL = "7001";

	// 忘记会员密码
	public static final String ERROR_FORGET_MEMBER_PASSWORD = "7001";

	// 再次注册
	public static final String ERROR_REGISTER_RETRY_FAILED = "8001";

	// 变更手机号码
	public static final String ERROR_CHANGE_PHONE_NUMBER = "9001";

	/**
	 * Shares "7002" with SUCCESS_BIND_EMAIL, just as ERROR_FORGET_MEMBER_PASSWORD shares "7001".
	 * In the same way the anti-lost password and email change codes share "3002" and "3001", so a
	 * code means something only together with the call that returned it.
	 */
	public static final String SUCCESS_FORGET_MEMBER_PASSWORD = "7002";

	/**
	 * These are key names, not stored values; for example CONFIG_IP is the literal "config_ip".
	 */
	public static final String CONFIG_IP = "config_ip";
	public static final String CONFIG_EMAIL = "config_email";
	public static final String CONFIG_PWD = "config_pwd";
	public static final String CONFIG_NUMBER = "config_number";
	public static final String CONFIG_VERSION = "config_version";
	public static final String CONFIG_PASSWORD = "config_password";
	public static final String CONFIG_SERIALNUMBER = "config_serialnumber";
	public static final String CONFIG_PHONENUMBER = "config_phonenumber";

	/* 注册中心错误代码常量 */
	public static final String SUCCESS_SUBMIT_LOCAL_IP = "2002";
	/**
	 * Submit and cancel share "2001" and "2002", and "2002" is also a registration failure above.
	 * Read each code against the request that produced it.
	 */
	public static final String FAILED_SUBMIT_LOCAL_IP = "2001";
	
	public static final String SUCCESS_CANCEL_LOCAL_IP = "2002";
	public static final String FAILED_CANCEL_LOCAL_IP = "2001";
	
	public static final String FAILED_REQUEST_REMOTE_OFFLINE = "2003";
	public static final String SUCCESS_REQUEST_REMOTE_ASSIST = "2006";
	public static final String FAILED_REQUEST_REMOTE_ASSIST = "2004";
	
	public static final String FAILED_REQUEST_REMOTE_DISAGREE = "2005";
	
	public static final String FAILED_SUBMIT_CHANNEL_ID="1001";
	public static final String SUCCESS_SUBMIT_CHANNEL_ID="1002";
	
	/**
	 * Update results are ints, unlike the string codes, so compare them with == rather than
	 * equals.
	 */
	public static final int NO_NEED_UPDATE=2001;
	public static final int UPDATE_SUCCESS =2003;
	public static final int UPDATE_FAILED =2002;
	private static MpApi api;

	/* 通过反射加载实现类 */
	public static MpApi getAPI() {
		// The first call loads the class and stores it in api, and later calls return that same
		// instance.
		if (api == null) {
			final String className = "com.dalrotia.mp.MpApiImpl";
			try {
				// asSubclass throws ClassCastException if the class does not extend MpApi;
				// newInstance needs an accessible no-argument constructor.
				Class<? extends MpApi> implClass = Class.forName(className).asSubclass(MpApi.class);
				api = implClass.newInstance();
			} catch (Exception e) {
				// Any load failure becomes an unchecked IllegalStateException. api stays null, so
				// the next call tries again.
				throw new IllegalStateException(e);
			}
		}
		return api;
	}

	public abstract String getValue(String key, Context context);

	public abstract int getConfig(Context context);

	public abstract void setUserInfoURL(String userInfoURL);

	public abstract void setServerConfigURL(String url);

	public abstract LoginResponse assistUserLogin(String username,
			String password);

	/* 用户登录 */
	public abstract LoginResponse userLogin(String username, String password);

	/**
	 * A non-static inner class, so creating one needs an enclosing instance, such as getAPI().new
	 * LoginResponse().
	 */
	public class LoginResponse {
		public String error;
		public String sessionId;
		public String email;
		public String userIntegral;
		public String phoneNumber;
	}

	/* 判断用户是否存在 */
	public abstract String checkUserName(String userName, String md5Imei);

	/* 用户注册 */
	public abstract RegisterResponse userRegister(String userName,
			String password, String phoneNumber, String email, String md5Imei);

	/**
	 * Also a non-static inner class that needs an MpApi instance to create.
	 */
	public class RegisterResponse {
		public String error;
		public String ypId;
	}

	/* 忘记防盗密码 */
	public abstract String forgetAntiLostPassword(String password, String md5Imei);

	/**
	 * Unlike the String overload it takes a Context instead of the hashed IMEI and returns an int.
	 */
	public abstract int forgetAntiLostPassword(Context context, String password);

	/* 验证密码 */
	public abstract String checkPassword(String password, String md5Imei);

	/* 绑定邮箱 */
	public abstract String bindEmail(String email, String md5Imei);

	public abstract int bindEmail(Context context, String email);

	/* 换绑 */
	public abstract String changeEmail(String email, String md5Imei);

	/* 忘记会员密码 */
	public abstract String forgetMemberPassword(String username, String email);

	/* 修改注册密码 */
	public abstract String changeRegisterPassword(String password,
			String md5Imei);

	/* 忘记注册密码 */
	public abstract String forgotRegisterPassword(String password, String md5Imei);

	/* 修改手机号 */
	public abstract String changePhoneNumber(String phonenumber, String md5Imei);

	/* 获取设备的CPU信息 */
	public abstract String getPhoneCPUInfo();

	/* 构建对象接收手机的CPU，内存空间，内置空间（总大小，剩余大小）、固件版本信息 */
	public class PhoneHardWareInfo {
		/**
		 * Every field is a String, so the units and format come from the implementation.
		 */
		public String mobileCpu;
		public String mobileMemory;
		public String mobileFreeMemory;
		public String mobileUsableMemory;
		public String mobileHardwareSize;
		public String mobileHardwareSurplusSize;
		public String FirmwareVersion;
	}

	/* 获取手机硬件信息 */
	public abstract PhoneHardWareInfo getPhoneHardWareInfo(Context ctx);

	/* 获得手机的MD5加密码IMEI码 */
	public abstract String getPhoneMd5Imei(Context ctx);

	/* 获得手机的Model名称 */
	public abstract String getPhoneModel();

	/* 获得手机的OS版本 */
	public abstract String getPhoneOSInfo();

	public abstract String getUserId(Context context);

	/* 再次注册 */
	public abstract String userRegisterRetry(String userName, String password,
			String phoneNumber, String email, String md5Imei);

	/**
	 * The target url is passed in, where the other calls take no address.
	 */
	public abstract String submitBackInfo(String imei, String status,
			String url);

	/* 提交本机IP到注册服务中心 */
	public abstract String submitLocalIP(String userName, String localIP);
	
	/* 清除服务器注册的IP地址 */
	public abstract String cancelLocalIP(String userName);

	/* 请求远程协助 */
	public abstract String requestRemoteAssist(String localName,
			String localIP, String remoteName);
	
	/* 上传推送Channel */
	public abstract String submitChannelID(String imei, String version,
			String channelId);

	/* 设置防盗（防丢）url */
    public abstract void setAntiLostUrl(String antiLostUrl);

	/**
	 * Unlike getUserId it returns nothing and takes a Handler, so any result must reach the caller
	 * through that Handler.
	 */
	public abstract void getUserIdAsync(Context context, Handler handler);
	

}
