/*
 * Shows the license page bundled in the app's assets in a WebView and records the user's choice.
 * Agree stores true and disagree stores false under "isAggressListener" in the
 * StartLoadingActivity.AGREE_SETTING preferences, and each then finishes. The back key override
 * keeps a single back press from reaching super.onKeyDown.
 */
package com.dalrotia.netfilter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class FirstStartActivity extends Activity {

	private Button mAgreeButton;
	private Button mDisagreeButton;
	private WebView mWebview; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.first_start);
		mWebview = (WebView)findViewById(R.id.license_webview);
		mWebview.loadUrl("file:///android_asset/html/license.html");
		mAgreeButton = (Button)findViewById(R.id.agree_button);
		mAgreeButton.setOnClickListener(mAgreeListener);
		mDisagreeButton = (Button)findViewById(R.id.disagree_button);
		mDisagreeButton.setOnClickListener(mDisagreeListener);
	}

	private final View.OnClickListener mAgreeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			SharedPreferences shared = FirstStartActivity.this.getSharedPreferences(StartLoadingActivity.AGREE_SETTING, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = shared.edit();
			// commit writes the choice synchronously, so it is stored before finish is called.
			editor.putBoolean("isAggressListener", true);
			editor.commit();
			FirstStartActivity.this.finish();
		}
	};

	private final View.OnClickListener mDisagreeListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			SharedPreferences shared = FirstStartActivity.this.getSharedPreferences(StartLoadingActivity.AGREE_SETTING, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = shared.edit();
			// Declining is stored as an explicit false instead of leaving the key unset.
			editor.putBoolean("isAggressListener", false);		
			editor.commit();
			FirstStartActivity.this.finish();			
		}
	};
	
	/**
	 * A first back press returns false without calling super, so the Activity's own back handling
	 * is not run from here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{	
		// 返回键
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0)
		{
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}	
}
