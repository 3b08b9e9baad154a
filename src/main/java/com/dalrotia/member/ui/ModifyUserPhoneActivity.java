/*
 * Lets a member change the stored phone number. onCreate prefills the field from UserPreference.
 * The click listener validates the input with Util.checkMobile, shows a progress dialog that
 * cannot be cancelled, and starts a worker thread. The worker sends the trimmed number and the
 * getPhoneMd5Imei value to MpApi.changePhoneNumber. Only on a matching success token does it save
 * the number back to UserPreference. The handler then dismisses the dialog and shows a success or
 * error dialog, and either dialog finishes the activity on OK.
 */
package com.dalrotia.member.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalrotia.member.data.UserPreference;
import com.dalrotia.member.util.ActivityUtil;
import com.dalrotia.member.util.Util;
import com.dalrotia.mp.MpApi;
import com.dalrotia.netfilter.R;

public class ModifyUserPhoneActivity extends Activity implements Runnable {
	private EditText mUserPhoneEditText;

	private Button mUserPhoneButton;

	private ProgressDialog mProgressDialog;

	private final View.OnClickListener mUserPhoneListener = new View.OnClickListener() {
		public void onClick(View v) {

			// 检查手机号码是否符合要求
			if (ActivityUtil.isEmpty(mUserPhoneEditText)) {
				ActivityUtil.alert(ModifyUserPhoneActivity.this, getResources()
						.getString(R.string.member_phone_number_is_null));
			} else {
				final String inputPhoneNumber = mUserPhoneEditText.getText()
						.toString().trim();
				// 检测手机号码格式
				if (!Util.checkMobile(inputPhoneNumber)) {
					ActivityUtil.alert(ModifyUserPhoneActivity.this, getResources()
							.getString(R.string.member_phone_number_format_error));
				} else {
					// Not cancelable, so the dialog stays until the handler receives the worker's
					// message.
					mProgressDialog = ProgressDialog.show(ModifyUserPhoneActivity.this, getResources()
							.getString(R.string.member_waiting), getResources()
							.getString(R.string.member_send_data), true, false);	
					Thread thread = new Thread(ModifyUserPhoneActivity.this);
					thread.start();
				}
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.modify_user_phone);
		mUserPhoneEditText = (EditText) findViewById(R.id.NewPhoneEditText);
		String phone = UserPreference.getPhoneNumber(this);
		// The field is only filled when a number is stored, so a first visit shows the layout's
		// own empty field.
		if (!phone.equals("")) {
			mUserPhoneEditText.setText(phone);
		}
		mUserPhoneButton = (Button) findViewById(R.id.NewPhoneButton);
		mUserPhoneButton.setOnClickListener(mUserPhoneListener);
	}

	private Handler handler = new Handler() { // 创建Handler对象
		@Override
		public void handleMessage(Message msg) {
			// Clearing the reference after dismissing means a second message cannot dismiss the
			// dialog again.
			if (mProgressDialog != null)
			{
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			switch (msg.what) {
			case 0: // 其他错误
						new AlertDialog.Builder(ModifyUserPhoneActivity.this)
								.setMessage(
										getResources()
												.getString(
														R.string.member_modify_phone_error))
								.setPositiveButton(
										getResources()
												.getString(
														R.string.member_dialog_button_ok),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												ModifyUserPhoneActivity.this.finish();
											}
										}).show();
				break;
			case 1:
						new AlertDialog.Builder(ModifyUserPhoneActivity.this)
								.setIcon(R.drawable.main_operation)
								.setTitle(getResources().getString(R.string.member_modifyphone))
								.setMessage(					
										getResources()
												.getString(
														R.string.member_modify_user_phone_success))
								.setPositiveButton(R.string.member_dialog_button_ok,							             
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												ModifyUserPhoneActivity.this.finish();											
											}
										}).show();								
				break;
			}
		}

	};

	public void run() {
		try {
			MpApi mp = MpApi.getAPI();
			String md5Imei = mp.getPhoneMd5Imei(this);	
			// The number is read from the field again here, so it is whatever the field holds when
			// the worker runs.
			String phoneNumber = mUserPhoneEditText.getText().toString().trim();
			String token = mp.changePhoneNumber(phoneNumber, md5Imei);
			if (token.equals(MpApi.SUCCESS_CHANGE_PHONE_NUMBER)) {
				// Saving before posting success means the next onCreate prefills the new number;
				// on failure the old stored value stays.
				UserPreference.setPhoneNumber(this, phoneNumber);
				handler.sendEmptyMessage(1);
			} else {
				handler.sendEmptyMessage(0);
			}
		} catch (Exception e) {
			// Any exception, including a null token failing on equals, is reported the same way as
			// a rejected change.
			handler.sendEmptyMessage(0);
		}

	}
}
