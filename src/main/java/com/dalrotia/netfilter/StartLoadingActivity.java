/*
 * Launch screen that reads an agreement flag on a background thread and then posts message 2 to a
 * main-thread Handler. If the flag is set, message 1 follows, which opens MainActivity and
 * finishes this screen. If not, FirstStartActivity is started for a result, and onActivityResult
 * reads the flag again to decide whether to continue or close.
 */
package com.dalrotia.netfilter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * 欢迎界面
 *
 */
public class StartLoadingActivity extends Activity{
	
	public static  String AGREE_SETTING = "agree_setting";
	
	private SharedPreferences shared;
	private Handler handler;
	private boolean isAgreeListener = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Mode 0 is MODE_PRIVATE.
		shared = getSharedPreferences(AGREE_SETTING, 0);
		handler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				
				if(msg.what == 1) {
					Intent it = new Intent();
					it.setClass(StartLoadingActivity.this, MainActivity.class);
					it.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(it);
					finish();
				}else if(msg.what == 2){
					if(isAgreeListener) {
						// Reuses the message 1 path, so there is one place that opens
						// MainActivity.
						handler.sendEmptyMessage(1);
					}else {
						Intent it = new Intent();
						it.setClass(getApplicationContext(), FirstStartActivity.class);
						startActivityForResult(it, 11);
					}
				}
				
				super.handleMessage(msg);
			}
		};
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				// The field is written before message 2 is sent, so the handler reads the value
				// after this write.
				isAgreeListener = shared.getBoolean("isAggressListener", false);
				handler.sendEmptyMessage(2);
				
			}
		});
		t.start();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reads the flag fresh into a local that hides the field, because FirstStartActivity may
		// have just saved it. The request code is not checked, and if the flag is still unset, the
		// app closes.
		boolean isAgreeListener = shared.getBoolean("isAggressListener", false);
		if(isAgreeListener) {
			handler.sendEmptyMessage(1);
		}else {
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
