/*
 * Runs a timed sensor check screen. A notice overlay comes first; its OK button hides the overlay,
 * registers accelerometer and magnetic-field listeners, and starts a background thread that posts
 * one message per second to a main-thread Handler. The accelerometer listener counts consecutive
 * readings whose z value barely changes. Once the count reaches the configured threshold, the
 * check is marked passed and the countdown is cut to six seconds, during which magnetic readings
 * are saved and a progress bar fills. When the step counter passes the last step, the timer loop
 * stops, any collected readings are uploaded, the listeners are released and the outcome plus a
 * finish button that reports a score of 100 or 0 are shown.
 */
package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

import android.app.Activity;
import android.content.Context;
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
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
import android.widget.RelativeLayout.LayoutParams;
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

public class TestView_CompassAdvanced extends Activity {
  private static final int __ITEM_ID = 510;
  private static final int __ITEM_NUM = 1;
  private static final int __STABLE_TIME = 6;
  private static final int __STEP_TIME = 10;
  /**
   * Largest change in accelerometer z between two consecutive readings that still counts as
   * steady. It is static and public, so it is shared by every instance and set each time
   * getExamConfig runs.
   */
  public static float __SAFE_RANGE = 0;
  /**
   * Number of consecutive steady z readings needed before the check passes.
   */
  private static int __STABLE_PASS_TIMES = 0;

  private DisplayMetrics metrics = new DisplayMetrics();
  private int screenWidth;
  private int screenHeight;
  private RelativeLayout totalLayout;
  /**
   * Shared between the timer thread, the Handler and the click handlers. The thread keeps looping
   * only while this is below __ITEM_NUM, so raising it to 1 or 2 is what stops the timer.
   */
  private int step = 0;
  private boolean isPaused = false;
  private boolean isPass = false;
  private boolean isRegistered = false;
  /**
   * Seconds left in the current countdown. The Handler decrements it, and the sensor listener
   * resets it to __STABLE_TIME once readings are steady.
   */
  private int stepRemainTime = __STEP_TIME;
  private ImageButton backBtn;
  private ImageButton timeBtn;

  private Layer backgroundLayer;
  private Layer noticeLayer;
  private TextView valueTv;
  private ProgressBar progressBar;
  private Button finishBtn;
  TextView analysisTv;
  private float lastZ = 0;
  private SensorEventListener listener;
  private SensorManager manager;
  private boolean isStable = false;
  private int stableCount = 0;
  private boolean isNoData = true;
  private JSONArray dataArray;
  private int progress = 0;
  private boolean isOneClickTest = false;

