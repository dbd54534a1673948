/*
 * Runs a five-row CPU check screen: each press of next fills one row with the CPU brand, core
 * count, model, frequency or benchmark score. The brand, model, core and frequency values are read
 * from Util's saved raw data, or probed and re-read when empty. The benchmark JPEG-compresses a
 * decoded asset image on one worker thread, then on three if that run scored higher. Workers
 * report to a main-thread handler, which keeps the best score, compares it with the configured
 * pass threshold and advances the step. The pass flag becomes a 100 or 0 result for the calling
 * screen.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lanlera.PhoneDoctorPlus.AnalyticsApp;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Constants;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

public class TestView_CPU extends TestView {
    /**
     * Set only when the benchmark finishes, so leaving before then reports a score of 0.
     */
    private boolean isPass = false;
    private boolean isWaiting = false;
    /**
     * Holds one decoded bitmap per worker thread; each worker clears its own slot when it is done.
     */
    private Bitmap srcBitmap[];
    private float stepRemainTime = __STEP_TIME;
    private String          CPU_BRAND;
    private String          CPU_MODEL;
    private int             CPU_CORE = 0;
    private String          CPU_FREQ = "";
    /**
     * Best benchmark score so far; it only ever rises, and it feeds the pass check, the stored
     * value and the analytics label.
     */
    private int             CPU_SCORE = 0;
    /**
     * Number of threads in the current benchmark round; the handler compares finished workers
     * against it.
     */
    private int             taskNum = 1;
    private long            taskStartTime = 0,
            taskEndTime = 0;
    private Thread          timeThread = null;
    private Thread          taskThread[];
    private int             taskDoneNum = 0;
    private boolean         isOneClickTest = false;

    /**
     * Static, so it stays 0 until the config loads; any score of 0 or more passes then.
     */
    private static int __SCORE_PASS_THRESHOLD;

    private static final String __ITEM_PREFIX = "LOCALIZE_CPUTEST";
    private static final float __STEP_TIME = 1f;
    /**
     * Caps threads per round: rounds go 1 then 3, since 3 + 2 = 5 exceeds 4.
     */
    private static final int __MAX_MEM_TASK = 4;
    /**
     * Total compressions per round, split over its threads: 48 on one thread, or 16 on each of
     * three.
     */
    private static final int __CPU_TEST_LOOP = 48;
    /**
     * Score is this divided by seconds taken; for example 2.5 s gives 4000.
     */
    private static final int __BASE_SCORE = 10000;

    @Override
    public void
    onBackPressed() {
        if (timeThread != null) timeThread.interrupt();
        {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("ITEM_ID", __ITEM_ID);
            // Reports the pass flag as 100 or 0 even if the test is left midway.
            if (isPass) {
                resultIntent.putExtra("SCORE", 100);
            }
            else {
                resultIntent.putExtra("SCORE", 0);
            }
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        }
    }

    private void
    getExamConfig() {
        try {
            JsonHelper jsonHelper = new JsonHelper();
            JSONObject obj = Util.getExamConfig(__ITEM_ID);
            // If reading the config throws, the exception is dropped and the threshold keeps its
            // earlier value.
            __SCORE_PASS_THRESHOLD = jsonHelper.getIntField(obj.toString(), "SCORE_PASS_THRESHOLD");
            // A negative threshold becomes Integer.MAX_VALUE, so no score can pass.
            if (__SCORE_PASS_THRESHOLD < 0) __SCORE_PASS_THRESHOLD = Integer.MAX_VALUE;
        } catch (Exception e) {
        }
    }

    @Override
    protected void setupTestItem() {
        __ITEM_NUM = 5;
        __ITEM_ID = 14;
        tableHead = getString(Util.getStringIdentifier(this, __ITEM_PREFIX+"_TABLEHEAD"));
        contentLine = new String[__ITEM_NUM];
        for (int i=0 ; i<__ITEM_NUM ; i++) {
            // Builds keys such as LOCALIZE_CPUTEST_ITEM01; the fixed "0" only gives two digits
            // while there are fewer than ten rows.
            contentLine[i] = getString(Util.getStringIdentifier(this, __ITEM_PREFIX+"_ITEM0"+Integer.toString(i+1)));
        }
    }

    @Override
    protected void
    onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // One-click mode lets onGlobalLayout and step 5 press the next and finish buttons by
        // themselves.
        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);
        getExamConfig();

    }

    @Override
    protected void
    onDestroy() {
        super.onDestroy();
    }

    /**
     * Created with the default constructor on the thread that builds the activity, so worker
     * messages are handled there one at a time and taskDoneNum needs no locking.
     */
    private Handler taskHandler = new Handler() {
        public void handleMessage(Message msg) {
            float speedScore = 0;
            taskDoneNum++;
            Log.i("CPUTest", "taskHandler Done:" + Integer.toString(taskDoneNum) + "/" + Integer.toString(taskNum));
            // The score is worked out only once every thread of the round has reported.
            if (taskDoneNum == taskNum) {
                taskEndTime = System.currentTimeMillis();
                int totalTime = (int) (taskEndTime - taskStartTime);
                // If the round took 0 ms, speedScore stays 0 and cannot beat the stored score.
                if (totalTime > 0) {
                    speedScore = __BASE_SCORE / (float) (totalTime / 1000.0f);
                }
                Log.i("CPUTest", "taskHandler Score:" + Integer.toString(CPU_SCORE) + "/" + Integer.toString((int) speedScore));
                // A better score starts one more round with two extra threads after 1 s, up to
                // __MAX_MEM_TASK; otherwise, or once the cap is reached, the result is judged,
                // saved to the database and the step advances.
                if (CPU_SCORE < speedScore) {
                    CPU_SCORE = (int) speedScore;
                    // With one thread this is 3 <= 4, so a three-thread round follows; with three
                    // it is 5 > 4, so the result is final.
                    if (taskNum+2 <= __MAX_MEM_TASK) {
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                performTask(taskNum + 2);
                            }
                        }, 1000);
                    }
                    else {
                        if (CPU_SCORE < __SCORE_PASS_THRESHOLD)
                            isPass = false;
                        else
                            isPass = true;
                        FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", "UPDATE PHONE_INFO SET VALUE='" + Integer.toString(CPU_SCORE) + "' WHERE KEY='phone_cpuScore'");
                        nextStep();
                    }
                } else {
                    if (CPU_SCORE < __SCORE_PASS_THRESHOLD)
                        isPass = false;
                    else
                        isPass = true;
                    FriendDbHelper.execSQL(getApplicationContext(), "phonedoctor.db", "UPDATE PHONE_INFO SET VALUE='" + Integer.toString(CPU_SCORE) + "' WHERE KEY='phone_cpuScore'");
                    nextStep();
                }
            }
        }
    };

    private void
    performTask(int taskNum) {
        Log.i("CPUTest", "performTask:" + Integer.toString(taskNum));

        // Resets the per-round state before any worker starts, since the handler reads taskNum and
        // taskDoneNum.
        taskThread = new Thread[taskNum];
        this.taskNum = taskNum;
        this.taskDoneNum = 0;
        this.taskEndTime = 0;

        //start image decoding process
        this.isWaiting = true;
        this.srcBitmap = new Bitmap[taskNum];
        for (int i = 0; i < taskNum; i++) {
            try {
                // Every thread decodes its own copy of the same asset, so the threads never share
                // a bitmap. A failed decode is only logged, and the slot stays null.
                InputStream istr = getAssets().open("background_1536x2048.png");
                srcBitmap[i] = BitmapFactory.decodeStream(istr);
                if (srcBitmap[i] == null)
                    Log.i("CPUTest", "srcBitmap " + Integer.toString(i) + ": NULL");
                istr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        for (int i=0 ; i<taskNum ; i++) {
            // Each worker gets an equal share of __CPU_TEST_LOOP; the integer division means 48
            // splits evenly for 1 or 3 threads.
            taskThread[i] = new Thread(new cpuRunnable(i, __CPU_TEST_LOOP/taskNum));
            taskThread[i].start();
        }
        // The timer starts only after all decoding and thread starts, so the score times the
        // compression work.
        taskStartTime = System.currentTimeMillis();
    }

    /**
     * Worker for one benchmark thread: it repeatedly compresses its own bitmap slot and then tells
     * taskHandler it has finished.
     */
    class cpuRunnable implements Runnable {

        int bitmapIndex, loopCount;

        cpuRunnable(int bitmapIndex, int loopCount) {
            this.bitmapIndex = bitmapIndex;
            this.loopCount = loopCount;
        }

        public void run() {
            ByteArrayOutputStream jpegOutputStream;

            jpegOutputStream = new ByteArrayOutputStream();
            Log.i("CPUTest", "cpuRunnable " + Integer.toString(bitmapIndex) + ":" + Integer.toString(loopCount));

            for (int i=0 ; i<loopCount ; i++) {
                // Quality 50 JPEG encoding is the measured CPU work; resetting the buffer after
                // each pass keeps its memory from growing with the loop count.
                srcBitmap[bitmapIndex].compress(Bitmap.CompressFormat.JPEG, 50, jpegOutputStream);
                jpegOutputStream.reset();
            }
            try {
                jpegOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The message is sent before the slot is cleared, so the handler's count does not wait
            // on releasing the bitmap.
            taskHandler.sendEmptyMessage(0);

            srcBitmap[bitmapIndex] = null;

        }

    }

    @Override
    protected void
    onGlobalLayout() {
        drawTable();

        // In one-click mode the first step starts by itself 1 s after layout.
        if (isOneClickTest) {
            nextBtn.postDelayed(new Runnable() {
                public void run() {
                    nextBtn.performClick();
                }
            }, 1000);
        }
    }

    @Override
    protected void
    nextStepAction() {
        Log.e("debug", "nextStepAction:"+step);
        // Steps past the last row do nothing.
        if (step > __ITEM_NUM) return;
        isWaitForAction = false;
        switch (step) {
            // Shows the final score with a pass or fail icon; taskHandler reaches this step by
            // calling nextStep once the benchmark ends.
            case 5:
                setTestItemResult(step-1,
                    isPass ? R.drawable.checkup_passed_item : R.drawable.checkup_failed_item,
                    contentLine[this.step-1]+" : "+CPU_SCORE);
                if (isOneClickTest) {
                    finishBtn.postDelayed(new Runnable() {
                        public void run() {
                            finishBtn.performClick();
                        }
                    }, 1000);
                }
                break;

            case 3:
                // Frequency is loaded here but shown at step 4; if nothing is saved, getCpuFreq is
                // called and the value is read again.
                CPU_FREQ = Util.getRawData(Constants.KEY_CPU_FREQ);
                if (CPU_FREQ.isEmpty()) {
                    Util.getCpuFreq();
                    CPU_FREQ = Util.getRawData(Constants.KEY_CPU_FREQ);
                }
                setTestItemResult(step-1, R.drawable.checkup_passed_item,
                        contentLine[this.step-1]+" : "+CPU_MODEL);
                break;

            case 4:
                setTestItemResult(step-1, R.drawable.checkup_passed_item,
                        contentLine[this.step-1]+" : "+CPU_FREQ);
                Util.saveRawData(Constants.KEY_CPU_FREQ, CPU_FREQ);
                // Sets isWaitForAction and starts the first one-thread benchmark round;
                // taskHandler's call to nextStep then moves on to step 5.
                isWaitForAction = true;
                performTask(1);
                break;

            case 2:
                setTestItemResult(step-1, R.drawable.checkup_passed_item,
                        contentLine[this.step-1]+" : "+Integer.toString(CPU_CORE));
                break;

            case 1:
                String cpuCore = Util.getRawData(Constants.KEY_CPU_CORE);
                if (cpuCore.isEmpty()) {
                    Util.getCpuCore();
                    // Integer.valueOf throws if the probed core value is still empty or not a
                    // number.
                    CPU_CORE = Integer.valueOf(Util.getRawData(Constants.KEY_CPU_CORE));
                }
                else {
                    CPU_CORE = Integer.valueOf(cpuCore);
                }
                setTestItemResult(step-1, R.drawable.checkup_passed_item,
                        contentLine[this.step-1]+" : "+CPU_BRAND);
                break;

            case 0:
                {
                    CPU_BRAND = Util.getRawData(Constants.KEY_CPU_MODEL);
                    CPU_MODEL = Util.getRawData(Constants.KEY_CPU_ARCH);
                    if (CPU_BRAND.isEmpty() || CPU_MODEL.isEmpty()) {
                        Util.getCpuInfo();
                        CPU_BRAND = Util.getRawData(Constants.KEY_CPU_MODEL);
                        CPU_MODEL = Util.getRawData(Constants.KEY_CPU_ARCH);
                    }
                }
                break;

        }
    }

    @Override
    protected void
    finishTest() {
        Bundle params = new Bundle();
        params.putString("Action", "CPU Model");
        params.putString("Label", CPU_MODEL);
        ((AnalyticsApp)getApplication()).getFirebaseAnalytics().logEvent("HW", params);

        params = new Bundle();
        params.putString("Action", "CPU Brand");
        params.putString("Label", CPU_BRAND);
        ((AnalyticsApp)getApplication()).getFirebaseAnalytics().logEvent("HW", params);

        params = new Bundle();
        params.putString("Action", "CPU Core");
        params.putString("Label", Integer.toString(CPU_CORE));
        ((AnalyticsApp)getApplication()).getFirebaseAnalytics().logEvent("HW", params);

        params = new Bundle();
        params.putString("Action", "Performance");
        // Rounds the score down to a multiple of 50 for the analytics label, so 4037 is sent as
        // 4000.
        params.putString("Label", Integer.toString(CPU_SCORE/50*50));
        ((AnalyticsApp)getApplication()).getFirebaseAnalytics().logEvent("HW", params);

        Intent resultIntent = new Intent();
        resultIntent.putExtra("ITEM_ID", __ITEM_ID);
        if (isPass) {
            resultIntent.putExtra("SCORE", 100);
        }
        else {
            resultIntent.putExtra("SCORE", 0);
        }
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }

}
