/*
 * A long-running service that polls traffic counters through FwApi and stores snapshots with
 * DbImpl, all on one main-thread Handler. onCreate records which kernel stat paths exist and
 * detects a reboot by comparing elapsed realtime with the value onStart saved. It then schedules
 * self-reposting runnables for the quota check, the notification, the counter refresh, the per-uid
 * ranking and the daily and monthly rollover. onStart keeps the saved elapsed time current and
 * reacts to actions from other screens: it changes polling delays, toggles the floating view,
 * schedules a reminder, or writes, zips and posts traffic records on a worker thread. onDestroy
 * drops every pending runnable and closes the database.
 */
package com.dalrotia.netfilter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.dalrotia.firewall.sdk.FwApi;
import com.dalrotia.mp.util.MD5;
import com.dalrotia.netfilter.config.Constant;
import com.dalrotia.netfilter.util.DataInfoSQLite;
import com.dalrotia.netfilter.util.DbImpl;
import com.dalrotia.netfilter.util.UploadFile;
import com.dalrotia.netfilter.util.Verification;
import com.dalrotia.widget.DesktopFlawView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MainService extends Service {
	/**
	 * 提醒间隔毫秒数
	 */
	public static int notifDelayMillis = 3600000;
	/**
	 * Period in milliseconds between runs of fmRab, the quota check.
	 */
	public static int fmDelayMillis = 30000;
	/**
	 * rcRab reads this only when it reposts itself, so a change made in onStart takes effect after
	 * the already-pending run.
	 */
	public static long rcDelayMillis = 60000;
	private NotificationManager notificationManager;
	private Notification notification;
	private Context context;
	private DataInfoSQLite db;
	private FwApi api;
	private Handler handler;
	private Runnable refFlagProgress;// 流量监控刷新
	private Runnable refNotif;// 刷新notif
	private Runnable refDay;// 刷新day
	private Runnable rcRab;// 刷新流量排名
	private Runnable fmRab;// 刷新流量控制
	private Runnable rebootInsmod;// 重启初始化流量阀门
	private DesktopFlawView desktopFlawView;
	// 套餐大小流量
	public long sMlSize = 30;
	public static String ACTION_HOURS_ALARM = "com.dalrotia.netfilter.HoursAlarm";
	public static String TRAFFIC = "com.dalrotia.netfilter.Traffic";
	/**
	 * Lets fmRab open the alarm screen only once; refDay sets it back to true after a monthly
	 * reset.
	 */
	private boolean hasNoAlarm = true;
	/**
	 * Stops a second upload from starting while one runs. It is cleared before the worker starts
	 * and set again on failure paths and by refDay, so after a post that doesn't throw it stays
	 * false until refDay runs.
	 */
	private boolean hasUploadFinish = true;
	private static int ret = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		this.context = this.getApplicationContext();
		db = new DataInfoSQLite(context);
		api = FwApi.getAPI();
		// 检测是否驱动加载
		File dalrotia_uid_stat_path = new File("/proc/dalrotia_uid_stat/");
		File uid_stat_path = new File("/proc/uid_stat/");
		SharedPreferences shared = context.getSharedPreferences(Constant.SETTING_SP, Context.MODE_PRIVATE);
		SharedPreferences.Editor insmodEditor = shared.edit();
		// IS_UID_INSMOD is only ever set to true here, while IS_WALL_INSMOD is set to true
		// unconditionally; commit writes synchronously.
		if (dalrotia_uid_stat_path.exists() || uid_stat_path.exists()) {
			insmodEditor.putBoolean(Constant.IS_UID_INSMOD, true);
		}
		insmodEditor.putBoolean(Constant.IS_WALL_INSMOD, true);
		insmodEditor.commit();
		// 初始化Handler
		handler = new Handler();
		// 重启需要重新加载内核
		if (SystemClock.elapsedRealtime() < DbImpl.findRealTime(db, DataInfoSQLite.TYPE_THIS)) {
			// With TYPE_AGO at 0, rebootInsmod reopens PopRebootActivity every 60 seconds until
			// the stored value stops being 0.
			DbImpl.updateRealTime(db, 0, DataInfoSQLite.TYPE_AGO);
			rebootInsmod = new Runnable() {
				@Override
				public void run() {
					if (DbImpl.findRealTime(db, DataInfoSQLite.TYPE_AGO) == 0) {
						Intent in = new Intent();
						in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						in.setClass(context, PopRebootActivity.class);
						startActivity(in);
						handler.postDelayed(rebootInsmod, 60000);
					}
				}
			};
			// post runs after onCreate returns on this same thread, so the four DbImpl updates
			// below complete before the first check.
			handler.post(rebootInsmod);
			DbImpl.updateReBootFmADR(db, DataInfoSQLite.TYPE_AGO);
			DbImpl.updateFmThis(db, api);
			DbImpl.updateUidsADR(db, DataInfoSQLite.TYPE_AGO);
			DbImpl.updateUidsThis(db, api);
		}
		fmRab = new Runnable() {
			@Override
			public void run() {
				api.initPath();
				// 流量刷新
				long tempSize = DbImpl.queryFmRSize(db);
				SharedPreferences shared = context.getSharedPreferences(Constant.SETTING_SP, Context.MODE_PRIVATE);

				sMlSize = DbImpl.findRealTime(db, DataInfoSQLite.TYPE_S_ML);

				boolean nfroc = shared.getBoolean(Constant.S_FROC, true);

				// Fires one megabyte before the plan is used up. Example: sMlSize 30 gives a
				// threshold of 29 × 1,048,576 = 30,408,704 bytes. The S_FROC preference (default
				// true) can turn it off.
				if (tempSize >= (sMlSize - 1) * 1048576L && hasNoAlarm && nfroc) {
					Intent in = new Intent();
					in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					in.setClass(context, PopAlarmActivity.class);
					startActivity(in);
					hasNoAlarm = false;
				}
				// Reposts whether or not the alarm fired, so the check keeps running every
				// fmDelayMillis.
				handler.postDelayed(fmRab, fmDelayMillis);
			}
		};
		handler.postDelayed(fmRab, 500);
		// 初始化NotificationManager
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// 初始化通知栏
		notification = new Notification();
		notification.icon = R.drawable.nf_icon;
		Intent in = new Intent(this, TempActivity.class);
		// Tapping the notification opens TempActivity; FLAG_UPDATE_CURRENT reuses any existing
		// PendingIntent.
		final PendingIntent pendIntent = PendingIntent.getActivity(this, 0, in, PendingIntent.FLAG_UPDATE_CURRENT);
		refNotif = new Runnable() {
			long[] t_size;
			long[] m_size;

			@Override
			public void run() {
				api.initPath();
				t_size = DbImpl.queryFmTotal(db);
				m_size = DbImpl.queryFmDR(db, DataInfoSQLite.TYPE_RESET);
				// Totals minus the TYPE_RESET snapshot give usage since the monthly reset. Element
				// 0 feeds the plan line, and element 2 feeds the total line.
				long tempSize = t_size[0] - m_size[0];
				long tempTotalSize = t_size[2] - m_size[2];
				// Clamps to zero when the snapshot is larger than the current totals, so the
				// notification never shows a negative size.
				if (tempTotalSize < 0) {
					tempTotalSize = 0;
				}
				if (tempSize < 0) {
					tempSize = 0;
				}
				notification.setLatestEventInfo(context, String.format(getString(R.string.nf_fm_t_size), Verification.formatSize(tempTotalSize)), getString(R.string.nf_fm_taocan) + Verification.formatSize(tempSize) + "/" + sMlSize + "M", pendIntent);
				// Reusing id 0 replaces the same notification each hour instead of adding new
				// ones.
				notificationManager.notify(0, notification);

				handler.postDelayed(refNotif, notifDelayMillis);
			}
		};
		// 悬浮框
		desktopFlawView = new DesktopFlawView(context, db, api, handler);
		// =======判断--流量监控=======
		refFlagProgress = new Runnable() {
			@Override
			public void run() {
				api.initPath();
				DbImpl.updateFmThis(db, api);
				handler.postDelayed(refFlagProgress, 3000);
			}
		};
		if (shared.getBoolean(Constant.S_FLC, true) && shared.getBoolean(Constant.S_OC, true)) {
			handler.postDelayed(refFlagProgress, 1000);
		}
		handler.postDelayed(refNotif, 1000);
		// 流量排名
		rcRab = new Runnable() {
			@Override
			public void run() {
				api.initPath();
				DbImpl.updateUidsThis(db, api);
				handler.postDelayed(rcRab, rcDelayMillis);
			}
		};
		// 刷新流量统计，时间
		Date now = new Date();
		// Milliseconds until the next local midnight. getTimezoneOffset is in minutes and positive
		// west of UTC, so subtracting it gives local time. Example: at 22:00 local, 79,200,000 ms
		// have passed into the day, so temp is 7,200,000.
		long temp = 86400000 - (now.getTime() - now.getTimezoneOffset() * 60 * 1000) % (86400000);
		long dayReset = DbImpl.findRealTime(db, DataInfoSQLite.TYPE_DAY);
		long monReset = DbImpl.findRealTime(db, DataInfoSQLite.TYPE_RESET);
		api.initPath();
		// A stored day-of-month that differs from today means the day rolled over. Current values
		// are refreshed, TYPE_DAY snapshots are taken, and today's date is stored last.
		if (dayReset != now.getDate()) {
			DbImpl.updateUidsThis(db, api);
			DbImpl.updateFmThis(db, api);
			DbImpl.updateUidsADR(db, DataInfoSQLite.TYPE_DAY);
			DbImpl.updateFmADR(db, DataInfoSQLite.TYPE_DAY);
			DbImpl.updateRealTime(db, now.getDate(), DataInfoSQLite.TYPE_DAY);
		}
		int resetDay = shared.getInt(Constant.S_CD, 0);
		// With S_CD at its default of 0 the threshold is the 1st at 00:00; S_CD 14 gives the 15th.
		// Date rolls a day past the month's end into the next month.
		Date tempDate = new Date(now.getYear(), now.getMonth(), resetDay + 1, 0, 0, 0);
		// monReset holds a 0–11 month from getMonth, so the reset runs at most once per month, and
		// only once the threshold has passed.
		if (monReset != now.getMonth() && now.getTime() >= tempDate.getTime()/* 0:0:0 */) {
			DbImpl.updateFmADR(db, DataInfoSQLite.TYPE_RESET);
			DbImpl.updateUidsADR(db, DataInfoSQLite.TYPE_RESET);
			DbImpl.updateRealTime(db, now.getMonth(), DataInfoSQLite.TYPE_RESET);
		}
		// Runs about 100 seconds after each local midnight. It repeats the rollover checks, allows
		// uploads again, and re-adds the floating view.
		refDay = new Runnable() {
			@Override
			public void run() {
				api.initPath();
				hasUploadFinish = true;
				Date now = new Date();
				long dayReset = DbImpl.findRealTime(db, DataInfoSQLite.TYPE_DAY);
				long monReset = DbImpl.findRealTime(db, DataInfoSQLite.TYPE_RESET);
				if (dayReset != now.getDate()) {
					DbImpl.updateUidsThis(db, api);
					DbImpl.updateFmThis(db, api);
					DbImpl.updateUidsADR(db, DataInfoSQLite.TYPE_DAY);
					DbImpl.updateFmADR(db, DataInfoSQLite.TYPE_DAY);
					DbImpl.updateRealTime(db, now.getDate(), DataInfoSQLite.TYPE_DAY);
				}
				SharedPreferences shared = context.getSharedPreferences(Constant.SETTING_SP, Context.MODE_PRIVATE);
				int resetDay = shared.getInt(Constant.S_CD, 0);
				Date tempDate = new Date(now.getYear(), now.getMonth(), resetDay + 1, 0, 0, 0);
				// The same threshold as in onCreate: the reset day has begun.
				if (monReset != now.getMonth() && now.getTime() >= tempDate.getTime()/* 0:0:0 */) {
					Log.i("MyTag", "mouthHasRest");
					DbImpl.updateFmADR(db, DataInfoSQLite.TYPE_RESET);
					DbImpl.updateUidsADR(db, DataInfoSQLite.TYPE_RESET);
					DbImpl.updateRealTime(db, now.getMonth(), DataInfoSQLite.TYPE_RESET);
					hasNoAlarm = true;
				}
				// If addWindowsView throws, the exception is swallowed and S_FLC is left
				// unchanged.
				try {
					desktopFlawView.addWindowsView();
					SharedPreferences.Editor editor = context.getSharedPreferences(Constant.SETTING_SP, Context.MODE_PRIVATE).edit();
					editor.putBoolean(Constant.S_FLC, true);
					editor.commit();
				} catch (Exception e) {
				}
				// A fixed 24-hour interval counted from the first run, not recomputed from
				// midnight.
				handler.postDelayed(refDay, 86400000);
			}
		};
		// The extra 100,000 ms puts the first run just after midnight, so getDate already returns
		// the new day.
		handler.postDelayed(refDay, 100000 + temp);
		handler.postDelayed(rcRab, 3000);
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Saved on every start command; this is the value the reboot check in onCreate compares
		// against.
		DbImpl.updateRealTime(db, SystemClock.elapsedRealtime(), DataInfoSQLite.TYPE_THIS);
		// A sticky restart delivers a null intent.
		String action = intent != null ? intent.getAction() : null;
		if (action != null) {
			if (action.equals("com.dalrotia.netfilter.FmActivity")) {
				// 上传流量信息
				boolean isRefresh = intent.getBooleanExtra("isRefresh", false);
				// Refresh shortens ranking polling to 10 seconds. An upload starts only if none is
				// running, getNetworkState is above 0 and the IMEI is non-empty.
				if (isRefresh) {
					rcDelayMillis = 10000;
					final String imeiTemp = Verification.getImei(context);
					if (hasUploadFinish && (Verification.getNetworkState(context) > 0) && (imeiTemp != null && !imeiTemp.equals(""))) {
						hasUploadFinish = false;
						// Writes a binary record: MD5 of the IMEI, a timestamp and a uid count.
						// Each uid then gets its uid, package and two ints, followed by its
						// size-row count and each row's type, in-size and out-size, ordered by
						// TYPE.
						Thread t = new Thread(new Runnable() {
							@Override
							public void run() {
								String imei = MD5.getMD5(imeiTemp.getBytes());
								Date now = new Date();
								// 把流量信息保存至文件
								FileOutputStream fosFlow = null;
								try {
									fosFlow = context.openFileOutput(Constant.UPLOAD_FILE_TEMP, Context.MODE_PRIVATE);
								} catch (FileNotFoundException e) {
									// fosFlow stays null here, so the branch below only restores
									// the flag.
									hasUploadFinish = true;
								}
								if (fosFlow != null) {
									DataOutputStream dos = new DataOutputStream(fosFlow);
									boolean isSuc = true;
									try {
										dos.writeUTF(imei);
										dos.writeLong(now.getTime());
										Cursor uidsCs = db.query(DataInfoSQLite.UID_INFO_TABLE, new String[] { DataInfoSQLite.UID, DataInfoSQLite.PKG, DataInfoSQLite.G23, DataInfoSQLite.WIFI }, null, null, null);
										dos.writeInt(uidsCs.getCount());// 向Dos中写入uid
																		// 记录个数
										String[] uidSizeCols = new String[] { DataInfoSQLite.T_IN_SIZE, DataInfoSQLite.T_OUT_SIZE, DataInfoSQLite.TYPE };
										for (int i = 0; i < uidsCs.getCount(); i++) {
											uidsCs.moveToPosition(i);
											int uid = uidsCs.getInt(0);
											dos.writeInt(uid);
											dos.writeUTF(uidsCs.getString(1));
											dos.writeInt(uidsCs.getInt(2));
											dos.writeInt(uidsCs.getInt(3));
											// One query per uid; the selection is built from the
											// integer uid.
											Cursor uidSize = db.query(DataInfoSQLite.UID_SIZE_TABLE, uidSizeCols, DataInfoSQLite.UID + "=" + uid, null, DataInfoSQLite.TYPE);
											dos.writeInt(uidSize.getCount());// 向Dos中写入uidSize
																				// 记录个数
											for (int j = 0; j < uidSize.getCount(); j++) {
												uidSize.moveToPosition(j);
												dos.writeInt(uidSize.getInt(2));
												dos.writeLong(uidSize.getLong(0));
												dos.writeLong(uidSize.getLong(1));
											}
											uidSize.close();
										}
										uidsCs.close();
									} catch (IOException e) {
										isSuc = false;
									}
									try {
										dos.close();
									} catch (IOException e) {
									}
									try {
										fosFlow.close();
									} catch (IOException e) {
									}

									// Copies the temp file into UPLOAD_FILE_NAME as a single
									// DEFLATED zip entry named by the timestamp, in 4096-byte
									// chunks. Errors during the copy are swallowed.
									if (isSuc) {
										// 压缩流量信息保存至文件
										FileOutputStream fos = null;
										ZipOutputStream out = null;
										FileInputStream fis = null;
										try {
											fos = context.openFileOutput(Constant.UPLOAD_FILE_NAME, Context.MODE_PRIVATE);
											out = new ZipOutputStream(fos);
											fis = context.openFileInput(Constant.UPLOAD_FILE_TEMP);
											out.setMethod(ZipOutputStream.DEFLATED);
											out.putNextEntry(new ZipEntry(Long.toString(now.getTime())));
											int bufferSize = 4096;
											byte[] data = new byte[bufferSize];
											int count;
											while ((count = fis.read(data, 0, bufferSize)) != -1) {
												out.write(data, 0, count);
											}
										} catch (Exception e) {
										} finally {
											try {
												fis.close();
											} catch (IOException e) {
											}
											try {
												out.close();
											} catch (IOException e) {
											}
											try {
												fos.close();
											} catch (IOException e) {
											}
										}

										// 把手机Imei上传至服务器
										Map<String, String> params = new HashMap<String, String>();
										params.put("imei", imei);// 存储名称
										FileInputStream fis_up;
										Map<String, FileInputStream> files;
										try {
											fis_up = context.openFileInput(Constant.UPLOAD_FILE_NAME);
											files = new HashMap<String, FileInputStream>();
											files.put(Long.toString(now.getTime()), fis_up);
										} catch (FileNotFoundException e) {
											files = null;
										}
										try {
											UploadFile.post(Constant.UPLOAD_FLOW_PATH, params, files);
										} catch (Exception e) {
											// Only an exception from post restores the flag.
											hasUploadFinish = true;
										}

									} else {
										hasUploadFinish = true;
									}
								} else {
									hasUploadFinish = true;
								}
							}
						});
						t.start();
					}
				} else {
					rcDelayMillis = 60000;
				}
			} else if (action.equals("com.dalrotia.netfilter.RcActivity")) {
				boolean isRefresh = intent.getBooleanExtra("isRefresh", false);
				if (ret == 0) {
					if (isRefresh) {
						rcDelayMillis = 10000;
					} else {
						rcDelayMillis = 60000;
					}
				}
			} else if (action.equals("com.dalrotia.netfilter.SActivity")) {
				// 刷新流量排行
				boolean isRefresh = intent.getBooleanExtra("isRefresh", false);
				// Refresh restarts the quota check after fmDelayMillis and sets ranking to 60
				// seconds. Otherwise the quota check stops and ranking waits 2,592,000,000 ms,
				// which is 30 days.
				if (isRefresh) {
					rcDelayMillis = 60000;
					handler.removeCallbacks(fmRab);
					handler.postDelayed(fmRab, fmDelayMillis);
				} else {
					handler.removeCallbacks(fmRab);
					rcDelayMillis = 2592000000L;
				}
				// 悬浮框
				boolean sOc = intent.getBooleanExtra(Constant.S_OC, false);
				boolean sFlc = intent.getBooleanExtra(Constant.S_FLC, false);
				try {
					// removeCallbacks before postDelayed keeps a single chain of refFlagProgress
					// running. The floating view and counter polling run only when both extras are
					// true.
					if (sOc && sFlc) {
						handler.removeCallbacks(refFlagProgress);
						handler.postDelayed(refFlagProgress, 1000);
						desktopFlawView.addWindowsView();
					} else {
						handler.removeCallbacks(refFlagProgress);
						desktopFlawView.removedWindowsView();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (action.equals(PopAlarmActivity.ACTION)) {
				// 15分钟提醒
				Runnable refMind = new Runnable() {
					@Override
					public void run() {
						Intent in = new Intent();
						in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						in.setClass(context, PopAlarmActivity.class);
						startActivity(in);
					}
				};
				// One-shot: each such start command queues its own reminder, so repeated commands
				// stack up.
				handler.postDelayed(refMind, 900000);
			} else if (action.equals("com.dalrotia.netfilter.MainService.uid_stat_path")) {
				// Fetches the API object again so later polls use the returned instance.
				api = FwApi.getAPI();
			} else if (action.equals(MainActivity.SHOW_FLOWVIEW_ACTION)) {
				// 悬浮框
				desktopFlawView.getView().setVisibility(View.VISIBLE);
			}
		}
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		// Removes every pending runnable, including rebootInsmod and any reminders; an upload
		// thread already started keeps running.
		handler.removeCallbacksAndMessages(null);
		db.close();
		super.onDestroy();
	}
}
