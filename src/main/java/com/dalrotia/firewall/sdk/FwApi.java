package com.dalrotia.firewall.sdk;

import android.content.Context;

import java.util.List;

/** Firewall API, backed by the implementation class loaded at runtime. */
public abstract class FwApi {
    /** api. */
    private static FwApi api;

    /**
     * @return api
     */
    public static FwApi getAPI() {
        // Created on the first call and cached, so later calls return the same instance.
        if (api == null) {
            String className = "com.dalrotia.firewall.sdk.FwApiImpl";
            try {
                // The class is looked up by name at runtime, so it must be present, extend FwApi
                // and have a public no-argument constructor.
                Class<? extends FwApi> newClass = Class.forName(className)
                        .asSubclass(FwApi.class);
                api = newClass.newInstance();
            } catch (Exception e) {
                // Any lookup or construction failure is rethrown unchecked with its cause; api
                // stays null, so the next call tries again.
                throw new IllegalStateException(e);
            }
        }
        return api;
    }

    /**
     * @param context context
     * @param uids list
     * @param otherUids list
     * @return boolean
     */
    public abstract boolean applyIptablesRules(Context context, List<Integer> uids, List<Integer> otherUids);

    /**
     * @return long
     */
    public abstract long getWifiRxBytes();

    /**
     * @return long
     */
    public abstract long getMobileRxBytes();

    /**
     * @return long
     */
    public abstract long getWifiTxBytes();

    /**
     * @return long
     */
    public abstract long getMobileTxBytes();

    /**
     * @param uid uid
     * @return long
     */
    public abstract long getUIDTxBytes(long uid);

    /**
     * @param uid uid
     * @return long
     */
    public abstract long getUIDRxBytes(long uid);

    /**
     * @return long
     */
    public abstract long getMobileTxPackets();

    /**
     * @return long
     */
    public abstract long getMobileRxPackets();

    /** init path. */
    public abstract void initPath();

    /**
     * @param context context
     * @return int
     */
    public abstract int setupDevice(Context context);

    /**
     * @param context context
     * @return int
     */
    public abstract int setupWallDevice(Context context);
}
