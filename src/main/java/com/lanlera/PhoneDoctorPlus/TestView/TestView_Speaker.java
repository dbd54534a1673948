/*
 * Runs a four-tone speaker check: each step plays a bundled test tone through MediaPlayer while a
 * background AudioRecord task captures the microphone, runs an FFT on each block and marks the
 * step passed once the loudest bin lands within FREQUENCY_TOLERANCE of 300, 2000, 8000 or 12000
 * Hz. The inherited step counter drives everything: nextStepAction scores the previous tone and
 * starts the next, and a timer thread posts ticks to a handler that calls nextStep when
 * stepRemainTime runs out. A headset-plug receiver holds the test while a wired headset is in.
 * After the last step the per-tone decibel samples and detected frequencies are posted as JSON,
 * and finishTest or onBackPressed returns a 100, 60 or 0 score.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.Manifest;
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
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.gun0912.tedpermission.PermissionListener;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.AudioCalculator;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;
import com.lanlera.PhoneDoctorPlus.util.RealDoubleFFT;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four isPass flags are sticky: once a tone is heard in range, later frames for that step are
 * ignored, and the flags feed the table icons, the score and the uploaded log.
 */
public class TestView_Speaker extends TestView{
    private static final String __ITEM_PREFIX = "LOCALIZE_SPKTEST";
    /**
     * Seconds a step may run before the handler forces the next one; a tone that finishes sooner
     * cuts this short.
     */
    private static final float __STEP_TIME = 5;
    /**
     * Capture rates tried in this order by findAudioRecord; the first one that yields a working
     * recorder becomes frequency.
     */
    private static int[] mSampleRates = new int[] { 44100, 24000,  22050, 16000, 11025, 8000 };
    /**
     * Half-width in Hz of the pass window around each target tone, read from the exam config. If
     * that read fails it stays 0, so only an exact bin match such as 300 would pass.
     */
    private        int   FREQUENCY_TOLERANCE;
    private        int   frequency  = 44100;
    private        int   blockSize  = 1024;
    private RealDoubleFFT transformer;
    private boolean       isPlaying = false;
    private boolean       isPass_0  = false;
    private boolean       isPass_1  = false;
    private boolean       isPass_2  = false;
    private boolean       isPass_3  = false;
    private List<Integer> lowDbs;
    private List<Integer> mediumDbs;
    private List<Integer> highDbs;
    private List<Integer> sHighDbs;
    private List<Integer> testFrequency;
    private boolean       isRegistered;
    private boolean       isWaitUnplug;
    private float         stepRemainTime;
    private Thread        timeThread;
    private Handler       handler;
    private static final int REQUEST_MICROPHONE_PERMISSION_CODE = 101;
    private boolean isOneClickTest;
    private int     minBufferSize;
    private int     audioSource;
    private int     musicVolume;
    private int     callVolume;
    private float   randomVolume;
    private MediaPlayer mMediaPlayer;
    private RecordAudio recordTask;

