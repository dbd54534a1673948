/*
 * Runs a gyroscope check as a full-screen activity whose result goes back to the caller as an
 * intent carrying ITEM_ID and SCORE. Its layout is built only after the first layout pass, and a
 * notice panel covers the measurement panel until its start button is pressed. Pressing start
 * registers one listener for the accelerometer and the gyroscope and starts a thread that posts a
 * tick each second. Each tick counts stepRemainTime down through the handler, and the tick after
 * it passes zero advances step and calls nextStep, which uploads the samples, unregisters the
 * listener and shows the result. The accelerometer decides when the device is still, and only from
 * then on are gyroscope samples saved into dataArray.
 */
package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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

@SuppressLint("Registered") public class TestView_GyroAdvanced extends Activity {

    /**
     * Sent as ITEM_ID in every result intent and passed to Util.getExamConfig to look up this
     * check's thresholds.
     */
    private static final int __ITEM_ID = 508;
    /**
     * Number of steps: the timer loop runs while step is below it, so with 1 the loop ends once
     * step reaches 1, or 2 after back or destroy.
     */
    private static final int __ITEM_NUM = 1;
    /**
     * Seconds the countdown is reset to when the device becomes stable. The progress animation
     * covers __STABLE_TIME - 1 seconds, here 5.
     */
    private static final int __STABLE_TIME = 6;
    /**
     * Starting countdown: the ticks take it from 10 down to 0, and the 11th tick takes it to -1,
     * which resets it and ends the step.
     */
    private static final int __STEP_TIME = 10;
    /**
     * Largest change in accelerometer Z between two consecutive events that still counts as
     * holding still. It is loaded by getExamConfig and, being static, is shared by all instances.
     */
    public static float __SAFE_RANGE;
    /**
     * Number of consecutive still accelerometer events needed before the device counts as stable.
     */
    private static int __STABLE_PASS_TIMES;
    private RelativeLayout totalLayout;
    private ImageButton backBtn, timeBtn;
    private ProgressBar progressBar;
    private TextView valueTv;
    TextView analysisTv;
    private Layer backgroundLayer, noticeLayer;
    private Button finishBtn;
    private SensorEventListener listener;
    private SensorManager manager;
    private DisplayMetrics metrics = new DisplayMetrics();
    /**
     * step is 0 while measuring and 1 when the result is shown. onBackPressed and onDestroy set it
     * to 2 so that the timer loop exits.
     */
    private int screenWidth, screenHeight, step = 0;
    private boolean isPaused = false, isPass = false, isRegistered = false;
    private int stepRemainTime = __STEP_TIME;
    /**
     * Z value of the previous accelerometer event. It starts at 0, so the first event is compared
     * against 0.
     */
    private float lastZ = 0.0f;
    /**
     * Once set, isStable stays true; stableCount only counts while it is false. isNoData is
     * cleared by the first gyroscope event.
     */
    private boolean isStable = false;
    private int stableCount = 0;
    private boolean isNoData = true;
    private int progress = 0;
    private boolean is_oneClickTest = false;
    /**
     * Created at most once, when the start button is first pressed; the null check there prevents
     * a second ticking thread.
     */
    private Thread timerThread = null;
    /**
     * Created lazily by saveData. While it is null no sample has been saved, and recordData then
     * uploads nothing.
     */
    private JSONArray dataArray;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may change views. A tick is ignored while isPaused is true.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isPaused == false){
                --stepRemainTime;
                if (stepRemainTime >= 0){
                    // Looks up the countdown image for the remaining second by name, e.g.
                    // stepRemainTime 7 looks for checkup_countdown_7.
                    int resID = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_" + Integer.toString(stepRemainTime), null, null);
                    timeBtn.setImageResource(resID);
                    // The sensor listener sets stepRemainTime to __STABLE_TIME when stability
                    // begins, so the first tick after that lands on __STABLE_TIME - 1. That tick
                    // starts the bar filling from 0 to 1000 over the remaining 5 seconds.
                    if (isStable == true && stepRemainTime == (__STABLE_TIME - 1)){
                        Animation smoothprogress = new ProgressBarAnimation(progressBar, 0, 1000);
                        smoothprogress.setDuration((__STABLE_TIME - 1) * 1000);
                        progressBar.startAnimation(smoothprogress);
                    }
                }else{
                    // Resets the countdown before advancing, so that going from step 0 to 1 makes
                    // nextStep end the measurement.
                    stepRemainTime = __STEP_TIME;
                    ++step;
                    nextStep();
                }
            };
            super.handleMessage(msg);
        }
    };

    /**
     * Runs on timerThread and posts a tick each second, because views may only be changed from the
     * handler's thread. An interrupt only cuts the sleep short, and the loop exits only once step
     * has reached __ITEM_NUM.
     */
    private Runnable myRunnable = new Runnable(){
        public void run(){
            while (step < __ITEM_NUM){
                handler.sendEmptyMessage(0);
                try {
                    Thread.sleep(1000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Moves the progress bar linearly from 'from' to 'to' as the animation runs, e.g. from 0 to
     * 1000 gives 500 at interpolatedTime 0.5.
     */
    public class ProgressBarAnimation extends Animation{
        private ProgressBar progressBar;
        private float from;
        private float to;

        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation trans) {
            super.applyTransformation(interpolatedTime, trans);
            float value = from + (to - from) * interpolatedTime;
            // Once the value passes 10, the progress drawable is set again on each later frame
            // before the progress is applied.
            if (value > 10){
                progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_sensor));
            }
            progressBar.setProgress((int) value);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        is_oneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);
        // The window feature must be requested before setContentView, which is why this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.testview_action);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // findView needs the content view. getResolution then waits for totalLayout to be measured
        // before building the panels. getExamConfig loads the thresholds before the start button
        // can register the sensors.
        findView();
        getResolution();
        getExamConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting step to 2 ends the timer loop, and the interrupt wakes it from its sleep so that
        // it sees the change.
        step = 2;
        unregister();
        if (timerThread != null) {
            try {
                timerThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void findView() {
        totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
        backBtn = (ImageButton) findViewById(R.id.backBtn);
        timeBtn = (ImageButton) findViewById(R.id.timeBtn);
        // The countdown images are still set on timeBtn each tick, but it stays hidden.
        timeBtn.setVisibility(View.GONE);
    }

    /**
     * Reads SAFE_RANGE and PASS_TIMES from this check's configuration. If any part fails, the
     * fallbacks are Float.MIN_VALUE, which only an exactly unchanged Z stays below, and
     * Integer.MAX_VALUE consecutive events, so the device then never becomes stable.
     */
    private void getExamConfig(){
        try {
            JSONObject examConfig = Util.getExamConfig(__ITEM_ID);
            JsonHelper jsonHelper = new JsonHelper();
            __SAFE_RANGE = Float.parseFloat(jsonHelper.getField(examConfig.toString(), "SAFE_RANGE"));
            __STABLE_PASS_TIMES = jsonHelper.getIntField(examConfig.toString(), "PASS_TIMES");
        } catch (Exception e){
            __SAFE_RANGE = Float.MIN_VALUE;
            __STABLE_PASS_TIMES = Integer.MAX_VALUE;
        }
    }

    /**
     * Takes the display size first, then replaces it with totalLayout's measured size after the
     * first layout pass. The listener removes itself, so the panels are built only once. The
     * notice panel is added after the measurement panel so that it is drawn on top, and the
     * measurement panel starts hidden.
     */
    private void getResolution() {
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        ViewTreeObserver vto = totalLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                ViewTreeObserver obs = totalLayout.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);

                screenWidth = totalLayout.getMeasuredWidth();
                screenHeight = totalLayout.getMeasuredHeight();

                layoutInfo();
                layoutNotice();
                layoutBack();
                layoutLogo();
                backgroundLayer.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Hides the back button from the layout and adds an arrow image and a label in its place, both
     * of which call onBackPressed.
     */
    private void layoutBack() {
        if (backBtn != null) {
            backBtn.setVisibility(View.GONE);
        }

        Layer layer = new Layer(this, screenWidth, screenHeight);

        ImageView imageViewBack = new ImageView(this);
        imageViewBack.setScaleType(ScaleType.FIT_CENTER);
        imageViewBack.setImageBitmap(Util.readBitMap(this, R.drawable.arrow));

        TextView textView = new TextView(this);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
        textView.setOnClickListener(backPressed);

        imageViewBack.setOnClickListener(backPressed);

        RelativeLayout.LayoutParams imageViewBackParams = layer.generateNewLayout(50, 50, 50, 45, true);
        totalLayout.addView(imageViewBack, imageViewBackParams);

        RelativeLayout.LayoutParams textViewParams = layer.generateNewLayout(100, 40, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        totalLayout.addView(textView, textViewParams);
    }

    /**
     * Builds the measurement panel: sensor details, axis labels with their live values, a status
     * line, the progress bar and a hidden finish button. The id 123 given to lightLayer is what
     * line2's BELOW rule refers to.
     */
    private void layoutInfo() {
        RelativeLayout.LayoutParams backgroundLayerParams;
        backgroundLayer = new Layer(this, screenWidth, screenHeight);
        backgroundLayerParams = backgroundLayer.generateNewLayout(0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        totalLayout.addView(backgroundLayer, backgroundLayerParams); {
            LinearLayout lightLayer;
            lightLayer = new LinearLayout(this);
            lightLayer.setOrientation(LinearLayout.VERTICAL);
            lightLayer.setId(123);
            backgroundLayer.addLayer(lightLayer, 100, 800, 880, LayoutParams.WRAP_CONTENT);

            View line = new View(this);
            line.setBackgroundColor(Color.DKGRAY);
            backgroundLayer.addLayer(line,80, 780, 920, 2);

            View line2 = new View(this);
            line2.setBackgroundColor(Color.DKGRAY);
            RelativeLayout.LayoutParams subLayerLayoutParams1 = backgroundLayer.generateNewLayout(80, 0, 920, 2, true);
            subLayerLayoutParams1.addRule(RelativeLayout.BELOW, 123);
            subLayerLayoutParams1.topMargin = backgroundLayer.calH(50);
            backgroundLayer.addView(line2, subLayerLayoutParams1);

            TextView xyz = customizeTextView(getString(R.string.LOCALIZE_SENSOR_X_AXIS) + '\n' + getString(R.string.LOCALIZE_SENSOR_Y_AXIS) + '\n' + getString(R.string.LOCALIZE_SENSOR_Z_AXIS) , 18, 0, Gravity.RIGHT, Color.rgb(94, 94, 94));
            // setFallbackLineSpacing exists only from API 28 (P), hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                xyz.setFallbackLineSpacing(false);
            }
            backgroundLayer.addLayer(xyz, 20, 500, 520, LayoutParams.WRAP_CONTENT);

            // Starts empty; the gyroscope listener fills it with three lines that line up with the
            // X, Y and Z labels.
            valueTv = customizeTextView("" , 18, 0, Gravity.LEFT, Color.rgb(94, 94, 94));
            backgroundLayer.addLayer(valueTv, 540, 500, 520, LayoutParams.WRAP_CONTENT);

            analysisTv = customizeTextView(String.format(getString(R.string.LOCALIZE_SENSOR_ANALYSISING), getString(R.string.LOCALIZE_CHECKUP_GYROSCOPE_TITLE)), 22, 0, Gravity.CENTER, Color.rgb(94, 94, 94));
            backgroundLayer.addLayer(analysisTv, 0, 200, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_sensor));
            progressBar.setMax(1000);
            progressBar.setProgress(0);
            backgroundLayer.addLayer(progressBar, 50, 350, 980, 20);

            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            // The details listed below are those of the default accelerometer.
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            String name, resolution, range, minDelay, maxDelay;
            // With no sensor every detail reads not available; with a sensor, only an empty or
            // null name does.
            if (sensor == null){
                name = String.format(getString(R.string.LOCALIZE_SENSOR_NAME), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
                resolution = String.format(getString(R.string.LOCALIZE_SENSOR_RESOLUTION), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
                range = String.format(getString(R.string.LOCALIZE_SENSOR_RANGE), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
                minDelay = String.format(getString(R.string.LOCALIZE_SENSOR_MINIMUM_DELAY), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
                maxDelay = String.format(getString(R.string.LOCALIZE_SENSOR_MAXIMUM_DELAY), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
            }else{
                if (sensor.getName() != null && !sensor.getName().isEmpty()){
                    name = String.format(getString(R.string.LOCALIZE_SENSOR_NAME), sensor.getName());
                }else{
                    name = String.format(getString(R.string.LOCALIZE_SENSOR_NAME), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
                }
                resolution = String.format(getString(R.string.LOCALIZE_SENSOR_RESOLUTION), String.valueOf(sensor.getResolution()));
                range = String.format(getString(R.string.LOCALIZE_SENSOR_RANGE), String.valueOf(sensor.getMaximumRange()));
                minDelay = String.format(getString(R.string.LOCALIZE_SENSOR_MINIMUM_DELAY), String.valueOf(sensor.getMinDelay()));
                maxDelay = String.format(getString(R.string.LOCALIZE_SENSOR_MAXIMUM_DELAY), String.valueOf(sensor.getMaxDelay()));
            }
            TextView tvName = customizeTextView(name, 16, 0, Gravity.LEFT, Color.rgb(74, 74, 74));
            TextView tvResolution = customizeTextView(resolution, 16, 0, Gravity.LEFT, Color.rgb(74, 74, 74));
            TextView tvRange = customizeTextView(range, 16, 0, Gravity.LEFT, Color.rgb(74, 74, 74));
            TextView tvMinDelay = customizeTextView(minDelay, 16, 0, Gravity.LEFT, Color.rgb(74, 74, 74));
            TextView tvMaxDelay = customizeTextView(maxDelay, 16, 0, Gravity.LEFT, Color.rgb(74, 74, 74));
            // One LayoutParams object serves all five rows, so each row gets the same top margin.
            LinearLayout.LayoutParams subLayerLayoutParams2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            subLayerLayoutParams2.topMargin = (int) backgroundLayer.calH(30);
            lightLayer.addView(tvName, subLayerLayoutParams2);
            lightLayer.addView(tvResolution, subLayerLayoutParams2);
            lightLayer.addView(tvRange, subLayerLayoutParams2);
            lightLayer.addView(tvMinDelay, subLayerLayoutParams2);
            lightLayer.addView(tvMaxDelay, subLayerLayoutParams2);

            // A view keeps only one click listener, so the listener set further down replaces
            // backPressed. It returns SCORE 100 if isPass is set and 0 otherwise.
            finishBtn = new Button(this);
            finishBtn.setBackgroundResource(R.drawable.button);
            finishBtn.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FINISH);
            finishBtn.setTextColor(getResources().getColorStateList(R.color.button_text_color));
            finishBtn.setOnClickListener(backPressed);
            finishBtn.setTransformationMethod(null);
            backgroundLayer.addLayer(finishBtn, 325, 1750, 430, 120);
            finishBtn.setVisibility(View.GONE);
            finishBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent intent = new Intent();
                    intent.putExtra("ITEM_ID", __ITEM_ID);
                    if (isPass){
                        intent.putExtra("SCORE", 100);
                    }else{
                        intent.putExtra("SCORE", 0);
                    }
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    private void layoutLogo() {
        ImageView logo = new ImageView(this);
        logo.setScaleType(ScaleType.FIT_CENTER);
        logo.setImageBitmap(Util.readBitMap(this, R.drawable.test_imt_logo));
        logo.setAlpha(0.4f);
        RelativeLayout.LayoutParams layoutParams = (new Layer(this, screenWidth, screenHeight)).generateNewLayout(930, 50, 100, 100, true);
        totalLayout.addView(logo, layoutParams);
    }

    /**
     * Builds the gray notice overlay with a message and a start button. Being added after the
     * measurement panel, it covers that panel until start is pressed.
     */
    private void layoutNotice(){
        RelativeLayout.LayoutParams noticeLayerParams;
        noticeLayer = new Layer(this, screenWidth, screenHeight);
        noticeLayerParams = noticeLayer.generateNewLayout(0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        totalLayout.addView(noticeLayer, noticeLayerParams); {
            noticeLayer.setBackgroundColor(Color.GRAY);
            RelativeLayout noticeBoard = new Layer(this, screenWidth, screenHeight);
            noticeBoard.setBackgroundResource(R.drawable.gps_info_block);
            noticeLayer.addLayer(noticeBoard, 150, 760, 780, 400);

            TextView noticeMsg = customizeTextView(getString(R.string.LOCALIZE_SENSOR_NOTICE), 18, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
            noticeLayer.addLayer(noticeMsg, 200, 800, 680, LayoutParams.WRAP_CONTENT);

            Button startBtn = new Button(this);
            startBtn.setBackgroundResource(R.drawable.button);
            startBtn.setText(R.string.LOCALIZE_SENSOR_NOTICE_OK);
            startBtn.setTextColor(getResources().getColorStateList(R.color.button_text_color));
            startBtn.setOnClickListener(backPressed);
            startBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            startBtn.setTransformationMethod(null);
            noticeLayer.addLayer(startBtn, 350, 980, 380, 120);
            // Swaps the overlay for the measurement panel, then registers the sensors and starts
            // the ticking thread.
            startBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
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
    }

    /**
     * Used by the back controls. It routes to onBackPressed, which reports SCORE 0.
     */
    private View.OnClickListener backPressed = new OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Jumps straight to the last step and runs nextStep at once, then wakes the timer thread so
     * that its loop sees step at __ITEM_NUM and exits.
     */
    private View.OnClickListener failPressed = new OnClickListener() {
        @Override
        public void onClick(View v) {
            step = __ITEM_NUM;
            nextStep();
            if (timerThread != null) timerThread.interrupt();
        }
    };

    /**
     * size is in dip, color is the background and textColor is the text colour.
     */
    protected TextView customizeTextView(String text, float size, int color, int gravity, int textColor) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        tv.setBackgroundColor(color);
        tv.setGravity(gravity);
        tv.setTextColor(textColor);
        return tv;
    }

    /**
     * Step 0 clears isPass. Step 1 clears it if no gyroscope event arrived, before recordData, so
     * the uploaded RESULT matches the shown result. It then stops the sensors and shows the
     * result. Any other step, such as 2 after back, does nothing.
     */
    private void nextStep() {
        switch(step){
            case 0:
                isPass = false;
                break;
            case 1:
                if (isNoData) isPass = false;
                recordData();
                unregister();
                showResult();
                break;
        }
    }

    /**
     * Does not call super. It finishes with SCORE 0 whatever was measured, and sets step to 2 and
     * interrupts the timer so that the tick loop ends.
     */
    @Override
    public void onBackPressed() {
        isRegistered = false;
        this.step = 2 ;
        if (timerThread != null) timerThread.interrupt();
        final Intent intent = new Intent();
        intent.putExtra("ITEM_ID", __ITEM_ID);
        intent.putExtra("SCORE", 0);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Toggles pausing; while paused, the handler skips its ticks, so the countdown holds.
     */
    private View.OnClickListener timePressed = new OnClickListener() {
        @Override
        public void onClick(View v) {
            isPaused = !isPaused;
            if (isPaused){
                timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
            }
        }
    };

    /**
     * One listener serves both sensors at SENSOR_DELAY_UI. It is registered without a Handler, so
     * events arrive on the main thread, which is the thread that also runs the countdown ticks.
     */
    private void registerSensor(){
        manager = (SensorManager) getSystemService(SENSOR_SERVICE);
        listener = new SensorEventListener() {
            @SuppressLint("SetTextI18n") @Override
            public void onSensorChanged(SensorEvent event) {
                Sensor sensor = event.sensor;
                // The accelerometer decides when the device lies still; gyroscope samples are recorded from then on
                if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    // Counts consecutive small Z changes and resets on any larger change. E.g.
                    // with SAFE_RANGE 0.1 and PASS_TIMES 3, Z readings 9.80, 9.82, 9.85, 9.83 give
                    // a reset (change from 0), then 1, 2, 3, and the device becomes stable.
                    if (Math.abs(event.values[2]-lastZ) < __SAFE_RANGE && isStable != true){
                        ++stableCount;
                    }else if (isStable != true){
                        stableCount = 0;
                    }
                    // Becoming stable sets isPass at once; nextStep clears it if no gyroscope
                    // event arrived. It also restarts the
                    // countdown at __STABLE_TIME. That lets the next tick land on __STABLE_TIME -
                    // 1 and start the progress animation.
                    if (isStable != true && stableCount >= __STABLE_PASS_TIMES){
                        isStable = true;
                        stepRemainTime = __STABLE_TIME;
                        isPass = true;
                    }
                    // Updated on every accelerometer event, including after stability, so each
                    // comparison is against the event just before.
                    lastZ = event.values[2];
                }else if (sensor.getType() == Sensor.TYPE_GYROSCOPE) {
                    // Any gyroscope event clears isNoData, even one that arrives before stability
                    // and so is not saved.
                    isNoData = false;
                    if (isStable == true) {
                        saveData(event);
                    }
                    if (valueTv != null) {
                        // Shows up to three decimals per axis, e.g. 0.12345 becomes 0.123.
                        DecimalFormat format = new DecimalFormat("#.###");
                        String info = format.format(event.values[0]) + "\n" + format.format(event.values[1]) + "\n" + format.format(event.values[2]);
                        valueTv.setText(info);
                    }
                }
            }
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) { }
        };
        manager.registerListener(listener, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
        manager.registerListener(listener, manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * Appends one record per stable gyroscope event holding X, Y, Z and the wall-clock time in
     * milliseconds. An event with fewer than three values is skipped.
     */
    private void saveData(SensorEvent event){
        if (dataArray == null){
            dataArray = new JSONArray();
        }
        try{
            float[] values = event.values.clone();
            if (values.length >= 3) {
                JSONObject tempDataObject = new JSONObject();
                tempDataObject.accumulate("X", values[0]);
                tempDataObject.accumulate("Y", values[1]);
                tempDataObject.accumulate("Z", values[2]);
                tempDataObject.accumulate("TIME", System.currentTimeMillis());
                dataArray.put(tempDataObject);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the upload from the device name, model, an exam tag, RESULT 1 or 0, and the saved
     * samples. It runs only if at least one sample was saved. Logging and the POST run on a new
     * thread because Android forbids network calls on the main thread.
     */
    private void recordData(){
        if (dataArray != null){
            final JSONObject dataObject = new JSONObject();
            try {
                dataObject.accumulate("DEVICE_NAME", Build.DEVICE);
                dataObject.accumulate("MODEL_NAME", Build.MODEL);
                dataObject.accumulate("EXAM", "gyro");
                dataObject.accumulate("RESULT", (isPass ? 1 : 0));
                dataObject.accumulate("DATA", dataArray);
            }catch (JSONException e){
                e.printStackTrace();
            }
            if (dataObject.toString() != null && !dataObject.toString().isEmpty()) {
                final RESTHelper restHelper = new RESTHelper(this);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Logcat truncates long lines, so the payload is logged in 4000-character chunks
                        if (dataObject.toString().length() > 4000){
                            // Splits the payload into 4000-character slices, e.g. 9000 characters
                            // are logged as 0-4000, 4000-8000 and then the tail from 8000.
                            for (int i = 0; i <= dataObject.toString().length() / 4000; ++i){
                                if ((i+1)*4000 >= dataObject.toString().length()){
                                    Log.e("debug", dataObject.toString().substring(i*4000));
                                }else{
                                    Log.e("debug", dataObject.toString().substring(i*4000, (i+1)*4000));
                                }
                            }
                        }else{
                            Log.e("debug", dataObject.toString());
                        }
                        restHelper.__sendPost(RESTHelper.serviceUrl("https://api.devicelog.example/api/pdp_device/log/upload"), dataObject.toString(), false);
                    }
                }).start();
            }
        }
    }

    /**
     * Shows the finish button and the final status line. Success adds one line; failure adds a
     * line with its reason, which is no data if no gyroscope event arrived and not stable
     * otherwise.
     */
    private void showResult(){
        finishBtn.setVisibility(View.VISIBLE);
        analysisTv.setText(String.format(getString(R.string.LOCALIZE_SENSOR_ANALYSIS_RESULT), getString(R.string.LOCALIZE_CHECKUP_GYROSCOPE_TITLE)));

        if (isPass == true){
            TextView success_notice = customizeTextView(getString(R.string.LOCALIZE_SENSOR_SUCCESS), 18, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
            backgroundLayer.addLayer(success_notice, 0,  1650, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }else{
            TextView failed_notice = customizeTextView(getString(R.string.LOCALIZE_SENSOR_FAILED), 18, Color.TRANSPARENT, Gravity.CENTER, Color.GRAY);
            backgroundLayer.addLayer(failed_notice, 0, 1500, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            String reason = getString(R.string.LOCALIZE_SENSOR_NOT_STABLE);
            if (isNoData == true) {
                reason = getString(R.string.LOCALIZE_SENSOR_NO_DATA);
            }
            TextView failed_reason = customizeTextView(reason, 18, Color.TRANSPARENT, Gravity.CENTER, Color.GRAY);
            backgroundLayer.addLayer(failed_reason, 0, 1600, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Removes the listener from both sensors at once. It does nothing if registerSensor never ran,
     * since manager is still null then.
     */
    private void unregister(){
        if (manager != null){
            try {
                manager.unregisterListener(listener);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
