/*
 * Runs one ambient-temperature check-up item as an Android activity and returns its score to the
 * caller. Once the layout has been measured, it draws the meter, back control and logo, then
 * checks for the sensor. If the sensor exists, it registers a listener and starts a thread that
 * posts one message a second to a handler, which counts down from __STEP_TIME. The listener marks
 * a fail when the temperature drifts past a configured threshold. Three steady readings, a fail
 * tap, the back button or the end of the countdown all finish the activity with ITEM_ID and a
 * SCORE of 100 or 0.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.base.view.CustomToast;
import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.List;

import org.json.JSONObject;

public class TestView_Temperature extends Activity {
	/**
	 * Countdown length in seconds, and the reset value that the listener's warm-up check is
	 * measured against.
	 */
	private static final int __STEP_TIME = 10;
	/**
	 * Item identifier, used both to look up the exam config and as the ITEM_ID extra in every
	 * result intent.
	 */
	private static final int __ITEM_ID = 32;
	private static final int __ITEM_NUM = 1;
	
	private SensorManager sensorMgr = null;
	private SensorEventListener sensorLsnr = null;
	
	private DisplayMetrics metrics = new DisplayMetrics();
	private int	screenWidth, screenHeight;

	private RelativeLayout totalLayout;
	private ImageButton backBtn, failBtn, helpBtn, timeBtn;
	private ImageView backgroundImage;
	private ImageView meterImg;
	private ImageView meterBarImg;
	private TextView sensorValueText;
	private int imageWidth;

	// item step, 0: measuring, 1: report result.
	private int step = 0;
	// pause/resume
	private boolean isPaused = false;
	private boolean isPass = true;
	private boolean isRegistered = false;
	/**
	 * Zero doubles as the "no baseline yet" marker, so a first reading of exactly 0 °C is never
	 * taken as the baseline.
	 */
	private float preTemperature = 0;
	// pass conditions
	private int passCnt = 0;
	private float FAIL_THRESHOLD;

	private int stepRemainTime = __STEP_TIME;
	private Thread timerThread = null;
	private Handler handler = new Handler(){
		// Runs on the UI thread once per timer tick. While paused it skips the decrement, so the
		// countdown freezes but sensor readings keep arriving. From 10 the ticks show images 9
		// down to 0; the eleventh tick reaches -1, advances step to 1 and reports the result.
		public void handleMessage(Message msg) {
			if (!isPaused) {
				stepRemainTime -= 1;
				if (stepRemainTime>=0) {
					Resources resources= getResources();
					// Builds the drawable name from the remaining seconds, for example 9 gives
					// checkup_countdown_9.
					int resID= resources.getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_"
                            + Integer.toString(stepRemainTime), null, null);
					timeBtn.setImageResource(resID);
				}
				else {
					step+= 1;
					nextStep();
				}
			}
			super.handleMessage(msg);
		}
		
	};
	private Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			// The loop exits only once step is 1 or more. An interrupt merely cuts the current
			// sleep short and is swallowed, so every stopping path also changes step.
			while (step<__ITEM_NUM) {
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
			// Sets step to 1 directly so nextStep reports a score of 0 and finishes, whatever time
			// remains.
			isPass = false;
			step = 1;
			nextStep();
			if (timerThread != null) {
				timerThread.interrupt();
			}
		}
	};
	
	private View.OnClickListener timePressed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Un-pausing sets no image here; the next tick overwrites the pause image with the
			// current countdown image.
			isPaused = !isPaused;
			if ( isPaused )
				timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
		}
	};
	
	private void checkSensor() {
		// Reached only from the layout callback, after drawMeter has created sensorValueText,
		// which the listener writes to on every reading.
		if(Util.hasSensor(TestView_Temperature.this, Sensor.TYPE_AMBIENT_TEMPERATURE)){
			// With step still 0, this registers the sensor listener before the timer starts
			// ticking.
			nextStep();
			if (timerThread == null) {
				timerThread = new Thread(myRunnable);
				timerThread.start();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.LOCALIZE_TEMPERATURETEST_NO_SENSOR_ALERT_TITLE);
			builder.setMessage(R.string.LOCALIZE_TEMPERATURETEST_NO_SENSOR_ALERT);
			builder.setPositiveButton(R.string.LOCALIZE_TEMPERATURETEST_NO_SENSOR_ALERT_OK, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onBackPressed();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
	
	private void drawMeter() {
		// The meter is a square three quarters of the measured width, for example 1080 px gives
		// 810 px, with a text panel of 810 × 101 below it.
		imageWidth = screenWidth*3/4;
		
		meterImg = new ImageView(this);
		meterImg.setImageResource(R.drawable.checkup_temperature_meter);
		// Explicit ids are needed because the text and bar are placed with rules relative to the
		// meter.
		meterImg.setId(123456);
		RelativeLayout.LayoutParams meterImgParams = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
		meterImgParams.addRule(RelativeLayout.CENTER_IN_PARENT,  RelativeLayout.TRUE);
		totalLayout.addView(meterImg, meterImgParams);

		int textPanelWidth = imageWidth;
		int textPanelHeight = textPanelWidth/8;
		sensorValueText = new TextView(this);
		sensorValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, 10));
		sensorValueText.setTextColor(Color.BLACK);
		sensorValueText.setTypeface(sensorValueText.getTypeface(), Typeface.BOLD);
		sensorValueText.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams sensorValueTextParams = new RelativeLayout.LayoutParams(textPanelWidth, textPanelHeight);
		sensorValueTextParams.addRule(RelativeLayout.ALIGN_LEFT, meterImg.getId());
		sensorValueTextParams.addRule(RelativeLayout.BELOW, meterImg.getId());
		totalLayout.addView(sensorValueText, sensorValueTextParams);

		meterBarImg = new ImageView(this);
		meterBarImg.setImageResource(R.drawable.checkup_temperature_meter_bar);
		meterBarImg.setId(23456);
		RelativeLayout.LayoutParams meterBarImgParams = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
		meterBarImgParams.addRule(RelativeLayout.ALIGN_TOP,  meterImg.getId());
		meterBarImgParams.addRule(RelativeLayout.ALIGN_LEFT,  meterImg.getId());
		// Added after the meter with the same size and top-left corner, so the bar is drawn over
		// the meter image.
		totalLayout.addView(meterBarImg, meterBarImgParams);
	}
	
	// Watermark centered at the bottom.
	private void drawWatermark(){
		// For a 1080 px wide layout, this gives a 648 × 162 image.
		int width = screenWidth*3/5;
		int height = width/4;
		
		ImageView australianIcon = new ImageView(TestView_Temperature.this);
		
		australianIcon.setImageResource(R.drawable.checkup_watermark);
        
        RelativeLayout.LayoutParams australianIconParams = new RelativeLayout.LayoutParams(width, height);
        australianIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        australianIconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        
        totalLayout.addView(australianIcon, australianIconParams);
	}
	
	private void findView(){
		totalLayout = (RelativeLayout)findViewById(R.id.totalLayout);
		backgroundImage = (ImageView)findViewById(R.id.background);
		backBtn = (ImageButton)findViewById(R.id.backBtn);
		failBtn = (ImageButton)findViewById(R.id.failBtn);
		helpBtn = (ImageButton)findViewById(R.id.helpBtn);
		timeBtn = (ImageButton)findViewById(R.id.timeBtn);
	}
	
	private void getExamConfig() {
		try {
			JSONObject examConfig = Util.getExamConfig(__ITEM_ID);
			// On any failure here, including a missing field or an unparsable number, the catch
			// falls back to Float.MIN_VALUE. That is the smallest positive float, so any change at
			// all between readings then counts as a fail.
			FAIL_THRESHOLD = Float.parseFloat(new JsonHelper().getField(examConfig.toString(), "FAIL_THRESHOLD"));
		} catch (Exception e) {
			FAIL_THRESHOLD = Float.MIN_VALUE;
		}
	}
	
	private void getResolution() {
		// Display size is only a first estimate; the callback below replaces it with the measured
		// size of the root layout.
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		// to make sure the size of the view is ok
		totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@SuppressWarnings("deprecation")
				@Override
				public void onGlobalLayout() {
					// Removed first so the drawing and sensor check run once, not on every later
					// layout pass.
					totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// here we can get the view size correctly
					screenWidth = totalLayout.getMeasuredWidth();
					screenHeight = totalLayout.getMeasuredHeight();
					
					drawMeter();
					
					// Layer 1: back button
					layoutBack();
					
					// Layer 2: logo
					layoutLogo();
					
					checkSensor();
				}
			}
		);
	}

	// IMT logo
	private void layoutLogo(){
		ImageView logo = new ImageView(this);
		logo.setScaleType(ScaleType.FIT_CENTER);
		logo.setImageBitmap(Util.readBitMap(this, R.drawable.test_imt_logo));
		// Added last, at 40% opacity, so it sits above the other views.
		logo.setAlpha(0.4f);
		Layer logoLayer = new Layer(this, screenWidth, screenHeight);
		RelativeLayout.LayoutParams logoParams = logoLayer.generateNewLayout(930, 50, 100, 100, true);
		totalLayout.addView(logo, logoParams);	// set to top
	}
	
	private void initSensor() {
		sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> sensorList = sensorMgr.getSensorList(Sensor.TYPE_AMBIENT_TEMPERATURE);
		
		sensorLsnr = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {}

			@Override
			public void onSensorChanged(SensorEvent event) {
				// The reading is shown even during warm-up; only the pass and fail logic waits.
				sensorValueText.setText(String.valueOf(Util.round(event.values[0], 2))+"°C");
				// Ignores readings until three ticks have passed, i.e. stepRemainTime has fallen
				// from 10 to 7.
				if ( stepRemainTime > __STEP_TIME - 3 ) {
					return;
				}

				if (preTemperature == 0)
					preTemperature = event.values[0];
				else {
					// Every later reading is compared with the first post-warm-up reading, not the
					// previous one. A reading of exactly 0 also fails. Once isPass is false,
					// nothing here sets it back to true.
					if (Math.abs(event.values[0] - preTemperature) > FAIL_THRESHOLD || event.values[0] == 0) {
						isPass = false;
					} else {
						passCnt++;
						// After three in-range readings while still passing, it stops listening
						// and zeroes the countdown. The next tick then drops below zero and
						// reports 100. A failed run just waits out the timer.
						if (passCnt >= 3 && isPass) {
							sensorMgr.unregisterListener(sensorLsnr);
							isRegistered = false;
							stepRemainTime = 0;
						}
					}
				}
			}
		};

		// With no sensor, or a failed registration, the result is a fail. Zeroing the countdown
		// makes the next tick finish the item.
		if (sensorList != null && sensorList.size() != 0) {
			isRegistered = sensorMgr.registerListener(sensorLsnr, sensorList.get(0), SensorManager.SENSOR_DELAY_FASTEST);
			if ( !isRegistered ) {
				isPass = false;
				stepRemainTime = 0;
			}
		} else {
			isPass = false;
			stepRemainTime = 0;
		}
	}
	
	// Layer 1: back button
	private void layoutBack() {
		if(backBtn != null){
			// The layout's own back button is hidden and replaced by an arrow and a label that are
			// sized through Layer. Both are wired to the same back handler.
			backBtn.setVisibility(View.GONE);
		}
		Layer layerLayer = new Layer(this, screenWidth, screenHeight);

		ImageView back = new ImageView(this);
		back.setScaleType(ScaleType.FIT_CENTER);
		Bitmap backArrow = Util.readBitMap(this, R.drawable.arrow);
		back.setImageBitmap(backArrow);

		TextView backText = new TextView(this);
		backText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		backText.setGravity(Gravity.CENTER_VERTICAL);
		backText.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);	// reuse
		backText.setOnClickListener(backPressed);
		back.setOnClickListener(backPressed);

		RelativeLayout.LayoutParams paramsImg = layerLayer.generateNewLayout(50, 50, 50, 45, true);
		totalLayout.addView(back, paramsImg);

		RelativeLayout.LayoutParams paramsText = layerLayer.generateNewLayout(100, 40, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		totalLayout.addView(backText, paramsText);
	}

	private void nextStep() {
		// Step 0 starts measuring and step 1 reports. Any other value, such as the 2 set by back
		// or destroy, does nothing, so a late tick cannot report twice.
		switch (step) {
			case 0:
				initSensor();
				break;
			case 1:
				// clean up
				if(sensorMgr != null && sensorLsnr != null && isRegistered){
					sensorMgr.unregisterListener(sensorLsnr);
				}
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
			default:
				break;
		}
	}
	
	private void moveMeterBarAnimation(final int distance) {
		if ( meterBarImg == null )
			return;
		// Bouncing stops once the countdown has run out or been zeroed.
		if ( stepRemainTime <= 0 )
			return;
		
		TranslateAnimation rotateAnimation = new TranslateAnimation(0, 0, 0, distance);
		rotateAnimation.setDuration(1000);
		rotateAnimation.setRepeatCount(0);
		// The translation is not kept after the animation ends, so the end callback moves the bar
		// by the same distance through topMargin and then starts the opposite move. This makes the
		// bar bounce between two positions one second at a time.
		rotateAnimation.setFillAfter(false);
		rotateAnimation.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				RelativeLayout.LayoutParams paramsImg = (RelativeLayout.LayoutParams)meterBarImg.getLayoutParams();
				paramsImg.topMargin += distance;
				meterBarImg.setLayoutParams(paramsImg);
				moveMeterBarAnimation(distance*-1);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationStart(Animation animation) {}
		});
		meterBarImg.startAnimation(rotateAnimation);
	}
	
	@Override
	public void onBackPressed() {
		// clean up
		if(sensorMgr != null && sensorLsnr != null && isRegistered){
			sensorMgr.unregisterListener(sensorLsnr);
		}
		// Step 2 ends the timer loop and makes nextStep a no-op. It is set before the interrupt so
		// the woken thread sees it and exits.
		step = 2;
		if ( timerThread != null )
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
		getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);

		// findView must run first because getResolution attaches its listener to totalLayout.
		findView();

		getResolution();
		
		backBtn.setOnClickListener(backPressed);
		failBtn.setOnClickListener(failPressed);
		timeBtn.setOnClickListener(timePressed);

		// This runs before the layout callback fires, so the threshold is set before any reading
		// is compared.
		getExamConfig();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// For an 810 px meter the bar moves 40 px each way. On the first resume the layout
		// callback has not yet built the bar, so the call returns at the null check.
		moveMeterBarAnimation(imageWidth/20);
	}

	@Override
	protected void onDestroy() {
		if(sensorMgr != null && sensorLsnr != null && isRegistered){
			sensorMgr.unregisterListener(sensorLsnr);
		}
		isRegistered = false;
		step = 2;
		if ( timerThread != null )
			timerThread.interrupt();
		// Dropping queued ticks keeps the handler from touching views or calling finish after the
		// activity is destroyed.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		CustomToast.makeText(this, R.string.LOCALIZE_TEMPERATURETEST_TOAST, Toast.LENGTH_LONG).show();
	}
}
