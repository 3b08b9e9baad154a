package com.dalrotia.firewall.sdk;

import android.content.Context;
import android.net.TrafficStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * FwApi on the device: counters from TrafficStats and the per-uid counter files, rules and module
 * loads run as root through su. Loaded by name from FwApi.getAPI().
 */
public class FwApiImpl extends FwApi {

	/** The app's data folder, where MainActivity installs its iptables copies. */
	public static final String APP_DIR = "/data/data/com.dalrotia.netfilter/";
	/** The traffic-stat module and the firewall modules that the module archive holds. */
	public static final String UID_STAT_MODULE = "dalrotia_uid_stat.ko";
	public static final String[] WALL_MODULES = { "ip_tables.ko", "xt_owner.ko" };
	/** The app's own chain. */
	public static final String CHAIN = "dalrotia";
	private static final String[] WIFI_INTERFACES = { "tiwlan+", "wlan+", "eth+" };
	private static final String[] MOBILE_INTERFACES = { "rmnet+", "pdp+", "ppp+" };

	private String uidStatPath = "/proc/uid_stat";
	private String iptablesPath = APP_DIR + "iptables_n1";

	@Override
	public void initPath() {
		uidStatPath = new File("/proc/dalrotia_uid_stat").exists() ? "/proc/dalrotia_uid_stat" : "/proc/uid_stat";
		iptablesPath = new File(APP_DIR + "iptables_n1").exists() || !new File(APP_DIR + "iptables_g1").exists()
				? APP_DIR + "iptables_n1" : APP_DIR + "iptables_g1";
	}

	/** Rejects the Wi-Fi uids (uids) on the Wi-Fi interfaces and the mobile uids (otherUids) on the mobile ones. */
	@Override
	public boolean applyIptablesRules(Context context, List<Integer> uids, List<Integer> otherUids) {
		StringBuilder script = new StringBuilder();
		script.append(iptablesPath).append(" -N ").append(CHAIN).append('\n');
		script.append(iptablesPath).append(" -F ").append(CHAIN).append('\n');
		script.append(iptablesPath).append(" -D OUTPUT -j ").append(CHAIN).append('\n');
		script.append(iptablesPath).append(" -I OUTPUT 1 -j ").append(CHAIN).append('\n');
		appendRejects(script, uids, WIFI_INTERFACES);
		appendRejects(script, otherUids, MOBILE_INTERFACES);
		return runAsRoot(script.toString()) == 0;
	}

	private void appendRejects(StringBuilder script, List<Integer> uids, String[] interfaces) {
		for (Integer uid : uids) {
			for (String itf : interfaces) {
				script.append(iptablesPath).append(" -A ").append(CHAIN).append(" -o ").append(itf)
						.append(" -m owner --uid-owner ").append(uid).append(" -j REJECT\n");
			}
		}
	}

	@Override
	public int setupDevice(Context context) {
		return insmod(context, UID_STAT_MODULE);
	}

	@Override
	public int setupWallDevice(Context context) {
		return insmod(context, WALL_MODULES);
	}

	/** Loads the named modules from the app's files folder; 1 when one of them is not there. */
	private int insmod(Context context, String... modules) {
		StringBuilder script = new StringBuilder();
		for (String module : modules) {
			File file = context.getFileStreamPath(module);
			if (!file.exists()) {
				return 1;
			}
			script.append("insmod ").append(file.getAbsolutePath()).append('\n');
		}
		return runAsRoot(script.toString());
	}

	/** Runs the script in a root shell and returns its exit code, or -1 when no root shell starts. */
	static int runAsRoot(String script) {
		try {
			Process process = Runtime.getRuntime().exec("su");
			OutputStream os = process.getOutputStream();
			os.write((script + "exit\n").getBytes("UTF-8"));
			os.close();
			return process.waitFor();
		} catch (IOException e) {
			return -1;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return -1;
		}
	}

	@Override
	public long getMobileRxBytes() {
		return Math.max(0, TrafficStats.getMobileRxBytes());
	}

	@Override
	public long getMobileTxBytes() {
		return Math.max(0, TrafficStats.getMobileTxBytes());
	}

	@Override
	public long getWifiRxBytes() {
		return Math.max(0, Math.max(0, TrafficStats.getTotalRxBytes()) - getMobileRxBytes());
	}

	@Override
	public long getWifiTxBytes() {
		return Math.max(0, Math.max(0, TrafficStats.getTotalTxBytes()) - getMobileTxBytes());
	}

	@Override
	public long getMobileRxPackets() {
		return Math.max(0, TrafficStats.getMobileRxPackets());
	}

	@Override
	public long getMobileTxPackets() {
		return Math.max(0, TrafficStats.getMobileTxPackets());
	}

	@Override
	public long getUIDRxBytes(long uid) {
		long fromFile = readCounter(uid, "tcp_rcv");
		return fromFile >= 0 ? fromFile : Math.max(0, TrafficStats.getUidRxBytes((int) uid));
	}

	@Override
	public long getUIDTxBytes(long uid) {
		long fromFile = readCounter(uid, "tcp_snd");
		return fromFile >= 0 ? fromFile : Math.max(0, TrafficStats.getUidTxBytes((int) uid));
	}

	/** The counter in {@code <folder>/<uid>/<name>}, or -1 where there is none. */
	private long readCounter(long uid, String name) {
		File file = new File(uidStatPath + "/" + uid + "/" + name);
		if (!file.exists()) {
			return -1;
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				return Long.parseLong(reader.readLine().trim());
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			return -1;
		}
	}
}
