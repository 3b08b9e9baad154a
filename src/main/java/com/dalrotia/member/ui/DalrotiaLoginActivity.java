/*
 * Runs the member login screen. If Config reports a logged-in state, it forwards straight to
 * LoginedMainActivity; otherwise it wires the buttons and pre-fills the saved username. Pressing
 * login shows a non-cancelable progress dialog and starts a worker thread on this activity's
 * run(), which calls MpApi.userLogin and reports back only through handler messages. The handler
 * runs on the main thread: it dismisses the dialog, then either saves the returned account fields
 * through saveUserMessage and moves on, or shows an error dialog. The worker writes the response
 * fields before it sends the message, so the handler reads them after they are set.
 */
package com.dalrotia.member.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalrotia.member.Config;
import com.dalrotia.member.data.UserPreference;
import com.dalrotia.member.util.ActivityUtil;
import com.dalrotia.member.util.Commons;
import com.dalrotia.member.util.Util;
import com.dalrotia.mp.MpApi;
import com.dalrotia.netfilter.R;

public class DalrotiaLoginActivity extends Activity implements Runnable {

	
	private final String TAG = "DalrotiaLoginActivity";
	private Button mReturnButton;
	private Button mLoginButton;
	private Button mLostPasswordButton;
	private Button mNewUserNameButton;
	private EditText mUserNameEditText;
	private EditText mPasswordEditText;

	/**
	 * Message codes sent from run() to handler; the negative values are failures and
	 * SUCCESS_USER_LOGIN is the only success.
	 */
	public static final int ERROR_NETWORK = -1;
	public static final int ERROR_LOGIN_FAILED = -2;

	public static final int SUCCESS_USER_LOGIN = 1;

	private ProgressDialog mProgressDialog;
	/**
	 * The trimmed inputs are captured on the main thread before the worker starts, so run() reads
	 * these strings and never touches the EditTexts off the UI thread.
	 */
	private String mInputUserName = "";
	private String mInputPassword = "";
	private String mEmail = null;
	/**
	 * These are filled only on a successful login response and are read by saveUserMessage.
	 */
	private String mUserIntegral = null;
	private String mSessionid = null;
	private String mUserName = null;
	private String mPhoneNumber = null;

	/**
	 * Reads the stored username from the context returned by Util.getFriendContext, or from this
	 * activity's own preferences when that is null; a null or empty name leaves the field
	 * unchanged.
	 */
	private void setInitValue() {
		Context dalrotiaContext = Util.getFriendContext(this);
		String username;

		if (dalrotiaContext != null) {
			username = UserPreference.getUsername(dalrotiaContext);
		} else {
			username = UserPreference.getUsername(this);
		}

		if (username != null && !username.equals("")) {
			mUserNameEditText.setText(username);
		}

	}

	@Override
	public void onResume() {
		setInitValue();
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		MpApi mp = MpApi.getAPI();
		mp.setUserInfoURL(Commons.userinfo_url);

		setContentView(R.layout.dalrotia_login);
		Log.d("ddddd", "config login " + Config.isLogined());
		// When already logged in, the form is never bound, and the activity finishes right after
		// launching the main screen.
		if (Config.isLogined()) {
			Intent it = new Intent();
			it.setClass(this, LoginedMainActivity.class);
			this.startActivity(it);
			this.finish();
		} else {

			mLostPasswordButton = (Button) findViewById(R.id.LostPasswordButton);
			mLostPasswordButton.setOnClickListener(mLostPasswordListener);

			mNewUserNameButton = (Button) findViewById(R.id.NewUserNameButton);
			mNewUserNameButton.setOnClickListener(mNewUserNameListener);

			mLoginButton = (Button) findViewById(R.id.SubmitLoginButton);
			mLoginButton.setOnClickListener(mLoginListener);

			mUserNameEditText = (EditText) findViewById(R.id.UserNameEditText);
			mPasswordEditText = (EditText) findViewById(R.id.PasswordEditText);

			mReturnButton = (Button) findViewById(R.id.backButton);
			mReturnButton.setOnClickListener(mReturnListener);
			setInitValue();
		}
	}

	private final View.OnClickListener mReturnListener = new View.OnClickListener() {

		public void onClick(View v) {
			Log.d(TAG, "mReturnListener  clicked");
			DalrotiaLoginActivity.this.finish();
		}
	};

