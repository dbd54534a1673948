/*
 * Runs a call-capability check as an Activity that reads SIM state, network type, phone type,
 * operator codes and VoIP support from TelephonyManager, writes several of them into the
 * PHONE_INFO table and looks up names in CARRIER_INFO. A background thread sends a message every
 * 100 ms to a Handler that counts down stepRemainTime and calls nextStep() when it reaches zero.
 * nextStepAction gathers the data on step 0 and fills result rows on steps 1 to 4, each row marked
 * passed or failed by the single isPass flag. finishTest and onBackPressed both return ITEM_ID
 * with a score of 100 or 0.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;

import com.gun0912.tedpermission.PermissionListener;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.ArrayList;
import java.util.List;

public class TestView_Call extends TestView {
    /**
     * Prefix for string resource names, joined with "_TABLEHEAD" for the header and "_ITEM01" to
     * "_ITEM04" for the row labels.
     */
    private static final String __ITEM_PREFIX = "LOCALIZE_CALLTEST";
    private static final int REQUEST_PHONE_STATE_PERMISSION_CODE = 101;
    /**
     * Set only by the SIM-state switch in getCarrierInfo(); all four rows and the returned score
     * depend on it.
     */
    private boolean isPass = false;

    private TelephonyManager telMgr;

    /**
     * Seconds left before the handler advances to the next step; reset to __STEP_TIME each time it
     * does.
     */
    private float stepRemainTime = __STEP_TIME;

    /**
     * "-" is what a row shows when a value could not be read; these stay "-" whenever the SIM is
     * not ready, because getCarrierInfo() returns before filling them.
     */
    private String carrierName = "-";
    private String carrierVOIP = "-";
    private String carrierMCC = "-";
    private String carrierMNC = "-";
    private String carrierRAT = "-";
    private String carrierPhoneType = "-";

    /**
     * Filled from the CARRIER_INFO row matching the MCC and MNC; BRAND_NAME is also written to
     * PHONE_INFO.
     */
    private String NETWORK_NAME = "-";
    private String BRAND_NAME = "-";

    private String SIM_STAT = "-";

    /**
     * Read from the launching intent; when true the next button is clicked automatically so the
     * test runs without input.
     */
    private boolean isOneClickTest = false;

    @Override
    protected void setupTestItem() {
        // Four result rows; step values 1 to 4 fill rows 0 to 3.
        __ITEM_NUM = 4;
        __ITEM_ID = 5;
        isNeedCheckPermission = true;

        tableHead = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_TABLEHEAD"));

        contentLine = new String[__ITEM_NUM];
        // For i = 0 the key is "LOCALIZE_CALLTEST_ITEM01"; the fixed "0" keeps the keys two-digit
        // for counts up to nine.
        for (int i = 0; i < __ITEM_NUM; i++) {
            contentLine[i] = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_ITEM0" + Integer.toString(i + 1)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);

        // Without telephony hardware an alert is shown whose OK button calls onBackPressed(), so
        // the caller gets a score of 0 because isPass is still false.
        if (!Util.hasFeature(this, PackageManager.FEATURE_TELEPHONY)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_TITLE);
            builder.setMessage(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT);
            builder.setPositiveButton(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            });

            AlertDialog alert = builder.create();
            // Touches outside the dialog do not dismiss it, so the user has to leave through the
            // OK button.
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }
    }

    @Override
    protected void checkPermission() {
        checkReadPhoneStatePermission();
    }

    @Override
    protected void onGlobalLayout() {
        // In one-click mode the first click on next comes one second after the table is drawn.
        drawTable();
        if (isOneClickTest) {
            nextBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextBtn.performClick();
                }
            }, 1000);
        }
    }

    @Override
    protected void nextStepAction() {
        Log.e("debug", "nextStepAction:" + step);
        // Ignores handler ticks that arrive after the last row has been filled.
        if (step > __ITEM_NUM) {
            return;
        }
        switch (step){
            // Step 0 only collects data; the rows are filled on later steps, so all of them use
            // the values and isPass from this one read.
            case 0:
                getCarrierInfo();
                break;
            case 1:
                if (!isPass) {
                    // The row index is step - 1, so for example step 2 fills row 1 with its label
                    // plus " : " and NETWORK_NAME.
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1] + " : " + carrierName);
                } else {
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1] + " : " + carrierName);
                }
                break;
            case 2:
                if (!isPass) {
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1] + " : " + NETWORK_NAME);
                } else {
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1] + " : " + NETWORK_NAME);
                }
                break;
            case 3:
                if (!isPass) {
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1] + " : " + carrierRAT);
                } else {
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1] + " : " + carrierRAT);
                }
                break;
            case 4:
                if (!isPass) {
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1] + " : " + carrierVOIP);
                } else {
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1] + " : " + carrierVOIP);
                }
                // After the last row, one-click mode clicks next again a second later so the run
                // moves on without user input.
                if (isOneClickTest) {
                    nextBtn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBtn.performClick();
                        }
                    }, 1000);
                }
                break;
        }
    }

    @Override
    protected void finishTest() {
        // The result carries ITEM_ID and a score of 100 when the SIM was ready, otherwise 0.
        Intent intentData = new Intent();
        intentData.putExtra("ITEM_ID", __ITEM_ID);
        if (isPass){
            intentData.putExtra("SCORE", 100);
        } else {
            intentData.putExtra("SCORE", 0);
        }
        setResult(Activity.RESULT_OK, intentData);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Interrupting the ticker makes its sleep throw, so run() returns and no further messages
        // reach the handler after leaving.
        if (timeThread != null) {
            timeThread.interrupt();
        }
        Intent intentData = new Intent();
        intentData.putExtra("ITEM_ID", __ITEM_ID);
        if (isPass){
            intentData.putExtra("SCORE", 100);
        } else {
            intentData.putExtra("SCORE", 0);
        }
        setResult(Activity.RESULT_OK, intentData);
        finish();
    }

    /**
     * Length of one step in seconds, counted down in 0.1 steps by the handler.
     */
    private static final float __STEP_TIME = 1.0f;

    @Override
    protected void startTimeThread() {

        // Guards against starting a second ticker if this is called again.
        if (timeThread == null) {
            timeThread = new Thread(myRunnable);
            timeThread.start();
        }
    }

    /**
     * Created with the no-argument constructor on the thread that builds the Activity, so
     * handleMessage and nextStep() run on that thread, not on the ticker thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Starting at 1.0 and dropping 0.1 per 100 ms tick, the value reaches zero after about
            // ten or eleven ticks, so a step advances roughly once a second.
            if (stepRemainTime <= 0) {
                stepRemainTime = __STEP_TIME;
                nextStep();
            } else {
                stepRemainTime -= 0.1f;
            }
            super.handleMessage(msg);
        }
    };

    private Thread timeThread = null;
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads step from the background thread and stops posting once step passes __ITEM_NUM.
            while (step <= __ITEM_NUM) {
                handler.sendEmptyMessage(0);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    };

    private void checkReadPhoneStatePermission() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.READ_PHONE_STATE);
        // When granted, the spinner and next-button animation are shown; when denied and
        // shouldShowRequestPermissionRationale returns false, a dialog offering the settings
        // screen appears, otherwise nothing happens.
        Util.checkPermissions(this, permissionList, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                spinner.setVisibility(View.VISIBLE);
                show_hide_nextbtnAnimation();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> permission) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    showPermitPermissionDialog();
                }
            }
        });
    }

    private void showPermitPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.LOCALIZE_CANNOT_GRANTED_PERMISSION);
        builder.setPositiveButton(R.string.LOCALIZE_COMMON_GO_TO_SETTING, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Opens the system app-details settings screen for the package named in the URI,
                // where the permission can be granted by hand.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.lanlera.PhoneDoctorPlus2")));
            }
        });
        builder.setNegativeButton(R.string.LOCALIZE_CHECKUP_RESET_ALERT_NO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Routes a view click to onBackPressed(), so the result intent is set before the Activity
     * finishes.
     */
    private View.OnClickListener backPressed = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private void getCarrierInfo() {

        // With no telephony service the method returns at once, leaving every field at "-" and
        // isPass false.
        telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr == null) {
            return;
        }
        // getDeviceId() can throw a SecurityException without READ_PHONE_STATE; the catch lets the
        // rest of the read continue, leaving phone_name unchanged.
        try {
            if (telMgr.getDeviceId() != null && telMgr.getDeviceId().length() > 0) {
                FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", "UPDATE PHONE_INFO SET VALUE='" + telMgr.getDeviceId() + "' WHERE KEY='phone_name'");
            } else {
                FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", "UPDATE PHONE_INFO SET VALUE='-' WHERE KEY='phone_name'");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Build.SERIAL is stored under the UUID key on every run, whether or not a SIM is present.
        FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", "UPDATE PHONE_INFO SET VALUE='" + Build.SERIAL + "' WHERE KEY='UUID'");

        String isoCode = "";
        if ((telMgr.getSimCountryIso()) != null) {
            isoCode = telMgr.getSimCountryIso();
        }

        // Other SIM states leave SIM_STAT and isPass unchanged
        switch (telMgr.getSimState()) {
            case TelephonyManager.SIM_STATE_READY:
                SIM_STAT = "Ready";
                isPass = true;
                break;
            case TelephonyManager.SIM_STATE_ABSENT:
                SIM_STAT = "Absent";
                isPass = false;
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                SIM_STAT = "Locked";
                isPass = false;
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                SIM_STAT = "Unknown";
                isPass = false;
                break;
        }

        // Only a ready SIM continues; every other state returns here, so the network, phone type
        // and operator values are never read and the rows show "-".
        if (!isPass) {
            return;
        }

        // Network types not listed leave carrierRAT at "-".
        switch (telMgr.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                carrierRAT = "1xRTT";
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                carrierRAT = "CDMA";
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                carrierRAT = "EDGE";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                carrierRAT = "EVDO 0";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                carrierRAT = "EVDO A";
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                carrierRAT = "EVDO B";
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                carrierRAT = "GPRS";
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                carrierRAT = "HSDPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                carrierRAT = "HSPA";
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                carrierRAT = "HSUPA";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                carrierRAT = "UMTS";
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                carrierRAT = "EHRPD";
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                carrierRAT = "HSPAP";
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                carrierRAT = "IDEN";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                carrierRAT = "LTE";
                break;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                carrierRAT = "UNKNOWN";
                break;
        }

        // Phone types not listed leave carrierPhoneType at "-".
        switch (telMgr.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_CDMA:
                carrierPhoneType = "CDMA";
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                carrierPhoneType = "GSM";
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                carrierPhoneType = "SIP";
                break;
            case TelephonyManager.PHONE_TYPE_NONE:
                carrierPhoneType = "NONE";
                break;
        }

        // getNetworkOperator() returns the MCC followed by the MNC; for "12345" the first three
        // characters "123" become the MCC and the rest, "45", the MNC, and shorter strings skip
        // the lookup.
        if (telMgr.getNetworkOperator() != null) {
            if (telMgr.getNetworkOperator().length() >= 5) {
                this.carrierMCC = telMgr.getNetworkOperator().substring(0, 3);
                this.carrierMNC = telMgr.getNetworkOperator().substring(3);
                // Fills NETWORK_NAME and BRAND_NAME from CARRIER_INFO before they are shown and
                // stored.
                getCarrierInfo(carrierMCC, carrierMNC);
            }
        }

        if (telMgr.getNetworkOperatorName() != null && telMgr.getNetworkOperatorName().length() > 0) {
            this.carrierName = telMgr.getNetworkOperatorName();
        }
        // Keeps the row from showing an empty name.
        if (this.carrierName == null || this.carrierName.length() == 0) {
            this.carrierName = "-";
        }

        if (Util.hasFeature(this, PackageManager.FEATURE_SIP_VOIP)) {
            carrierVOIP = getString(R.string.LOCALIZE_CALLTEST_VOIP_YES);
        } else {
            carrierVOIP = getString(R.string.LOCALIZE_CALLTEST_VOIP_NO);
        }

        // Stores BRAND_NAME, which is still "-" if the operator code was too short or no carrier
        // row matched.
        String _SQL = "UPDATE PHONE_INFO SET VALUE='" + BRAND_NAME + "' WHERE KEY='phone_carrierName'";
        FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", _SQL);

        _SQL = "UPDATE PHONE_INFO SET VALUE='" + carrierMCC + "' WHERE KEY='phone_MCC'";
        FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", _SQL);

        _SQL = "UPDATE PHONE_INFO SET VALUE='" + carrierMNC + "' WHERE KEY='phone_MNC'";
        FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", _SQL);

        _SQL = "UPDATE PHONE_INFO SET VALUE='" + isoCode + "' WHERE KEY='phone_isoCode'";
        FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", _SQL);
    }

    /**
     * Looks up one carrier by its codes; empty or null codes reset both names to "-" without
     * querying.
     */
    private void getCarrierInfo(String MCC, String MNC) {
        if (MCC == null || MCC.length() == 0 || MNC == null || MNC.length() == 0) {
            this.NETWORK_NAME = "-";
            this.BRAND_NAME = "-";
            return;
        }

        Cursor cur = FriendDbHelper.rawQuery(getApplicationContext(), "phonedoctor.db", "SELECT NETWORK_NAME, BRAND_NAME FROM CARRIER_INFO WHERE MCC=" + MCC + " AND MNC=" + MNC, null);
        // A null cursor leaves both names at their previous values.
        if (cur == null) {
            return;
        }
        // If several rows match, only the first is used; with no match the names keep their
        // previous values.
        if (cur.getCount() > 0) {
            cur.moveToFirst();
            this.NETWORK_NAME = cur.getString(0);
            this.BRAND_NAME = cur.getString(1);
        }
        // The cursor is closed on both the match and no-match paths.
        cur.close();
    }
}
