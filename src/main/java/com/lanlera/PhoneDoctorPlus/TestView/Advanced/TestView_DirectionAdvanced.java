/*
 * Runs an accelerometer stability test: the user holds the phone still, and the screen returns a
 * pass or fail score to the calling activity. onCreate binds the views and loads the thresholds,
 * and the overlays are built once the root layout has been measured. Pressing OK on the notice
 * registers the sensor listener and starts a thread that posts one tick per second to the handler,
 * which counts down and calls nextStep when the count runs out. The listener and the handler share
 * stepRemainTime, step, isStable and isPass. Once z holds steady long enough, the countdown
 * restarts at six, samples are collected, and at the end the data is uploaded and the verdict
 * shown.
 */
package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestView_DirectionAdvanced extends Activity {
    /**
     * Largest change in z between two consecutive readings that still counts as holding still. It
     * is set by getExamConfig; its fallback of Float.MIN_VALUE counts only identical consecutive
     * readings.
     */
    public static float __SAFE_RANGE;
    /**
     * Number of consecutive still readings needed before the test latches as stable.
     */
    private static int __STABLE_PASS_TIMES;
    /**
     * Seconds in a normal countdown. From 10, the ticks show 9 down to 0, and the eleventh tick
     * ends the step.
     */
    private static final int __STEP_TIME = 10;
    /**
     * Countdown restart value once stable. Ticks go 5 (the progress animation starts) down to 0,
     * and the seventh tick ends the test.
     */
    private static final int __STABLE_TIME = 6;
    /**
     * Sent back as ITEM_ID in the result Intent and used as the key for the exam config lookup.
     */
    private static final int __ITEM_ID = 507;
    /**
     * The timer loop runs while step is below this value, and nextStep treats step 1 as the end of
     * the test.
     */
    private static final int __ITEM_NUM = 1;
    private static final int WC = LayoutParams.WRAP_CONTENT;

    private DisplayMetrics metrics = new DisplayMetrics();
    private Layer backgroundLayer,
            noticeLayer;
    private RelativeLayout totalLayout;
    private ProgressBar progressBar;
    private ImageButton backBtn,
            timeBtn;
    private int screenHeight,
            screenWidth, step = 0;
    private boolean isPaused = false,
            isPass = false,
            isRegistered = false;
    private SensorManager manager;
    private Button finishBtn;
    private SensorEventListener listener;
    private TextView valueTv;
    TextView analysisTv;
    /**
     * Seconds left in the current countdown. The handler decrements it, and the sensor listener
     * resets it to __STABLE_TIME.
     */
    private int stepRemainTime = __STEP_TIME;
    /**
     * Previous z reading. Its start value of 0 means the first event is compared against zero,
     * which normally resets stableCount.
     */
    private float lastZ = 0;
    /**
     * Latched true once stableCount reaches the pass count and never cleared, so counting and
     * resetting stop after that.
     */
    private boolean isStable = false;
    private int stableCount = 0;

    /**
     * Stays true until the first accelerometer event arrives; showResult uses it to choose between
     * the no-data and not-stable messages.
     */
    private boolean isNoData = true;
    private int progress = 0;
    /**
     * Null until saveData stores the first sample, which only happens after stability. recordData
     * uploads nothing while it is null.
     */
    private JSONArray dataArray;
    private boolean isOneClickTest = false;

    /**
     * Created only once, on the first OK press; the null check there prevents a second timer loop.
     */
    private Thread timerThread = null;
    /**
     * Receives one empty message per second from myRunnable and runs the countdown on the thread
     * that created it, where views may be touched.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            int resID = 0;

            // While paused, ticks still arrive but are ignored, so the countdown freezes.
            if(!isPaused){
                stepRemainTime--;

                if(stepRemainTime >= 0){
                    // The drawable name is built from the remaining seconds, so a count of 7
                    // selects the countdown image ending in _7.
                    resID = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_" + Integer.toString(stepRemainTime), null, null);
                    timeBtn.setImageResource(resID);

                    // Only the tick that reaches 5 after stability has reset the count starts the
                    // animation. Its 5 seconds match the remaining ticks from 5 down to 0.
                    if(isStable && stepRemainTime == 5){
                        ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, 0, 1000);
                        anim.setDuration(5 * 1000);
                        progressBar.startAnimation(anim);
                    }
                }else{
                    // The count going below zero ends the step. With one item, step becomes 1,
                    // nextStep finishes the test, and the timer loop exits.
                    stepRemainTime = __STEP_TIME;
                    step++;

                    nextStep();
                }
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Drives a progress bar by setting its progress each frame rather than transforming the view.
     */
    public class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float from;
        private float to;

        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Linear interpolation. For example, from 0 to 1000 at interpolatedTime 0.5 gives
            // progress 500.
            float value = from + (to - from) * interpolatedTime;

            // Every frame past 10 reapplies the sensor progress drawable before the progress is
            // set.
            if(value > 10){
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_sensor));
            }

            progressBar.setProgress((int) value);
        }
    }

    /**
     * Posts a tick every second until step reaches __ITEM_NUM or more. The handler, onBackPressed,
     * onDestroy and failPressed all raise step. An interrupt only cuts the sleep short; the loop
     * condition decides the exit.
     */
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            while (step < __ITEM_NUM) {
                handler.sendEmptyMessage(0);

                try {
                    Thread.sleep(1000);

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Binds the root layout and hides the layout's time and back buttons. The handler keeps
     * setting countdown images on the hidden time button.
     */
    private void findView() {
        totalLayout = findViewById(R.id.totalLayout);
        backBtn = findViewById(R.id.backBtn);
        timeBtn = findViewById(R.id.timeBtn);

        timeBtn.setVisibility(View.GONE);
        backBtn.setVisibility(View.GONE);
    }

    /**
     * Starts from the display size, then replaces it with the root layout's measured size once
     * layout has happened, so every Layer is sized from real dimensions.
     */
    private void getResolution() {
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                // Removing the listener first keeps later layout passes from adding the overlays
                // again.
                totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                screenWidth = totalLayout.getMeasuredWidth();
                screenHeight = totalLayout.getMeasuredHeight();

                // Order matters: layoutInfo creates backgroundLayer, analysisTv, progressBar and
                // finishBtn, which later steps use. The notice is added above it, and the back
                // controls and logo go on top.
                layoutInfo();
                layoutNotice();
                layoutBack();
                layoutLogo();

                // The test area stays hidden until OK on the notice shows it.
                backgroundLayer.setVisibility(View.GONE);
            }
        });
    }

    private void layoutBack(){
        if(backBtn != null){
            backBtn.setVisibility(View.GONE);
        }

        // This Layer is used only to produce layout parameters; the arrow and text are added
        // straight to totalLayout.
        Layer backLayer = new Layer(this, screenWidth, screenHeight);
        ImageView backImageView = new ImageView(this);
        backImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backImageView.setImageBitmap(Util.readBitMap(this, R.drawable.arrow));

        TextView backTextView = new TextView(this);
        backTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        backTextView.setGravity(Gravity.CENTER_VERTICAL);
        backTextView.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
        backTextView.setOnClickListener(backPressed);
        backImageView.setOnClickListener(backPressed);

        RelativeLayout.LayoutParams backLayoutParam = backLayer.generateNewLayout(50,50,50,45,true);
        totalLayout.addView(backImageView, backLayoutParam);

        backLayoutParam = backLayer.generateNewLayout(100,40,WC,WC,true);
        totalLayout.addView(backTextView, backLayoutParam);
    }

    private View.OnClickListener backPressed = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    /**
     * Forces the end of the test by jumping step to the last item and finishing immediately. The
     * interrupt wakes the timer thread so it sees the new step.
     */
    private View.OnClickListener failPressed = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            step = __ITEM_NUM;
            nextStep();

            if(timerThread != null){
                timerThread.interrupt();
            }
        }
    };

    /**
     * Toggles the countdown freeze. On resume, the next tick redraws the countdown image.
     */
    private View.OnClickListener timePressed = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            isPaused = !isPaused;

            if(isPaused){
                timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
            }
        }
    };

    /**
     * Builds the test screen: the sensor description block, divider lines, axis labels with live
     * values, the status text, the progress bar and the hidden finish button.
     */
    private void layoutInfo() {
        LinearLayout.LayoutParams param;

        //  背景畫面
        RelativeLayout.LayoutParams backgroundParam;
        backgroundLayer = new Layer(this, screenWidth, screenHeight);
        backgroundParam = backgroundLayer.generateNewLayout(0, 0, -1, -1, true);
        totalLayout.addView(backgroundLayer, backgroundParam);

        //  sensor資訊
        LinearLayout sensorInfoLayout = new LinearLayout(this);
        sensorInfoLayout.setOrientation(LinearLayout.VERTICAL);
        // This id lets lineView2 be positioned below the sensor info block.
        sensorInfoLayout.setId(123);
        backgroundLayer.addLayer(sensorInfoLayout, 100, 800, 880, WC);

        //  底線
        View lineView = new View(this);
        lineView.setBackgroundColor(Color.DKGRAY);
        backgroundLayer.addLayer(lineView, 80, 780, 920, 2);

        View lineView2 = new View(this);
        lineView2.setBackgroundColor(Color.DKGRAY);
        backgroundParam = backgroundLayer.generateNewLayout(80, 0, 920, 2, true);
        backgroundParam.addRule(RelativeLayout.BELOW, 123);
        backgroundParam.topMargin = backgroundLayer.calH(50);
        backgroundLayer.addView(lineView2, backgroundParam);

        //  標題
        String xyz = getString(R.string.LOCALIZE_SENSOR_X_AXIS) + "\n"
                + getString(R.string.LOCALIZE_SENSOR_Y_AXIS) + "\n"
                + getString(R.string.LOCALIZE_SENSOR_Z_AXIS);

        // Right-aligned axis labels sit beside left-aligned values starting at 540, so each of the
        // three rows reads as label then number.
        TextView title = customizeTextView(xyz, 18, Color.TRANSPARENT, Gravity.RIGHT, Color.rgb(94, 94, 94));

        // setFallbackLineSpacing only exists from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title.setFallbackLineSpacing(false);
        }

        backgroundLayer.addLayer(title, 20, 500, 520, WC);

        //  XYZ軸數值
        valueTv = customizeTextView("", 18, Color.TRANSPARENT, Gravity.LEFT, Color.rgb(94, 94, 94));
        backgroundLayer.addLayer(valueTv, 540, 500, 520, WC);

        //  分析內容
        String item = getString(R.string.LOCALIZE_CHECKUP_DIRECTION_TITLE);
        String analyzing = getString(R.string.LOCALIZE_SENSOR_ANALYSISING);

        analyzing = String.format(analyzing, item);
        analysisTv = customizeTextView(analyzing, 22, Color.TRANSPARENT, Gravity.CENTER, Color.rgb(94, 94, 94));
        backgroundLayer.addLayer(analysisTv, 0, 200, -1, WC);

        //  進度條
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_sensor));
        // A maximum of 1000 matches the 0 to 1000 range of the progress animation.
        progressBar.setMax(1000);
        progressBar.setProgress(0);
        backgroundLayer.addLayer(progressBar, 50, 350, 980, 20);

        //  sensor
        String resolution,
                name,
                range,
                minimumDelay,
                maximumDelay;

        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        // This sensor is only queried for its description here. When it is missing, every row
        // falls back to the not-available text.
        Sensor sensor = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (sensor == null) {
            name = String.format(getString(R.string.LOCALIZE_SENSOR_NAME), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
            resolution = String.format(getString(R.string.LOCALIZE_SENSOR_RESOLUTION), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
            range = String.format(getString(R.string.LOCALIZE_SENSOR_RANGE), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
            minimumDelay = String.format(getString(R.string.LOCALIZE_SENSOR_MINIMUM_DELAY), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
            maximumDelay = String.format(getString(R.string.LOCALIZE_SENSOR_MAXIMUM_DELAY), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
        } else {
            // A null or empty sensor name is shown as not available.
            if (sensor.getName() != null && !sensor.getName().isEmpty()) {
                name = String.format(getString(R.string.LOCALIZE_SENSOR_NAME), sensor.getName());
            } else {
                name = String.format(getString(R.string.LOCALIZE_SENSOR_NAME), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
            }

            resolution = String.format(getString(R.string.LOCALIZE_SENSOR_RESOLUTION), String.valueOf(sensor.getResolution()));
            range = String.format(getString(R.string.LOCALIZE_SENSOR_RANGE), String.valueOf(sensor.getMaximumRange()));
            minimumDelay = String.format(getString(R.string.LOCALIZE_SENSOR_MINIMUM_DELAY), String.valueOf(sensor.getMinDelay()));
            maximumDelay = String.format(getString(R.string.LOCALIZE_SENSOR_MAXIMUM_DELAY), String.valueOf(sensor.getMaxDelay()));
        }

        TextView textView = customizeTextView(name, 16, Color.TRANSPARENT, Gravity.LEFT, Color.rgb(74, 74, 74));
        // One params object is shared by all five rows, giving each the same scaled top margin of
        // 30.
        param = new LinearLayout.LayoutParams(WC, WC);
        param.topMargin = backgroundLayer.calH(30);
        sensorInfoLayout.addView(textView, param);

        textView = customizeTextView(resolution, 16, Color.TRANSPARENT, Gravity.LEFT, Color.rgb(74, 74, 74));
        sensorInfoLayout.addView(textView, param);

        textView = customizeTextView(range, 16, Color.TRANSPARENT, Gravity.LEFT, Color.rgb(74, 74, 74));
        sensorInfoLayout.addView(textView, param);

        textView = customizeTextView(minimumDelay, 16, Color.TRANSPARENT, Gravity.LEFT, Color.rgb(74, 74, 74));
        sensorInfoLayout.addView(textView, param);

        textView = customizeTextView(maximumDelay, 16, Color.TRANSPARENT, Gravity.LEFT, Color.rgb(74, 74, 74));
        sensorInfoLayout.addView(textView, param);

        finishBtn = new Button(this);
        finishBtn.setBackgroundResource(R.drawable.button);
        finishBtn.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FINISH);
        finishBtn.setTextColor(getResources().getColorStateList(R.color.button_text_color));
        finishBtn.setOnClickListener(backPressed);
        finishBtn.setTransformationMethod(null);
        backgroundLayer.addLayer(finishBtn, 325, 1750, 430, 120);
        finishBtn.setVisibility(View.GONE);

        // This replaces the backPressed listener set above, so finishing reports a score of 100
        // when isPass is true and 0 otherwise.
        finishBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.putExtra("ITEM_ID", __ITEM_ID);

                if (isPass) {
                    intent.putExtra("SCORE", 100);
                } else {
                    intent.putExtra("SCORE", 0);
                }

                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Builds a full-screen gray overlay with the instructions and an OK button. It is added after
     * the test area, so it sits above it.
     */
    private void layoutNotice() {
        String notice;

        //  背景畫面
        RelativeLayout.LayoutParams noticeParam;
        noticeLayer = new Layer(this, screenWidth, screenHeight);
        noticeParam = noticeLayer.generateNewLayout(0, 0, -1, -1, true);
        totalLayout.addView(noticeLayer, noticeParam);
        noticeLayer.setBackgroundColor(Color.GRAY);

        //  說明置中區塊
        RelativeLayout rl = new Layer(this, screenWidth, screenHeight);
        rl.setBackgroundResource(R.drawable.gps_info_block);
        noticeLayer.addLayer(rl, 150, 760, 780, 400);

        //  說明內容
        notice = getString(R.string.LOCALIZE_SENSOR_NOTICE);

        TextView noticeTextView = customizeTextView(notice, 18, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
        noticeLayer.addLayer(noticeTextView, 200, 800, 680, WC);

        //  確定按鈕
        Button okBtn = new Button(this);
        okBtn.setBackgroundResource(R.drawable.button);
        okBtn.setText(R.string.LOCALIZE_SENSOR_NOTICE_OK);
        okBtn.setTextColor(getResources().getColorStateList(R.color.button_text_color));
        okBtn.setOnClickListener(backPressed);
        okBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        okBtn.setTransformationMethod(null);
        noticeLayer.addLayer(okBtn, 350, 980, 380, 120);

        // This replaces the backPressed listener set above. OK reveals the test, starts listening
        // and starts the timer once.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noticeLayer.setVisibility(View.GONE);
                backgroundLayer.setVisibility(View.VISIBLE);

                registerSensor();

                if (timerThread == null) {
                    timerThread = new Thread(myRunnable);
                    timerThread.start();
                }
            }
        });
    }

    /**
     * Adds a translucent logo near the top corner; the Layer only supplies the layout parameters.
     */
    private void layoutLogo() {
        ImageView logoView = new ImageView(this);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logoView.setImageBitmap(Util.readBitMap(this, R.drawable.test_imt_logo));
        logoView.setAlpha(0.4f);
        Layer logoLayer = new Layer(this, screenWidth, screenHeight);
        RelativeLayout.LayoutParams logoLayoutParam = logoLayer.generateNewLayout(930, 50, 100, 100, true);
        totalLayout.addView(logoView, logoLayoutParam);
    }

    /**
     * Step 0 clears the pass flag. Step 1 uploads, stops the sensor and shows the verdict. Larger
     * values, set by back or destroy, do nothing here.
     */
    private void nextStep() {
        switch (step) {
            case 0: {
                isPass = false;
                break;
            }

            case 1: { //  結束
                recordData();
                unregister();
                showResult();
                break;
            }
        }

    }

    /**
     * Uploads only when samples were saved, that is, only after stability was reached. RESULT is 1
     * for pass and 0 for fail.
     */
    private void recordData() {
        if (dataArray != null) {
            JSONObject data = new JSONObject();

            try {
                data.accumulate("DEVICE_NAME", Build.DEVICE);
                data.accumulate("MODEL_NAME", Build.MODEL);
                data.accumulate("EXAM", "accelerator");
                data.accumulate("RESULT", isPass ? 1 : 0);
                data.accumulate("DATA", dataArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The POST runs on its own thread so the network call stays off the thread that runs
            // the UI.
            if (data.toString() != null && !data.toString().isEmpty()) {
                final RESTHelper restHelper = new RESTHelper(this);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        restHelper.__sendPost(RESTHelper.serviceUrl("https://api.vendor.example/api/pdp_device/log/upload"), data.toString(), false);
                    }
                }).start();
            }
        }
    }

    /**
     * Listens to the default accelerometer at the UI rate, counting still readings, saving samples
     * and showing the live x, y and z values.
     */
    private void registerSensor() {
        manager = (SensorManager) getSystemService(SENSOR_SERVICE);

        listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    isNoData = false;

                    // Only z is compared. For example, with a range of 0.05 and lastZ 9.80, a
                    // reading of 9.83 differs by 0.03 and counts; 9.90 differs by 0.10 and resets
                    // the count to 0.
                    if(Math.abs(event.values[2] - lastZ) < __SAFE_RANGE && !isStable){
                        //  判定是否為靜止
                        stableCount++;
                    }else if(!isStable) {
                        stableCount = 0;
                    }

                    // Once the count reaches the pass number, the test latches as stable and
                    // passed, and the countdown restarts at six.
                    if (!isStable && stableCount >= __STABLE_PASS_TIMES){
                        isStable = true;
                        stepRemainTime = __STABLE_TIME;
                        isPass = true;
                    }

                    Log.d("TAG", "stableCountonSensorChanged: " + __STABLE_PASS_TIMES);
                    Log.d("TAG", "stableCountonSensorChanged: " + stableCount);
                    Log.d("TAG", "stableCountonSensorChanged: " + isPass);

                    // Updated on every event, so each comparison is with the reading just before
                    // it.
                    lastZ = event.values[2];

                    // Sampling starts with the event that latched stability and continues until
                    // the listener is unregistered.
                    if (isStable) {
                        saveData(event);
                    }

                    if (valueTv != null) {
                        // Up to three decimals with trailing zeros dropped, so 9.8066 shows as
                        // 9.807 and 0.5 as 0.5.
                        DecimalFormat mdf = new DecimalFormat("#.###");

                        StringBuilder str = new StringBuilder();
                        str.append(mdf.format(event.values[0]));
                        str.append("\n");
                        str.append(mdf.format(event.values[1]));
                        str.append("\n");
                        str.append(mdf.format(event.values[2]));

                        valueTv.setText(str.toString());
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        manager.registerListener(listener, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Appends one x, y, z and timestamp record, creating the array on first use. Events with fewer
     * than three values are skipped.
     */
    private void saveData(SensorEvent event) {
        if (dataArray == null) {
            dataArray = new JSONArray();
        }

        try {
            float[] hold = event.values.clone();

            if (hold.length >= 3) {     //  xyz
                JSONObject tmp = new JSONObject();
                tmp.accumulate("X", hold[0]);
                tmp.accumulate("Y", hold[1]);
                tmp.accumulate("Z", hold[2]);
                tmp.accumulate("TIME", System.currentTimeMillis());

                dataArray.put(tmp);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the finish button and the result title. A pass shows the success text; a failure shows
     * the failed text with a reason below it, either no data or not stable.
     */
    private void showResult(){
        String result,
                title;

        finishBtn.setVisibility(View.VISIBLE);

        title = String.format(getString(R.string.LOCALIZE_SENSOR_ANALYSIS_RESULT), getString(R.string.LOCALIZE_CHECKUP_DIRECTION_TITLE));
        analysisTv.setText(title);

        //  結論
        if (isPass){
            result = getString(R.string.LOCALIZE_SENSOR_SUCCESS);

            TextView ent = customizeTextView(result, 18, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
            backgroundLayer.addLayer(ent, 0, 1650, -1, WC);
        }else{
            result = getString(R.string.LOCALIZE_SENSOR_FAILED);

            TextView ent = customizeTextView(result, 18, Color.TRANSPARENT, Gravity.CENTER, Color.GRAY);
            backgroundLayer.addLayer(ent, 0, 1500, -1, WC);

            title = getString(R.string.LOCALIZE_SENSOR_NOT_STABLE);

            if (isNoData) {
                title = getString(R.string.LOCALIZE_SENSOR_NO_DATA);
            }

            TextView title2 = customizeTextView(title, 18, Color.TRANSPARENT, Gravity.CENTER, Color.GRAY);
            backgroundLayer.addLayer(title2, 0, 1600, -1, WC);
        }
    }

    /**
     * manager stays null until OK was pressed, so this is a no-op if the sensor was never
     * registered.
     */
    private void unregister() {
        if (manager != null) {
            try {
                manager.unregisterListener(listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The size argument is applied in dip units even though it is named sp.
     */
    protected TextView customizeTextView(String content, float sp, int backgroundColor, int gravity, int Color) {
        TextView tv = new TextView(this);
        tv.setText(content);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
        tv.setBackgroundColor(backgroundColor);
        tv.setGravity(gravity);
        tv.setTextColor(Color);
        return tv;
    }

    /**
     * Reads the stability range and pass count for this item. On any failure, the fallbacks make
     * passing practically unreachable: only identical consecutive z values count, and the count
     * must reach Integer.MAX_VALUE.
     */
    private void getExamConfig(){
        try {
            JSONObject result = Util.getExamConfig(__ITEM_ID);

            JsonHelper helper = new JsonHelper();

            __SAFE_RANGE = Float.parseFloat(helper.getField(result.toString(), "SAFE_RANGE"));
            __STABLE_PASS_TIMES = helper.getIntField(result.toString(), "PASS_TIMES");
        }catch (Exception e){
            __SAFE_RANGE = Float.MIN_VALUE;
            __STABLE_PASS_TIMES = Integer.MAX_VALUE;
        }
    }

    /**
     * Leaving early always reports a score of 0. Setting step past the end stops the timer loop
     * and makes nextStep do nothing, so no upload happens.
     */
    @Override
    public void onBackPressed() {
        isRegistered = false;
        step = __ITEM_NUM + 1;

        if(timerThread != null){
            timerThread.interrupt();
        }

        Intent intent =new Intent();
        intent.putExtra("ITEM_ID", __ITEM_ID);
        intent.putExtra("SCORE", 0);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.testview_action);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        findView();
        // getResolution only schedules the overlay build, so the thresholds loaded next are in
        // place before the user can start the test.
        getResolution();
        getExamConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pushing step past the end stops the timer loop; the sensor listener is released here
        // because onBackPressed does not release it.
        step = __ITEM_NUM + 1;
        unregister();

        if(timerThread != null){
            try {
                timerThread.interrupt();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
