/*
 * Gathers device facts as strings: kernel and CPU text from /proc read through a cat command,
 * model and release from Build, phone number and IMEI from TelephonyManager, and storage and
 * memory sizes. getMobileHardwareState is the combining path: it slices the CPU text, then fills a
 * PhoneHardware from getSystemStorageInfo and getMemInfo, both of which turn byte counts into
 * display strings with Formatter. Every method is static and no state is kept between calls; read
 * failures are logged or printed and come back as null.
 */
package com.dalrotia.mp.phone;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;

import com.dalrotia.mp.util.CmdExecute;
import com.dalrotia.mp.util.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class PhoneInfo {
	
	private static final String	SYSTEM_BIN_DIR					= "/system/bin/";
	private static final String	COMMAND_CAT	= "/system/bin/cat";
	private static final String	PROC_CPUINFO	= "/proc/cpuinfo";
	private static final String	PROC_VERSION	= "/proc/version";
	private static final String	PROC_MEMINFO	= "/proc/meminfo";
	/**
	 * Unit multipliers for meminfo sizes: 1024, 1,048,576 and 1,073,741,824 bytes; the last is
	 * 2^30 and still fits in an int.
	 */
	private static int KB = 1024;
	private static int MB = KB*KB;
	private static int GB = MB*KB;
	public PhoneInfo() {

	}
	/**
	 * 获取手机OS
	 */
	public static String getMobileOS(){
		String linuxVersion=null;
		CmdExecute cmdexe = new CmdExecute();
		String retStr = null;
		try {
			// Runs cat on /proc/version through CmdExecute; an IOException is printed and leaves
			// retStr null, so the method then returns null.
			String[] args = {COMMAND_CAT, PROC_VERSION};
			retStr = cmdexe.run(args, SYSTEM_BIN_DIR);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if(retStr!=null){
			linuxVersion = retStr.trim();
		}
		return linuxVersion;
	}
	/**
	 * 获取手机号码
	 * @param context Context
	 */
	public static String getMobileNumber(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The number comes from TelephonyManager.getLine1Number and may be null.
		return tm.getLine1Number();
	}
	
	/**
	 * 获取手机硬件信息
	 * @param context Context
	 * @return 返回手机硬件信息
	 */
	public static PhoneHardware getMobileHardwareState(Context context){
		PhoneHardware mhs = new PhoneHardware();
		// Keeps only characters 12 to 16 of the trimmed /proc/cpuinfo text, a fixed five-character
		// slice of its first line, or null when that text cannot be read or is shorter.
		String cpuInfo = getCPUInfo();
		mhs.setMobileCpu(cpuInfo != null && cpuInfo.length() >= 17 ? cpuInfo.substring(12, 17) : null);
		mhs.setFirmwareVersion(Build.VERSION.RELEASE);
		// Storage figures describe the system root directory, not external storage; mi[0] is the
		// total size and mi[1] the space still available.
		String[] mi = getSystemStorageInfo(context) ;
		mhs.setMobileHardwareSize(mi[0]);
		mhs.setMobileHardwareSurplusSize(mi[1]);
		// mem[0] and mem[1] come from the MemTotal and MemFree lines of /proc/meminfo, mem[2] from
		// ActivityManager's available-memory figure.
		String[] mem = getMemInfo(context);
		mhs.setMobileMemory(mem[0]);
		mhs.setMobileFreeMemory(mem[1]);
		mhs.setMobileUsableMemory(mem[2]);
		return mhs;
	}
	private static String[] getSystemStorageInfo(Context context){
		return getStorageInfo(Environment.getRootDirectory(), context);
	}
	/**
	 * Returns {total, available} for the file system holding path, or null when path is null or
	 * StatFs fails, the failure being logged.
	 */
	private static String[] getStorageInfo(File path, Context context){
		if (null != path){
			try{
				StatFs stat = new StatFs(path.getAbsolutePath());
				long blockSize = stat.getBlockSize();
				// getBlockCount gives an int but blockSize is a long, so the product is computed
				// in long; for example 262144 blocks of 4096 bytes give 1,073,741,824 bytes before
				// formatting.
				return new String[] {Formatter.formatFileSize(context, stat.getBlockCount() * blockSize), Formatter.formatFileSize(context, stat.getAvailableBlocks() * blockSize)};
		    }catch (Exception e){
		    	LogUtil.e(PhoneInfo.class.getName(), "Cannot access path: " + path.getAbsolutePath() , e);
		    }
		}
	    return null;
	}
	/**
	 * Returns {total, free, available} as formatted sizes, or null when /proc/meminfo cannot be
	 * opened or read.
	 */
	private static String[] getMemInfo(Context context){
		BufferedReader reader = null;
		try{
			reader = new BufferedReader(
					new InputStreamReader(
							new FileInputStream(
									new File(PROC_MEMINFO))), 1024);
			String total = null, free = null;
			// Reading stops as soon as both lines have been seen; if either is absent the loop
			// runs to the end and that entry stays null, which extractMemCount turns into a null
			// string.
			for(String line = null; (line = reader.readLine()) != null; ){
				if (line.startsWith("MemTotal"))
					total = line;
				else if (line.startsWith("MemFree"))
					free = line;
				if (total != null && free != null)
					break;
			}
			String[] mem = new String[3];
			mem[0] = extractMemCount(context, total);
			mem[1] = extractMemCount(context, free);
			// Available memory comes from ActivityManager, not from the file read above.
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);
			mem[2] = Formatter.formatFileSize(context, mi.availMem);
			return mem;
		}catch (IOException e){
			LogUtil.e(PhoneInfo.class.getName(), e.getLocalizedMessage(), e);
		}finally {
			if (reader != null){
				try{
					reader.close();
				} catch (IOException ie) {
					LogUtil.e(PhoneInfo.class.getName(), ie.getLocalizedMessage(), ie);
				}
			}
		}
		return null;
	}
	/**
	 * Parses a meminfo line such as "MemTotal:  12345 kB" into a formatted size.
	 */
	private static String extractMemCount(Context ctx, String line){
		if (line != null){
			int idx = line.indexOf(':');
			if (idx != -1){
				// Worked case: "MemTotal:  12345 kB" becomes "12345 kB"; the last space is at
				// index 5, so the unit is "kB" and the number 12345, scaled to 12,641,280 bytes.
				line = line.substring(idx + 1).trim();
				idx = line.lastIndexOf(' ');
				if (idx != -1){
					String unit = line.substring(idx + 1);
					try{
						long size = Long.parseLong(line.substring(0, idx).trim());
						// Units compare case-insensitively; an unknown unit is logged as a warning
						// and the number is formatted as a plain byte count.
						if ("kb".equalsIgnoreCase(unit))
							size *= KB;
						else if ("mb".equalsIgnoreCase(unit))
							size *= MB;
						else if ("gb".equalsIgnoreCase(unit))
							size *= GB;
						else
							LogUtil.w(PhoneInfo.class.getName(), "Unexpected mem unit format: " + line);
						return Formatter.formatFileSize(ctx, size);
					}catch(Exception e){
						LogUtil.e(PhoneInfo.class.getName(), e.getLocalizedMessage(), e);
					}
				}else{
					LogUtil.e(PhoneInfo.class.getName(), "Unexpected mem value format: " + line);
				}
			}else{
				LogUtil.e(PhoneInfo.class.getName(), "Unexpected mem format: " + line);
			}
		}
		return null;
	}
	/**
	 * 手机型号
	 */
	public static String getMobileModel(){
		return Build.MODEL;
	}
	
	/**
	 * 获取CPU信息
	 */
	public static String getCPUInfo(){
		String processor = null;
		CmdExecute cmdexe = new CmdExecute();
		String retStr = null;
		try {
			// Same cat-through-CmdExecute path as getMobileOS, reading /proc/cpuinfo; the whole
			// trimmed text is returned, and getMobileHardwareState slices it further.
			String[] args = {COMMAND_CAT, PROC_CPUINFO};
			retStr = cmdexe.run(args, SYSTEM_BIN_DIR);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		if(retStr!=null){
			processor = retStr.trim();
		}
		return processor;
	}
	
	/**
	 * 手机IMEI信息
	 * @param context Context
	 */
	public static String getImei(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The value comes from TelephonyManager.getDeviceId and may be null.
		return telephonyManager.getDeviceId();
	}
}
