/*
 * Opens a WebView screen for a given URL and title: go packs both into the URL and TITLE extras
 * and starts this activity. onCreate reads them back, sets the window title and loads the URL, and
 * the return button finishes the activity.
 */
package com.dalrotia.netfilter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class HelpWebViewActivity extends Activity {

	private WebView mWebView;
	private Button mReturnBtn;
	public static final String URL = "URL";
	public static final String TITLE = "TITLE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.help_webview);
		String url = getIntent().getStringExtra(URL);

		mWebView = (WebView) findViewById(R.id.help_webview);
		mReturnBtn = (Button)findViewById(R.id.returnBtn);
		mReturnBtn.setOnClickListener(mReturnListener);

		setTitle(getIntent().getStringExtra(TITLE));
		
		mWebView.loadUrl(url);

	}
	
	private final View.OnClickListener mReturnListener = new View.OnClickListener() {
		public void onClick(View view) {
			finish();
		}
	};

	/**
	 * Callers can use this instead of building the Intent, so the extra keys stay matched with the
	 * ones onCreate reads.
	 */
	public static void go(Context context, String url,
			String title) {
		Intent i = new Intent(context, HelpWebViewActivity.class);
		i.putExtra(URL, url);
		i.putExtra(TITLE, title);
		context.startActivity(i);

	}

}
