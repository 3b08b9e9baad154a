/*
 * Runs the final data-entry step of the registration wizard. It takes an optional email, submits
 * the account held in RegActivity's fields to MpApi on a worker thread, and routes the result back
 * through handler. An empty email is accepted and sent as ""; a non-empty one must pass
 * Util.isEmail. After a failed first attempt a retry dialog is offered; confirming it sets
 * retryFlag and resubmits through userRegisterRetry instead of userRegister. On success the data
 * is stored locally and the wizard moves to RegActivity_Step_5 with the same intent data.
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

import com.dalrotia.member.data.UserPreference;
import com.dalrotia.member.util.ActivityUtil;
import com.dalrotia.member.util.Util;
import com.dalrotia.mp.MpApi;
import com.dalrotia.netfilter.R;

public class RegActivity_Step_4 extends RegActivity implements Runnable {

	private final String TAG = "RegActivity_Step_4";
	private Button mUpRegisterButton;
	private Button mNextRegisterButton;
	private EditText mEmailEditText;
	private ProgressDialog mProgressDialog;

	/**
	 * Codes passed from run() to handler; SUCCESS_USER_REGISTER is sent both for a successful
	 * first attempt and for a successful retry.
	 */
	public static final int ERROR_NETWORK = -1;
	public static final int ERROR_USER_REGISTER = -2;
	public static final int ERROR_UNKNOWN = -3;
	public static final int ERROR_USER_REGISTER_RETRY = -4;

	public static final int SUCCESS_USER_REGISTER = 1;

	// 0 for the first registration attempt, 1 once the user chose to retry
	private int retryFlag = 0;

	private void setInitValue() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_step_4);

		mUpRegisterButton = (Button) findViewById(R.id.UpRegisterButton);
		mUpRegisterButton.setOnClickListener(mUpRegisterListener);

		mNextRegisterButton = (Button) findViewById(R.id.NextRegisterButton);
		mNextRegisterButton.setOnClickListener(mNextRegisterListener);

		mEmailEditText = (EditText) findViewById(R.id.EmailEditText);

		// getIntentData runs before any submit, so the inherited user fields are filled in from
		// the previous step.
		getIntentData();
		setInitValue();
	}

	private final View.OnClickListener mUpRegisterListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Going back opens step 3 with the current data copied into the intent, and this step
			// finishes so it is not left on the back stack.
			Intent intent = new Intent(RegActivity_Step_4.this,
					RegActivity_Step_3.class);
			setIntentData(intent);
			startActivity(intent);
			showIntentData();
			RegActivity_Step_4.this.finish();
		}
	};

	private final View.OnClickListener mNextRegisterListener = new View.OnClickListener() {

		public void onClick(View v) {

			String email = mEmailEditText.getText().toString().trim();
			Log.d(TAG, "eamil is " + email);

			// A blank input is allowed: it sets mEmail to "" and submits. The Util.isEmail branch
			// submits the typed address. Anything else only shows a format alert and leaves mEmail
			// untouched.
			if (email == null || email.equals("")) {
				mEmail = "";

				mProgressDialog = ProgressDialog.show(RegActivity_Step_4.this,
						getResources().getString(R.string.member_waiting),
						getResources()
								.getString(R.string.member_send_data), true,
						false);

				Thread mThread = new Thread(RegActivity_Step_4.this);
				mThread.start();
			} else if (Util.isEmail(email)) {
				mEmail = mEmailEditText.getText().toString().trim();
				mProgressDialog = ProgressDialog.show(RegActivity_Step_4.this,
						getResources().getString(R.string.member_waiting),
						getResources()
								.getString(R.string.member_send_data), true,
						false);

				Thread mThread = new Thread(RegActivity_Step_4.this);
				mThread.start();

			} else {
				ActivityUtil.alert(RegActivity_Step_4.this, getResources()
						.getString(R.string.member_email_format_error));
			}
		}
	};

	@Override
	public void run() {

		try {

			MpApi mp = MpApi.getAPI();
			String md5Imei = mp.getPhoneMd5Imei(getApplicationContext());

			showIntentData();

			if (mEmail == null) {
				mEmail = "";
			}
			if (mPhoneNumber == null) {
				mPhoneNumber = "";
			}
			if (retryFlag == 0) {
				MpApi.RegisterResponse response = mp.userRegister(mUserName,
						mPassword, mPhoneNumber, mEmail, md5Imei);
				if (response != null) {

					Log.d(TAG, "response error:" + response.error);
					if (response.error.equals(MpApi.ERROR_USER_REGISTER)) {
						handler.sendEmptyMessage(ERROR_USER_REGISTER);

					} else if (response.error
							.equals(MpApi.SUCCESS_USER_REGISTER)) {
						mYpId = response.ypId;
						handler.sendEmptyMessage(SUCCESS_USER_REGISTER);

					} else {
						handler.sendEmptyMessage(ERROR_UNKNOWN);
					}

				} else {
					handler.sendEmptyMessage(ERROR_NETWORK);
				}
			} else {

				String response = mp.userRegisterRetry(mUserName, mPassword,
						mPhoneNumber, mEmail, md5Imei);
				if (response != null) {
					if (response.equals(MpApi.ERROR_REGISTER_RETRY_FAILED)) {
						handler.sendEmptyMessage(ERROR_USER_REGISTER_RETRY);
					} else if (response
							.equals(MpApi.SUCCESS_REGISTER_RETRY)) {
						handler.sendEmptyMessage(SUCCESS_USER_REGISTER);
					} else {
						handler.sendEmptyMessage(ERROR_UNKNOWN);
					}

				} else {
					handler.sendEmptyMessage(ERROR_NETWORK);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(ERROR_NETWORK);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Set to null after dismissal so the next submission creates a fresh dialog.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}

			switch (msg.what) {
			case SUCCESS_USER_REGISTER:
			 {
				Intent intent = new Intent(RegActivity_Step_4.this,
						RegActivity_Step_5.class);
				// The data goes into the intent and into preferences before step 5 starts and this
				// step finishes.
				setIntentData(intent);
				storeLocalData();
				RegActivity_Step_4.this.startActivity(intent);
				RegActivity_Step_4.this.finish();
			}
				break;
			case ERROR_NETWORK:
				showDialog(getResources().getString(
						R.string.member_network_error));
				break;
			// Only the first-attempt register error offers a retry; a failed retry shows a plain
			// dialog instead.
			case ERROR_USER_REGISTER:
				showRetryDialog(getResources().getString(
						R.string.member_register_error));
				break;
			case ERROR_UNKNOWN:
				showDialog(getResources().getString(
						R.string.member_register_unknown_error));
				break;
			case ERROR_USER_REGISTER_RETRY:
				showDialog(getResources().getString(
						R.string.member_register_error_retry));
				break;
			default:
				showDialog(getResources().getString(
						R.string.member_register_network_error));
				break;
			}
		}
	};

	/**
	 * Saves the new account to UserPreference with an integral of "0". A null email or phone is
	 * stored as "", but unlike the login screen, the literal text "null" is kept as it is.
	 */
	public void storeLocalData() {
		showIntentData();
		UserPreference.setUsername(this, mUserName);
		UserPreference.setUserIntegral(this, "0");

		if (mEmail == null) {
			UserPreference.setEmail(this, "");
		} else {
			UserPreference.setEmail(this, mEmail);
		}

		if (this.mPhoneNumber == null) {

			UserPreference.setPhoneNumber(this, "");
		} else {
			UserPreference.setPhoneNumber(this, mPhoneNumber);
		}

	}

	public void showDialog(String msg) {

		new AlertDialog.Builder(this)
				.setMessage(msg)

				.setPositiveButton(
						getResources().getString(R.string.member_dialog_button_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();

	}

	/**
	 * Confirming sets retryFlag to 1 and starts a new worker. The flag is never reset in this
	 * class, so every later submit from this screen also goes through userRegisterRetry. Cancel
	 * only closes the dialog.
	 */
	public void showRetryDialog(String msg) {

		AlertDialog.Builder al = new AlertDialog.Builder(this);
		al.setMessage(msg);
		al.setPositiveButton(
				getResources().getString(R.string.member_dialog_button_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						retryFlag = 1;
						mProgressDialog = ProgressDialog.show(
								RegActivity_Step_4.this,
								getResources().getString(
										R.string.member_waiting),
								getResources().getString(
										R.string.member_send_data), true, false);
						Thread mThread = new Thread(RegActivity_Step_4.this);
						mThread.start();
					}
				});
		al.setNegativeButton(
				getResources().getString(R.string.member_dialog_button_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		al.show();

	}

}
