/*
 * Shows live and accumulated network traffic, and lets the user switch traffic rules and Wi-Fi
 * from toggle controls. onCreate wires every control, seeds the database on first use and starts a
 * background thread that may refresh stored data before it dismisses the loading dialog. Two
 * runnables on the main handler redraw the screen: rfhCurve once a second for speed, and rfhSize
 * every three seconds for totals. Each toggle does its work on a new thread and reports back to a
 * main-thread Handler with code 1 for success or 2 for failure, which shows a dialog and resets
 * the control. Lifecycle methods start and stop these loops and tell MainService whether to
 * refresh.
 */
package com.dalrotia.netfilter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrotia.firewall.sdk.FwApi;
import com.dalrotia.mp.api.database.DatabaseHelper;
import com.dalrotia.netfilter.config.Constant;
import com.dalrotia.netfilter.util.DataInfoSQLite;
import com.dalrotia.netfilter.util.DbImpl;
import com.dalrotia.netfilter.util.Verification;
import com.dalrotia.widget.CurveView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class FmActivity extends CommActivity {
	/**
	 * Maps a line colour to its sample queue; only one entry, green to mTotal, is added, and
	 * curveView reads it by reference when it is redrawn.
	 */
	private Map<Integer, Queue<Integer>> data;
	private Runnable rfhCurve;
	private Runnable rfhSize;

	/**
	 * Speed samples appended by rfhCurve, one per tick.
	 */
	private java.util.Queue<Integer> mTotal;
	private CurveView curveView;
	private ProgressBar progressBar;
	private TextView tPercent;
	private TextView tSpeed;

	/**
	 * Created on the main thread, so runnables posted here, including those posted from tMain, run
	 * on the UI thread; any message dismisses the loading dialog.
	 */
	private Handler handlerMain;
	private SharedPreferences shared;
	private CheckBox fmOc;
	private LinearLayout wifiOcLL;
	private CheckBox wifiOc;
	private LinearLayout g23OcLL;
	private CheckBox g23Oc;

	private SharedPreferences.Editor editor;

	private DataInfoSQLite db;

	/**
	 * Holds the uptime of the last tick between rfhCurve runs, but during a run briefly holds the
	 * elapsed milliseconds instead.
	 */
	private long timer;

	private TextView wifiUsed;

	private TextView g23Used;

	/**
	 * Uid lists shared by every toggle handler; each worker clears and rebuilds both before
	 * applying rules.
	 */
	private List<Integer> g23List;
	private List<Integer> wifiList;

	/**
	 * Replaced in onResume with the stored S_ML value (default 30) before rfhSize first runs,
	 * because rfhSize is posted with a 200 ms delay.
	 */
	private long sMlSize = 1000000 * 100;
	/**
	 * Read once in onCreate and not changed afterwards, so on a first launch onResume skips the
	 * service start and tMain starts it after the refresh.
	 */
	private boolean hasUpdate;
	private ConnectivityManager manager;

	private WifiSatatChangeRecived receiver;

	/**
	 * Used as the action on every Intent sent to MainService; ISREFRESH is the boolean extra in
	 * the same Intents.
	 */
	public static final String ACTION = "com.dalrotia.netfilter.FmActivity";
	public static final String ISREFRESH = "isRefresh";

	public static final String IDSTRING = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nf_fm_main);

		DatabaseHelper dh = new DatabaseHelper(this);
		dh.insertUserAppPopularityBycatagory(this, 111);
		dh.close();

		// Not cancelable, so the screen stays blocked until tMain sends its message to
		// handlerMain.
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);

		shared = getSharedPreferences(Constant.SETTING_SP,
				Context.MODE_PRIVATE);
		editor = shared.edit();

		// Chooses the longer loading message when no data update has been stored yet, because
		// tMain then runs DbImpl.refresh before it dismisses the dialog.
		this.hasUpdate = shared.getBoolean(Constant.DATA_IS_UPDATE, false);

		if (this.hasUpdate) {
			progressDialog.setMessage(getString(R.string.nf_fm_loading));
		} else {
			progressDialog.setMessage(getString(R.string.nf_fc_loading_long));
		}

		LinearLayout fmMainCxglLinearLayout = (LinearLayout) findViewById(R.id.FmMainCxglLinearLayout);
		fmMainCxglLinearLayout.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// A network state of 0 only shows a toast; any other value calls downApp and then
				// logs the click with DatabaseHelper.
				if (Verification.getNetworkState(FmActivity.this) == 0) {
					Toast.makeText(FmActivity.this, R.string.remind_no_network,
							Toast.LENGTH_LONG).show();
				} else {
					downApp();
					DatabaseHelper dh = new DatabaseHelper(FmActivity.this);
					dh.insertUserAppPopularityBycatagory(FmActivity.this, 1113);
					dh.close();
				}
			}
		});

		progressDialog.show();

		fmOc = (CheckBox) findViewById(R.id.s_nf_oc);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setMax(100);
		tSpeed = (TextView) findViewById(R.id.nf_fm_units_sp);
		curveView = (CurveView) findViewById(R.id.fm_curve);
		data = new HashMap<Integer, Queue<Integer>>();
		mTotal = new LinkedList<Integer>();
		data.put(Color.GREEN, mTotal);
		curveView.init(data, 50, 100);
		tPercent = (TextView) findViewById(R.id.percent);

		g23OcLL = (LinearLayout) findViewById(R.id.fm_g23_ll);
		g23Oc = (CheckBox) findViewById(R.id.fm_g23_oc);
		g23Used = (TextView) findViewById(R.id.g23_used);

		wifiOcLL = (LinearLayout) findViewById(R.id.fm_wifi_ll);
		wifiOc = (CheckBox) findViewById(R.id.fm_wifi_oc);
		wifiUsed = (TextView) findViewById(R.id.wifi_used);

		db = new DataInfoSQLite(FmActivity.this);

		g23List = new ArrayList<Integer>();
		wifiList = new ArrayList<Integer>();

		manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		handlerMain = new Handler() {
			public void handleMessage(android.os.Message msg) {
				progressDialog.dismiss();

				super.handleMessage(msg);
			};
		};

		fmOc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final ProgressDialog progress = new ProgressDialog(
						FmActivity.this);
				progress.setMessage(getString(R.string.nf_fm_saving));
				progress.setCancelable(false);
				progress.show();

				// Created on the UI thread inside onClick, so the worker's sendEmptyMessage result
				// is handled on the UI thread, where dialogs may be shown.
				final Handler handler = new Handler() {

					public void handleMessage(Message msg) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								FmActivity.this);
						dialog.setTitle(R.string.nf_s_set_dialog_title);
						// Captured as final so the positive button listener can still see whether
						// the call failed after this method returns.
						final int resCode = msg.what;
						switch (resCode) {
						case 1:
							dialog.setMessage(R.string.nf_s_succes_remind);
							break;
						case 2:
							dialog.setMessage(R.string.nf_fc_failue_remind_1);
							dialog.setNegativeButton(R.string.nf_btn_cul,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									});
							break;

						}

						dialog.setPositiveButton(R.string.nf_btn_sure,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Only on failure does confirming call
										// Verification.wallInsmod; the negative button just closes
										// the dialog.
										if (resCode == 2) {
											Handler handler = new Handler();
											Verification.wallInsmod(
													FmActivity.this, handler,
													false);
										}
									}
								});

						dialog.show();
						// Resets the box from the stored value: after success it matches the new
						// state, after failure it returns to the previous one because FM_OC was
						// not written.
						fmOc.setChecked(shared.getBoolean(Constant.FM_OC, true));
						progress.dismiss();
						super.handleMessage(msg);
					}
				};
				Thread t = new Thread(new Runnable() {
					public void run() {

						FwApi api = FwApi.getAPI();
						api.initPath();

						g23List.clear();
						wifiList.clear();

						Cursor cs = DbImpl.findUidsInfo(db);
						// Checked: a uid goes into the mobile list when column 4 is 1 and into the
						// Wi-Fi list when column 5 is 1, independently. Unchecked: every uid goes
						// into both lists. For a row with uid 10050 and columns 4 and 5 equal to 1
						// and 0, checked gives mobile only, unchecked gives both.
						if (fmOc.isChecked()) {
							for (int i = 0; i < cs.getCount(); i++) {
								cs.moveToPosition(i);
								int uid = cs.getInt(1);
								if (cs.getInt(4) == 1) {
									g23List.add(uid);
								}
								if (cs.getInt(5) == 1) {
									wifiList.add(uid);
								}
							}
						} else {
							for (int i = 0; i < cs.getCount(); i++) {
								cs.moveToPosition(i);
								int uid = cs.getInt(1);
								g23List.add(uid);
								wifiList.add(uid);
							}
						}

						cs.close();
						// FM_OC is saved only when the rules apply, so a failure leaves the stored
						// preference unchanged.
						if (api.applyIptablesRules(FmActivity.this, wifiList,
								g23List)) {
							editor.putBoolean(Constant.FM_OC, fmOc.isChecked());
							editor.commit();
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(2);
						}
					}
				});
				t.start();
			}
		});

		wifiOcLL.setOnClickListener(new View.OnClickListener() {

			private boolean wifiOcStat;

			@Override
			public void onClick(View v) {
				// A click on the layout does not toggle the box, so the requested state is the
				// opposite of what it shows now.
				wifiOcStat = !wifiOc.isChecked();

				final ProgressDialog progress = new ProgressDialog(
						FmActivity.this);
				progress.setMessage(getString(R.string.nf_fm_saving));
				progress.setCancelable(false);
				progress.show();

				DatabaseHelper dh = new DatabaseHelper(FmActivity.this);
				dh.insertUserAppPopularityBycatagory(FmActivity.this, 1112);
				dh.close();

				Handler handler = new Handler() {

					public void handleMessage(
							android.os.Message msg) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								FmActivity.this);
						dialog.setTitle(R.string.nf_s_set_dialog_title);
						switch (msg.what) {
						case 1:
							dialog.setMessage(R.string.nf_s_succes_remind);
							// The box is set only here on success, since the layout click left it
							// unchanged; on failure it is set to the unchanged state again.
							wifiOc.setChecked(wifiOcStat);

							break;
						case 2:
							dialog.setMessage(R.string.nf_fc_failue_remind);
							wifiOc.setChecked(!wifiOcStat);
							break;

						}
						dialog.setPositiveButton(R.string.nf_btn_sure,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						dialog.show();

						progress.dismiss();
						super.handleMessage(msg);
					}
				};

				Thread t = new Thread(new Runnable() {
					public void run() {
						// SettingNetWork.openWifi runs off the UI thread, and its result becomes
						// message 1 or 2.
						if (SettingNetWork.openWifi(FmActivity.this,wifiOcStat)) {
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(2);
						}
					}
				});
				t.start();
			}
		});

		wifiOc.setOnClickListener(new View.OnClickListener() {

			private boolean wifiOcStat;

			@Override
			public void onClick(View v) {
				// The checkbox has already toggled itself before this listener runs, so its
				// current state is the requested one; success needs no change and failure reverts
				// it.
				wifiOcStat = wifiOc.isChecked();

				final ProgressDialog progress = new ProgressDialog(
						FmActivity.this);
				progress.setMessage(getString(R.string.nf_fm_saving));
				progress.setCancelable(false);
				progress.show();

				DatabaseHelper dh = new DatabaseHelper(FmActivity.this);
				dh.insertUserAppPopularityBycatagory(FmActivity.this, 1112);
				dh.close();

				Handler handler = new Handler() {

					public void handleMessage(
							android.os.Message msg) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								FmActivity.this);
						dialog.setTitle(R.string.nf_s_set_dialog_title);

						switch (msg.what) {
						case 1:
							dialog.setMessage(R.string.nf_s_succes_remind);
							break;
						case 2:
							dialog.setMessage(R.string.nf_fc_failue_remind);
							wifiOc.setChecked(!wifiOcStat);
							break;
						}
						dialog.setPositiveButton(R.string.nf_btn_sure,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								});
						dialog.show();
						progress.dismiss();
						super.handleMessage(msg);
					}
				};

				Thread t = new Thread(new Runnable() {
					public void run() {
						if (SettingNetWork.openWifi(FmActivity.this,wifiOcStat)) {
							handler.sendEmptyMessage(1);
						} else {
							handler.sendEmptyMessage(2);
						}
					}
				});
				t.start();
			}
		});

		g23OcLL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatabaseHelper dh = new DatabaseHelper(FmActivity.this);
				dh.insertUserAppPopularityBycatagory(FmActivity.this, 1111);
				dh.close();

				// When S_OC is false, mobile rules are not applied; a reminder is shown instead
				// and the box is reset from G23_OC.
				boolean nfOc = shared.getBoolean(Constant.S_OC, true);
				if (!nfOc) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							FmActivity.this);
					dialog.setTitle(R.string.nf_s_set_dialog_title);
					dialog.setMessage(R.string.nf_fm_remind_1);
					dialog.setPositiveButton(R.string.nf_btn_cul,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					dialog.show();

					g23Oc.setChecked(shared.getBoolean(Constant.G23_OC, true));
				} else {
					final ProgressDialog progress = new ProgressDialog(
							FmActivity.this);
					progress.setMessage(getString(R.string.nf_fm_saving));
					progress.setCancelable(false);
					progress.show();

					Handler handler = new Handler() {

						public void handleMessage(
								android.os.Message msg) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(
									FmActivity.this);
							dialog.setTitle(R.string.nf_s_set_dialog_title);
							final int resCode = msg.what;
							switch (resCode) {
							case 1:
								dialog.setMessage(R.string.nf_s_succes_remind);
								break;
							case 2:
								dialog.setMessage(R.string.nf_fc_failue_remind_1);
								dialog.setNegativeButton(R.string.nf_btn_cul,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
								break;
							}

							dialog.setPositiveButton(R.string.nf_btn_sure,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (resCode == 2) {
												Handler handler = new Handler();
												Verification.wallInsmod(
														FmActivity.this,
														handler, false);
											}
										}
									});
							// Resets from G23_OC, which was written only on success, so a failure
							// restores the earlier state.
							g23Oc.setChecked(shared.getBoolean(Constant.G23_OC,
									true));
							dialog.show();
							progress.dismiss();
							super.handleMessage(msg);
						}
					};

					// The layout click does not toggle the box, so the new mobile setting is the
					// inverse of its current state; the g23Oc listener below reads isChecked()
					// directly because the box has already toggled.
					final boolean isG23Able = !g23Oc.isChecked();
					Thread t = new Thread(new Runnable() {
						public void run() {

							FwApi api = FwApi.getAPI();
							api.initPath();

							g23List.clear();
							wifiList.clear();
							Cursor cs = DbImpl.findUidsInfo(db);
							// Enabled: mobile and Wi-Fi lists are both filtered by columns 4 and
							// 5. Disabled: every uid goes into the mobile list while Wi-Fi stays
							// filtered by column 5.
							if (isG23Able) {
								for (int i = 0; i < cs.getCount(); i++) {
									cs.moveToPosition(i);
									int uid = cs.getInt(1);
									if (cs.getInt(4) == 1) {
										g23List.add(uid);
									}
									if (cs.getInt(5) == 1) {
										wifiList.add(uid);
									}
								}
							} else {
								for (int i = 0; i < cs.getCount(); i++) {
									cs.moveToPosition(i);
									int uid = cs.getInt(1);
									g23List.add(uid);
									if (cs.getInt(5) == 1) {
										wifiList.add(uid);
									}
								}
							}

							cs.close();
							if (api.applyIptablesRules(FmActivity.this,
									wifiList, g23List)) {
								editor.putBoolean(Constant.G23_OC, isG23Able);
								editor.commit();
								handler.sendEmptyMessage(1);
							} else {
								// On failure G23_OC keeps its old value and IS_WALL_INSMOD is
								// cleared; confirming the dialog then calls
								// Verification.wallInsmod.
								editor.putBoolean(Constant.IS_WALL_INSMOD,
										false);
								editor.commit();
								handler.sendEmptyMessage(2);
							}
						}
					});
					t.start();
				}
			}
		});

		g23Oc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatabaseHelper dh = new DatabaseHelper(FmActivity.this);
				dh.insertUserAppPopularityBycatagory(FmActivity.this, 1111);
				dh.close();

				boolean nfOc = shared.getBoolean(Constant.S_OC, true);
				if (!nfOc) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(
							FmActivity.this);
					dialog.setTitle(R.string.nf_s_set_dialog_title);
					dialog.setMessage(R.string.nf_fm_remind_1);
					dialog.setPositiveButton(R.string.nf_btn_cul,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					dialog.show();

					g23Oc.setChecked(shared.getBoolean(Constant.G23_OC, true));
				} else {
					final ProgressDialog progress = new ProgressDialog(
							FmActivity.this);
					progress.setMessage(getString(R.string.nf_fm_saving));
					progress.setCancelable(false);
					progress.show();

					Handler handler = new Handler() {

						public void handleMessage(
								android.os.Message msg) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(
									FmActivity.this);
							dialog.setTitle(R.string.nf_s_set_dialog_title);
							final int resCode = msg.what;
							switch (resCode) {
							case 1:
								dialog.setMessage(R.string.nf_s_succes_remind);
								break;
							case 2:
								dialog.setMessage(R.string.nf_fc_failue_remind_1);
								dialog.setNegativeButton(R.string.nf_btn_cul,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										});
								break;
							}

							dialog.setPositiveButton(R.string.nf_btn_sure,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											if (resCode == 2) {
												Handler handler = new Handler();
												Verification.wallInsmod(
														FmActivity.this,
														handler, false);
											}
										}
									});
							g23Oc.setChecked(shared.getBoolean(Constant.G23_OC,
									true));
							dialog.show();
							progress.dismiss();
							super.handleMessage(msg);
						}
					};

					// The checkbox has already toggled, so isChecked() gives the requested state;
					// the rest of this flow repeats the g23OcLL listener.
					final boolean isG23Able = g23Oc.isChecked();
					Thread t = new Thread(new Runnable() {
						public void run() {

							FwApi api = FwApi.getAPI();
							api.initPath();

							g23List.clear();
							wifiList.clear();
							Cursor cs = DbImpl.findUidsInfo(db);
							if (isG23Able) {
								for (int i = 0; i < cs.getCount(); i++) {
									cs.moveToPosition(i);
									int uid = cs.getInt(1);
									if (cs.getInt(4) == 1) {
										g23List.add(uid);
									}
									if (cs.getInt(5) == 1) {
										wifiList.add(uid);
									}
								}
							} else {
								for (int i = 0; i < cs.getCount(); i++) {
									cs.moveToPosition(i);
									int uid = cs.getInt(1);
									g23List.add(uid);
									if (cs.getInt(5) == 1) {
										wifiList.add(uid);
									}
								}
							}

							cs.close();
							if (api.applyIptablesRules(FmActivity.this,
									wifiList, g23List)) {
								editor.putBoolean(Constant.G23_OC, isG23Able);
								editor.commit();
								handler.sendEmptyMessage(1);
							} else {
								editor.putBoolean(Constant.IS_WALL_INSMOD,
										false);
								editor.commit();
								handler.sendEmptyMessage(2);
							}
						}
					});
					t.start();
				}
			}
		});

		// Runs initFmInfo and initRealTime only once, since the flag is committed as false
		// straight after.
		boolean isFirst = shared.getBoolean(Constant.FmFirstUsed, true);
		if (isFirst) {
			DbImpl.initFmInfo(db);
			DbImpl.initRealTime(db);

			editor.putBoolean(Constant.FmFirstUsed, false);
			editor.commit();
		}

		final FwApi api = FwApi.getAPI();
		api.initPath();

		// Base time for the first speed interval in rfhCurve.
		timer = SystemClock.elapsedRealtime();

		// Fields keep values between ticks: temp holds the previous byte total, and the other
		// fields are refilled each run.
		rfhCurve = new Runnable() {

			long temp = 0;
			long g23_in;
			long g23_out;
			long wifi_in;
			long wifi_out;
			long total;

			@Override
			public void run() {

				// Counters are reset first so a failed read adds zero for that interface, not the
				// value from the last tick.
				g23_in = 0;
				g23_out = 0;
				wifi_in = 0;
				wifi_out = 0;

				try {
					g23_in = api.getMobileRxBytes();
					g23_out = api.getMobileTxBytes();
					wifi_in = api.getWifiRxBytes();
					wifi_out = api.getWifiTxBytes();
				} catch (Exception e) {
				}

				total = g23_in + g23_out + wifi_in + wifi_out;

				long tempTimer = SystemClock.elapsedRealtime();
				// From here until the last lines of run, timer holds the milliseconds since the
				// previous tick; it is reset to tempTimer at the end.
				timer = tempTimer - timer;

				temp = total - temp;

				// Marks the first tick: temp starts at 0, so total minus temp equals total and
				// there is no interval to measure yet.
				if (temp == total) {
					// 第一次执行
					mTotal.offer(1);
					tSpeed.setText(String.format(
							getString(R.string.nf_fm_h_units), "0K/S"));
				} else {
					// Bytes per millisecond scaled to KB per second: 2,048,000 bytes over 1000 ms
					// gives 2,048,000 * 1000 / 1024 / 1000 = 2000, stored as 2001.
					mTotal.offer((int) (temp * 1000L / 1024 / timer) + 1);

					// Any change below 1025 bytes in the interval is shown as 0K/S; larger changes
					// are shown with Verification.formatSize.
					if (temp < 1025) {
						tSpeed.setText(String.format(
								getString(R.string.nf_fm_h_units), "0K/S"));
					} else {
						tSpeed.setText(String.format(
								getString(R.string.nf_fm_h_units),
								Verification.formatSize(temp) + "/s"));
					}
				}


				if (data != null)
					curveView.invalidate();
				// Saves this tick's total and time for the next delta; skipping these would make
				// the next interval count from the wrong point.
				temp = total;
				timer = tempTimer;
				// Reposts itself every second; only onDestroy removes it, so it keeps running
				// while the activity is paused.
				handlerMain.postDelayed(FmActivity.this.rfhCurve, 1000);
			}
		};

		// Refreshes totals every three seconds, between onResume, which posts it, and onPause,
		// which removes it.
		rfhSize = new Runnable() {
			long[] t_size;

			long[] d_size;
			long[] m_size;
			long tempWifiSize = 0;

			@Override
			public void run() {

				api.initPath();
				// Stored figures are updated from the API first, so the queries below read current
				// totals.
				DbImpl.updateFmThis(db, api);
				t_size = DbImpl.queryFmTotal(db);

				d_size = DbImpl.queryFmDR(db, DataInfoSQLite.TYPE_DAY);
				m_size = DbImpl.queryFmDR(db, DataInfoSQLite.TYPE_RESET);

				// Usage counts from the reset point: the total minus the reset baseline from
				// queryFmDR with TYPE_RESET.
				long tempSize = t_size[0] - m_size[0];
				long[] t = DbImpl.queryUidsSize(db);
				// 已用流量占套餐(MB)的百分比
				progressBar.setProgress((int) (tempSize / (sMlSize * 10485.76)));
				tPercent.setText(Verification.formatSize(tempSize) + "/"
						+ sMlSize + "M");
				g23Used.setText(String.format(
						getString(R.string.nf_fm_d_size),
						Verification.formatSize(t_size[0] - d_size[0])));

				// Derived from the per-uid total minus the mobile total, plus the day baseline;
				// only index 0 of each array is used.
				long wifiSize = t[0] - t_size[0] + d_size[0];
				// Holds the highest value seen so far, so a smaller result never lowers the
				// displayed Wi-Fi usage while this runnable exists.
				if (wifiSize > tempWifiSize)
					tempWifiSize = wifiSize;
				wifiUsed.setText(String.format(
						getString(R.string.nf_fm_d_size),
						Verification.formatSize(tempWifiSize)));

				handlerMain.postDelayed(rfhSize, 3000);
			}
		};

		Thread tMain = new Thread(new Runnable() {
			public void run() {

				// Starts the speed curve 200 ms later on the UI thread, without waiting for the
				// refresh below.
				handlerMain.postDelayed(rfhCurve, 200);

				// The first refresh runs here off the UI thread; DATA_IS_UPDATE is stored so later
				// launches skip it and show the shorter loading message.
				if (!hasUpdate) {
					DbImpl.refresh(FmActivity.this.getApplicationContext(), db);
					editor.putBoolean(Constant.DATA_IS_UPDATE, true);
					editor.commit();
					Intent iService = new Intent(FmActivity.this,
							MainService.class);
					iService.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					iService.setAction(ACTION);
					iService.putExtra(ISREFRESH, true);
					startService(iService);
				}
				// Sent last, after any refresh and service start, so the loading dialog stays up
				// until the data is ready.
				handlerMain.sendEmptyMessage(0);
			}
		});
		tMain.start();

		regReceive();

	}

	@Override
	protected void onResume() {
		handlerMain.postDelayed(this.rfhSize, 200);
		// Read here on every resume, so a plan size changed on another screen takes effect when
		// this screen returns.
		sMlSize = shared.getInt(Constant.S_ML, 30);

		// When data is already current, every resume asks MainService to refresh; on a first
		// launch tMain sends this request instead.
		if (hasUpdate) {
			Intent iService = new Intent(FmActivity.this, MainService.class);
			iService.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			iService.setAction(ACTION);
			iService.putExtra(ISREFRESH, true);
			startService(iService);
		}

		fmOc.setChecked(shared.getBoolean(Constant.FM_OC, true));

		g23Oc.setChecked(shared.getBoolean(Constant.G23_OC, true));

		NetworkInfo wifiNetInfo = manager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Shows whether Wi-Fi is available, not a stored preference; the receiver keeps it current
		// while the screen is open.
		wifiOc.setChecked(wifiNetInfo.isAvailable());

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Only rfhCurve is removed here; rfhSize was already removed in onPause.
		handlerMain.removeCallbacks(this.rfhCurve);

		db.close();
		unRegReceive();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Tells MainService to stop refreshing while the screen is in the background; onResume or
		// tMain sends true again.
		Intent iService = new Intent(FmActivity.this, MainService.class);
		iService.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		iService.setAction(ACTION);
		iService.putExtra(ISREFRESH, false);
		startService(iService);

		handlerMain.removeCallbacks(this.rfhSize);
		super.onPause();
	}

	/**
	 * Called once from onCreate; its receiver is unregistered in onDestroy.
	 */
	private void regReceive() {
		receiver = new WifiSatatChangeRecived();
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(receiver, filter);
	}

	private void unRegReceive() {
		unregisterReceiver(receiver);
	}

	/**
	 * Receives connectivity changes while the activity exists and keeps the Wi-Fi box in step with
	 * the actual Wi-Fi state, then passes the broadcast on to BootBroadcast.
	 */
	private class WifiSatatChangeRecived extends BootBroadcast {

		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo wifiNetInfo = manager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			wifiOc.setChecked(wifiNetInfo.isAvailable());

			super.onReceive(context, intent);
		}

	}
}
