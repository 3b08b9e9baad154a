/*
 * Third registration step: collects a phone number. Validation only runs when Config.isAntiLost()
 * returns true. In that case the number must be non-empty and pass Util.checkMobile. In every
 * other case whatever the field holds, including nothing, is forwarded. The next listener stores
 * the trimmed number in mPhoneNumber and opens step 4. The previous listener reopens step 2 with
 * the carried fields, which refills the password there.
 */
package com.dalrotia.member.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dalrotia.member.Config;
import com.dalrotia.member.util.ActivityUtil;
import com.dalrotia.member.util.Util;
import com.dalrotia.netfilter.R;

public class RegActivity_Step_3 extends RegActivity {

	/**
	 * Only set inside the validation branch; the value actually forwarded is mPhoneNumber.
	 */
	private String mInputPhoneNumber = null; // 手机号码

	private EditText mPhoneNumberEditText; // 手机号码

	private Button mUpRegisterButton; // 上一步按钮  

	private Button mNextRegisterButton; // 下一步按钮

	private void setInitValue() {
		if (mPhoneNumber != null)
			mPhoneNumberEditText.setText(mPhoneNumber);
	}

	// 注册上一步按钮监听事件
	private final View.OnClickListener mUpRegisterListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Going back forwards mPhoneNumber as it was received, so a number typed here but not
			// yet confirmed with next is lost.
			Intent intent = new Intent(RegActivity_Step_3.this,
					RegActivity_Step_2.class);
			setIntentData(intent);
			startActivity(intent);
			RegActivity_Step_3.this.finish();
		}
	};

	// 注册下一步按钮监听事件
	private final View.OnClickListener mNextRegisterListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (Config.isAntiLost()) {
				if (ActivityUtil.isEmpty(mPhoneNumberEditText)) {
					ActivityUtil.alert(RegActivity_Step_3.this, getResources()
							.getString(R.string.member_phone_number_is_null));
					// Each failed check returns early so the step-4 navigation below is skipped.
					return;
				} else {
					mInputPhoneNumber = mPhoneNumberEditText.getText()
							.toString().trim();
					if (!Util.checkMobile(mInputPhoneNumber)) {
						ActivityUtil.alert(RegActivity_Step_3.this, getResources()
								.getString(R.string.member_phone_number_format_error));
						return;
					}
				}
			}
			// Read again from the field so the number is stored whether or not validation ran.
			mPhoneNumber = mPhoneNumberEditText.getText().toString().trim();
			Intent intent = new Intent();
			setIntentData(intent);
			intent.setClass(RegActivity_Step_3.this,
					RegActivity_Step_4.class);
			startActivity(intent);
			RegActivity_Step_3.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_step_3);

		mUpRegisterButton = (Button) findViewById(R.id.UpRegisterButton);
		mUpRegisterButton.setOnClickListener(mUpRegisterListener);

		mNextRegisterButton = (Button) findViewById(R.id.NextRegisterButton);
		mNextRegisterButton.setOnClickListener(mNextRegisterListener);

		mPhoneNumberEditText = (EditText) findViewById(R.id.PhoneNumberEditText);

		// Runs after the field lookup so setInitValue can refill the number carried back from step
		// 4.
		getIntentData();
		setInitValue();
	}
}
