/*
 * Runs a ten-second gyroscope check and sends a score back to the calling activity. onCreate sets
 * up the screen, and once the root layout has been measured it places a looping phone animation
 * and a back link. If the device lacks the gyroscope feature, an alert leads straight to a zero
 * score. Otherwise nextStep registers the sensor listener, and a background thread posts one tick
 * per second to handler, which counts down the on-screen timer. When the timer runs out, nextStep
 * finishes with score 100 if the listener saw three strong rotations, else 0; step,
 * stepRemainTime, isPaused and isPass are the state shared by the listener, the ticks and the
 * buttons.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TestView_Gyro extends Activity {
    /**
     * Sent back as the ITEM_ID extra with every result.
     */
    private final static int __ITEM_ID = 8;
    private static final int __ITEM_NUM = 1;
    /**
     * Countdown length in seconds; each tick handled by handler removes one second.
     */
    private static final int __STEP_TIME = 10;
    /**
     * Number of over-threshold sensor events needed before isPass is set.
     */
    private static final float __GYRO_PASS_NUM = 3;
    /**
     * Each axis reading is compared by absolute value, so rotation in either direction counts.
     */
    private static final float __GYRO_PASS_THRESHOLD = 3f;
    SensorManager mgr = null;
    SensorEventListener listener = null;
    private RelativeLayout totalLayout;
    private DisplayMetrics metrics = new DisplayMetrics();
    private int screenHeight, screenWidth;
    private ImageView backgroundImage, phoneImg;
    private ImageButton backBtn, failBtn, helpBtn, timeBtn;
    /**
     * 0 while testing, 1 once the result is being delivered, 2 after back or destroy; myRunnable
     * keeps ticking only while it is below 1.
     */
    private int step = 0;
    private boolean isPaused = false;
    private boolean isPass = false;
    /**
     * Records whether registerListener succeeded, so each exit path unregisters only a listener
     * that was actually registered.
     */
    private boolean isRegistered = false;
    /**
     * Counts readings over the threshold and is never reset, so the three events need not be
     * consecutive.
     */
    private int shakeCnt = 0;
    private Timer timer;
    private int stepRemainTime = __STEP_TIME;
    /**
     * 25 entries that play frames 00 up to 12 and back down to 00, so the loop bounces without a
     * jump.
     */
    private int[] animFrame = new int[]{R.drawable.checkup_gyroscope_s_00, R.drawable.checkup_gyroscope_s_01,
            R.drawable.checkup_gyroscope_s_02, R.drawable.checkup_gyroscope_s_03, R.drawable.checkup_gyroscope_s_04,
            R.drawable.checkup_gyroscope_s_05, R.drawable.checkup_gyroscope_s_06, R.drawable.checkup_gyroscope_s_07,
            R.drawable.checkup_gyroscope_s_08, R.drawable.checkup_gyroscope_s_09, R.drawable.checkup_gyroscope_s_10,
            R.drawable.checkup_gyroscope_s_11, R.drawable.checkup_gyroscope_s_12, R.drawable.checkup_gyroscope_s_11,
            R.drawable.checkup_gyroscope_s_10, R.drawable.checkup_gyroscope_s_09, R.drawable.checkup_gyroscope_s_08,
            R.drawable.checkup_gyroscope_s_07, R.drawable.checkup_gyroscope_s_06, R.drawable.checkup_gyroscope_s_05,
            R.drawable.checkup_gyroscope_s_04, R.drawable.checkup_gyroscope_s_03, R.drawable.checkup_gyroscope_s_02,
            R.drawable.checkup_gyroscope_s_01, R.drawable.checkup_gyroscope_s_00};
    /**
     * Decoded frames cached by their position in animFrame rather than by drawable, so a frame
     * that appears twice is decoded once for each position.
     */
    private Map<Integer, Bitmap> animMap = new HashMap<Integer, Bitmap>();
    private int animIndex = 0;
    private AnimationDrawable frameAnimation;
    private Thread timerThread = null;
    /**
     * Created on the main thread, so countdown updates and nextStep run there even though the
     * ticks come from timerThread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // While paused, ticks are dropped without touching the countdown, so a sensor pass
            // that zeroed stepRemainTime only finishes after resume.
            if (!isPaused) {
                stepRemainTime--;
                // Example: from 10 the ticks show 9, 8 … 0, and the eleventh tick takes it to -1
                // and ends the test, about eleven seconds after start.
                if (stepRemainTime >= 0) {
                    // Looks up the countdown image by a name built from the remaining seconds
                    // rather than by a fixed resource id.
                    int timeImgId = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/" + "checkup_countdown_" + Integer.toString(stepRemainTime), null, null);
                    timeBtn.setImageResource(timeImgId);
                } else {
                    step++;
                    nextStep();
                }
            }
            super.handleMessage(msg);
        }
    };
    private Runnable myRunnable = new Runnable() {
        @Override
        public void run() {
            // Stops once step reaches 1 or 2; interrupt only wakes the sleep early, and this loop
            // test then ends the thread.
            while (step < 1) {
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
     * Runs on the Timer thread every 25 ms, about 40 frames a second, and only posts the index,
     * leaving image changes to animHandler on the main thread.
     */
    private TimerTask animTask = new TimerTask() {
        @Override
        public void run() {
            // Wraps after the 25th frame so msg.what is always a valid index into animFrame.
            if (animIndex >= animFrame.length) {
                animIndex = 0;
            }
            animHandler.sendEmptyMessage(animIndex);
            animIndex++;
        }
    };
    private Handler animHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bitmap bp = null;
            // The first visit to an index decodes and stores the bitmap; later visits reuse it.
            if (animMap.containsKey(msg.what) && animMap.get(msg.what) != null) {
                bp = animMap.get(msg.what);
                phoneImg.setImageBitmap(bp);
            } else {
                bp = Util.readBitMap(TestView_Gyro.this, animFrame[msg.what]);
                phoneImg.setImageBitmap(bp);
                animMap.put(msg.what, bp);
            }
        }
    };
    private View.OnClickListener backPressed = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };
    private View.OnClickListener failPressed = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Jumps straight to the result step; the score still follows isPass, so a check that
            // already passed is reported as 100.
            step = 1;
            nextStep();
            if (timerThread != null)
                timerThread.interrupt();
        }

    };
    private View.OnClickListener timePressed = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Pressing again resumes; the countdown image comes back on the next tick rather than
            // at once.
            isPaused = !isPaused;

            if (isPaused)
                timeBtn.setImageResource(R.drawable.checkup_countdown_pause);

        }
    };

    private void drawPhone() {
        // The square's side is three fifths of the measured width, so a 1080-pixel-wide layout
        // gives 648×648.
        int length = screenWidth * 3 / 5;

        phoneImg = new ImageView(TestView_Gyro.this);
        LayoutParams tempParams = new LayoutParams(length, length);
        tempParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        totalLayout.addView(phoneImg, tempParams);
        // The animation starts only here, after layout, so animHandler never runs before phoneImg
        // exists.
        timer = new Timer();
        timer.schedule(animTask, 0, 25);
    }

    private void drawWatermark() {
        // Example: a 1080-pixel width gives a 648×162 image, a 4:1 strip pinned to the bottom
        // centre.
        int imgWidth = screenWidth * 3 / 5;
        int imgHeight = imgWidth / 4;
        ImageView watermarkImg = new ImageView(TestView_Gyro.this);
        watermarkImg.setImageResource(R.drawable.checkup_watermark);
        LayoutParams params = new LayoutParams(imgWidth, imgHeight);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        totalLayout.addView(watermarkImg, params);
    }

    private void findView() {
        totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
        backgroundImage = (ImageView) findViewById(R.id.background);
        backBtn = (ImageButton) findViewById(R.id.backBtn);
        failBtn = (ImageButton) findViewById(R.id.failBtn);
        helpBtn = (ImageButton) findViewById(R.id.helpBtn);
        timeBtn = (ImageButton) findViewById(R.id.timeBtn);
    }

    @SuppressWarnings("deprecation")
    private void getResolution() {
        // The display size is only a first estimate; the layout listener below replaces it with
        // the measured size of totalLayout.
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removed first so the views are added only once; later layout passes would
                // otherwise add them again.
                totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                screenWidth = totalLayout.getMeasuredWidth();
                screenHeight = totalLayout.getMeasuredHeight();

                // Drawing waits for this callback because the views are sized from the measured
                // layout.
                drawPhone();
                layoutBack();
                layoutLogo();
            }
        });
    }

    private void initSensor() {
        mgr = (SensorManager) TestView_Gyro.this.getSystemService(SENSOR_SERVICE);
        List<Sensor> gyrosensor = mgr.getSensorList(Sensor.TYPE_GYROSCOPE);
        listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                // Any single axis reaching 3 in magnitude counts as one event; for example, values
                // (0.2, -3.4, 1.0) qualify through the second axis.
                if (Math.abs(event.values[0]) >= __GYRO_PASS_THRESHOLD || Math.abs(event.values[1]) >= __GYRO_PASS_THRESHOLD
                        || Math.abs(event.values[2]) >= __GYRO_PASS_THRESHOLD) {
                    Log.d("GYROTest", "onSensorChanged " + Float.toString(event.values[0]) + "," + Float.toString(event.values[1]) + "," + Float.toString(event.values[2]));
                    shakeCnt++;
                    if (shakeCnt >= __GYRO_PASS_NUM) {
                        isPass = true;
                        // Zeroing the countdown makes the next tick drop it to -1 and finish with
                        // a pass within about a second.
                        stepRemainTime = 0;
                    }
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        };
        // With no gyroscope sensor, or if registration fails, the countdown is zeroed so the first
        // tick ends the test with score 0.
        if (gyrosensor == null || gyrosensor.size() == 0) {
            isPass = false;
            stepRemainTime = 0;
        } else {
            // Only the first gyroscope sensor in the list is used.
            isRegistered = mgr.registerListener(listener, gyrosensor.get(0), SensorManager.SENSOR_DELAY_NORMAL);
            if (!isRegistered) {
                isPass = false;
                stepRemainTime = 0;
            }
        }
    }

    private void layoutBack() {
        // The layout's own back button is hidden and replaced by an arrow and a label that both
        // trigger backPressed.
        ImageButton b = backBtn;
        if (b != null)
            b.setVisibility(View.GONE);

        Layer layer = new Layer(TestView_Gyro.this, screenWidth, screenHeight);

        ImageView back = new ImageView(TestView_Gyro.this);
        back.setScaleType(ScaleType.FIT_CENTER);
        back.setImageBitmap(Util.readBitMap(TestView_Gyro.this, R.drawable.arrow));
        TextView tv = new TextView(TestView_Gyro.this);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
        tv.setOnClickListener(backPressed);
        back.setOnClickListener(backPressed);
        LayoutParams navBackImgLayoutparam = layer.generateNewLayout(50, 50, 50, 45, true);
        totalLayout.addView(back, navBackImgLayoutparam);
        LayoutParams navBackTvLayoutparam = layer.generateNewLayout(100, 40, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        totalLayout.addView(tv, navBackTvLayoutparam);
    }

    private void layoutLogo() {
        ImageView bottom = new ImageView(TestView_Gyro.this);
        bottom.setScaleType(ScaleType.FIT_CENTER);
        bottom.setImageBitmap(Util.readBitMap(TestView_Gyro.this, R.drawable.test_imt_logo));
        // Drawn at 40% opacity.
        bottom.setAlpha(0.4f);
        Layer layer = new Layer(TestView_Gyro.this, screenWidth, screenHeight);
        LayoutParams params1 = layer.generateNewLayout(930, 50, 100, 100, true);
        totalLayout.addView(bottom, params1);
    }

    private void nextStep() {
        // Step 0 starts sensing and step 1 tears down and returns the result; any other value does
        // nothing, so calls after back or destroy (step 2) have no effect.
        switch (step) {
            case 0:
                initSensor();
                break;
            case 1: {
                // Cancels the frame timer before finishing so it stops posting frames.
                if (timer != null)
                    timer.cancel();
                if (listener != null && mgr != null && isRegistered)
                    mgr.unregisterListener(listener);
                isRegistered = false;
                Intent intent = new Intent();
                intent.putExtra("ITEM_ID", __ITEM_ID);

                if (isPass)
                    intent.putExtra("SCORE", 100);
                else
                    intent.putExtra("SCORE", 0);
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (listener != null && mgr != null && isRegistered)
            mgr.unregisterListener(listener);
        isRegistered = false;
        step = 2;
        if (timerThread != null)
            timerThread.interrupt();

        Intent intent = new Intent();
        intent.putExtra("ITEM_ID", __ITEM_ID);
        intent.putExtra("SCORE", 0);

        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.testview_action);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        findView();
        getResolution();

        backBtn.setOnClickListener(backPressed);
        failBtn.setOnClickListener(failPressed);
        timeBtn.setOnClickListener(timePressed);
        // An outside touch does not dismiss this alert; its button reports score 0 through
        // onBackPressed.
        if (!Util.hasFeature(TestView_Gyro.this, PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.LOCALIZE_GYROTEST_NO_GYRO_ALERT_TITLE);
            builder.setMessage(R.string.LOCALIZE_GYROTEST_NO_GYRO_ALERT);
            builder.setPositiveButton(R.string.LOCALIZE_GYROTEST_NO_GYRO_ALERT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onBackPressed();
                }
            });
            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        } else {
            // The sensor is registered before the tick thread starts, so a missing or failed
            // sensor zeroes the countdown before the first tick.
            nextStep();
            // Guards against starting a second tick thread.
            if (timerThread == null) {
                timerThread = new Thread(myRunnable);
                timerThread.start();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        if (listener != null && mgr != null && isRegistered)
            mgr.unregisterListener(listener);
        isRegistered = false;
        step = 2;
        if (timerThread != null)
            timerThread.interrupt();
        // Drops ticks already queued so none of them touches the countdown views after destroy.
        handler.removeCallbacksAndMessages(null);
    }
}
