/*
 * Builds the JSON description of the device sent to the web service and estimates the battery's
 * design capacity. getDeviceInfo fills fixed keys from Build, the locale, the display metrics, the
 * sensor list, getBatteryCapacity and the memory info. A missing system service or display falls
 * back to 0 or an empty list, while an exception elsewhere makes the whole result null.
 * getBatteryCapacity tries the framework's internal power profile by reflection first and falls
 * back to an estimate from the charge counter.
 */
package com.lanlera.PhoneDoctorPlus.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.lanlera.PhoneDoctorPlus.BuildConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

/**
 * The device description sent to the web service (androidInfo, getDeviceDiff, deviceDiffReport),
 * and the battery's design capacity.
 */
public class DeviceInfoUtil {

    /**
     * Null only when the description cannot be built at all.
     */
    public static JSONObject getDeviceInfo(Context context) {
        if (context == null) return null;
        try {
            JSONObject info = new JSONObject();
            info.put("UUID", UuidHelper.getUniqueId(context));
            info.put("BRAND", Build.BRAND);
            info.put("MANUFACTURER", Build.MANUFACTURER);
            info.put("MODEL", Build.MODEL);
            info.put("DEVICE", Build.DEVICE);
            info.put("PRODUCT", Build.PRODUCT);
            info.put("HARDWARE", Build.HARDWARE);
            info.put("BOARD", Build.BOARD);
            info.put("OS", "ANDROID");
            info.put("OS_VERSION", Build.VERSION.RELEASE);
            info.put("SDK_INT", Build.VERSION.SDK_INT);
            info.put("APP_VERSION", BuildConfig.VERSION_NAME);
            Locale locale = Locale.getDefault();
            info.put("LANGUAGE", locale.getLanguage());
            info.put("COUNTRY", locale.getCountry());

            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            info.put("SCREEN_WIDTH", dm.widthPixels);
            info.put("SCREEN_HEIGHT", dm.heightPixels);
            info.put("DENSITY_DPI", dm.densityDpi);
            // Stays 0 when the window manager or default display is missing or the lookup throws,
            // so the key is still sent.
            float refreshRate = 0f;
            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm == null ? null : wm.getDefaultDisplay();
                if (display != null) refreshRate = display.getRefreshRate();
            } catch (Exception e) {
            }
            info.put("REFRESH_RATE", (double) refreshRate);

            JSONArray sensors = new JSONArray();
            SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sm != null) {
                List<Sensor> list = sm.getSensorList(Sensor.TYPE_ALL);
                if (list != null) {
                    for (Sensor s : list) {
                        String type = s.getStringType();
                        if (type == null) continue;
                        // "android.sensor.step_counter" -> "STEP COUNTER"
                        String name = type.substring(type.lastIndexOf('.') + 1).replace('_', ' ').toUpperCase(Locale.US);
                        // Devices can list several sensors of the same type, so each name is added
                        // only once.
                        if (!contains(sensors, name)) sensors.put(name);
                    }
                }
            }
            info.put("SENSORS", sensors);

            Number capacity = getBatteryCapacity(context);
            // The fallback estimate is a double, and intValue truncates it, so 4012.7 is sent as
            // 4012.
            info.put("BATTERY_CAPACITY", capacity == null ? 0 : capacity.intValue());

            long totalMem = 0;
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                // totalMem is the total RAM in bytes as the kernel reports it; without an
                // ActivityManager 0 is sent.
                totalMem = mi.totalMem;
            }
            info.put("TOTAL_MEMORY", totalMem);
            return info;
        } catch (Exception e) {
            // Any failure above, including a JSONException from put, drops the whole description
            // rather than returning a partial one.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Linear scan comparing each entry as a string; the sensor list is short, so a full search per
     * sensor is acceptable.
     */
    private static boolean contains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) return true;
        }
        return false;
    }

    /**
     * The design capacity in mAh: the framework's power profile when it has one; otherwise the
     * charge counter scaled up from the current level. 0 when neither is known.
     */
    public static Number getBatteryCapacity(Context context) {
        try {
            // PowerProfile is an internal framework class reached by reflection; Throwable is
            // caught because the class, constructor or method may be absent or inaccessible, in
            // which case the estimate below is used.
            Class<?> cls = Class.forName("com.android.internal.os.PowerProfile");
            Object profile = cls.getConstructor(Context.class).newInstance(context);
            Object value = cls.getMethod("getBatteryCapacity").invoke(profile);
            // A non-numeric or non-positive result counts as unknown and falls through to the
            // estimate.
            if (value instanceof Number && ((Number) value).doubleValue() > 0) {
                return (Number) value;
            }
        } catch (Throwable e) {
        }
        try {
            BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            long chargeCounter = bm == null ? 0 : bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            // Registering a null receiver for the sticky battery broadcast returns its last intent
            // without subscribing, which supplies the current level and scale.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int level = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Long.MIN_VALUE is what getLongProperty returns for an unsupported property. Example:
            // a counter of 2000000 µAh at level 50 of scale 100 gives 2000000 / 1000 * 100 / 50 =
            // 4000 mAh.
            if (chargeCounter > 0 && chargeCounter != Long.MIN_VALUE && level > 0 && scale > 0) {
                // charge counter is in µAh
                return (double) chargeCounter / 1000.0 * scale / level;
            }
        } catch (Exception e) {
        }
        // Reached when both sources fail; getDeviceInfo sends this 0 as the capacity.
        return 0;
    }
}
