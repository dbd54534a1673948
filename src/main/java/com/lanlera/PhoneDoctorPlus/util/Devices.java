package com.lanlera.PhoneDoctorPlus.util;

import android.os.Build;

import java.util.Locale;

/**
 * The device's display name: maker and model, e.g. "Samsung SM-G991B", without repeating the maker
 * when the model already starts with it ("Google Pixel 8").
 */
public class Devices {

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        if (manufacturer.isEmpty() || manufacturer.equalsIgnoreCase(Build.UNKNOWN))
            return model;
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US)))
            return capitalize(model);
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (s.isEmpty())
            return s;
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
