/*
 * Runs a home-button check on top of the inherited TestView flow, which provides step, the result
 * table and nextStep. A HomeWatcher reports home presses, and a press during step 1 sets isPass
 * and zeroes the countdown. A background thread posts a tick every 100 ms to handler, which takes
 * 0.1 off a ten-second countdown and calls nextStep when it runs out, so each step lasts at most
 * about ten seconds. nextStepAction marks the table row passed or failed, and finishTest returns
 * score 100 or 0 with item id 27; in one-click mode the next button is pressed automatically after
 * a second.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;

import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.HomeWatcher;
import com.lanlera.PhoneDoctorPlus.util.Util;

public class TestView_HomeBtn extends TestView implements HomeWatcher.OnHomePressedListener {

    private static final String __ITEM_PREFIX = "LOCALIZE_HOMEBTNTEST";
    /**
     * Countdown length in seconds, a float because each tick subtracts a tenth.
     */
    private static final float __STEP_TIME = 10;
    private int screenHeight, screenWidth;
    private DisplayMetrics metrics = new DisplayMetrics();
    private boolean isPass = false;
    private float stepRemainTime = __STEP_TIME;
    /**
     * Taken from the isOneClickTesting extra; when true, the next button is clicked automatically.
     */
    private boolean isOneClickTest = false;

    private HomeWatcher mHomeWatcher;
    private Thread timeThread = null;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.e("debug","stepRemainTime:"+ stepRemainTime);
            // Uses <= because repeated float subtraction of 0.1F drifts and does not land exactly
            // on zero; about 100 ticks of 100 ms bring it there.
            if (stepRemainTime <= 0) {
                // Reset before nextStep so each following step gets a full ten seconds.
                stepRemainTime = __STEP_TIME;
                nextStep();
            } else {
                stepRemainTime -= 0.1F;
            }
            super.handleMessage(msg);
        }
    };
    private Runnable myRunnable = new Runnable() {

        @Override
        public void run() {
            // Keeps ticking through every step up to __ITEM_NUM and stops once step passes it.
            while (step <= __ITEM_NUM) {
                handler.sendEmptyMessage(0);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void finishTest() {
        // The score is all-or-nothing: 100 if a home press was seen during step 1, else 0.
        Intent intent = new Intent();
        intent.putExtra("ITEM_ID", __ITEM_ID);
        if (isPass)
            intent.putExtra("SCORE", 100);
        else
            intent.putExtra("SCORE", 0);
        setResult(RESULT_OK, intent);
        finish();
    }


    @Override
    protected void nextStepAction() {
        Log.e("debug", "nextStepAction:"+ step);

        // Steps beyond __ITEM_NUM change nothing here.
        if (step <= __ITEM_NUM) {
            isWaitForAction = false;
            switch (step) {
                case 0:
                    // Step 0 only waits for the user.
                    isWaitForAction = true;
                    break;
                case 1:
                    // The row index is step - 1, so step 1 fills the first and only row with the
                    // passed or failed icon.
                    if (!isPass)
                        setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1]);
                    else
                        setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1]);
                    // Waits 1000 ms so the result is visible before the next button is pressed.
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
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);

        // Home presses arrive through this watcher; stopWatch in onDestroy ends it.
        mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(this);
        mHomeWatcher.startWatch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHomeWatcher.stopWatch();
    }

    @Override
    protected void onGlobalLayout() {
        // In one-click mode the first next press is made automatically a second after the table is
        // drawn.
        drawTable();
        if (isOneClickTest)
            nextBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextBtn.performClick();
                }
            }, 1000);
    }

    @Override
    public void onHomeLongPressed() {
        Log.i("HOMEBTNTest", "onHomeLongPressed");
        Log.e("debug", "step:" + step);
        // A press counts only during step 1 and only the first time; zeroing the countdown makes
        // the next tick call nextStep.
        if (step == 1) {
            if (!isPass) {
                isPass = true;
                stepRemainTime = 0;
            }
        }
    }

    @Override
    public void onHomePressed() {
        Log.i("HOMEBTNTest", "onHomePressed");
        Log.e("debug", "step:" + step);
        // Same rule as the long press, so either kind of home press passes the check.
        if (step == 1) {
            if (!isPass) {
                isPass = true;
                stepRemainTime = 0;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                Log.i("HOMEBTNTest", "KEYCODE_HOME");
                break;
            case KeyEvent.KEYCODE_BACK:
                Log.i("HOMEBTNTest", "KEYCODE_BACK");
                break;
            case KeyEvent.KEYCODE_MENU:
                Log.i("HOMEBTNTest", "KEYCODE_MENU");
                break;
            case KeyEvent.KEYCODE_POWER:
                Log.i("HOMEBTNTest", "KEYCODE_POWER");
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                Log.i("HOMEBTNTest", "KEYCODE_VOLUME_UP");
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.i("HOMEBTNTest", "KEYCODE_VOLUME_DOWN");
                break;
            case KeyEvent.KEYCODE_SETTINGS:
                Log.i("HOMEBTNTest", "KEYCODE_SETTINGS");
                break;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                Log.i("HOMEBTNTest", "KEYCODE_VOLUME_MUTE");
                break;
            case KeyEvent.KEYCODE_APP_SWITCH:
                Log.i("HOMEBTNTest", "KEYCODE_APP_SWITCH");
                break;
            case KeyEvent.KEYCODE_UNKNOWN:
                Log.i("HOMEBTNTest", "KEYCODE_UNKNOWN");
                break;
            default:
                Log.i("HOMEBTNTest", "KEYCODE : " + keyCode);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                Log.i("HOMEBTNTest", "Long KEYCODE_HOME");
                break;
            case KeyEvent.KEYCODE_BACK:
                Log.i("HOMEBTNTest", "Long KEYCODE_BACK");
                break;
            case KeyEvent.KEYCODE_MENU:
                Log.i("HOMEBTNTest", "Long KEYCODE_MENU");
                break;
            case KeyEvent.KEYCODE_POWER:
                Log.i("HOMEBTNTest", "Long KEYCODE_POWER");
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                Log.i("HOMEBTNTest", "Long KEYCODE_VOLUME_UP");
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                Log.i("HOMEBTNTest", "Long KEYCODE_VOLUME_DOWN");
                break;
            case KeyEvent.KEYCODE_SETTINGS:
                Log.i("HOMEBTNTest", "Long KEYCODE_SETTINGS");
                break;
            case KeyEvent.KEYCODE_VOLUME_MUTE:
                Log.i("HOMEBTNTest", "Long KEYCODE_VOLUME_MUTE");
                break;
            case KeyEvent.KEYCODE_APP_SWITCH:
                Log.i("HOMEBTNTest", "Long KEYCODE_APP_SWITCH");
                break;
            case KeyEvent.KEYCODE_UNKNOWN:
                Log.i("HOMEBTNTest", "Long KEYCODE_UNKNOWN");
                break;
            default:
                Log.i("HOMEBTNTest", "Long KEYCODE : " + keyCode);
                break;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    protected void setupTestItem() {
        // One item, reported under item id 27.
        __ITEM_NUM = 1;
        __ITEM_ID = 27;
        // Strings are found by name: the table head from LOCALIZE_HOMEBTNTEST_TABLEHEAD, and row i
        // from the prefix plus "_ITEM0" and i+1, so i = 0 gives LOCALIZE_HOMEBTNTEST_ITEM01.
        tableHead = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_TABLEHEAD"));
        contentLine = new String[__ITEM_NUM];
        for (int i = 0; i < __ITEM_NUM; i++) {
            contentLine[i] = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_ITEM0" + Integer.toString(i + 1)));
        }
    }

    @Override
    protected void startTimeThread() {
        // Only the first call creates the thread; later calls do nothing.
        if (timeThread == null) {
            timeThread = new Thread(myRunnable);
            timeThread.start();
        }
    }

}
