/*
 * Shows a non-cancelable prompt and, on confirm, runs a worker thread that checks whether
 * /proc/uid_stat or /proc/dalrotia_uid_stat exists and applies per-uid iptables rules through
 * FwApi from Wi-Fi and mobile lists built from DbImpl.findUidsInfo. If either check fails, it
 * extracts a three-entry zip into private storage, calls the FwApi setup methods, retries the
 * failed part and reports the result in a dialog. Dialogs are posted back to the main thread
 * through a Handler, and the S_OC preference records whether filtering stays on. A separate thread
 * kills the process after 60 seconds unless confirm was pressed, and most outcomes end by killing
 * the process.
 */
package com.dalrotia.netfilter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.view.Window;

import com.dalrotia.firewall.sdk.FwApi;
import com.dalrotia.netfilter.config.Constant;
import com.dalrotia.netfilter.util.DataInfoSQLite;
import com.dalrotia.netfilter.util.DbImpl;
import com.dalrotia.netfilter.util.Verification;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PopRebootActivity extends Activity {

	/**
	 * Stays true until the confirm button is pressed; the 60-second watchdog kills the process
	 * only while it is true.
	 */
	private boolean isClose = true;

	private SharedPreferences shared;

	/**
	 * Shared by the worker thread's posted runnables and the cancel button to write the S_OC flag;
	 * each write is followed by commit.
	 */
	private SharedPreferences.Editor editor;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		shared = this.getSharedPreferences(Constant.SETTING_SP,
				Context.MODE_PRIVATE);
		editor = shared.edit();
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.nf_fm_reboot_remind_1);
		dialog.setMessage(R.string.nf_fm_reboot_remind_2);
		dialog.setPositiveButton(R.string.nf_btn_sure,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag keeps the watchdog from killing the process while the
						// slower setup work runs.
						isClose = false;
						DataInfoSQLite sqlite = new DataInfoSQLite(
								PopRebootActivity.this);
						// Sets the TYPE_AGO real-time entry to 1 before any work starts; the
						// cancel path writes the same value only when it was 0.
						DbImpl.updateRealTime(sqlite, 1,
								DataInfoSQLite.TYPE_AGO);
						sqlite.close();
						final ProgressDialog progress = new ProgressDialog(
								PopRebootActivity.this);
						progress.setCancelable(false);
						progress.setMessage(getString(R.string.nf_s_submit_remind_5));
						progress.show();
						// Created inside onClick, so it belongs to the main thread and its posts
						// can touch dialogs. Message 12 kills the process; this handler is also
						// passed to Verification.wallInsmod in the no-zip path.
						final Handler handler = new Handler() {
							public void handleMessage(Message msg) {
								switch (msg.what) {
								case 12:
									Process.killProcess(Process.myPid());
									break;
								default:
									break;
								}
								super.handleMessage(msg);
							}
						};
						Thread t = new Thread(new Runnable() {
							// Both flags start true. The wall flag stays true when S_OC is off, so
							// the rules step then counts as done.
							private boolean wallHasInsmod = true;
							private boolean uidStatHasInsmod = true;

							public void run() {
								DataInfoSQLite db = new DataInfoSQLite(PopRebootActivity.this);
								FwApi api = FwApi.getAPI();
								File uidStatFile = new File("/proc/uid_stat/");
								File dalrotiaUidStatFile = new File("/proc/dalrotia_uid_stat/");
								
								// Either directory is enough; uid stats count as missing only when
								// neither exists.
								if (!uidStatFile.exists()
										&& !dalrotiaUidStatFile.exists()) {
									uidStatHasInsmod = false;
								}
								if (shared.getBoolean(Constant.S_OC, true)) {
									try {
										boolean g23Oc = shared.getBoolean(
												Constant.G23_OC, true);
										boolean wifiOc = shared.getBoolean(
												Constant.WIFI_OC, true);
										List<Integer> g23List = new ArrayList<Integer>();
										List<Integer> wifiList = new ArrayList<Integer>();
										Cursor cs = DbImpl.findUidsInfo(db);
										int uid;
										if (cs != null) {
											// Column 1 gives the uid. With G23_OC off, every uid
											// goes into g23List; otherwise only rows whose column
											// 4 is 1 do. Wi-Fi does the same with WIFI_OC and
											// column 5. Example: both prefs on, row uid 10050 with
											// column 4 = 0 and column 5 = 1 goes only into
											// wifiList.
											for (int i = 0; i < cs.getCount(); i++) {
												cs.moveToPosition(i);
												uid = cs.getInt(1);
												if (!g23Oc) {
													g23List.add(uid);
												} else if (cs.getInt(4) == 1) {
													g23List.add(uid);
												}
												if (!wifiOc) {
													wifiList.add(uid);
												} else if (cs.getInt(5) == 1) {
													wifiList.add(uid);
												}
											}
											cs.close();
										}
										// The boolean from applyIptablesRules decides success, and
										// any exception while building lists or applying rules
										// counts as failure.
										wallHasInsmod = api.applyIptablesRules(
												PopRebootActivity.this,
												wifiList, g23List);
									} catch (Exception e) {
										wallHasInsmod = false;
									}
								}
								// When both parts are ready, filtering is marked on and the
								// success dialog's button dismisses the progress dialog and kills
								// the process.
								if (wallHasInsmod && uidStatHasInsmod) {
									handler.post(new Runnable() {
										public void run() {
											editor.putBoolean(Constant.S_OC,
													true);
											editor.commit();
											AlertDialog.Builder dialog = new AlertDialog.Builder(
													PopRebootActivity.this);
											dialog.setCancelable(false);
											dialog.setTitle(R.string.nf_s_set_dialog_title);
											dialog.setMessage(R.string.nf_s_succes_remind_1);
											dialog.setPositiveButton(
													R.string.nf_btn_sure,
													new DialogInterface.OnClickListener() {
														public void onClick(
																DialogInterface dialog,
																int which) {
															progress.dismiss();
															Process.killProcess(Process
																	.myPid());
														}
													});
											dialog.show();
										}
									});
								} else {
									// Fallback path: the zip in the app's files directory is used
									// only if it holds exactly three entries. Each entry is copied
									// in 4096-byte chunks into a private file of the same name,
									// replacing any older copy.
									File fileUidStatZip = getFileStreamPath(Constant.UID_STAT_FILE_NAME);
									boolean fileIsCur = false;//文件是否是最新的
									if (fileUidStatZip.exists()) {
										try {
											ZipFile zipFile = new ZipFile(
													fileUidStatZip);
											if (zipFile.size() == 3) {
												Enumeration<? extends ZipEntry> zipEntries = zipFile
														.entries();
												while (zipEntries
														.hasMoreElements()) {
													ZipEntry zipEntry = zipEntries
															.nextElement();
													FileOutputStream fos = openFileOutput(
															zipEntry.getName(),
															Context.MODE_PRIVATE);
													BufferedInputStream bis = new BufferedInputStream(
															zipFile.getInputStream(zipEntry));
													byte[] data = new byte[4096];
													int count;
													while ((count = bis.read(
															data, 0, 4096)) != -1) {
														fos.write(data, 0, count);
													}
													fos.flush();
													fos.close();
													bis.close();
												}
												fileIsCur = true;
											}
											zipFile.close();
										} catch (Exception e) {
										}
									}
									// Only the failed parts are retried. The uid-stat check runs
									// again after setupDevice with the same either-directory rule.
									if (fileIsCur) {
										if (!uidStatHasInsmod) {
											api.setupDevice(PopRebootActivity.this);
											File uidStatFile1 = new File(
													"/proc/uid_stat/");
											File dalrotiaUidStatFile1 = new File(
													"/proc/dalrotia_uid_stat/");
											if (!uidStatFile1.exists()
													&& !dalrotiaUidStatFile1
															.exists()) {
												uidStatHasInsmod = false;
											} else {
												uidStatHasInsmod = true;
											}
										}
										if (!wallHasInsmod) {
											// After setupWallDevice, the rules are rebuilt and
											// reapplied exactly as in the first attempt, still
											// only while S_OC is on.
											api.setupWallDevice(PopRebootActivity.this);
											if(shared.getBoolean(Constant.S_OC,
													true)){
												try {
													boolean g23Oc = shared.getBoolean(
															Constant.G23_OC, true);
													boolean wifiOc = shared.getBoolean(
															Constant.WIFI_OC, true);
													List<Integer> g23List = new ArrayList<Integer>();
													List<Integer> wifiList = new ArrayList<Integer>();
													Cursor cs = DbImpl.findUidsInfo(db);
													int uid;
													if (cs != null) {
														for (int i = 0; i < cs.getCount(); i++) {
															cs.moveToPosition(i);
															uid = cs.getInt(1);
															if (!g23Oc) {
																g23List.add(uid);
															} else if (cs.getInt(4) == 1) {
																g23List.add(uid);
															}
															if (!wifiOc) {
																wifiList.add(uid);
															} else if (cs.getInt(5) == 1) {
																wifiList.add(uid);
															}
														}
														cs.close();
													}
													wallHasInsmod = api.applyIptablesRules(
															PopRebootActivity.this,
															wifiList, g23List);
												} catch (Exception e) {
													wallHasInsmod = false;
												}
											}
										}
										// Filtering is switched off only when both parts still
										// fail; if just one fails, S_OC keeps its value.
										if (!uidStatHasInsmod
												&& !wallHasInsmod) {
											editor.putBoolean(Constant.S_OC,
													false);
											editor.commit();
										}
										handler.post(new Runnable() {
											public void run() {
												AlertDialog.Builder dialog = new AlertDialog.Builder(
														PopRebootActivity.this);
												dialog.setCancelable(false);
												dialog.setTitle(R.string.nf_s_set_dialog_title);
												// This starting text is always replaced by one of
												// the two branches below.
												String remind = getString(R.string.nf_s_insmod_remind_8);
												// The flags are read when the post runs on the main
												// thread; the worker has set them for the last time
												// by then.
												if (wallHasInsmod
														&& uidStatHasInsmod) {
													remind = getString(R.string.nf_s_insmod_remind_12);
												} else {
													remind = getString(R.string.nf_s_insmod_remind_11);
												}
												dialog.setMessage(remind);
												dialog.setPositiveButton(
														R.string.nf_btn_sure,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																progress.dismiss();
																Process.killProcess(Process
																		.myPid());
															}
														});
												dialog.show();
											}
										});
									} else {
										// Without a usable zip, the user can start
										// Verification.wallInsmod with this handler or cancel,
										// which kills the process. The progress dialog is left
										// showing on this path.
										handler.post(new Runnable() {
											public void run() {
												AlertDialog.Builder dialog = new AlertDialog.Builder(
														PopRebootActivity.this);
												dialog.setCancelable(false);
												dialog.setTitle(R.string.nf_s_set_dialog_title);
												dialog.setMessage(R.string.nf_s_submit_remind_6);
												dialog.setPositiveButton(
														R.string.nf_btn_sure,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																Verification
																		.wallInsmod(
																				PopRebootActivity.this,
																				handler,
																				true);
															}
														});
												dialog.setNegativeButton(
														R.string.nf_btn_cul,
														new DialogInterface.OnClickListener() {
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																Process.killProcess(Process
																		.myPid());
															}
														});
												dialog.show();
											}
										});
									}
								}
								// The database is closed once the dialogs are queued; the posted
								// runnables do not use it.
								db.close();
							}
						});
						t.start();
					}
				});
		dialog.setNegativeButton(R.string.nf_btn_cul,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						DataInfoSQLite sql = new DataInfoSQLite(
								PopRebootActivity.this);
						// Cancel marks TYPE_AGO as 1 and turns S_OC off only when the entry was 0;
						// otherwise it just kills the process.
						if (DbImpl.findRealTime(sql, DataInfoSQLite.TYPE_AGO) == 0) {
							DbImpl.updateRealTime(sql, 1,
									DataInfoSQLite.TYPE_AGO);
							sql.close();
							editor.putBoolean(Constant.S_OC, false);
							editor.commit();
						}
						Process.killProcess(Process.myPid());
					}
				});
		dialog.show();
		// Kill the process if the user has not confirmed within a minute
		final Handler handler = new Handler();
		// The wait runs on its own thread and the isClose check is posted to a main-thread
		// Handler, so it reads the flag on the thread where onClick clears it. An interrupt only
		// ends the wait early.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(60000);
				} catch (InterruptedException e) {
				}
				handler.post(new Runnable() {
					public void run() {
						// The cancel button already kills the process, so this matters only when
						// neither button has been pressed within the minute.
						if (isClose) {
							Process.killProcess(Process.myPid());
						}
					}
				});
			}
		});
		t.start();
	}
}
