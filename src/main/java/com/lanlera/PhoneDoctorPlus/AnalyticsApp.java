/*
 * Application class that sets up analytics, the Foreground helper and OneSignal push messaging
 * when the process starts, and records the time of the first launch. Its static helpers each read
 * or write one value in the default shared preferences under its own key: referrer data and date,
 * first launch time, last device-info update, the overheat notification switch, and the times of
 * the last kill-process and clean-cache notifications. startService and stopService start and stop
 * the monitoring services, and the temperature monitor is started only when the overheat switch is
 * on.
 */
package com.lanlera.PhoneDoctorPlus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanlera.PhoneDoctorPlus.Service.MonitorBatteryTemperature;
import com.lanlera.PhoneDoctorPlus.Service.monitor_battery;
import com.lanlera.PhoneDoctorPlus.Service.monitor_network;
import com.lanlera.PhoneDoctorPlus.util.Foreground;
import com.onesignal.OneSignal;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AnalyticsApp extends MultiDexApplication {
    public static int GENERAL_TRACKER = 0;
    public long estimateChargeTime=-1;
    /**
     * Assigned in onCreate, so getContext returns null before that point and the application
     * itself afterwards.
     */
    public static Context context;
    public static Context getContext() {
        return context;
    }
    public FirebaseAnalytics firebaseAnalytics;
    /**
     * Fetches the instance again on every call and also stores it in the field.
     */
    public FirebaseAnalytics getFirebaseAnalytics() {
        firebaseAnalytics=FirebaseAnalytics.getInstance(this);
        return firebaseAnalytics;
    }
    private static final String LAST_UPDATE_INFO = "LAST_UPDATE_INFO";

    private static final String NOTIFY_OVERHEAT = "NOTIFY_OVERHEAT";
    private static final String NOTIFY_KILL_PROCESS = "NOTIFY_KILL_PROCESS";
    private static final String NOTIFY_CLEAN_CACHE = "NOTIFY_CLEAN_CACHE";
    private static final String FIRST_LAUNCH = "FIRST_LAUNCH";

    private static final String REFERRER_DATA = "REFERRER_DATA";
    private static final String REFERRER_DATE = "REFERRER_DATE";

    /**
     * Decodes the stored referrer twice and returns the result only if it differs from the raw
     * value; it returns null when nothing is stored or when decoding changes nothing. For example,
     * a%2520b decodes to a%20b and then to a b, which is returned, while plain text such as abc
     * gives null. If the second decode throws, the single-decoded text is tested against the raw
     * value the same way.
     */
    public static String getReferrerDataDecoded(Context context) {
        SharedPreferences detailsPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        String referrerData = detailsPreferences.getString(REFERRER_DATA, null);
        if (referrerData == null) {
            return null;
        }
        try {
            String decodeURL = URLDecoder.decode(referrerData, "utf-8");
            try {
                String decodeURL2 = URLDecoder.decode(decodeURL, "utf-8");
                if(!referrerData.equals(decodeURL2)) return decodeURL2;
            } catch (UnsupportedEncodingException e) {
                if(!referrerData.equals(decodeURL)) return decodeURL;
            }
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return null;
    }

    /**
     * Returns the literal Undefined when the key was never written, which sets that case apart
     * from any stored value.
     */
    public static String getReferrerDataRaw(Context context) {
        SharedPreferences detailsPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        if (!detailsPreferences.contains(REFERRER_DATA)) {
            return "Undefined";
        }
        return detailsPreferences.getString(REFERRER_DATA, null);
    }
    /**
     * Checks only for the stored date; the referrer data is kept under a separate key with its own
     * setter.
     */
    public static boolean isReferrerDetected(Context context) {
        SharedPreferences detailsPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        return detailsPreferences.contains(REFERRER_DATE);
    }
    public static String getReferrerDate(Context context) {
        SharedPreferences detailsPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        if (!detailsPreferences.contains(REFERRER_DATE)) {
            return "Undefined";
        }
        // The current-time default is never used here, because the key was checked above. The
        // result is the locale's date format followed by the time down to milliseconds.
        Date date=new Date(detailsPreferences.getLong(REFERRER_DATE, new Date().getTime()));
        return DateFormat.getDateInstance().format(date)+" - "+new SimpleDateFormat("HH:mm:ss.SSS").format(date);

    }

    public static String getFirstLaunch(Context context) {
        SharedPreferences detailsPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        // If no first-launch time has been stored, the current time is formatted instead.
        Date date=new Date(detailsPreferences.getLong(FIRST_LAUNCH, new Date().getTime()));
        return DateFormat.getDateInstance().format(date)+" - "+new SimpleDateFormat("HH:mm:ss.SSS").format(date);
    }
    /**
     * Write-once: later calls never overwrite the first stored referrer, and setReferrerDate
     * follows the same rule.
     */
    public static void setReferrerData(Context context, String object) {
        SharedPreferences detailsPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if(!detailsPreferences.contains(REFERRER_DATA))
            detailsPreferences.edit().putString(REFERRER_DATA, object).apply();
    }

    public static void setReferrerDate(Context context, long object) {
        SharedPreferences detailsPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if(!detailsPreferences.contains(REFERRER_DATE))
            detailsPreferences.edit().putLong(REFERRER_DATE, object).apply();
    }

    public static long getLastUpdateDeviceInfo(Context context) {
        SharedPreferences detailsPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        // Returns 0 when no update time has been stored.
        return detailsPreferences.getLong(LAST_UPDATE_INFO, 0);
    }

    public static void setLastUpdateInfo(Context context, long object) {
        SharedPreferences detailsPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        detailsPreferences.edit().putLong(LAST_UPDATE_INFO, object).apply();
    }

    /**
     * The switch is off unless true has been stored; startService reads it to decide whether to
     * start the temperature monitor.
     */
    public static boolean isNotifyOverHeat(Context context) {
        SharedPreferences detailsPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        return detailsPreferences.getBoolean(NOTIFY_OVERHEAT, false);
    }

    public static void setNotifyOverheat(Context context, boolean object) {
        SharedPreferences detailsPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        detailsPreferences.edit().putBoolean(NOTIFY_OVERHEAT, object).apply();
    }

    /**
     * This timestamp and the clean-cache one both read as 0 when never written.
     */
    public static long getLastNotificationKillProcess(Context context) {
        SharedPreferences detailsPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return detailsPreferences.getLong(NOTIFY_KILL_PROCESS, 0);
    }

    public static void setLastNotificationKillProcess(Context context, long object) {
        SharedPreferences detailsPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        detailsPreferences.edit().putLong(NOTIFY_KILL_PROCESS, object).apply();
    }

    public static long getLastNotificationCleanCache(Context context) {
        SharedPreferences detailsPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        return detailsPreferences.getLong(NOTIFY_CLEAN_CACHE, 0);
    }

    public static void setLastNotificationCleanCache(Context context, long object) {
        SharedPreferences detailsPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        detailsPreferences.edit().putLong(NOTIFY_CLEAN_CACHE, object).apply();
    }
    /**
     * Stores the current time only when no first-launch value exists yet, so getFirstLaunch keeps
     * reporting the earliest run whose preferences were kept.
     */
    private static void setFirstLaunch(Context context) {
        SharedPreferences detailsPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if(!detailsPreferences.contains(FIRST_LAUNCH))
            detailsPreferences.edit().putLong(FIRST_LAUNCH, new Date().getTime()).apply();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("AnalyticsApp","onCreate");
        firebaseAnalytics=FirebaseAnalytics.getInstance(this);
        // getContext returns null until this assignment runs.
        context=this;
        Foreground.init(this);
        setFirstLaunch(this);

        // OneSignal Initialization
        OneSignal.initWithContext(this);
        OneSignal.setAppId("YOUR_ONESIGNAL_APP_ID");


    }
    /**
     * The battery and network monitors always start; the temperature monitor starts with
     * ACTION_NOTIFY_OVERHEAT_ENABLE only while isNotifyOverHeat is true.
     */
    public void startService() {
        Log.d("AnalyticsApp","startService");
        //Start Service
        startService(new Intent(this,
                monitor_battery.class));
        startService(new Intent(this,
                monitor_network.class));
        if (isNotifyOverHeat(this)) {
            Intent intent = new Intent(this, MonitorBatteryTemperature.class);
            intent.setAction("ACTION_NOTIFY_OVERHEAT_ENABLE");
            startService(intent);
        }
    }

    /**
     * Sends stop requests only to the battery and network monitors; no stop request goes to
     * MonitorBatteryTemperature here.
     */
    public void stopService() {
        stopService(new Intent(this,
                monitor_battery.class));
        stopService(new Intent(this,
                monitor_network.class));
    }
    /**
     * Returns Build.SERIAL, or an empty string when it is null or empty.
     */
    private String getSerialId(){
        String serialId;
        if(Build.SERIAL!=null && !Build.SERIAL.isEmpty()){
            serialId=Build.SERIAL;
        }else{
            serialId="";
        }
        return serialId;
    }
}
