package com.lanlera.PhoneDoctorPlus.util;

import com.google.gson.Gson;

/**
 * One shared Gson for the whole app (Gson is thread-safe).
 */
public class GsonSingle {

    private static volatile Gson instance;

    private GsonSingle() {
    }

    public static Gson getInstance() {
        if (instance == null) {
            synchronized (GsonSingle.class) {
                if (instance == null) {
                    instance = new Gson();
                }
            }
        }
        return instance;
    }
}
