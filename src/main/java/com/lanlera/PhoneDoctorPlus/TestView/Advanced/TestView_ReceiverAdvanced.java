/*
 * Plays tones of 300, 2000, 8000 and 12000 Hz on the voice-call stream, each at five volume
 * levels, while the microphone records decibel readings; it then scores, charts and uploads them.
 * Each nextStepAction call scores the previous tone and calls initPlayer, whose RecordAudio task
 * finds a recorder, starts playback and files readings. The player's completion listener raises
 * the volume or, after the fifth level, calls addStep. A timer thread ticks a UI-thread Handler
 * that counts down stepRemainTime and calls nextStep. The reading lists are shared with the
 * recording thread under the activity lock, and a headset receiver blocks progress while a wired
 * headset is plugged in.
 */
package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.view.Layer;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.gun0912.tedpermission.PermissionListener;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.TestView.TestView2;
import com.lanlera.PhoneDoctorPlus.util.AudioCalculator;
import com.lanlera.PhoneDoctorPlus.util.Constants;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;
import com.lanlera.PhoneDoctorPlus.util.RealDoubleFFT;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestView_ReceiverAdvanced extends TestView2 {
    /**
     * Prefix of the string resource names; setupTestItem appends "_TABLEHEAD" or "_ITEM01" to
     * "_ITEM04" to it and looks each name up through Util.getStringIdentifier.
     */
    private static final String __ITEM_PREFIX = "LOCALIZE_RECEIVERTEST";
    /**
     * Seconds counted down per volume level; the handler subtracts 0.1 per 100 ms tick, so 5.0
     * runs out after about 50 ticks, about five seconds.
     */
    private static final float __STEP_TIME = 5.0f;
    private static final int REQUEST_MICROPHONE_PERMISSION_CODE = 101;
    /**
     * Overwritten by findAudioRecord with the sample rate of the recorder it accepts; it starts at
     * the first rate tried.
     */
    private int frequency = 44100;
    /**
     * Rates tried by findAudioRecord, highest first; the first rate that yields an initialized
     * recorder wins.
     */
    private static int[] mSampleRates = new int[] { 44100,24000,22050,16000,11025,8000};
    /**
     * Set by findAudioRecord to AudioRecord.getMinBufferSize of the accepted configuration;
     * doInBackground sizes its byte read buffer from it.
     */
    private int minBufferSize = 0;
    /**
     * Samples per short read and the FFT length. Field initializers run in declaration order, so
     * transformer below is built with 1024 only because this line comes first.
     */
    private int blockSize = 1024;
    private RealDoubleFFT transformer = new RealDoubleFFT(blockSize);
    /**
     * Set true after a successful prepare in initPlayer and cleared by the completion listener or
     * by a later initPlayer that cancels the task; the RecordAudio read loop runs only while it is
     * true.
     */
    private boolean isPlaying = false;
    private RecordAudio recordTask;
    /**
     * Pass flags per tone: _0 for 300 Hz, _1 for 2000 Hz, _2 for 8000 Hz, _3 for 12000 Hz. Each is
     * set true when checkResult counts at least one level in range, and all four feed the score
     * and the RESULT digits.
     */
    private boolean isPass_0 = false;
    private boolean isPass_1 = false;
    private boolean isPass_2 = false;
    private boolean isPass_3 = false;
    /**
     * The single current player; initPlayer releases any earlier one before making a new one, and
     * the completion listener releases it when a tone ends.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * Created lazily by addJsonArray; each scored tone adds five objects, one per volume level, so
     * a full run leaves 20 entries for saveLog.
     */
    private JSONArray dbsArray;
    /**
     * Readings in whole decibels per volume level: twentyDbs for level 0 (volume 0.2), fortyDbs
     * for 0.4, sixtyDbs for 0.6, eightDbs for 0.8 and hundredDbs for 1.0. RecordAudio adds to them
     * under the activity lock and nextStepAction replaces them after scoring each tone.
     */
    private List<Integer> twentyDbs;
    private List<Integer> fortyDbs;
    private List<Integer> sixtyDbs;
    private List<Integer> eightDbs;
    private List<Integer> hundredDbs;
    /**
     * The mode of each of the five level lists, in level order; addResultLine plots entry i at x =
     * i.
     */
    private List<Integer> modeList;

    /**
     * Stream volumes captured in onCreate before the test changes them, written back by
     * resumeVolume in onDestroy.
     */
    private int musicVolume;
    private int callVolume;
    /**
     * True only between checkSensor registering headsetReceiver and the first unregister in step 0
     * or onBackPressed.
     */
    private boolean isRegistered = false;
    /**
     * Puts the handler into the headset-unplug countdown: whole-second decrements, and finishTest
     * at zero instead of nextStep.
     */
    private boolean isWaitUnplug = false;
    /**
     * Seconds left in the current countdown. It is reset to __STEP_TIME for each new volume level,
     * set to 10 for the unplug wait, and set to 0 after the last level so the next tick moves on
     * at once.
     */
    private float stepRemainTime = __STEP_TIME;
    /**
     * Starts as MIC; findAudioRecord stores the source it accepted here so the next RecordAudio
     * tries that source first.
     */
    private int audioSource = MediaRecorder.AudioSource.MIC;
    /**
     * Null until layoutChart runs in step 1; addResultLine does nothing while it is null.
     */
    private LineChart chart;
    /**
     * Fractions of each stream's maximum volume, indexed by volumeStep.
     */
    private float[] volumeList = new float[] { 0.2f, 0.4f, 0.6f, 0.8f, 1.0f };
    /**
     * Index into volumeList, 0 to 4; the completion listener raises it after each play and sets it
     * back to 0 after the fifth.
     */
    private int volumeStep = 0;
    /**
     * Fixed view id so layoutLegend can place its legend row BELOW the chart.
     */
    private final int CHART_ID = 1234;
    /**
     * Starting left-axis range; layoutChart widens it to include the pass band with a five-unit
     * margin.
     */
    private float maximium = 95.0f;
    private float minimium = 50.0f;
    /**
     * Set true by checkResult once the exam configuration gives non-negative means for all four
     * levels. It is never cleared, so later calls also apply the audio standard rules.
     */
    private boolean isGetExamConfig = false;
    /**
     * Read from the "isOneClickTesting" extra; enables the automatic next-button clicks and the
     * unplug countdown.
     */
    private boolean isOneClickTest;
    /**
     * The one countdown thread. Every start site checks it for null and it is never reset, so at
     * most one is started per activity.
     */
    private Thread timeThread = null;

    /**
     * Built while the activity is constructed, so its view calls run on the UI thread while the
     * timer thread only sends empty messages. Each message is one tick. If stepRemainTime has run
     * out, it either ends the test (unplug wait) or restarts the countdown and calls nextStep;
     * otherwise it subtracts one second in the unplug wait or 0.1 second during a step.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (stepRemainTime <= 0) {
                // Unplug-wait example: starting at 10 and losing 1 per 1000 ms tick, the value
                // reaches 0 on the tenth tick. The eleventh tick hides the button and warning and
                // calls finishTest, about eleven seconds after the headset was found plugged in.
                if (isWaitUnplug) {
                    nextBtn.setVisibility(View.GONE);
                    warnMsgText.setVisibility(View.GONE);
                    finishTest();
                } else {
                    // Reset before nextStep so the next level or step gets a full five-second
                    // window.
                    stepRemainTime = __STEP_TIME;
                    nextStep();
                }
            } else {
                if (isWaitUnplug) {
                    stepRemainTime--;
                } else {
                    stepRemainTime -= 0.1f;
                }
            }
            super.handleMessage(msg);
        }
    };

    private Runnable myRunnable = new Runnable() {
        public void run() {
            if (!isWaitUnplug) {
                // The loop is picked from isWaitUnplug at the moment the thread starts: 100 ms
                // per tick for the step countdown, and 1000 ms while waiting for the headset to be
                // unplugged, back to 100 ms once the wait ends. The loop runs until step passes
                // __ITEM_NUM, which case 4 of nextStepAction brings about with its own step++.
                while (step <= __ITEM_NUM) {
                    handler.sendEmptyMessage(0);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt from onDestroy, onBackPressed or step 4 ends the thread
                        // here. An interrupt arriving outside sleep leaves the flag set, so the
                        // next sleep throws at once and the thread still returns.
                        e.printStackTrace();
                        return;
                    }
                }
            } else {
                while (step <= __ITEM_NUM) {
                    handler.sendEmptyMessage(0);
                    try {
                        Thread.sleep(isWaitUnplug ? 1000 : 100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }
    };
    private View.OnClickListener backPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Tracks wired headset plug changes while registered, from checkSensor until step 0 or
     * onBackPressed unregisters it.
     */
    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        // wired headset plugged receiver

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d("ReceiverTest","headsetReceiver");
            // A missing "state" extra reads as -1 and falls to the default case below.
            if (intent.hasExtra("state")) {
                Log.d("ReceiverTest","headsetReceiver state:"+Integer.toString(intent.getIntExtra("state", -1)));
            }

            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    // State 0 is unplugged. The button is enabled again and, in one-click mode,
                    // pressed after one second; clearing isWaitUnplug makes the handler count the
                    // five-second step again instead of ending the test.
                    case 0:
                        Log.d("ReceiverTest", "Headset is unplugged");
                        warnMsgText.setVisibility(View.GONE);
                        nextBtn.setAlpha(1.f);
                        nextBtn.setEnabled(true);
                        stepRemainTime = __STEP_TIME;
                        isWaitUnplug = false;
                        if (isOneClickTest) {
                            nextBtn .postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nextBtn.performClick();
                                }
                            } ,1000);
                        }
                        break;
                    case 1:
                        // State 1 is plugged, and the button stays disabled until an unplug event.
                        // In one-click mode the first plug starts the timer in unplug-wait mode
                        // with ten seconds; once the timer exists, a later plug changes only the
                        // button and warning.
                        Log.d("ReceiverTest", "Headset is plugged");
                        warnMsgText.setVisibility(View.VISIBLE);
                        nextBtn.setAlpha(0.5f);
                        nextBtn.setEnabled(false);
                        if (isOneClickTest) {
                            if (timeThread == null) {
                                stepRemainTime = 10.0f;
                                isWaitUnplug = true;
                                timeThread = new Thread(myRunnable);
                                timeThread.start();
                            }
                        }
                        break;
                    default:
                        Log.d("ReceiverTest","I have no idea what the headset state is");
                }
            }
        }
    };

    /**
     * Fills in the test's table settings: four items under result id 56, the permission check
     * turned on, and one label per item read from resources.
     */
    @Override
    protected void setupTestItem() {
        __ITEM_NUM = 4;
        __ITEM_ID = 56;
        // 要求權限
        isNeedCheckPermission = true;
        tableHead = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_TABLEHEAD"));
        contentLine = new String[__ITEM_NUM];

        for (int i = 0; i < __ITEM_NUM; i++) {
            // For i = 0 the key is "LOCALIZE_RECEIVERTEST_ITEM01", so the four items map to ITEM01
            // through ITEM04.
            contentLine[i] = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_ITEM0" + Integer.toString(i + 1)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);
        // Volumes are saved before anything can call setVolume, so resumeVolume in onDestroy
        // restores the values from before the test.
        saveOriginalVolume();
        // The lists must exist before the first RecordAudio adds to them and before checkResult
        // reads them.
        twentyDbs = new ArrayList<>();
        fortyDbs = new ArrayList<>();
        sixtyDbs = new ArrayList<>();
        eightDbs = new ArrayList<>();
        hundredDbs = new ArrayList<>();
        modeList = new ArrayList<>();
        createPlayerList();

        // When isAllRuleNotNull returns false, the JSON string stored under KEY_AUDIO_STANDARD is
        // passed to handleAudioStandard; checkResult and layoutChart later read the rules from
        // Constants.audioStandard.
        if (!isAllRuleNotNull()) {
            SharedPreferences prefs = getSharedPreferences("SHARED_PREF_NAME_AUDIO_STANDARD", Context.MODE_PRIVATE);
            String settings = prefs.getString("KEY_AUDIO_STANDARD", "");
            handleAudioStandard(settings);
        }
    }

    /**
     * Builds the table and registers the headset receiver through checkSensor. It then checks
     * AudioManager.isWiredHeadsetOn directly and applies the same button and timer rules as
     * headsetReceiver state 1.
     */
    @Override
    protected void onGlobalLayout() {
        drawTable();

        warnMsgText.setText(R.string.LOCALIZE_SPKTEST_WARN);
        // If the device has no microphone, checkSensor shows a dialog and leaves the receiver
        // unregistered; the code below still runs.
        checkSensor();

        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            boolean isConnected = mAudioManager.isWiredHeadsetOn();

            if (isConnected) {
                warnMsgText.setVisibility(View.VISIBLE);
                nextBtn.setAlpha(0.5f);
                nextBtn.setEnabled(false);

                if (isOneClickTest) {
                    if (timeThread == null) {
                        stepRemainTime = 10.0f;
                        isWaitUnplug = true;
                        Log.e("debug", "isWaitUnplug = true;");
                        timeThread = new Thread(myRunnable);
                        timeThread.start();
                    }
                }
            } else {
                // With no headset connected, one-click mode presses next after one second so the
                // test carries on without the user.
                if (isOneClickTest) {
                    nextBtn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBtn.performClick();
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Without FEATURE_MICROPHONE nothing can be measured, so a dialog that a touch outside cannot
     * close offers only a way back through onBackPressed. With every pass flag still false, that
     * reports a score of 0.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void checkSensor() {
        if (!Util.hasFeature(this, PackageManager.FEATURE_MICROPHONE)) {
            // No microphone
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_TITLE);
            builder.setMessage(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT);
            builder.setPositiveButton(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            });

            final AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            return;
        }

        // Registration happens only past the microphone check, and isRegistered records it so the
        // unregister paths know it happened.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, intentFilter);
        isRegistered = true;
    }

    @Override
    protected void onDestroy() {
        // Releases everything the test may hold, each in its own try so one failure does not skip
        // the rest: player, recording task, stream volumes, timer thread and, last, the headset
        // receiver, whose wrapper tolerates it already being unregistered.
        super.onDestroy();
        try {
            // The player is stopped here if it is playing, then released; the completion
            // listener also releases it itself after each tone.
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
        // Only a RUNNING task is cancelled. cancel(true) interrupts its thread and makes
        // isCancelled true, which ends the read loop and lets it release the recorder.
        if (recordTask != null && recordTask.getStatus() == AsyncTask.Status.RUNNING) {
            recordTask.cancel(true);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            resumeVolume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (timeThread != null) {
                timeThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        unregisterReceiver();
    }

    /**
     * Leaves early with a score from the tones judged so far: 100 if all four passed, 0 if none
     * did, else 60. For example, passes at 300 and 2000 Hz only give 60. Unlike finishTest it
     * sends no RESULT digits.
     */
    @Override
    public void onBackPressed() {
        if (isRegistered) {
            unregisterReceiver();
        }
        isRegistered = false;
        // Stopping the timer keeps the handler from calling nextStep or finishTest while the
        // activity finishes.
        if (timeThread != null) {
            timeThread.interrupt();
        }
        Intent i = new Intent();
        i.putExtra("ITEM_ID", __ITEM_ID);
        if (isPass_0 && isPass_1 && isPass_2 && isPass_3) {
            i.putExtra("SCORE", 100);
        } else if (!isPass_0 && !isPass_1 && !isPass_2 && !isPass_3) {
            i.putExtra("SCORE", 0);
        } else {
            i.putExtra("SCORE", 60);
        }
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Runs one step of the sequence, keyed on step. Step 0 starts the first tone; steps 1 to 4
     * score the tone just played, log its readings and plot it; steps 1 to 3 then start the next
     * tone. Step 4 moves step past __ITEM_NUM so later calls return at once.
     */
    @Override
    protected void nextStepAction() {
        Log.e("debug", "nextStepAction:" + step);
        // Guards against a late tick or click after the last step or while the activity is
        // closing.
        if (step > __ITEM_NUM || isFinishing()) {
            return;
        }
        isWaitForAction = false;
        // Each case from 1 on judges the tone played in the step before: case 1 scores 300 Hz,
        // case 2 scores 2000 Hz, case 3 scores 8000 Hz and case 4 scores 12000 Hz. This matches
        // the file initPlayer picks for steps 0 to 3. The lists are read and replaced under the
        // lock that RecordAudio takes to add to them.
        synchronized (this) {
        switch (step) {
            case 0:
                // The headset receiver is dropped once the test starts, so plugging a headset in
                // later no longer disables the button.
                if (isRegistered)
                    unregisterReceiver();
                isRegistered = false;
                initPlayer();
                isWaitForAction = true;
                break;
            case 1:
                // checkResult returns how many of four levels had their mode inside mean ± sd,
                // from 0 to 4. A 0 marks the item failed; 1 counts as a pass shown gray with the
                // SOME_BAD label; 2 to 4 count as good. For example, modes in range at only the
                // 0.4 and 0.6 levels give 2, a blue result.
                int sdResult = checkResult();
                if (sdResult == 0) {
                    isPass_0 = false;
                    setTestItemResult(step - 1, R.drawable.circle_red, contentLine[step - 1] + "：" + getString(R.string.LOCALIZE_COMMON_STATUS_FAILED));
                } else if (sdResult == 1) {
                    isPass_0 = true;
                    setTestItemResult(step - 1, R.drawable.circle_gray, contentLine[step - 1] + "：" + getString(R.string.LOCALIZE_COMMON_STATUS_SOME_BAD));
                } else {
                    isPass_0 = true;
                    setTestItemResult(step - 1, R.drawable.circle_blue, contentLine[step - 1] + "：" + getString(R.string.LOCALIZE_COMMON_STATUS_GOOD));
                }
                // The chart is built here, on the first scored tone, before addResultLine, which
                // does nothing while chart is null.
                layoutChart();
                // Modes are added in level order, 0.2 to 1.0, so each lands at its own x position
                // on the chart.
                modeList.add(majorityElement(twentyDbs));
                modeList.add(majorityElement(fortyDbs));
                modeList.add(majorityElement(sixtyDbs));
                modeList.add(majorityElement(eightDbs));
                modeList.add(majorityElement(hundredDbs));
                // Each level's raw list is logged with the tone's frequency and the tone's pass
                // flag, not a per-level result.
                addJsonArray(twentyDbs, 300, isPass_0, 0.2f);
                addJsonArray(fortyDbs, 300, isPass_0, 0.4f);
                addJsonArray(sixtyDbs, 300, isPass_0, 0.6f);
                addJsonArray(eightDbs, 300, isPass_0, 0.8f);
                addJsonArray(hundredDbs, 300, isPass_0, 1.0f);
                addResultLine(modeList, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_300), getResources().getColor(R.color.hz_300));

                // Fresh lists start the next tone's readings from empty; this runs under the lock,
                // so a recording thread cannot add between scoring and replacement.
                twentyDbs = new ArrayList<>();
                fortyDbs = new ArrayList<>();
                sixtyDbs = new ArrayList<>();
                eightDbs = new ArrayList<>();
                hundredDbs = new ArrayList<>();
                modeList = new ArrayList<>();
                initPlayer();
                isWaitForAction = true;
                break;
            case 2:
                int dbResult = checkResult();
                if (dbResult == 0) {
                    isPass_1 = false;
                    setTestItemResult(step - 1, R.drawable.circle_red, contentLine[step - 1] + "：" + getString(R.string.LOCALIZE_COMMON_STATUS_FAILED));
                } else if (dbResult == 1) {
                    isPass_1 = true;
                    setTestItemResult(step - 1, R.drawable.circle_gray, contentLine[step - 1] + "：" + getString(R.string.LOCALIZE_COMMON_STATUS_SOME_BAD));
                } else {
                    isPass_1 = true;
                    setTestItemResult(step - 1, R.drawable.circle_blue, contentLine[step - 1] + "：" + getString(R.string.LOCALIZE_COMMON_STATUS_GOOD));
                }
                modeList.add(majorityElement(twentyDbs));
                modeList.add(majorityElement(fortyDbs));
                modeList.add(majorityElement(sixtyDbs));
                modeList.add(majorityElement(eightDbs));
                modeList.add(majorityElement(hundredDbs));
                addJsonArray(twentyDbs, 2000, isPass_1, 0.2f);
                addJsonArray(fortyDbs, 2000, isPass_1, 0.4f);
                addJsonArray(sixtyDbs, 2000, isPass_1, 0.6f);
                addJsonArray(eightDbs, 2000, isPass_1, 0.8f);
                addJsonArray(hundredDbs, 2000, isPass_1, 1.0f);
                addResultLine(modeList, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_2000), getResources().getColor(R.color.hz_2000));


                twentyDbs = new ArrayList<>();
                fortyDbs = new ArrayList<>();
                sixtyDbs = new ArrayList<>();
                eightDbs = new ArrayList<>();
                hundredDbs = new ArrayList<>();
                modeList = new ArrayList<>();
                initPlayer();
                isWaitForAction = true;
                break;
            case 3:
                int revResult = checkResult();
                if (revResult == 0) {
                    isPass_2 = false;
                    setTestItemResult(step - 1, R.drawable.circle_red, contentLine[step - 1] + "：" + getString(R.string.LOCALIZE_COMMON_STATUS_FAILED));
                } else if (revResult == 1) {
                    isPass_2 = true;
                    setTestItemResult(step - 1, R.drawable.circle_gray, contentLine[step - 1] + "：" + getString(R.string.LOCALIZE_COMMON_STATUS_SOME_BAD));
                } else {
                    isPass_2 = true;
                    setTestItemResult(step - 1, R.drawable.circle_blue, contentLine[step - 1] + "：" + getString(R.string.LOCALIZE_COMMON_STATUS_GOOD));
                }
                modeList.add(majorityElement(twentyDbs));
                modeList.add(majorityElement(fortyDbs));
                modeList.add(majorityElement(sixtyDbs));
                modeList.add(majorityElement(eightDbs));
                modeList.add(majorityElement(hundredDbs));
                addJsonArray(twentyDbs, 8000, isPass_2, 0.2f);
                addJsonArray(fortyDbs, 8000, isPass_2, 0.4f);
                addJsonArray(sixtyDbs, 8000, isPass_2, 0.6f);
                addJsonArray(eightDbs, 8000, isPass_2, 0.8f);
                addJsonArray(hundredDbs, 8000, isPass_2, 1.0f);
                addResultLine(modeList, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_8000), getResources().getColor(R.color.hz_8000));

                twentyDbs = new ArrayList<>();
                fortyDbs = new ArrayList<>();
                sixtyDbs = new ArrayList<>();
                eightDbs = new ArrayList<>();
                hundredDbs = new ArrayList<>();
                modeList = new ArrayList<>();
                initPlayer();
                isWaitForAction = true;
                break;
            case 4:
                int frResult = checkResult();
                if (frResult == 0) {
                    isPass_3 = false;
                    setTestItemResult(step - 1, R.drawable.circle_red, contentLine[step - 1] + "：" + getString(R.string.LOCALIZE_COMMON_STATUS_FAILED));
                } else if (frResult == 1) {
                    isPass_3 = true;
                    setTestItemResult(step - 1, R.drawable.circle_gray, contentLine[step - 1] + "：" + getString(R.string.LOCALIZE_COMMON_STATUS_SOME_BAD));
                } else {
                    isPass_3 = true;
                    setTestItemResult(step - 1, R.drawable.circle_blue, contentLine[step - 1] + "：" + getString(R.string.LOCALIZE_COMMON_STATUS_GOOD));
                }
                modeList.add(majorityElement(twentyDbs));
                modeList.add(majorityElement(fortyDbs));
                modeList.add(majorityElement(sixtyDbs));
                modeList.add(majorityElement(eightDbs));
                modeList.add(majorityElement(hundredDbs));
                addJsonArray(twentyDbs, 12000, isPass_3, 0.2f);
                addJsonArray(fortyDbs, 12000, isPass_3, 0.4f);
                addJsonArray(sixtyDbs, 12000, isPass_3, 0.6f);
                addJsonArray(eightDbs, 12000, isPass_3, 0.8f);
                addJsonArray(hundredDbs, 12000, isPass_3, 1.0f);
                addResultLine(modeList, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_12000), getResources().getColor(R.color.hz_12000));
                // After this, step is 5, so the guard at the top returns for any later tick or
                // click.
                step++;

                // The upload starts only after all four tones are scored, so dbsArray holds all 20
                // entries.
                try {
                    saveLog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if (timeThread != null) {
                        timeThread.interrupt();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // In one-click mode the next button is pressed after one second to carry on
                // without the user.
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
    }

    /**
     * Plays the current step's tone at the current volume level and starts a recording task for
     * it. It cancels a recording still running, replaces the player, sets both streams to
     * volumeList[volumeStep], prepares the tone on the voice-call stream and leaves the start to
     * RecordAudio. The completion listener calls it again for each next level, so one call from
     * nextStepAction yields five plays, 0.2 to 1.0.
     */
    private void initPlayer() {
        // An earlier task is cancelled only while isPlaying still marks it as running.
        if (isPlaying && recordTask != null) {
            if (!recordTask.isCancelled()) {
                recordTask.cancel(true);
                isPlaying = false;
            }
        }
        // The old player may already have been released by its completion listener before this
        // call.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();
        Resources res = getResources();
        AssetFileDescriptor afd = null;
        // Any step other than 1 to 3 falls to the 300 Hz file, so afd is always assigned before
        // use.
        switch (step) {
            case 0:
            default:
                afd = res.openRawResourceFd(R.raw.soundtest_300hz);
                break;
            case 1:
                afd = res.openRawResourceFd(R.raw.soundtest_2000hz);
                break;
            case 2:
                afd = res.openRawResourceFd(R.raw.soundtest_8000hz);
                break;
            case 3:
                afd = res.openRawResourceFd(R.raw.soundtest_12000hz);
                break;
        }
        // Both the music and voice-call streams are set, though the player uses only the
        // voice-call stream.
        setVolume(volumeList[volumeStep]);
        try {
            // The player is not started here. RecordAudio starts it only once a recorder has been
            // found; if none is found, the tone never plays and the completion listener never
            // fires.
            mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            mMediaPlayer.prepare();
            isPlaying = true;
            // The task captures volumeStep when it is created, so its readings go to this level's
            // list.
            recordTask = new RecordAudio();
            recordTask.execute();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The descriptor is needed only by setDataSource and is closed here whether or not
        // preparing succeeded.
        try {
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // When a play ends, the listener releases the player and stops its recording. It then
        // either plays the same tone at the next volume with a fresh five-second countdown, or,
        // after level 4, calls addStep, resets the level and sets the countdown to 0 so the next
        // handler tick calls nextStep.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.e("debug", "onCompletion");
                mMediaPlayer.release();
                recordTask.cancel(true);
                isPlaying = false;
                // Example: volumeStep 4 means the 1.0 play has just ended, so the else branch runs
                // and the tone is complete after five plays.
                if (volumeStep < 4) {
                    volumeStep = volumeStep + 1;
                    stepRemainTime =__STEP_TIME;
                    initPlayer();
                } else {
                    addStep();
                    volumeStep = 0;
                    stepRemainTime = 0;
                }
            }
        });
    }

    /**
     * Records from the microphone while the tone plays. level is fixed when the task is made, so
     * readings that arrive after volumeStep moves on still go to the list for the volume they were
     * recorded at.
     */
    private class RecordAudio extends AsyncTask<Void, double[], Void> {
        private final int level = volumeStep;
        /**
         * Searches by rate, then encoding, then channel, then source for the first combination
         * whose AudioRecord reaches STATE_INITIALIZED, up to 6 × 2 × 2 × 4 = 96 tries. The chosen
         * rate, buffer size and source are stored in fields. Recorders that fail to initialize are
         * released, exceptions are logged and skipped, and null comes back if nothing works.
         */
        public AudioRecord findAudioRecord() {
            Log.d("ReceiverTest","RecordAudio findAudioRecord");
            for (int rate : mSampleRates) {
                for (short audioFormat : new short[]{ AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT }) {
                    for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                        for (int source : new int[]{audioSource, MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.DEFAULT}) {
                            try {
                                int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                                // getMinBufferSize reports ERROR_BAD_VALUE for combinations the
                                // device does not support; otherwise the recorder is built with
                                // exactly that minimum size.
                                if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                                    final AudioRecord recorder = new AudioRecord(source, rate, channelConfig, audioFormat, bufferSize);
                                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED){
                                        minBufferSize = bufferSize;
                                        Log.d("findAudioRecord",  "frequency:" + Integer.toString(rate));
                                        frequency = rate;
                                        audioSource = source;
                                        return recorder;
                                    }
                                    else
                                    {
                                        recorder.release();
                                        Log.d("findAudioRecord",  "!STATE_INITIALIZED:" + Integer.toString(rate) + "," + Integer.toString(audioFormat)+ "," + Integer.toString(channelConfig)+ "," + Integer.toString(bufferSize));
                                    }

                                }
                                else{
                                    Log.d("findAudioRecord",  "ERROR_BAD_VALUE:" + Integer.toString(rate) + "," + Integer.toString(audioFormat)+ "," + Integer.toString(channelConfig));
                                }
                            } catch (Exception e) {
                                Log.e("Stop failed","findAudioRecord" + e.toString());
                            }

                        }
                    }
                }
            }
            return null;
        }
        /**
         * Finds a recorder, starts the player and recording, then loops while isPlaying is true
         * and the task is not cancelled. Each pass reads a block of 16-bit samples for the FFT and
         * a separate byte block for the decibel reading, then files that reading. Without a
         * recorder it returns before the player is ever started.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Log.d("ReceiverTest","RecordAudio doInBackground");
            if (isCancelled())
                return null;
            AudioRecord audioRecord = findAudioRecord();
            if  (audioRecord == null)
                return null;

            short[] buffer = new short[blockSize];
            double[] toTransform = new double[blockSize];// Double型陣列
            // An IllegalStateException from either start is logged, and the loop still runs.
            try {
                mMediaPlayer.start();
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                Log.e("Recording failed", e.toString());
            }
            while (isPlaying && !isCancelled()) {
                // Allocated on each pass and sized to the recorder's minimum buffer. It is read
                // right after the short buffer, so the two hold consecutive audio rather than the
                // same samples.
                byte[] audioByte = new byte[minBufferSize];
                int bufferReadResult = audioRecord.read(buffer, 0, blockSize);
                audioRecord.read(audioByte, 0, minBufferSize);
                // Each sample is scaled into about -1 to 1; for example, 16384 becomes 16384 /
                // 32767 ≈ 0.5. Entries past bufferReadResult keep the values from the previous
                // pass, and a negative result copies nothing.
                for (int i = 0; i < blockSize && i < bufferReadResult; i++) {
                    toTransform[i] = (double) buffer[i] / Short.MAX_VALUE;
                }
                // The first input sample is zeroed before the transform, which works in place on
                // toTransform.
                toTransform[0] = 0;
                transformer.ft(toTransform);// FFT演算
                publishProgress(toTransform);

                // The decibel value comes from the byte block alone and is truncated to an int
                // when filed.
                AudioCalculator audioCalculator = new AudioCalculator(audioByte);
                audioCalculator.getAmplitude();
                Log.e("debug", "(int) audioCalculator.getDecibel():" + (int) audioCalculator.getDecibel());
                // Each reading is filed under the volume level current when the task was created,
                // truncated to an int, and nothing is added once the task has been cancelled.
                synchronized (TestView_ReceiverAdvanced.this) {
                    if (!isCancelled()) {
                        switch (level) {
                            case 0:
                                twentyDbs.add((int) audioCalculator.getDecibel());
                                break;
                            case 1:
                                fortyDbs.add((int) audioCalculator.getDecibel());
                                break;
                            case 2:
                                sixtyDbs.add((int) audioCalculator.getDecibel());
                                break;
                            case 3:
                                eightDbs.add((int) audioCalculator.getDecibel());
                                break;
                            case 4:
                                hundredDbs.add((int) audioCalculator.getDecibel());
                                break;
                        }
                    }
                }
            }

            // Reached once the loop ends through cancel or isPlaying going false; the recorder is
            // stopped and released here.
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (IllegalStateException e) {
                Log.e("Stop failed", e.toString());
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(double[]... toTransform) {

        }
    }


    /**
     * Puts back the music and voice-call volumes that saveOriginalVolume read in onCreate.
     */
    private void resumeVolume() {//恢复
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    private void saveOriginalVolume() {
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager != null) {
            musicVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            callVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }
    }

    /**
     * Sets both streams to a fraction of their own maximum, truncated. With a voice-call maximum
     * of 7 and index 0.4, 0.4 × 7 = 2.8 gives 2; a music maximum of 15 at 1.0 gives 15.
     */
    private void setVolume(float index) {
        // 获取AudioManager引用
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (index * audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int) (index * audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL)), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    /**
     * Returns the most frequent value by counting each value in a HashMap, then keeping the first
     * key with a strictly higher count. For [84, 84, 85] the counts are 84→2 and 85→1, so 84 comes
     * back. Ties go to whichever key HashMap iteration reaches first, and an empty list gives 0.
     */
    public int majorityElement(List<Integer> nums) {
        Map<Integer, Integer> map = new HashMap<Integer, Integer>();
        for (int num : nums) {
            Integer count = map.get(num);
            if (count == null)
                count = 1;
            else
                count = count + 1;
            map.put(num, count);
        }
        int temp = 0;
        int num = 0;
        for (int key : map.keySet()) {
            if (map.get(key) > temp) {
                temp = map.get(key);
                num = key;
            }
        }
        return num;
    }

    /**
     * Counts how many of four volume levels had their mode strictly inside mean ± sd, so it
     * returns 0 to 4. Limits start from the exam configuration for item 56; once that has
     * non-negative means, the receiver rule in Constants.audioStandard overrides them. fortyDbs,
     * sixtyDbs, eightDbs and hundredDbs are checked against the forty, sixty, eighty and hundred
     * rules; twentyDbs is not checked.
     */
    private int checkResult() {
        int result = 0;
        // A mean left at Integer.MAX_VALUE gives a lower bound far above any decibel mode with an
        // ordinary sd, so that level cannot count.
        int fortyLimitUpper = Integer.MAX_VALUE;
        int sixtyLimitUpper = Integer.MAX_VALUE;
        int eightyLimitUpper = Integer.MAX_VALUE;
        int hundredLimitUpper = Integer.MAX_VALUE;
        try {
            JSONObject examJson = Util.getExamConfig(__ITEM_ID);
            JsonHelper parser = new JsonHelper();
            int fortyMean = parser.getIntField(examJson.toString(), "fortyMean");
            sixtyLimitUpper = parser.getIntField(examJson.toString(), "sixtyMean");
            eightyLimitUpper = parser.getIntField(examJson.toString(), "eightyMean");
            hundredLimitUpper = parser.getIntField(examJson.toString(), "hundredMean");
            // The means are kept only when all four are non-negative; otherwise the three upper
            // limits are set back to Integer.MAX_VALUE. fortyMean stays in a local until this
            // check, so fortyLimitUpper is assigned only here.
            if ((fortyMean >= 0)
                    && (sixtyLimitUpper >= 0)
                    && (eightyLimitUpper >= 0)
                    && (hundredLimitUpper >= 0)) {
                isGetExamConfig = true;
                fortyLimitUpper = fortyMean;
            } else {
                sixtyLimitUpper = Integer.MAX_VALUE;
                eightyLimitUpper = Integer.MAX_VALUE;
                hundredLimitUpper = Integer.MAX_VALUE;
            }
        } catch (Exception e) {
            // Any failure while reading the configuration leaves all four means at
            // Integer.MAX_VALUE.
            sixtyLimitUpper = Integer.MAX_VALUE;
            eightyLimitUpper = Integer.MAX_VALUE;
            hundredLimitUpper = Integer.MAX_VALUE;
        }
        // An sd of Integer.MIN_VALUE makes the range empty, because the lower bound, mean +
        // 2147483648, is above the upper bound, mean - 2147483648. forty_sd is assigned only after
        // all four keys parse, and the catch resets the other three, so a failure on any key
        // leaves all four at this default.
        float forty_sd = Integer.MIN_VALUE;
        float sixty_sd;
        float eighty_sd;
        float hundred_sd;
        try {
            JSONObject examJson = Util.getExamConfig(__ITEM_ID);
            JsonHelper parser = new JsonHelper();
            float fortySd = Float.parseFloat(parser.getField(examJson.toString(), "fortySd"));
            sixty_sd = Float.parseFloat(parser.getField(examJson.toString(), "sixtySd"));
            eighty_sd = Float.parseFloat(parser.getField(examJson.toString(), "eightySd"));
            hundred_sd = Float.parseFloat(parser.getField(examJson.toString(), "hundredSd"));
            forty_sd = fortySd;
        } catch (Exception e) {
            sixty_sd = Integer.MIN_VALUE;
            eighty_sd = Integer.MIN_VALUE;
            hundred_sd = Integer.MIN_VALUE;
        }
        // Each rule's mean and sd are replaced together. If a getter throws partway, the rules
        // already copied stay and the rest keep their configuration values.
        if (isGetExamConfig) {
            try {
                if (Constants.audioStandard != null) {
                    if (Constants.audioStandard.getBackMicRule() != null) {
                        if (Constants.audioStandard != null
                                && Constants.audioStandard.getBackMicRule().getReceiverRule() != null) {//防呆
                            fortyLimitUpper = Constants.audioStandard.getBackMicRule().getReceiverRule().getFortyPer().getMean();
                            forty_sd = Constants.audioStandard.getBackMicRule().getReceiverRule().getFortyPer().getSd();
                        }
                        if (Constants.audioStandard != null
                                && Constants.audioStandard.getBackMicRule().getReceiverRule() != null) {//防呆
                            eightyLimitUpper = Constants.audioStandard.getBackMicRule().getReceiverRule().getEightyPer().getMean();
                            eighty_sd = Constants.audioStandard.getBackMicRule().getReceiverRule().getEightyPer().getSd();
                        }
                        if (Constants.audioStandard != null
                                && Constants.audioStandard.getBackMicRule().getReceiverRule() != null) {//防呆
                            sixtyLimitUpper = Constants.audioStandard.getBackMicRule().getReceiverRule().getSixtyPer().getMean();
                            sixty_sd = Constants.audioStandard.getBackMicRule().getReceiverRule().getSixtyPer().getSd();
                        }
                        if (Constants.audioStandard != null
                                && Constants.audioStandard.getBackMicRule().getReceiverRule() != null) {//防呆
                            hundredLimitUpper = Constants.audioStandard.getBackMicRule().getReceiverRule().getHundredPer().getMean();
                            hundred_sd = Constants.audioStandard.getBackMicRule().getReceiverRule().getHundredPer().getSd();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Pairing is by level: majority1 comes from eightDbs (0.8) and majority2 from sixtyDbs
        // (0.6), matching the eighty and sixty checks below.
        int majority0 = majorityElement(fortyDbs);
        int majority1 = majorityElement(eightDbs);
        int majority2 = majorityElement(sixtyDbs);
        int majority3 = majorityElement(hundredDbs);
        // Both bounds are strict: with mean 80 and sd 5, a mode of 76 to 84 counts, while 75 or 85
        // does not.
        if (majority0 > fortyLimitUpper - forty_sd && majority0 < fortyLimitUpper + forty_sd) {
            result++;
        }
        if (majority2 > sixtyLimitUpper - sixty_sd && majority2 < sixtyLimitUpper + sixty_sd) {
            result++;
        }
        if (majority1 > eightyLimitUpper - eighty_sd && majority1 < eightyLimitUpper + eighty_sd) {
            result++;
        }
        if (majority3 > hundredLimitUpper - hundred_sd && majority3 < hundredLimitUpper + hundred_sd) {
            result++;
        }
        return result;
    }

    /**
     * Appends one entry per call to the log array, creating the array on first use.
     */
    private void addJsonArray(List<Integer> dbs, int frequency, boolean pass, float level) {
        if (dbsArray == null) {
            dbsArray = new JSONArray();
        }
        dbsArray.put(genDbsObject(dbs, frequency, pass, level));
    }

    /**
     * Starts the countdown thread unless one already exists, whether from an earlier call or from
     * a headset plug in one-click mode.
     */
    @Override
    protected void startTimeThread() {
        if (timeThread == null) {
            Log.e("debug", "startTimeThread");
            timeThread = new Thread(myRunnable);
            timeThread.start();
        }
    }

    /**
     * Builds one log entry from a level's readings: the raw values under VOLUME, the tone
     * frequency, the volume fraction, and RESULT 1 or 0 from the tone's pass flag. A JSONException
     * is logged and the entry is returned with whatever keys it already had.
     */
    private JSONObject genDbsObject(List<Integer> dbs, int frequency, boolean pass, float level) {
        JSONObject obj = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (Integer x : dbs)
                jsonArray.put(x);
            obj.accumulate("RECODER", "backmic");
            obj.accumulate("VOLUME", jsonArray);
            obj.accumulate("PLAYER", "receiver");
            obj.accumulate("FREQUENCY", frequency);
            obj.accumulate("CHANNEL", "Dual");
            obj.accumulate("VOLUME_LEVEL", level);
            obj.accumulate("RESULT", pass ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Adds one tone's five modes to the chart as a coloured line at x = 0 to 4, and widens the
     * left axis to five units past any mode outside it. For example, a mode of 98 against a
     * maximum of 95 moves the maximum to 103. nextStepAction gives it exactly five modes each
     * time.
     */
    private void addResultLine(List<Integer> modeList, String title, int color) {
        if (chart == null) {
            return;
        }
        ArrayList<Entry> values = new ArrayList<>();
        AxisBase leftAxis = chart.getAxisLeft();

        for (int i = 0; i < 5; i++) {
            values.add(new Entry(i, modeList.get(i)));
            if (modeList.get(i) > leftAxis.getAxisMaximum()) {
                leftAxis.setAxisMaximum(modeList.get(i) + 5);
            }
            if (modeList.get(i) < leftAxis.getAxisMinimum()) {
                leftAxis.setAxisMinimum(modeList.get(i) - 5);
            }
        }
        LineDataSet set1 = new LineDataSet(values, title);

        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setHighLightColor(Color.RED);
        set1.setDrawValues(false);
        set1.setValueTextSize(12);
        set1.setCircleColor(color);
        set1.setColor(color);
        set1.setCircleHoleColor(color);

        // The new set is appended to the data sets already on the chart, so the two band sets from
        // layoutChart and every earlier tone line stay.
        LineData data = chart.getData();

        List<ILineDataSet> dataSets = data.getDataSets();
        dataSets.add(set1);
        data = new LineData(dataSets);
        data.setDrawValues(false);
        Legend l = chart.getLegend();
        l.setTextSize(12);
        chart.setData(data);
        chart.notifyDataSetChanged();
        chart.invalidate();
    }

    /**
     * Sends one JSON log with the device and model names, the overall result and every per-level
     * entry; RESULT is 1 only if all four tones passed. The post runs on its own thread because
     * Android does not allow network calls on the UI thread.
     */
    private void saveLog() {
        JSONObject log = new JSONObject();
        try {
            log.accumulate("DEVICE_NAME", Build.DEVICE);
            log.accumulate("MODEL_NAME", Build.MODEL);
            log.accumulate("EXAM", "receiver");
            log.accumulate("RESULT", isPass_0 && isPass_1 && isPass_2 && isPass_3 ? 1 : 0);
            log.accumulate("DATA", dbsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final JSONObject l = log;
        final String r = l.toString();
        if (r != null && !r.isEmpty()) {
            final RESTHelper restHelper = new RESTHelper(this);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    restHelper.__sendPost(RESTHelper.serviceUrl("https://api.service.example/api/pdp_device/log/upload"), l.toString(), false);
                }
            });
            thread.start();
        }
    }

    /**
     * Builds the chart once, in step 1, with axis titles, x labels for the five volume levels, and
     * a pass band from the receiver rule's mean ± sd at each level. The band is two white-filled
     * lines over a grid background in the pass-range colour: the upper line fills up to the axis
     * maximum and the lower line fills down to the axis minimum, so only the area between them
     * shows that colour.
     */
    private void layoutChart() {
        TextView decibelTitle = customizeTextView(getString(R.string.LOCALIZE_VOLUME_TEST_DECIBEL), 10, 0, 3, Color.BLACK);
        TextView volumeTtitle = customizeTextView(getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME), 10, 0, 5, Color.BLACK);
        chart = new LineChart(this);
        chart.setId(CHART_ID);
        chart.setBackgroundColor(Color.WHITE);
        chart.setGridBackgroundColor(getResources().getColor(R.color.hz_pass_range));
        chart.setDrawGridBackground(true);

        Description description = new Description();
        description.setText("");
        description.setTextColor(Color.BLUE);
        chart.setDescription(description);
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(true);
        xAxis.setGridLineWidth(5);
        xAxis.setAxisLineColor(Color.LTGRAY);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(true);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setTextSize(12);
        xAxis.setLabelCount(4);
        // IndexAxisValueFormatter labels x index 0 to 4 with these strings, in order.
        final String[] values = new String[] {
                getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME_20),
                getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME_40),
                getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME_60),
                getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME_80),
                getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME_100)
        };
        xAxis.setValueFormatter(new IndexAxisValueFormatter(values));

        ArrayList<Entry> yVals1 = new ArrayList<>();
        ArrayList<Entry> yVals2 = new ArrayList<>();
        // The upper edge is mean + sd per level; x 0 and x 1 both use the forty rule.
        yVals1.add(new Entry(0.01f, Constants.audioStandard.getBackMicRule().getReceiverRule().getFortyPer().getMean() + Constants.audioStandard.getBackMicRule().getReceiverRule().getFortyPer().getSd()));
        yVals1.add(new Entry(1f, Constants.audioStandard.getBackMicRule().getReceiverRule().getFortyPer().getMean() + Constants.audioStandard.getBackMicRule().getReceiverRule().getFortyPer().getSd()));
        yVals1.add(new Entry(2f, Constants.audioStandard.getBackMicRule().getReceiverRule().getSixtyPer().getMean() + Constants.audioStandard.getBackMicRule().getReceiverRule().getSixtyPer().getSd()));
        yVals1.add(new Entry(3f, Constants.audioStandard.getBackMicRule().getReceiverRule().getEightyPer().getMean() + Constants.audioStandard.getBackMicRule().getReceiverRule().getEightyPer().getSd()));
        yVals1.add(new Entry(4f, Constants.audioStandard.getBackMicRule().getReceiverRule().getHundredPer().getMean() + Constants.audioStandard.getBackMicRule().getReceiverRule().getHundredPer().getSd()));

        // The lower edge is mean - sd per level, at the same x positions as the upper edge.
        yVals2.add(new Entry(0.01f, Constants.audioStandard.getBackMicRule().getReceiverRule().getFortyPer().getMean() - Constants.audioStandard.getBackMicRule().getReceiverRule().getFortyPer().getSd()));
        yVals2.add(new Entry(1f, Constants.audioStandard.getBackMicRule().getReceiverRule().getFortyPer().getMean() - Constants.audioStandard.getBackMicRule().getReceiverRule().getFortyPer().getSd()));
        yVals2.add(new Entry(2f, Constants.audioStandard.getBackMicRule().getReceiverRule().getSixtyPer().getMean() - Constants.audioStandard.getBackMicRule().getReceiverRule().getSixtyPer().getSd()));
        yVals2.add(new Entry(3f, Constants.audioStandard.getBackMicRule().getReceiverRule().getEightyPer().getMean() - Constants.audioStandard.getBackMicRule().getReceiverRule().getEightyPer().getSd()));
        yVals2.add(new Entry(4f, Constants.audioStandard.getBackMicRule().getReceiverRule().getHundredPer().getMean() - Constants.audioStandard.getBackMicRule().getReceiverRule().getHundredPer().getSd()));


        // Example: an upper edge of 98 exceeds the starting 95, so the maximum becomes 103; a
        // lower edge of 40 moves the minimum from 50 to 35.
        for (Entry entry : yVals1) {
            if (entry.getY() > maximium) {
                maximium = entry.getY() + 5;
            }
        }

        for (Entry entry : yVals2) {
            if (entry.getY() < minimium) {
                minimium = entry.getY() - 5;
            }
        }

        LineDataSet set2 = new LineDataSet(yVals2, "");
        set2.setAxisDependency(YAxis.AxisDependency.LEFT);
        set2.setColor(Color.WHITE);
        set2.setDrawCircles(false);
        set2.setLineWidth(2f);
        set2.setCircleRadius(3f);
        set2.setFillAlpha(255);
        set2.setDrawFilled(true);
        set2.setFillColor(Color.WHITE);
        set2.setHighLightColor(Color.argb(100, 51, 181, 229));
        set2.setDrawCircleHole(false);
        set2.setDrawHighlightIndicators(false);
        set2.setDrawHorizontalHighlightIndicator(false);
        // Read at draw time, so the fill follows any later axis change made by addResultLine.
        set2.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return chart.getAxisLeft().getAxisMinimum();
            }
        });

        LineDataSet set1 = new LineDataSet(yVals1, "");
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(Color.WHITE);
        set1.setDrawCircles(false);
        set1.setLineWidth(2f);
        set1.setCircleRadius(3f);
        set1.setFillAlpha(255);
        set1.setDrawFilled(true);
        set1.setFillColor(Color.WHITE);
        set1.setDrawCircleHole(false);
        set1.setHighLightColor(Color.argb(100, 51, 181, 229));
        set1.setDrawHighlightIndicators(false);
        set1.setDrawHorizontalHighlightIndicator(false);
        set1.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return chart.getAxisLeft().getAxisMaximum();
            }
        });

        // The lower set goes first and the upper second; addResultLine appends the tone lines
        // after these two.
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set2); // add the datasets
        dataSets.add(set1); // add the datasets

        // create a data object with the datasets
        LineData data = new LineData(dataSets);
        data.setDrawValues(false);
        // set data
        chart.setData(data);
        chart.getLegend().setEnabled(false);

        // Only the left axis is shown. Its range, set from maximium and minimium, is where the two
        // fill formatters send the white fills.
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setTextSize(12);
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);
        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMinimum(minimium);
        leftAxis.setAxisMaximum(maximium);
        leftAxis.setGridLineWidth(5);
        leftAxis.setAxisLineColor(Color.GRAY);
        leftAxis.setDrawAxisLine(true);

        chart.notifyDataSetChanged();

        // The title gets id 111 so the chart can be placed BELOW it; the volume title sits to the
        // chart's right, aligned with its bottom.
        backgroundLayer.addLayer(decibelTitle, 60, 950, 880, RelativeLayout.LayoutParams.WRAP_CONTENT);
        decibelTitle.setId(111);
        RelativeLayout.LayoutParams params = backgroundLayer.generateNewLayout(50, 0, 900, 630, true);
        params.addRule(RelativeLayout.BELOW, decibelTitle.getId());
        backgroundLayer.addView(chart, params);

        params = backgroundLayer.generateNewLayout(0, 0, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        params.addRule(RelativeLayout.RIGHT_OF, chart.getId());
        params.addRule(RelativeLayout.ALIGN_BOTTOM, chart.getId());
        params.leftMargin = backgroundLayer.calW(10);
        backgroundLayer.addView(volumeTtitle, params);
        chart.getDescription().setEnabled(false);
        layoutLegend();
    }

    /**
     * Adds a row of four coloured dots with the tone names under the chart, found by CHART_ID, and
     * under that row a single entry for the pass range. The row's id 123 is set before the range
     * entry's BELOW rule reads it.
     */
    private void layoutLegend() {
        LinearLayout group = new LinearLayout(this);
        group.setOrientation(LinearLayout.HORIZONTAL);
        group.addView(genLegend(R.drawable.circle_hz300, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_300)));
        group.addView(genLegend(R.drawable.circle_hz2000, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_2000)));
        group.addView(genLegend(R.drawable.circle_hz8000, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_8000)));
        group.addView(genLegend(R.drawable.circle_hz12000, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_12000)));
        RelativeLayout.LayoutParams params = backgroundLayer.generateNewLayout(100, 0, 880, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        params.addRule(RelativeLayout.BELOW, CHART_ID);
        params.topMargin = backgroundLayer.calH(10);
        backgroundLayer.addView(group, params);
        group.setId(123);

        Layer range = genLegend(R.drawable.circle_range, getString(R.string.LOCALIZE_VOLUME_TEST_PASS_RANGE));
        params = backgroundLayer.generateNewLayout(100, 0, 880, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        params.addRule(RelativeLayout.BELOW, group.getId());
        backgroundLayer.addView(range, params);
    }

    /**
     * Builds one legend item in a Layer: a square image from the drawable r with a text label
     * beside it. The cast relies on addSquareLayer having given the image RelativeLayout params,
     * which then get CENTER_VERTICAL so the dot lines up with the text.
     */
    private Layer genLegend(int r, String content) {
        Layer legend = new Layer(this, screenWidth, screenHeight);
        ImageView legend_circle = new ImageView(this);
        legend_circle.setBackgroundResource(r);
        TextView legend_content = customizeTextView(content, 12, 0, 3, Color.BLACK);
        legend.addSquareLayer(legend_circle,10, 0, 25);
        legend.addLayer(legend_content,50, 0, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) legend_circle.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        legend_circle.setLayoutParams(params);
        return legend;
    }

    private void createPlayerList() {
        for (int i = 0; i < 20; i++) {
        }
    }

    /* fake data */
    private void setFakeData() {
        Integer[] dbs = new Integer[] { 0, 6, 52, 57, 87, 87, 88, 87, 86, 86, 85, 85, 85, 85, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 87};
        for (int i = 0; i < dbs.length; i++) {
            int deviation = (int) (Math.random() * 8) + 1;
            if (dbs[i] > 70 && dbs[i] < 100) {
                if (deviation % 2 == 0) {
                    dbs[i] = dbs[i] + deviation;
                } else {
                    dbs[i] = dbs[i] - deviation;
                }
            }
        }

        switch (volumeStep) {
            case 0:
                Collections.addAll(twentyDbs, dbs);
                break;
            case 1:
                Collections.addAll(fortyDbs, dbs);
                break;
            case 2:
                Collections.addAll(sixtyDbs, dbs);
                break;
            case 3:
                Collections.addAll(eightDbs, dbs);
                break;
            case 4:
                Collections.addAll(hundredDbs, dbs);
                break;
        }
    }

    /**
     * Asks for RECORD_AUDIO through Util.checkPermissions. When it is granted, the spinner is
     * shown and show_hide_nextbtnAnimation runs. When it is denied, the settings dialog appears
     * only if shouldShowRequestPermissionRationale returns false, as it does after the user has
     * chosen not to be asked again.
     */
    protected void checkMicrophonePermission() {
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        Util.checkPermissions(this, permissions, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                spinner.setVisibility(View.VISIBLE);
                show_hide_nextbtnAnimation();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    showPermitPermissionDialog();
                }
            }
        });
    }

    /**
     * Offers to open the system's app-details settings page for the package in the URI, or to
     * close the dialog; a touch outside does not close it.
     */
    private void showPermitPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.LOCALIZE_CANNOT_GRANTED_PERMISSION);
        builder.setPositiveButton(R.string.LOCALIZE_COMMON_GO_TO_SETTING, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.lanlera.PhoneDoctorPlus2")));
            }
        });
        builder.setNegativeButton(R.string.LOCALIZE_CHECKUP_RESET_ALERT_NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * The parent's permission hook is routed to the microphone request.
     */
    @Override
    protected void checkPermission() {
        checkMicrophonePermission();
    }

    /**
     * Ends the test normally. RESULT holds one digit per tone, 12000 Hz first and 300 Hz last, and
     * SCORE follows the same 100, 0 or 60 rule as onBackPressed. For example, passes at 300 and
     * 2000 Hz only give "0011" and a score of 60.
     */
    @Override
    protected void finishTest() {
        String result = String.format(Locale.US,"%d%d%d%d",
                isPass_3?1:0,
                isPass_2?1:0,
                isPass_1?1:0,
                isPass_0?1:0);
        Intent i = new Intent();
        i.putExtra("ITEM_ID", __ITEM_ID);

        i.putExtra("RESULT", result);
        if (isPass_0 && isPass_1 && isPass_2 && isPass_3) {
            i.putExtra("SCORE", 100);
        } else if (!isPass_0 && !isPass_1 && !isPass_2 && !isPass_3) {
            i.putExtra("SCORE", 0);
        } else {
            i.putExtra("SCORE", 60);
        }
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered. It is caught here, so onDestroy can call this after step 0 or onBackPressed has
     * already unregistered.
     */
    private void unregisterReceiver() {
        try {
            unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }
}
