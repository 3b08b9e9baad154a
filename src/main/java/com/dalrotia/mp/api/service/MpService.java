package com.dalrotia.mp.api.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.dalrotia.mp.api.util.CommonsFunction;
import com.dalrotia.mp.util.LogUtil;
import com.dalrotia.mp.api.util.MpUtil;
import com.dalrotia.mp.api.view.MpMessage;
import com.dalrotia.mp.http.UploadApache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs a background loop that compares the time of day with one of three random daily slots and
 * posts a report when they match.
 */
public class MpService extends Service implements Runnable {
	private static final String TAG = MpService.class.getSimpleName();
	
	public static String packageName = ""; // 包名  
	public static String url = ""; // url  
	/**
	 * All times are parsed with this one pattern, so every Date falls on the same day and equals
	 * compares only the time of day. For example, "0:0:0" and "9:5:7" parse as 00:00:00 and
	 * 09:05:07.
	 */
	SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");// 设置日期格式     
	Date current = null;
	Date slot = null;
	Date midnight = null;
	/** The time of day at the previous check, so a slot or midnight skipped by a late tick still counts. */
	Date last = null;
	boolean reported = false;
	int slotIndex = 0;
	int failures = 0;
	/**
	 * Holds three report slots per day from CommonsFunction.getRandomTime, and each must parse
	 * with HH:mm:ss.
	 */
	String[] times = new String[3];
	Thread worker;
	
	@Override
	public IBinder onBind(Intent intent) {
		if(MpService.class.getName().equals(intent.getAction())){
			
		}
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
        Bundle bundle = intent != null ? intent.getExtras() : null;
        // packageName and url are static, so all instances share the last values received. url is
        // the base of the daily report and packageName is sent as userid. A restart without extras
        // keeps them.
        if (bundle != null) {
        packageName = bundle.getString("packageName");
        url = bundle.getString("url");
        }
	}

	@Override
	public void onCreate() {
		super.onCreate();
        try {
        	// 计算当天的三个随机上报时间点
        	 for (int i = 0; i < 3; i++) {
 				times[i] = CommonsFunction.getRandomTime();// 获取每天上报的时间					
 			}
        	 // In time order, so a retry slot always comes after the failed one.
        	 Arrays.sort(times);
        	  // 重置时间00:00:00
        	  midnight = df.parse("0:0:0");// 存放的是00：00：00
		} catch (ParseException e) {
			e.printStackTrace();
		}
        
        worker = new Thread(this);
        worker.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		worker.interrupt();
		Intent localIntent = new Intent(getApplicationContext(),MpService.class);
		// Starting the service again from onDestroy brings it back after it is destroyed.
		startService(localIntent);
		LogUtil.d(TAG, "Service destroying");
	}

	@Override
	public void run() {
		// Polls about once per second because equalsTime matches only on an exact second. When the
		// slot equals midnight it waits 20 s instead.
		while (true) {
			 
				try {
					// 随机上报时间相等
					if (current != null && slot != null && current.equals(slot)) {
						//00:00:00
						if (current != null && midnight != null && current.equals(midnight)) {
							Thread.sleep(20000);
						} else {
							Thread.sleep(1000);//睡1 S
						}
					}else{
						Thread.sleep(1000);//睡1 S
					}
				} catch (InterruptedException ie) {
					ie.printStackTrace();
					System.out.println(ie);
					// Interrupted by onDestroy: this instance's loop ends.
					return;
				}
			 
			equalsTime();
		}

	}

	public void equalsTime() {

		Date now = new Date();
		int h = now.getHours();
		int m = now.getMinutes();
		int s = now.getSeconds();
		String time = h+":"+m+":"+s;
		try {
			last = current;
			// 系统当前时间的DATE
			current = df.parse(time);// 存放的是系统当前的时间，但格式变为09:31:57
			// After a "2000" response, reported stays true and slot keeps its value until the
			// midnight reset.
			if(!reported){
				slot = df.parse(times[slotIndex]);// 存放的是08:30：00
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 在当前时间等于上报时间做上报操作, or the slot fell between the previous check and this one
		if (current.equals(slot) || (last != null && slot != null && last.before(slot) && current.after(slot))) {
			String res = checkAppUninstall(url+MpUtil.mpSendEveryDay+"&userid="+packageName);
			if(MpMessage.SUCCESS.equals(res)){
				reported = true;
			}else{
				slotIndex = ++failures;
				if(slotIndex == 4){
					slotIndex = 3;
				}
			}
		}
		// At 00:00:00, or on the first check after it, new random slots are drawn and the slot
		// state resets for the new day.
		if (current.equals(midnight) || (last != null && current.before(last))) {
			for (int i = 0; i < 3; i++) {
				times[i] = CommonsFunction.getRandomTime();// 获取每天上报的时间					
			}
			Arrays.sort(times);
			reported = false;
			failures = 0;
			slotIndex = 0;
		}

	}
	

	public String checkAppUninstall(String url) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("flag", "1");
		UploadApache apache = new UploadApache(120000, 120000);
		String ret = "";
		try {
			ret = apache.post(url, params);
		} catch (Exception e) {
			e.printStackTrace();
			ret = "2002";
		}
		// Exceptions and null responses both become "2002", so only "2000" counts as success to
		// equalsTime.
		return (ret != null ? ret : "2002");
	}

}
