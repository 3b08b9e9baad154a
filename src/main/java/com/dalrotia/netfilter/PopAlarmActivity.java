/*
 * Shows a non-cancelable single-choice dialog with the saved S_ROOPER option preselected (default
 * 2). On confirm it records a category value, then acts on the choice: 2 asks MainService for a
 * later reminder, 1 opens wireless settings, and any other choice just closes. Pausing the screen
 * ends the app process.
 */
package com.dalrotia.netfilter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import com.dalrotia.mp.api.database.DatabaseHelper;
import com.dalrotia.netfilter.config.Constant;

public class PopAlarmActivity extends Activity {
	public static final String ACTION = "com.dalrotia.netfilter.PopAlarmActivity";
	private SharedPreferences shared;
	/**
	 * Starts from preferences and follows item clicks; it isn't written back to preferences here.
	 */
	private int rooper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		shared = getSharedPreferences(Constant.SETTING_SP,
				Context.MODE_PRIVATE);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.nf_s_rooper);
		rooper = shared.getInt(Constant.S_ROOPER, 2);
		dialog.setSingleChoiceItems(R.array.nf_s_rooper_item, rooper,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						rooper = which;
					}
				});
		dialog.setPositiveButton(R.string.nf_btn_sure,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DatabaseHelper dh = new DatabaseHelper(
								PopAlarmActivity.this);
						dh.insertUserAppPopularityBycatagory(
								PopAlarmActivity.this, 44430 + rooper);
						dh.close();
						switch (rooper) {
						case 2:
							Intent iService = new Intent(
									PopAlarmActivity.this, MainService.class);
							// The ACTION set below makes MainService queue a one-shot reminder
							// that reopens this screen.
							iService.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							iService.setAction(PopAlarmActivity.ACTION);
							startService(iService);
							break;
						case 1:
							Intent it = new Intent(
									"android.settings.WIRELESS_SETTINGS");
							startActivity(it);
							break;
						}
						finish();
					}
				});
		dialog.show();
	}

	@Override
	protected void onPause() {
		// Runs on every pause, including the one after finish(), so every component in this
		// process is ended, not just this screen.
		android.os.Process.killProcess(android.os.Process.myPid());
		super.onPause();
	}
}
