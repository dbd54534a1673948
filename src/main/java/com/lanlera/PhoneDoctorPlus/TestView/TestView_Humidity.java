/*
 * Runs a timed relative-humidity sensor check and returns a score of 100 or 0 to the calling
 * activity through setResult. onCreate builds the screen and waits for the first global layout to
 * size and draw the gauge. It then registers a sensor listener through nextStep and starts a
 * background thread that posts one message per second to the handler. The handler counts
 * stepRemainTime down on the UI thread; once the count passes below zero it advances step, so
 * nextStep unregisters the listener and finishes with the result. The listener, fail button, back
 * key and missing-sensor paths all steer the same shared fields: isPass, step and stepRemainTime.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.view.CustomToast;
import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.List;

import org.json.JSONObject;

public class TestView_Humidity extends Activity {

	/**
	 * Sent back as ITEM_ID with every result.
	 */
	private static final int __ITEM_ID = 33;
	/**
	 * Countdown length in one-second ticks; the sensor listener also compares against it to skip
	 * readings that arrive before the first tick.
	 */
	private static final int __STEP_TIME = 10;
	private static final int __ITEM_NUM = 1;

	private SensorManager sensorMgr = null;
	private SensorEventListener sensorLsnr = null;

	private RelativeLayout totalLayout;
	private ImageView backgroundImage;
	private ImageButton backBtn;
	private ImageButton failBtn;
	private ImageButton helpBtn;
	private ImageButton timeBtn;

	private ImageView pointerImg;
	private TextView sensorValueText;

	private DisplayMetrics metrics = new DisplayMetrics();

	private int screenWidth;
	private int screenHeight;

	/**
	 * 0 while measuring, 1 once the result is delivered, 2 after back or destroy; the timer loop
	 * runs only while it is below __ITEM_NUM.
	 */
	private int step = 0;

	private boolean isPaused = false;

	/**
	 * Starts true and this class only ever sets it false, so a single bad reading decides a score
	 * of 0.
	 */
	private boolean isPass = true;

	private boolean isRegistered = false;

	/**
	 * True while the pointer animation runs; new rotations are dropped meanwhile, and the
	 * early-pass shortcut waits until it clears.
	 */
	private boolean isAnimation = false;

	/**
	 * Baseline reading that later readings are compared against; 0 means no baseline has been
	 * taken yet.
	 */
	private float currentHumidity = 0;
	/**
	 * Pointer angle reached by the last finished animation, used as the start of the next one.
	 */
	private float currentDegree = 0;

	/**
	 * Number of judged readings that stayed within FAIL_THRESHOLD of the baseline.
	 */
	private int passCnt = 0;

	private int stepRemainTime = __STEP_TIME;

	private Thread timerThread = null;

	/**
	 * Runs on the UI thread once per tick from myRunnable. Starting at 10, the ticks show
	 * countdown images 9 down to 0, and the eleventh tick drives the count to -1, which moves to
	 * step 1 and ends the test. Ticks that arrive while paused change nothing.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isPaused == false) {
				stepRemainTime--;
				if (stepRemainTime >= 0) {
					int resourceId = getResources().getIdentifier(
							"com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_"
									+ Integer.toString(stepRemainTime),
							null, null);
					timeBtn.setImageResource(resourceId);
				} else {
					step++;
					nextStep();
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Keeps ticking once a second until step reaches 1 or 2; an interrupt only cuts the current
	 * sleep short, so the loop stops through the step check, not through the interrupt itself.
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

	/**
	 * Largest drift from the baseline that still counts as stable, loaded in getExamConfig.
	 */
	private float FAIL_THRESHOLD;

	private View.OnClickListener backPressed = new View.OnClickListener() {
		public void onClick(View v) {
			onBackPressed();
		}
	};
	private View.OnClickListener failPressed = new View.OnClickListener() {
		public void onClick(View v) {
			// Marks the test failed and jumps straight to the result step.
			isPass = false;
			step = 1;
			nextStep();
			// Interrupting wakes the sleeping thread so it rechecks step sooner.
			if (timerThread != null) {
				timerThread.interrupt();
			}
		}
	};
	private View.OnClickListener timePressed = new View.OnClickListener() {
		public void onClick(View v) {
			// While paused the handler ignores ticks; the countdown image returns on the first
			// tick after resuming.
			isPaused = !isPaused;
			if (isPaused)
				timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
		}
	};

	/**
	 * Sizes come from the measured layout: a 1080 by 1920 layout gives an 810 by 960 gauge and a
	 * value text 101 pixels high with a 135-pixel bottom margin.
	 */
	private void drawMeter() {
		int imageViewWidth = screenWidth * 3 / 4;
		int imageViewHeight = screenHeight / 2;

		ImageView meter = new ImageView(this);
		pointerImg = new ImageView(this);
		meter.setImageResource(R.drawable.checkup_humidity_guage);
		pointerImg.setImageResource(R.drawable.checkup_humidity_pointer);
		// The id lets the value text align to the gauge through layout rules.
		meter.setId(123456);
		meter.setScaleType(ScaleType.FIT_CENTER);
		RelativeLayout.LayoutParams imageViewLP = new RelativeLayout.LayoutParams(
				imageViewWidth, imageViewHeight);
		imageViewLP.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		totalLayout.addView(meter, imageViewLP);
		// The pointer reuses the gauge's layout params, so it sits exactly over the gauge and
		// rotates about the same center.
		totalLayout.addView(pointerImg, imageViewLP);

		int textViewHeight = imageViewWidth / 8;
		sensorValueText = new TextView(this);
		sensorValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				Util.getFontSize(metrics, 10) * 1.5f);
		sensorValueText.setTextColor(Color.WHITE);
		sensorValueText.setTypeface(sensorValueText.getTypeface(),
				android.graphics.Typeface.BOLD);
		sensorValueText.setGravity(Gravity.CENTER);
		sensorValueText.setText("0 hPa");
		RelativeLayout.LayoutParams textViewLP = new RelativeLayout.LayoutParams(
				imageViewWidth, textViewHeight);
		textViewLP.addRule(RelativeLayout.ALIGN_LEFT, meter.getId());
		textViewLP.addRule(RelativeLayout.ALIGN_BOTTOM, meter.getId());
		textViewLP.bottomMargin = imageViewWidth / 6;
		totalLayout.addView(sensorValueText, textViewLP);
	}

	private void drawWatermark() {
		int imageViewWidth = screenWidth * 3 / 5;
		int imageViewHeight = imageViewWidth / 4;

		ImageView watermark = new ImageView(this);
		watermark.setImageResource(R.drawable.checkup_watermark);
		RelativeLayout.LayoutParams imageViewLP = new RelativeLayout.LayoutParams(
				imageViewWidth, imageViewHeight);
		imageViewLP.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
		imageViewLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);
		totalLayout.addView(watermark, imageViewLP);
	}

	private void findView() {
		totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
		backgroundImage = (ImageView) findViewById(R.id.background);

		backBtn = (ImageButton) findViewById(R.id.backBtn);
		failBtn = (ImageButton) findViewById(R.id.failBtn);
		helpBtn = (ImageButton) findViewById(R.id.helpBtn);

		timeBtn = (ImageButton) findViewById(R.id.timeBtn);
	}

	private void getExamConfig() {
		try {
			// Any failure here, such as a missing config, missing field or non-numeric value,
			// falls back to Float.MIN_VALUE, the smallest positive float. With that fallback, any
			// change in the reading counts as drift.
			JSONObject jsonObject = Util.getExamConfig(__ITEM_ID);
			JsonHelper helper = new JsonHelper();
			FAIL_THRESHOLD = Float.parseFloat(helper.getField(
					jsonObject.toString(), "FAIL_THRESHOLD"));
		} catch (Exception e) {
			FAIL_THRESHOLD = Float.MIN_VALUE;
		}
	}

	private void getResolution() {
		// The display metrics give a first size; the layout listener then replaces it with the
		// layout's measured size before anything is drawn.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		final ViewTreeObserver observer = totalLayout.getViewTreeObserver();
		ViewTreeObserver.OnGlobalLayoutListener onLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// Removed first so the drawing runs only once, even though adding views triggers
				// further layout passes.
				totalLayout.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
				screenWidth = totalLayout.getMeasuredWidth();
				screenHeight = totalLayout.getMeasuredHeight();

				drawMeter();
				layoutBack();
				layoutLogo();
			}
		};
		observer.addOnGlobalLayoutListener(onLayoutListener);
	}

	private void initSensor() {
		sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
		// Only the first humidity sensor in the list is used.
		List<Sensor> sensors = sensorMgr
				.getSensorList(Sensor.TYPE_RELATIVE_HUMIDITY);

		sensorLsnr = new SensorEventListener() {

			@Override
			public void onSensorChanged(SensorEvent event) {
				Log.d("HumidityTest", "onSensorChanged : " + event.values[0]);
				if (sensorValueText != null)
					sensorValueText.setText(String.valueOf(Util.round(
							event.values[0], 1)) + "%");

				// Maps 0 to 100 percent onto 0 to 180 degrees, clamped at both ends: 45% gives 81
				// degrees, 120% gives 180 and -5% gives 0.
				float rotation = (event.values[0] >= 100) ? 180 : event.values[0] * 180 / 100;
				if(rotation < 0){
					rotation = 0;
				}
				pointerRotateAnimation(rotation);

				// Before the first tick stepRemainTime is still 10, so those readings only move
				// the gauge and are not judged.
				if (stepRemainTime > (__STEP_TIME - 1)) {
					return;
				}

				// The first judged reading becomes the baseline; a reading of 0 leaves it at 0, so
				// the baseline is taken again from the next reading.
				if (currentHumidity == 0) {
					currentHumidity = event.values[0];
				} else if (Math.abs(event.values[0] - currentHumidity) > FAIL_THRESHOLD
						|| event.values[0] == 0) {
					// Drift beyond FAIL_THRESHOLD or a zero reading fails the test, but the
					// countdown keeps running and the score of 0 is delivered when it expires.
					isPass = false;
				} else {
					passCnt++;
					// After three stable readings with no failure, the test ends early: setting
					// stepRemainTime to 0 makes the next tick finish with score 100. The animation
					// check holds this back until the pointer has settled.
					if (passCnt >= 3 && isPass == true && !isAnimation) {
						// Unregister listener
						sensorMgr.unregisterListener(sensorLsnr);
						isRegistered = false;
						stepRemainTime = 0;
						// Move to next step
					}
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};

		// A missing sensor and a failed registration both zero the countdown, so the next tick
		// finishes with score 0.
		if (sensors == null || sensors.size() == 0) {
			isPass = false;
			stepRemainTime = 0;
		} else {
			isRegistered = sensorMgr.registerListener(sensorLsnr,
					sensors.get(0),
					SensorManager.SENSOR_DELAY_FASTEST);
			if (!isRegistered) {
				isPass = false;
				stepRemainTime = 0;
			}
		}
	}

	/**
	 * Hides the layout's back button and places an arrow and label through Layer instead; tapping
	 * either one calls onBackPressed.
	 */
	private void layoutBack() {
		if (backBtn != null)
			backBtn.setVisibility(View.GONE);

		Layer layer = new Layer(this, screenWidth, screenHeight);

		ImageView arrow = new ImageView(this);
		arrow.setScaleType(ScaleType.FIT_CENTER);
		Bitmap bm = Util.readBitMap(this, R.drawable.arrow);
		arrow.setImageBitmap(bm);

		TextView word = new TextView(this);
		word.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		word.setGravity(Gravity.CENTER_VERTICAL);
		word.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
		word.setOnClickListener(backPressed);
		arrow.setOnClickListener(backPressed);

		RelativeLayout.LayoutParams arrowLayout = layer
				.generateNewLayout(50, 50, 50, 45,
						true);
		totalLayout.addView(arrow, arrowLayout);
		RelativeLayout.LayoutParams wordLayout = layer.generateNewLayout(100,
				40, RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT, true);
		totalLayout.addView(word, wordLayout);
	}

	/**
	 * Places the logo at 40% opacity, positioned through Layer from the measured layout size.
	 */
	private void layoutLogo() {
		ImageView test_logo_image = new ImageView(this);

		test_logo_image.setScaleType(ScaleType.FIT_CENTER);
		Bitmap bm = Util.readBitMap(this, R.drawable.test_imt_logo);
		test_logo_image.setImageBitmap(bm);
		test_logo_image.setAlpha(0.4f);
		Layer layer = new Layer(this, screenWidth, screenHeight);
		RelativeLayout.LayoutParams rootLayout = layer.generateNewLayout(930,
				50, 100, 100, true);
		totalLayout.addView(test_logo_image, rootLayout);
	}

	/**
	 * Case 0 starts measuring and case 1 stops the sensor and returns the result; any other step
	 * value does nothing.
	 */
	private void nextStep() {
		switch (step) {
		case 0:
			initSensor();
			break;
		case 1:
			if (sensorMgr != null && sensorLsnr != null)
				if (isRegistered)
					sensorMgr.unregisterListener(sensorLsnr);
			// Cleared unconditionally so that onDestroy does not unregister a second time.
			isRegistered = false;

			Intent intent = new Intent();
			intent.putExtra("ITEM_ID", __ITEM_ID);
			if (isPass)
				intent.putExtra("SCORE", 100);
			else
				intent.putExtra("SCORE", 0);
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}

	/**
	 * Only one rotation runs at a time, and calls made during it, or for the current angle, are
	 * dropped, so the pointer can skip intermediate readings.
	 */
	private void pointerRotateAnimation(final float angle) {
		if (isAnimation || angle == currentDegree) {
			return;
		}

		isAnimation = true;

		RotateAnimation rotateAnim = new RotateAnimation(currentDegree, angle,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateAnim.setDuration(1000);
		// Keeps the pointer at the end angle after the animation, matching what currentDegree will
		// record.
		rotateAnim.setFillAfter(true);

		rotateAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			public void onAnimationEnd(Animation animation) {
				isAnimation = false;
				// Recorded only when the animation ends, so the next rotation starts where this
				// one stopped.
				currentDegree = angle;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

		});

		if (pointerImg != null)
			pointerImg.startAnimation(rotateAnim);
	}

	/**
	 * Leaving always scores 0; setting step to 2 ends the timer loop.
	 */
	@Override
	public void onBackPressed() {
		if (sensorMgr != null && sensorLsnr != null)
			if (isRegistered)
				sensorMgr.unregisterListener(sensorLsnr);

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
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.testview_action);
		getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		findView();
		// Only registers the layout listener, so the gauge appears after the first layout pass,
		// not here.
		getResolution();

		backBtn.setOnClickListener(backPressed);
		failBtn.setOnClickListener(failPressed);
		timeBtn.setOnClickListener(timePressed);

		// Check if the device has a sensor.
		if (Util.hasSensor(this, Sensor.TYPE_RELATIVE_HUMIDITY)) {
			// With step still 0, this registers the sensor listener. The timer starts only when a
			// sensor exists; without one, the dialog's button leads to onBackPressed and a score
			// of 0.
			nextStep();
			if (timerThread == null) {
				timerThread = new Thread(myRunnable);
				timerThread.start();
			}
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.LOCALIZE_HUMIDITYTEST_NO_SENSOR_ALERT_TITLE);
			alert.setMessage(R.string.LOCALIZE_HUMIDITYTEST_NO_SENSOR_ALERT);
			alert.setPositiveButton(
					R.string.LOCALIZE_HUMIDITYTEST_NO_SENSOR_ALERT_OK,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onBackPressed();
						}
					});
			AlertDialog dialog = alert.create();
			// Touching outside the dialog does not dismiss it, so the user has to press its
			// button.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}

		getExamConfig();
	}

	@Override
	protected void onDestroy() {
		// The isRegistered guard skips a second unregister when nextStep or the listener has
		// already removed it.
		if (sensorMgr != null && sensorLsnr != null && isRegistered)
			sensorMgr.unregisterListener(sensorLsnr);
		isRegistered = false;
		// Step 2 stops the timer loop, as in onBackPressed.
		step = 2;
		if (timerThread != null)
			timerThread.interrupt();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		CustomToast.makeText(this,
				R.string.LOCALIZE_HUMIDITYTEST_TOAST, 1)
				.show();
	}
}
