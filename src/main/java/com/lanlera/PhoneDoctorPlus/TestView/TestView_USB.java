/*
 * Runs a timed USB cable test as a full-screen activity and returns an item ID and a score of 100
 * or 0 to its caller. After the first layout pass, the measured size of the root layout is used to
 * draw a phone picture, directions, a back control and a logo. A battery broadcast receiver is
 * then registered and a one-second timer thread is started. The thread posts ticks to a
 * main-thread handler, which counts down and finishes the test once the count passes zero. The
 * receiver swaps the picture and text on each power report and restarts the countdown; once the
 * cable has been both connected and removed, it forces an immediate finish with a pass. The back
 * and fail buttons end the test early, and the timer button pauses the countdown.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

public class TestView_USB extends Activity {
    /**
     * Item ID put in every result intent, both from nextStep and from onBackPressed.
     */
    private static final int __ITEM_ID = 38;
    /**
     * Number of steps: the timer loop runs while step is below it, and nextStep finishes only when
     * step equals it exactly.
     */
    private static final int __ITEM_NUM = 1;
    /**
     * Seconds on the countdown; the receiver resets stepRemainTime to this on every usable power
     * report.
     */
    private static final int __STEP_TIME = 10;
    private ImageButton backBtn;
    private ImageButton timeBtn;
    private ImageButton failBtn;
    private ImageView backgroundImage;
    ImageView phoneImage;
    TextView directionsText;
    private DisplayMetrics metrics = new DisplayMetrics();
    private  int screenWidth;
    private  int screenHeight;
    private ImageButton helpBtn ;

    private RelativeLayout totalLayout;
    private int step = 0;
    private boolean isPaused = false;
    private boolean isPass = false;
    /**
     * Receiver state: isFirstEvent marks the initial report, wasCharging holds the previous
     * report, and isUnplugged and isPlugged record the two transitions that together give a pass.
     */
    boolean isFirstEvent = true;
    boolean isUnplugged = false;
    boolean isPlugged = false;
    boolean wasCharging = false;
    private int stepRemainTime = __STEP_TIME;

    private Thread timerThread = null;
    /**
     * The handler is created on the main thread, so ticks run on the UI thread and may touch
     * views. Each tick, unless paused, lowers stepRemainTime and shows the matching countdown
     * image. Example: starting at 10, ticks show 9 down to 0, and the eleventh tick reaches -1,
     * sets step to 1 and finishes. While paused, ticks do nothing, so unpausing resumes from the
     * same count.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isPaused) {
                stepRemainTime--;
                if (stepRemainTime >= 0) {
                    int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_"+Integer.toString(stepRemainTime), null, null);
                    timeBtn.setImageResource(id);
                } else {
                    step += 1;
                    nextStep();
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Posts one tick per second until step reaches __ITEM_NUM. Back and fail set step first and
     * then interrupt the sleep, so the loop ends at its next check.
     */
    private Runnable myRunnable = new Runnable() {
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

    private View.OnClickListener backPressed = new View.OnClickListener() {
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Ends the test at once; the score still follows isPass, so it is 100 if both transitions were
     * already seen.
     */
    private View.OnClickListener failPressed = new View.OnClickListener() {
        public void onClick(View v) {
            step = 1;
            nextStep();
            if (timerThread != null) {
                timerThread.interrupt();
            }
        }
    };

    private View.OnClickListener timePressed = new View.OnClickListener() {
        public void onClick(View v) {
            // The pause image shows at once, while unpausing waits for the next tick to redraw the
            // number.
            isPaused = !isPaused;
            if (isPaused) {
                timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
            }
        }
    };

    /**
     * Display metrics give a first size, but the views are built only inside the layout listener,
     * after the root layout has been measured, because the drawing methods size and place views
     * from screenWidth and screenHeight.
     */
    private void getResolution() {
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout () {
                        Log.e("debug", "onGlobalLayout.");
                        // The listener removes itself first, so the views, receiver and thread are
                        // set up once rather than on every later layout pass.
                        totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        screenWidth = totalLayout.getMeasuredWidth();
                        screenHeight = totalLayout.getMeasuredHeight();

                        drawPhone();
                        drawDirections();
                        layoutBack();
                        layoutLogo();
                        IntentFilter powerIntentFilter = new IntentFilter();
                        powerIntentFilter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
                        powerIntentFilter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
                        powerIntentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
                        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current
                        // state at once; the receiver treats that report as the starting state.
                        TestView_USB.this.registerReceiver(powerReceiver, powerIntentFilter);
                        // The null check keeps a single timer thread even if this listener ran
                        // again.
                        if (timerThread == null) {
                            timerThread = new Thread(myRunnable);
                            timerThread.start();
                        }
                    }
                }
        );
    }

    private void layoutBack()
    {
        // Hides the layout's own back button; a back arrow and label are built here instead, both
        // bound to the same back handler.
        if (backBtn != null){
            backBtn.setVisibility(View.GONE);
        }
        Layer layer = new Layer(this,screenWidth,screenHeight);
        ImageView backImage = new ImageView(this);
        backImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backImage.setImageBitmap(Util.readBitMap(this,R.drawable.arrow));

        TextView backTextView = new TextView(this);
        backTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16.0f);
        backTextView.setGravity(Gravity.CENTER_VERTICAL);
        backTextView.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
        backTextView.setOnClickListener(backPressed);
        backImage.setOnClickListener(backPressed);

        RelativeLayout.LayoutParams backImageParam = layer.generateNewLayout(50,50,50,45,true);
        RelativeLayout.LayoutParams backTextViewParam = layer.generateNewLayout(100,45,RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT,true);

        totalLayout.addView(backImage,backImageParam);
        totalLayout.addView(backTextView,backTextViewParam);
    }

    private void layoutLogo()
    {
        ImageView imtLogoImage = new ImageView(this);
        imtLogoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imtLogoImage.setImageBitmap(Util.readBitMap(this,R.drawable.test_imt_logo));
        imtLogoImage.setAlpha(0.4f);

        Layer layer = new Layer(this,screenWidth,screenHeight);
        RelativeLayout.LayoutParams params = layer.generateNewLayout(930,50,100,100,true);

        totalLayout.addView(imtLogoImage,params);
    }

    private void drawDirections() {
        directionsText = new TextView(this);
        directionsText.setPadding(40,0,40,0);

        directionsText.setText(this.getString(R.string.LOCALIZE_NFC_HINT));
        directionsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,22);
        directionsText.setBackgroundColor(Color.TRANSPARENT);
        directionsText.setTextColor(Color.BLACK);
        directionsText.setGravity(Gravity.CENTER);


        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Integer division happens first: for a measured height of 1920, 1920 / 12 = 160, and 160
        // * 10 = 1600 pixels down.
        textParams.topMargin = screenHeight / 12 * 10;

        totalLayout.addView(directionsText,textParams);
    }

    private void drawPhone()
    {
        // The picture box takes three quarters of the width and half the height, centred; for 1080
        // by 1920 it is 810 by 960 pixels. The receiver sets its image later.
        int phoneFullWidth = screenWidth * 3 / 4;
        int phoneFullHeight = screenHeight * 1 / 2;
        phoneImage = new ImageView(this);
        phoneImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        RelativeLayout.LayoutParams phoneImageParam = new RelativeLayout.LayoutParams(phoneFullWidth, phoneFullHeight);
        phoneImageParam.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        totalLayout.addView(phoneImage,phoneImageParam);
    }

    private void findView() {
        totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
        backgroundImage = (ImageView)findViewById(R.id.background);
        backBtn = (ImageButton) findViewById(R.id.backBtn);
        failBtn = (ImageButton) findViewById(R.id.failBtn);
        helpBtn = (ImageButton) findViewById(R.id.helpBtn);
        timeBtn = (ImageButton) findViewById(R.id.timeBtn);
    }

    private void nextStep() {
        // Acts only when step equals __ITEM_NUM exactly, so the step value 2 set by onBackPressed
        // makes later calls do nothing.
        if (step == __ITEM_NUM) {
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
    }

    public void onBackPressed() {
        // Step 2 ends the timer loop, and any tick still queued then pushes step past 1, so
        // nextStep cannot call finish a second time.
        step = 2;
        if (timerThread != null) {
            timerThread.interrupt();
        }
        Intent intent = new Intent();
        intent.putExtra("ITEM_ID", __ITEM_ID);
        // Leaving by back always reports a score of 0, whatever isPass holds.
        intent.putExtra("SCORE", 0);
        setResult(RESULT_OK, intent);

        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Android throws if a window feature is requested after setContentView, so this must come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.testview_action);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        findView();
        // findView must run before this, since the layout listener is attached to totalLayout.
        getResolution();

        backBtn.setOnClickListener(backPressed);
        failBtn.setOnClickListener(failPressed);
        timeBtn.setOnClickListener(timePressed);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // unregisterReceiver throws if the receiver was never registered, for example when the
            // activity ends before its first layout pass; the catch covers that case.
            unregisterReceiver(powerReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    BroadcastReceiver powerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent target_intent) {
            // Reports that lack either the status extra or the plugged extra are ignored.
            int status = target_intent.getIntExtra("status", -1);
            int usbCharging = target_intent.getIntExtra("plugged", -1);
            if (usbCharging != -1 && status != -1)
            {
                // Only AC and USB count as charging; any other plug value, such as wireless, is
                // handled as not charging.
                boolean isCharging = (usbCharging == BatteryManager.BATTERY_PLUGGED_AC) || (usbCharging == BatteryManager.BATTERY_PLUGGED_USB);
                if (isCharging) {
                    // The first event only reports the initial state.
                    if (!isFirstEvent && !wasCharging) {
                        // Set on a later charging report that follows a report of not charging.
                        isUnplugged = true;
                    } else {
                        isFirstEvent = false;
                    }

                    phoneImage.setImageBitmap(Util.readBitMap(TestView_USB.this, R.drawable.usb_pull));
                    directionsText.setText(R.string.LOCALIZE_COMMON_TEST_UNPLUG_CONNECTOR);
                    // Every usable report, including a repeat of the same state, restarts the
                    // ten-second countdown.
                    stepRemainTime = __STEP_TIME;

                } else {
                    if (!isFirstEvent && wasCharging) {
                        // Set on a later not-charging report that follows a charging report.
                        isPlugged = true;
                    } else {
                        isFirstEvent = false;
                    }
                    phoneImage.setImageBitmap(Util.readBitMap(TestView_USB.this, R.drawable.usb_plug));
                    directionsText.setText(R.string.LOCALIZE_COMMON_TEST_PLUG_CONNECTOR);
                    stepRemainTime = __STEP_TIME;
                }

                // Example starting unplugged: the first report, not charging, only clears
                // isFirstEvent. Plugging in sets isUnplugged, pulling out sets isPlugged, and both
                // flags together then give a pass.
                wasCharging = isCharging;

                // After the first report, this needs at least one later change to charging and one
                // later change to not charging. Setting the time to 0 makes the next tick finish the
                // step with a score of 100.
                if (isUnplugged && isPlugged) {
                    isPass =true;
                    stepRemainTime = 0;
                }
            }
        }
    };
}
