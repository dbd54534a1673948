/*
 * Reads battery figures from two sources: sysfs files read through Util.runShellCmd with cat, and
 * Android's BatteryManager service or the sticky ACTION_BATTERY_CHANGED broadcast. The sysfs
 * readers try a path under /sys/devices first and then one under /sys/class, and isNormalValue
 * decides whether a read failed. All methods are static and hold no state, so they can be called
 * in any order. Most readers report an unreadable or unparsable value as -1.
 */
package com.lanlera.PhoneDoctorPlus.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;

public class BatteryInfoUtil {

    /**
     * The raw integer is divided by 10, so a file holding "325" yields 32.5; -1 means neither path
     * gave a usable integer.
     */
    public static float getBatteryTemp() {
        String temp = Util.runShellCmd("cat /sys/devices/battery/power_supply/battery/temp");
        if (!isNormalValue(temp)) {
            temp = Util.runShellCmd("cat /sys/class/power_supply/battery/temp");
        }
        if (!isNormalValue(temp)) {
            return -1;
        }
        try {
            return Integer.parseInt(temp.trim()) / 10.0f;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Returns the fg_asoc integer as read, trying the /sys/devices path and then the /sys/class
     * path; a failed read or non-integer text gives -1.
     */
    public static int getBatteryHealth() {
        String health = Util.runShellCmd("cat /sys/devices/battery/power_supply/battery/fg_asoc");
        if (!isNormalValue(health)) {
            health = Util.runShellCmd("cat /sys/class/power_supply/battery/fg_asoc");
        }
        if (!isNormalValue(health)) {
            return -1;
        }
        try {
            return Integer.parseInt(health.trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Tries four files in a fixed order and parses the first read that passes isNormalValue; text
     * that is not an integer yields -1.
     */
    public static int getCycleCount() {
        String count = Util.runShellCmd("cat /sys/devices/battery/power_supply/battery/fg_cycle");
        if (!isNormalValue(count)) {
            count = Util.runShellCmd("cat /sys/devices/battery/power_supply/battery/battery_cycle");
        }
        if (!isNormalValue(count)) {
            count = Util.runShellCmd("cat /sys/class/power_supply/battery/battery_cycle");
        }
        if (!isNormalValue(count)) {
            count = Util.runShellCmd("cat /sys/class/power_supply/battery/fg_cycle");
        }
        try {
            return Integer.parseInt(count.trim());
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Passing a null receiver returns the last sticky battery broadcast without registering
     * anything, so nothing needs unregistering; -1 if there is no broadcast or no voltage extra.
     */
    public static int getBatteryVoltage(Context context) {
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int voltage = -1;
        if (batteryIntent != null) {
            voltage = batteryIntent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        }

        return voltage;
    }

    public static int getBatteryPercentage(Context context) {
        // On API 21 and up the service's capacity property is used, but only a result above 0 is
        // accepted; 0 or a missing service falls through to the broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm =(BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
            int percentage = bm!=null?bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY):-1;
            if (percentage > 0)
                return percentage;
        }

        // Fall back to the sticky battery broadcast
        Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        // Scales level against scale, e.g. level 45 with scale 100 gives 45, and level 3 with
        // scale 4 gives 75.
        return (int) (((double) level / (double) scale) * 100.0);
    }

    /**
     * A read counts as failed when it is null, empty or contains the shell's missing-file message.
     */
    private static boolean isNormalValue(String value) {
        return !(value == null || value.isEmpty() || value.contains("No such file or directory"));
    }

    public static int getCurrentCapacity() {
        String info = Util.runShellCmd("cat /sys/devices/battery/power_supply/battery/fg_fullcapnom");
        if (!isNormalValue(info)) {
            info = Util.runShellCmd("cat /sys/class/power_supply/battery/fg_fullcapnom");
        }

        if (!isNormalValue(info)) {
            return -1;
        }

        // Only the first whitespace-separated token is used, and it must be hex with a 0x prefix:
        // "0x0BB8 ..." gives 3000, while a decimal token such as "3000" gives -1.
        String[] infoSplit = info.trim().split("\\s+");
        if (infoSplit.length <= 0) {
            return -1;
        } else {
            try {
                if (infoSplit[0].trim().startsWith("0x")) {
                    return Integer.parseInt(infoSplit[0].trim().substring(2), 16);
                }
            } catch (NumberFormatException ignored) {
            }
            return -1;
        }
    }

    public static int getMaxCapacity() {
        String info = Util.runShellCmd("cat /sys/devices/battery/power_supply/battery/fg_capacity");
        if (!isNormalValue(info)) {
            info = Util.runShellCmd("cat /sys/class/power_supply/battery/fg_capacity");
        }

        if (!isNormalValue(info)) {
            return -1;
        }

        // Same parsing as getCurrentCapacity, applied to fg_capacity.
        String[] infoSplit = info.trim().split("\\s+");
        if (infoSplit.length <= 0) {
            return -1;
        } else {
            try {
                if (infoSplit[0].trim().startsWith("0x")) {
                    return Integer.parseInt(infoSplit[0].trim().substring(2), 16);
                }
            } catch (NumberFormatException ignored) {
            }
            return -1;
        }
    }

    /**
     * getLongProperty reports an unsupported property as Long.MIN_VALUE, which becomes -1; a
     * missing service or an API level below 21 also gives -1.
     */
    public static long getChargeCounter(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm =(BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
            long chargeCounter = bm!=null?bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER):-1;
            if (chargeCounter != Long.MIN_VALUE)
                return chargeCounter;
        }
        return -1;
    }

    /**
     * Same lookup and -1 mapping as getChargeCounter, for the instantaneous current property.
     */
    public static long getCurrentNow(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm =(BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
            long currentNow = bm!=null?bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW):-1;
            if (currentNow != Long.MIN_VALUE)
                return currentNow;
        }
        return -1;
    }

    /**
     * Same lookup and -1 mapping as getChargeCounter, for the average current property.
     */
    public static long getCurrentAverage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm =(BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
            long currentAverage = bm!=null?bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE):-1;
            if (currentAverage != Long.MIN_VALUE)
                return currentAverage;
        }
        return -1;
    }

    /**
     * Same lookup and -1 mapping as getChargeCounter, for the energy counter property.
     */
    public static long getEnergyCounter(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm =(BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
            long energyCounter = bm!=null?bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER):-1;
            if (energyCounter != Long.MIN_VALUE)
                return energyCounter;
        }
        return -1;
    }

    /**
     * Reads the capacity percentage through getLongProperty, unlike getBatteryPercentage, and does
     * not reject 0 or fall back to the broadcast.
     */
    public static long getCapacity(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager bm =(BatteryManager)context.getSystemService(Context.BATTERY_SERVICE);
            long capacity = bm!=null?bm.getLongProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY):-1;
            if (capacity != Long.MIN_VALUE)
                return capacity;
        }
        return -1;
    }
}
