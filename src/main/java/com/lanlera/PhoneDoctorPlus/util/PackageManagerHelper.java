package com.lanlera.PhoneDoctorPlus.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Package look-ups.
 */
public class PackageManagerHelper {

    /** The uid of an installed package; -1 when it is unknown. */
    public static int getPackageUid(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
