package com.lanlera.PhoneDoctorPlus.util;

import org.json.JSONObject;

/**
 * The hardware the web service knows this model to have (reply field DEVICE_CAPABILITY, or the
 * copy LoadActivity saved last time). A true flag keeps a test item even when the local sensor
 * list lacks it; isHandleCapability tells whether a capability was read at all.
 * Keys: GYRO, PROXIMITY, HUMIDITY, TEMPERATURE, BAROMETER, LIGHT, EARJACK, BLUETOOTH, COMPASS,
 * FLASH, NFC; values true/false, 1/0 or "Y"/"N".
 */
public class DeviceCapability {

    public static boolean isHandleCapability = false;

    public static boolean hasGyro = false;
    public static boolean hasProximity = false;
    public static boolean hasHumidity = false;
    public static boolean hasTemperature = false;
    public static boolean hasBarometer = false;
    public static boolean hasLight = false;
    public static boolean hasEarjack = false;
    public static boolean hasBluetooth = false;
    public static boolean hasCompass = false;
    public static boolean hasFlash = false;
    public static boolean hasNFC = false;

    /**
     * Null, empty or invalid JSON clears isHandleCapability and leaves the flags as they were.
     */
    public static synchronized void handleDeviceCapability(String json) {
        JSONObject obj = null;
        try {
            if (json != null && !json.trim().isEmpty()) {
                obj = new JSONObject(json);
            }
        } catch (Exception e) {
            obj = null;
        }
        if (obj == null) {
            isHandleCapability = false;
            return;
        }
        hasGyro = flag(obj, "GYRO");
        hasProximity = flag(obj, "PROXIMITY");
        hasHumidity = flag(obj, "HUMIDITY");
        hasTemperature = flag(obj, "TEMPERATURE");
        hasBarometer = flag(obj, "BAROMETER");
        hasLight = flag(obj, "LIGHT");
        hasEarjack = flag(obj, "EARJACK");
        hasBluetooth = flag(obj, "BLUETOOTH");
        hasCompass = flag(obj, "COMPASS");
        hasFlash = flag(obj, "FLASH");
        hasNFC = flag(obj, "NFC");
        isHandleCapability = true;
    }

    private static boolean flag(JSONObject obj, String key) {
        Object v = obj.opt(key);
        if (v == null || v == JSONObject.NULL) return false;
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() != 0;
        String s = v.toString().trim();
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("y") || s.equalsIgnoreCase("yes") || s.equals("1");
    }
}
