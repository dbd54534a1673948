/*
 * Runs a four-stage microphone check inside the TestView2 screen flow. For each of four tones
 * (300, 2000, 8000 and 12000 Hz, the figures the results are logged under) it plays the tone at
 * five stream volumes, 20 to 100 percent, while a RecordAudio background task records the
 * microphone and files integer decibel readings per volume. A timer thread sends ticks to a
 * main-thread handler that counts down stepRemainTime, and each media completion either raises
 * volumeStep and replays or ends the stage. For steps 1 to 4, nextStepAction judges the tone
 * played before with checkResult, marks its table row, plots the per-volume modes on a chart and
 * appends the raw readings to dbsArray; after the last tone the readings are posted as JSON. A
 * headset receiver blocks the start while a wired headset is plugged in, and in one-click mode the
 * next button is pressed automatically.
 */
package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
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
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.view.Layer;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestView_MicAdvanced extends TestView2 {
    /**
     * Prefix for the row label string names. setupTestItem appends "_ITEM0" and a 1-based index,
     * so row 0 looks up LOCALIZE_MICTEST_ITEM01 and row 3 looks up LOCALIZE_MICTEST_ITEM04. The
     * single digit after the 0 only forms valid names while __ITEM_NUM stays below 10.
     */
    private final static String __ITEM_PREFIX = "LOCALIZE_MICTEST";
    /**
     * Countdown length in seconds for one tone play. The handler takes 0.1 off per 100 ms tick, so
     * 5 seconds is about 50 ticks; the headset wait uses twice this value, counted in whole-second
     * ticks.
     */
    private static final float __STEP_TIME = 5;
    /**
     * Sample rates tried by findAudioRecord, highest first, so the first rate the device accepts
     * becomes frequency.
     */
    private static int[] mSampleRates = new int[] { 44100, 24000, 22050, 16000, 11025, 8000 };
    /**
     * View id given to the chart so the volume label and the legend row can be placed RIGHT_OF and
     * BELOW it in the RelativeLayout; it has to differ from the ids 111 and 123 used for the
     * decibel label and the legend row.
     */
    private final int CHART_ID = 1234;
    private static final int REQUEST_MICROPHONE_PERMISSION_CODE = 101;
    /**
     * Set by checkResult once all four means from the exam config read as non-negative. It is
     * never cleared, so later stages keep reading Constants.audioStandard limits even if a later
     * config read falls back.
     */
    private boolean isGetExamConfig = false;
    private RecordAudio recordTask;
    private MediaPlayer mMediaPlayer;
    /**
     * Sample rate of the recorder actually opened; findAudioRecord overwrites it on success.
     */
    private int frequency = 44100;
    /**
     * Number of 16-bit samples read per pass and fed to the FFT; transformer is built for this
     * size in onCreate, so the two must change together.
     */
    private int blockSize = 1024;
    private RealDoubleFFT transformer;
    /**
     * Byte size of each raw read used for the decibel reading, taken from
     * AudioRecord.getMinBufferSize for the combination findAudioRecord chose.
     */
    private int minBufferSize;
    /**
     * Loop flag for RecordAudio: set just before a task starts in initPlayer and cleared on media
     * completion, which together with cancel ends the recording loop.
     */
    private boolean isPlaying = false;
    /**
     * Pass flags for the 300, 2000, 8000 and 12000 Hz stages in that order; a "some bad" judgement
     * also sets them. They feed the score in onBackPressed and finishTest, the result string and
     * the RESULT fields of the uploaded log.
     */
    private boolean isPass_0 = false;
    private boolean isPass_1 = false;
    private boolean isPass_2 = false;
    private boolean isPass_3 = false;
    private List<Integer> lowDbs;
    private List<Integer> mediumDbs;
    private List<Integer> highDbs;
    private List<Integer> sHighDbs;
    private List<Integer> twentyDbs;
    private List<Integer> fortyDbs;
    private List<Integer> sixtyDbs;
    private List<Integer> eightDbs;
    private List<Integer> hundredDbs;
    private List<List<Integer> > allDbs;
    /**
     * Created once, in layoutChart at the first judged stage; addResultLine does nothing while it
     * is null.
     */
    private LineChart chart;
    /**
     * Lets onBackPressed and step 0 of nextStepAction unregister the receiver only when it was
     * registered; onDestroy calls the wrapper regardless and relies on its catch.
     */
    private boolean isRegistered = false;

    /**
     * Readings for the log upload, one object per tone and volume pair, so a full run adds 4 × 5 =
     * 20 objects. addJsonArray creates it lazily and saveLog sends it.
     */
    private JSONArray dbsArray;

    /**
     * True while a wired headset blocks the start in one-click mode. It switches the timer to
     * one-second ticks and makes a zero countdown end the test through finishTest instead of
     * advancing.
     */
    private boolean isWaitUnplug = false;

    /**
     * Seconds left before the handler acts. Reset to __STEP_TIME for each tone play and on unplug,
     * doubled for the headset wait, and set to 0 after the last volume so the next tick moves on
     * at once.
     */
    private float stepRemainTime = __STEP_TIME;

    /**
     * First source findAudioRecord tries for each combination; it is replaced by the source of the
     * combination that opened, so later tasks start their search from that source.
     */
    private  int audioSource = 1;

    /**
     * Fractions of each stream's maximum volume, indexed by volumeStep; the five entries match the
     * five decibel lists and the five chart points.
     */
    private float[] volumeList = {
            0.2f,
            0.4f,
            0.6f,
            0.8f,
            1.0f,
    };


    /**
     * Mode of each volume's readings for the current tone, five entries in volume order; plotted
     * by addResultLine and then replaced with a new list.
     */
    private List<Integer> modeList;

    /**
     * Y-axis bounds of the chart in decibels; layoutChart only widens them, to 5 past any band
     * edge outside them.
     */
    private float maximium = 95f;
    private float minimium = 50f;

    /**
     * Index into volumeList for the current play, 0 to 4; advanced on media completion and reset
     * to 0 when a tone's fifth play ends.
     */
    private int volumeStep = 0;

    // 自動測試
    private boolean isOneClickTest;

    /**
     * The single timer thread. Every start path checks it for null and nothing here sets it back
     * to null, so once it is interrupted no later call starts another.
     */
    private Thread timeThread = null;


    /**
     * The intent extra itemId picks the microphone: 59 uses the front table head, anything else,
     * including the default 60, the rear one. checkResult, findAudioRecord, layoutChart and the
     * log fields branch on this same id.
     */
    @Override
    protected void setupTestItem() {
        this.__ITEM_NUM = 4;
        // rear microphone by default
        __ITEM_ID = 60;
        int itemId = getIntent().getIntExtra("itemId", -1);
        if (itemId != -1) {
            this.__ITEM_ID = itemId;
        }

        this.isNeedCheckPermission = true;

        if (__ITEM_ID == 59)
            tableHead = getString(R.string.LOCALIZE_MIC_FRONT_TEST_TABLEHEAD);
        else
            tableHead = getString(R.string.LOCALIZE_MIC_REAR_TEST_TABLEHEAD);

        this.contentLine = new String[__ITEM_NUM];
        // One label per test row, looked up by string name; see __ITEM_PREFIX for the names
        // formed.
        for (int i = 0; i < __ITEM_NUM; i++) {
            contentLine[i] = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_ITEM0" + Integer.toString(i + 1)));
        }
    }

    /**
     * Sets up state before any stage runs: the FFT sized to blockSize, the user's stream volumes
     * saved for resumeVolume, and empty decibel lists that RecordAudio appends to. If the base
     * class reports that not all rules are present, the audio standard JSON saved in shared
     * preferences is passed to handleAudioStandard; with no saved entry an empty string is passed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One-click mode makes onGlobalLayout, the headset receiver and the last stage press the
        // next button themselves after one second.
        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);
        transformer = new RealDoubleFFT(blockSize);
        // Has to run before initPlayer changes any stream volume, or resumeVolume would restore
        // the test levels instead of the user's.
        this.saveOriginalVolume();
        lowDbs = new ArrayList<>();
        mediumDbs = new ArrayList<>();
        highDbs = new ArrayList<>();
        sHighDbs = new ArrayList<>();
        twentyDbs = new ArrayList<>();
        fortyDbs = new ArrayList<>();
        sixtyDbs = new ArrayList<>();
        eightDbs = new ArrayList<>();
        hundredDbs = new ArrayList<>();
        allDbs = new ArrayList<>();
        modeList = new ArrayList<>();

        //AudioStandard本地端如果有值, 直接用本地的值判定
        if(!isAllRuleNotNull()){
            SharedPreferences audioStandardPref = getSharedPreferences("SHARED_PREF_NAME_AUDIO_STANDARD", 0);
            String audioStandardJson = audioStandardPref.getString("KEY_AUDIO_STANDARD", "");
            handleAudioStandard(audioStandardJson);
        }

    }

    /**
     * Leaves the test early: unregisters the receiver, stops the timer thread and returns ITEM_ID
     * and SCORE but not the RESULT pass string that finishTest adds.
     */
    @Override
    public void onBackPressed() {
        if (isRegistered)
            unregisterReceiver();
        isRegistered = false;
        if (timeThread !=null)
            timeThread.interrupt();
        Intent intent = new Intent();
        intent.putExtra("ITEM_ID", __ITEM_ID);
        // Score rule shared with finishTest: 100 when all four stages pass, 0 when none do, 60 for
        // any mix. For example, passes at 300 and 2000 Hz only give 60; leaving before any stage
        // is judged gives 0.
        if (isPass_0 && isPass_1 && isPass_2 && isPass_3)
            intent.putExtra("SCORE", 100);
        else if (!isPass_0 && !isPass_1 && !isPass_2 && !isPass_3) {
            intent.putExtra("SCORE", 0);
        } else {
            intent.putExtra("SCORE", 60);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Releases what the test started, each part in its own try so one failure does not skip the
     * rest: the player, a running record task, the saved stream volumes, the timer thread and the
     * headset receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if ((mMediaPlayer != null) && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // cancel(true) makes isCancelled true, which ends the recording loop so doInBackground
            // stops and releases its AudioRecord.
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
            if (timeThread !=null)
                timeThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called even when already unregistered; the wrapper swallows the IllegalArgumentException
        // Android throws then.
        unregisterReceiver();
    }

    /**
     * Draws the row table, checks for a microphone (registering the headset receiver when
     * present), then looks at the current headset state. With a headset plugged the next button is
     * dimmed and disabled; in one-click mode the timer starts in wait mode, and if the headset is
     * still in after about ten one-second ticks the handler ends the test. Without a headset,
     * one-click mode presses next after one second.
     */
    @Override
    protected void onGlobalLayout() {
        drawTable();
        warnMsgText.setText(R.string.LOCALIZE_SPKTEST_WARN);
        checkSensor();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (audioManager != null) {
            if (audioManager.isWiredHeadsetOn()) {
                warnMsgText.setVisibility(View.VISIBLE);
                nextBtn.setAlpha(0.5f);
                nextBtn.setEnabled(false);
                if (isOneClickTest && timeThread == null) {
                    // Twice __STEP_TIME is 10, counted down by 1 per one-second tick, so about ten
                    // seconds before finishTest.
                    stepRemainTime = __STEP_TIME * 2;
                    isWaitUnplug = true;
                    Log.e("debug", "isWaitUnplug = true;");
                    timeThread = new Thread(myRunnable);
                    timeThread.start();
                }
            } else {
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
     * Timer logic on the main thread: built with the no-argument Handler constructor while the
     * activity is created, so ticks sent from timeThread are handled on that thread. Each tick
     * counts stepRemainTime down; at zero it ends the test in headset-wait mode, and otherwise
     * restarts the countdown and calls the base nextStep.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (stepRemainTime <= 0) {
                if (isWaitUnplug) {
                    nextBtn.setVisibility(View.GONE);
                    warnMsgText.setVisibility(View.GONE);
                    finishTest();
                } else {
                    stepRemainTime = __STEP_TIME;
                    nextStep();
                }
            } else {
                // Wait mode ticks once a second and counts whole seconds; normal mode ticks every
                // 100 ms and counts tenths, so 5 seconds take about 50 ticks.
                if (isWaitUnplug)
                    stepRemainTime--;
                else
                    stepRemainTime = stepRemainTime - 0.1f;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Timer body run on timeThread. It posts a tick to handler until step exceeds __ITEM_NUM,
     * which only case 4 of nextStepAction brings about. An InterruptedException is logged and
     * ends the thread.
     */
    private Runnable myRunnable = new Runnable() {

        @Override
        public void run() {
            // isWaitUnplug picks the loop when the thread starts; the unplug-wait loop returns to
            // 100 ms ticks once it is cleared.
            if (!isWaitUnplug) {
                while (step <= __ITEM_NUM) {
                    handler.sendEmptyMessage(0);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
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

    /**
     * Click handler that routes a view click to onBackPressed, giving the same early-exit result.
     */
    private View.OnClickListener backPressed = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    /**
     * Puts back the music and voice call volumes taken by saveOriginalVolume; the flag asks the
     * system to drop volume-change sounds and vibration.
     */
    private void resumeVolume() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    /**
     * User volumes of the two streams before the test; they stay 0 if AudioManager was unavailable
     * when saving.
     */
    private int musicVolume, callVolume;

    /**
     * Reads the two stream levels that setVolume will overwrite.
     */
    private void saveOriginalVolume() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            musicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            callVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }
    }

    /**
     * Listens for wired headset plug events until step 0 of nextStepAction unregisters it.
     * Unplugging (state 0) re-enables next, restarts a normal countdown and clears the wait flag
     * so a zero countdown no longer leads to finishTest; plugging (state 1) repeats the blocking
     * done in onGlobalLayout. Other states are only logged.
     */
    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("SPKTest", "headsetReceiver");
            if (intent.hasExtra("state")) {
                Log.d("SPKTest", "headsetReceiver state:" + Integer.toString(intent.getIntExtra("state", -1)));
            }
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d("SPKTest", "Headset is unplugged");
                        warnMsgText.setVisibility(View.GONE);
                        nextBtn.setAlpha(1.0f);
                        nextBtn.setEnabled(true);
                        // A fresh 5-second countdown; with isWaitUnplug now false, a running timer
                        // switches to 100 ms ticks.
                        stepRemainTime = __STEP_TIME;
                        isWaitUnplug = false;
                        if (isOneClickTest) {
                            nextBtn.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nextBtn.performClick();
                                }
                            }, 1000);
                        }
                        break;
                    case 1:
                        Log.d("SPKTest", "Headset is plugged");
                        warnMsgText.setVisibility(View.VISIBLE);
                        nextBtn.setAlpha(0.5f);
                        nextBtn.setEnabled(false);
                        // The null check keeps a second plug-in from starting a second timer
                        // thread.
                        if (isOneClickTest && timeThread == null) {
                            stepRemainTime = __STEP_TIME * 2;
                            isWaitUnplug = true;
                            Log.e("debug", "isOneClickTest");
                            timeThread = new Thread(myRunnable);
                            timeThread.start();
                        }
                        break;
                    default:
                        Log.d("SPKTest", "I have no idea what the headset state is");
                }
            }
        }
    };

    /**
     * Without the microphone feature the dialog's button leaves through onBackPressed, which gives
     * score 0 since no stage has passed; touching outside cannot dismiss it. With the feature, the
     * headset receiver is registered and isRegistered set.
     */
    private void checkSensor() {
        if (!Util.hasFeature(this, PackageManager.FEATURE_MICROPHONE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_TITLE);
            builder.setMessage(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT);

            builder.setPositiveButton(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    onBackPressed();
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } else {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetReceiver, filter);
            isRegistered = true;
        }
    }

    /**
     * Unregisters headsetReceiver, swallowing the IllegalArgumentException Android throws when it
     * is not registered, so callers need not track registration.
     */
    private void unregisterReceiver() {
        try {
            unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Base hook for the permission check; this test asks only for RECORD_AUDIO.
     */
    @Override
    protected void checkPermission() {
        checkMicrophonePermission();
    }

    /**
     * Base hook that starts the tick thread. The null check means only the first start among this
     * hook and the two headset paths creates a thread; later calls do nothing.
     */
    @Override
    protected void startTimeThread(){
        if(timeThread == null){
            Log.e("debug","startTimeThread");
            timeThread = new Thread(myRunnable);
            timeThread.start();

        }
    }

    /**
     * Requests RECORD_AUDIO through Util.checkPermissions. On grant it shows the spinner and runs
     * the base next-button animation.
     */
    protected void checkMicrophonePermission() {
        List<String> permission = new ArrayList<String>();
        permission.add(Manifest.permission.RECORD_AUDIO);
        Util.checkPermissions(this, permission, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                spinner.setVisibility(View.VISIBLE);
                show_hide_nextbtnAnimation();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                // The settings dialog appears only when shouldShowRequestPermissionRationale is
                // false; otherwise a denial shows nothing here.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    showPermitPermissionDialog();
                }
            }
        });
    }

    /**
     * Starts one tone play at the current volume with a new RecordAudio task to capture it: stops
     * an earlier task, sets both streams to volumeList[volumeStep], swaps in a new player for the
     * tone of step 0 to 3, and starts recording. The completion listener drives the five-volume
     * sequence: plays 0 to 3 replay at the next volume, and the fifth play ends the stage.
     */
    private void initPlayer() {
        if (isPlaying && recordTask != null && !recordTask.isCancelled()) {
            recordTask.cancel(true);
            isPlaying = false;
        }
        setVolume(volumeList[volumeStep]);

        Log.e("debug", "step:" + step);
        // The previous play's player is released before the new one is created, so only one player
        // holds audio resources.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        // Steps 0 to 3 map to the 300, 2000, 8000 and 12000 Hz tone resources, matching the
        // frequencies nextStepAction logs for steps 1 to 4.
        switch (step) {
            case 0:
                mMediaPlayer = MediaPlayer.create(this, R.raw.soundtest_300hz);
                break;
            case 1:
                mMediaPlayer = MediaPlayer.create(this, R.raw.soundtest_2000hz);
                break;
            case 2:
                mMediaPlayer = MediaPlayer.create(this, R.raw.soundtest_8000hz);
                break;
            case 3:
                mMediaPlayer = MediaPlayer.create(this, R.raw.soundtest_12000hz);
                break;
            default:
                break;
        }

        // isPlaying has to be true before execute, or the record loop in doInBackground would exit
        // at once.
        isPlaying = true;
        recordTask = new RecordAudio();
        recordTask.execute();
        // Completion stops this play's recording by cancelling its task and clearing isPlaying,
        // then either replays or ends the stage.
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                recordTask.cancel(true);
                isPlaying = false;
                // Example: after the 60 percent play, volumeStep goes from 2 to 3 and the tone
                // replays at 80 percent with a fresh 5-second countdown. After the 100 percent
                // play (volumeStep 4) the step is advanced through addStep, volumeStep returns to
                // 0, and the zero countdown lets the next handler tick move on at once.
                if (volumeStep < 4) {
                    volumeStep++;
                    stepRemainTime = __STEP_TIME;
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
     * Captures microphone input while a tone plays and files a decibel reading per pass into the
     * list for the volumeStep of its play. The double[] progress type carries the FFT of each block.
     */
    private class RecordAudio extends AsyncTask<Void, double[], Void> {
        // Taken on the main thread when initPlayer creates the task, so it names this play's level.
        private final int playVolumeStep = volumeStep;
        /**
         * Searches for a recorder the device will open, trying sample rate first, then 16-bit
         * before 8-bit, mono before stereo, then each source, and returns the first that reaches
         * STATE_INITIALIZED after recording its rate, buffer size and source in fields.
         * Combinations whose getMinBufferSize is ERROR_BAD_VALUE, or that throw, are logged and
         * skipped; null means none opened and doInBackground then records nothing.
         */
        public AudioRecord findAudioRecord() {
            Log.d("SPKTest", "RecordAudio findAudioRecord");
            for (int rate : mSampleRates) {
                for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                    for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                        for (int source : new int[]{audioSource,MediaRecorder.AudioSource.MIC
                                , MediaRecorder.AudioSource.CAMCORDER
                                , MediaRecorder.AudioSource.DEFAULT}) {
                            try {
                                int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                                if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                                    AudioRecord recorder = new AudioRecord(source, rate, channelConfig, audioFormat, bufferSize);
                                    // the front and rear microphones are forced onto a fixed source
                                    if(__ITEM_ID == 59){
                                        recorder.release();
                                        recorder = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, rate, channelConfig, audioFormat, bufferSize);
                                    }else if(__ITEM_ID == 60) {
                                        recorder.release();
                                        recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, bufferSize);

                                    }
                                    // Only an initialized recorder is kept; every other one is
                                    // released here so the search leaves no native recorder open.
                                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                        minBufferSize = bufferSize;
                                        Log.d("findAudioRecord", "frequency:" + Integer.toString(rate));
                                        frequency = rate;
                                        audioSource = source;
                                        return recorder;
                                    } else {
                                        recorder.release();
                                        Log.d("findAudioRecord", "!STATE_INITIALIZED:" + Integer.toString(rate) + "," + Integer.toString(audioFormat) + "," + Integer.toString(channelConfig) + "," + Integer.toString(bufferSize));
                                    }
                                } else {
                                    Log.d("findAudioRecord", "ERROR_BAD_VALUE:" + Integer.toString(rate) + "," + Integer.toString(audioFormat) + "," + Integer.toString(channelConfig));
                                }
                            } catch (Exception e) {
                                Log.e("Stop failed", "findAudioRecord" + e.toString());
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(double[]... toTransform) {

        }

        /**
         * Runs on a background thread for one tone play: opens a recorder, starts the player and
         * the recording, then reads until the play ends or the task is cancelled, filing one
         * decibel reading per pass. An IllegalStateException on start is logged and the loop still
         * runs. The recorder is stopped and released at the end.
         */
        @Override
        protected Void doInBackground(Void... params) {
            Log.d("SPKTest", "RecordAudio doInBackground");
            // A task cancelled before it ran returns without opening a recorder or starting the
            // player.
            if (isCancelled()) {
                return null;
            }
            AudioRecord audioRecord = findAudioRecord();
            if (audioRecord == null) {
                return null;
            }

            short[] buffer = new short[blockSize];
            double[] toTransform = new double[blockSize];
            byte[] rawData;
            try {
                mMediaPlayer.start();
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                Log.e("Recording failed", e.toString());
            }
            // Each pass blocks on read, so the loop notices a cleared isPlaying or a cancel after
            // the current reads return.
            while (isPlaying && !isCancelled()) {
                final int rawBlockSize = minBufferSize;
                rawData = new byte[rawBlockSize];


                // Two reads per pass: blockSize shorts for the FFT, then minBufferSize bytes for
                // the decibel reading, so the two figures come from consecutive stretches of
                // audio, not the same samples.
                int bufferReadResult = audioRecord.read(buffer, 0, blockSize);
                audioRecord.read(rawData, 0, rawBlockSize);

                // Scaling divides by 32767, so a sample of 16384 becomes about 0.5; a negative
                // read result skips the scaling.
                for (int i = 0; i < blockSize && i < bufferReadResult; i++) {
                    toTransform[i] = ((double) buffer[i]) / Short.MAX_VALUE; // signed 16 bit
                }
                toTransform[0] = 0;
                transformer.ft(toTransform);
                publishProgress(toTransform);

                // The decibel figure comes from the byte read, not from the FFT input.
                AudioCalculator audioCalculator = new AudioCalculator(rawData);
                audioCalculator.getAmplitude();
                Log.e("debug", "(int) audioCalculator.getDecibel():"+(int)audioCalculator.getDecibel());
                // Readings are truncated to int, so 62.9 becomes 62. Each is filed by the
                // volumeStep this task was created for, with 20 to 100 percent going to twentyDbs
                // through hundredDbs. The lists are read by field on every pass, so replacing a list on
                // the main thread sends later readings to the new one.
                switch (playVolumeStep) {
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
                    default:
                        break;
                }
            }
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (IllegalStateException e) {
                Log.e("Stop failed", e.toString());

            }
            return null;
        }
    }

    /**
     * Shown when the microphone permission is denied without a rationale: the positive button
     * opens the system app-details settings screen for the package named in the URI, the negative
     * one closes the dialog, and outside touches are ignored.
     */
    private void showPermitPermissionDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.LOCALIZE_CANNOT_GRANTED_PERMISSION);
        dialogBuilder.setPositiveButton(R.string.LOCALIZE_COMMON_GO_TO_SETTING, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + "com.lanlera.PhoneDoctorPlus2"));
                startActivity(intent);
            }
        });
        dialogBuilder.setNegativeButton(R.string.LOCALIZE_CHECKUP_RESET_ALERT_NO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialogObj = dialogBuilder.create();
// Showing Alert Message
        alertDialogObj.setCanceledOnTouchOutside(false);
        alertDialogObj.show();
    }

    /**
     * Sets music and voice call streams to the same fraction of their own maxima, truncated to
     * whole steps. With a maximum of 15, 0.2 gives 3 and 0.6 gives 9; with a maximum of 7, 0.2
     * gives 1.
     */
    private void setVolume(float percent) {
        AudioManager audioManager = (AudioManager) (getSystemService(AUDIO_SERVICE));
        if (audioManager != null) {
            int streamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // set the new volume
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (streamVolume * percent), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            streamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            // set the new volume
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int) (streamVolume * percent), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    /**
     * Handles each stage by step: step 0 unregisters the headset receiver and plays the first
     * tone; steps 1 to 4 judge the tone just finished, record its modes and raw readings, and step
     * 1 to 3 start the next tone. Step 4 ends the run instead. Nothing happens past step 4 or
     * while the activity is finishing.
     */
    @Override
    protected void nextStepAction() {
        Log.e("debug", "nextStepAction:" + step);
        if (step <= __ITEM_NUM && !isFinishing()) {
            isWaitForAction = false;
            int judge = 0;
            switch (step) {
                // Unregistering here means plugging a headset after the test starts no longer
                // changes the buttons or the timer.
                case 0:
                    if (isRegistered)
                        unregisterReceiver();
                    isRegistered = false;
                    initPlayer();
                    isWaitForAction = true;
                    break;
                // checkResult gives 0 to 4: 0 is a red fail, 1 a gray "some bad" that still counts
                // as pass, 2 or more a blue pass. These results belong to the 300 Hz tone played
                // in step 0, so they fill row step - 1.
                case 1:
                    //300 hz
                    judge = checkResult();
                    if (judge == 0) {//not pass
                        isPass_0 = false;
                        setTestItemResult(step - 1, R.drawable.circle_red, contentLine[step - 1] + "："
                                + getString(R.string.LOCALIZE_COMMON_STATUS_FAILED));
                    } else if (judge == 1) {//some bad
                        isPass_0 = true;
                        setTestItemResult(step - 1, R.drawable.circle_gray, contentLine[step - 1] + "："
                                + getString(R.string.LOCALIZE_COMMON_STATUS_SOME_BAD));
                    } else {//pass
                        isPass_0 = true;
                        setTestItemResult(step - 1, R.drawable.circle_blue, contentLine[step - 1] + "："
                                + getString(R.string.LOCALIZE_COMMON_STATUS_GOOD));
                    }
                    // Only the first judged stage builds the chart and its pass band; later stages
                    // just add lines to it.
                    layoutChart();
                    // Five modes in volume order, 20 to 100 percent; an empty list contributes 0.
                    modeList.add(majorityElement(twentyDbs));
                    modeList.add(majorityElement(fortyDbs));
                    modeList.add(majorityElement(sixtyDbs));
                    modeList.add(majorityElement(eightDbs));
                    modeList.add(majorityElement(hundredDbs));
                    // All five volume lists are logged under the stage's single pass flag, so the
                    // five objects of one tone share one RESULT.
                    addJsonArray(twentyDbs, 300, isPass_0, 0.2f);
                    addJsonArray(fortyDbs, 300, isPass_0, 0.4f);
                    addJsonArray(sixtyDbs, 300, isPass_0, 0.6f);
                    addJsonArray(eightDbs, 300, isPass_0, 0.8f);
                    addJsonArray(hundredDbs, 300, isPass_0, 1.0f);
                    addResultLine(modeList, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_300), getResources().getColor(R.color.hz_300));
                    // New lists have to come after the old ones are logged and charted and before
                    // initPlayer, so the next tone starts empty.
                    twentyDbs = new ArrayList<>();
                    fortyDbs = new ArrayList<>();
                    sixtyDbs = new ArrayList<>();
                    eightDbs = new ArrayList<>();
                    hundredDbs = new ArrayList<>();
                    modeList = new ArrayList<>();
                    initPlayer();
                    isWaitForAction = true;
                    break;
                // Same as step 1 for the 2000 Hz tone, with isPass_1 and row 1.
                case 2:
                    judge = checkResult();
                    if (judge == 0) {//not pass
                        isPass_1 = false;
                        setTestItemResult(step - 1, R.drawable.circle_red, contentLine[step - 1] + "："
                                + getString(R.string.LOCALIZE_COMMON_STATUS_FAILED));
                    } else if (judge == 1) {//some bad
                        isPass_1 = true;
                        setTestItemResult(step - 1, R.drawable.circle_gray, contentLine[step - 1] + "："
                                + getString(R.string.LOCALIZE_COMMON_STATUS_SOME_BAD));
                    } else {//pass
                        isPass_1 = true;
                        setTestItemResult(step - 1, R.drawable.circle_blue, contentLine[step - 1] + "："
                                + getString(R.string.LOCALIZE_COMMON_STATUS_GOOD));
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
                // Same as step 1 for the 8000 Hz tone, with isPass_2 and row 2.
                case 3:
                    judge = checkResult();
                    if (judge == 0) {//not pass
                        isPass_2 = false;
                        setTestItemResult(step - 1, R.drawable.circle_red, contentLine[step - 1] + "："
                                + getString(R.string.LOCALIZE_COMMON_STATUS_FAILED));
                    } else if (judge == 1) {//some bad
                        isPass_2 = true;
                        setTestItemResult(step - 1, R.drawable.circle_gray, contentLine[step - 1] + "："
                                + getString(R.string.LOCALIZE_COMMON_STATUS_SOME_BAD));
                    } else {//pass
                        isPass_2 = true;
                        setTestItemResult(step - 1, R.drawable.circle_blue, contentLine[step - 1] + "："
                                + getString(R.string.LOCALIZE_COMMON_STATUS_GOOD));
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
                // Last stage: judges the 12000 Hz tone like the others but starts no new tone and
                // keeps its lists; it moves step to 5, uploads the log, stops the timer and, in
                // one-click mode, presses next after one second.
                case 4:
                    judge = checkResult();
                    if (judge == 0) {//not pass
                        isPass_3 = false;
                        setTestItemResult(step - 1, R.drawable.circle_red, contentLine[step - 1] + "："
                                + getString(R.string.LOCALIZE_COMMON_STATUS_FAILED));
                    } else if (judge == 1) {//some bad
                        isPass_3 = true;
                        setTestItemResult(step - 1, R.drawable.circle_gray, contentLine[step - 1] + "："
                                + getString(R.string.LOCALIZE_COMMON_STATUS_SOME_BAD));
                    } else {//pass
                        isPass_3 = true;
                        setTestItemResult(step - 1, R.drawable.circle_blue, contentLine[step - 1] + "："
                                + getString(R.string.LOCALIZE_COMMON_STATUS_GOOD));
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
                    // step becomes 5, past __ITEM_NUM, which ends both timer loops and makes later
                    // calls of this method do nothing.
                    step++;
                    try {
                        // The upload runs once, after all 20 reading objects are in dbsArray; any
                        // failure is only printed.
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
    }

    /**
     * Returns the full result: RESULT is a four-digit pass string and SCORE follows the same rule
     * as onBackPressed.
     */
    @Override
    protected void finishTest() {
        // Digits run from the 12000 Hz stage down to 300 Hz, so only the first stage passing gives
        // "0001" and all four give "1111".
        String result = String.format(Locale.US, "%d%d%d%d", isPass_3 ? 1 : 0, (isPass_2) ? 1 : 0, (isPass_1) ? 1 : 0, (isPass_0) ? 1 : 0);
        Intent intent = new Intent();
        intent.putExtra("ITEM_ID", __ITEM_ID);
        intent.putExtra("RESULT", result);
        if (isPass_0 && isPass_1 && isPass_2 && isPass_3)
            intent.putExtra("SCORE", 100);
        else if (!isPass_0 && !isPass_1 && !isPass_2 && !isPass_3) {
            intent.putExtra("SCORE", 0);
        } else {
            intent.putExtra("SCORE", 60);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Judges the tone just played and returns a count from 0 to 4. Limits start from the exam
     * config for this item: means as ints, standard deviations as floats. If isGetExamConfig is
     * set, the speaker rule of the front (59) or back (60) microphone in Constants.audioStandard
     * replaces them. The modes of the 40, 60, 80 and 100 percent lists are tested against the open
     * window mean ± sd; the 20 percent list is not judged.
     */
    private int checkResult() {
        int scoreCount = 1;
        int fortyMean = Integer.MAX_VALUE;
        int eightyMean = Integer.MAX_VALUE;
        int sixtyMean = Integer.MAX_VALUE;
        int hundredMean = Integer.MAX_VALUE;
        float fortySd = -Integer.MAX_VALUE;
        float eightySd = -Integer.MAX_VALUE;
        float sixtySd = -Integer.MAX_VALUE;
        float hundredSd = -Integer.MAX_VALUE;
        try {
            JSONObject jsonObject = Util.getExamConfig(__ITEM_ID);
            JsonHelper jhelper = new JsonHelper();
            fortyMean = jhelper.getIntField(jsonObject.toString(), "fortyMean");
            sixtyMean = jhelper.getIntField(jsonObject.toString(), "sixtyMean");
            eightyMean = jhelper.getIntField(jsonObject.toString(), "eightyMean");
            hundredMean = jhelper.getIntField(jsonObject.toString(), "hundredMean");
            // A single negative mean discards all four config means. With mean MAX_VALUE and sd
            // -MAX_VALUE the lower bound is about 4.3 billion, so no mode can pass and the count
            // is 0 unless audioStandard replaces the limits.
            if(fortyMean < 0 || sixtyMean < 0 || eightyMean < 0 || hundredMean < 0){
                fortyMean = Integer.MAX_VALUE;
                sixtyMean = Integer.MAX_VALUE;
                eightyMean = Integer.MAX_VALUE;
                hundredMean = Integer.MAX_VALUE;
            }else{
                isGetExamConfig = true;
            }
        } catch (Exception e) {
            fortyMean = Integer.MAX_VALUE;
            sixtyMean = Integer.MAX_VALUE;
            eightyMean = Integer.MAX_VALUE;
            hundredMean = Integer.MAX_VALUE;
        }
        // Deviations are read in their own try so a bad sd field does not discard valid means; its
        // fallback also fails every level, since the lower bound becomes the mean plus 2147483647.
        try {
            JSONObject jsonObject = Util.getExamConfig(__ITEM_ID);
            JsonHelper jhelper = new JsonHelper();
            fortySd = Float.parseFloat(jhelper.getField(jsonObject.toString(), "fortySd"));
            sixtySd = Float.parseFloat(jhelper.getField(jsonObject.toString(), "sixtySd"));
            eightySd = Float.parseFloat(jhelper.getField(jsonObject.toString(), "eightySd"));
            hundredSd = Float.parseFloat(jhelper.getField(jsonObject.toString(), "hundredSd"));
        } catch (Exception ignore) {
            fortySd = -Integer.MAX_VALUE;
            sixtySd = -Integer.MAX_VALUE;
            eightySd = -Integer.MAX_VALUE;
            hundredSd = -Integer.MAX_VALUE;
        }
        // Each rule read sits inside one try, so an exception partway, such as a missing per-level
        // entry, leaves the levels read before it replaced and the rest at their config values.
        if (isGetExamConfig) {
            switch (__ITEM_ID) {
                case 59:
                    try {
                        if (Constants.audioStandard != null && Constants.audioStandard.getFrontMicRule() != null) {
                            if (Constants.audioStandard.getFrontMicRule().getSpeakerRule() != null) {
                                fortyMean = Constants.audioStandard.getFrontMicRule().getSpeakerRule().getFortyPer().getMean();
                                fortySd = Constants.audioStandard.getFrontMicRule().getSpeakerRule().getFortyPer().getSd();
                            }
                            if (Constants.audioStandard.getFrontMicRule().getSpeakerRule() != null) {
                                eightyMean = Constants.audioStandard.getFrontMicRule().getSpeakerRule().getEightyPer().getMean();
                                eightySd = Constants.audioStandard.getFrontMicRule().getSpeakerRule().getEightyPer().getSd();
                            }
                            if (Constants.audioStandard.getFrontMicRule().getSpeakerRule() != null) {
                                sixtyMean = Constants.audioStandard.getFrontMicRule().getSpeakerRule().getSixtyPer().getMean();
                                sixtySd = Constants.audioStandard.getFrontMicRule().getSpeakerRule().getSixtyPer().getSd();
                            }
                            if (Constants.audioStandard.getFrontMicRule().getSpeakerRule() != null) {
                                hundredMean = Constants.audioStandard.getFrontMicRule().getSpeakerRule().getHundredPer().getMean();
                                hundredSd = Constants.audioStandard.getFrontMicRule().getSpeakerRule().getHundredPer().getSd();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 60:
                    try {
                        if (Constants.audioStandard != null && Constants.audioStandard.getBackMicRule() != null) {
                            if (Constants.audioStandard.getBackMicRule().getSpeakerRule() != null) {
                                fortyMean = Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getMean();
                                fortySd = Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getSd();
                            }
                            if (Constants.audioStandard.getBackMicRule().getSpeakerRule() != null) {
                                eightyMean = Constants.audioStandard.getBackMicRule().getSpeakerRule().getEightyPer().getMean();
                                eightySd = Constants.audioStandard.getBackMicRule().getSpeakerRule().getEightyPer().getSd();
                            }
                            if (Constants.audioStandard.getBackMicRule().getSpeakerRule() != null) {
                                sixtyMean = Constants.audioStandard.getBackMicRule().getSpeakerRule().getSixtyPer().getMean();
                                sixtySd = Constants.audioStandard.getBackMicRule().getSpeakerRule().getSixtyPer().getSd();
                            }
                            if (Constants.audioStandard.getBackMicRule().getSpeakerRule() != null) {
                                hundredMean = Constants.audioStandard.getBackMicRule().getSpeakerRule().getHundredPer().getMean();
                                hundredSd = Constants.audioStandard.getBackMicRule().getSpeakerRule().getHundredPer().getSd();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
        int fortyMode = majorityElement(fortyDbs);
        int eightyMode = majorityElement(eightDbs);
        int sixtyMode = majorityElement(sixtyDbs);
        int hundredMode = majorityElement(hundredDbs);
        // the count starts at 1 only when the 40% level is within its range
        if (!(fortyMode > (fortyMean - fortySd)) || !(fortyMode < (fortyMean + fortySd)))
            scoreCount = 0;
        // Example: mean 70 and sd 5 give the window 65 to 75 exclusive, so modes 66 to 74 pass and
        // 65 or 75 fail. If 40 and 60 percent pass but 80 and 100 fail, the count is 2, a pass; if
        // only 60 passes, the count is 1, "some bad".
        if ((sixtyMode > (sixtyMean - sixtySd)) && sixtyMode < (sixtyMean + sixtySd))
            scoreCount++;
        if ((eightyMode > (eightyMean - eightySd)) && eightyMode < (eightyMean + eightySd))
            scoreCount++;
        if ((hundredMode > (hundredMean - hundredSd)) && hundredMode < (hundredMean + hundredSd))
            scoreCount++;
        Log.e("debug", "passCount:" + scoreCount);
        return scoreCount;
    }

    /**
     * Builds the upload JSON: device and model from Build, the microphone name, RESULT 1 only when
     * all four stages passed, and DATA holding the reading objects. The post runs on a new thread
     * through RESTHelper; its outcome is not checked here.
     */
    private void saveLog() {
        JSONObject dataObject = new JSONObject();
        String exam = "backmic";
        if (__ITEM_ID == 59)
            exam = "frontmic";
        try {
            dataObject.accumulate("DEVICE_NAME", Build.DEVICE);
            dataObject.accumulate("MODEL_NAME", Build.MODEL);
            dataObject.accumulate("EXAM", exam);
            dataObject.accumulate("RESULT", (isPass_0 && isPass_1 && isPass_2 && isPass_3) ? 1 : 0);
            dataObject.accumulate("DATA", dbsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String logMessage = dataObject.toString();
        if (logMessage != null && !logMessage.isEmpty()) {
            final JSONObject log = dataObject;
            final RESTHelper restHelper = new RESTHelper(this);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    restHelper.__sendPost(RESTHelper.serviceUrl("https://api.devicelog.example/api/pdp_device/log/upload"), log.toString(), false);
                }
            }).start();
        }
    }

    /**
     * Returns the most frequent value by counting each value in a HashMap and keeping the first
     * key whose count beats the best so far. Ties go to whichever tied key the map yields first,
     * and HashMap gives no order. An empty list gives 0, and a null element would fail when
     * unboxed. Example: [84, 85, 84, 86] counts 84 twice and returns 84.
     */
    public int majorityElement(List<Integer> nums) {
        int major = 0, count = 0;
        Map<Integer, Integer> map = new HashMap<>();
        for (Integer a : nums) {
            Integer c = map.get(a);
            c = c == null ? 1 : ++c;
            map.put(a, c);
        }
// 再找個出現次數最多的key
        for (Integer k : map.keySet()) {
            if (map.get(k) > count) {
                major = k;
                count = map.get(k);
            }
        }
        return major;
    }

    /**
     * Builds the chart on the first judged stage. The pass band is drawn by two white-filled
     * lines, the lower limits filled down to the axis minimum and the upper limits up to the axis
     * maximum, so only the grid background between them shows as the pass range. The 20 and 40
     * percent points both use the 40 percent rule. Reading Constants.audioStandard here needs the
     * rule for this microphone to be present.
     */
    private void layoutChart() {
        TextView decibelUnit = customizeTextView(getString(R.string.LOCALIZE_VOLUME_TEST_DECIBEL), 10, Gravity.NO_GRAVITY, 3, Color.BLACK);
        TextView volumeUnit = customizeTextView(getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME), 10, Gravity.NO_GRAVITY, 5, Color.BLACK);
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
        // Five labels, one per volume, are mapped to x indexes 0 to 4 by the index formatter.
        xAxis.setLabelCount(4);
        final String[] volumeScale = new String[]{
                getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME_20),
                getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME_40),
                getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME_60),
                getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME_80),
                getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME_100),
        };
        IndexAxisValueFormatter formatter = new IndexAxisValueFormatter(volumeScale);
        xAxis.setValueFormatter(formatter);
        ArrayList<Entry> upperEntries = new ArrayList<>();
        ArrayList<Entry> bottomEntries = new ArrayList<>();
        if (__ITEM_ID == 60) {
            upperEntries.add(new Entry(0.01f, Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getMean() + Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getSd()));
            upperEntries.add(new Entry(1, Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getMean() + Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getSd()));
            upperEntries.add(new Entry(2, Constants.audioStandard.getBackMicRule().getSpeakerRule().getSixtyPer().getMean() + Constants.audioStandard.getBackMicRule().getSpeakerRule().getSixtyPer().getSd()));
            upperEntries.add(new Entry(3, Constants.audioStandard.getBackMicRule().getSpeakerRule().getEightyPer().getMean() + Constants.audioStandard.getBackMicRule().getSpeakerRule().getEightyPer().getSd()));
            upperEntries.add(new Entry(4, Constants.audioStandard.getBackMicRule().getSpeakerRule().getHundredPer().getMean() + Constants.audioStandard.getBackMicRule().getSpeakerRule().getHundredPer().getSd()));

            bottomEntries.add(new Entry(0.01f, Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getMean() - Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getSd()));
            bottomEntries.add(new Entry(1, Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getMean() - Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getSd()));
            bottomEntries.add(new Entry(2, Constants.audioStandard.getBackMicRule().getSpeakerRule().getSixtyPer().getMean() - Constants.audioStandard.getBackMicRule().getSpeakerRule().getSixtyPer().getSd()));
            bottomEntries.add(new Entry(3, Constants.audioStandard.getBackMicRule().getSpeakerRule().getEightyPer().getMean() - Constants.audioStandard.getBackMicRule().getSpeakerRule().getEightyPer().getSd()));
            bottomEntries.add(new Entry(4, Constants.audioStandard.getBackMicRule().getSpeakerRule().getHundredPer().getMean() - Constants.audioStandard.getBackMicRule().getSpeakerRule().getHundredPer().getSd()));
        } else {
            upperEntries.add(new Entry(0.01f, Constants.audioStandard.getFrontMicRule().getSpeakerRule().getFortyPer().getMean() + Constants.audioStandard.getFrontMicRule().getSpeakerRule().getFortyPer().getSd()));
            upperEntries.add(new Entry(1, Constants.audioStandard.getFrontMicRule().getSpeakerRule().getFortyPer().getMean() + Constants.audioStandard.getFrontMicRule().getSpeakerRule().getFortyPer().getSd()));
            upperEntries.add(new Entry(2, Constants.audioStandard.getFrontMicRule().getSpeakerRule().getSixtyPer().getMean() + Constants.audioStandard.getFrontMicRule().getSpeakerRule().getSixtyPer().getSd()));
            upperEntries.add(new Entry(3, Constants.audioStandard.getFrontMicRule().getSpeakerRule().getEightyPer().getMean() + Constants.audioStandard.getFrontMicRule().getSpeakerRule().getEightyPer().getSd()));
            upperEntries.add(new Entry(4, Constants.audioStandard.getFrontMicRule().getSpeakerRule().getHundredPer().getMean() + Constants.audioStandard.getFrontMicRule().getSpeakerRule().getHundredPer().getSd()));

            bottomEntries.add(new Entry(0.01f, Constants.audioStandard.getFrontMicRule().getSpeakerRule().getFortyPer().getMean() - Constants.audioStandard.getFrontMicRule().getSpeakerRule().getFortyPer().getSd()));
            bottomEntries.add(new Entry(1, Constants.audioStandard.getFrontMicRule().getSpeakerRule().getFortyPer().getMean() - Constants.audioStandard.getFrontMicRule().getSpeakerRule().getFortyPer().getSd()));
            bottomEntries.add(new Entry(2, Constants.audioStandard.getFrontMicRule().getSpeakerRule().getSixtyPer().getMean() - Constants.audioStandard.getFrontMicRule().getSpeakerRule().getSixtyPer().getSd()));
            bottomEntries.add(new Entry(3, Constants.audioStandard.getFrontMicRule().getSpeakerRule().getEightyPer().getMean() - Constants.audioStandard.getFrontMicRule().getSpeakerRule().getEightyPer().getSd()));
            bottomEntries.add(new Entry(4, Constants.audioStandard.getFrontMicRule().getSpeakerRule().getHundredPer().getMean() - Constants.audioStandard.getFrontMicRule().getSpeakerRule().getHundredPer().getSd()));


        }

//各空間點的數值和最大值做比較，若比最大值大就指到新的最大值
//各空間點的數值和最小值做比較，若比最小值小就指到新的最小值
//最大和最小各加減５當做缺口
        for (Entry entry : upperEntries) {
            // Example: an upper edge of 98 over the default 95 raises the top to 103, and a later
            // edge of 100 then leaves it; a lower edge of 46 under 50 lowers the bottom to 41.
            if (entry.getY() > maximium)
                maximium = entry.getY() + 5;
        }
        for (Entry entry : bottomEntries) {
            if (entry.getY() < minimium)
                minimium = entry.getY() - 5;
        }
        LineDataSet bottomDataSet = new LineDataSet(bottomEntries, "");
        bottomDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        bottomDataSet.setColor(Color.WHITE);
        bottomDataSet.setDrawCircles(false);
        bottomDataSet.setLineWidth(2f);
        bottomDataSet.setCircleRadius(3f);
        bottomDataSet.setFillAlpha(255);
        bottomDataSet.setDrawFilled(true);
        bottomDataSet.setFillColor(Color.WHITE);
        bottomDataSet.setHighLightColor(Color.argb(100, 51, 181, 229));
        bottomDataSet.setDrawCircleHole(false);
        bottomDataSet.setDrawHighlightIndicators(false);
        bottomDataSet.setDrawHorizontalHighlightIndicator(false);
        // Fills from the lower line down to the axis minimum read at draw time, so later axis
        // changes in addResultLine keep the fill reaching the bottom.
        bottomDataSet.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return chart.getAxisLeft().getAxisMinimum();
            }
        });
        LineDataSet topDataSet = new LineDataSet(upperEntries, "");
        topDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        topDataSet.setColor(Color.WHITE);
        topDataSet.setDrawCircles(false);
        topDataSet.setLineWidth(2f);
        topDataSet.setCircleRadius(3f);
        topDataSet.setFillAlpha(255);
        topDataSet.setDrawFilled(true);
        topDataSet.setFillColor(Color.WHITE);
        topDataSet.setDrawCircleHole(false);
        topDataSet.setHighLightColor(Color.argb(100, 51, 181, 229));
        topDataSet.setDrawHighlightIndicators(false);
        topDataSet.setDrawHorizontalHighlightIndicator(false);
        // Mirror of the lower fill, up to the axis maximum read at draw time.
        topDataSet.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return chart.getAxisLeft().getAxisMaximum();
            }
        });
        // The two band sets come first; addResultLine appends each frequency line after them.
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(bottomDataSet);
        dataSets.add(topDataSet);
        LineData lineData = new LineData(dataSets);
        lineData.setDrawValues(false);
        chart.setData(lineData);
        chart.getLegend().setEnabled(false);
        YAxis yAxisLeft = chart.getAxisLeft();
        yAxisLeft.setTextSize(12);
        chart.getAxisRight().setEnabled(false);
        yAxisLeft.setDrawGridLines(false);
        // The widened bounds from the loops above are applied only here, once.
        yAxisLeft.setAxisMinimum(minimium);
        yAxisLeft.setAxisMaximum(maximium);
        yAxisLeft.setGridLineWidth(5);
        yAxisLeft.setAxisLineColor(Color.GRAY);
        yAxisLeft.setDrawAxisLine(true);
        chart.notifyDataSetChanged();

        // The decibel label gets id 111 so the chart can sit BELOW it; the volume label then goes
        // to the right of the chart, aligned with its bottom.
        backgroundLayer.addLayer(decibelUnit, 60, 950, 880, -2);
        decibelUnit.setId(111);
        RelativeLayout.LayoutParams params = backgroundLayer.generateNewLayout(50, 0, 900, 630, true);
        params.addRule(RelativeLayout.BELOW, 111);
        backgroundLayer.addView(chart, params);
        params = backgroundLayer.generateNewLayout(0, 0, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        params.addRule(RelativeLayout.RIGHT_OF, CHART_ID);
        params.addRule(RelativeLayout.ALIGN_BOTTOM, CHART_ID);
        params.leftMargin = backgroundLayer.calW(10);
        backgroundLayer.addView(volumeUnit, params);
        chart.getDescription().setEnabled(false);
        layoutLegend();
    }

    /**
     * Adds one tone's five modes as a coloured line at x 0 to 4, widening the y axis to 5 past any
     * value outside it, then rebuilds the chart data from the existing sets plus the new one.
     * values needs five entries. Example: a mode of 0 from an empty list drops the axis minimum to
     * -5.
     */
    private void addResultLine(List<Integer> values, String hzTitle, int color) {
        if (chart != null) {
            ArrayList<Entry> yVals = new ArrayList<>();
            YAxis yAxis = chart.getAxisLeft();
            for (int i = 0; i < 5; i++) {
                yVals.add(new Entry(i, values.get(i)));
//各空間點的數值和最大值做比較，若比最大值大就指到新的最大值
                if (values.get(i) > yAxis.getAxisMaximum()) {
                    yAxis.setAxisMaximum(values.get(i) + 5);
                }

//各空間點的數值和最小值做比較，若比最小值小就指到新的最小值
                if (values.get(i) < yAxis.getAxisMinimum()) {
                    yAxis.setAxisMinimum(values.get(i) - 5);
                }
            }
            LineDataSet set = new LineDataSet(yVals, hzTitle);
            set.setAxisDependency(YAxis.AxisDependency.LEFT);
            set.setHighLightColor(Color.RED);
            set.setDrawValues(false);
            set.setValueTextSize(12);
            set.setCircleColor(color);
            set.setColor(color);
            set.setCircleHoleColor(color);
            // A new LineData is built from a copy of the current set list plus the new set, then
            // set and redrawn.
            LineData data = (LineData) chart.getData();
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            List<ILineDataSet> currentDataSets = data.getDataSets();
            dataSets.addAll(currentDataSets);
            dataSets.add(set);
            data = new LineData(dataSets);
            data.setDrawValues(false);
            chart.getLegend().setTextSize(12);
            chart.setData(data);
            chart.notifyDataSetChanged();
            chart.invalidate();
        }
    }

    /**
     * Appends one tone-and-volume object to the upload array, creating the array on first use.
     */
    private void addJsonArray(List<Integer> dbList, int frequency, boolean isPass, float volumeLevel) {
        if (dbsArray == null) {
            dbsArray = new JSONArray();
        }
        dbsArray.put(genDbsObject(dbList, frequency, isPass, volumeLevel));
    }

    /**
     * Shapes one reading object: microphone name ("frontmic" for 59, else "backmic"), every raw
     * reading in order, the tone frequency, the volume fraction and the stage pass flag as 1 or 0.
     * The keys, spelling included, are what the upload carries. A JSONException is printed and the
     * partly built object returned.
     */
    private JSONObject genDbsObject(List<Integer> dbs, int frequency, boolean isPass, float volumeLevel) {
        JSONObject dbsObject = new JSONObject();
        try {
            String recorder = "backmic";
            String player = "speaker";
            String channel = "Dual";
            if (__ITEM_ID == 59)
                recorder = "frontmic";
            // Local array of readings, separate from the dbsArray field of the same name.
            JSONArray dbsArray = new JSONArray();
            for (Integer db : dbs) {
                dbsArray.put(db);
            }
            dbsObject.accumulate("RECODER", recorder);
            dbsObject.accumulate("VOLUME", dbsArray);
            dbsObject.accumulate("PLAYER", player);
            dbsObject.accumulate("FREQUENCY", frequency);
            dbsObject.accumulate("CHANNEL", channel);
            dbsObject.accumulate("VOLUME_LEVEL", volumeLevel);
            dbsObject.accumulate("RESULT", isPass ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dbsObject;
    }

    /**
     * Places a row of four frequency keys below the chart, gives it id 123, and puts the
     * pass-range key below that row.
     */
    private void layoutLegend() {
        LinearLayout legend = new LinearLayout(this);
        legend.setOrientation(LinearLayout.HORIZONTAL);
        View bellCurve = genLegend(R.drawable.circle_hz300, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_300));
        View maxRegenerate = genLegend(R.drawable.circle_hz2000, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_2000));
        View etc = genLegend(R.drawable.circle_hz8000, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_8000));
        View hardClipping = genLegend(R.drawable.circle_hz12000, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_12000));
        legend.addView(bellCurve);
        legend.addView(maxRegenerate);
        legend.addView(etc);
        legend.addView(hardClipping);
        RelativeLayout.LayoutParams params = backgroundLayer.generateNewLayout(100, 0, 880, -2, true);
        params.addRule(RelativeLayout.BELOW, CHART_ID);
        params.topMargin = backgroundLayer.calH(10);
        backgroundLayer.addView(legend, params);
        legend.setId(123);
        bellCurve = genLegend(R.drawable.circle_range, getString(R.string.LOCALIZE_VOLUME_TEST_PASS_RANGE));
        params = backgroundLayer.generateNewLayout(100, 0, 880, -2, true);
        params.addRule(RelativeLayout.BELOW, 123);
        backgroundLayer.addView(bellCurve, params);
    }

    /**
     * Builds one key: a square circle image and a text label in a Layer sized to the screen. The
     * cast needs addSquareLayer to have given the circle RelativeLayout parameters;
     * CENTER_VERTICAL then centres it beside the label.
     */
    private Layer genLegend(int backgroundId, String title) {
        Layer legend = new Layer(this, screenWidth, screenHeight);
        ImageView circle = new ImageView(this);
        circle.setBackgroundResource(backgroundId);
        TextView content = customizeTextView(title, 12, Gravity.NO_GRAVITY, 3, Color.BLACK);
        legend.addSquareLayer(circle, 10, 0, 25);
        legend.addLayer(content, 50, 0, -2, -2);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) circle.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        circle.setLayoutParams(params);
        return legend;
    }

    /**
     * Fills the list for the current volumeStep with a fixed curve, moving each value strictly
     * between 70 and 100 by a draw of 1 to 8: an even draw adds, an odd one subtracts. Example: 84
     * with a draw of 4 becomes 88, with a draw of 3 becomes 81; 0, 6, 52 and 57 stay as they are.
     */
    private void setFakeData() {
        Integer[] fakeCurve = new Integer[]{0, 6, 52, 57, 87, 87, 88, 87, 86, 86, 85, 85, 85, 85, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 84, 87};
        for (int i = 0; i < fakeCurve.length; i++) {
            int random = (int) (Math.random() * 8) + 1;
            if ((fakeCurve[i] > 70 && fakeCurve[i] < 100)) {
                if (random % 2 == 0)
                    fakeCurve[i] += random;
                else
                    fakeCurve[i] += -random;
            }
        }
        switch (volumeStep) {
            case 0:
                Collections.addAll(twentyDbs, fakeCurve);
                break;
            case 1:
                Collections.addAll(fortyDbs, fakeCurve);
                break;
            case 2:
                Collections.addAll(sixtyDbs, fakeCurve);
                break;
            case 3:
                Collections.addAll(eightDbs, fakeCurve);
                break;
            case 4:
                Collections.addAll(hundredDbs, fakeCurve);
                break;

            default:
                break;
        }
    }
}
