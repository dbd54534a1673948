/*
 * Checks whether the device looks rooted and whether an integrity verdict passed, showing the
 * results as two table rows and returning a score of 100 or 0 to the caller. Step 0 does all the
 * checking: it looks for an "su" binary and folds PlayIntegrityHelper.DEVICE_PASS into isPass.
 * Steps 1 and 2 only draw the rows from that state. In one-click mode, simulated button presses 1
 * second apart move through the steps without the user. Back press and finishTest both return
 * ITEM_ID 48 with the score.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.PlayIntegrityHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

public class TestView_Root extends TestView {

    public static final String SAFETYNET_SHARED_PREF_NAME = "device_safety";
    public static final String SAFETY_JWS_RESULT = "SAFETY_JWS_RESULT";
    public static final String SAFETY_BASIC_KEY = "basicIntegrity";
    public static final String SAFETY_CTS_KEY = "ctsProfileMatch";
    private static final String __ITEM_PREFIX = "LOCALIZE_ROOT";

    /**
     * Decides the reported score; assigned only in step 0, so any exit before that step reports 0.
     */
    private boolean isPass = false;
    private boolean isOneClickTest = false;
    /**
     * Written in step 0 and read in step 1, so step 1 depends on step 0 having run first.
     */
    private boolean isRooted = false;
    private Boolean isSafetyNetPass;
    private JsonHelper jsonHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jsonHelper = new JsonHelper();
        isOneClickTest = this.getIntent().getBooleanExtra("isOneClickTesting", false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void setupTestItem() {
        // Two rows, root and integrity, matching steps 1 and 2 in nextStepAction.
        __ITEM_NUM = 2;
        __ITEM_ID = 48;
        tableHead = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_TABLEHEAD"));
        contentLine = new String[__ITEM_NUM];
        for (int i = 0; i < __ITEM_NUM; i++) {
            // Builds the keys LOCALIZE_ROOT_ITEM01 and LOCALIZE_ROOT_ITEM02; the single "0" in the
            // key only fits item numbers up to 9.
            contentLine[i] = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_ITEM0" + Integer.toString(i + 1)));
        }
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        i.putExtra("ITEM_ID", __ITEM_ID);

        // isPass starts false, so leaving before step 0 runs reports 0.
        if (isPass) i.putExtra("SCORE", 100);
        else i.putExtra("SCORE", 0);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    @Override
    protected void onGlobalLayout() {
        drawTable();

        // In one-click mode a press is simulated 1 s after layout, which starts step 0 without
        // user input.
        if (isOneClickTest)
            nextBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextBtn.performClick();
                }
            }, 1000);
    }

    private void checkRoot() {
        // Treats the device as rooted exactly when Util.findBinary reports a binary named "su".
        isRooted = Util.findBinary("su");
    }

    @Override
    protected void nextStepAction() {
        Log.e("debug", "nextStepAction:" + step);
        // Only steps 0 to 2 do work here; any higher step is ignored.
        if (step > __ITEM_NUM) return;
        isWaitForAction = false;
        switch (step) {
            case 0:
                checkRoot();
                // A rooted device fails outright. A non-rooted one takes DEVICE_PASS when it is
                // known, and passes when it is null: for example, not rooted with DEVICE_PASS
                // false gives isPass false.
                isPass = !isRooted;
                if (isPass) {
                    if (PlayIntegrityHelper.DEVICE_PASS != null)
                        isPass = PlayIntegrityHelper.DEVICE_PASS;
                }
                break;
            case 1:
                if (isRooted) {
                    // The row index is step - 1, so step 1 fills row 0 and step 2 fills row 1.
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, this.contentLine[step - 1] + " : " + getString(R.string.LOCALIZE_COMMON_TEST_ABNORMAL));
                } else {
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item, this.contentLine[step - 1] + " : " + getString(R.string.LOCALIZE_COMMON_TEST_NORMAL));
                }
                break;

            case 2:
                // A null verdict shows a no-data row. It does not lower the score, because step 0
                // left isPass true in that case.
                if (PlayIntegrityHelper.DEVICE_PASS == null)
                    setTestItemResult(step - 1, R.drawable.checkup_unknown_item, this.contentLine[step - 1] + " : " + getString(R.string.LOCALIZE_COMMON_TEST_NO_DATA));
                else if (!PlayIntegrityHelper.DEVICE_PASS) {
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, this.contentLine[step - 1] + " : " + getString(R.string.LOCALIZE_COMMON_TEST_ABNORMAL));
                } else {
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item, this.contentLine[step - 1] + " : " + getString(R.string.LOCALIZE_COMMON_TEST_NORMAL));

                }

                // After the last row, another simulated press moves past the final step in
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
        Intent i = new Intent();
        i.putExtra("ITEM_ID", __ITEM_ID);

        // Same result as onBackPressed, so finishing normally and backing out report the score the
        // same way.
        if (isPass) i.putExtra("SCORE", 100);
        else i.putExtra("SCORE", 0);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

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
