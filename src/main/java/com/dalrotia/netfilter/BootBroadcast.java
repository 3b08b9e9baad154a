package com.dalrotia.netfilter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Starts MainService when it is received (at boot, and on FmActivity's connectivity changes). */
public class BootBroadcast extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, MainService.class));
	}
}
