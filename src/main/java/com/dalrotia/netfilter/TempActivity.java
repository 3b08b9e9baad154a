package com.dalrotia.netfilter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** The notification's target: opens the main screen and finishes. */
public class TempActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(mainIntent());
		finish();
	}

	/** The intent that opens the main screen. */
	protected Intent mainIntent() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return intent;
	}
}
