/*
 * Shadows TrafficStats under Robolectric so that tests can set per-uid received bytes in RX;
 * getUidRxBytes returns them, or 0 for a uid that was never set, and transmitted bytes always read
 * 0.
 */
package com.dalrotia.widget;

import android.net.TrafficStats;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

/** The device's per-uid counters, which Robolectric's TrafficStats leaves unsupported. */
@Implements(TrafficStats.class)
public class UidTrafficStats extends ShadowTrafficStats {

	/**
	 * Static, so values stay across tests until they are removed.
	 */
	static final Map<Integer, Long> RX = new HashMap<Integer, Long>();

	@Implementation
	protected static long getUidRxBytes(int uid) {
		Long v = RX.get(uid);
		return v == null ? 0 : v;
	}

	@Implementation
	protected static long getUidTxBytes(int uid) {
		return 0;
	}
}
