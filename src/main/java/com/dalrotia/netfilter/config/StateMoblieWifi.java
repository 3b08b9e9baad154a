package com.dalrotia.netfilter.config;

/**
 * One app's blocked state: g23 and wifi are true where the app is blocked on that network; stat is
 * the ranking tab's box, ticked while the app may use both networks.
 */
public class StateMoblieWifi {
	private boolean g23;
	private boolean wifi;
	private boolean stat;

	public StateMoblieWifi(boolean g23, boolean wifi) {
		this.g23 = g23;
		this.wifi = wifi;
		this.stat = !g23 && !wifi;
	}

	public boolean isG23() {
		return g23;
	}

	public void setG23(boolean g23) {
		this.g23 = g23;
	}

	public boolean isWifi() {
		return wifi;
	}

	public void setWifi(boolean wifi) {
		this.wifi = wifi;
	}

	public boolean isStat() {
		return stat;
	}

	public void setStat(boolean stat) {
		this.stat = stat;
	}
}
