/*
 * Checks the headphone jack in two timed stages, plug then unplug, on top of the shared TestView
 * base. A background thread ticks every 100 ms into a main-thread handler, which counts down about
 * ten seconds per stage and then calls the inherited nextStep. The headset broadcast receiver cuts
 * a stage short by zeroing the remaining time when the expected event arrives. nextStepAction
 * grades each stage into the table rows loaded by setupTestItem, and finishTest or back returns
 * ITEM_ID with a score of 100 only when both plug and unplug were seen.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;

import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

public class TestView_PhoneJack extends TestView {
    private static final String __ITEM_PREFIX = "LOCALIZE_JACKTEST";
    /**
     * Seconds per stage, counted down in steps of 0.1.
     */
    private static final float __STEP_TIME = 10.0f;

    /**
     * Set only by the receiver, and only during the stage it belongs to.
     */
    private boolean isHeadsetPlug = false;
    private boolean isHeadsetUnPlug = false;
    private float stepRemainTime = __STEP_TIME;
    private Thread timeThread = null;
    private boolean isRegistered = false;
    /**
     * Read from the "isOneClickTesting" extra; when true, the next button is pressed automatically
     * a second after layout and after the last stage.
     */
    private boolean isOneClickTest;

    private Handler handler = new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            // Starting at 10.0 and taking 0.1 per 100 ms tick, it takes about 100 ticks, or 10
            // seconds, to reach 0 or below, and float rounding can add one tick. The value is
            // reset before nextStep so the next stage gets its full time.
            if (stepRemainTime <= 0) {
                stepRemainTime = __STEP_TIME;
                nextStep();
            } else {
                stepRemainTime -= 0.1f;
            }
            super.handleMessage(msg);
        }
    };

    private Runnable myRunnable = new Runnable() {
        public void run() {
            // Runs while step is at most __ITEM_NUM; an interrupt ends the loop.
            while (step <= __ITEM_NUM) {
                TestView_PhoneJack.this.handler.sendEmptyMessage(0);
                try {
                    // The 100 ms sleep matches the 0.1 taken off on each tick.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Returning on interrupt lets a back press stop the thread at once.
                    return;
                }
            }
        }
    };

    private OnClickListener backPressed = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            onBackPressed();
        }

    };

    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("JACKTest", "headsetReceiver");
            if (intent.hasExtra("state")) {
                Log.d("JACKTest", "headsetReceiver state:" + Integer.toString(intent.getIntExtra("state", -1)));
            }
            // For ACTION_HEADSET_PLUG the state extra is 0 for unplugged and 1 for plugged; a
            // missing extra gives -1 and hits the default case.
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                Log.e("debug", "state:" + state);
                Log.e("debug", "step:" + step);
                switch (state) {
                    case 0:
                        Log.d("JACKTest", "Headset is unplugged");
                        // An unplug counts only while step is 2 and a plug only while step is 1;
                        // events at any other step are ignored.
                        if (step == 2) {
                            isHeadsetUnPlug = true;
                            // A remaining time of 0 makes the next tick advance the stage within
                            // 100 ms.
                            stepRemainTime = 0;
                        }
                        break;
                    case 1:
                        Log.d("JACKTest", "Headset is plugged");
                        if (step == 1) {
                            isHeadsetPlug = true;
                            stepRemainTime = 0;
                        }
                        break;
                    default:
                        break;
                }

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        isOneClickTest = intent.getBooleanExtra("isOneClickTesting", false);

        // Setup Receiver
        IntentFilter receiverFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the current jack state arrives right after
        // registering, and it counts only if step is already 1 or 2.
        registerReceiver(headsetReceiver, receiverFilter);

        // Tracks registration so the receiver is unregistered once, in step 2, on back or at destroy.
        isRegistered = true;
    }

    @Override
    protected void onDestroy() {
        if (isRegistered) {
            unregisterReceiver();
        }
        isRegistered = false;
        super.onDestroy();
    }

    @Override
    protected void onGlobalLayout() {
        drawTable();
        if (isOneClickTest) {
            // In one-click mode, the first stage starts a second after the table is drawn, without
            // a tap.
            nextBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    nextBtn.performClick();
                }
            }, 1000);
        }
    }

    @Override
    public void onBackPressed() {
        if (isRegistered) {
            unregisterReceiver();
        }
        isRegistered = false;
        if (timeThread != null) {
            timeThread.interrupt();
        }
        Intent backData = new Intent();
        backData.putExtra("ITEM_ID", __ITEM_ID);
        // Both the plug and the unplug must have been seen for a score of 100.
        if (!isHeadsetPlug || !isHeadsetUnPlug) {
            backData.putExtra("SCORE", 0);
        } else {
            backData.putExtra("SCORE", 100);
        }
        this.setResult(Activity.RESULT_OK, backData);
        finish();
    }

    @Override
    protected void setupTestItem() {
        // These counts must be set before contentLine is sized from __ITEM_NUM.
        __ITEM_NUM = 2;
        __ITEM_ID = 6;
        tableHead = getString(Util.getStringIdentifier(this, __ITEM_PREFIX
                + "_TABLEHEAD"));
        contentLine = new String[__ITEM_NUM];
        for (int i = 0; i < __ITEM_NUM; i++) {
            // For i = 0 and 1 this looks up LOCALIZE_JACKTEST_ITEM01 and LOCALIZE_JACKTEST_ITEM02.
            contentLine[i] = getString(Util.getStringIdentifier(this, __ITEM_PREFIX
                    + "_ITEM0" + Integer.toString(i + 1)));
        }
    }

    @Override
    protected void finishTest() {
        Intent backData = new Intent();
        backData.putExtra("ITEM_ID", __ITEM_ID);
        if (isHeadsetPlug && isHeadsetUnPlug) {
            backData.putExtra("SCORE", 100);
        } else {
            backData.putExtra("SCORE", 0);
        }
        this.setResult(Activity.RESULT_OK, backData);
        finish();
    }

    @Override
    protected void nextStepAction() {
        Log.e("debug", "nextStepAction:" + step);
        // Calls after the last stage do nothing.
        if (step > __ITEM_NUM) {
            return;
        }
        switch (step) {
            case 0:
                // Step 0 prompts for the plug and marks the test as waiting for an action.
                toastAString(getString(R.string.LOCALIZE_JACKTEST_TOAST_PLUG));
                isWaitForAction = true;
                break;
            case 1:
                if (!isHeadsetPlug) {
                    // Row step - 1 is graded, so step 1 grades row 0, the plug, and step 2 grades
                    // row 1, the unplug.
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item,
                            contentLine[step - 1]);
                } else {
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item,
                            contentLine[step - 1]);
                }
                toastAString(getString(R.string.LOCALIZE_JACKTEST_TOAST_UNPLUG));
                break;
            case 2:
                // Unregistering here stops later jack events from changing results that are
                // already graded.
                if (isRegistered) {
                    unregisterReceiver();
                }
                isRegistered = false;
                if (!isHeadsetUnPlug) {
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item,
                            contentLine[step - 1]);
                } else {
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item,
                            contentLine[step - 1]);
                }
                if (isOneClickTest) {
                    nextBtn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBtn.performClick();
                        }
                    }, 1000);
                }
                break;
            default:
                break;
        }
    }

    private void unregisterReceiver() {
        try {
            unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void startTimeThread() {
        // At most one tick thread is ever created; later calls do nothing.
        if (timeThread == null) {
            timeThread = new Thread(myRunnable);
            timeThread.start();
        }
    }
}