	private final View.OnClickListener mLoginListener = new View.OnClickListener() {

		public void onClick(View v) {
			mInputUserName = mUserNameEditText.getText().toString().trim();
			mInputPassword = mPasswordEditText.getText().toString().trim();
			// The worker thread starts only when the fields pass ActivityUtil.isEmpty; otherwise
			// an alert is shown and no request is made.
			if (ActivityUtil.isEmpty(mUserNameEditText, mPasswordEditText)) {
				ActivityUtil.alert(DalrotiaLoginActivity.this, getResources()
						.getString(R.string.member_username_null));
			} else {

				// The dialog is indeterminate and not cancelable, so it stays until handler
				// dismisses it, which blocks repeat taps during the request.
				mProgressDialog = ProgressDialog.show(DalrotiaLoginActivity.this,
						getResources().getString(R.string.member_waiting),
						getResources().getString(R.string.member_user_logining),
						true, false);

				Thread thread = new Thread(DalrotiaLoginActivity.this);
				thread.start();
			}
		}
	};

	private final View.OnClickListener mLostPasswordListener = new View.OnClickListener() {

		public void onClick(View v) {
			Intent i = new Intent(DalrotiaLoginActivity.this,
					LostPasswordActivity.class);
			startActivity(i);
		}
	};

	private final View.OnClickListener mNewUserNameListener = new View.OnClickListener() {

		public void onClick(View v) {

			Intent i = new Intent(DalrotiaLoginActivity.this,
					RegActivity_Step_1.class);

			startActivity(i);
		}

	};

	@Override
	public void run() {
		try {
			MpApi mp = MpApi.getAPI();
			MpApi.LoginResponse response = mp.userLogin(mInputUserName, mInputPassword);
			if (response != null) {
				String error = response.error;
				if (error.equals(MpApi.ERROR_USER_LOGIN)) {
					handler.sendEmptyMessage(ERROR_LOGIN_FAILED);
				} else if (error.equals(MpApi.SUCCESS_USER_LOGIN)) {
					mEmail = response.email;
					Log.d(TAG,"email is" + mEmail);
					mSessionid = response.sessionId;
					// Saves the name the user typed, not a name taken from the response.
					mUserName = mInputUserName;
					mUserIntegral = response.userIntegral;
					mPhoneNumber = response.phoneNumber;
					handler.sendEmptyMessage(SUCCESS_USER_LOGIN);
				}else{
					handler.sendEmptyMessage(ERROR_NETWORK);
				}
			} else {
				handler.sendEmptyMessage(ERROR_NETWORK);
			}

		} catch (Exception e) {
			handler.sendEmptyMessage(ERROR_NETWORK);
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The dialog is dismissed before the switch, so every outcome, including unknown
			// codes, clears the waiting dialog.
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}

			switch (msg.what) {
			case SUCCESS_USER_LOGIN:
				Log.d(TAG, "saveUserMessage will called");
				// Preferences are written before the next screen starts and before Config is
				// marked as logged in.
				saveUserMessage(DalrotiaLoginActivity.this);
				Intent intent = new Intent(DalrotiaLoginActivity.this,
						LoginedMainActivity.class);
				startActivity(intent);
				Config.setLogined(true);
				DalrotiaLoginActivity.this.finish();
				break;
			case ERROR_LOGIN_FAILED:
				showDialog(getResources().getString(
						R.string.member_login_error));
				break;
			case ERROR_NETWORK:
				showDialog(getResources().getString(
						R.string.member_network_error));
				break;
			default:
				break;
			}
		}
	};

	public void showDialog(String msg) {
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton(
						getResources()
								.getString(R.string.member_dialog_button_ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}
	

	public void saveUserMessage(Context c) {

		UserPreference.setUsername(c, mUserName);
		UserPreference.setUserIntegral(c, mUserIntegral);
		UserPreference.setSessionId(c, mSessionid);
		Log.d(TAG,"mEmail is "+ mEmail);
		 if(mEmail == null){
			 Log.d(TAG,"save email " + mEmail);
			 UserPreference.setEmail(c,"");
		 }else if(mEmail.equals("null")) {
			 UserPreference.setEmail(c,"");
		 }else{
			 UserPreference.setEmail(c,mEmail);
		 }
		 
		 if(this.mPhoneNumber == null){	 
			 UserPreference.setPhoneNumber(c, "");
		 }else if(this.mPhoneNumber.equals("null")) {
			 UserPreference.setPhoneNumber(c, "");
		 }else{
			 UserPreference.setPhoneNumber(c, mPhoneNumber);
		 }
		 

	}

}