    public TestView_Speaker() {
        super();
        transformer = new RealDoubleFFT(blockSize);
        isPlaying = false;
        isPass_0 = false;
        isPass_1 = false;
        isPass_2 = false;
        isPass_3 = false;
        isRegistered = false;
        isWaitUnplug = false;
        stepRemainTime = __STEP_TIME;
        timeThread = null;
        // Built with the no-argument constructor, so messages sent from the timer thread are
        // handled on the looper of the thread that creates the activity, where touching the views
        // is allowed.
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                // Uses <= rather than == because repeated 0.1f subtraction from 5 does not land on
                // exactly zero in float arithmetic.
                if (stepRemainTime <= 0) {
                    // The unplug wait ran out with the headset still in, so the step is forced to
                    // 4 and every tone is left unpassed.
                    if (isWaitUnplug) {
                        nextBtn.setVisibility(View.GONE);
                        warnMsgText.setVisibility(View.GONE);
                        step = 4;
                        nextStep();
                    } else {
                        stepRemainTime = __STEP_TIME;
                        // Normal mode: the step time is reset before nextStep so the next tone
                        // again gets the full 5 seconds, counted as 50 ticks of 0.1.
                        nextStep();
                    }
                } else {
                    if (isWaitUnplug) {
                        // In the unplug wait the thread sleeps 1 s per tick, so one unit per tick
                        // counts whole seconds; starting from 10 that is about 10 s.
                        stepRemainTime--;
                    } else {
                        stepRemainTime -= 0.1f;
                    }
                }
                super.handleMessage(message);
            }
        };
    }

    /*----------------------------------------------------------------------------------------------
     ** Activity Lifecycle
     **--------------------------------------------------------------------------------------------*/
    @Override
    protected void onCreate( Bundle bundle ) {
        super.onCreate( bundle );
        // One-click mode auto-presses the next button after layout, after an unplug and after the
        // last step, so the test runs with no taps.
        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);

        getExamConfig();
        saveOriginalVolume();
        // Volume and first-choice microphone are drawn once here and stay fixed for all four
        // tones, so each log records a single VOLUME_LEVEL and recorder.
        genRandomVolume();
        getRandomMic();
        lowDbs = new ArrayList<>();
        mediumDbs = new ArrayList<>();
        highDbs = new ArrayList<>();
        // The per-step decibel lists are filled from the recording task's background thread and
        // read on the UI thread by saveLog.
        sHighDbs = new CopyOnWriteArrayList<>();
        testFrequency = new ArrayList<>();
        getExamConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each cleanup step has its own try so that a failure in one, such as releasing a player
        // in a bad state, does not skip restoring volume or unregistering the receiver.
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (recordTask != null && recordTask.getStatus() == AsyncTask.Status.RUNNING) {
                recordTask.cancel(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Puts back the music and call volumes captured in onCreate, undoing the levels set by
            // setVolume.
            resumeVolume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (timeThread != null)
                timeThread.interrupt();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (isRegistered) unregisterReceiver();
            isRegistered = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*----------------------------------------------------------------------------------------------
     ** Overrided
     **--------------------------------------------------------------------------------------------*/

    @Override
    protected void setupTestItem(){
        // Four table rows, one per tone, labelled from the resources LOCALIZE_SPKTEST_ITEM01 to
        // ITEM04.
        __ITEM_NUM = 4;
        __ITEM_ID = 4;
        isNeedCheckPermission = true;
        tableHead = getString(Util.getStringIdentifier(this , __ITEM_PREFIX + "_TABLEHEAD"));
        contentLine = new String[__ITEM_NUM];
        for (int i = 0; i < __ITEM_NUM; i++) {
            contentLine[i] = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_ITEM0" + Integer.toString(i + 1)));
        }
    }

    @Override
    protected void onGlobalLayout() {
        drawTable();
        warnMsgText.setText( R.string.LOCALIZE_SPKTEST_WARN );
        // Besides the microphone check, this registers the headset receiver, which lets a later
        // unplug re-enable the next button.
        checkSensor();
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (null != audioManager) {
            // A wired headset would carry the tone away from the speaker, so the next button stays
            // disabled until the receiver sees an unplug.
            if (audioManager.isWiredHeadsetOn()) {
                warnMsgText.setVisibility(View.VISIBLE);
                nextBtn.setAlpha(0.5f);
                nextBtn.setEnabled(false);
                if(isOneClickTest && timeThread == null){
                    // Ten seconds for the user to unplug before the handler skips to the end with
                    // every tone failed.
                    stepRemainTime = __STEP_TIME + 5.0f;
                    isWaitUnplug = true;
                    timeThread = new Thread(myRunnable);
                    timeThread.start();
                }
            } else {
                if(isOneClickTest) nextBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextBtn.performClick();
                    }
                }, 1000);
            }
        }
    }

    @Override
    protected void checkPermission() {
        checkMicrophonePermission();
    }

    @Override
    protected void startTimeThread() {
        if(timeThread == null){
            timeThread = new Thread(myRunnable);
            timeThread.start();
        }
    }

    @Override
    public void onBackPressed(){
        if(isRegistered) unregisterReceiver();
        isRegistered = false;
        if (timeThread != null) timeThread.interrupt();

        Intent portDataIntent = new Intent();
        portDataIntent.putExtra("ITEM_ID" , __ITEM_ID);
        // Same scoring rule as finishTest, but no RESULT digits are attached when leaving by back.
        if (isPass_0 && isPass_1 && isPass_2 && isPass_3)        portDataIntent.putExtra("SCORE" , 100);
        else if (!isPass_0 && !isPass_1 && !isPass_2 && !isPass_3) portDataIntent.putExtra("SCORE" , 0);
        else portDataIntent.putExtra("SCORE", 60);
        setResult(RESULT_OK, portDataIntent);
        finish();
    }

    @Override
    protected void nextStepAction(){
        Log.e("debug","nextStepAction:" + step);
        // Guards against late calls after the fourth result or while the activity is closing.
        if(step > __ITEM_NUM || isFinishing()) return;
        isWaitForAction = false;
        switch(step){
            case 0:
                // Once the tones start the headset receiver is dropped, so plug changes during
                // playback are not acted on.
                if(isRegistered) unregisterReceiver();
                isRegistered = false;
                initPlayer();
                // Set while a tone plays; it is cleared at the top of every step before the
                // switch.
                isWaitForAction = true;
                break;
            case 1:
                // Steps 1 to 3 first score the tone that just ended in table row step-1, then
                // start the next tone.
                if(false == isPass_0) setTestItemResult(step-1,R.drawable.checkup_failed_item  , contentLine[step-1]);
                else setTestItemResult(step-1,R.drawable.checkup_passed_item  , contentLine[step-1]);
                initPlayer();
                isWaitForAction = true;
                break;
            case 2:
                if (false == isPass_1) setTestItemResult(step-1, R.drawable.checkup_failed_item  , contentLine[step-1]);
                else setTestItemResult(step-1, R.drawable.checkup_passed_item  , contentLine[step-1]);
                initPlayer();
                isWaitForAction = true;
                break;
            case 3:
                if (false == isPass_2) setTestItemResult(step-1, R.drawable.checkup_failed_item  , contentLine[step-1]);
                else setTestItemResult(step-1, R.drawable.checkup_passed_item  , contentLine[step-1]);
                initPlayer();
                isWaitForAction = true;
                break;
            // The last step only scores the fourth row and uploads the log; no new tone starts.
            case 4:
                if (false == isPass_3) setTestItemResult(step-1, R.drawable.checkup_failed_item  , contentLine[step-1]);
                else  setTestItemResult(step-1, R.drawable.checkup_passed_item  , contentLine[step-1]);
                try {
                    saveLog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(isOneClickTest) nextBtn.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        nextBtn.performClick();
                    }
                }, 1000);
                break;
        }
    }

    @Override
    protected void finishTest()
    {
        // Digits run from the 12000 Hz result down to the 300 Hz result; for example, only the two
        // lowest tones passing gives "0011".
        String test_result = String.format(Locale.US , "%d%d%d%d" ,
                isPass_3 ? 1:0 ,
                isPass_2 ? 1:0 ,
                isPass_1 ? 1:0 ,
                isPass_0 ? 1:0 );
        Intent portDataIntent = new Intent();
        portDataIntent.putExtra("ITEM_ID" , __ITEM_ID);
        portDataIntent.putExtra("RESULT" , test_result);
        if (isPass_0 && isPass_1 && isPass_2 && isPass_3)        portDataIntent.putExtra("SCORE" , 100);
        else if (!isPass_0 && !isPass_1 && !isPass_2 && !isPass_3) portDataIntent.putExtra("SCORE" , 0);
        else portDataIntent.putExtra("SCORE", 60);
        setResult(RESULT_OK, portDataIntent);
        finish();
    }

    /**
     * Background task that pairs one playback with one capture: it finds a recorder, starts the
     * player and recorder together, then keeps feeding FFT frames to onProgressUpdate and decibel
     * values to the step's list until cancelled or isPlaying drops.
     */
    private class RecordAudio extends AsyncTask<Void , double[] , Void> {
        /**
         * Searches rate, then 16-bit before 8-bit, then mono before stereo, then the random source
         * first followed by MIC, CAMCORDER and DEFAULT; up to 96 combinations. The first recorder
         * in STATE_INITIALIZED wins, and its buffer size, rate and source are written back into
         * the activity fields.
         */
        public AudioRecord findAudioRecord() {
            Log.d("SPKTest", "RecordAudio findAudioRecord");
            for (int rate : mSampleRates) {
                for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                    for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                        for (int source : new int[]{audioSource, MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.DEFAULT}) {
                            try {
                                int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                                if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                                    // A constructed AudioRecord can still fail to initialise on a
                                    // device, so the state is checked and the failed instance
                                    // released before moving on.
                                    AudioRecord recorder = new AudioRecord(source, rate, channelConfig, audioFormat, bufferSize);
                                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                        minBufferSize = bufferSize;
                                        Log.d("findAudioRecord", "frequency:" + Integer.toString(rate));
                                        frequency = rate;
                                        // Overwrites the random choice, so the log's recorder
                                        // label names the source that actually opened.
                                        audioSource = source;
                                        return recorder;
                                    } else {
                                        recorder.release();
                                        Log.d("findAudioRecord", "!STATE_INITIALIZED:" + Integer.toString(rate) + "," + Integer.toString(audioFormat) + "," + Integer.toString(channelConfig) + "," + Integer.toString(bufferSize));
                                    }
                                } else
                                    Log.d("findAudioRecord", "ERROR_BAD_VALUE:" + Integer.toString(rate) + "," + Integer.toString(audioFormat) + "," + Integer.toString(channelConfig));
                            } catch (Exception e) {
                                Log.e("Stop failed", "findAudioRecord" + e.toString());
                            }
                        }
                    }
                }
            }
            // Nothing opened; the caller then returns without starting the player, so no tone
            // plays for that step.
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("SPKTest", "RecordAudio doInBackground");
            if( isCancelled() )                 return( null);
            AudioRecord tempAudioRecord = findAudioRecord();
            if (tempAudioRecord == null) {
                return null;
            }
            short[] buffer      = new short[blockSize];
            double[] toTransform = new double[blockSize];
            try {
                // The tone starts here, right before capture, so recording does not begin long
                // after playback.
                mMediaPlayer.start();
                tempAudioRecord.startRecording();
            } catch( IllegalStateException e ) {
                Log.e("Recording failed", e.toString() );

            }
            while( isPlaying && !isCancelled() ) {
                // Two reads per pass: blockSize shorts for the FFT and then minBufferSize raw
                // bytes for the decibel calculation.
                byte[] byteBuffer = new byte[minBufferSize];
                int bufferReadResult = tempAudioRecord.read(buffer, 0, blockSize);
                tempAudioRecord.read( byteBuffer , 0 , minBufferSize );
                for (int i = 0; i < blockSize && i < bufferReadResult; i++) {
                    // Dividing by Short.MAX_VALUE scales each 16-bit sample into about -1 to 1
                    // before the transform.
                    toTransform[i] = (double) buffer[i] / Short.MAX_VALUE;
                }
                toTransform[0] = 0.0d;
                // Transforms in place, so the same array is then handed to onProgressUpdate as the
                // spectrum.
                transformer.ft(toTransform);
                publishProgress( toTransform );
                AudioCalculator cAudio = new AudioCalculator(byteBuffer);
                cAudio.getAmplitude();
                // step - 1 values 0 to 3 choose the low, medium, high and super-high lists; any
                // other value records nothing.
                switch (step - 1){
                    case 0:
                        lowDbs.add((int) cAudio.getDecibel());
                        break;
                    case 1:
                        mediumDbs.add((int) cAudio.getDecibel());
                        break;
                    case 2:
                        highDbs.add((int) cAudio.getDecibel());
                        break;
                    case 3:
                        sHighDbs.add((int) cAudio.getDecibel());
                        break;
                }
            }
            try {
                tempAudioRecord.stop();
                tempAudioRecord.release();
            } catch( IllegalStateException e ) {
                Log.e("Stop failed", e.toString() );
            }
            return( null );
        }

        @Override
        protected void onProgressUpdate( double[]... progress ) {
            // Runs on the UI thread for each published spectrum and sets the pass flag for the
            // current step.
            double max    = 0.0d;
            int    maxIdx = 0;
            // cases fall through: an earlier step also stops once any later step has passed
            switch (step-1){
                case 0:
                    if(isPass_0) return;
                case 1:
                    if(isPass_1) return;
                case 2:
                    if(isPass_2) return;
                case 3:
                    if(isPass_3) return;
                    break;
            }
            // Picks the largest positive bin; if no bin exceeds 0, maxIdx stays 0 and the frame
            // reads as 0 Hz.
            for( int i = 0; i < progress[0].length; i++ ) {
                if( progress[0][i] > max ) {
                    max    = progress[0][i];
                    maxIdx = i;
                }
            }
            // Bin to Hz: at 44100 Hz with 1024 entries, a peak at index 93 gives 44100 × 93 × 0.5
            // / 1024 = 2002.58, truncated to 2002. Each bin is about 21.5 Hz wide.
            int freq =(int)(frequency *  maxIdx * 0.5 / progress[0].length);
            Log.d("RecordingProgress", "Frequency:" + Integer.toString(freq));
            testFrequency.add(freq);
            switch (step-1){
                case 0:
                    // Both window ends are inclusive; with a tolerance of 50 the 300 Hz step
                    // accepts 250 through 350.
                    if(freq<300-FREQUENCY_TOLERANCE || freq > 300+FREQUENCY_TOLERANCE) break;
                    isPass_0 = true;
                    break;
                case 1:
                    if(freq<2000-FREQUENCY_TOLERANCE || freq > 2000+FREQUENCY_TOLERANCE) break;
                    isPass_1 = true;
                    break;
                case 2:
                    if(freq<8000-FREQUENCY_TOLERANCE || freq > 8000+FREQUENCY_TOLERANCE) break;
                    isPass_2 = true;
                    break;
                case 3:
                    if(freq<12000-FREQUENCY_TOLERANCE || freq > 12000+FREQUENCY_TOLERANCE) break;
                    isPass_3 = true;
                    break;
            }
        }
    }

    /*----------------------------------------------------------------------------------------------
     ** Threading
     **--------------------------------------------------------------------------------------------*/

    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            // In the unplug-wait loop the tick interval is re-read on every pass, so it drops to
            // 0.1 s once isWaitUnplug is cleared. An interrupt ends the loop; otherwise it ends
            // when step exceeds __ITEM_NUM.
            if(isWaitUnplug) {
                while (true) {
                    if (step > __ITEM_NUM) {
                        return;
                    }
                    // Each message is one tick for the handler, which on the UI thread decides
                    // whether to count down or advance.
                    handler.sendEmptyMessage(0);
                    try {
                        Thread.sleep(isWaitUnplug ? 1000 : 100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            } else {
                while (true) {
                    if (step > __ITEM_NUM) {
                        return;
                    }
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

    /*----------------------------------------------------------------------------------------------
     ** Button
     **--------------------------------------------------------------------------------------------*/
    private View.OnClickListener backPressed = new View.OnClickListener() {
        // Routes a click to the same exit path as the back key, including the score result.
        @Override
        public void onClick(View v)
        {
            onBackPressed();
        }
    };
    /**
     * Headset-plug broadcasts are sticky, so registering delivers the current state at once as
     * well as later changes. The state extra is 0 for unplugged and 1 for plugged.
     */
    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("SPKTest" , "headsetReceiver");
            if (intent.hasExtra("state")) {
                Log.d("SPKTest" , "headsetReceiver state:" + Integer.toString(intent.getIntExtra("state", -1)));
            }
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d("SPKTest", "Headset is unplugged");
                        warnMsgText.setVisibility(View.GONE);
                        nextBtn.setAlpha(1.0f);
                        nextBtn.setEnabled(true);
                        // Restores a normal 5-second step, and clearing isWaitUnplug makes a
                        // running timer thread switch to 100 ms ticks of 0.1 s.
                        stepRemainTime = __STEP_TIME;
                        isWaitUnplug = false;
                        if(isOneClickTest){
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
                        // Starts the 10-second unplug wait only if no timer thread exists yet, so
                        // a second plug event does not launch another thread.
                        if (isOneClickTest && timeThread == null) {
                            stepRemainTime = __STEP_TIME + 5.0f;
                            isWaitUnplug = true;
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
    /*----------------------------------------------------------------------------------------------
    ** Inner Function
     **--------------------------------------------------------------------------------------------*/
    protected void checkMicrophonePermission () {
        // Recording needs RECORD_AUDIO. On grant the spinner shows and the next button animates
        // in; on denial the user is sent toward the app settings.
        List<String> permission = new ArrayList<>();
        permission.add( Manifest.permission.RECORD_AUDIO );
        Util.checkPermissions(this, permission, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                spinner.setVisibility(View.VISIBLE);
                show_hide_nextbtnAnimation();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> arrayList) {
                showPermitPermissionDialog();
            }
        });

    }

    /**
     * Offers a jump to this app's details page in system settings; the dialog ignores outside
     * touches, so one of the two buttons must be chosen.
     */
    private void showPermitPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.LOCALIZE_CANNOT_GRANTED_PERMISSION);

        builder.setPositiveButton(R.string.LOCALIZE_COMMON_GO_TO_SETTING, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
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
     * With no microphone nothing can be measured, so the dialog's OK leaves through onBackPressed,
     * which reports 0 because no tone has passed.
     */
    private void checkSensor(){
        if (!Util.hasFeature(this , PackageManager.FEATURE_MICROPHONE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle( R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_TITLE );
            builder.setMessage( R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT );
            builder.setPositiveButton( R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        else{
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetReceiver , filter);
            // Lets onDestroy, onBackPressed and step 0 unregister only after a successful
            // registration.
            isRegistered = true;
        }
    }
    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * caught here.
     */
    private void unregisterReceiver(){
        try {
            unregisterReceiver(headsetReceiver);
        }catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void getExamConfig()
    {
        // from Json or Json open fail will use default value to do test
        try {
            JSONObject jsonObject = Util.getExamConfig(__ITEM_ID);
            JsonHelper jsonHelper = new JsonHelper();
            // The config object is turned back into a string for JsonHelper; on any exception the
            // previous tolerance value is kept.
            FREQUENCY_TOLERANCE = jsonHelper.getIntField(jsonObject.toString() , "FREQUENCY_TOLERANCE");
        }catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Saved before any change so resumeVolume can restore these exact levels; without an
     * AudioManager both stay 0.
     */
    private void saveOriginalVolume(){
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (null != audioManager) {
            musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            callVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }
    }
    /**
     * Math.random() is below 1, so the product truncates to 0 through 3 and each of 0.4, 0.6, 0.8
     * and 1.0 is equally likely.
     */
    private void genRandomVolume(){
        int tmpRandom =(int) (Math.random() * 4);
        switch(tmpRandom){
            case 0:
                randomVolume = 0.4f;
                break;
            case 1:
                randomVolume = 0.6f;
                break;
            case 2:
                randomVolume = 0.8f;
                break;
            case 3:
                randomVolume = 1.0f;
                break;
            // Never reached for the reason above.
            default:
                randomVolume = 1.0f;
                break;
        }
    }
    private void setVolume(float rate){
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (null != audioManager) {
            // The index is truncated, e.g. a maximum of 15 at 0.4 gives 6. Voice call is set to
            // the same fraction, and FLAG_REMOVE_SOUND_AND_VIBRATE keeps the change from making
            // its own sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * rate),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    (int) (audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * rate),
                    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }
    private void resumeVolume(){
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (null != audioManager) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE );
        }
    }
    /**
     * Cancelling sets isCancelled, which ends the old task's loop. Tasks started with execute run
     * one at a time, so the new task starts after the old one leaves doInBackground.
     */
    private void initPlayer(){
        if(isPlaying && recordTask != null && !recordTask.isCancelled() ) {
            recordTask.cancel(true);
            isPlaying = false;
        }
        // Applied again for every tone so a volume change during the test is overridden.
        setVolume(randomVolume);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        switch(step){
            case 0:
                mMediaPlayer = MediaPlayer.create(TestView_Speaker.this, R.raw.soundtest_300hz);
                break;
            case 1:
                mMediaPlayer = MediaPlayer.create(TestView_Speaker.this, R.raw.soundtest_2000hz);
                break;
            case 2:
                mMediaPlayer = MediaPlayer.create(TestView_Speaker.this, R.raw.soundtest_8000hz);
                break;
            case 3:
                mMediaPlayer = MediaPlayer.create(TestView_Speaker.this, R.raw.soundtest_12000hz);
                break;
        }
        // Must be true before execute, since the recording loop runs only while isPlaying holds.
        isPlaying = true;
        recordTask = new RecordAudio();
        recordTask.execute();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                recordTask.cancel(true);
                isPlaying = false;
                // Zero makes the handler's next tick advance the step at once instead of waiting
                // out the remaining time.
                stepRemainTime = 0;
            }
        });
    }
    /**
     * Equal chance of CAMCORDER or MIC as the first source findAudioRecord tries.
     */
    private void getRandomMic(){
        int tmpRandom =(int) (Math.random() * 2);
        switch(tmpRandom){
            case 0:
                audioSource = MediaRecorder.AudioSource.CAMCORDER;
                break;
            case 1:
                audioSource = MediaRecorder.AudioSource.MIC;
                break;
        }
    }
    /**
     * Builds one tone's log entry: the recorder label from the opened source, the decibel samples
     * in capture order, the target frequency, the volume fraction and 1 or 0 for the pass flag.
     */
    private JSONObject genDbsObject(List<Integer> dbs, int freq, boolean result){
        JSONObject dbsObject = new JSONObject();
        try {
            String recorder = "default";
            // MIC is logged as "backmic" and CAMCORDER as "frontmic"; any other source, such as
            // DEFAULT, keeps "default".
            switch(audioSource){
                case MediaRecorder.AudioSource.MIC:
                    recorder = "backmic";
                    break;
                case MediaRecorder.AudioSource.CAMCORDER:
                    recorder = "frontmic";
                    break;
            }
            JSONArray volumes = new JSONArray();
            for(int num: dbs){
                volumes.put(num);
            }
            // On a fresh object accumulate stores a plain value, so each key holds a single entry
            // rather than an array.
            dbsObject.accumulate("RECODER", recorder);
            dbsObject.accumulate("VOLUME", volumes);
            dbsObject.accumulate("PLAYER", "speaker");
            dbsObject.accumulate("FREQUENCY", freq);
            dbsObject.accumulate("CHANNEL", "Dual");
            dbsObject.accumulate("VOLUME_LEVEL", randomVolume);
            dbsObject.accumulate("RESULT", result ? 1: 0);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return dbsObject;
    }
    private void saveLog(){

        final JSONObject exam = new JSONObject();
        try {
            exam.accumulate("DEVICE_NAME", Build.DEVICE);
            exam.accumulate("MODEL_NAME", Build.MODEL);
            exam.accumulate("EXAM", "speaker");
            // The top-level RESULT is 1 only when all four tones passed.
            int totalResult = isPass_0 && isPass_1 && isPass_2 && isPass_3 ? 1 : 0;
            exam.accumulate("RESULT", totalResult);
            JSONArray data = new JSONArray();
            data.put(genDbsObject(lowDbs, 300, isPass_0));
            data.put(genDbsObject(mediumDbs, 2000, isPass_1));
            data.put(genDbsObject(highDbs, 8000, isPass_2));
            data.put(genDbsObject(sHighDbs, 12000, isPass_3));
            exam.accumulate("DATA", data);
            JSONArray freqs = new JSONArray();
            // Every peak frequency reported by onProgressUpdate, in order, across all steps, until
            // each step's flag first became true.
            for(int i: testFrequency){
                freqs.put(i);
            }
            exam.accumulate("TEST_FREQUENCY", freqs);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        if(exam.toString() == null || exam.toString().isEmpty()) return;
        final RESTHelper restHelper = new RESTHelper(this);
        // The upload runs on its own thread because Android forbids network calls on the main
        // thread; its outcome is not checked here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                restHelper.__sendPost(
                        RESTHelper.serviceUrl("https://api.devicelog.example/api/pdp_device/log/upload"),
                        exam.toString(), false);
            }
        }).start();
    }
}
