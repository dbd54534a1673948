/*
 * Checks playback through a wired headset by playing four tone files in turn and listening through
 * the microphone. initPlayer loads the tone for the current step and launches RecordAudio, which
 * starts playback, reads 1024-sample blocks, runs an FFT and hands each spectrum to
 * onProgressUpdate. There the strongest bin is converted to Hz and compared with a target within
 * FREQUENCY_TOLERANCE. A headset-plug receiver and an AudioManager check gate the next button
 * before the first tone. A timer thread posts ticks to a main-thread handler that counts down
 * stepRemainTime and calls nextStep at zero, while nextStepAction records the previous tone's
 * verdict and starts the next; the four pass flags end up as a digit string and a 0, 60 or 100
 * score.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.gun0912.tedpermission.PermissionListener;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.RealDoubleFFT;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Runs as a step-driven test screen: step selects both the tone file in initPlayer and the verdict
 * recorded in nextStepAction, and the four pass flags carry results from the audio task to
 * finishTest and onBackPressed.
 */
public class TestView_Earphone extends TestView {

    private static final int REQUEST_MICROPHONE_PERMISSION_CODE = 101;
    private static final String __ITEM_PREFIX = "LOCALIZE_HEADPHONETEST";
    private static final float __STEP_TIME = 5.0f;
    /**
     * Tried in this order by findAudioRecord; the first rate that yields an initialized recorder
     * becomes frequency and sets the Hz scale of every FFT bin.
     */
    private static int[] mSampleRates = new int[] { 44100, 24000, 22050, 16000, 11025, 8000 };

    // loaded from the exam config
    private int FREQUENCY_TOLERANCE;

    /**
     * Sample rate used to turn a peak bin into Hz; findAudioRecord overwrites it with the rate it
     * actually opened, so 44100 holds only until a recorder is found.
     */
    private int frequency = 44100;
    /**
     * Samples per read and FFT length; transformer is built with the same value, so changing one
     * means changing both.
     */
    private int blockSize = 1024;
    private RealDoubleFFT transformer = new RealDoubleFFT(blockSize);

    private MediaPlayer mMediaPlayer;
    private RecordAudio recordTask;
    /**
     * Set to true before the record task starts, because doInBackground loops only while it is
     * true; cleared on tone completion, on cancellation in initPlayer and in onDestroy.
     */
    private boolean isPlaying = false;
    private boolean isPass_0 = false;
    private boolean isPass_1 = false;
    private boolean isPass_2 = false;
    private boolean isPass_3 = false;
    private boolean isRegistered = false;
    /**
     * Selects the handler's plug-wait mode, where time counts in whole seconds and expiry skips
     * straight to the last step.
     */
    private boolean isWaitPlug = false;
    /**
     * Seconds left before the handler advances the step: 5 while a tone plays, 10 while waiting
     * for a headset, and 0 once a tone has finished.
     */
    private float  stepRemainTime = __STEP_TIME;
    private Thread timeThread = null;
    private boolean isOneClickTest;

    /**
     * On any failure, including a missing field, FREQUENCY_TOLERANCE keeps its default of 0, and a
     * tone then passes only when the computed Hz equals its target exactly.
     */
    private void getExamConfig()
    {
        try {
            JSONObject response = Util.getExamConfig(__ITEM_ID);
            JsonHelper jsonHelper = new JsonHelper();
            FREQUENCY_TOLERANCE = jsonHelper.getIntField(response.toString(), "FREQUENCY_TOLERANCE");
        }catch (Exception ignored){
        }
    }

