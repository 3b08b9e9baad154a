package com.dalrotia.netfilter;

import android.content.Intent;

/** The floating window's "open" button: opens the main screen on its ranking tab and finishes. */
public class TempRcActivity extends TempActivity {

	@Override
	protected Intent mainIntent() {
		return super.mainIntent().putExtra("idString", 1);
	}
}
