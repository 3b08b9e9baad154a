/*
 * Switches Wi-Fi to the requested state through WifiManager and blocks the calling thread while
 * the radio moves between states.
 */
package com.dalrotia.netfilter;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * 打开、关闭WI-FI网络
 *
 */
public class SettingNetWork {
	
	/**
	 * 通过API直接打开关闭wifi
	 * @param b true,打开 false,关闭
	 */
	public static boolean openWifi(Context context, boolean b)
	{
		WifiManager mWiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    int wifiState = mWiFiManager.getWifiState();
	    // Polls every 500 ms until Wi-Fi leaves the enabling or disabling state, so the check
	    // below sees a settled state. Interruptions are ignored, and polling goes on.
	    while((wifiState == WifiManager.WIFI_STATE_DISABLING)||(wifiState == WifiManager.WIFI_STATE_ENABLING)) {
	    	try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
	    	wifiState = mWiFiManager.getWifiState();
	    }
	    // When the state already matches, the method returns true without calling setWifiEnabled.
	    // Otherwise it returns that call's result rather than the settled state.
	    if(b != mWiFiManager.isWifiEnabled()) {
	    	boolean operState = mWiFiManager.setWifiEnabled(b);
	    	wifiState = mWiFiManager.getWifiState();
	    	while((wifiState == WifiManager.WIFI_STATE_DISABLING)||(wifiState == WifiManager.WIFI_STATE_ENABLING)) {
	    		try {
	    			Thread.sleep(500);
	    		} catch (InterruptedException e) {
	    		}
	    		wifiState = mWiFiManager.getWifiState();
	    	}
	    	return operState;
	    }
	    return true;
	}
}
