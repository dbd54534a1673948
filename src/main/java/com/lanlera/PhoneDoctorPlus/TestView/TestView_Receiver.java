/*
 * Runs a four-band earpiece test: each step plays a bundled 300, 2000, 8000 or 12000 Hz tone on
 * the voice-call stream while recording the microphone, and a band passes when the strongest FFT
 * bin falls within FREQUENCY_TOLERANCE of its tone. nextStepAction drives the steps, initPlayer
 * prepares each tone, and its prepared callback starts RecordAudio, whose background loop feeds
 * the peak check in onProgressUpdate and the per-band decibel lists. A timer thread sends ticks to
 * handler, which advances about every five seconds or once playback completes. A headset-plug
 * receiver disables the next button while a wired headset is in.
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

import androidx.annotation.NonNull;

import com.gun0912.tedpermission.PermissionListener;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.AudioCalculator;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;
import com.lanlera.PhoneDoctorPlus.util.RealDoubleFFT;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestView_Receiver extends TestView {
    private static final int REQUEST_MICROPHONE_PERMISSION_CODE = 101;
    private static final String __ITEM_PREFIX = "LOCALIZE_RECEIVERTEST";
    /**
     * Probed in this order by findAudioRecord, so the highest rate the device accepts wins and
     * becomes frequency.
     */
    private static int[] mSampleRates =   {44100, 24000, 22050, 16000, 11025, 8000};
    /**
     * Seconds each band runs before handler moves on; the unplug wait uses twice this.
     */
    private static final float __STEP_TIME = 5;

    /**
     * Sample rate used to turn an FFT bin index into Hz; findAudioRecord overwrites it with the
     * rate it actually opened.
     */
    private int frequency = 44100;
    /**
     * FFT length and the number of shorts read per loop; declared before transformer so that
     * transformer is built with 1024.
     */
    private int blockSize = 1024;
    /**
     * Byte count for the second read in each loop, which feeds AudioCalculator; set by
     * findAudioRecord.
     */
    private int minBufferSize;
    private RealDoubleFFT transformer = new RealDoubleFFT(blockSize);
    private RecordAudio recordTask;
    /**
     * Chosen by getRandomMic, then replaced by whichever source findAudioRecord opened, and
     * reported as the RECODER label in genDbsObject.
     */
    private int audioSource;
    /**
     * Keeps the RecordAudio loop running; cleared by initPlayer and on playback completion.
     */
    private boolean isPlaying = false;
    private MediaPlayer mMediaPlayer;
    /**
     * Allowed distance in Hz between the detected peak and the band's tone; stays 0 if
     * getExamConfig fails, so only an exact match passes then.
     */
    private int FREQUENCY_TOLERANCE;

    private int musicVolume;
    private int callVolume;
    /**
     * Gain fraction for both streams in setVolume; onCreate sets it to 1.0, so streams go to their
     * maximum unless something changes it.
     */
    private float randomVolume;

    /**
     * Every detected peak frequency, in order, across all bands; uploaded as TEST_FREQUENCY.
     */
    private List<Integer> testFrequency;

    /**
     * Decibel samples per band, from 300 Hz in lowDbs up to 12000 Hz in sHighDbs, filled by the
     * recording thread and uploaded by saveLog.
     */
    private List<Integer> lowDbs;
    private List<Integer> mediumDbs;
    private List<Integer> highDbs;
    private List<Integer> sHighDbs;

    /**
     * Pass flags per band; once set true they stay true, and onProgressUpdate stops judging that
     * band.
     */
    private boolean isPass_0 = false;
    private boolean isPass_1 = false;
    private boolean isPass_2 = false;
    private boolean isPass_3 = false;
    /**
     * Tracks whether headsetReceiver is registered, so each unregister call is paired with the
     * registration in checkSensor.
     */
    private boolean isRegistered = false;

    private boolean isOneClickTest = false;
    /**
     * True while waiting for the headset to be pulled out; switches handler to whole-second
     * countdown and, at zero, to jumping to step 4.
     */
    private boolean isWaitUnplug = false;
    /**
     * Countdown in seconds; handler subtracts 0.1 per tick normally, or 1 per tick in the unplug
     * wait.
     */
    private float stepRemainTime = __STEP_TIME;

    /**
     * Build.MODEL values for which the 2000 Hz band passes even when the peak is out of range;
     * every entry also appears in HIGH_PASS_DEVICES.
     */
    private String[] MEDIUM_PASS_DEVICES = new String[]{
            "SM-S908B", "SM-S908B/DS", "SM-S908U", "SM-S908U1",
            "SM-S908W", "SM-S908N", "SM-S9080", "SM-S908E", "SM-S908E/DS"
    };

    /**
     * Build.MODEL values that pass the 8000 Hz band regardless of the peak; every entry also
     * appears in SUPER_HIGH_PASS_DEVICES.
     */
    private String[] HIGH_PASS_DEVICES = new String[]{
            "SM-S908B", "SM-S908B/DS", "SM-S908U", "SM-S908U1",
            "SM-S908W", "SM-S908N", "SM-S9080", "SM-S908E", "SM-S908E/DS",
            "SM-F721B", "SM-F721B/DS", "SM-F721N", "SM-F721U", "SM-F721U1", "SM-F721W",
            "SM-S906B", "SM-S906B/DS", "SM-S906U", "SM-S906U1",
            "SM-S906W", "SM-S906N", "SM-S9060", "SM-S906E", "SM-S906E/DS"
    };

    /**
     * Build.MODEL values that pass the 12000 Hz band regardless of the peak.
     */
    private String[] SUPER_HIGH_PASS_DEVICES = new String[]{
            "SM-S908B", "SM-S908B/DS", "SM-S908U", "SM-S908U1",
            "SM-S908W", "SM-S908N", "SM-S9080", "SM-S908E", "SM-S908E/DS",
            "SM-F721B", "SM-F721B/DS", "SM-F721N", "SM-F721U", "SM-F721U1", "SM-F721W",
            "SM-S901B", "SM-S901B/DS", "SM-S901U", "SM-S901U1",
            "SM-S901W", "SM-S901N", "SM-S9010", "SM-S901E", "SM-S901E/DS",
            "SM-S906B", "SM-S906B/DS", "SM-S906U", "SM-S906U1",
            "SM-S906W", "SM-S906N", "SM-S9060", "SM-S906E", "SM-S906E/DS",
            "SM-S918B", "SM-S918B/DS", "SM-S918U", "SM-S918U1",
            "SM-S918W", "SM-S918N", "SM-S9180", "SM-S918E", "SM-S918E/DS",
    };

    /**
     * Single timer thread; each start site checks for null first, and the field is never reset, so
     * at most one is started per activity.
     */
    private Thread timeThread = null;

    /**
     * Reads FREQUENCY_TOLERANCE from the exam config for __ITEM_ID; any exception, such as a
     * missing field, is swallowed and the tolerance keeps its previous value.
     */
    private void getExamConfig() {
        try {
            JSONObject jsonData = Util.getExamConfig(__ITEM_ID);
            JsonHelper helper = new JsonHelper();
            FREQUENCY_TOLERANCE = helper.getIntField(jsonData.toString(), "FREQUENCY_TOLERANCE");
        } catch (Exception e) {
        }
    }

    private void getRandomMic() {
        // Math.random() is below 1.0, so this yields only 0 or 1, picking CAMCORDER or MIC with
        // even odds.
        int mike_rand = (int)(2.0 * Math.random());
        switch(mike_rand) {
            case 0:
                audioSource = MediaRecorder.AudioSource.CAMCORDER;
                break;
            case 1:
                audioSource = MediaRecorder.AudioSource.MIC;
                break;
            default:
                break;
        }
    }
    /**
     * Builds one DATA entry for saveLog: the band's decibel samples, its tone frequency, the gain
     * used and the pass flag as 1 or 0.
     */
    private JSONObject genDbsObject(List<Integer> dbs, int freq, boolean isPass) {
        JSONObject jObj = new JSONObject();
        try {
            String recorder = "default";

            // MIC maps to "backmic" and CAMCORDER to "frontmic"; a DEFAULT source chosen by
            // findAudioRecord is labelled "default".
            if (audioSource == MediaRecorder.AudioSource.MIC)
                recorder = "backmic";
            else if (audioSource == MediaRecorder.AudioSource.CAMCORDER)
                recorder = "frontmic";

            JSONArray jArray = new JSONArray();
            for (int db : dbs)
                jArray.put(db);

            jObj.accumulate("RECODER", recorder);
            jObj.accumulate("VOLUME", jArray);
            jObj.accumulate("PLAYER", "receiver");
            jObj.accumulate("FREQUENCY", freq);
            jObj.accumulate("CHANNEL", "Dual");
            jObj.accumulate("VOLUME_LEVEL", randomVolume);
            jObj.accumulate("RESULT", isPass ? 1 : 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jObj;
    }

    private void genRandomVolume() {
        // Picks one of four gain levels, 0.4 to 1.0, with equal odds; the default case cannot be
        // reached.
        int vol_rand = (int)(4.0 * Math.random());
        switch(vol_rand) {
            case 0:
                randomVolume = 0.4F;
                break;
            case 1:
                randomVolume = 0.6F;
                break;
            case 2:
                randomVolume = 0.8F;
                break;
            case 3:
                randomVolume = 1.0F;
                break;
            default:
                randomVolume = 1.0F;
                break;
        }
    }

    /**
     * Sets up the tone for the current step: stops any running recording, replaces the player,
     * sets the stream volumes and prepares asynchronously; recording starts only once preparation
     * finishes.
     */
    private void initPlayer() {
        if(isPlaying) {
            // Cancelling the previous band's task before a new one starts keeps its loop from
            // adding decibels to the next band's list.
            if(recordTask != null && !recordTask.isCancelled()) {
                recordTask.cancel(true);
                isPlaying = false;
            }
        }

        Uri mUri = null;

        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }
        mMediaPlayer = new MediaPlayer();

        // Steps 0 to 3 select the 300, 2000, 8000 and 12000 Hz tones; onProgressUpdate judges them
        // against those same frequencies at steps 1 to 4.
        switch (step) {
            case 0:
                mUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.frequency_300);
                break;
            case 1:
                mUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.frequency_2000);
                break;
            case 2:
                mUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.frequency_8000);
                break;
            case 3:
                mUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.frequency_12000);
                break;
            default:
                break;
        }

        setVolume(randomVolume);

        try {
            mMediaPlayer.setDataSource(this, mUri);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // 通常スピーカから出力（スピーカフォンをオフにする）
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        try {
            mMediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // The record task, not this callback, starts playback, so the tone only plays after a
        // recorder has been opened; if findAudioRecord returns null the tone is never started and
        // no samples are taken for this band.
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isPlaying = true;
                recordTask = new RecordAudio();
                recordTask.execute();
            }
        });

        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A callback from a player other than the current one releases it and leaves the
                // current band alone.
                if (mp != mMediaPlayer) {
                    mp.release();
                    return;
                }
                recordTask.cancel(true);
                isPlaying = false;
                // Setting the countdown to 0 makes the next handler tick call nextStep, so a band
                // ends as soon as its tone finishes rather than waiting out the five seconds.
                stepRemainTime = 0;
                mMediaPlayer.release();
            }
        });
        // Player-level gain at full; the loudness is set by the stream volumes from setVolume.
        mMediaPlayer.setVolume(1.0f, 1.0f);
    }

    @Override
    protected void checkPermission() {
        checkMicrophonePermission();
    }

    /**
     * Asks for RECORD_AUDIO; on grant shows the spinner and the next-button animation, on denial
     * sends the user to a settings dialog only when the system would not show a rationale again.
     */
    protected void checkMicrophonePermission() {
        List<String> permissions = new ArrayList<String>();
        permissions.add("android.permission.RECORD_AUDIO");
        Util.checkPermissions(TestView_Receiver.this, permissions, new PermissionListener() {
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
     * Non-dismissable dialog whose positive button opens the app details settings screen and whose
     * negative button only closes it.
     */
    private void showPermitPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.LOCALIZE_CANNOT_GRANTED_PERMISSION);
        builder.setPositiveButton(
                R.string.LOCALIZE_COMMON_GO_TO_SETTING,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.lanlera.PhoneDoctorPlus2"));

                        startActivity(intent);
                    }
                });
        builder.setNegativeButton(R.string.LOCALIZE_CHECKUP_RESET_ALERT_NO,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Without a microphone the test cannot run, so the dialog's OK leaves through onBackPressed;
     * otherwise starts listening for headset plug changes.
     */
    private void checkSensor() {
        if (!Util.hasFeature(this, PackageManager.FEATURE_MICROPHONE)) {
            AlertDialog.Builder checkSensorAlert = new AlertDialog.Builder(this);
            checkSensorAlert.setTitle(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_TITLE);
            checkSensorAlert.setMessage(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT);
            checkSensorAlert.setPositiveButton(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialwindow, int which) {
                    onBackPressed();
                }
            });
            AlertDialog dlg = checkSensorAlert.create();
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        } else {
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            registerReceiver(headsetReceiver, filter);
            isRegistered = true;
        }
    }

    /**
     * Gates the next button on the wired-headset state until nextStepAction step 0 unregisters it;
     * in one-click mode it also starts the unplug countdown and presses next after unplugging.
     */
    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ReceiverTest", "headsetReceiver");
            if (intent.hasExtra("state")){
                Log.d("ReceiverTest", "headsetReceiver state:"+Integer.toString(intent.getIntExtra("state",-1)));
            }
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // state 0 means unplugged and 1 plugged; -1 stands for a missing extra and falls
                // to the default log.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d("ReceiverTest", "Headset is unplugged");
                        warnMsgText.setVisibility(View.GONE);
                        nextBtn.setAlpha(1F);
                        nextBtn.setEnabled(true);
                        // Resetting the countdown and clearing isWaitUnplug returns handler to
                        // normal five-second bands.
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
                        Log.d("ReceiverTest", "Headset is plugged");
                        warnMsgText.setVisibility(View.VISIBLE);
                        nextBtn.setAlpha(0.5F);
                        nextBtn.setEnabled(false);
                        // Example: plugged in one-click mode gives a 10 s countdown ticked once
                        // per second, after which handler jumps to step 4 and skips the remaining
                        // bands.
                        if (isOneClickTest && timeThread == null) {
                            stepRemainTime = __STEP_TIME * 2;
                            isWaitUnplug = true;
                            timeThread = new Thread(myRunnable);
                            timeThread.start();
                        }
                        break;
                    default:
                        Log.d("ReceiverTest", "I have no idea what the headset state is");
                }
            }
        }
    };

    /**
     * unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
     * catching it lets callers unregister without crashing.
     */
    private void unregisterReceiver() {
        try {
            unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Built on the activity's construction thread, the main thread, so its callback can touch
     * views; the timer thread only sends it empty messages.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(@NonNull Message msg) {
            // Example in normal mode: 5 s minus 0.1 per 100 ms tick reaches zero after about 50
            // ticks, roughly five seconds, then the countdown restarts and the next band begins.
            if (stepRemainTime <= 0) {
                if (isWaitUnplug) {
                    nextBtn.setVisibility(View.GONE);
                    warnMsgText.setVisibility(View.GONE);
                    // Forces the final step, so nextStepAction case 4 records the last band and
                    // uploads the log.
                    step = 4;
                    nextStep();
                } else {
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
            return true;
        }
    });

    private Runnable myRunnable= new Runnable() {
        @Override
        public void run() {
            // Once started in the unplug wait, the tick interval follows later changes to
            // isWaitUnplug. The loop ends once step exceeds __ITEM_NUM, or on the interrupt from
            // onBackPressed or onDestroy.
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
     * Opens a recorder, starts the tone, and loops while isPlaying: one read goes to the FFT and
     * onProgressUpdate, a second read goes to AudioCalculator for the band's decibel list.
     */
    private class RecordAudio extends AsyncTask<Void, double[], Void> {
        /**
         * Tries rates, then 16- before 8-bit, then mono before stereo, then the chosen source
         * before MIC, CAMCORDER and DEFAULT; the first recorder that initializes wins and sets
         * minBufferSize, frequency and audioSource.
         */
        public AudioRecord findAudioRecord() {
            Log.d("ReceiverTest", "RecordAudio findAudioRecord");
            for (int rate : mSampleRates) {
                for (short audioFormat : new short[] {AudioFormat.ENCODING_PCM_16BIT,AudioFormat.ENCODING_PCM_8BIT} ) {
                    for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO,AudioFormat.CHANNEL_IN_STEREO } ) {
                        for (int audioSource2 : new int[] {audioSource,MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.CAMCORDER,MediaRecorder.AudioSource.DEFAULT} ) {
                            try {
                                int bufferSize =
                                        AudioRecord.getMinBufferSize(
                                                rate,channelConfig,audioFormat);
                                if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                                    // check if we can instantiate and have a success
                                    AudioRecord recorder = new AudioRecord(audioSource2, rate, channelConfig, audioFormat, bufferSize);
                                    if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                        minBufferSize = bufferSize;
                                        Log.d("findAudioRecord","frequency:"+Integer.toString(rate));
                                        frequency = rate;
                                        audioSource = audioSource2;
                                        return recorder;
                                    }
                                    // Recorders that fail to initialize are released before the
                                    // next combination is tried.
                                    recorder.release();
                                    Log.d("findAudioRecord","!STATE_INITIALIZED:"+Integer.toString(rate)+","+Integer.toString(audioFormat)+","+Integer.toString(channelConfig)+","+Integer.toString(bufferSize));
                                }
                                else {
                                    Log.d("findAudioRecord","ERROR_BAD_VALUE:"+Integer.toString(rate)+","+Integer.toString(audioFormat)+","+Integer.toString(channelConfig));
                                }
                            } catch (Exception e) {
                                Log.e("Stop failed",
                                       "findAudioRecord"+e.toString());
                            }
                        }
                    }
                }
            }
            // Null when no combination initialized; doInBackground then ends without playing or
            // recording.
            return null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("ReceiverTest", "RecordAudio doInBackground");
            // A task cancelled before it runs must not open the recorder or start the tone.
            if(isCancelled()) {
                return null;
            }
            AudioRecord audioRecord = findAudioRecord();
            if(audioRecord == null) {
                // audioRecord is null
                return null;
            }

            short[] buffer = new short[blockSize];
            double[] toTransform = new double[blockSize];
            try {
                mMediaPlayer.start();
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                Log.e("Recording failed", e.toString());
            }

            // The loop ends when isPlaying goes false or the task is cancelled, by initPlayer,
            // onCompletion or onDestroy; the recorder is then stopped and released.
            while (isPlaying) {
                if(isCancelled()) {
                    break;
                }
                byte[] bytebuffer = new byte[minBufferSize];
                int bufferReadResult = audioRecord.read(buffer, 0, blockSize);
                int bufferReadResult2 = audioRecord.read(bytebuffer, 0, minBufferSize);

                // Only as many samples as read are converted; the read result bounds the copy.
                for (int i = 0; i < blockSize && i < bufferReadResult; i++) {
                    toTransform[i] = (double) buffer[i] / Short.MAX_VALUE; // 信号をdoubleに変換
                }
                toTransform[0]=0;
                transformer.ft(toTransform); // 変換
                publishProgress(toTransform);

                AudioCalculator audioCalculator = new AudioCalculator(bytebuffer);
                double amplitude = audioCalculator.getAmplitude();
                // step - 1 is the band being played, so at step 1 the 300 Hz samples go to lowDbs,
                // matching the index nextStepAction uses when marking that band.
                switch (step - 1) {
                    case 0:
                        lowDbs.add((int) audioCalculator.getDecibel());
                        break;
                    case 1:
                        mediumDbs.add((int) audioCalculator.getDecibel());
                        break;
                    case 2:
                        highDbs.add((int) audioCalculator.getDecibel());
                        break;
                    case 3:
                        sHighDbs.add((int) audioCalculator.getDecibel());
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

        @Override
        protected void onProgressUpdate(double[]... toTransform) {
            // falls through: skip once this band or any later band has passed
            switch (step - 1) {
                case 0:
                    if (isPass_0) return;
                case 1:
                    if (isPass_1) return;
                case 2:
                    if (isPass_2) return;
                case 3:
                    if (isPass_3) return;
                default:
                    break;
            }

            // Peak search over the published array; max starts at 0, so if no value is positive
            // index stays 0 and the peak is reported as 0 Hz.
            double max = 0;
            int index = 0;
            for(int i = 0; i < toTransform[0].length; i++) {
                if(toTransform[0][i] > max) {
                    max = toTransform[0][i];
                    index = i;
                }
            }
            // Half the sample rate spread over the array length gives Hz per bin. Example: 44100
            // Hz, 1024 values, peak at bin 14 gives 44100 × 14 × 0.5 / 1024 ≈ 301 Hz; at 24000 Hz,
            // bin 26 gives about 304 Hz.
            int freq = (int)(frequency * (double)index * 0.5 / (double)(toTransform[0].length));

            // Logged before the step check, so peaks are kept even for steps with no band.
            testFrequency.add(freq);

            switch (step - 1) {
                case 0:
                    if ((freq >= 300 - FREQUENCY_TOLERANCE) && (freq <= 300 + FREQUENCY_TOLERANCE)) {
                        isPass_0 = true;
                    }
                    break;
                case 1:
                    if ((freq >= 2000 - FREQUENCY_TOLERANCE) && (freq <= 2000 + FREQUENCY_TOLERANCE)) {
                        isPass_1 = true;
                    } else {
                        // A listed model passes this band even with the peak out of range.
                        for (String device_name : MEDIUM_PASS_DEVICES) {
                            if (Build.MODEL.equals(device_name)) {
                                isPass_1 = true;
                                break;
                            }
                        }
                    }
                    break;
                case 2:
                    if ((freq >= 8000 - FREQUENCY_TOLERANCE) && (freq <= 8000 + FREQUENCY_TOLERANCE)) {
                        isPass_2 = true;
                    } else {
                        for (String device_name : HIGH_PASS_DEVICES) {
                            if (Build.MODEL.equals(device_name)) {
                                isPass_2 = true;
                                break;
                            }
                        }
                    }
                    break;
                case 3:
                    if ((freq >= 12000 - FREQUENCY_TOLERANCE) && (freq <= 12000 + FREQUENCY_TOLERANCE)) {
                        isPass_3 = true;
                    } else {
                        for (String device_name : SUPER_HIGH_PASS_DEVICES) {
                            if (Build.MODEL.equals(device_name)) {
                                isPass_3 = true;
                                break;
                            }
                        }
                    }
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Declares four bands and loads their labels, e.g. LOCALIZE_RECEIVERTEST_ITEM01 to ITEM04,
     * plus the table heading.
     */
    @Override
    protected void setupTestItem() {
        __ITEM_NUM = 4;
        __ITEM_ID = 31;

        isNeedCheckPermission = true;

        tableHead = getString(Util.getStringIdentifier(TestView_Receiver.this, __ITEM_PREFIX + "_TABLEHEAD"));

        contentLine = new String[__ITEM_NUM];
        for (int i = 0; i < __ITEM_NUM; i++) {
            contentLine[i] = getString(Util.getStringIdentifier(TestView_Receiver.this, __ITEM_PREFIX + "_ITEM0" + Integer.toString(i + 1)));
        }
    }

    /**
     * Uploads the run: overall RESULT is 1 only when all four bands passed, DATA holds one entry
     * per band in 300 to 12000 Hz order, and TEST_FREQUENCY every detected peak.
     */
    private void saveLog() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.accumulate("DEVICE_NAME", Build.DEVICE);
            jsonObj.accumulate("MODEL_NAME", Build.MODEL);
            jsonObj.accumulate("EXAM", "receiver");
            jsonObj.accumulate("RESULT", isPass_0 && isPass_1 && isPass_2 && isPass_3 ? 1 : 0);

            JSONArray jArray = new JSONArray();

            jArray.put(genDbsObject(lowDbs, 300, isPass_0));
            jArray.put(genDbsObject(mediumDbs, 2000, isPass_1));
            jArray.put(genDbsObject(highDbs, 8000, isPass_2));
            // Step 4 neither cancels the recording task nor starts a new player, so sHighDbs may
            // still be appended to while this reads it; CopyOnWriteArrayList iterates a snapshot.
            jArray.put(genDbsObject(sHighDbs, 12000, isPass_3));

            jsonObj.accumulate("DATA", jArray);

            JSONArray jArray2 = new JSONArray();

            for(int freq : testFrequency)
                jArray2.put(freq);

            jsonObj.accumulate("TEST_FREQUENCY", jArray2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jsonObj.toString() == null || jsonObj.toString().isEmpty())
            return;

        final JSONObject log = jsonObj;
        final RESTHelper restHelper = new RESTHelper(this);
        // The post runs on its own thread because Android does not allow network calls on the main
        // thread; the result is not awaited.
        Thread thread = new Thread(new Runnable()
        {
            public void run()
            {
                restHelper.__sendPost(RESTHelper.serviceUrl("https://api.devicecheck.example/api/pdp_device/log/upload"), log.toString(), false);
            }
        });
        thread.start();
    }

    /**
     * Captures the user's music and call volumes in onCreate so onDestroy can put them back after
     * setVolume changes them.
     */
    private void saveOriginalVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            callVolume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }
    }

    private void resumeVolume() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, AudioManager.FLAG_SHOW_UI);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolume, AudioManager.FLAG_SHOW_UI);
        }
    }

    private void setVolume(float volumeLevel) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Scales each stream's maximum by the level and truncates. Example: a maximum of 15 at
            // 0.6 gives 9; at 1.0 both streams go to full.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)((float)audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volumeLevel), AudioManager.FLAG_SHOW_UI);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, (int)((float)audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * volumeLevel), AudioManager.FLAG_SHOW_UI);
        }
    }

    /**
     * Starts the normal-mode timer unless the unplug wait has already started one.
     */
    @Override
    protected void startTimeThread() {
        if (timeThread == null) {
            timeThread = new Thread(myRunnable);
            timeThread.start();
        }
    }

    @Override
    protected void finishTest() {
        // Digits run from the 12000 Hz band down to 300 Hz. Example: only 300 and 2000 Hz passed
        // gives "0011" and SCORE 60; all pass gives 100, none 0.
        String result_details = String.format(Locale.US, "%d%d%d%d", isPass_3 ? 1 : 0, isPass_2 ? 1 : 0, isPass_1 ? 1 : 0, isPass_0 ? 1 : 0);

        Intent i = new Intent();
        i.putExtra("ITEM_ID", __ITEM_ID);
        i.putExtra("RESULT", result_details);
        if (isPass_0 && isPass_1 && isPass_2 && isPass_3)
            i.putExtra("SCORE", 100);
        else if (!isPass_0 && !isPass_1 && !isPass_2 && !isPass_3)
            i.putExtra("SCORE", 0);
        else
            i.putExtra("SCORE", 60);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Leaving early stops headset tracking and the timer, then returns the same SCORE rule as
     * finishTest but without the RESULT digits.
     */
    @Override
    public void onBackPressed() {
        if (isRegistered) {
            unregisterReceiver();
        }
        isRegistered = false;

        if (timeThread != null) {
            timeThread.interrupt();
        }

        Intent i = new Intent();
        i.putExtra("ITEM_ID", __ITEM_ID);
        if (isPass_0 && isPass_1 && isPass_2 && isPass_3)
            i.putExtra("SCORE", 100);
        else if (!isPass_0 && !isPass_1 && !isPass_2 && !isPass_3)
            i.putExtra("SCORE", 0);
        else
            i.putExtra("SCORE", 60);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Called per step; each case first marks the band that just played, then starts the next tone,
     * and step 4 instead uploads the log.
     */
    @Override
    protected void nextStepAction() {
        Log.e("debug", "nextStepAction:" + step);
        // Steps past the fourth band, or a finishing activity, must not start new players or
        // re-mark rows.
        if ((step > __ITEM_NUM) || (isFinishing())) {
            return;
        }
        isWaitForAction = false;
        switch (step) {
            case 0:
                // Once the test starts, headset changes no longer affect the next button or the
                // countdown.
                if (isRegistered) {
                    unregisterReceiver();
                }
                isRegistered = false;
                initPlayer();
                isWaitForAction = true;
                break;
            case 1:
                if (!isPass_0) {
                    setTestItemResult(step-1, R.drawable.checkup_failed_item, contentLine[step-1]);
                } else {
                    setTestItemResult(step-1, R.drawable.checkup_passed_item, contentLine[step-1]);
                }
                initPlayer();
                isWaitForAction = true;
                break;
            case 2:
                if (!isPass_1) {
                    setTestItemResult(step-1, R.drawable.checkup_failed_item, contentLine[step-1]);
                } else {
                    setTestItemResult(step-1, R.drawable.checkup_passed_item, contentLine[step-1]);
                }
                initPlayer();
                isWaitForAction = true;
                break;
            case 3:
                if (!isPass_2) {
                    setTestItemResult(step-1, R.drawable.checkup_failed_item, contentLine[step-1]);
                } else {
                    setTestItemResult(step-1, R.drawable.checkup_passed_item, contentLine[step-1]);
                }
                initPlayer();
                isWaitForAction = true;
                break;
            case 4:
                if (!isPass_3) {
                    setTestItemResult(step-1, R.drawable.checkup_failed_item, contentLine[step-1]);
                } else {
                    setTestItemResult(step-1, R.drawable.checkup_passed_item, contentLine[step-1]);
                }

                try{
                    saveLog();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // In one-click mode the next press after one second carries the flow on without
                // the user.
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
        }
    }

    /**
     * Volumes are saved before any band changes them, and all sample lists are created here,
     * before any recording task can add to them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        isOneClickTest = intent.getBooleanExtra("isOneClickTesting", false);

        saveOriginalVolume();
        randomVolume = 1.0F;
        getRandomMic();
        lowDbs = new ArrayList<Integer>();
        mediumDbs = new ArrayList<Integer>();
        highDbs = new ArrayList<Integer>();
        sHighDbs = new CopyOnWriteArrayList<Integer>();
        testFrequency = new ArrayList<Integer>();
        getExamConfig();
    }

    /**
     * Each cleanup is wrapped separately so a failure, such as an already released player, does
     * not skip restoring volumes, stopping the timer or unregistering.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (recordTask != null) {
                if (recordTask.getStatus() == AsyncTask.Status.RUNNING) {
                    recordTask.cancel(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            resumeVolume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (timeThread != null) {
            timeThread.interrupt();
        }
        if (isRegistered) {
            unregisterReceiver();
        }
        isRegistered = false;
    }

    /**
     * Draws the table, registers the headset receiver through checkSensor, then applies the
     * current headset state, because the plug broadcast handler only reacts to changes.
     */
    @Override
    protected void onGlobalLayout() {
        drawTable();
        warnMsgText.setText(R.string.LOCALIZE_SPKTEST_WARN);
        checkSensor();

        AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
        if (am != null) {
            // Mirrors the plugged branch of headsetReceiver, including the 10 s unplug countdown
            // in one-click mode.
            if (am.isWiredHeadsetOn()) {
                warnMsgText.setVisibility(View.VISIBLE);
                nextBtn.setAlpha(0.5F);
                nextBtn.setEnabled(false);
                if (isOneClickTest && timeThread == null) {
                    stepRemainTime = __STEP_TIME * 2;
                    isWaitUnplug = true;
                    timeThread = new Thread(myRunnable);
                    timeThread.start();
                }
            } else {
                // No headset at layout time means one-click mode can press next after one second.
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
}