    /**
     * Asks for RECORD_AUDIO. On grant it shows the spinner and the next-button animation; on
     * denial it offers the settings dialog only when shouldShowRequestPermissionRationale returns
     * false for that permission.
     */
    protected void checkMicrophonePermission() {
        List<String> permissions = new ArrayList();
        permissions.add(Manifest.permission.RECORD_AUDIO);
        Util.checkPermissions(TestView_Earphone.this, permissions, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                spinner.setVisibility(View.VISIBLE);
                show_hide_nextbtnAnimation();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                boolean shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO);
                if(!shouldShowRequestPermissionRationale)
                    showPermitPermissionDialog();
            }
        });

    }

    @Override
    protected void checkPermission() {
        checkMicrophonePermission();
    }

    private class RecordAudio extends AsyncTask<Void, double[], Void> {

        /**
         * Starts the tone and the microphone together on this background thread, then reads one
         * block, scales it, transforms it in place and publishes it, repeating until isPlaying is
         * cleared or the task is cancelled. If no recorder can be opened it returns before the
         * player is started, so no tone plays for that step.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            Log.d("HEADPHONETest", "RecordAudio doInBackground");
            if(isCancelled())
            {
                return null;
            }

            AudioRecord audioRecord = findAudioRecord();
            if (audioRecord == null)
                return null;

            short [] buffer = new short[blockSize];
            double[] toTransform = new double[blockSize];

            // An IllegalStateException here is only logged, and the read loop still runs.
            try {
                mMediaPlayer.start();
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                Log.e("HEADPHONETest", e.toString());
            }

            while (isPlaying) {
                if(isCancelled())
                    break;
                int bufferReadResult = audioRecord.read(buffer, 0, blockSize);

                for (int i = 0; i < blockSize && i < bufferReadResult; i++) {
                    // Divides each signed 16-bit sample by 32767, giving values from about -1.0 to
                    // 1.0; for example 16384 becomes about 0.5.
                    toTransform[i] = (double) buffer[i] / Short.MAX_VALUE;  // signed 16 bit
                }
                toTransform[0] = 0;
                transformer.ft(toTransform);
                publishProgress(toTransform);
            }
            // Stop and release are attempted after every loop exit so the microphone is handed
            // back.
            try {
                audioRecord.stop();
                audioRecord.release();
            } catch (IllegalStateException e) {
                Log.e("HEADPHONETest", e.toString());
            }
            return null;
        }

        /**
         * Searches rates from highest to lowest, 16-bit before 8-bit and mono before stereo, and
         * returns the first recorder whose state is STATE_INITIALIZED. Recorders that fail to
         * initialize are released before the next try; null means every combination failed.
         */
        public AudioRecord findAudioRecord() {

            Log.d("HEADPHONETest", "RecordAudio findAudioRecord");
            for (int rate : mSampleRates) {
                for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT }) {
                    for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
                        try {
                            int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                            if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                                AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, rate, channelConfig, audioFormat, bufferSize);

                                if (recorder.getState() == AudioRecord.STATE_INITIALIZED){
                                    Log.d("HEADPHONETest", "findAudioRecord : frequency=" + Integer.toString(rate));
                                    // The rate chosen here is the one onProgressUpdate reads for
                                    // its Hz conversion.
                                    frequency = rate;
                                    return recorder;
                                }
                                else {
                                    recorder.release();
                                    Log.d("HEADPHONETest", "findAudioRecord : !STATE_INITIALIZED:" +
                                            Integer.toString(rate) + "," +
                                            Integer.toString(audioFormat) + "," +
                                            Integer.toString(channelConfig) + "," +
                                            Integer.toString(bufferSize)
                                    );
                                }
                            } else {
                                Log.d("HEADPHONETest", "findAudioRecord : ERROR_BAD_VALUE:" +
                                        Integer.toString(rate) + "," +
                                        Integer.toString(audioFormat) + "," +
                                        Integer.toString(channelConfig)
                                );
                            }
                        } catch (Exception e) {
                            Log.e("HEADPHONETest", "findAudioRecord" + e.toString());
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread for each published block; it finds the largest positive value in
         * the transformed array and converts its index to Hz.
         */
        protected void onProgressUpdate(double[]... toTransform) {
            // The cases have no break, so a frame is ignored when the pass flag for step - 1 or
            // for any later tone is already set.
            switch (step - 1) {
                case 0:
                    if(isPass_0) return;
                case 1:
                    if(isPass_1) return;
                case 2:
                    if(isPass_2) return;
                case 3:
                    if(isPass_3) return;
                default:
                    break;
            }

            double maxFFT = 0;
            // Shadows the outer frequency field; the sample rate is read below as
            // TestView_Earphone.this.frequency.
            int frequency = 0;

            int len = toTransform[0].length;
            // Only values above 0 count, so a block with no positive value leaves the peak at
            // index 0 and yields 0 Hz.
            for (int i = 0; i < len; i++) {
                double re = toTransform[0][i];
                if (re > maxFFT) {
                    maxFFT = re;
                    frequency = i;
                }

            }

            // Hz = rate * index * 0.5 / len, truncated. At 44100 and len 1024, index 14 gives 301,
            // 93 gives 2002, 372 gives 8010 and 557 gives 11993, the four targets below. At 8000
            // each index step is only about 3.9 Hz instead of about 21.5 Hz.
            frequency = (int) ((double) TestView_Earphone.this.frequency * frequency * 0.5 / (double) len);
            Log.d("HEADPHONETest", "onProgressUpdate : Frequency=" + Integer.toString((int)frequency));

            // The target is chosen by step - 1 while initPlayer chooses the tone file by step, so
            // case 0 here (target 301) matches the 300 Hz file only when step has become 1 by the
            // time blocks arrive.
            switch (step - 1) {
                case 0:
                    // The truncated integer has to lie within FREQUENCY_TOLERANCE of the target.
                    if (Math.abs(frequency - 301) <= FREQUENCY_TOLERANCE)
                        isPass_0 = true;
                    break;
                case 1:
                    if (Math.abs(frequency - 2002) <= FREQUENCY_TOLERANCE)
                        isPass_1 = true;
                    break;
                case 2:
                    if (Math.abs(frequency - 8010) <= FREQUENCY_TOLERANCE)
                        isPass_2 = true;
                    break;
                case 3:
                    if (Math.abs(frequency - 11993) <= FREQUENCY_TOLERANCE)
                        isPass_3 = true;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Receives wired-headset plug events while registered, from onGlobalLayout until step 0 of
     * nextStepAction. State 0 disables the next button and state 1 enables it; in one-click mode
     * unplugging starts a 10-second plug wait and plugging clicks next after one second.
     */
    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("HEADPHONETest", "headsetReceiver");
            if (intent.hasExtra("state")) {
                Log.d("HEADPHONETest", "headsetReceiver state:" + Integer.toString(intent.getIntExtra("state", -1)));
            }
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int headsetState = intent.getIntExtra("state", -1);
                switch (headsetState) {
                    case 0:
                        Log.d("HEADPHONETest", "Headset is unplugged");
                        warnMsgText.setVisibility(View.VISIBLE);
                        nextBtn.setAlpha(0.5f);
                        nextBtn.setEnabled(false);
                        // A plug wait starts only when no timer thread exists yet; timeThread is
                        // never set back to null in this class.
                        if(isOneClickTest && timeThread == null)
                        {
                            // Ten seconds: the handler subtracts 1 per tick while isWaitPlug is
                            // set, and the thread sleeps 1000 ms per tick in that mode.
                            stepRemainTime = __STEP_TIME * 2;
                            isWaitPlug = true;
                            timeThread = new Thread(myRunnable);
                            timeThread.start();
                        }
                        break;
                    case 1:
                        Log.d("HEADPHONETest", "Headset is plugged");
                        warnMsgText.setVisibility(View.GONE);
                        nextBtn.setAlpha(1.0f);
                        nextBtn.setEnabled(true);
                        if(isOneClickTest)
                        {
                            nextBtn.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    nextBtn.performClick();
                                }
                            },1000);
                        }
                        // Restores the 5-second budget and clears the plug wait, so the timer
                        // returns to 100 ms ticks and no longer jumps to the last step on expiry.
                        stepRemainTime = __STEP_TIME;
                        isWaitPlug = false;
                        break;
                    default:
                        Log.d("HEADPHONETest", "I have no idea what the headset state is");
                }
            }
        }
    };

    /**
     * Stops any recording still running, releases the previous player, loads the tone file for the
     * current step and starts a new record task; the task itself starts the player, so playback
     * and capture begin on the same thread.
     */
    private void initPlayer() {
        if (isPlaying && recordTask != null && !recordTask.isCancelled()) {
            recordTask.cancel(true);
            isPlaying = false;
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }

        switch (step) {
            case 0:
                mMediaPlayer = MediaPlayer.create(TestView_Earphone.this, R.raw.soundtest_300hz);
                break;
            case 1:
                mMediaPlayer = MediaPlayer.create(TestView_Earphone.this, R.raw.soundtest_2000hz);
                break;
            case 2:
                mMediaPlayer = MediaPlayer.create(TestView_Earphone.this, R.raw.soundtest_8000hz);
                break;
            case 3:
                mMediaPlayer = MediaPlayer.create(TestView_Earphone.this, R.raw.soundtest_12000hz);
                break;
            default:
                break;
        }

        // Must be set before execute, because doInBackground's read loop exits at once when it is
        // false.
        isPlaying = true;
        recordTask = new RecordAudio();
        recordTask.execute();

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A callback from a player that has since been replaced is ignored, so it cannot
                // stop the newer step's recording.
                if (mp != mMediaPlayer)
                    return;
                recordTask.cancel(true);
                isPlaying = false;
                // Zero makes the next handler tick advance the step without waiting out the rest
                // of the 5 seconds.
                stepRemainTime = 0;
            }
        });
    }

    /**
     * Marks isRegistered so later exits unregister only once.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
        isRegistered = true;
    }

    /**
     * Offers a shortcut to the app details page in system settings; touching outside does not
     * dismiss it, only one of its two buttons does.
     */
    private void showPermitPermissionDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(TestView_Earphone.this);
        builder.setMessage(R.string.LOCALIZE_CANNOT_GRANTED_PERMISSION);
        builder.setPositiveButton(R.string.LOCALIZE_COMMON_GO_TO_SETTING, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.lanlera.PhoneDoctorPlus2")));
            }
        });
        builder.setNegativeButton(R.string.LOCALIZE_CHECKUP_RESET_ALERT_NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog resultAlert = builder.create();
        resultAlert.setCanceledOnTouchOutside(false);
        resultAlert.show();
    }

    /**
     * unregisterReceiver throws IllegalArgumentException when the receiver is not registered; that
     * case is logged and ignored.
     */
    private void unregisterReceiver() {
        try {
            unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the flags as digits from isPass_3 down to isPass_0; passing only isPass_0 and
     * isPass_1 gives "0011" and score 60. The score is 100 when all four pass, 0 when none pass,
     * and 60 otherwise.
     */
    @Override
    protected void finishTest() {
        String result = String.format(Locale.US, "%d%d%d%d",
                isPass_3? 1 : 0,
                isPass_2? 1 : 0,
                isPass_1? 1 : 0,
                isPass_0? 1 : 0
        );
        Intent resultIntent = new Intent();
        resultIntent.putExtra("ITEM_ID", __ITEM_ID);
        resultIntent.putExtra("RESULT", result);
        if (isPass_0 && isPass_1 && isPass_2 && isPass_3)
            resultIntent.putExtra("SCORE", 100);
        else if (!(isPass_0 || isPass_1 || isPass_2 || isPass_3))
            resultIntent.putExtra("SCORE", 0);
        else
            resultIntent.putExtra("SCORE", 60);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void nextStepAction() {
        Log.e("debug", "nextStepAction:" + step);
        if (step > __ITEM_NUM || isFinishing())
            return;

        isWaitForAction = false;
        // each step records the previous tone's result and plays the next tone
        switch (step) {
            case 0:
                //========== Headset check done, play the 300Hz tone ==========//
                if (isRegistered)
                    unregisterReceiver();
                isRegistered = false;
                initPlayer();
                isWaitForAction = true;
                break;
            case 1:
                //========== 300Hz result, play the 2000Hz tone ==========//
                if(!isPass_0)
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1]);
                else
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1]);
                initPlayer();
                isWaitForAction = true;
                break;
            case 2:
                //========== 2000Hz result, play the 8000Hz tone ==========//
                if(!isPass_1)
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1]);
                else
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1]);
                initPlayer();
                isWaitForAction = true;
                break;
            case 3:
                //========== 8000Hz result, play the 12000Hz tone ==========//
                if(!isPass_2)
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1]);
                else
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1]);
                initPlayer();
                isWaitForAction = true;
                break;
            case 4:
                //========== 12000Hz result ==========//
                if(!isPass_3)
                    setTestItemResult(step - 1, R.drawable.checkup_failed_item, contentLine[step - 1]);
                else
                    setTestItemResult(step - 1, R.drawable.checkup_passed_item, contentLine[step - 1]);
                // In one-click mode the final step clicks next after one second instead of waiting
                // for the user.
                if(isOneClickTest)
                {
                    nextBtn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBtn.performClick();
                        }
                    },1000);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (isRegistered)
            unregisterReceiver();
        if(timeThread != null)
            timeThread.interrupt();
        isRegistered = false;
        Intent resultIntent = new Intent();
        resultIntent.putExtra("ITEM_ID", __ITEM_ID);
        if (isPass_0 && isPass_1 && isPass_2 && isPass_3)
            resultIntent.putExtra("SCORE", 100);
        else if (!(isPass_0 || isPass_1 || isPass_2 || isPass_3))
            resultIntent.putExtra("SCORE", 0);
        else
            resultIntent.putExtra("SCORE", 60);
        setResult(RESULT_OK, resultIntent);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);
        getExamConfig();
    }
    @Override
    protected void onDestroy() {
        isPlaying = false;
        if (recordTask != null)
            recordTask.cancel(true);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onGlobalLayout() {
        drawTable();

        warnMsgText.setText(R.string.LOCALIZE_HEADPHONETEST_WARN);
        registerReceiver();

        // When getSystemService returns null, neither the headset check nor the one-click
        // auto-advance happens here.
        AudioManager audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null){
            if(!audioManager.isWiredHeadsetOn()){
                warnMsgText.setVisibility(View.VISIBLE);
                nextBtn.setAlpha(0.5f);
                nextBtn.setEnabled(false);
                if(isOneClickTest && timeThread == null)
                {
                    stepRemainTime = __STEP_TIME * 2;
                    isWaitPlug = true;
                    timeThread = new Thread(myRunnable);
                    timeThread.start();
                }
            }
            else
            {
                if(isOneClickTest)
                {
                    nextBtn.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            nextBtn.performClick();
                        }
                    },1000);
                }
            }
        }
    }

    @Override
    protected void setupTestItem() {
        __ITEM_NUM = 4;
        __ITEM_ID = 3;
        isNeedCheckPermission = true;
        tableHead = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_TABLEHEAD"));
        contentLine = new String[__ITEM_NUM];
        for(int i = 0; i < __ITEM_NUM; i++)
            contentLine[i] = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_ITEM0" + Integer.toString(i + 1)));
    }

    @Override
    protected void startTimeThread() {
        if(timeThread == null)
        {
            timeThread = new Thread(myRunnable);
            timeThread.start();
        }
    }

    /**
     * Posts one handler message per tick until step exceeds __ITEM_NUM; an interrupt during sleep
     * ends the thread.
     */
    private Runnable myRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The loop is chosen when the thread starts, from isWaitPlug. That is why isWaitPlug
            // is set before start() wherever the thread is created here. The plug wait returns to
            // 100 ms ticks once isWaitPlug is cleared.
            if(!isWaitPlug)
            {
                // The loop ends when step passes __ITEM_NUM or the thread is interrupted.
                while (step <= __ITEM_NUM)
                {
                    handler.sendEmptyMessage(0);
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        return;
                    }
                }
            }
            else{
                while (step <= __ITEM_NUM)
                {
                    handler.sendEmptyMessage(0);
                    try
                    {
                        Thread.sleep(isWaitPlug ? 1000 : 100);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                        return;
                    }
                }
            }

        }
    };

    /**
     * Created during construction with the no-argument Handler constructor, so it is bound to the
     * main looper and its view changes run on the main thread.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Normal mode: 5.0 minus 0.1 per 100 ms tick reaches zero after about 50 ticks, about
            // 5 seconds, then resets to 5 and advances. Plug wait: 10 minus 1 per 1000 ms tick
            // expires after 10 seconds, hides the button and warning, and sets step to 4 before
            // calling nextStep.
            if( stepRemainTime <=0 )
            {
                if(isWaitPlug)
                {
                    nextBtn.setVisibility(View.GONE);
                    warnMsgText.setVisibility(View.GONE);
                    step = 4;
                    nextStep();
                }
                else
                {
                    stepRemainTime = __STEP_TIME;
                    nextStep();
                }
            }
            else
            {
                if(isWaitPlug){
                    stepRemainTime--;
                }
                else{
                    stepRemainTime = stepRemainTime - 0.1f;
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Sends a view click through the same exit path as the system back key.
     */
    private View.OnClickListener backPressed = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            onBackPressed();
        }
    };
}
