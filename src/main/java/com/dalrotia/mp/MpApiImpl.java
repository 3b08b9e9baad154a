/*
 * Implements the MpApi client calls against three server endpoints, and every request method reads
 * one of their URLs except submitBackInfo, which takes its URL as an argument. Each request builds
 * a parameter map, usually with a "method" name, and sends it by HTTP GET through HttpConnect. It
 * then returns the raw reply, filters the reply down to the expected success and error codes, or
 * parses it into a response object. Where this class reads the IMEI itself, it MD5-hashes it
 * before sending. The user id is cached through User, and server configuration is parsed from XML
 * into the "config_message" shared preferences, which getValue reads back.
 */
package com.dalrotia.mp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalrotia.mp.http.HttpConnect;
import com.dalrotia.mp.phone.PhoneHardware;
import com.dalrotia.mp.phone.PhoneInfo;
import com.dalrotia.mp.util.LogUtil;
import com.dalrotia.mp.util.MD5;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 接口实现
 */
public class MpApiImpl extends MpApi {
	/**
	 * Log tag used by most LogUtil calls here; getConfig and the remote-assist methods log under
	 * their own tags.
	 */
	private static final String TAG = "MpApiImpl";
	/**
	 * Base URL for the bind-email and password-recovery anti-lost requests; it stays null until
	 * setAntiLostUrl runs, so that setter must be called before those requests.
	 */
	private String ANTI_LOST_URL = null;
	/**
	 * Base URL used by most account requests; it stays null until setUserInfoURL runs.
	 */
	private String MOBILE_USERINFO_URL = null;
	/**
	 * Base URL used only by getConfig; it stays null until setServerConfigURL runs.
	 */
	private String SERVER_CONFIG_URL = null;
	/**
	 * Name of the private SharedPreferences file shared by getConfig, which writes to it, and
	 * getValue, which reads from it.
	 */
	private static final String CONFIG_MESSAGE = "config_message";

	/**
	 * 设置防丢云查询地址
	 */
	public void setAntiLostUrl(String antiLostURL) {
		if (antiLostURL.startsWith("http")) {
			ANTI_LOST_URL = antiLostURL;
		} else {
			ANTI_LOST_URL = "http://" + antiLostURL;
		}
	}

	/**
	 * 设置用户信息查询地址
	 */
	public void setUserInfoURL(String userInfoURL) {
		if (userInfoURL.startsWith("http")) {
			MOBILE_USERINFO_URL = userInfoURL;
		} else {
			MOBILE_USERINFO_URL = "http://" + userInfoURL;
		}
	}

	/**
	 * Same normalisation as the other setters; the result is used only by getConfig.
	 */
	public void setServerConfigURL(String serverConfigURL) {
		if (serverConfigURL.startsWith("http")) {
			SERVER_CONFIG_URL = serverConfigURL;
		} else {
			SERVER_CONFIG_URL = "http://" + serverConfigURL;
		}
	}