  private Thread timerThread = null;
  /**
   * Created on the main thread, so handleMessage runs there and may touch views. Each message is
   * one tick of the countdown: while not paused it decrements stepRemainTime and shows the
   * matching countdown image. When the countdown goes below zero, it advances the step and calls
   * nextStep.
   */
  private Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      if (isPaused == false) {
        stepRemainTime--;

        if (stepRemainTime >= 0) {
          // Builds a drawable name from the remaining seconds, for example 5 gives a name ending
          // in _5, and resolves it by name.
          int resID = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable" + "/checkup_countdown_" + Integer.toString(stepRemainTime), null, null);
          timeBtn.setImageResource(resID);

          // Stability sets stepRemainTime to 6, so the very next tick lands on 5 and starts a
          // five-second fill of the bar to 1000. The fill ends about when the countdown reaches 0.
          if (isStable == true && stepRemainTime == 5) {
            ProgressBarAnimation anim = new ProgressBarAnimation(progressBar, 0, 1000);
            anim.setDuration(5000);
            progressBar.startAnimation(anim);
          }

        } else {
          // Reached one tick after the countdown showed 0. From the initial value of 10 that is
          // the eleventh tick if the readings never became steady, or the seventh tick after
          // stability. Step 0 becomes 1, which both ends the test in nextStep and stops the timer
          // loop.
          stepRemainTime = __STEP_TIME;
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
      // InterruptedException is caught and the loop re-checks step, so an interrupt only cuts the
      // current one-second sleep short. The loop ends only once step reaches __ITEM_NUM.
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
    @Override
    public void onClick(View v) {
      onBackPressed();
    }
  };

  private View.OnClickListener failPressed = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // Jumping straight to the last step makes nextStep finish the test with whatever isPass
      // currently holds.
      step = __ITEM_NUM;
      nextStep();

      if (timerThread != null) {
        timerThread.interrupt();
      }
    }
  };

  private View.OnClickListener timePressed = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // While paused, the Handler ignores ticks, so the countdown freezes until the next press.
      isPaused = !isPaused;

      if (isPaused == true) {
        timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
      }
    }
  };

  private void findView() {
    totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
    backBtn = (ImageButton) findViewById(R.id.backBtn);
    timeBtn = (ImageButton) findViewById(R.id.timeBtn);
    // Hidden at start, so the countdown and pause control are not shown.
    timeBtn.setVisibility(View.GONE);
  }

  /**
   * Reads the steadiness threshold and required count for item 510. On any failure the threshold
   * falls to the smallest positive float and the count to Integer.MAX_VALUE. With those values,
   * stableCount cannot reach the count in practice, so the check cannot pass.
   */
  private void getExamConfig() {
    try {
      JSONObject configObj = Util.getExamConfig(__ITEM_ID);

      JsonHelper jsonHelper = new JsonHelper();
      __SAFE_RANGE = Float.parseFloat(jsonHelper.getField(configObj.toString(), "SAFE_RANGE"));
      __STABLE_PASS_TIMES = jsonHelper.getIntField(configObj.toString(), "PASS_TIMES");
    } catch (Exception e) {
      __SAFE_RANGE = Float.MIN_VALUE;
      __STABLE_PASS_TIMES = Integer.MAX_VALUE;
    }
  }

  private void getResolution() {
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    screenWidth = metrics.widthPixels;
    screenHeight = metrics.heightPixels;

    ViewTreeObserver viewTree = totalLayout.getViewTreeObserver();
    // Screen size is first taken from the display, then replaced with the root layout's measured
    // size once layout has happened, so every Layer is built from the real area.
    viewTree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      public void onGlobalLayout() {
        // Removing the listener first makes the views below get built once, not on every later
        // layout pass.
        totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        screenWidth = totalLayout.getMeasuredWidth();
        screenHeight = totalLayout.getMeasuredHeight();

        // layoutInfo runs before layoutNotice, so the notice layer is added later and sits above
        // the sensor information.
        layoutInfo();
        layoutNotice();
        layoutBack();
        layoutLogo();

        // The information layer stays hidden until the notice's OK button reveals it.
        backgroundLayer.setVisibility(View.GONE);
      }
    });
  }

  private void layoutBack() {
    if (backBtn != null) {
      backBtn.setVisibility(View.GONE);
    }

    Layer layout = new Layer(this, screenWidth, screenHeight);
    ImageView arrowView = new ImageView(this);

    arrowView.setScaleType(ScaleType.FIT_CENTER);
    arrowView.setImageBitmap(Util.readBitMap(this, R.drawable.arrow));

    TextView backTextView = new TextView(this);
    backTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    backTextView.setGravity(Gravity.CENTER_VERTICAL);
    backTextView.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
    backTextView.setOnClickListener(backPressed);
    arrowView.setOnClickListener(backPressed);

    LayoutParams arrowParam = layout.generateNewLayout(50, 50, 50, 45, true);
    totalLayout.addView(arrowView, arrowParam);

    LayoutParams backTextParam = layout.generateNewLayout(100, 40, android.app.ActionBar.LayoutParams.WRAP_CONTENT, android.app.ActionBar.LayoutParams.WRAP_CONTENT, true);
    totalLayout.addView(backTextView, backTextParam);
  }

  private void layoutInfo() {
    LayoutParams lp;

    backgroundLayer = new Layer(this, screenWidth, screenHeight);
    lp = backgroundLayer.generateNewLayout(0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
    totalLayout.addView(backgroundLayer, lp);

    LinearLayout sensorInfoLayout = new LinearLayout(this);
    sensorInfoLayout.setOrientation(LinearLayout.VERTICAL);
    // A fixed id lets line2 be placed BELOW this layout with a relative-layout rule.
    sensorInfoLayout.setId(123);
    backgroundLayer.addLayer(sensorInfoLayout, 100, 800, 880, LayoutParams.WRAP_CONTENT);

    View line1 = new View(this);
    line1.setBackgroundColor(Color.DKGRAY);
    backgroundLayer.addLayer(line1, 80, 780, 920, 2);

    View line2 = new View(this);
    line2.setBackgroundColor(Color.DKGRAY);
    lp = backgroundLayer.generateNewLayout(80, 0, 920, 2, true);
    lp.addRule(RelativeLayout.BELOW, sensorInfoLayout.getId());
    lp.topMargin = backgroundLayer.calH(50);
    backgroundLayer.addView(line2, lp);

    int textColor = Color.rgb(94, 94, 94);
    String infoText = getString(R.string.LOCALIZE_SENSOR_X_AXIS) + "\n" +
      getString(R.string.LOCALIZE_SENSOR_Y_AXIS) + "\n" +
      getString(R.string.LOCALIZE_SENSOR_Z_AXIS);
    TextView infoTextView = customizeTextView(infoText, 18, 0, Gravity.RIGHT, textColor);
    // setFallbackLineSpacing exists only from Android P, so older versions skip the call.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
      infoTextView.setFallbackLineSpacing(false);
    }
    backgroundLayer.addLayer(infoTextView, 20, 500, 520, LayoutParams.WRAP_CONTENT);

    valueTv = customizeTextView("", 18, 0, Gravity.LEFT, textColor);
    backgroundLayer.addLayer(valueTv, 540, 500, 520, LayoutParams.WRAP_CONTENT);

    analysisTv = customizeTextView(String.format(getString(R.string.LOCALIZE_SENSOR_ANALYSISING), getString(R.string.LOCALIZE_CHECKUP_COMPASS_TITLE)), 22, 0, Gravity.CENTER, Color.rgb(94, 94, 94));
    backgroundLayer.addLayer(analysisTv, 0, 200, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_sensor));
    progressBar.setMax(1000);
    progressBar.setProgress(0);
    backgroundLayer.addLayer(progressBar, 50, 350, 980, 20);

    SensorManager sensorManager = (SensorManager) getSystemService(Activity.SENSOR_SERVICE);
    String name = "";
    String resolution = "";
    String range = "";
    String minDelay = "";
    String maxDelay = "";

    // The details shown come from the default accelerometer. If it is absent, every line uses the
    // not-available text instead.
    Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

    if(sensor == null) {
      name = String.format(getString(R.string.LOCALIZE_SENSOR_NAME), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
      resolution = String.format(getString(R.string.LOCALIZE_SENSOR_RESOLUTION), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
      range = String.format(getString(R.string.LOCALIZE_SENSOR_RANGE), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
      minDelay = String.format(getString(R.string.LOCALIZE_SENSOR_MINIMUM_DELAY), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
      maxDelay = String.format(getString(R.string.LOCALIZE_SENSOR_MAXIMUM_DELAY), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
    }
    else {
      if (sensor.getName() != null && !sensor.getName().isEmpty()) {
        name = String.format(getString(R.string.LOCALIZE_SENSOR_NAME), sensor.getName());
      }
      else {
        name = String.format(getString(R.string.LOCALIZE_SENSOR_NAME), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
      }
      resolution = String.format(getString(R.string.LOCALIZE_SENSOR_RESOLUTION), String.valueOf(sensor.getResolution()));
      range = String.format(getString(R.string.LOCALIZE_SENSOR_RANGE), String.valueOf(sensor.getMaximumRange()));
      minDelay = String.format(getString(R.string.LOCALIZE_SENSOR_MINIMUM_DELAY), String.valueOf(sensor.getMinDelay()));
      // Sensor.getMaxDelay is available only from Lollipop, so older devices show the
      // not-available text.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        maxDelay = String.format(getString(R.string.LOCALIZE_SENSOR_MAXIMUM_DELAY), String.valueOf(sensor.getMaxDelay()));
      }
      else {
        maxDelay = String.format(getString(R.string.LOCALIZE_SENSOR_MAXIMUM_DELAY), getString(R.string.LOCALIZE_SENSOR_NOT_AVAILABLE));
      }
    }

    TextView nameTv = customizeTextView(name, 16, 0, Gravity.LEFT, Color.rgb(74, 74, 74));
    // One params object is reused for all five rows, so each row gets the same top margin.
    LinearLayout.LayoutParams nameLp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    nameLp.topMargin = backgroundLayer.calH(30);
    sensorInfoLayout.addView(nameTv, nameLp);

    TextView resolutionTv = customizeTextView(resolution, 16, 0, Gravity.LEFT, Color.rgb(74, 74, 74));
    sensorInfoLayout.addView(resolutionTv, nameLp);

    TextView rangeTv = customizeTextView(range, 16, 0, Gravity.LEFT, Color.rgb(74, 74, 74));
    sensorInfoLayout.addView(rangeTv, nameLp);

    TextView minDelayTv = customizeTextView(minDelay, 16, 0, Gravity.LEFT, Color.rgb(74, 74, 74));
    sensorInfoLayout.addView(minDelayTv, nameLp);

    TextView maxDelayTv = customizeTextView(maxDelay, 16, 0, Gravity.LEFT, Color.rgb(74, 74, 74));
    sensorInfoLayout.addView(maxDelayTv, nameLp);

    finishBtn = new Button(this);
    finishBtn.setBackgroundResource(R.drawable.button);
    finishBtn.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FINISH);
    finishBtn.setTextColor(getResources().getColorStateList(R.color.button_text_color));
    // A View keeps a single click listener, so the listener set below replaces this one.
    finishBtn.setOnClickListener(backPressed);
    finishBtn.setTransformationMethod(null);
    backgroundLayer.addLayer(finishBtn, 325, 1750, 430, 120);
    finishBtn.setVisibility(View.GONE);

    // Returns the item id with SCORE 100 if the check passed and 0 otherwise, then closes the
    // screen.
    finishBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent i = new Intent();
        i.putExtra("ITEM_ID", __ITEM_ID);
        if(isPass == true) {
          i.putExtra("SCORE", 100);
        }
        else {
          i.putExtra("SCORE", 0);
        }

        TestView_CompassAdvanced.this.setResult(RESULT_OK, i);
        TestView_CompassAdvanced.this.finish();
      }
    });

  }

  private void layoutLogo () {
    ImageView logoIV = new ImageView(this);
    logoIV.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logoIV.setImageBitmap(Util.readBitMap(this, R.drawable.test_imt_logo));
    logoIV.setAlpha(0.4f);

    Layer layout = new Layer(this, screenWidth, screenHeight);
    LayoutParams iconParam = layout.generateNewLayout(930, 50, 100, 100, true);
    totalLayout.addView(logoIV, iconParam);
  }

  private void layoutNotice() {
    LayoutParams lp;

    noticeLayer = new Layer(this, screenWidth, screenHeight);
    lp = noticeLayer.generateNewLayout(0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
    totalLayout.addView(noticeLayer, lp);

    noticeLayer.setBackgroundColor(Color.GRAY);

    Layer borderLayer = new Layer(this, screenWidth, screenHeight);
    borderLayer.setBackgroundResource(R.drawable.gps_info_block);
    noticeLayer.addLayer(borderLayer, 150, 760, 780, 400);

    TextView infoTv = customizeTextView(getString(R.string.LOCALIZE_SENSOR_NOTICE), 18, 0, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Color.BLACK);
    noticeLayer.addLayer(infoTv, 200, 800, 680, LayoutParams.WRAP_CONTENT);

    Button okBtn = new Button(this);
    okBtn.setBackgroundResource(R.drawable.button);
    okBtn.setText(R.string.LOCALIZE_SENSOR_NOTICE_OK);
    okBtn.setTextColor(getResources().getColorStateList(R.color.button_text_color));
    // Replaced by the listener set below, which starts the test.
    okBtn.setOnClickListener(backPressed);
    okBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    okBtn.setTransformationMethod(null);
    noticeLayer.addLayer(okBtn, 350, 980, 380, 120);

    okBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        noticeLayer.setVisibility(View.GONE);
        backgroundLayer.setVisibility(View.VISIBLE);

        registerSensor();

        // run timer to handle stable time.
        if (timerThread == null) {
          timerThread = new Thread(myRunnable);
          timerThread.start();
        }
      }});
  }

  /**
   * Step 0 resets the result. Step __ITEM_NUM ends the test, and the order matters: the result is
   * settled first, then logged, then the sensors are released and the outcome is drawn.
   */
  private void nextStep() {
    switch (step) {
      case 0:
        isPass = false;
        break;
      case __ITEM_NUM:
        // Without any magnetic reading, the check fails even if the accelerometer was steady.
        if (isNoData) isPass = false;
        recordData();
        unregister();
        showResult();
        break;
    }
  }

  private void recordData() {
    // dataArray exists only if at least one magnetic reading arrived after stability, so nothing
    // is sent otherwise.
    if (dataArray != null) {
      final JSONObject logObject = new JSONObject();
      try {
        logObject.accumulate("DEVICE_NAME", Build.DEVICE);
        logObject.accumulate("MODEL_NAME", Build.MODEL);
        logObject.accumulate("EXAM", "compass");
        logObject.accumulate("RESULT", isPass ? 1 : 0);
        logObject.accumulate("DATA", dataArray);

      } catch (JSONException e) {
        e.printStackTrace();
      }

      if (logObject.toString() == null || logObject.toString().isEmpty()) {
        return;
      }

      final RESTHelper restHelper = new RESTHelper(this);
      // The POST runs on its own thread so the network call stays off the main thread.
      new Thread(new Runnable() {
        @Override
        public void run() {
          restHelper.__sendPost(RESTHelper.serviceUrl("https://api.diagnostics.example/api/pdp_device/log/upload"), logObject.toString(), false);
        }
      }).start();
    }
  }

  private void registerSensor() {
    manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

    listener = new SensorEventListener() {
      // accelerometer z values decide stability, magnetic field values are shown and recorded
      public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;

        if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
          // Counts consecutive small z changes and restarts the count at any larger change. For
          // example, with a threshold of 0.5 and a required count of 20, twenty readings in a row
          // must each differ from the previous z by less than 0.5. The very first reading is
          // compared with the initial lastZ of 0.
          if (Math.abs(event.values[2] - lastZ) < __SAFE_RANGE
            && isStable == false) {
            stableCount++;
          }
          else if (isStable == false) {
            stableCount = 0;
          }

          // This fires once: after isStable turns true, the count is no longer touched.
          if (isStable == false && stableCount >= __STABLE_PASS_TIMES) {
            isStable = true;
            stepRemainTime = __STABLE_TIME;
            isPass = true;
          }

          // Updated on every accelerometer event, so each comparison is against the immediately
          // preceding reading.
          lastZ = event.values[2];
        }
        else if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
          // Readings are copied because the event's array is not guaranteed to keep its values
          // after this callback returns.
          float [] values = event.values.clone();
          if (values != null) {
            isNoData = false;

            if(isStable == true) {
              saveData(event);
            }

            if (valueTv != null) {
              // Shows up to three decimals, for example 23.45678 becomes 23.457.
              DecimalFormat df = new DecimalFormat( "#.###" );

              if (values.length >= 3) {
                String infoText = df.format(values[0]) + "\n" +
                  df.format(values[1]) + "\n" +
                  df.format(values[2]);
                valueTv.setText(infoText);
              }
            }
          }
        }
      }

      @Override
      public void onAccuracyChanged(Sensor sensor, int accuracy) {
      }
    };

    // Both sensors feed the same listener, which tells them apart by sensor type.
    manager.registerListener(listener, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
    manager.registerListener(listener, manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
  }

  /**
   * Appends one X, Y, Z and timestamp entry per reading, creating the array on first use. Readings
   * with fewer than three values are skipped.
   */
  private void saveData (SensorEvent event) {
    if (dataArray == null) {
      dataArray = new JSONArray();
    }

    try {
      float [] values = event.values.clone();
      if (values.length < 3) {
        return;
      }

      JSONObject tempData = new JSONObject();
      tempData.accumulate("X", values[0]);
      tempData.accumulate("Y", values[1]);
      tempData.accumulate("Z", values[2]);
      tempData.accumulate("TIME", System.currentTimeMillis());
      dataArray.put(tempData);

    } catch (Exception eb) {
      eb.printStackTrace();
    }
  }

  /**
   * The pass text and the failure texts use different vertical positions. The failure reason
   * defaults to not steady and is replaced by no data when no magnetic reading arrived.
   */
  private void showResult() {
    finishBtn.setVisibility(View.VISIBLE);
    analysisTv.setText(String.format(getString(R.string.LOCALIZE_SENSOR_ANALYSIS_RESULT), getString(R.string.LOCALIZE_CHECKUP_COMPASS_TITLE)));

    if(isPass == true) {
      TextView success = customizeTextView(getString(R.string.LOCALIZE_SENSOR_SUCCESS), 18, 0, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Color.BLACK);
      backgroundLayer.addLayer(success, 0, 1650, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
    else {
      TextView failed = customizeTextView(getString(R.string.LOCALIZE_SENSOR_FAILED), 18, 0, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Color.GRAY);
      backgroundLayer.addLayer(failed, 0, 1500, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

      String failedReason = getString(R.string.LOCALIZE_SENSOR_NOT_STABLE);

      if (isNoData) {
        failedReason = getString(R.string.LOCALIZE_SENSOR_NO_DATA);
      }

      TextView failedName = customizeTextView(failedReason, 18, 0, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Color.GRAY);
      backgroundLayer.addLayer(failedName, 0, 1600, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
  }

  private void unregister() {
    if (manager != null) {
      try {
        // Uses the listener stored by registerSensor, which removes it from both sensors. If the
        // listener was never registered, manager is still null and nothing happens.
        manager.unregisterListener(listener);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  protected TextView customizeTextView(String text, float size, int backcolor, int gravity, int fontColor) {
    TextView textview = new TextView(this);
    textview.setText(text);
    textview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
    textview.setBackgroundColor(backcolor);
    textview.setGravity(gravity);
    textview.setTextColor(fontColor);

    return textview;
  }

  @Override
  public void onBackPressed() {
    isRegistered = false;
    unregister();
    // Any value at or above __ITEM_NUM stops the timer loop. Unlike the finish button, leaving
    // this way always reports a score of 0.
    step = 2;

    if (timerThread != null) {
      timerThread.interrupt();
    }

    Intent i = new Intent();
    i.putExtra("ITEM_ID", __ITEM_ID);
    i.putExtra("SCORE", 0);
    setResult(RESULT_OK, i);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    isOneClickTest = intent.getBooleanExtra("isOneClickTesting", false);

    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    setContentView(R.layout.testview_action);
    getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    findView();
    getResolution();
    getExamConfig();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Same cleanup as leaving with Back, so the timer thread and sensor listeners do not outlive
    // the screen.
    step = 2;
    unregister();

    if (timerThread != null) {
      try {
        timerThread.interrupt();
      } catch (Exception mE) {
        mE.printStackTrace();
      }
    }
  }

  /**
   * Animates a progress bar between two values over the animation's duration.
   */
  public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private float from;
    private float to;

    public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
      this.progressBar = progressBar;
      this.from = from;
      this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
      super.applyTransformation(interpolatedTime, t);
      // Linear interpolation, for example from 0 to 1000 at interpolatedTime 0.5 gives 500.
      float value = from + (to - from) * interpolatedTime;

      // The sensor progress drawable is set again on every frame once the value passes 10.
      if (value > 10) {
        progressBar.setProgressDrawable(getResources().getDrawable(R.drawable.progressbar_sensor));
      }

      progressBar.setProgress((int) value);
    }
  }
}
