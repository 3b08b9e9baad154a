/*
 * Base class for the registration steps. It carries the user name, email, phone number, password
 * and ypid from one step to the next as intent extras. Each step reads them with getIntentData in
 * onCreate and writes all five into the next intent with setIntentData, so values set on earlier
 * steps are passed forward and back.
 */
package com.dalrotia.member.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class RegActivity extends Activity {

	/**
	 * These stay null unless getIntentData finds extras; the step screens use null to mean there
	 * is nothing to prefill.
	 */
	public String mUserName = null;

	public String mEmail = null;

	public String mPhoneNumber = null;

	public String mPassword = null;

	public String mYpId = null;

	public void getIntentData() { // 取出数据
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// Without extras, as on a fresh start, the fields are left as they are rather than reset.
		if (bundle != null) { // 如果boundle不为空，取出里面的值
			Log.d("getIntentData", "bundle is not null");
			mUserName = bundle.getString("username");
			mPhoneNumber = bundle.getString("phonenumber");
			mEmail = bundle.getString("email");
			mPassword = bundle.getString("password");
			mYpId = bundle.getString("ypid");
		}
	}

	public void setIntentData(Intent intent) { // 储存Bundle数据
		// All five keys are written even when null, and the keys must match the ones read in
		// getIntentData.
		intent.putExtra("username", mUserName);
		intent.putExtra("phonenumber", mPhoneNumber);
		intent.putExtra("email", mEmail);
		intent.putExtra("password", mPassword);
		intent.putExtra("ypid", mYpId);
	}

	public void showIntentData() { // 显示传递过来的数据
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null) { // 如果boundle不为空，取出里面的值
			Log.d("getIntentData", "bundle is not null");
			String userName = bundle.getString("username");
			String phoneNumber = bundle.getString("phonenumber");
			String email = bundle.getString("email");
			String ypid = bundle.getString("ypid");

			// 密码不写入日志
			Log.d("showIntentData", "userName: " + userName + "phoneNumber: "
					+ phoneNumber + "eamil: " + email
					+ "ypid: " + ypid);
		}
	}
}
