/*
 * Second registration step: picks a password. The next listener requires both fields to be
 * non-empty, each at least 6 characters after trimming, identical, and neither to make
 * Util.checkChinese return true. It then stores the password and opens step 3 with every carried
 * field. The previous button opens step 1 with the same fields, so the name entered there is
 * refilled.
 */
package com.dalrotia.member.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalrotia.member.util.ActivityUtil;
import com.dalrotia.member.util.Util;
import com.dalrotia.netfilter.R;

public class RegActivity_Step_2 extends RegActivity {

	private EditText mNewPasswordEditText; // 创建密码

	private EditText mNewRePasswordEditText; // 确认密码

	private Button mUpRegisterButton; // 上一步按钮  

	private Button mNextRegisterButton; // 下一步按钮

	private void setInitValue() {
		// Both fields get the carried password, so coming back from step 3 shows the pair already
		// matching.
		if (mPassword != null) {
			mNewPasswordEditText.setText(mPassword);
			mNewRePasswordEditText.setText(mPassword);
		}
	}

	// 注册上一步按钮监听事件
	private final View.OnClickListener mUpRegisterListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The back path forwards mPassword as it was received, not the text now in the fields,
			// so unsaved edits here are dropped.
			Intent intent = new Intent(RegActivity_Step_2.this,
					RegActivity_Step_1.class);
			setIntentData(intent);
			startActivity(intent);
			RegActivity_Step_2.this.finish();
		}
	};

	// 注册下一步按钮监听事件
	private final View.OnClickListener mNextRegisterListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The two fields are checked separately, so either being empty gives the same message.
			if (ActivityUtil.isEmpty(mNewPasswordEditText)) {
				ActivityUtil.alert(RegActivity_Step_2.this, getResources()
						.getString(R.string.member_password_null));
			} else {
				if (ActivityUtil.isEmpty(mNewRePasswordEditText)) {
					ActivityUtil.alert(RegActivity_Step_2.this, getResources()
							.getString(R.string.member_password_null));
				} else { 
					// 对密码长度进行检测
					String newPassword = mNewPasswordEditText.getText()
							.toString().trim();
					String rePassword = mNewRePasswordEditText.getText()
							.toString().trim();

					// Length is tested on each trimmed value before comparing; example: "abcdef"
					// and "abcdeg" both pass length 6, then fail the equality check.
					if (newPassword.length() < 6) {
						ActivityUtil.alert(RegActivity_Step_2.this, getResources()
								.getString(R.string.member_password_length_error));
					} else if(rePassword.length() < 6){
						ActivityUtil.alert(RegActivity_Step_2.this, getResources()
								.getString(R.string.member_password_length_error));
					}else if (!newPassword.equals(rePassword)) {
						ActivityUtil.alert(RegActivity_Step_2.this, getResources()
								.getString(R.string.member_password_homology));
					} else {
						// 两个密码都不能为中文
						if (!Util.checkChinese(newPassword)
								&& !Util.checkChinese(rePassword)) {

							Intent intent = new Intent();
							// The password saved is the trimmed text, so surrounding spaces are
							// not carried to later steps.
							mPassword = mNewPasswordEditText.getText()
									.toString().trim();
							setIntentData(intent);
							intent.setClass(RegActivity_Step_2.this,
									RegActivity_Step_3.class);
							startActivity(intent);
							RegActivity_Step_2.this.finish();
						} else {
							ActivityUtil.alert(RegActivity_Step_2.this, getResources()
									.getString(R.string.member_password_is_chinese));
						}
					}
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_step_2);

		mUpRegisterButton = (Button) findViewById(R.id.UpRegisterButton);
		mUpRegisterButton.setOnClickListener(mUpRegisterListener);

		mNextRegisterButton = (Button) findViewById(R.id.NextRegisterButton);
		mNextRegisterButton.setOnClickListener(mNextRegisterListener);

		mNewPasswordEditText = (EditText) findViewById(R.id.NewPasswordEditText);
		mNewRePasswordEditText = (EditText) findViewById(R.id.NewRePasswordEditText);
		// getIntentData must run after the field lookups so setInitValue can fill them from
		// mPassword.
		getIntentData();
		setInitValue();
	}
}
