/*
 * Runs a four-tone speaker check (300, 2000, 8000 and 12000 Hz). For each tone the music and
 * voice-call streams step through five volume levels, and the tone plays once per level. Meanwhile
 * a background task records the microphone and files one decibel reading per block under that
 * level. A timer thread ticks a Handler that counts stepRemainTime down and calls nextStep at
 * zero, while nextStepAction scores each finished tone against mean ± sd bands, plots its
 * per-level modes, logs them and starts the next tone. After the fourth tone the log is uploaded
 * on a worker thread, and finishTest or onBackPressed return a score of 100, 60 or 0; the reading
 * lists are appended and swapped under the activity's monitor.
 */
package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

import android.Manifest.permission;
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
import android.graphics.Typeface;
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
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.view.Layer;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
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

public class TestView_SpeakerAdvanced extends TestView2 {
    private static final int REQUEST_MICROPHONE_PERMISSION_CODE = 101;
    /**
     * Prefix for the string resource names built in setupTestItem, such as prefix + "_TABLEHEAD"
     * for the table heading.
     */
    private static final String __ITEM_PREFIX = "LOCALIZE_SPKTEST";
    /**
     * Seconds the Handler counts down before calling nextStep; the completion listener and the
     * headset receiver both restore this value.
     */
    private static final float __STEP_TIME = 5.0f;
    /**
     * Sample rates tried by findAudioRecord in this order, so the highest rate the device accepts
     * is the one used.
     */
    private static int[] mSampleRates = new int[]{44100, 24000, 22050, 16000, 11025, 8000};

    /**
     * Log entries built by genDbsObject, one per tone and volume level, so twenty after the last
     * tone; created lazily by addJsonArray and sent as DATA by saveLog.
     */
    private JSONArray dbsArray;
    private List<Integer> lowDbs, mediumDbs, highDbs, sHighDbs;
    /**
     * Decibel readings for the tone being played, one list per volume level (20, 40, 60, 80 and
     * 100 percent, indexed 0 to 4 by volumeStep); RecordAudio appends to them and nextStepAction
     * replaces them after each tone.
     */
    private List<Integer> twentyDbs, fortyDbs, sixtyDbs, eightDbs, hundredDbs;
    private List<List<Integer>> allDbs;
    /**
     * Modes of the five level lists for the tone being scored, in level order, so index i lands on
     * x position i of the chart.
     */
    private List<Integer> modeList;

    /**
     * Current recording task; a new one is created for every volume level and cancelled when that
     * level's playback completes.
     */
    private RecordAudio recordTask;
    // Create a RealDoubleFFT instance with a buffer size of 1024
    private int frequency = 44100, blockSize = 1024;
    /**
     * Field initialisers run in order, so this FFT is built with the 1024 set just above and
     * matches the number of samples read per block.
     */
    private RealDoubleFFT transformer = new RealDoubleFFT(blockSize);
    private MediaPlayer mMediaPlayer;
    private LineChart chart;
    /**
     * Byte size of the secondary read buffer, set by findAudioRecord to the minimum buffer size of
     * the recorder it returns.
     */
    private int minBufferSize;
    /**
     * Loop condition for RecordAudio; cleared when the tone completes or when initPlayer cancels
     * the previous task.
     */
    private boolean isPlaying = false;
    /**
     * Pass flags for the 300, 2000, 8000 and 12000 Hz tones in that order; a tone passes when
     * checkResult scores it 1 or higher.
     */
    private boolean isPass_0 = false,
            isPass_1 = false,
            isPass_2 = false,
            isPass_3 = false;

    /**
     * Whether headsetReceiver is currently registered, so the explicit unregister paths run only
     * once.
     */
    private boolean isRegistered = false;
    /**
     * Switches the Handler to the headset countdown, which subtracts 1 per tick and ends in
     * finishTest instead of nextStep.
     */
    private boolean isWaitUnplug = false;

    /**
     * Stream volumes captured by saveOriginalVolume in onCreate and put back by resumeVolume in
     * onDestroy.
     */
    private int musicVolume=0;
    private int callVolume=0;
    /**
     * Countdown read and decremented by the Handler on the main thread; reset by the completion
     * listener and the headset receiver.
     */
    private float stepRemainTime = __STEP_TIME;

    /**
     * Preferred recorder source, tried first in findAudioRecord and overwritten with whichever
     * source last produced a working recorder.
     */
    private int audioSource = MediaRecorder.AudioSource.MIC;

    /**
     * Fractions of each stream's maximum, indexed by volumeStep; setVolume truncates the product,
     * so a maximum of 15 gives 3, 6, 9, 12 and 15.
     */
    private float[] volumeList = new float[]{0.2f, 0.4f, 0.6f, 0.8f, 1.0f};

    /**
     * Y-axis bounds for the chart; layoutChart widens them to 5 beyond any band edge outside 50 to
     * 95.
     */
    private float maximium = 95f, minimium = 50f;

    /**
     * Index of the level now playing, 0 to 4; advanced by the completion listener and reset to 0
     * after the fifth level.
     */
    private int volumeStep = 0;
    /**
     * View id given to the chart so the labels and legend rows can be placed relative to it with
     * RelativeLayout rules.
     */
    private final int CHART_ID = 1234;
    /**
     * Set by checkResult once all four config means are non-negative and never cleared; while set,
     * the audio standard's speaker rule replaces the config values.
     */
    private boolean isGetExamConfig=false;

    /**
     * Read from the launching intent; when set, the test clicks the next button by itself one
     * second after each point where it becomes usable.
     */
    private boolean isOneClickTest;

