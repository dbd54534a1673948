package com.lanlera.PhoneDoctorPlus.util;

import android.net.TrafficStats;

/**
 * Bytes sent and received by one uid since boot; 0 when the platform has no figure.
 */
public class TrafficStatsHelper {

    public static long getPackageRxBytes(int uid) {
        long rx = TrafficStats.getUidRxBytes(uid);
        return rx == TrafficStats.UNSUPPORTED ? 0 : rx;
    }

    public static long getPackageTxBytes(int uid) {
        long tx = TrafficStats.getUidTxBytes(uid);
        return tx == TrafficStats.UNSUPPORTED ? 0 : tx;
    }
}
