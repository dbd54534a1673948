/*
 * Runs a four-tone microphone test. Each step plays a bundled tone through a randomly chosen
 * stream at a random volume while a background task records, transforms each block to a spectrum
 * and checks the strongest bin against 300, 2000, 8000 or 12000 Hz within a configured tolerance.
 * nextStepAction grades the previous tone and calls initPlayer, whose prepared listener starts
 * RecordAudio; playback completion zeroes stepRemainTime, so the next handler tick calls nextStep.
 * The recorder thread and the UI share step, isPlaying, the pass flags and the dB lists. A wired
 * headset blocks the test until it is unplugged. finishTest and onBackPressed return a score of
 * 100, 60 or 0, and the last step uploads a JSON log of readings.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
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
import android.util.Log;
import android.view.View;

import com.gun0912.tedpermission.PermissionListener;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.AudioCalculator;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;
import com.lanlera.PhoneDoctorPlus.util.RealDoubleFFT;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestView_Mic extends TestView {
    private final static String __ITEM_PREFIX = "LOCALIZE_MICTEST";
    /**
     * The handler subtracts 0.1 per 100 ms tick from this, so a step lasts about 50 ticks unless
     * playback ends first.
     */
    private final static float __STEP_TIME = 5;//每個項目5秒
    private static final int REQUEST_MICROPHONE_PERMISSION_CODE = 101;

    /**
     * Tried in this order by findAudioRecord; the first rate that yields an initialized recorder
     * wins.
     */
    private static int[] mSampleRates = {44100, 24000, 22050, 16000, 11025, 8000};

    /**
     * Overwritten by findAudioRecord with the rate actually opened; onProgressUpdate converts bin
     * indexes to Hz with it.
     */
    private int frequency = 44100;
    /**
     * Allowed distance in Hz between the measured peak and the expected tone, read from the exam
     * config; stays 0 if that read fails, so only an exact match passes.
     */
    private int FREQUENCY_TOLERANCE;
    /**
     * Byte count for the level reading in each loop pass, set by findAudioRecord to the minimum
     * buffer of the chosen configuration.
     */
    private int minBufferSize;
    /**
     * Samples per transform; must equal the size given to RealDoubleFFT below, since the whole
     * array is transformed.
     */
    private int blockSize = 1024;

    private RealDoubleFFT transformer = new RealDoubleFFT(1024);
    private MediaPlayer mMediaPlayer;
    private RecordAudio recordTask;

    /**
     * One of 0.4, 0.6, 0.8 or 1, picked once in onCreate and applied to both streams for every
     * tone.
     */
    private float randomVolume;
    /**
     * Stream type, music or voice call, picked once in onCreate and set on each new MediaPlayer.
     */
    private int randomPlayer;

    /**
     * Keeps the recording loop alive; set in the prepared listener, cleared on completion or when
     * initPlayer cancels a running task.
     */
    private boolean isPlaying = false;
    /**
     * One flag per tone in step order; once set it is never cleared, so a single matching block is
     * enough to pass.
     */
    private boolean isPass_0 = false;
    private boolean isPass_1 = false;
    private boolean isPass_2 = false;
    private boolean isPass_3 = false;

    /**
     * Stream volumes saved before the test so onDestroy can restore them after setVolume changes
     * them.
     */
    private int musicVolume;
    private int callVolume;
    /**
     * Decibel readings per tone, appended from the recording thread and read by genDbsObject;
     * onCreate wraps them in synchronized lists.
     */
    private List<Integer> lowDbs;
    private List<Integer> mediumDbs;
    private List<Integer> highDbs;
    private List<Integer> sHighDbs;
    /**
     * Every peak frequency measured, in order, across all tones; written only in onProgressUpdate.
     */
    private List<Integer> testFrequency;

    /**
     * Tracks whether headsetReceiver is registered so each unregister path runs at most once.
     */
    private boolean isRegistered = false;

    // one click test
    private boolean isOneClickTest;
    /**
     * True while the test waits for a wired headset to be removed in one-click mode; switches the
     * timer to 1 s ticks that count down from 10.
     */
    private boolean isWaitUnplug = false;

    /**
     * Shared countdown between the tick handler, the completion listener and the headset receiver;
     * reaching zero advances the test.
     */
    private float stepRemainTime = __STEP_TIME;
    private Thread timeThread = null;
    /**
     * Created on the activity's thread, so each tick from timeThread is handled there and may
     * touch views and call nextStep.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // With the headset still plugged after the 10 s wait, the hidden button and warning
            // are cleared and step jumps to __ITEM_NUM, so nextStep leaves the tones unplayed;
            // otherwise the countdown is reset to 5 for the next tone.
            if (stepRemainTime <= 0) {
                if (isWaitUnplug) {
                    nextBtn.setVisibility(View.GONE);
                    warnMsgText.setVisibility(View.GONE);
                    step = __ITEM_NUM;
                    nextStep();
                } else {
                    stepRemainTime = __STEP_TIME;
                    nextStep();
                }
            } else {
                // Matches the sleep period of myRunnable: 1 per 1000 ms while waiting for unplug,
                // 0.1 per 100 ms otherwise.
                if (isWaitUnplug) {
                    stepRemainTime--;
                } else {
                    stepRemainTime -= 0.1f;
                }
            }
            super.handleMessage(msg);
        }
    };
    /**
     * Body of timeThread, posting one empty message per tick to handler.
     */
    private Runnable myRunnable = new Runnable() {
        public void run() {
            // Started in the unplug wait, the tick period follows isWaitUnplug, so clearing it
            // returns to 100 ms ticks. The loop ends only once step passes __ITEM_NUM.
            if (isWaitUnplug) {
                while (step <= __ITEM_NUM) {
                    handler.sendEmptyMessage(0);
                    try {
                        Thread.sleep(isWaitUnplug ? 1000 : 100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            } else {
                while (step <= __ITEM_NUM) {
                    handler.sendEmptyMessage(0);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
        }
    };

    /**
     * Reacts to wired headset plug events while registered; nextStepAction unregisters it at step
     * 0, so later plugging is no longer tracked.
     */
    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            android.util.Log.d("SPKTest", "headsetReceiver");
            if (intent.hasExtra("state")) {
                android.util.Log.d("SPKTest", "headsetReceiver state:" + Integer.toString(intent.getIntExtra("state", -1)));
            }
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // State 0 means unplugged and 1 means plugged; -1 is the fallback when the extra
                // is missing and falls to the default branch.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        android.util.Log.d("SPKTest", "Headset is unplugged");
                        warnMsgText.setVisibility(View.GONE);
                        nextBtn.setAlpha(1.0f);
                        nextBtn.setEnabled(true);
                        // Clearing isWaitUnplug while timeThread runs returns it to 100 ms ticks
                        // with a fresh 5 s countdown.
                        stepRemainTime = __STEP_TIME;
                        isWaitUnplug = false;
                        if (isOneClickTest) {
                            // In one-click mode the next button is pressed automatically after a
                            // one-second delay.
                            nextBtn.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nextBtn.performClick();
                                }
                            }, 1000);
                        }
                        break;
                    case 1:
                        android.util.Log.d("SPKTest", "Headset is plugged");
                        warnMsgText.setVisibility(View.VISIBLE);
                        nextBtn.setAlpha(0.5f);
                        nextBtn.setEnabled(false);
                        // Starts the 10 s unplug wait only if no timer thread exists yet, so a
                        // second plug event does not start another one.
                        if (isOneClickTest && timeThread == null) {
                            stepRemainTime = 10;
                            isWaitUnplug = true;
                            timeThread = new Thread(myRunnable);
                            timeThread.start();
                        }
                        break;
                    default:
                        android.util.Log.d("SPKTest", "I have no idea what the headset state is");
                }
            }
        }
    };

    /**
     * Background recorder: opens an AudioRecord, starts the tone and recording together, then
     * loops until isPlaying is cleared or the task is cancelled, publishing each spectrum and
     * filing a dB reading per block.
     */
    private class RecordAudio extends AsyncTask<Void, double[], Void> {

        @Override
        protected Void doInBackground(Void... params) {

            android.util.Log.d("SPKTest", "RecordAudio doInBackground");
            if (isCancelled()) {
                return null;
            }

            // With no usable configuration the task ends before starting the player, so no
            // completion fires and only the handler countdown moves the test on.
            AudioRecord audioRecord = findAudioRecord();
            if (audioRecord == null) {
                return null;
            }

            short[] buffer = new short[blockSize];
            double[] toTransform = new double[blockSize];
            // Player and recorder start together so the recorded blocks cover the tone.
            try {
                mMediaPlayer.start();
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                Log.e("Recording failed", e.toString());

            }
            while (isPlaying && !isCancelled()) {

                // Each pass makes two reads: blockSize shorts for the transform, then
                // minBufferSize bytes for the level, so the two come from consecutive stretches of
                // audio.
                byte[] decibelBuffer = new byte[minBufferSize];
                int bufferReadResult = audioRecord.read(buffer, 0, blockSize);
                audioRecord.read(decibelBuffer, 0, minBufferSize);

                // We need to convert the short array into a double array for the fft
                // - the required datatype - and we need to normalize the short to
                // [-1, 1).
                for (int i = 0; i < blockSize && i < bufferReadResult; i++) {
                    // Dividing by 32767 maps a 16-bit sample into roughly [-1, 1]; entries past
                    // bufferReadResult keep their values from the previous pass.
                    toTransform[i] = (double) buffer[i] / Short.MAX_VALUE; // signed 16 bit
                }
                // The first sample is zeroed before transforming.
                toTransform[0] = 0;

                // The transform writes into toTransform, which is then published as the spectrum.
                transformer.ft(toTransform);
                // publish the data to the UI
                publishProgress(toTransform);

                AudioCalculator audioCalculator = new AudioCalculator(decibelBuffer);
                audioCalculator.getAmplitude();
                // Readings are filed under step - 1, the same index onProgressUpdate and
                // nextStepAction use to grade; any other value stores nothing.
                switch (step-1) {
                    case 0:
                        lowDbs.add((int)audioCalculator.getDecibel());
                        break;
                    case 1:
                        mediumDbs.add((int)audioCalculator.getDecibel());
                        break;
                    case 2:
                        highDbs.add((int)audioCalculator.getDecibel());
                        break;
                    case 3:
                        sHighDbs.add((int)audioCalculator.getDecibel());
                        break;
                }
            }

            try {
                // Runs after the loop ends, so the recorder is released once recording is
                // finished.
                audioRecord.stop();
                audioRecord.release();
            } catch (IllegalStateException e) {
                Log.e("Stop failed", e.toString());

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(double[]... values) {
            // cases fall through: skip once the current or any later tone has passed
            switch (step-1) {
                case 0:
                    if (isPass_0) return;
                case 1:
                    if (isPass_1) return;
                case 2:
                    if (isPass_2) return;
                case 3:
                    if (isPass_3) return;
            }
            // Finds the largest positive value; if none is above 0 the index stays 0 and the
            // reported frequency is 0 Hz.
            double maxDB = 0;
            int maxDBIndex = 0;
            for (int i = 0; i < values[0].length; i++) {
                if (values[0][i] > maxDB) {
                    maxDB = values[0][i];
                    maxDBIndex = i;
                }
            }
            // Frequency = index * (Sample Freq.) / (2 * Number of bins)
            int toneFrequency = (int) ((double) maxDBIndex * frequency * 0.5 / values[0].length);
            Log.d("RecordingProgress", "Frequency:" + Integer.toString(toneFrequency));
            testFrequency.add(toneFrequency);
            // Only the flag for the tone under test can be set; a peak matching another tone does
            // not count.
            switch (step-1) {
                case 0:
                    if (toneFrequency >= 300 - FREQUENCY_TOLERANCE && toneFrequency <= 300 + FREQUENCY_TOLERANCE) {
                        isPass_0 = true;
                    }
                    break;
                case 1:
                    if (toneFrequency >= 2000 - FREQUENCY_TOLERANCE && toneFrequency <= 2000 + FREQUENCY_TOLERANCE) {
                        isPass_1 = true;
                    }
                    break;
                case 2:
                    if (toneFrequency >= 8000 - FREQUENCY_TOLERANCE && toneFrequency <= 8000 + FREQUENCY_TOLERANCE) {
                        isPass_2 = true;
                    }
                    break;
                case 3:
                    if (toneFrequency >= 12000 - FREQUENCY_TOLERANCE && toneFrequency <= 12000 + FREQUENCY_TOLERANCE) {
                        isPass_3 = true;
                    }
                    break;
            }
        }

        /**
         * Tries every rate in mSampleRates, then 16-bit before 8-bit, then mono before stereo, and
         * returns the first recorder that reaches STATE_INITIALIZED, also storing its rate and
         * buffer size; returns null if none does.
         */
        public AudioRecord findAudioRecord() {
            android.util.Log.d("SPKTest", "RecordAudio findAudioRecord");
            AudioRecord r = null;
            for (int rate : mSampleRates) {
                for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                    for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                        try {
                            int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                            if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                                // check if we can instantiate and have a success
                                r = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig, audioFormat, bufferSize);
                                // Item 36 records from the CAMCORDER source and item 37 from MIC;
                                // any other id keeps the DEFAULT source opened above, which is
                                // released before the replacement is made.
                                if (__ITEM_ID == 36) {
                                    r.release();
                                    r = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, rate, channelConfig, audioFormat, bufferSize);
                                } else if (__ITEM_ID == 37) {
                                    r.release();
                                    r = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, bufferSize);
                                }

                                if (r.getState() == AudioRecord.STATE_INITIALIZED) {
                                    Log.d("findAudioRecord", "frequency:" + Integer.toString(rate));
                                    minBufferSize = bufferSize;
                                    frequency = rate;
                                    return r;
                                } else {
                                    // A failed recorder is released before the next combination is
                                    // tried.
                                    r.release();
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
            return null;
        }
    }

    private int genRandomPlayer() {
        // Math.random is below 1, so the result is 0 or 1 with equal chance.
        int result = (int) (Math.random() * 2);

        switch (result) {
            case 0:
                return AudioManager.STREAM_MUSIC;
            case 1:
                return AudioManager.STREAM_VOICE_CALL;
        }
        return AudioManager.STREAM_MUSIC;
    }

    private float genRandomVolume() {
        // Yields 0 to 3 with equal chance, mapping to volumes 0.4, 0.6, 0.8 and 1.
        int result = (int) (Math.random() * 4);

        switch (result) {
            case 0:
                return (float) 0.4;
            case 1:
                return (float) 0.6;
            case 2:
                return (float) 0.8;
            case 3:
                return (float) 1;
        }
        return (float) 1;
    }

    /**
     * Prepares playback of the tone for the current step: cancels a running recorder, releases the
     * old player and builds a new one whose prepared listener starts a fresh RecordAudio.
     */
    private void initPlayer() {
        if (isPlaying && recordTask != null && !recordTask.isCancelled()) {
            recordTask.cancel(true);
            isPlaying = false;
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();

        Uri uri = null;
        // Steps 0 to 3 map to the 300, 2000, 8000 and 12000 Hz resources; any other step leaves
        // uri null.
        switch (step) {
            case 0:
                uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.mic_testing_300);
                break;
            case 1:
                uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.mic_testing_2000);
                break;
            case 2:
                uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.mic_testing_8000);
                break;
            case 3:
                uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.mic_testing_12000);
                break;
        }

        // Stream volumes are reapplied for every tone, since the same random level is used each
        // time.
        setVolume(randomVolume);

        try {
            mMediaPlayer.setDataSource(this, uri);
        } catch (IllegalArgumentException e1) {
            e1.printStackTrace();
        } catch (SecurityException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // The stream type must be set before preparing; it decides whether the tone goes to the
        // music or the voice call stream.
        mMediaPlayer.setAudioStreamType(randomPlayer);
        try {
            mMediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                isPlaying = true;
                recordTask = new RecordAudio();
                recordTask.execute();
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Ignores completion from a player that has already been replaced, so a stale
                // callback cannot cancel the current tone's recording.
                if (player != mMediaPlayer) {
                    return;
                }
                recordTask.cancel(true);
                isPlaying = false;
                // Zeroing the countdown makes the next handler tick advance to the next step right
                // away.
                stepRemainTime = 0;
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                }
            }
        });
        mMediaPlayer.setVolume(1.0f, 1.0f);

    }

    /**
     * Cleanup runs in separate try blocks so a failure in one step does not skip the others;
     * volumes are restored last.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isRegistered) {
            unregisterReceiver();
        }
        isRegistered = false;
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (recordTask != null && recordTask.getStatus() == AsyncTask.Status.RUNNING) {
                recordTask.cancel(true); // cancels AsyncTask
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            resumeVolume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving early stops the timer thread, whose sleep then throws InterruptedException and
        // ends the loop.
        if (isRegistered) {
            unregisterReceiver();
        }
        isRegistered = false;
        if (timeThread != null) {
            timeThread.interrupt();
        }

        Intent intent = new Intent();
        intent.putExtra("ITEM_ID", __ITEM_ID);
        // Score rule shared with finishTest: all four tones passed gives 100, none gives 0, any
        // mix gives 60; no RESULT string is added here.
        if (isPass_0 && isPass_1 && isPass_2 && isPass_3) {
            intent.putExtra("SCORE", 100);
        } else if (!isPass_0 && !isPass_1 && !isPass_2 && !isPass_3) {
            intent.putExtra("SCORE", 0);
        } else {
            intent.putExtra("SCORE", 60);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void setupTestItem() {
        // Four tone items; the item id defaults to 36 unless the launching intent supplies itemId.
        __ITEM_NUM = 4;
        __ITEM_ID = 36;
        int itemID = getIntent().getIntExtra("itemId",-1);
        if (itemID != -1)
            __ITEM_ID = itemID;
        isNeedCheckPermission = true;

        // Id 36 selects one table heading string; any other id selects the other.
        if(__ITEM_ID == 36)
            tableHead = getString(R.string.LOCALIZE_MIC_FRONT_TEST_TABLEHEAD);
        else
            tableHead = getString(R.string.LOCALIZE_MIC_REAR_TEST_TABLEHEAD);

        contentLine = new String[__ITEM_NUM];

        for (int i = 0; i < contentLine.length; i++) {
            // Builds resource names LOCALIZE_MICTEST_ITEM01 to ITEM04 and looks each one up by
            // name.
            contentLine[i] = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_ITEM0" + Integer.toString(i + 1)));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);

        // Volumes are saved before setVolume can run, so resumeVolume restores the values from
        // before the test.
        saveOriginalVolume();
        randomVolume = genRandomVolume();
        // The dB lists are filled on the recording thread and read while building the log, hence
        // the synchronized wrappers; testFrequency is only used on the UI thread.
        lowDbs = Collections.synchronizedList(new ArrayList<Integer>());
        mediumDbs = Collections.synchronizedList(new ArrayList<Integer>());
        highDbs = Collections.synchronizedList(new ArrayList<Integer>());
        sHighDbs = Collections.synchronizedList(new ArrayList<Integer>());
        testFrequency = new ArrayList<>();
        randomPlayer = genRandomPlayer();
        // getExamConfig reads __ITEM_ID, so it must run after setupTestItem has set it.
        getExamConfig();
    }

    private void getExamConfig() {
        try {
            // Any failure here is swallowed and FREQUENCY_TOLERANCE keeps its default of 0.
            JSONObject obj = Util.getExamConfig(__ITEM_ID);
            JsonHelper jsonHelper = new JsonHelper();
            FREQUENCY_TOLERANCE = jsonHelper.getIntField(obj.toString(), "FREQUENCY_TOLERANCE");
        } catch (Exception e) {

        }
    }
    @Override
    protected void onGlobalLayout() {
        // checkSensor either shows the no-microphone dialog or registers headsetReceiver; the
        // headset check below covers a headset already plugged in, which emits no plug event to
        // wait for.
        drawTable();
        warnMsgText.setText(R.string.LOCALIZE_SPKTEST_WARN);

        checkSensor();

        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            if (audioManager.isWiredHeadsetOn()) {
                warnMsgText.setVisibility(View.VISIBLE);
                nextBtn.setAlpha(0.5f);
                nextBtn.setEnabled(false);
                if (isOneClickTest && timeThread == null) {
                    stepRemainTime = 10;
                    isWaitUnplug = true;
                    timeThread = new Thread(myRunnable);
                    timeThread.start();
                }
            } else {
                // In one-click mode with no headset the first step starts itself after one second.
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

    @Override
    protected void nextStepAction() {
        Log.e("debug", "nextStepAction:" + step);
        // Ignores calls past the last item or while the activity is finishing.
        if (step > __ITEM_NUM || isFinishing())
            return;
        isWaitForAction = false;
        switch (step) {
            case 0:
                // The headset receiver is dropped once the first tone starts.
                if (isRegistered) {
                    unregisterReceiver();
                }
                isRegistered = false;
                initPlayer();
                isWaitForAction = true;
                break;
            case 1:
                // Each of steps 1 to 4 grades the tone before it and marks its row passed or
                // failed; steps 1 to 3 then start the next tone.
                if (isPass_0) {
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1]);
                } else {
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1]);
                }
                initPlayer();
                isWaitForAction = true;
                break;
            case 2:
                if (isPass_1) {
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1]);
                } else {
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1]);
                }
                initPlayer();
                isWaitForAction = true;
                break;
            case 3:
                if (isPass_2) {
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1]);
                } else {
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1]);
                }
                initPlayer();
                isWaitForAction = true;
                break;
            case 4:
                if (isPass_3) {
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1]);
                } else {
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1]);
                }
                // The log upload runs once, after the last tone is graded; a failure is printed
                // and does not stop the step.
                try {
                    saveLog();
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

    @Override
    protected void startTimeThread() {
        // Only one timer thread is made; if the headset wait already started it, that thread keeps
        // ticking for the tones.
        if(timeThread==null)
        {
            timeThread = new Thread(myRunnable);
            timeThread.start();
        }
    }

    @Override
    protected void finishTest() {
        // Digits run from the 12000 Hz tone down to 300 Hz; e.g. only the 300 and 2000 Hz tones
        // passing gives "0011" with score 60.
        String resultStr = String.format(Locale.US, "%d%d%d%d", isPass_3 ? 1 : 0, isPass_2 ? 1 : 0, isPass_1 ? 1 : 0, isPass_0 ? 1 : 0);

        Intent intent = new Intent();
        intent.putExtra("ITEM_ID", __ITEM_ID);
        intent.putExtra("RESULT", resultStr);
        if (isPass_0 && isPass_1 && isPass_2 && isPass_3) {
            intent.putExtra("SCORE", 100);
        } else if (!isPass_0 && !isPass_1 && !isPass_2 && !isPass_3) {
            intent.putExtra("SCORE", 0);
        } else {
            intent.putExtra("SCORE", 60);
        }

        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void checkPermission() {
        checkMicrophonePermission();
    }

    protected void checkMicrophonePermission() {
        List<String> permissons = new ArrayList<>();
        permissons.add(Manifest.permission.RECORD_AUDIO);

        // Granted shows the spinner and the next button animation; on denial the settings dialog
        // appears only when Android reports no rationale to show.
        Util.checkPermissions(this, permissons, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                spinner.setVisibility(View.VISIBLE);
                show_hide_nextbtnAnimation();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> list) {
                if (!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    showPermitPermissionDialog();
                }
            }
        });
    }

    /**
     * Offers to open the app details settings page so the permission can be granted there; tapping
     * outside does not close it.
     */
    private void showPermitPermissionDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.LOCALIZE_CANNOT_GRANTED_PERMISSION);

        alertDialog.setPositiveButton(R.string.LOCALIZE_COMMON_GO_TO_SETTING, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.lanlera.PhoneDoctorPlus2")));
            }
        });

        alertDialog.setNegativeButton(R.string.LOCALIZE_CHECKUP_RESET_ALERT_NO, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog mAlertDialog = alertDialog.create();
        mAlertDialog.setCanceledOnTouchOutside(false);
        mAlertDialog.show();
    }

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * caught here.
     */
    private void unregisterReceiver() {
        try {
            unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void checkSensor() {
        // Without a microphone the only way on is OK, which leaves through onBackPressed; with no
        // tone passed that reports score 0.
        if (!Util.hasFeature(this, PackageManager.FEATURE_MICROPHONE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_TITLE);
            builder.setMessage(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT);
            builder.setPositiveButton(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_OK,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            TestView_Mic.this.onBackPressed();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        } else {
            // Registers for wired headset plug broadcasts and records that in isRegistered for the
            // unregister paths.
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetReceiver, intentFilter);
            isRegistered = true;
        }
    }

    private void saveOriginalVolume() {
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            callVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }
    }

    private void resumeVolume() {
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    /**
     * Sets both streams to the same fraction of their own maximum, truncating; e.g. a maximum of
     * 15 at amp 0.4 gives level 6.
     */
    private void setVolume(float amp) {
        AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) (max * amp), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            max = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int) (max * amp), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    /**
     * Builds a JSON record with device, model, exam label, overall result, one DATA entry per tone
     * in 300, 2000, 8000, 12000 order and every measured frequency, then posts it on a new thread
     * off the UI thread.
     */
    private void saveLog() {
        String exam = "default";
        if (__ITEM_ID == 36) {
            exam = "frontmic";
        } else if (__ITEM_ID == 37) {
            exam = "backmic";
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.accumulate("DEVICE_NAME", Build.DEVICE);
            jsonObject.accumulate("MODEL_NAME", Build.MODEL);
            jsonObject.accumulate("EXAM", exam);
            // RESULT is 1 only when all four tones passed.
            jsonObject.accumulate("RESULT", (isPass_0 && isPass_1 && isPass_2 && isPass_3) ? 1 : 0);
            JSONArray data = new JSONArray();
            data.put(genDbsObject(lowDbs, 300, isPass_0));
            data.put(genDbsObject(mediumDbs, 2000, isPass_1));
            data.put(genDbsObject(highDbs, 8000, isPass_2));
            data.put(genDbsObject(sHighDbs, 12000, isPass_3));

            jsonObject.accumulate("DATA", data);

            JSONArray testFrequencyResult = new JSONArray();
            for (int i = 0; i < testFrequency.size(); i++) {
                testFrequencyResult.put(testFrequency.get(i));
            }
            jsonObject.accumulate("TEST_FREQUENCY", testFrequencyResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject.toString() == null || jsonObject.toString().isEmpty()) return;
        RESTHelper restHelper = new RESTHelper(this);
        final JSONObject po = jsonObject;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                restHelper.__sendPost(RESTHelper.serviceUrl("https://api.devicelog.example/api/pdp_device/log/upload"), po.toString(), false);
            }
        });
        thread.start();
    }

    /**
     * Describes one tone: the recorder label from the item id, the player label from the chosen
     * stream, the collected dB readings, the tone frequency, the volume level and the pass flag.
     */
    private JSONObject genDbsObject(List<Integer> targetList, int frequency, boolean isPass) {
        JSONObject targetObject = new JSONObject();

        try {
            String recoder = "default";
            if (__ITEM_ID == 36) {
                recoder = "frontmic";
            } else if (__ITEM_ID == 37) {
                recoder = "backmic";
            }
            String player = "speaker";
            if (randomPlayer == AudioManager.STREAM_MUSIC) {
                player = "speaker";
            } else if (randomPlayer == AudioManager.STREAM_VOICE_CALL) {
                player = "receiver";
            }

            JSONArray volumeArray = new JSONArray();
            // Iterating a synchronized list needs its lock held, since the recording thread may
            // still be appending.
            synchronized (targetList) {
                for (Integer item : targetList) {
                    volumeArray.put(item);
                }
            }

            targetObject.accumulate("RECODER", recoder);
            targetObject.accumulate("VOLUME", volumeArray);
            targetObject.accumulate("PLAYER", player);
            targetObject.accumulate("FREQUENCY", frequency);
            // The channel label is the fixed string "Dual" whatever the recorder opened.
            targetObject.accumulate("CHANNEL", "Dual");
            targetObject.accumulate("VOLUME_LEVEL", randomVolume);
            targetObject.accumulate("RESULT", isPass ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return targetObject;
    }
}
