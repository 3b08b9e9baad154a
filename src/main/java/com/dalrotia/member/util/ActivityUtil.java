/*
 * Shows modal dialogs and checks input for the member screens. closeAllApp asks the user to
 * confirm; on OK it calls ActivityManager.restartPackage for the given package and then kills the
 * current process. The two alert overloads show a one-button message, and the resource-id form
 * resolves its string and hands off to the String form. isEmpty checks several text fields at
 * once. The methods share no state.
 */
package com.dalrotia.member.util;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.dalrotia.netfilter.R;

public class ActivityUtil {
	/**
	 * The dialog is not cancelable, so the back key cannot dismiss it and the user must press OK
	 * or Cancel.
	 */
	public static void closeAllApp(final Context context,final String packageName){
		new AlertDialog.Builder(context)
		.setIcon(R.drawable.main_operation)
		.setTitle(R.string.member_alert_dialog_title)
		.setMessage(context.getResources().getString(R.string.member_login_out))
		.setPositiveButton(R.string.member_dialog_button_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog,
							int which) {
						// 强制结束本程序
						ActivityManager am = (ActivityManager) context
								.getSystemService(Context.ACTIVITY_SERVICE);
						// The current process is killed only after restartPackage returns, so the
						// request reaches the system first.
						am.restartPackage(packageName);
						// restartPackage only ends background processes now: the app ends its own.
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}).setNegativeButton(R.string.member_dialog_button_cancel,new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// Nothing else happens on Cancel: an AlertDialog button click already
						// dismisses the dialog.
						return;
					}
				}).setCancelable(false).create().show();
	}
	
	/**
	 * getString throws Resources.NotFoundException for an unknown id, so no dialog is shown in
	 * that case.
	 */
	public static void alert(Context ctx, int strResId) {
		ActivityUtil.alert(ctx, ctx.getString(strResId));
	}
	
	/**
	 * A null listener on OK means the button only dismisses the dialog.
	 */
	public static void alert(Context ctx, String msg) {
		new AlertDialog.Builder(ctx)
		.setIcon(R.drawable.alert_dialog_icon)
		.setTitle(R.string.member_alert_dialog_title)
		.setMessage(msg)
		.setPositiveButton(R.string.member_dialog_button_ok, null)
		.create().show();
	}
	
	/* 判断输入框是否为空 */
	public static boolean isEmpty(EditText... editTextes) {
		// Returns true at the first field whose text is null or only whitespace; for example "  "
		// trims to "". With no arguments the loop never runs and the result is false. Elements
		// must be non-null.
		for (EditText et : editTextes) {
			if (et.getText() == null)
				return true;
			if (et.getText().toString().trim().equals(""))
				return true;
		}
		return false;
	}
}
