package com.lanlera.PhoneDoctorPlus.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The install's own id: a random UUID made on first use and kept in preferences, so it stays the
 * same across starts and needs no device identifier or permission.
 */
public class UuidHelper {

    private static final String PREF_NAME = "uuid_helper";
    private static final String KEY_UUID = "KEY_UUID";

    public static synchronized String getUniqueId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_UUID, null);
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_UUID, id).commit();
        }
        return id;
    }
}