	/**
	 * 使用md5后的imei向服务器请求用户id
	 * @param md5imei
	 * @return
	 */
	private String submitImei(String md5imei) {
		// Asks the user-info server to map a hashed IMEI to a user id. It catches every Exception,
		// not just IOException, so any failure of the request yields null rather than propagating.
		// Callers store the id only when it is non-null.
		String userId;
		HttpConnect hc = new HttpConnect();
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "getUserID");
		params.put("imei", md5imei);
		try {
			userId = hc.connectByGetString(MOBILE_USERINFO_URL, params);
		} catch (Exception e1) {
			e1.printStackTrace();
			userId = null;
		}
		return userId;
	}

	/**
	 * 从本地获取用户Id
	 * @param c
	 * @return
	 */
	private String getLocalUserId(Context c) {
		// Reads the cached id through User and treats an empty string like a missing one, so
		// callers only need to check for null.
		User user = new User();
		String userid = user.getUserId(c);
		if (userid != null && !userid.equals("")) {
			return userid;
		}
		return null;
	}

	/**
	 * 保存用户Id
	 * @param c
	 * @param uid
	 */
	private void storeUserId(Context c, String uid) {
		// Persists the id through User so the next getLocalUserId call finds it and the server is
		// not asked again.
		User user = new User();
		user.setUserId(c, uid);
	}

	/**
	 * 异步获取用户Id
	 * @param context
	 * @param handler
	 */
	public void getUserIdAsync(final Context context, final Handler handler) {
		// 从本地获取用户 id
		String localUserId = getLocalUserId(context);
		// A cached id is delivered at once on the calling thread. The Message carries the id in
		// obj and leaves what at its default value.
		if (localUserId != null) {
			// 若本地存储有用户id，则直接返回
			Message msg = new Message();
			msg.obj = localUserId;
			handler.sendMessage(msg);
		} else {
			// 若本地没有，则通过imei去向服务器请求
			String imei = PhoneInfo.getImei(context);
			// imei.getBytes() uses the platform default charset, and a null IMEI from PhoneInfo
			// would throw here before any thread starts.
			final String md5Imei = MD5.getMD5(imei.getBytes());
			// The server request runs on a new thread, and the result reaches the caller through
			// the handler's message queue.
			Thread t = new Thread() {
				public void run() {
					String userId = submitImei(md5Imei);
					if (userId != null) {
						storeUserId(context, userId);
					}
					Message msg = new Message();
					// obj is null when the server request failed, so the handler must accept a
					// null id as well as a real one.
					msg.obj = userId;
					handler.sendMessage(msg);
				}
			};
			t.start();
		}
	}

	/**
	 * 同步获取用户Id
	 * @param context
	 */
	public String getUserId(Context context) {
		// 从本地获取用户id信息
		String localUserId = getLocalUserId(context);
		// Blocking variant of getUserIdAsync, with the same order: the local cache first, then the
		// server.
		LogUtil.d(TAG, "localUserId is " + localUserId);
		if (localUserId == null) {
			// 如果本地没有用户id,则从服务器请求
			String imei = PhoneInfo.getImei(context);
			final String md5Imei = MD5.getMD5(imei.getBytes());
			final Context c = context;
			// A one-element array lets the anonymous thread hand its result back, because captured
			// locals must be final.
			final String[] userId = new String[1];
			Thread t = new Thread() {
				public void run() {
					userId[0] = submitImei(md5Imei);
					if (userId[0] != null) {
						storeUserId(c, userId[0]);
					}
				}
			};
			t.start();
			try {
				// join blocks the caller until the request finishes, so the method is synchronous
				// even though the network work runs on another thread.
				t.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag. The worker may still be running at this point, so
				// userId[0] can still be null and null is returned.
				Thread.currentThread().interrupt();
			}
			localUserId = userId[0];
		}
		return localUserId;
	}

	/**
	 * 获取手机cpu 信息
	 */

	public String getPhoneCPUInfo() {
		return PhoneInfo.getCPUInfo();
	}

	/**
	 * 获取手机硬件信息
	 */
	public PhoneHardWareInfo getPhoneHardWareInfo(Context context) {
		// Copies each field from PhoneHardware into a new PhoneHardWareInfo, so callers get
		// MpApi's own type rather than the phone package's.
		PhoneHardware hw = PhoneInfo.getMobileHardwareState(context);
		PhoneHardWareInfo hwinfo = new PhoneHardWareInfo();
		hwinfo.mobileCpu = hw.getMobileCpu();
		hwinfo.mobileFreeMemory = hw.getMobileFreeMemory();
		hwinfo.mobileHardwareSize = hw.getMobileHardwareSize();
		hwinfo.mobileHardwareSurplusSize = hw.getMobileHardwareSurplusSize();
		hwinfo.mobileMemory = hw.getMobileMemory();
		hwinfo.mobileUsableMemory = hw.getMobileUsableMemory();
		hwinfo.FirmwareVersion = hw.getFirmwareVersion();
		return hwinfo;
	}

	/**
	 * 获取手机型号
	 */
	public String getPhoneModel() {
		return PhoneInfo.getMobileModel();
	}

	/**
	 * 获取手机系统版本信息
	 */
	public String getPhoneOSInfo() {
		return PhoneInfo.getMobileOS();
	}

	/**
	 * 绑定邮箱函数
	 * @param context
	 * @return
	 */
	public int bindEmail(Context context, String email) {
		// Returns 1 only when the reply equals SUCCESS_BIND_EMAIL exactly. A network IOException,
		// a null reply or any other text gives 0, and the reply is logged in those cases.
		Map<String, String> params = new HashMap<String, String>();
		String imei = PhoneInfo.getImei(context);
		String md5Imei = MD5.getMD5(imei.getBytes());
		params.put("method", "bindMail");
		params.put("imei", md5Imei);
		params.put("email", email);
		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(ANTI_LOST_URL, params);
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = null;
		}
		if ((ret == null) || (!ret.equals(SUCCESS_BIND_EMAIL))) {
			LogUtil.d(TAG, "ret = " + ret);
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Variant that takes an already hashed IMEI. It returns the reply only when it is exactly
	 * ERROR_BIND_EMAIL or SUCCESS_BIND_EMAIL, and null otherwise.
	 */
	public String bindEmail(String email, String md5Imei) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "bindMail");
		params.put("imei", md5Imei);
		params.put("email", email);
		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(ANTI_LOST_URL, params);
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = null;
		}
		if ((ret == null) || (!ret.equals(ERROR_BIND_EMAIL) && !ret.equals(SUCCESS_BIND_EMAIL))) {
			ret = null;
		}
		return ret;
	}

	/**
	 * 向服务器发消息函数。
	 * @param context
	 * @return
	 */
	public int forgetAntiLostPassword(Context context, String password) {
		// Sends a password under the forgotDeterrentPassword method to the anti-lost server. It
		// returns 1 only on an exact SUCCESS_FORGET_ANTILOST_PASSWORD reply and 0 otherwise.
		Map<String, String> params = new HashMap<String, String>();
		String imei = PhoneInfo.getImei(context);
		String md5Imei = MD5.getMD5(imei.getBytes());
		params.put("method", "forgotDeterrentPassword");
		params.put("imei", md5Imei);
		params.put("password", password);
		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(ANTI_LOST_URL, params);
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = null;
		}
		if ((ret == null) || (!ret.equals(SUCCESS_FORGET_ANTILOST_PASSWORD))) {
			LogUtil.d(TAG, "ret = " + ret);
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Hashed-IMEI variant. It passes through only the two known reply codes and maps any other
	 * reply, or a failed request, to null.
	 */
	public String forgetAntiLostPassword(String password, String md5Imei) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "forgotDeterrentPassword");
		params.put("imei", md5Imei);
		params.put("password", password);
		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(ANTI_LOST_URL, params);
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = null;
		}
		if ((ret == null) || (!ret.equals(ERROR_FORGET_ANTILOST_PASSWORD) && !ret.equals(SUCCESS_FORGET_ANTILOST_PASSWORD))) {
			ret = null;
		}
		return ret;
	}

	/**
	 * 分割字符串。
	 * @param str
	 * @param ps
	 * @return
	 */
	private String getSplitString(String str, String ps) {
		// Pulls the value of one key out of a comma-separated "key=value," reply. It returns null
		// for a null or empty reply and for any key other than the five handled below. A handled
		// key must be present and followed by a comma, or substring throws
		// StringIndexOutOfBoundsException.
		String res = null;
		// 先判断空的
		if (("").equals(str) || str == null) {

		} else {
			int i;
			// The sessionid branch ends at the reply's first comma, so it assumes sessionid is the
			// first field. For "sessionid=abc,error=..." the start index is 0 + 10 = 10 and the
			// first comma is at 13, giving "abc".
			if (("sessionid=").equals(ps)) {
				i = str.indexOf(ps);
				res = str.substring(ps.length() + i, str.indexOf(","));
			}
			if (("error=").equals(ps)) {
				i = str.indexOf(ps);
				// The remaining branches first cut the reply at the key, so the end comma found is
				// the one after this key. For "...,email=e,phonenumber=p," with "email=", the cut
				// gives "email=e,phonenumber=p,", and the substring runs from 6 to the comma at 7,
				// giving "e".
				str = str.substring(i);
				res = str.substring(str.indexOf(ps) + ps.length(),
						str.indexOf(","));
			}
			if (("integral=").equals(ps)) {
				i = str.indexOf(ps);
				str = str.substring(i);
				res = str.substring(str.indexOf(ps) + ps.length(),
						str.indexOf(","));
			}
			if (("email=").equals(ps)) {
				i = str.indexOf(ps);
				str = str.substring(i);
				res = str.substring(str.indexOf(ps) + ps.length(),
						str.indexOf(","));
			}
			if (("phonenumber=").equals(ps)) {
				i = str.indexOf(ps);
				str = str.substring(i);
				res = str.substring(str.indexOf(ps) + ps.length(),
						str.indexOf(","));
			}
		}
		return res;
	}

	/**
	 * 向服务器发消息函数。
	 */
	public LoginResponse userLogin(String userName, String password) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "login");
		// Only the MD5 hash of the trimmed password is sent, never the plain text. The user name
		// is trimmed too.
		params.put("username", userName.trim());
		params.put("password", MD5.getMD5(password.trim().getBytes()));
		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(MOBILE_USERINFO_URL, params);
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = null;
		}
		// null means the request itself failed, which callers can tell apart from a login error
		// returned in info.error.
		if (ret == null) {
			return null;
		}
		LogUtil.d(TAG, "login ret = " + ret);
		LoginResponse info = new LoginResponse();
		// sessionid is parsed before error is checked, so a reply whose first field is not
		// sessionid still has to contain a comma for this call.
		String sessionid = getSplitString(ret, "sessionid=");
		String error = getSplitString(ret, "error=");
		// On the login error code, only error is set on the response. The remaining fields are not
		// parsed and stay at their defaults.
		if (ERROR_USER_LOGIN.equals(error)) {
			info.error = error;
			return info;
		}
		String userIntegral = getSplitString(ret, "integral=");
		String email = getSplitString(ret, "email=");
		String phonenumber = getSplitString(ret, "phonenumber=");
		info.sessionId = sessionid;
		info.email = email;
		info.userIntegral = userIntegral;
		info.error = error;
		info.phoneNumber = phonenumber;
		return info;
	}

	public RegisterResponse userRegister(String userName, String password,
			String phoneNumber, String email, String md5Imei) {
		// Registers a new account under the register method; like login, it sends only the
		// password hash.
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "register");
		params.put("username", userName.trim());
		params.put("password", MD5.getMD5(password.trim().getBytes()));
		params.put("phonenumber", phoneNumber.trim());
		params.put("email", email);
		params.put("imei", md5Imei);
		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(MOBILE_USERINFO_URL, params);
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = null;
		}
		if (ret == null) {
			return null;
		}
		LogUtil.d(TAG, "ret is " + ret);
		RegisterResponse info = new RegisterResponse();
		// Both reply codes are compared after trimming. Any reply that is not one of the two
		// register errors is split on commas: first field into error, second into ypId. "A,B"
		// gives error "A" and ypId "B", and a reply with no comma throws
		// ArrayIndexOutOfBoundsException.
		if (ret.trim().equals(ERROR_USER_REGISTER)) {
			info.error = ERROR_USER_REGISTER;
			info.ypId = null;
		} else if (ret.trim().equals(ERROR_USER_REGISTER_EMAIL_ERROR)) {
			info.error = ERROR_USER_REGISTER_EMAIL_ERROR;
			info.ypId = null;
		} else {
			info.error = SUCCESS_USER_REGISTER;
			String[] spStr = ret.split(",");
			info.error = spStr[0];
			info.ypId = spStr[1];
		}
		return info;
	}

	public String userRegisterRetry(String userName, String password,
			String phoneNumber, String email, String md5Imei) {
		// Uses the same parameters as userRegister but with the updateUserInfo method, and returns
		// the raw reply, or null if the request failed.
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "updateUserInfo");
		params.put("username", userName.trim());
		params.put("password", MD5.getMD5(password.trim().getBytes()));
		params.put("phonenumber", phoneNumber.trim());
		params.put("email", email);
		params.put("imei", md5Imei);
		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(MOBILE_USERINFO_URL, params);
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = null;
		}
		if (ret != null) {
			LogUtil.d(TAG, "ret is " + ret);
		}
		return ret;
	}

	public String checkUserName(String userName, String md5Imei) {
		// Only the trimmed user name is sent. The reply passes through only when it is
		// ERROR_CHECK_USERNAME_EXIST or SUCCESS_CHECK_USERNAME, and is null otherwise.
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "checkUsername");
		params.put("username", userName.trim());
		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(MOBILE_USERINFO_URL, params);
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = null;
		}
		if ((ret == null) || (!ret.equals(ERROR_CHECK_USERNAME_EXIST) && !ret.equals(SUCCESS_CHECK_USERNAME))) {
			ret = null;
		}
		return ret;
	}

	public String checkPassword(String password, String md5Imei) {
		// Sends the password hash with the hashed IMEI. It returns the reply only when it is one
		// of the two check-password codes.
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "checkPassword");
		params.put("password", MD5.getMD5(password.trim().getBytes()));
		params.put("imei", md5Imei);
		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(MOBILE_USERINFO_URL, params);
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = null;
		}
		if ((ret == null) || (!ret.equals(ERROR_CHECK_PASSWORD) && !ret.equals(SUCCESS_CHECK_PASSWORD))) {
			ret = null;
		}
		return ret;
	}

	public String changeRegisterPassword(String password, String md5Imei) {
		// Sends the new password's hash under changePassword and filters the reply to the two
		// change-password codes, mapping anything else to null.
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "changePassword");
		params.put("password", MD5.getMD5(password.trim().getBytes()));
		params.put("imei", md5Imei);
		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(MOBILE_USERINFO_URL, params);
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = null;
		}
		if ((ret == null) || (!ret.equals(ERROR_CHANGE_REGISTER_PASSWORD) && !ret.equals(SUCCESS_CHANGE_REGISTER_PASSWORD))) {
			ret = null;
		}
		return ret;
	}

	public String forgotRegisterPassword(String password, String md5Imei) {
		Map<String, String> params = new HashMap<String, String>();
		// The hashed IMEI goes under the "userimei" key here, not "imei". The raw reply is
		// returned without filtering.
		params.put("method", "forgotPassword");
		params.put("password", MD5.getMD5(password.trim().getBytes()));
		params.put("userimei", md5Imei);
		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(MOBILE_USERINFO_URL, params);
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = null;
		}
		return ret;
	}

	public String forgetMemberPassword(String username, String email) {
		// Trims both inputs, so a null user name or email throws NullPointerException. Only the
		// two forget-member-password codes are returned.
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "forgetMemberPassword");
		params.put("username", username.trim());
		params.put("email", email.trim());
		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(MOBILE_USERINFO_URL, params);
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = null;
		}
		if ((ret == null) || (!ret.equals(ERROR_FORGET_MEMBER_PASSWORD) && !ret.equals(SUCCESS_FORGET_MEMBER_PASSWORD))) {
			ret = null;
		}
		return ret;
	}

	public String getPhoneMd5Imei(Context context) {

		// Wraps the IMEI lookup and hashing so any exception, such as a null IMEI, yields null
		// instead of propagating.
		String md5Imei = null;
		try {
			String imei = PhoneInfo.getImei(context);
			md5Imei = MD5.getMD5(imei.getBytes());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return md5Imei;
	}

	public String changeEmail(String email, String md5Imei) {
		// Sends the trimmed email under changeMail. Any reply text is returned unfiltered, and
		// null means the request failed.
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "changeMail");
		params.put("email", email.trim());
		params.put("imei", md5Imei);
		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(MOBILE_USERINFO_URL, params);
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = null;
		}
		return ret;
	}

	public String changePhoneNumber(String phonenumber, String md5Imei) {
		// Sends the trimmed phone number under changePhoneNumber; the reply comes back unfiltered.
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "changePhoneNumber");
		params.put("phonenumber", phonenumber.trim());
		params.put("imei", md5Imei);
		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(MOBILE_USERINFO_URL, params);
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * 向服务器请求配置信息
	 */
	public int getConfig(Context context) {
		// Reads the last saved config version, or "" when none is stored, so the server can decide
		// whether a newer configuration exists.
		SharedPreferences saving = context.getSharedPreferences(
				CONFIG_MESSAGE, Context.MODE_PRIVATE);
		String configversion = saving.getString("config_version", "");
		Map<String, String> params = new HashMap<String, String>();
		LogUtil.d("MPAPI", "configversion " + configversion);
		LogUtil.d("URL", "URL is" + SERVER_CONFIG_URL);
		params.put("configversion", configversion);
		params.put("method", "getServerConfig");
		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(SERVER_CONFIG_URL, params);
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = null;
		}
		System.out.println("ret11=" + ret);
		// A null reply (failed request) or an empty one returns UPDATE_FAILED. The reply string
		// "2001" returns NO_NEED_UPDATE, and any other reply is parsed as XML.
		if (("").equals(ret) || ret == null) {
			return UPDATE_FAILED;
		} else {
			if (("2001").equals(ret)) {// 不需要更新
				return NO_NEED_UPDATE;
			} else {
				try {

					DocumentBuilderFactory dbf = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder dbuilder = dbf.newDocumentBuilder();

					InputSource is = new InputSource(new StringReader(ret));
					is.setEncoding("UTF-8");

					// The reply is parsed from an in-memory string reader, so no further network
					// I/O happens while parsing.
					Document dom = dbuilder.parse(is);
					NodeList provider = dom.getElementsByTagName("config");
					// 只处理第一个 config 节点
					if (provider.getLength() > 0) {
						Element node = (Element) provider.item(0);

						// Each setting is read from the "data" attribute of the first matching
						// child tag. A missing tag or attribute makes the chain hit null, and that
						// NullPointerException is not among the exceptions caught below.
						String configIp = node.getElementsByTagName("ip")
								.item(0).getAttributes()
								.getNamedItem("data").getNodeValue();
						String configEmail = node.getElementsByTagName("email")
								.item(0).getAttributes().getNamedItem("data")
								.getNodeValue();
						String configPwd = node.getElementsByTagName("pwd")
								.item(0).getAttributes().getNamedItem("data")
								.getNodeValue();
						String configPhoneNumber = node
								.getElementsByTagName("phonenumber").item(0)
								.getAttributes().getNamedItem("data")
								.getNodeValue();
						String configNumber = node
								.getElementsByTagName("number").item(0)
								.getAttributes().getNamedItem("data")
								.getNodeValue();
						String configSerialnumber = node
								.getElementsByTagName("serialnumber").item(0)
								.getAttributes().getNamedItem("data")
								.getNodeValue();
						String configPassword = node
								.getElementsByTagName("password").item(0)
								.getAttributes().getNamedItem("data")
								.getNodeValue();
						String newConfigVersion = node
								.getElementsByTagName("version").item(0)
								.getAttributes().getNamedItem("data")
								.getNodeValue();

						SharedPreferences savingPublic = context
								.getSharedPreferences(CONFIG_MESSAGE,
										Context.MODE_PRIVATE);
						// All eight values, including the new version, are written in one editor
						// and committed together. The next getConfig call then sends this version.
						SharedPreferences.Editor editor = savingPublic.edit();
						editor.putString("config_ip", configIp);
						editor.putString("config_email", configEmail);
						editor.putString("config_pwd", configPwd);
						editor.putString("config_phonenumber",
								configPhoneNumber);
						editor.putString("config_number", configNumber);
						editor.putString("config_serialnumber",
								configSerialnumber);
						editor.putString("config_password", configPassword);
						editor.putString("config_version", newConfigVersion);
						// commit writes synchronously, so getValue sees the new values right after
						// this method returns.
						editor.commit();
						return UPDATE_SUCCESS;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}

				LogUtil.d(TAG, "login ret = " + ret);
				// Reached when the XML has no config element or when parsing failed; the method
				// then returns 0 instead of one of the named constants.
				return 0;
			}
		}
	}

	/**
	 * Returns a value saved by getConfig under keys such as "config_ip", or "" when getConfig has
	 * never stored that key.
	 */
	public String getValue(String key, Context context) {
		SharedPreferences saving = context.getSharedPreferences(
				CONFIG_MESSAGE, Context.MODE_PRIVATE);
		return saving.getString(key, "");
	}

	@Override
	public String submitBackInfo(String imei, String status, String url) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("status", status);
		params.put("imei", imei);
		HttpConnect connect = new HttpConnect();
		String ret;
		try {
			ret = connect.connectByGetString(url, params);
			LogUtil.d(TAG, "ret in submitBackInfo is " + ret);
		} catch (IOException e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}

	public String submitChannelID(String imei, String version, String channelId) {
		// Reports the IMEI, app version and channel id under saveImei; the raw reply is returned,
		// or null on IOException.
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "saveImei");
		params.put("version", version);
		params.put("imei", imei);
		params.put("channel", channelId);

		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(MOBILE_USERINFO_URL, params);
			LogUtil.d(TAG, "ret in submitChannelID is " + ret);
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = null;
		}
		return ret;
	}

	/**
	 * Publishes the user's local IP address under sendLocalIp. The reply is returned directly from
	 * inside the try, and null only when the request threw IOException.
	 */
	public String submitLocalIP(String userName, String localIP) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "sendLocalIp");
		params.put("username", userName);
		params.put("ipaddress", localIP);

		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(MOBILE_USERINFO_URL, params);
			Log.d("MyTag", "ret in submitLocalIP is " + ret);
			return ret;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Withdraws the user's published local IP under cancelLocalIp; it has the same return rules as
	 * submitLocalIP.
	 */
	public String cancelLocalIP(String userName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "cancelLocalIp");
		params.put("username", userName);

		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(MOBILE_USERINFO_URL, params);
			Log.d("MyTag", "ret in cancelLocalIP is " + ret);
			return ret;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends the local name and IP together with the remote user's name under requestRemoteAssist,
	 * and returns the raw reply or null.
	 */
	public String requestRemoteAssist(String localName, String localIP,
			String remoteName) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "requestRemoteAssist");
		params.put("localname", localName);
		params.put("localip", localIP);
		params.put("remotename", remoteName);

		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(MOBILE_USERINFO_URL, params);
			Log.d("MyTag", "ret in requestRemoteAssist is " + ret);
			return ret;
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Same login request and reply parsing as userLogin, with an extra status parameter set to
	 * "1".
	 */
	public LoginResponse assistUserLogin(String userName, String password) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("method", "login");
		params.put("username", userName.trim());
		params.put("password", MD5.getMD5(password.trim().getBytes()));
		params.put("status", "1");
		HttpConnect hc = new HttpConnect();
		String ret;
		try {
			ret = hc.connectByGetString(MOBILE_USERINFO_URL, params);
		} catch (IOException e1) {
			e1.printStackTrace();
			ret = null;
		}
		if (ret == null) {
			return null;
		}
		LogUtil.d(TAG, "login ret = " + ret);
		LoginResponse info = new LoginResponse();
		String sessionid = getSplitString(ret, "sessionid=");
		String error = getSplitString(ret, "error=");
		// As in userLogin, the login error code returns a response with only error filled in.
		if (ERROR_USER_LOGIN.equals(error)) {
			info.error = error;
			return info;
		}
		String userIntegral = getSplitString(ret, "integral=");
		String email = getSplitString(ret, "email=");
		String phonenumber = getSplitString(ret, "phonenumber=");
		info.sessionId = sessionid;
		info.email = email;
		info.userIntegral = userIntegral;
		info.error = error;
		info.phoneNumber = phonenumber;
		return info;
	}

}
