/*
 * First registration step: picks a user name. The next listener rejects an empty name or one for
 * which Util.checkChinese returns true. It then shows a progress dialog and runs run() on a worker
 * thread, which asks MpApi.checkUserName about the trimmed name. On success the worker itself
 * stores the name, forwards all fields to step 2 and finishes. Otherwise it posts
 * ERROR_CHECK_USER, or ERROR_NETWORK on any exception, and the handler shows an alert while the
 * user stays on this step. onPause and onResume dismiss any open progress dialog.
 */
package com.dalrotia.member.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalrotia.member.util.ActivityUtil;
import com.dalrotia.member.util.Util;
import com.dalrotia.mp.MpApi;
import com.dalrotia.netfilter.R;

public class RegActivity_Step_1 extends RegActivity  implements Runnable{
	private static final String TAG = "RegActivity_Step_1";

	private EditText mNewUserNameEditText; // 用户名

	private ProgressDialog mProgressDialog;

	private Button mRegisterCancelButton; // 取消按钮

	private Button mRegisterNextButton; // 下一步按钮

	/**
	 * Set on each click, before validation, and read by the worker thread; it holds the trimmed
	 * text, not the raw field.
	 */
	private String mName = null; // 用户名

	/**
	 * Message codes for handler; they double as msg.what values and do not match any success
	 * value, because success never posts a message.
	 */
	public static final int ERROR_NETWORK = 1;

	public static final int ERROR_CHECK_USER = 2;

	// 取消注册按钮监听事件
	private final View.OnClickListener mRegisterCancelListener = new View.OnClickListener() {

		public void onClick(View v) {
			RegActivity_Step_1.this.finish();
		}
	};

	// 注册下一步按钮监听事件
	private final View.OnClickListener mRegisterNextListener = new View.OnClickListener() {
		public void onClick(View v) {
			mName = mNewUserNameEditText.getText().toString().trim();
			// The empty test is on the field itself, while mName already holds the trimmed copy
			// used below.
			if (ActivityUtil.isEmpty(mNewUserNameEditText)) {
				ActivityUtil.alert(RegActivity_Step_1.this, getResources()
						.getString(R.string.member_username_is_null));
			} else {
				// 检测是否中文
				if (Util.checkChinese(mName)) {
					ActivityUtil.alert(RegActivity_Step_1.this, getResources()
							.getString(R.string.member_username_is_chinese));
				} else { 
					// Not cancelable; it is closed by handleMessage after a failure, or by onPause
					// when the activity leaves the screen after success.
					mProgressDialog = ProgressDialog.show(RegActivity_Step_1.this, getResources()
							.getString(R.string.member_waiting), getResources()
							.getString(R.string.member_check_username), true, false);	
					Thread thread = new Thread(RegActivity_Step_1.this);
					thread.start();
					}
			}

		}
	};

	private void setInitValue() {
		// A name carried back from step 2 refills the field, so going back keeps what was entered.
		if (mUserName != null)
			mNewUserNameEditText.setText(mUserName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_step_1);

		mRegisterCancelButton = (Button) findViewById(R.id.RegisterCancelButton);
		mRegisterCancelButton.setOnClickListener(mRegisterCancelListener);

		mRegisterNextButton = (Button) findViewById(R.id.RegisterNextButton);
		mRegisterNextButton.setOnClickListener(mRegisterNextListener);

		mNewUserNameEditText = (EditText) findViewById(R.id.NewUserNameEditText);
		// getIntentData must run after the field lookup and before setInitValue, which reads
		// mUserName and writes to the field.
		getIntentData();
		setInitValue();

	}


	private Handler handler = new Handler() { // 创建Handler对象
		@Override
		public void handleMessage(Message msg) {	
			// Only failures reach the handler, so this dismiss covers the error paths; the success
			// path relies on onPause instead.
			mProgressDialog.dismiss();
			switch (msg.what) {
			case ERROR_NETWORK: // 网络错误
				new AlertDialog.Builder(RegActivity_Step_1.this)
						.setMessage(
								getResources().getString(
										R.string.member_network_error))
						.setPositiveButton(
								getResources().getString(
										R.string.member_dialog_button_ok),
								new DialogInterface.OnClickListener() { // 如果点击确定按钮之后的操作
									// The OK buttons do nothing beyond closing the alert, so the
									// user can edit the name and press next again.
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
				break;
			case ERROR_CHECK_USER:
				new AlertDialog.Builder(RegActivity_Step_1.this)
						.setMessage(
								getResources().getString(
										R.string.member_username_repeat))
						.setPositiveButton(
								getResources().getString(
										R.string.member_dialog_button_ok),
								new DialogInterface.OnClickListener() { // 如果点击确定按钮之后的操作
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
				break;
			}
		}
	};
	@Override
	protected void onPause() {

		super.onPause();
		// Moving to step 2 pauses this activity, and this is where the progress dialog opened for
		// the check is closed on that path.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// On return to the screen, any dialog still left open from an earlier check is closed
		// again.
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	public void run() {

		try {
			MpApi mp = MpApi.getAPI() ;		
			String username = mName.trim();
			String md5Imei = mp.getPhoneMd5Imei(this);
			String result = mp.checkUserName(username,md5Imei);
			Log.d(TAG, "result is dddd " + result);
			if (result.equals(MpApi.SUCCESS_CHECK_USERNAME)) {
				Intent intent = new Intent();
				// mUserName is only updated after the server accepts the name, so a rejected name
				// is never forwarded.
				mUserName = username;
				setIntentData(intent);
				intent.setClass(RegActivity_Step_1.this,
						RegActivity_Step_2.class);
				startActivity(intent);
				// Finishing here removes step 1 from the back stack; step 2 goes back by starting
				// a new step 1 with the carried data.
				RegActivity_Step_1.this.finish();
			} else {
				handler.sendEmptyMessage(ERROR_CHECK_USER);
			}

		} catch (Exception e) {
			handler.sendEmptyMessage(ERROR_NETWORK);
		}

	}
}
