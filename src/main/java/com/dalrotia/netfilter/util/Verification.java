/*
 * Prepares the device's traffic-accounting kernel module and firewall, and checks for app updates.
 * wallInsmod and uidInsmod decide whether a cached module archive can be reused; if not, the
 * kernel version, device model and kernel config are posted to a server. The server replies with a
 * download URL, download saves the archive, and uidInsmodImpl unzips it, sets up the device
 * through FwApi and records the outcome in the settings preferences. Dialog changes made from
 * worker threads are posted to the caller's Handler, and most paths end in a message dialog from
 * showDialogFail. autoUpdate, getXml and installApp fetch an update descriptor, ask the user, then
 * download and launch the new package, with the shared hasCancel flag linking the dialogs to the
 * download thread.
 */
package com.dalrotia.netfilter.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import com.dalrotia.firewall.sdk.FwApi;
import com.dalrotia.mp.MpApi;
import com.dalrotia.mp.api.util.MpUtil;
import com.dalrotia.mp.api.view.MpMessage;
import com.dalrotia.netfilter.R;
import com.dalrotia.netfilter.config.Constant;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Verification {

	/**
	 * Written by dialog buttons on the Handler's thread and polled by the installApp download
	 * thread, which is why it is volatile; getXml resets it to false each time an update dialog is
	 * built.
	 */
	static volatile boolean hasCancel = false;
	/**
	 * Pattern with no required integer digit and exactly one decimal place, so 2.0 formats as
	 * "2.0"; formatSize relies on it.
	 */
	public static DecimalFormat df1 = new DecimalFormat("###.0");
	
	/**
	 * Maps the active network to a small code: 0 when there is no connectivity service or no
	 * available active network, 1 for a type name of WIFI, 2 for GPRS, 3 for WCDMA or TDCDMA, and
	 * 4 for anything else. Names are upper-cased before comparing. Callers only test for 0 to
	 * decide whether an upload can be attempted.
	 */
	public static int getNetworkState(Context context) {

		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conn == null)
			return (0);

		NetworkInfo info = conn.getActiveNetworkInfo();
		return info == null || !info.isAvailable() ? 0 : (info.getTypeName().toUpperCase().equals("WIFI") ? 1 : (info
				.getTypeName().toUpperCase().equals("GPRS") ? 2 : (info.getTypeName().toUpperCase().equals("WCDMA")
				|| info.getTypeName().toUpperCase().equals("TDCDMA") ? 3 : 4)));
	}
	
	/**
	 * @return Kernel version
	 */
	public static String getKernelVersion() {
		// The literal text "null" is returned when the process cannot be started or produced no
		// output, so callers always get a non-null string to send as a parameter.
		String kernelVersion = "null";
		
		Process process = null;
		try { 
			process = Runtime.getRuntime().exec("cat /proc/version"); 
		} catch (IOException e) { 
		} 
		
		if(process != null){
			InputStream outs = process.getInputStream(); 
			InputStreamReader isrout = new InputStreamReader(outs);
			BufferedReader brout = new BufferedReader(isrout,8*1024);
			String result="";
			String line;
			try {
				// Lines are joined with no separator, so a multi-line output becomes one string
				// before the keyword search.
				while ((line = brout.readLine()) != null){
					result += line;
				}
				brout.close();
			} catch (IOException e) {
			}
			process.destroy();
			
			if(result != ""){
				// Takes the token between "version " and the next space; for example "Linux
				// version 3.4.0-g1a2b (builder@host) #1" yields "3.4.0-g1a2b".
				String keyword = "version ";
				int index = result.indexOf(keyword);
				line = result.substring(index + keyword.length());
				index = line.indexOf(" ");
				kernelVersion = line.substring(0, index);
			}
		}
		
		return kernelVersion;
	}

	/**
	 * Entry point that shows its own non-cancelable progress dialog and ends in uidInsmodImpl with
	 * type 1, which reapplies firewall rules. When isUpdate is false and the archive is already in
	 * the app's files directory, the work runs on the calling thread with no network use.
	 * Otherwise a worker thread uploads device details and downloads a fresh archive.
	 */
	public static void wallInsmod(final Activity activity, final Handler handler, final boolean isUpdate){
		
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setCancelable(false);
		progress.setMessage(activity.getString(R.string.nf_s_submit_remind_2));
		progress.show();
		
		// 本地已经存在包时，直接调用insmod
		if(!isUpdate){
			File fileUidStatZip = activity.getFileStreamPath(Constant.UID_STAT_FILE_NAME);
			if(fileUidStatZip.exists()){
				uidInsmodImpl(activity, handler, progress, 1);
				return;
			}
		}
		
		// 上传
		if(getNetworkState(activity) != 0){
			// Network calls must stay off the calling thread, so the upload, download, unzip and
			// rule application all run on this thread; dialogs are reached only through the
			// Handler.
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					String code = Verification.getKernelVersion();
					
					String model = Build.MODEL;
					if(model == null){
						model = "null";
					}
					Map<String, String> params = new HashMap<String, String>();
					params.put("kernel_version", code);
					params.put("mobile_style", model);
					
					Map<String, FileInputStream> files = null;
					// The kernel config is attached only when readable; if opening it fails, the
					// upload proceeds with parameters only.
					File file = new File("/proc/config.gz");
					if(file.exists() && file.canRead()){
						files = new HashMap<String, FileInputStream>();
						try {
							FileInputStream fis = new FileInputStream(file);
							files.put("config.gz", fis);
						} catch (FileNotFoundException e) {
							files = null;
						}
					}
					
					try {
						String s = UploadFile.post(Constant.UPLOAD_CONFIG_PATH, params ,files);
						// The server answers "-1" to signal a failure, a URL beginning with http
						// (checked case-insensitively) for the archive to fetch, and anything else
						// is treated as a download problem.
						if(s.equals("-1")){
							showDialogFail(activity, handler, progress, R.string.nf_s_insmod_remind_6);
						} else if(s.toLowerCase().startsWith("http")){
							if(isUpdate){
								// On an update the cached archive is removed first, so a download
								// that fails partway does not leave the old archive to be reused
								// by the next non-update call.
								delUidStatFile(activity);
							}
							download(activity, handler, s, progress, 1);
						} else {
							showDialogFail(activity, handler, progress, R.string.nf_s_download_remind_3);
						}
					}
					catch (Exception e) {
						e.printStackTrace();
						showDialogFail(activity, handler, progress, R.string.nf_s_download_remind_2);
					}
				}
			});
			t.start();
		} else {
			showDialogFail(activity, handler, progress, R.string.nf_s_insmod_remind_5);
		}
	}
	
	/**
	 * Runs only while the IS_UID_INSMOD preference is false; once set, the call does nothing. If
	 * the kernel already exposes /proc/uid_stat/, the flag is set and the progress dialog is
	 * dismissed without loading anything. Otherwise it tries the cached archive with type 0, then
	 * the confirm-and-upload path, and shows the no-network message when neither is possible.
	 * Message 1 is sent to the handler in both of the first two cases before the work continues.
	 */
	public static void uidInsmod(final Activity activity, final Handler handler, final ProgressDialog progress){
		SharedPreferences shared = activity.getSharedPreferences(Constant.SETTING_SP, Context.MODE_PRIVATE);
		boolean isUidInsmod = shared.getBoolean(Constant.IS_UID_INSMOD, false);
		
		if(!isUidInsmod){
			File fileUidStat = new File("/proc/uid_stat/");
			if(fileUidStat.exists()){
				shared.edit().putBoolean(Constant.IS_UID_INSMOD, true).commit();
				handler.sendEmptyMessage(1);
				progress.dismiss();
				return;
			}
			
			handler.sendEmptyMessage(1);
			
			// 本地已经存在包时，直接调用insmod
			File fileUidStatZip = activity.getFileStreamPath(Constant.UID_STAT_FILE_NAME);
			if(fileUidStatZip.exists()){
				uidInsmodImpl(activity, handler, progress, 0);
				return;
			}
			
			// 上传,下载
			if(getNetworkState(activity) != 0){
				upload(activity, handler, progress);
				return;
			} else {
				showDialogFail(activity, handler, progress, R.string.nf_s_insmod_remind_5);
			}
		}
	}
	
	/**
	 * 上传
	 */
	private static void upload(final Activity activity, final Handler handler, final ProgressDialog progress){
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setCancelable(false);
				dialog.setTitle(R.string.nf_s_set_dialog_title);
				dialog.setMessage(R.string.nf_s_submit_remind_1);
				dialog.setPositiveButton(R.string.nf_btn_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						progress.setMessage(activity.getString(R.string.nf_s_submit_remind_2));
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								String code = Verification.getKernelVersion();
								String model = Build.MODEL;
								if(model == null){
									model = "null";
								}
								Map<String, String> params = new HashMap<String, String>();
								params.put("kernel_version", code);
								params.put("mobile_style", model);
								
								Map<String, FileInputStream> files = null;
								File file = new File("/proc/config.gz");
								if(file.exists() && file.canRead()){
									files = new HashMap<String, FileInputStream>();
									try {
										FileInputStream fis = new FileInputStream(file);
										files.put("config.gz", fis);
									} catch (FileNotFoundException e) {
										files = null;
									}
								}
								
								try {
									String s = UploadFile.post(Constant.UPLOAD_CONFIG_PATH, params ,files);
									if(s.equals("-1")){
										showDialogFail(activity, handler, progress, R.string.nf_s_insmod_remind_6);
									} else if(s.toLowerCase().startsWith("http")){
										download(activity, handler, s, progress, 0);
									} else {
										showDialogFail(activity, handler, progress, R.string.nf_s_download_remind_3);
									}
								}
								catch (Exception e) {
									e.printStackTrace();
									showDialogFail(activity, handler, progress, R.string.nf_s_download_remind_2);
								}
							}
						});
						t.start();
					}
				});
				dialog.setNegativeButton(R.string.nf_btn_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog.Builder remindDialog = new AlertDialog.Builder(activity);
						remindDialog.setTitle(R.string.nf_s_set_dialog_title);
						remindDialog.setMessage(R.string.nf_s_insmod_remind_2);
						remindDialog.setPositiveButton(R.string.nf_btn_sure,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										progress.dismiss();
									}
								});
						remindDialog.show();
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * 下载
	 * @throws Exception
	 */
	static void download(final Activity activity, final Handler handler, String path, final ProgressDialog progress, int type) throws Exception {
		handler.post(new Runnable() {
			@Override
			public void run() {
				progress.setMessage(activity.getString(R.string.nf_s_download_remind_1));
			}
		});
		
		FileOutputStream fos = activity.openFileOutput(Constant.UID_STAT_FILE_NAME, Context.MODE_PRIVATE);
		HttpURLConnection conn = null;
		try {
			URL myURL = new URL(path);
			conn = (HttpURLConnection) myURL.openConnection();
			conn.setConnectTimeout(60 * 1000);
			conn.setReadTimeout(120 * 1000);
			BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
			int len;
			byte[] buffer = new byte[4096];
			while ((len = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			bis.close();
		} finally {
			fos.close();
			if (conn != null) {
				conn.disconnect();
			}
		}
		uidInsmodImpl(activity, handler, progress, type);
	}

	/**
	 * 解压缩
	 */
	private static int unzipFile(final Activity activity, final Handler handler, final ProgressDialog progress) {
		
		File fileUidStatZip = activity.getFileStreamPath(Constant.UID_STAT_FILE_NAME);
		if(fileUidStatZip.exists()){
			ZipFile zipFile = null;
			try {
				zipFile = new ZipFile(fileUidStatZip);
				int size = zipFile.size();
				if(size == 3){
					ZipEntry zipEntry;
					byte data[] = new byte[4096];
					int count;
					for (Enumeration<?> e = zipFile.entries(); e.hasMoreElements();) {
			            zipEntry = (ZipEntry) e.nextElement();
			            FileOutputStream fos = activity.openFileOutput(zipEntry.getName(), Context.MODE_PRIVATE);
						BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
						while ((count = bis.read(data, 0, 4096)) != -1){
							fos.write(data, 0, count);
						}
						fos.flush();
						fos.close();
						bis.close();
					}
					zipFile.close();
					return 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 1;
			} finally {
				try {
					if (zipFile != null) {
						zipFile.close();
					}
				} catch (IOException e) {
				}
			}
		}
		
		return 1;
	}

	/**
	 * Shared last step for both flows. type 0 loads the uid-accounting module; type 1 reapplies
	 * firewall rules. Any other value only unzips and calls setupDevice. An unzip failure shows
	 * the "insmod failed" message without touching preferences.
	 */
	private static void uidInsmodImpl(final Activity activity, final Handler handler,
			final ProgressDialog progress, int type) {
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				progress.setMessage(activity.getString(R.string.nf_s_insmod_remind_1));
			}
		});
		
		//解压缩
		int res = unzipFile(activity, handler, progress);
		if(res == 0){
			
			FwApi api = FwApi.getAPI();
			api.setupDevice(activity);
			
			SharedPreferences shared = activity.getSharedPreferences(Constant.SETTING_SP, Context.MODE_PRIVATE);
			
			if (type == 0) {
				// insmod uid_stat
				File fileDalrotiaUidStat = new File("/proc/dalrotia_uid_stat/");
				if(fileDalrotiaUidStat.exists()){
					shared.edit().putBoolean(Constant.IS_UID_INSMOD, true).commit();
					handler.post(new Runnable() {
						@Override
						public void run() {
							showDialogFail(activity, handler, progress, R.string.nf_s_insmod_remind_3);
						}
					});
				} else {
					handler.post(new Runnable() {
						@Override
						public void run() {
							showDialogFail(activity, handler, progress, R.string.nf_s_insmod_remind_4);
						}
					});
				}
				// Set regardless of the outcome above, so a later type 1 call goes through the
				// rule-applying branch rather than straight to setupWallDevice.
				shared.edit().putBoolean(Constant.IS_WALL_INSMOD, true).commit();
				
			} else if (type == 1) {
				// Defaults to true, so on first use, with no stored value, the rules branch is
				// taken.
				boolean isSuc = shared.getBoolean(Constant.IS_WALL_INSMOD, true);
				
				if(isSuc){
					boolean nfOc = shared.getBoolean(Constant.S_OC, true);
					if(nfOc){
						try {
							boolean g23Oc = shared.getBoolean(Constant.G23_OC, true);
							boolean wifiOc = shared.getBoolean(Constant.WIFI_OC, true);
							List<Integer> g23List = new ArrayList<Integer>();
							List<Integer> wifiList = new ArrayList<Integer>();

							DataInfoSQLite db = new DataInfoSQLite(activity);
							Cursor cs = DbImpl.findUidsInfo(db);
							if (cs != null) {
								// Builds per-network uid lists from the rows: uid is column 1,
								// column 4 marks mobile access and column 5 marks wifi access.
								// When a network's master switch (G23_OC or WIFI_OC) is off, every
								// uid is listed for it regardless of the row. Example: with G23_OC
								// false and WIFI_OC true, a row (uid 10050, col4 0, col5 1) lands
								// in both lists, while (10051, 0, 0) lands only in g23List.
								for (int i = 0; i < cs.getCount(); i++) {
									cs.moveToPosition(i);
									int uid = cs.getInt(1);

									if (!g23Oc) {
										// 添加GPRS规则
										g23List.add(uid);
									} else {
										boolean isTrue = (cs.getInt(4) == 1) ? true : false;
										if (isTrue) {
											g23List.add(uid);
										}
									}

									if (!wifiOc) {
										// 添加wifi规则
										wifiList.add(uid);
									} else {
										boolean isTrue = (cs.getInt(5) == 1) ? true : false;
										if (isTrue) {
											wifiList.add(uid);
										}
									}
								}
								cs.close();
							}
							db.close();
							// A false result falls back to setupWallDevice rather than reporting
							// an error.
							boolean isSucO = api.applyIptablesRules(activity, wifiList, g23List);
							if(!isSucO){
								api.setupWallDevice(activity);
							}
						} catch (Exception e) {
							// Clearing the flag makes the next type 1 call skip straight to
							// setupWallDevice instead of retrying rule application.
							shared.edit().putBoolean(Constant.IS_WALL_INSMOD, false).commit();
							showDialogFail(activity, handler, progress, R.string.nf_fc_failue_remind);
							return;
						}
					} else {
						// With the firewall switched off, empty lists are applied.
						List<Integer> g23List = new ArrayList<Integer>();
						List<Integer> wifiList = new ArrayList<Integer>();
						boolean isSucO = api.applyIptablesRules(activity, wifiList, g23List);
						if(!isSucO){
							api.setupWallDevice(activity);
						}
					}
				} else {
					api.setupWallDevice(activity);
				}
				
				// Reached after every non-exception branch of type 1, so the flag ends up true
				// even when setupWallDevice was used as a fallback.
				shared.edit().putBoolean(Constant.IS_WALL_INSMOD, true).commit();
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						showDialogFail(activity, handler, progress, R.string.nf_s_insmod_remind_7);
					}
				});
				
			}
		} else {
			showDialogFail(activity, handler, progress, R.string.nf_s_insmod_remind_4);
		}
	}
	
	/**
	 * Deletes the cached archive from the app's files directory if present; any exception is
	 * swallowed, so callers cannot tell whether deletion happened.
	 */
	public static void delUidStatFile(Activity activity){
		try {
			File fileUidStatZip = activity.getFileStreamPath(Constant.UID_STAT_FILE_NAME);
			if(fileUidStatZip.exists()){
				fileUidStatZip.delete();
			}
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Can be called from any thread because all work is posted to the handler. It shows a titled
	 * message with one OK button; OK dismisses the given progress dialog and sends message 12 to
	 * the handler. It is used for success messages as well as failures.
	 */
	static void showDialogFail(final Activity activity, final Handler handler, final ProgressDialog progress, final int stringId){
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder remindDialog = new AlertDialog.Builder(activity);
				remindDialog.setTitle(R.string.nf_s_set_dialog_title);
				remindDialog.setMessage(stringId);
				remindDialog.setPositiveButton(R.string.nf_btn_sure, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						progress.dismiss();
						handler.sendEmptyMessage(12);
					}
				});
				remindDialog.show();
			}
		});
	}

	/**
	 * Submits the channel id read from the "channel_id" app file only when it differs from the
	 * stored one. The stored value is updated only when the response equals
	 * MpApi.SUCCESS_SUBMIT_CHANNEL_ID, so a failed or null response leaves it unchanged and the
	 * next call submits again. The MpUtil settings and onCreateMpStatic run whenever a submission
	 * is attempted, whatever its result.
	 */
	public static void submitChannelId(Activity activity) {
		
		SharedPreferences saving = activity.getSharedPreferences(Constant.SETTING_SP, Context.MODE_PRIVATE);
		String currentID = saving.getString(Constant.CHANNEL_ID, "");
		String channelID = FileUtil.readFile(activity, "channel_id");
		if (!currentID.equals(channelID)) {
			MpApi mp = MpApi.getAPI();
			mp.setUserInfoURL(Constant.Submit_Channel_URL);
			String md5Imei = mp.getPhoneMd5Imei(activity);
			String ret = mp.submitChannelID(md5Imei, "com.dalrotia.netfilter_0.7", channelID);

			MpUtil.setMobileVersion("0.7");
			MpUtil.setPackageName("com.dalrotia.netfilter");
			MpUtil.setUrl(Constant.MP_URL);
			MpUtil.DEBUG = false;
			
			MpMessage.onCreateMpStatic(activity);
			
			if (ret != null && ret.equals(MpApi.SUCCESS_SUBMIT_CHANNEL_ID)) {
				saving.edit().putString(Constant.CHANNEL_ID, channelID).commit();
			}
		}
	}

	/**
	 * Sends a GET with package name, version and soft type, then hands the reply to getXml. Any
	 * failure, including a malformed reply, is printed and otherwise ignored, so no dialog
	 * appears.
	 */
	public static void autoUpdate(Handler handler, Activity activity) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("packagename", "com.dalrotia.netfilter");
		params.put("version", "0.7");
		params.put("softtype", "1");

		try {
			String result = UploadFile.connectByGetString(Constant.AUTO_UPDATE_URL, params);
			getXml(handler, activity, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void getXml(final Handler handler, final Activity activity, String xml) throws Exception {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Refuse DOCTYPE declarations where the parser supports this feature
		try {
			// Not every parser supports this feature, so the configuration exception is ignored
			// and parsing continues with entity expansion disabled.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
		}
		dbf.setExpandEntityReferences(false);
		DocumentBuilder dbuilder = dbf.newDocumentBuilder();
		InputSource is = new InputSource(new StringReader(xml)); 
		is.setEncoding("UTF-8");

		NodeList provider = dbuilder.parse(is).getElementsByTagName("program");
		int type = 0;
		final String url;
		
		String s = "";
		// Each program element overwrites type and s, so with several elements only the last one
		// decides the update. A missing child element or data attribute throws, and a non-numeric
		// optionalupdate throws NumberFormatException from valueOf; both propagate to the caller.
		for (int i = 0; i < provider.getLength(); i++) {
			Element entry = (Element) provider.item(i);
			entry.getElementsByTagName("packagename").item(0).getAttributes().getNamedItem("data").getNodeValue();
			entry.getElementsByTagName("appnewversion").item(0).getAttributes().getNamedItem("data").getNodeValue();
			String optionalUpdate = entry.getElementsByTagName("optionalupdate").item(0).getAttributes()
					.getNamedItem("data").getNodeValue();
			type = Integer.valueOf(optionalUpdate);

			s = entry.getElementsByTagName("appupdateurl").item(0).getAttributes().getNamedItem("data").getNodeValue();
		}

		url = s;
		// type 1 is a required update: declining it finishes the activity, and cancelling the
		// download asks for confirmation before finishing. type 2 is optional: declining does
		// nothing, and cancel just stops the download. Any other value, including 0 when no
		// program element exists, shows nothing.
		if (type == 1) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setCancelable(false);
					hasCancel = false;
					dialog.setTitle(R.string.nf_update_remind_1);
					dialog.setMessage(R.string.nf_update_remind_4);
					dialog.setPositiveButton(R.string.nf_btn_sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							final ProgressDialog progress = new ProgressDialog(activity);
							progress.setMessage(activity.getString(R.string.nf_update_remind_3));
							progress.setCancelable(false);
							progress.setButton(activity.getString(R.string.nf_btn_cul), new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialogProgress, int arg1){
									
									// Called with false on the progress dialog so it can stay up
									// while the confirm dialog is shown; the confirm dialog's
									// Cancel button calls it with false again.
									setDialogDismiss(dialogProgress, false);

									AlertDialog.Builder remindDialog = new AlertDialog.Builder(activity);
									remindDialog.setTitle(R.string.nf_update_remind_1);
									remindDialog.setMessage(R.string.nf_update_remind_2);
									remindDialog.setPositiveButton(R.string.nf_btn_sure,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// Confirming sets hasCancel before finish, so the
													// download thread stops at its next chunk and the
													// posted installer launch is skipped.
													setDialogDismiss(dialogProgress, true);
													hasCancel = true;
													progress.dismiss();
													activity.finish();
												}
											});
									remindDialog.setNegativeButton(R.string.nf_btn_cul,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													setDialogDismiss(dialogProgress, false);
												}
											});
									remindDialog.show();
								}
							});
							progress.show();
							// The download thread is started right after the progress dialog is
							// shown.
							installApp(url, handler, activity, 1);
						}
					});
					dialog.setNegativeButton(R.string.nf_btn_cul, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							activity.finish();
						}
					});
					dialog.show();
				}
			});
		} else if (type == 2) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
					dialog.setCancelable(false);
					hasCancel = false;
					dialog.setTitle(R.string.nf_update_remind_1);
					dialog.setMessage(R.string.nf_update_remind_5);
					dialog.setPositiveButton(R.string.nf_btn_sure, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							final ProgressDialog progress = new ProgressDialog(activity);
							progress.setMessage(activity.getString(R.string.nf_update_remind_3));
							progress.setCancelable(false);
							progress.setButton(activity.getString(R.string.nf_btn_cul),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface arg0, int arg1) {
											hasCancel = true;
											progress.dismiss();
										}
									});
							progress.show();
							installApp(url, handler, activity, 2);
						}
					});
					dialog.setNegativeButton(R.string.nf_btn_cul, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
					dialog.show();
				}
			});
		}
	}

	/**
	 * Downloads the package into the app's files directory, using the last URL path segment as the
	 * file name, so ".../dl/app.apk" becomes "app.apk". It is written world-readable so the
	 * package installer can open it. hasCancel is checked before each 512-byte read, and a cancel
	 * returns at once, leaving a partial file. On completion the installer intent is posted to the
	 * handler, which checks hasCancel once more before launching and finishing the activity.
	 */
	public static void installApp(final String url, final Handler handler, final Activity activity, final int flag) {

		// run is overridden, so this thread never starts a message loop; it only serves as a
		// worker that ends when the download does.
		HandlerThread t = new HandlerThread("") {
			@Override
			public void run() {
				FileOutputStream fos = null;
				InputStream bis = null;
				try {
					URL sourceUrl = new URL(url);
					String fileName = sourceUrl.getFile().substring(sourceUrl.getFile().lastIndexOf('/') + 1);
					fos = activity.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
					byte[] buffer = new byte[512];
					int read;
					URLConnection conn = sourceUrl.openConnection();
					conn.setConnectTimeout(60 * 1000);
					bis = conn.getInputStream();
					do {
						if (hasCancel) {
							return;
						}
						read = bis.read(buffer);
						if (read > 0) {
							fos.write(buffer, 0, read);
						}
					} while (read != -1);

					fos.close();
					bis.close();

					final File realFilePath = activity.getFileStreamPath(fileName);
					Uri packageURI = Uri.fromFile(realFilePath);
					String archiveFilePath = packageURI.getPath();
					File sourceFile = new File(archiveFilePath);
					sourceFile.isFile();
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (!hasCancel) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setDataAndType(Uri.fromFile(realFilePath),
										"application/vnd.android.package-archive");
								activity.startActivity(intent);
								activity.finish();
							}
						}
					});

				} catch (Exception e) {
					// Only a required update (flag 1) closes the activity on a failed download; an
					// optional one fails silently.
					if (flag == 1) {
						activity.finish();
					}
				} finally {
					try {
						if (fos != null) {
							fos.close();
						}
						if (bis != null) {
							bis.close();
						}
					} catch (IOException e) {
					}
				}
			}
		};
		t.start();
	}

	/**
	 * Looks up a field named mShowing on the direct superclass of the dialog's class, makes it
	 * accessible, sets it to state and then dismisses the dialog. Every exception, including a
	 * missing field, is swallowed, so the dismiss call is skipped when the lookup fails.
	 */
	public static void setDialogDismiss(DialogInterface dialog, boolean state) {
		try {
			Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, state);
			dialog.dismiss();
		} catch (Exception e) {
		}
	}

	/**
	 * Uses the telephony service's device id; the caller needs permission to read phone state.
	 */
	public static String getImei(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	/**
	 * Formats a byte count with one decimal: under 500 gives "0.0K", 500 to 1023 gives "1K", and
	 * larger values divide by 1024, 1024² or 1024³. The upper limits sit just under 1000 units so
	 * that values below them format as at most "999.9" before the next unit takes over. Example:
	 * 2048 gives "2.0K", and 5,242,880 gives "5.0M".
	 */
	public static String formatSize(long data) {
		
		String temp = "";
		
		if(data < 500){
			temp = "0.0K";
		}else if(data < 1024){
			temp = "1K";
		}else if(data < 1023897){	
			temp = df1.format((data)/1024.0) + "K";
		}else if(data < 1048471142){
			temp = df1.format((data)/1048576.0) + "M";
		}else{
			temp = df1.format((data)/1073741824.0) + "G";
		}

		return temp;
	}
}