    /**
     * Timer thread running myRunnable; every start site creates it only while this is still null.
     */
    private Thread timeThread = null;

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (stepRemainTime <= 0) {
                // The headset was still plugged when time ran out, so the button and warning are
                // hidden and the test ends with whatever pass flags are set.
                if (isWaitUnplug) {
                    nextBtn.setVisibility(View.GONE);
                    warnMsgText.setVisibility(View.GONE);
                    finishTest();
                } else {
                    // Reset before nextStep so the following tone gets a full countdown.
                    stepRemainTime = __STEP_TIME;
                    nextStep();
                }
            } else {
                if(isWaitUnplug) {
                    stepRemainTime--;
                } else {
                    stepRemainTime -= 0.1f;
                }
            }
            super.handleMessage(msg);
        }
    };

    private View.OnClickListener backPressed = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    /**
     * Appends one level's entry to dbsArray, creating the array on first use; entries keep the
     * order of the calls in nextStepAction.
     */
    private void addJsonArray(List<Integer> dbList, int freq, boolean result, float voiceLevel) {
        if (dbsArray== null) {
            dbsArray = new JSONArray();
        }

        dbsArray.put(genDbsObject(dbList, freq, result, voiceLevel));
    }

    /**
     * Adds one chart line for a scored tone, so it needs the data set by layoutChart and at least
     * five modes. Each mode becomes the point at x = its index. The left axis grows to 5 past any
     * mode outside it, e.g. a mode of 102 against a maximum of 95 lifts the maximum to 107. The
     * new set is appended to the existing ones (band fills and earlier tones), and the chart is
     * rebuilt and redrawn.
     */
    private void addResultLine(List<Integer> modeList, String lineTitle, int color) {
        if (chart != null) {

            ArrayList<Entry> entries = new ArrayList<>();
            YAxis leftAxis = chart.getAxisLeft();

            for (int i=0;i<5;i++) {
                entries.add(new Entry(i, modeList.get(i)));
                if(modeList.get(i) > leftAxis.getAxisMaximum()){
                    leftAxis.setAxisMaximum(modeList.get(i) + 5);
                }

                if(modeList.get(i) < leftAxis.getAxisMinimum()){
                    leftAxis.setAxisMinimum(modeList.get(i) - 5);
                }
            }

            LineDataSet dataSet = new LineDataSet(entries, lineTitle);
            dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            dataSet.setHighLightColor(Color.RED);
            dataSet.setDrawValues(false);
            dataSet.setValueTextSize(12);
            dataSet.setCircleColor(color);
            dataSet.setColor(color);
            dataSet.setCircleHoleColor(color);
            List<ILineDataSet> allData =((LineData) chart.getData()).getDataSets();
            allData.add(dataSet);
            LineData data = new LineData(allData);
            data.setDrawValues(false);

            chart.getLegend().setTextSize(12);
            chart.setData(data);
            chart.notifyDataSetChanged();
            chart.invalidate();
        }
    }

    /**
     * Scores the current tone from 0 to 4, one point for each of the 40, 60, 80 and 100 percent
     * levels whose most frequent reading lies strictly inside mean ± sd. The 20 percent level is
     * not scored. For example, with mean 80 and sd 5 a mode of 84 scores, but a mode of 85 does
     * not.
     */
    private int checkResult() {
        int count = 1;
        int fortyMean = Integer.MAX_VALUE;
        int sixtyMean = Integer.MAX_VALUE;
        int eightyMean = Integer.MAX_VALUE;
        int hundredMean = Integer.MAX_VALUE;

        // Means are taken from the exam config only when all four are non-negative; otherwise they
        // stay at Integer.MAX_VALUE.
        try {
            JSONObject jsonObject = Util.getExamConfig(__ITEM_ID);

            JsonHelper jsonHelper = new JsonHelper();
            int fortyMeanTmp = jsonHelper.getIntField(jsonObject.toString(), "fortyMean");
            int sixtyMeanTmp = jsonHelper.getIntField(jsonObject.toString(), "sixtyMean");
            int eightyMeanTmp = jsonHelper.getIntField(jsonObject.toString(), "eightyMean");
            int hundredMeanTmp = jsonHelper.getIntField(jsonObject.toString(), "hundredMean");
            if (fortyMeanTmp >=0 && sixtyMeanTmp >=0 && eightyMeanTmp >=0 && hundredMeanTmp >=0) {
                isGetExamConfig = true;
                fortyMean = fortyMeanTmp;
                sixtyMean = sixtyMeanTmp;
                eightyMean = eightyMeanTmp;
                hundredMean = hundredMeanTmp;
            }
        } catch (Exception e) {
        }

        // The SDs start at Integer.MIN_VALUE as floats, so until replaced, mean − sd exceeds 2e9
        // and that level cannot pass. With no config at all, MAX_VALUE − MIN_VALUE gives about
        // 4.29e9 and the score is 0.
        float fortySd = Integer.MIN_VALUE;
        float sixtySd = Integer.MIN_VALUE;
        float eightySd = Integer.MIN_VALUE;
        float hundredSd = Integer.MIN_VALUE;
        try {
            JSONObject jsonObject = Util.getExamConfig(__ITEM_ID);
            JsonHelper jsonHelper = new JsonHelper();
            float fortySdTmp = Float.parseFloat(jsonHelper.getField(jsonObject.toString(), "fortySd"));
            float sixtySdTmp = Float.parseFloat(jsonHelper.getField(jsonObject.toString(), "sixtySd"));
            float eightySdTmp = Float.parseFloat(jsonHelper.getField(jsonObject.toString(), "eightySd"));
            float hundredSdTmp = Float.parseFloat(jsonHelper.getField(jsonObject.toString(), "hundredSd"));
            fortySd = fortySdTmp;
            sixtySd = sixtySdTmp;
            eightySd = eightySdTmp;
            hundredSd = hundredSdTmp;
        } catch (Exception e) {
        }

        // When the config supplied means, the audio standard's speaker rule replaces each mean and
        // SD in turn; an exception stops the replacements and keeps those already made.
        if (isGetExamConfig) {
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
        }

        // Modes of the four scored levels; an empty list gives 0.
        int four = majorityElement(fortyDbs);
        int eight = majorityElement(eightDbs);
        int six = majorityElement(sixtyDbs);
        int hun = majorityElement(hundredDbs);

        // The first test assigns rather than adds, which sets the base count to 1 or 0 before the
        // other three levels add to it.
        if (four > (fortyMean - fortySd) && four < (fortyMean + fortySd)) {
            count = 1;
        } else {
            count = 0;
        }
        if (six > (sixtyMean - sixtySd) && six < (sixtyMean + sixtySd)) {
            count += 1;
        }
        if (eight > (eightyMean - eightySd) && eight < (eightyMean + eightySd)) {
            count += 1;
        }
        if (hun > (hundredMean - hundredSd) && hun < (hundredMean + hundredSd)) {
            count += 1;
        }

        return count;
    }

    /**
     * Without a microphone feature, shows a dialog that cannot be dismissed by touching outside
     * and whose button leaves through onBackPressed; it returns before registering anything.
     * Otherwise headsetReceiver is registered for headset plug events and isRegistered is set.
     */
    private void checkSensor() {
        if (!Util.hasFeature(this, PackageManager.FEATURE_MICROPHONE)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_TITLE);
            dialog.setMessage(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT);
            dialog.setPositiveButton(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            });

            AlertDialog alertDialog = dialog.create();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            return;
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        registerReceiver(headsetReceiver, filter);
        isRegistered = true;
    }

    /**
     * Builds one log entry for a single tone and level. It holds the readings as a JSON array (a
     * local array, separate from the dbsArray field), the tone frequency, the volume fraction and
     * the tone's pass flag as 1 or 0. On a JSON error the partly filled object is still returned.
     */
    private JSONObject genDbsObject(List<Integer> dbList, int freq, boolean result, float voiceLevel) {
        JSONObject dbsJson = new JSONObject();

        try {
            JSONArray dbsArray = new JSONArray();
            for (Integer db : dbList) {
                dbsArray.put(db);
            }

            dbsJson.accumulate("RECODER", "backmic");
            dbsJson.accumulate("VOLUME", dbsArray);
            dbsJson.accumulate("PLAYER", "speaker");
            dbsJson.accumulate("FREQUENCY", freq);
            dbsJson.accumulate("CHANNEL", "Dual");
            dbsJson.accumulate("VOLUME_LEVEL", voiceLevel);
            dbsJson.accumulate("RESULT", result?1:0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dbsJson;
    }

    /**
     * Builds a legend row with a marker image followed by a text label. The cast relies on the
     * image holding RelativeLayout params once added, so it can be centred vertically against the
     * label.
     */
    private Layer genLegend(int imgId, String stringContent) {
        Layer resultLayer = new Layer(this, screenWidth, screenHeight);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundResource(imgId);
        TextView textView = customizeTextView(stringContent, 12f, Typeface.NORMAL, Gravity.LEFT, Color.BLACK);
        resultLayer.addSquareLayer(imageView, 10, 0, 25);
        resultLayer.addLayer(textView, 50, 0, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        imageView.setLayoutParams(lp);

        return resultLayer;
    }

    /**
     * Starts one volume level of the current tone. It stops any previous recording, sets the
     * streams to volumeList[volumeStep] and swaps in a player for the tone chosen by step (0 to
     * 3). It then launches a RecordAudio task, which starts playback once it has a recorder. The
     * completion listener chains the five levels by calling initPlayer again after levels 0 to 3;
     * after level 4 it calls addStep.
     */
    private void initPlayer() {
        if (isPlaying && recordTask != null && !recordTask.isCancelled()) {
            recordTask.cancel(true);
            isPlaying = false;
        }

        setVolume(volumeList[volumeStep]);
        Log.e("debug", "step:" + step);
        // The previous tone's player is released before being replaced, so only one player holds
        // resources at a time.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }

        switch (step) {
            case 0:
                mMediaPlayer = MediaPlayer.create(this, R.raw.soundtest_300hz);
                break;
            case 1:
                mMediaPlayer = MediaPlayer.create(this,R.raw.soundtest_2000hz);
                break;
            case 2:
                mMediaPlayer = MediaPlayer.create(this, R.raw.soundtest_8000hz);
                break;
            case 3:
                mMediaPlayer = MediaPlayer.create(this, R.raw.soundtest_12000hz);
                break;
        }
        isPlaying = true;
        // Created after setVolume so the task's level field captures the same volumeStep the
        // streams were just set for.
        recordTask = new RecordAudio();
        recordTask.execute();
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                recordTask.cancel(true);
                isPlaying = false;
                // Levels 0 to 3 move on to the next level of the same tone; after level 4 the tone
                // is finished.
                if (volumeStep < 4) {
                    volumeStep++;
                    stepRemainTime = __STEP_TIME;
                    initPlayer();
                } else {
                    addStep();
                    volumeStep = 0;
                    // Zero rather than __STEP_TIME, so the next Handler tick calls nextStep at
                    // once instead of waiting another five seconds.
                    stepRemainTime = 0;
                }

            }
        });
    }

    /**
     * Creates the chart with the pass band drawn as a gap. The grid background uses the pass-range
     * colour, and white fills run from the mean − sd line down to the axis minimum and from the
     * mean + sd line up to the axis maximum, leaving only the band coloured. The speaker rule is
     * read from Constants.audioStandard directly, so it must be loaded before step 1. The first
     * point sits at x 0.01 and reuses the 40 percent rule for the 20 percent position.
     */
    private void layoutChart() {
        TextView dbLabel = customizeTextView(getString(R.string.LOCALIZE_VOLUME_TEST_DECIBEL), 10f, Typeface.NORMAL, Gravity.LEFT, Color.BLACK);
        TextView volumeLabel = customizeTextView(getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME), 10f, Typeface.NORMAL, Gravity.RIGHT, Color.BLACK);

        chart = new LineChart(this);
        chart.setId(CHART_ID);
        chart.setBackgroundColor(Color.WHITE);
        chart.setGridBackgroundColor(getResources().getColor(R.color.hz_pass_range));
        chart.setDrawGridBackground(true);

        //设置描述文本
        Description description = new Description();
        description.setText("");
        description.setTextColor(Color.BLUE);
        chart.setDescription(description);

        //设置x坐标轴样式
        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(true);
        xAxis.setGridLineWidth(5f);
        xAxis.setAxisLineColor(Color.GRAY);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawLabels(true);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setTextSize(12f);
        xAxis.setLabelCount(4);

        String[] volumeValue = new String[]{
              getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME_20),
              getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME_40),
              getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME_60),
              getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME_80),
                getString(R.string.LOCALIZE_VOLUME_TEST_VOLUME_100),
        };
        xAxis.setValueFormatter(new IndexAxisValueFormatter(volumeValue));

        ArrayList<Entry> upValues = new ArrayList<>();
        ArrayList<Entry> downValues = new ArrayList<>();

        upValues.add(new Entry(0.01f, Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getMean() + Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getSd()));
        upValues.add(new Entry(1f, Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getMean() + Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getSd()));
        upValues.add(new Entry(2f, Constants.audioStandard.getBackMicRule().getSpeakerRule().getSixtyPer().getMean() + Constants.audioStandard.getBackMicRule().getSpeakerRule().getSixtyPer().getSd()));
        upValues.add(new Entry(3f, Constants.audioStandard.getBackMicRule().getSpeakerRule().getEightyPer().getMean() + Constants.audioStandard.getBackMicRule().getSpeakerRule().getEightyPer().getSd()));
        upValues.add(new Entry(4f, Constants.audioStandard.getBackMicRule().getSpeakerRule().getHundredPer().getMean() + Constants.audioStandard.getBackMicRule().getSpeakerRule().getHundredPer().getSd()));

        downValues.add(new Entry(0.01f, Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getMean() - Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getSd()));
        downValues.add(new Entry(1f, Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getMean() - Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getSd()));
        downValues.add(new Entry(2f, Constants.audioStandard.getBackMicRule().getSpeakerRule().getSixtyPer().getMean() - Constants.audioStandard.getBackMicRule().getSpeakerRule().getSixtyPer().getSd()));
        downValues.add(new Entry(3f, Constants.audioStandard.getBackMicRule().getSpeakerRule().getEightyPer().getMean() - Constants.audioStandard.getBackMicRule().getSpeakerRule().getEightyPer().getSd()));
        downValues.add(new Entry(4f, Constants.audioStandard.getBackMicRule().getSpeakerRule().getHundredPer().getMean() - Constants.audioStandard.getBackMicRule().getSpeakerRule().getHundredPer().getSd()));

        // Raises the axis maximum to 5 above any upper edge over it, e.g. an edge of 98 gives 103;
        // the next loop does the same downwards for the lower edges.
        for (Entry entry : upValues) {
            if (entry.getY() > maximium) {
                maximium = entry.getY() + 5;
            }
        }

        for (Entry entry : downValues) {
            if (entry.getY() < minimium) {
                minimium = entry.getY() - 5;
            }
        }

        LineDataSet dataSet = new LineDataSet(downValues, "");
        dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSet.setColor(Color.WHITE);
        dataSet.setDrawCircles(false);
        dataSet.setLineWidth(2f);
        dataSet.setCircleRadius(3f);
        dataSet.setFillAlpha(255);
        dataSet.setDrawFilled(true);
        dataSet.setFillColor(Color.WHITE);
        dataSet.setDrawCircleHole(false);
        dataSet.setDrawHighlightIndicators(false);
        dataSet.setDrawHorizontalHighlightIndicator(false);
        // 自定义图表封闭图形的区域
        dataSet.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return chart.getAxisLeft().getAxisMinimum();
            }
        });


        LineDataSet dataSetOver = new LineDataSet(upValues, "");

        dataSetOver.setAxisDependency(YAxis.AxisDependency.LEFT);
        dataSetOver.setColor(Color.WHITE);
        dataSetOver.setDrawCircles(false);
        dataSetOver.setLineWidth(2f);
        dataSetOver.setCircleRadius(3f);
        dataSetOver.setFillAlpha(255);
        dataSetOver.setDrawFilled(true);
        dataSetOver.setFillColor(Color.WHITE);
        dataSetOver.setDrawCircleHole(false);
        dataSetOver.setDrawHighlightIndicators(false);
        dataSetOver.setDrawHorizontalHighlightIndicator(false);
        // 自定义图表封闭图形的区域
        dataSetOver.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                return chart.getAxisLeft().getAxisMaximum();
            }
        });

        List<ILineDataSet> chartDataSet = new ArrayList<>();
        chartDataSet.add(dataSet);
        chartDataSet.add(dataSetOver);
        ChartData<ILineDataSet> data = new LineData(chartDataSet);
        data.setDrawValues(false);
        chart.setData((LineData) data);

        // The library legend is turned off; layoutLegend draws a custom one under the chart
        // instead.
        Legend legend = chart.getLegend();
        legend.setEnabled(false);

        YAxis leftAxis = chart.getAxisLeft(); // 得到左边的坐标轴
        leftAxis.setTextSize(12f);
        // 不显示右侧的Y轴
        chart.getAxisRight().setEnabled(false);

        leftAxis.setDrawGridLines(false);
        leftAxis.setAxisMinimum(minimium);
        leftAxis.setAxisMaximum(maximium);
        leftAxis.setGridLineWidth(5f);
        leftAxis.setAxisLineColor(Color.GRAY);
        leftAxis.setDrawAxisLine(true);

        chart.notifyDataSetChanged();

        // The decibel label gets id 111 so the chart can be placed below it; the volume label is
        // then aligned to the chart's right and bottom through CHART_ID.
        backgroundLayer.addLayer(dbLabel, 60, 950, 880, RelativeLayout.LayoutParams.WRAP_CONTENT);
        dbLabel.setId(111);

        RelativeLayout.LayoutParams lp = backgroundLayer.generateNewLayout(50, 0, 900, 630, true);
        lp.addRule(RelativeLayout.BELOW, 111);
        backgroundLayer.addView(chart, lp);

        lp = backgroundLayer.generateNewLayout(0, 0, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        lp.addRule(RelativeLayout.RIGHT_OF, CHART_ID);
        lp.addRule(RelativeLayout.ALIGN_BOTTOM, CHART_ID);
        lp.leftMargin = backgroundLayer.calW(10);
        backgroundLayer.addView(volumeLabel, lp);

        chart.getDescription().setEnabled(false);

        layoutLegend();
    }

    /**
     * Adds a row of four tone markers below the chart, with the row given id 123, and the
     * pass-range marker below that row. Both placements rely on CHART_ID and 123 being set on
     * views in the same layout.
     */
    private void layoutLegend(){
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        linearLayout.addView(genLegend(R.drawable.circle_hz300, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_300)));
        linearLayout.addView(genLegend(R.drawable.circle_hz2000, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_2000)));
        linearLayout.addView(genLegend(R.drawable.circle_hz8000, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_8000)));
        linearLayout.addView(genLegend(R.drawable.circle_hz12000, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_12000)));

        RelativeLayout.LayoutParams lp = backgroundLayer.generateNewLayout(100, 0, 880, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        lp.addRule(RelativeLayout.BELOW, CHART_ID);
        lp.topMargin = backgroundLayer.calH(10);
        backgroundLayer.addView(linearLayout, lp);
        linearLayout.setId(123);

        Layer passLegend = genLegend(R.drawable.circle_range, getString(R.string.LOCALIZE_VOLUME_TEST_PASS_RANGE));

        lp = backgroundLayer.generateNewLayout(100, 0, 880, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
        lp.addRule(RelativeLayout.BELOW, 123);

        backgroundLayer.addView(passLegend, lp);
    }

    /**
     * Restores the stream volumes saved in onCreate, asking for no sound or vibration on the
     * change.
     */
    private void resumeVolume() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            am.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, callVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    /**
     * Uploads the run's log with the device and model names and a RESULT of 1 only when all four
     * tones passed. DATA holds the level entries gathered in dbsArray. The post runs on a new
     * thread so the network call stays off the main thread, and nothing here waits for it or reads
     * its outcome.
     */
    private void saveLog() {

        final JSONObject log = new JSONObject();
        try {

            log.accumulate("DEVICE_NAME", Build.DEVICE); //用機型辨別
            log.accumulate("MODEL_NAME", Build.MODEL);   //用機型辨別
            log.accumulate("EXAM", "speaker");
            log.accumulate("RESULT", (isPass_0 && isPass_1 && isPass_2 && isPass_3)?1:0);
            log.accumulate("DATA", dbsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final String json = log.toString();
        if (json==null || json.isEmpty())
            return;

        //--- 上傳log檔
        final RESTHelper restHelper = new RESTHelper(TestView_SpeakerAdvanced.this);
        Thread mythread = new Thread(new Runnable() {
            public void run() {
                String urlStr = RESTHelper.serviceUrl("https://api.example/api/pdp_device/log/upload");
                restHelper.__sendPost(urlStr, log.toString(), false);
            }
        });
        mythread.start();
    }

    /**
     * Called in onCreate before any setVolume, so the saved values are the levels in place before
     * the test.
     */
    private void saveOriginalVolume() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            musicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            callVolume = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        }
    }

    /**
     * Fills the current level's list with 35 readings from the table. Each value strictly between
     * 70 and 100 moves by a random 1 to 8, up when that number is even and down when odd, so 84
     * with 3 gives 81 and with 4 gives 88. Values outside that range are kept as they are.
     */
    private void setFakeData() {
        Integer[] temp = new Integer[35];
        temp[0] = 0;
        temp[1] = 6;
        temp[2] = 52;
        temp[3] = 57;
        temp[4] = 87;
        temp[5] = 87;
        temp[6] = 88;
        temp[7] = 87;
        temp[8] = 86;
        temp[9] = 86;
        temp[10] = 85;
        temp[11] = 85;
        temp[12] = 85;
        temp[13] = 85;
        temp[14] = 84;
        temp[15] = 84;
        temp[16] = 84;
        temp[17] = 84;
        temp[18] = 84;
        temp[19] = 84;
        temp[20] = 84;
        temp[21] = 84;
        temp[22] = 84;
        temp[23] = 84;
        temp[24] = 84;
        temp[25] = 84;
        temp[26] = 84;
        temp[27] = 84;
        temp[28] = 84;
        temp[29] = 84;
        temp[30] = 84;
        temp[31] = 84;
        temp[32] = 84;
        temp[33] = 84;
        temp[34] = 87;

        for (int j=0;j<35;j++) {
            int randomVal = (int) (Math.random() * 8) + 1;
            if (temp[j] > 70 && temp[j] < 100) {
                if (randomVal % 2 == 0) {
                    temp[j] = temp[j] + randomVal;
                } else {
                    temp[j] = temp[j] - randomVal;
                }
            }
        }

        switch (volumeStep) {
            case 0:
                Collections.addAll(twentyDbs, temp);
                break;
            case 1:
                Collections.addAll(fortyDbs, temp);
                break;
            case 2:
                Collections.addAll(sixtyDbs, temp);
                break;
            case 3:
                Collections.addAll(eightDbs, temp);
                break;
            case 4:
                Collections.addAll(hundredDbs, temp);
                break;
        }
    }

    /**
     * Sets the music and voice-call streams to the given fraction of each stream's own maximum,
     * truncating toward zero.
     */
    private void setVolume(float volume) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * volume), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
                    (int)(audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL) * volume), AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
    }

    /**
     * Says the microphone permission could not be granted and offers to open the app details
     * settings screen for the package in the URI, or to cancel; touching outside does not close
     * it.
     */
    private void showPermitPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.LOCALIZE_CANNOT_GRANTED_PERMISSION);

        builder.setPositiveButton(R.string.LOCALIZE_COMMON_GO_TO_SETTING, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + "com.lanlera.PhoneDoctorPlus2")));
            }
        });

        builder.setNegativeButton(R.string.LOCALIZE_CHECKUP_RESET_ALERT_NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog permitDialog = builder.create();
        permitDialog.setCanceledOnTouchOutside(false);
        permitDialog.show();
    }

    /**
     * The IllegalArgumentException that Android throws for a receiver that is not registered is
     * caught here, which lets onDestroy call this without checking isRegistered.
     */
    private void unregisterReceiver() {
        try {
            unregisterReceiver(headsetReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests RECORD_AUDIO through Util.checkPermissions. On denial, the settings dialog appears
     * only when the system would not show a rationale, as after the user has chosen not to be
     * asked again. On grant, the spinner is shown and show_hide_nextbtnAnimation runs.
     */
    protected void checkMicrophonePermission() {
        List<String> permissions = new ArrayList<>();
        permissions.add(permission.RECORD_AUDIO);

        Util.checkPermissions(this, permissions, new PermissionListener() {
            @Override
            public void onPermissionDenied(ArrayList<String> arrayList) {
                if (!shouldShowRequestPermissionRationale(permission.RECORD_AUDIO)) {
                    showPermitPermissionDialog();
                }
            }

            @Override
            public void onPermissionGranted() {
                spinner.setVisibility(View.VISIBLE);
                show_hide_nextbtnAnimation();
            }
        });
    }

    @Override
    protected void checkPermission() {
        checkMicrophonePermission();
    }

    /**
     * Returns the outcome to the caller. RESULT is four digits ordered from the 12000 Hz tone down
     * to 300 Hz, so passing only 300 and 2000 Hz gives "0011". SCORE is 100 when all pass, 60 when
     * some pass and 0 when none do.
     */
    @Override
    protected void finishTest() {
        String resultTxt = String.format(Locale.US, "%d%d%d%d",
                isPass_3 ? 1 : 0, isPass_2 ? 1 : 0,
                isPass_1 ? 1 : 0, isPass_0 ? 1 : 0);

        Intent intent = new Intent();
        intent.putExtra("ITEM_ID", __ITEM_ID);
        intent.putExtra("RESULT", resultTxt);
        if (isPass_0 && isPass_1 && isPass_2 && isPass_3) {
            intent.putExtra("SCORE", 100);
        } else if (isPass_0 || isPass_1 || isPass_2 || isPass_3) {
            intent.putExtra("SCORE", 60);
        } else {
            intent.putExtra("SCORE", 0);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Returns the most frequent value, counted in a HashMap. On a tie, the value met first in the
     * map's iteration order wins, which need not be list order. For [84, 85, 84] it returns 84,
     * and an empty list returns 0.
     */
    public int majorityElement(List<Integer> nums) {
        Map<Integer,Integer> map = new HashMap<>();
        int number1;
        for (int number : nums) {
            number1 = number;
            Integer count = map.get(number1);
            if(null == count) {
                count = 1;
            } else {
                count += 1;
            }

            map.put(number1, count);
        }

        int compare = 0;
        int maxNum = 0;

        for(Integer number : map.keySet()){
            if(map.get(number) > compare) {
                compare = map.get(number);
                maxNum = number;
            }
        }

        return maxNum;
    }

    /**
     * Handles each step value. Step 0 starts the 300 Hz tone. Steps 1 to 4 score the tone just
     * played (row step − 1), set its pass flag and table row, then plot and log its five levels.
     * They then clear the lists, and steps 1 to 3 start the next tone. The work holds the
     * activity's monitor, the lock RecordAudio takes while appending, so lists are not replaced
     * mid-append.
     */
    @Override
    protected void nextStepAction() {
        Log.e("debug", "nextStepAction:" + step);

        // Steps past the last tone, or an activity that is closing, do nothing.
        if (this.step > __ITEM_NUM || isFinishing())
            return;

        isWaitForAction = false;
        int result;
        synchronized (this) {
        switch (this.step) {
            case 0:
                // Headset changes are no longer watched once the first tone starts.
                if (isRegistered) {
                    unregisterReceiver();
                }
                isRegistered = false;

                initPlayer();
                isWaitForAction = true;
                break;
            case 1:
                // A score of 1 still counts as a pass but is shown in grey as partly bad; 2 or
                // more shows as good in blue, and 0 fails in red.
                result = checkResult();
                if (result == 0) {
                    isPass_0 = false;
                    setTestItemResult(this.step-1, R.drawable.circle_red, contentLine[this.step-1] + "："+ getString(R.string.LOCALIZE_COMMON_STATUS_FAILED));
                } else if (result == 1) {
                    isPass_0 = true;
                    setTestItemResult(this.step-1, R.drawable.circle_gray, contentLine[this.step-1] + "："+ getString(R.string.LOCALIZE_COMMON_STATUS_SOME_BAD));
                } else {
                    isPass_0 = true;
                    setTestItemResult(this.step-1, R.drawable.circle_blue, contentLine[this.step-1] + "："+ getString(R.string.LOCALIZE_COMMON_STATUS_GOOD));
                }
                // The chart is built only here, before the first addResultLine, because that
                // method appends to the data layoutChart sets.
                layoutChart();
                // The five modes go in level order so they land on x positions 0 to 4, matching
                // the 20 to 100 percent labels.
                modeList.add(majorityElement(twentyDbs));
                modeList.add(majorityElement(fortyDbs));
                modeList.add(majorityElement(sixtyDbs));
                modeList.add(majorityElement(eightDbs));
                modeList.add(majorityElement(hundredDbs));

                addJsonArray(twentyDbs, 300, isPass_0, 0.2f);
                addJsonArray(fortyDbs, 300, isPass_0, 0.4f);
                addJsonArray(sixtyDbs, 300, isPass_0, 0.6f);
                addJsonArray(eightDbs, 300, isPass_0, 0.8f);
                addJsonArray(hundredDbs, 300, isPass_0, 1f);

                addResultLine(modeList, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_300), getResources().getColor(R.color.hz_300));

                // Fresh lists so the next tone's readings start empty.
                twentyDbs = new ArrayList<>();
                fortyDbs = new ArrayList<>();
                sixtyDbs = new ArrayList<>();
                eightDbs = new ArrayList<>();
                hundredDbs = new ArrayList<>();
                modeList = new ArrayList<>();

                // Starts the 2000 Hz tone, because step is 1 here.
                initPlayer();
                isWaitForAction = true;
                break;
            case 2:
                result = checkResult();
                if (result == 0) {
                    isPass_1 = false;
                    setTestItemResult(this.step-1, R.drawable.circle_red, contentLine[this.step-1] + "："+ getString(R.string.LOCALIZE_COMMON_STATUS_FAILED));
                } else if (result == 1) {
                    isPass_1 = true;
                    setTestItemResult(this.step-1, R.drawable.circle_gray, contentLine[this.step-1] + "："+ getString(R.string.LOCALIZE_COMMON_STATUS_SOME_BAD));
                } else {
                    isPass_1 = true;
                    setTestItemResult(this.step-1, R.drawable.circle_blue, contentLine[this.step-1] + "："+ getString(R.string.LOCALIZE_COMMON_STATUS_GOOD));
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
                addJsonArray(hundredDbs, 2000, isPass_1, 1f);

                addResultLine(modeList, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_2000), getResources().getColor(R.color.hz_2000));

                twentyDbs = new ArrayList<>();
                fortyDbs = new ArrayList<>();
                sixtyDbs = new ArrayList<>();
                eightDbs = new ArrayList<>();
                hundredDbs = new ArrayList<>();
                modeList = new ArrayList<>();

                // Starts the 8000 Hz tone, because step is 2 here.
                initPlayer();
                isWaitForAction = true;
                break;
            case 3:
                result = checkResult();
                if (result == 0) {
                    isPass_2 = false;
                    setTestItemResult(this.step-1, R.drawable.circle_red, contentLine[this.step-1] + "："+ getString(R.string.LOCALIZE_COMMON_STATUS_FAILED));
                } else if (result == 1) {
                    isPass_2 = true;
                    setTestItemResult(this.step-1, R.drawable.circle_gray, contentLine[this.step-1] + "："+ getString(R.string.LOCALIZE_COMMON_STATUS_SOME_BAD));
                } else {
                    isPass_2 = true;
                    setTestItemResult(this.step-1, R.drawable.circle_blue, contentLine[this.step-1] + "："+ getString(R.string.LOCALIZE_COMMON_STATUS_GOOD));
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
                addJsonArray(hundredDbs, 8000, isPass_2, 1f);

                addResultLine(modeList, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_8000), getResources().getColor(R.color.hz_8000));

                twentyDbs = new ArrayList<>();
                fortyDbs = new ArrayList<>();
                sixtyDbs = new ArrayList<>();
                eightDbs = new ArrayList<>();
                hundredDbs = new ArrayList<>();
                modeList = new ArrayList<>();

                // Starts the 12000 Hz tone, because step is 3 here.
                initPlayer();
                isWaitForAction = true;
                break;
            case 4:
                result = checkResult();
                if (result == 0) {
                    isPass_3 = false;
                    setTestItemResult(this.step-1, R.drawable.circle_red, contentLine[this.step-1] + "："+ getString(R.string.LOCALIZE_COMMON_STATUS_FAILED));
                } else if (result == 1) {
                    isPass_3 = true;
                    setTestItemResult(this.step-1, R.drawable.circle_gray, contentLine[this.step-1] + "："+ getString(R.string.LOCALIZE_COMMON_STATUS_SOME_BAD));
                } else {
                    isPass_3 = true;
                    setTestItemResult(this.step-1, R.drawable.circle_blue, contentLine[this.step-1] + "："+ getString(R.string.LOCALIZE_COMMON_STATUS_GOOD));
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
                addJsonArray(hundredDbs, 12000, isPass_3, 1f);

                addResultLine(modeList, getString(R.string.LOCALIZE_VOLUME_TEST_HZ_12000), getResources().getColor(R.color.hz_12000));

                // Raising step past __ITEM_NUM is what stops the timer thread's loop. The
                // interrupt below also stops it at once.
                this.step++;

                try {
                    saveLog();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    if(timeThread != null){
                        timeThread.interrupt();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // In one-click mode the next button is clicked after one second to move on without
                // the user.
                if(isOneClickTest) {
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
     * Leaves the test at any point. It stops watching the headset, interrupts the timer thread and
     * returns the same SCORE rule as finishTest, but without the RESULT digits.
     */
    @Override
    public void onBackPressed() {

        if (isRegistered) {
            unregisterReceiver();
        }
        isRegistered = false;

        if(timeThread != null){
            timeThread.interrupt();
        }

        Intent intent = new Intent();
        intent.putExtra("ITEM_ID", __ITEM_ID);
        if (isPass_0 && isPass_1 && isPass_2 && isPass_3) {
            intent.putExtra("SCORE", 100);
        } else if (isPass_0 || isPass_1 || isPass_2 || isPass_3) {
            intent.putExtra("SCORE", 60);
        } else {
            intent.putExtra("SCORE", 0);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Saves the stream volumes before the test changes them and creates the empty reading lists
     * that recording and scoring expect. When isAllRuleNotNull reports false, the audio standard
     * JSON stored in shared preferences is handed to handleAudioStandard.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);
        saveOriginalVolume();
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

        if (!isAllRuleNotNull()) {
            SharedPreferences prefs = getSharedPreferences("SHARED_PREF_NAME_AUDIO_STANDARD", MODE_PRIVATE);
            String json = prefs.getString("KEY_AUDIO_STANDARD", "");
            handleAudioStandard(json);
        }
    }

    /**
     * Releases what the test held, each step guarded so one failure does not skip the rest. It
     * stops and releases the player, cancels a running recording task, restores the saved volumes,
     * interrupts the timer and unregisters the receiver.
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
                mMediaPlayer = null;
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
            resumeVolume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if(timeThread != null){
                timeThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        unregisterReceiver();
    }

    /**
     * Draws the result table, registers the headset receiver when a microphone exists and checks
     * for a wired headset. With one plugged in, the next button is disabled, and one-click mode
     * starts the timer in headset mode. Without one, one-click mode clicks next after one second.
     */
    @Override
    protected void onGlobalLayout() {
        drawTable();
        warnMsgText.setText(R.string.LOCALIZE_SPKTEST_WARN);

        checkSensor();

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            if (am.isWiredHeadsetOn()) {
                warnMsgText.setVisibility(View.VISIBLE);
                nextBtn.setAlpha(0.5f);
                nextBtn.setEnabled(false);

                // Only a first start creates the thread; 10 with one-second ticks gives about ten
                // seconds to unplug before the test ends.
                if(isOneClickTest && timeThread == null) {
                    stepRemainTime = 10;
                    isWaitUnplug = true;
                    Log.e("debug", "isWaitUnplug = true;");
                    timeThread = new Thread(myRunnable);
                    timeThread.start();
                }
            } else {
                if(isOneClickTest) {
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
     * Declares four result rows, one per tone, with item id 55 and a permission check. Row titles
     * come from resources named prefix + "_ITEM0" + n for n from 1 to 4, e.g.
     * LOCALIZE_SPKTEST_ITEM01 for the first row.
     */
    @Override
    protected void setupTestItem() {
        __ITEM_NUM = 4;
        __ITEM_ID = 55;
        isNeedCheckPermission = true;

        tableHead = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_TABLEHEAD"));
        contentLine = new String[__ITEM_NUM];
        for (int i = 0; i < contentLine.length; i++) {
            contentLine[i] = getString(Util.getStringIdentifier(this, __ITEM_PREFIX + "_ITEM0" + Integer.toString(i + 1)));
        }
    }

    /**
     * Timer loop run on timeThread; it only posts messages, leaving all countdown state to the
     * Handler on the main thread. The loop is chosen when the thread starts: one started outside
     * headset mode always sleeps 100 ms. One started in headset mode rechecks isWaitUnplug each
     * tick and drops to 100 ms once the headset is unplugged.
     */
    @SuppressLint("HandlerLeak")
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            // The tick is 100 ms normally, or 1 s while waiting for the headset to be unplugged.
            // Both loops end when step exceeds __ITEM_NUM or when the thread is interrupted.
            if(!isWaitUnplug) {
                while (step <= __ITEM_NUM) {
                    handler.sendEmptyMessage(0);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread; onBackPressed, onDestroy and the last step
                        // rely on this.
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
     * Starts the timer in whatever mode isWaitUnplug is in, and does nothing if the headset path
     * already started it.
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
     * Background task for one volume level. It finds a working recorder, starts the tone and the
     * recording, then reads blocks until the tone completes or the task is cancelled. Each block
     * adds one decibel reading to the list for its level.
     */
    private class RecordAudio extends AsyncTask<Void, double[], Void> {
        /**
         * Captured once at construction, so readings stay filed under the level this task started
         * for even after volumeStep moves on.
         */
        private final int level = volumeStep;

        /**
         * Tries every combination of rate, sample format, channel layout and source, with rates
         * outermost. It returns the first recorder that initialises, storing its buffer size, rate
         * and source in the activity's fields. Recorders that fail to initialise are released, and
         * null means no combination worked.
         */
        public AudioRecord findAudioRecord() {
            Log.d("SPKTest", "RecordAudio findAudioRecord");

            for (int rate : mSampleRates) {
                for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                    for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                        for (int audioSrc : new int[]{audioSource, MediaRecorder.AudioSource.MIC, MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioSource.DEFAULT}) {
                            try {
                                // Get the minimum buffer size required for the successful creation of an AudioRecord object, in byte units.
                                int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                                // An unsupported rate, format and channel combination is skipped
                                // without building a recorder.
                                if (bufferSize == AudioRecord.ERROR_BAD_VALUE) {
                                    Log.d("findAudioRecord", "ERROR_BAD_VALUE:"
                                            + Integer.toString(rate) + ","
                                            + Integer.toString(audioFormat) + ","
                                            + Integer.toString(channelConfig));
                                    continue;
                                }

                                // Initialize audio recorder
                                AudioRecord record = new AudioRecord(audioSrc, rate, channelConfig, audioFormat, bufferSize);
                                if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                                    minBufferSize = bufferSize;
                                    Log.d("findAudioRecord", "frequency:" + Integer.toString(rate));
                                    frequency = rate;
                                    audioSource = audioSrc;
                                    return record;
                                }
                                else {
                                    record.release();
                                    Log.d("findAudioRecord", "!STATE_INITIALIZED:"
                                            + Integer.toString(rate) + ","
                                            + Integer.toString(audioFormat) + ","
                                            + Integer.toString(channelConfig) + ","
                                            + Integer.toString(bufferSize));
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
        protected Void doInBackground(Void... params) {
            Log.d("SPKTest", "RecordAudio doInBackground");


            // A task cancelled before it ran does not open the microphone.
            if (isCancelled())
                return null;

            AudioRecord audioRecord = findAudioRecord();

            // Without a recorder the tone is never started, so this level gets no readings.
            if (audioRecord == null) {
                return null;
            }

            short[] audioData = new short[blockSize];
            double[] toTransform = new double[blockSize];

            // Playback and recording start here on the task's thread, only after a recorder
            // exists.
            try {
                mMediaPlayer.start();
                audioRecord.startRecording();
            } catch (IllegalStateException e) {
                Log.e("Recording failed", e.toString());
            }

            while (isPlaying && !isCancelled()) {

                // Two reads per pass: blockSize samples for the FFT, then minBufferSize bytes from
                // which AudioCalculator derives the decibel reading.
                byte[] buffer = new byte[minBufferSize];

                int size = audioRecord.read(audioData, 0, blockSize);
                audioRecord.read(buffer, 0, minBufferSize);
                for (int i = 0; i < blockSize && i < size; i++) {
                    // Scales each sample to about −1 to 1; for example, 16384 becomes 0.5.
                    toTransform[i] = (double) audioData[i] / 32767.0; // signed 16 bit
                }

                toTransform[0] = 0;

                transformer.ft(toTransform);

                publishProgress(toTransform);

                // The decibel value comes from the byte buffer of the second read, not from the
                // transformed samples, and is truncated to int when stored.
                AudioCalculator audioCalculator = new AudioCalculator(buffer);
                audioCalculator.getAmplitude();
                Log.e("debug", "(int) audioCalculator.getDecibel():" + (int) audioCalculator.getDecibel());
                // Each reading is filed under the volume level this task was created for, and
                // nothing is added once the task has been cancelled.
                synchronized (TestView_SpeakerAdvanced.this) {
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

            // Stop and release run once the loop ends, whether by completion or cancellation.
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
     * Tracks the wired headset while registered, which lasts until the first tone starts. State 0
     * (unplugged) re-enables next, restores the normal countdown and, in one-click mode, clicks
     * next after one second. State 1 (plugged) disables next and, in one-click mode with no timer
     * yet, starts the timer in headset mode with 10 seconds. Any other state is only logged.
     */
    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            Log.d("SPKTest", "headsetReceiver");

            if (intent.hasExtra("state")) {
                Log.d("SPKTest", "headsetReceiver state:" + Integer.toString(intent.getIntExtra("state", -1)));
            }

            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int headsetState = intent.getIntExtra("state", -1);

                switch (headsetState) {
                    case 0:
                        Log.d("SPKTest", "Headset is unplugged");
                        warnMsgText.setVisibility(View.GONE);
                        nextBtn.setAlpha(1f);
                        nextBtn.setEnabled(true);
                        // The countdown restarts from full, and clearing isWaitUnplug also
                        // switches a headset-mode timer back to 100 ms ticks.
                        stepRemainTime = __STEP_TIME;
                        isWaitUnplug = false;
                        if(isOneClickTest) {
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
                        if(isOneClickTest && timeThread== null) {
                            stepRemainTime = 10;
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
}
