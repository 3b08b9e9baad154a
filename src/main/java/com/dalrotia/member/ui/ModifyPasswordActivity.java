/*
 * Lets a member set a new password. The click listener checks the two entry fields on the UI
 * thread, shows a progress dialog that cannot be cancelled, and starts a worker thread that runs
 * run(). run() sends the trimmed password and the getPhoneMd5Imei value to
 * MpApi.changeRegisterPassword. The worker reports back only through handler, with what 1 for
 * success and 0 for anything else. The handler closes the progress dialog and shows a result
 * dialog whose OK button finishes the activity.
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

import com.dalrotia.member.util.ActivityUtil;
import com.dalrotia.mp.MpApi;
import com.dalrotia.netfilter.R;

public class ModifyPasswordActivity extends Activity implements Runnable{
	
	EditText newPasswordEditText;
	EditText newRePasswordEditText;
	
	Button submitPasswordButton;
	
	private ProgressDialog pd;
	
	View.OnClickListener submitPasswordListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.modify_user_password);		
		initWidget();
		// The listener is only built inside initWidget, so this call must come after it;
		// registering it earlier would pass null and the button would do nothing.
		submitPasswordButton.setOnClickListener(submitPasswordListener);
	}
	
	public void initWidget(){
		submitPasswordButton = (Button)findViewById(R.id.SubmitPasswordButton);
		
		newPasswordEditText = (EditText)findViewById(R.id.NewPasswordEditText);
		newRePasswordEditText = (EditText)findViewById(R.id.NewRePasswordEditText);

		submitPasswordListener = new View.OnClickListener() {
			
			public void onClick(View v) {
					// Checks run in a fixed order: empty, then match, then length. The first
					// failure shows an alert and nothing is sent.
					if (ActivityUtil.isEmpty(newPasswordEditText)) {
						 ActivityUtil.alert(ModifyPasswordActivity.this, getResources()
								.getString(R.string.member_password_null));
					} else {
						// The match compares the untrimmed text, while the length check below uses
						// trimmed text, so "secret" and "secret " count as different entries.
						if (!newPasswordEditText.getText().toString().equals(
								newRePasswordEditText.getText().toString())) { 
							ActivityUtil.alert(ModifyPasswordActivity.this, getResources()
									.getString(R.string.member_password_homology));
						} else {
							String inputPassword = newPasswordEditText.getText().toString().trim(); 
							// Example: "12345 " trims to "12345", which has length 5 and is
							// rejected; "123456" has length 6 and passes.
							if(inputPassword.length() < 6){
								ActivityUtil.alert(ModifyPasswordActivity.this, getResources()
										.getString(R.string.member_password_length_error));
							}else{
							// The last two arguments make the dialog indeterminate and not
							// cancelable, so it stays up until handleMessage dismisses it.
							pd = ProgressDialog.show(ModifyPasswordActivity.this, getResources()
									.getString(R.string.member_waiting), getResources()
									.getString(R.string.member_send_data), true, false);	
							Thread thread = new Thread(ModifyPasswordActivity.this);
							thread.start();
								}
							}						
					}				
			}
		};		
	}

	private Handler handler = new Handler() { // 创建Handler对象
		@Override
		public void handleMessage(Message msg) {
			// pd is assigned before the worker starts, so the dialog is open by the time a message
			// arrives.
			pd.dismiss();
			switch (msg.what) {
			case 0: // 修改失败
				new AlertDialog.Builder(ModifyPasswordActivity.this)
						.setMessage(getResources().getString(R.string.member_password_error))
						.setPositiveButton(getResources().getString(R.string.member_dialog_button_ok),
								new DialogInterface.OnClickListener() { // 如果点击确定按钮之后的操作
								public void onClick(
									 DialogInterface dialog,
										int which) {
									// Both outcomes end the screen once the user confirms; a
									// failed change does not return to the form for another try.
									ModifyPasswordActivity.this.finish();
								}
							}).show();
				break;
			case 1:
				new AlertDialog.Builder(ModifyPasswordActivity.this)
					.setIcon(R.drawable.main_operation)
					.setTitle(getResources().getString(R.string.member_modifypassword))
					.setMessage(
							getResources().getString(R.string.member_password_success))
					.setPositiveButton(R.string.member_dialog_button_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {								
									ModifyPasswordActivity.this.finish();					
								}
							}).show();
				break;
				}
		}
	};

	public void run() {
		try{
			MpApi mp = MpApi.getAPI() ;	
			String md5Imei = mp.getPhoneMd5Imei(this);	 
		    // The password is read from the field again here rather than handed over by the
		    // listener.
		    String password = newPasswordEditText.getText().toString().trim();
		    // A null token makes equals throw, and the catch below turns that into the same
		    // failure message as any other error.
		    String token = mp.changeRegisterPassword(password, md5Imei);
		    if(token.equals(MpApi.SUCCESS_CHANGE_REGISTER_PASSWORD))
		    	handler.sendEmptyMessage(1);
		    else
		    	handler.sendEmptyMessage(0);
		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		}	
		
	}

}
