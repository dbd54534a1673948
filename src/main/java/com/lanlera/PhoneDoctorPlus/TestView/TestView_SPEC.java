/*
 * Gathers device specifications and shows them as five rows that are always marked passed: model,
 * screen resolution, OS version, boot time and uptime. Step 0 reads every value into the SPEC_*
 * fields and writes serial, device, model and OS version into the PHONE_INFO table of
 * phonedoctor.db. Steps 1 to 5 only display those fields, so they rely on step 0 having run.
 * finishTest logs model and board events to Firebase Analytics, then returns ITEM_ID 13. isPass is
 * never changed from true, so the score returned is always 100. A handler and runnable pair can
 * advance the steps on a timer of 100 ms ticks.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.lanlera.PhoneDoctorPlus.AnalyticsApp;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Devices;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.sql.Timestamp;
import java.util.Date;

public class TestView_SPEC extends TestView {

    private static final String __ITEM_PREFIX = "LOCALIZE_SPECTEST2";
    private DisplayMetrics metrics = new DisplayMetrics();
    private String SPEC_MODEL;
    private String SPEC_BRAND;
    private String SPEC_RESOLUTION;
    private String SPEC_OSVER;
    private String SPEC_BOOT;
    private String SPEC_UPTIME;

    /**
     * Never reassigned, so every result path reports SCORE 100.
     */
    private boolean isPass = true;
    private static final float __STEP_TIME = 1;
    /**
     * Countdown in seconds for the handler; it is reset to __STEP_TIME each time a step advances.
     */
    private float stepRemainTime = __STEP_TIME;

    private boolean isOneClickTest = false;
    private Thread timeThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOneClickTest = this.getIntent().getBooleanExtra("isOneClickTesting", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void setupTestItem() {
        // Five rows; ITEM_ID 13 identifies this result to the caller.
        __ITEM_NUM = 5;
        __ITEM_ID = 13;
        tableHead = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_TABLEHEAD"));
        contentLine = new String[__ITEM_NUM];
        for (int i = 0; i < __ITEM_NUM; i++) {
            contentLine[i] = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_ITEM0" + Integer.toString(i + 1)));
        }
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.putExtra("ITEM_ID", __ITEM_ID);

        if (isPass) i.putExtra("SCORE", 100);
        else i.putExtra("SCORE", 0);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    protected void onGlobalLayout() {
        drawTable();

        // In one-click mode a press is simulated 1 s after layout, which starts step 0.
        if (isOneClickTest)
            nextBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextBtn.performClick();
                }
            }, 1000);
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String sqlEscape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private void getSpecInfo() {

        int api = Build.VERSION.SDK_INT;
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        SPEC_MODEL = Devices.getDeviceName();
        // Appends the raw model only when the device name lacks it. For example, name "Pixel 5"
        // with model "Pixel 5" stays "Pixel 5", while a name without the model becomes "Name
        // (MODEL)".
        if (SPEC_MODEL.contains(Build.MODEL)) {
            SPEC_MODEL = Devices.getDeviceName();
        } else {
            SPEC_MODEL = Devices.getDeviceName() + " (" + Build.MODEL + ")";
        }
        Log.d("SPECTest", "Device : " + SPEC_MODEL);

        // SPEC_BRAND holds Build.BOARD; finishTest later logs this value as "HW Brand".
        SPEC_BRAND = Build.BOARD;
        // Produces text such as "1080x2340 (440ppi)" from the metrics filled two lines above.
        SPEC_RESOLUTION = String.format("%dx%d (%dppi)", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi);
        SPEC_OSVER = Build.VERSION.RELEASE;

        Log.d("SPECTest", "RELEASE : " + SPEC_OSVER);
        String cmd = "cat /proc/uptime";
        String sUptime = Util.runShellCmd(cmd);


        int uptime = 0;

        if (sUptime != null && sUptime.length() > 0) {
            // /proc/uptime starts with seconds as a decimal. For example, "3725.40 ..." gives 3725
            // after truncation.
            uptime = Float.valueOf(sUptime.split(" ")[0]).intValue();
        }

        Date uptimeDate;
        // Zero means the shell read gave nothing. In that case it falls back to
        // elapsedRealtimeNanos on API 17 and above. Below that, uptime stays 0 and the boot time
        // equals the current time.
        if (uptime != 0) {
            // Boot time is now minus uptime; 1000L makes the multiplication long, so large uptimes
            // do not overflow int.
            Timestamp t = new Timestamp(System.currentTimeMillis() - (uptime * 1000L));
            uptimeDate = new Date(t.getTime());
        } else if (api >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            uptime = (int) (SystemClock.elapsedRealtimeNanos() / 1000000000);
            Timestamp t = new Timestamp(System.currentTimeMillis() - (uptime * 1000L));
            uptimeDate = new Date(t.getTime());
        } else {
            Timestamp t = new Timestamp(System.currentTimeMillis() - (uptime * 1000L));
            uptimeDate = new Date(t.getTime());
        }

        SPEC_BOOT = uptimeDate.toString();

        int iDays = uptime / 86400;
        int iHour = (uptime % 86400) / 3600;
        int iMin = ((uptime % 86400) % 3600) / 60;
        int iSecond = ((uptime % 86400) % 3600) % 60;
        // For example, 90061 seconds gives 1 day and 3661 seconds left, which formats as "1Days,
        // 1:01:01".
        SPEC_UPTIME = String.format("%dDays, %d:%02d:%02d", iDays, iHour, iMin, iSecond);


        Log.d("SPECTest", "BOARD : " + Build.BOARD);
        Log.d("SPECTest", "BOOTLOADER : " + Build.BOOTLOADER);
        Log.d("SPECTest", "BRAND : " + Build.BRAND);
        Log.d("SPECTest", "CPU_ABI : " + Build.CPU_ABI);
        Log.d("SPECTest", "CPU_ABI2 : " + Build.CPU_ABI2);
        String deviceName = Build.DEVICE;
        Log.d("SPECTest", "DEVICE : " + deviceName);
        Log.d("SPECTest", "FINGERPRINT : " + Build.FINGERPRINT);
        Log.d("SPECTest", "HARDWARE : " + Build.HARDWARE);
        Log.d("SPECTest", "HOST : " + Build.HOST);
        Log.d("SPECTest", "ID : " + Build.ID);
        Log.d("SPECTest", "MANUFACTURER : " + Build.MANUFACTURER);
        String model = Build.MODEL;
        Log.d("SPECTest", "MODEL : " + model);
        Log.d("SPECTest", "PRODUCT : " + Build.PRODUCT);
        Log.d("SPECTest", "RADIO : " + Build.RADIO);
        String serial = Build.SERIAL;
        Log.d("SPECTest", "SERIAL : " + serial);
        Log.d("SPECTest", "TAGS : " + Build.TAGS);
        Log.d("SPECTest", "TIME : " + Build.TIME);
        Log.d("SPECTest", "TYPE : " + Build.TYPE);
        Log.d("SPECTest", "UNKNOWN : " + Build.UNKNOWN);
        Log.d("SPECTest", "USER : " + Build.USER);
        Log.d("SPECTest", "getRadioVersion : " + Build.getRadioVersion());
        Log.d("SPECTest", "CODENAME : " + Build.VERSION.CODENAME);
        Log.d("SPECTest", "INCREMENTAL : " + Build.VERSION.INCREMENTAL);
        Log.d("SPECTest", "SDK : " + Build.VERSION.SDK);
        Log.d("SPECTest", "SDK_INT : " + api);

        // Values are spliced into quoted SQL literals after sqlEscape: O'Neil becomes O''Neil. A
        // null value concatenates as the text null inside the quotes.
        FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", "UPDATE PHONE_INFO SET VALUE='" + sqlEscape(serial) + "' WHERE KEY='UUID'");
        FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", "UPDATE PHONE_INFO SET VALUE='" + sqlEscape(deviceName) + "' WHERE KEY='phone_mach'");
        FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", "UPDATE PHONE_INFO SET VALUE='" + sqlEscape(model) + "' WHERE KEY='phone_model'");
        FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", "UPDATE PHONE_INFO SET VALUE='" + sqlEscape(SPEC_OSVER) + "' WHERE KEY='phone_OSVER'");
    }

    @Override
    protected void nextStepAction() {
        Log.e("debug", "nextStepAction:" + step);
        // Steps 0 to 5 are handled; anything higher is ignored.
        if (step > __ITEM_NUM) return;

        switch (step) {
            case 0:
                getSpecInfo();
                break;
            case 1:
                // Each row index is step - 1, and every row uses the passed icon whatever the
                // value.
                setTestItemResult(step - 1, R.drawable.checkup_passed_item, this.contentLine[step - 1] + " : " + SPEC_MODEL);
                break;
            case 2:
                setTestItemResult(step - 1, R.drawable.checkup_passed_item, this.contentLine[step - 1] + " : " + SPEC_RESOLUTION);
                break;
            case 3:
                setTestItemResult(step - 1, R.drawable.checkup_passed_item, this.contentLine[step - 1] + " : " + SPEC_OSVER);
                break;
            case 4:
                setTestItemResult(step - 1, R.drawable.checkup_passed_item, this.contentLine[step - 1] + " : " + SPEC_BOOT);
                break;
            case 5:
                setTestItemResult(step - 1, R.drawable.checkup_passed_item, this.contentLine[step - 1] + " : " + SPEC_UPTIME);
                // After the fifth row, another simulated press moves past the final step in
                // one-click mode.
                if (isOneClickTest)
                    nextBtn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBtn.performClick();
                        }
                    }, 1000);
                break;
        }
    }

    @Override
    protected void finishTest() {

        // The SPEC fields are filled only in step 0, so finishing before that step logs no
        // analytics events.
        if (SPEC_MODEL != null && SPEC_MODEL.length() > 0) {
            Bundle params = new Bundle();
            params.putString("Action", "HW Model");
            // The label is rebuilt from Devices and Build rather than taken from SPEC_MODEL, so it
            // always carries both DEVICE and MODEL.
            params.putString("Label", Devices.getDeviceName() + "(" + Build.DEVICE + "|" + Build.MODEL + ")");
            ((AnalyticsApp) getApplication()).getFirebaseAnalytics().logEvent("HW", params);

        }
        if (SPEC_BRAND != null && SPEC_BRAND.length() > 0) {
            Bundle params = new Bundle();
            params.putString("Action", "HW Brand");
            params.putString("Label", SPEC_BRAND);
            ((AnalyticsApp) getApplication()).getFirebaseAnalytics().logEvent("HW", params);
        }

        Intent i = new Intent();
        i.putExtra("ITEM_ID", __ITEM_ID);

        if (isPass) i.putExtra("SCORE", 100);
        else i.putExtra("SCORE", 0);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            // The check comes before the decrement, so starting from 1 it takes about eleven 0.1
            // ticks, roughly 1.1 s, before step advances. The float steps make the exact tick
            // count depend on rounding.
            if (stepRemainTime <= 0) {
                stepRemainTime = __STEP_TIME;
                step++;
                // The highlight moves only for steps that have a row; nextStep is called even past
                // the last one.
                if (step <= __ITEM_NUM) move_Highlight_itemAnimation(step);
                nextStep();
            } else {
                stepRemainTime -= 0.1f;
            }
            super.handleMessage(msg);
        }
    };

    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            // Posts a tick every 100 ms until step reaches __ITEM_NUM; the handler does the
            // counting and step changes on the main thread.
            while (step < __ITEM_NUM) {
                handler.sendEmptyMessage(0);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Routes a click to onBackPressed, so the caller gets the same ITEM_ID and score.
     */
    private View.OnClickListener backPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };
}
