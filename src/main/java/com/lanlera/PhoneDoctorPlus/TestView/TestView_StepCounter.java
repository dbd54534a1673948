/*
 * Runs a step-sensor test: once the layout is measured it draws an animated walking figure and a
 * step count, checks that the device has both step counter and step detector features, and
 * registers one step listener. A background thread posts a message to the handler every second,
 * and the handler counts down from ten seconds; each sensor event below five steps resets the
 * countdown, and reaching five steps sets the pass flag and zeroes it. When the countdown drops
 * below zero, step becomes 1 and nextStep unregisters the listeners and returns ITEM_ID with SCORE
 * 100 or 0. The step field is shared with the thread: its loop runs only while step is 0, and the
 * exit paths set it to 1 or 2.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.base.view.CustomToast;
import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TestView_StepCounter extends Activity
{
	/*
	 * TODO: The identifier for the item being displayed
	 */
	private static final int __ITEM_ID = 35;
	/*
	 * TODO: The number of items that are available to test
	 */
	private static final int __ITEM_NUM = 1;
	
	/*
	 * TODO: The layout components must be defined here.
	 */
	private RelativeLayout totalLayout;
	private ImageView backgroundImage;
	private ImageButton backBtn, failBtn, helpBtn, timeBtn;
	private TextView sensorValueText;
	
	ImageView manImage;
	/**
	 * A negative value means no step-counter event has arrived yet; the first event only sets this
	 * and is not counted as a step.
	 */
	private float sensorOffsetValue = -1f;
	/**
	 * Steps counted by whichever listener is registered; the test passes when this reaches 5.
	 */
	private int sensorDetectValue = 0;
	private SensorManager sensorMgr = null;
	private SensorEventListener sensorLsnr = null;
	private SensorEventListener sensorLsnr_sd = null;
	private DisplayMetrics metrics = new DisplayMetrics();
	/*
	 * TODO: The variable used to determine the size of the screen
	 */
	private int screenHeight, screenWidth;
	/*
	 * TODO: The variables used to contain overall state for the activity
	 */
	private int step = 0;
	private boolean isPaused = false, isPass = false;
	/**
	 * Set from the registerListener return value, so unregistering is only attempted for a
	 * listener that was actually registered.
	 */
	private boolean isRegistered = false, isRegistered_sd = false;
	private Timer timer;
	/**
	 * Seconds the countdown starts from; it is restored after every sensor event while fewer than
	 * five steps are counted.
	 */
	private static final int __STEP_TIME = 10;
	private int stepRemainTime = __STEP_TIME;
	/**
	 * Twelve frames cycled by animTask every 50 ms, so one full walk cycle takes 600 ms.
	 */
	private int animFrame [] = {
			R.drawable.checkup_step_animation_00,
			R.drawable.checkup_step_animation_01,
			R.drawable.checkup_step_animation_02,
			R.drawable.checkup_step_animation_03,
			R.drawable.checkup_step_animation_04,
			R.drawable.checkup_step_animation_05,
			R.drawable.checkup_step_animation_06,
			R.drawable.checkup_step_animation_07,
			R.drawable.checkup_step_animation_08,
			R.drawable.checkup_step_animation_09,
			R.drawable.checkup_step_animation_10,
			R.drawable.checkup_step_animation_11
			};
	/**
	 * Caches each decoded frame by its index, so each bitmap is read only once across all cycles.
	 */
	private Map<Integer, Bitmap> animMap = new HashMap<Integer, Bitmap>();
	private int animIndex = 0;
	/**
	 * Started at most once in checkSensor and interrupted on every exit path so it wakes from its
	 * sleep.
	 */
	private Thread timerThread = null;
	
	/*
	 * TODO: The methods used to pop up alerts
	 */
	private void checkSensor(){
		// The test starts only when both features are reported; otherwise the alert below is
		// shown.
		boolean isFeature = Util.hasFeature(this, PackageManager.FEATURE_SENSOR_STEP_COUNTER);
		boolean isFeature_sd = Util.hasFeature(this, PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
		if(isFeature && isFeature_sd){
			nextStep();
			if(timerThread == null){
				timerThread = new Thread(myRunnable);
				timerThread.start();
			}
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.LOCALIZE_STEPTEST_NO_SENSOR_ALERT_TITLE);
			builder.setMessage(R.string.LOCALIZE_STEPTEST_NO_SENSOR_ALERT);
			builder.setPositiveButton(R.string.LOCALIZE_STEPTEST_NO_SENSOR_ALERT_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Leaving through onBackPressed reports a score of 0 for a device without the
					// sensors.
					onBackPressed();
				}
			});
			AlertDialog dialog = builder.create();
			// Taps outside the dialog do not dismiss it, so the user has to confirm with the
			// button.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}
	
	private void drawMan(){
		// Example: a 1080x1920 layout gives an 810x960 figure centred in the parent.
		int heightPixels = screenHeight / 2;
		int widthPixels = screenWidth * 3/4;
		
		manImage = new ImageView(this);
		// A fixed id lets the text below refer to the figure in its ALIGN_LEFT and BELOW rules.
		manImage.setId(123456);
		manImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		RelativeLayout.LayoutParams manLayout =new RelativeLayout.LayoutParams(widthPixels, heightPixels);
		manLayout.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		totalLayout.addView(manImage, manLayout);
		
		// Integer division: 810/8 = 101, times 2 = 202 pixels for the text height.
		heightPixels = widthPixels/8*2;
		sensorValueText = new TextView(this);
		// Same format the listeners write, so the text does not change shape on the first step.
		sensorValueText.setText("0/5 Step");
		sensorValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, 10)*2);
		sensorValueText.setTextColor(Color.BLACK);
		sensorValueText.setTypeface(sensorValueText.getTypeface(), Typeface.BOLD);
		sensorValueText.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams txtLayout =new RelativeLayout.LayoutParams(widthPixels, heightPixels);
		txtLayout.addRule(RelativeLayout.ALIGN_LEFT, manImage.getId());
		txtLayout.addRule(RelativeLayout.BELOW, manImage.getId());
		totalLayout.addView(sensorValueText, txtLayout);
		
		timer = new Timer();
		// The first frame is sent immediately and then one every 50 ms from the Timer thread;
		// animHandler does the actual drawing.
		timer.schedule(animTask, 0, 50);
	}
	
	private void drawWatermark() {
		ImageView imgView;
		RelativeLayout.LayoutParams params;
		int width = screenWidth;
		int height = screenHeight;
		
		// Example: a width of 1080 gives a 648x162 watermark centred at the bottom.
		width = width * 3 / 5;
		height = width / 4;

		imgView = new ImageView(this);
		imgView.setImageResource(R.drawable.checkup_watermark);
		params = new RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		totalLayout.addView(imgView, params);
	}
	
	private void findView(){
		totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
		
		backgroundImage = (ImageView) findViewById(R.id.background);
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		failBtn = (ImageButton) findViewById(R.id.failBtn);
		helpBtn = (ImageButton) findViewById(R.id.helpBtn);
		timeBtn = (ImageButton) findViewById(R.id.timeBtn);
	}
	
	private void getResolution() {
		// Provisional size from the display; it is replaced by the measured layout size once
		// layout completes.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Removed first so this one-time setup runs once, even though layout
						// passes repeat; otherwise the views would be added again on each pass.
						totalLayout.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
						screenWidth = totalLayout.getMeasuredWidth();
						screenHeight = totalLayout.getMeasuredHeight();
						
						drawMan();
						layoutBack();
						layoutLogo();
						
						// Called last, so sensorValueText already exists before any listener can
						// update it.
						checkSensor();
					}
		});
	}

	private void initSensor(){
		 sensorMgr = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		 List<Sensor> sensors = sensorMgr.getSensorList(Sensor.TYPE_STEP_COUNTER);
		 List<Sensor> sensors_sd = sensorMgr.getSensorList(Sensor.TYPE_STEP_DETECTOR);
		 sensorLsnr = new SensorEventListener() {
				@Override
				public void onAccuracyChanged(Sensor arg0, int arg1) {
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					if(event == null){
						return;
					}
					
					Log.d("StepCounterTest", "onSensorChanged:"+event.values[0]);
					
					// The step counter reports a running total, so the first event is only a
					// baseline. Each later event adds one whatever its value. Example: with events
					// 1200, 1201 …, the first sets the offset to 1199, and the next five bring the
					// count to 5.
					if(sensorOffsetValue<0){
						sensorOffsetValue = event.values[0]-1;
					}else{
						sensorDetectValue++;
						sensorValueText.setText(String.valueOf(sensorDetectValue)+"/5 Step");
					}
					
					// At five steps, the countdown is set to 0 so the next handler tick drops it
					// below zero and ends the test within about a second.
					if(sensorDetectValue>=5){
						if(isRegistered){
							sensorMgr.unregisterListener(sensorLsnr);
						}
						isRegistered = false;
						isPass = true;
						stepRemainTime = 0;
					}else{
						// The countdown restarts on every step, so the test only times out after
						// about ten seconds with no steps.
						stepRemainTime = __STEP_TIME;
					}
				}
			};
			
			sensorLsnr_sd = new SensorEventListener() {
				@Override
				public void onAccuracyChanged(Sensor arg0, int arg1) {
				}

				@Override
				public void onSensorChanged(SensorEvent event) {
					if(event == null){
						return;
					}
					Log.d("StepDetectorTest", "onSensorChanged:"+event.values[0]);
					// The step detector reports 1.0 for each step, so only positive values are
					// counted.
					if(event.values[0]>0){
						sensorDetectValue++;
					}
					
					sensorValueText.setText(String.valueOf(sensorDetectValue)+"/5 Step");
					
					if(sensorDetectValue>=5){
						if(isRegistered_sd){
							sensorMgr.unregisterListener(sensorLsnr_sd);
						}
						isRegistered_sd = false;
						isPass = true;
						stepRemainTime = 0;
					}else{
						stepRemainTime = __STEP_TIME;
					}
				}
			};
		
			
			// Only one listener is ever registered: the counter is preferred, and the detector is
			// used only when no counter sensor is listed.
			if(sensors!=null && sensors.size()>0){
				isRegistered = sensorMgr.registerListener(sensorLsnr, sensors.get(0), SensorManager.SENSOR_DELAY_FASTEST);
			}else if(sensors_sd!=null && sensors_sd.size()>0){
				isRegistered_sd = sensorMgr.registerListener(sensorLsnr_sd, sensors_sd.get(0), SensorManager.SENSOR_DELAY_FASTEST);
			}
	}
	
	private void layoutBack(){
		// Hides the layout's own back button and draws an arrow and a text label positioned
		// through Layer instead.
		if(backBtn!=null){
			backBtn.setVisibility(View.GONE);
		}
		Layer layout = new Layer(this, this.screenWidth, this.screenHeight);
		
		ImageView img = new ImageView(this);
		img.setScaleType(ScaleType.FIT_CENTER);
		img.setImageBitmap(Util.readBitMap(this, R.drawable.arrow));
		
		TextView back = new TextView(this);
		back.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		back.setGravity(Gravity.CENTER_VERTICAL);
		back.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
		// The arrow and the label share one listener, so both leave with score 0.
		back.setOnClickListener(backPressed);
		img.setOnClickListener(backPressed);
		
		RelativeLayout.LayoutParams locArrow = layout.generateNewLayout(50, 50, 50, 45, true);
		totalLayout.addView(img, locArrow);
		
		RelativeLayout.LayoutParams locBack = layout.generateNewLayout(100, 40, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		totalLayout.addView(back, locBack);
	}
	
	private void layoutLogo(){
		ImageView img = new ImageView(this);
		img.setScaleType(ScaleType.FIT_CENTER);
		// The logo is drawn at 40% opacity.
		img.setAlpha(0.4f);
		img.setImageBitmap(Util.readBitMap(this, R.drawable.test_imt_logo));
		Layer layout = new Layer(this, this.screenWidth, this.screenHeight);
		RelativeLayout.LayoutParams locLogo = layout.generateNewLayout(930, 50, 100, 100, true);
		totalLayout.addView(img, locLogo);
	}
	
	/*
	 * TODO: The neccessary methods to keep track of the steps
	 */
	
	private void nextStep(){
		// Step 0 starts the sensors and step 1 reports the result; step 2, set on exit, matches no
		// case and does nothing.
		switch(step){
		case 0:{
			initSensor();
			break;
		}
		
		case 1:{
			if(sensorMgr!=null && sensorLsnr!=null && isRegistered){
				sensorMgr.unregisterListener(sensorLsnr);
			}
			
			if(sensorMgr!=null && sensorLsnr_sd!=null && isRegistered_sd){
				sensorMgr.unregisterListener(sensorLsnr_sd);
			}
			
			// Cleared so that onDestroy does not try to unregister the listeners again.
			isRegistered=false;
			isRegistered_sd=false;
			
			Intent result = new Intent();
			result.putExtra("ITEM_ID", __ITEM_ID);
			if(isPass){
				result.putExtra("SCORE", 100);
			}else{
				result.putExtra("SCORE", 0);
			}
			
			// RESULT_OK is returned for both outcomes; only SCORE tells pass from fail.
			setResult(Activity.RESULT_OK, result);
			
			finish();
			break;
		}
		
		}	
	}
	
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			// While paused the thread keeps sending ticks, but the countdown stays frozen.
			if (isPaused) {
				/* Does nothing, not count anything */
			}else{
				// Example: starting from 10, the first tick shows image 9; after image 0 is shown,
				// the next tick reaches -1 and ends the test.
				stepRemainTime--;
				if (stepRemainTime >= 0) {
					// The drawable name is built from the remaining seconds, for example
					// checkup_countdown_7 for 7.
					int timeId = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_"
						+ Integer.toString(stepRemainTime), null, null);
					timeBtn.setImageResource(timeId);
				} else {
					/* Time out */
					step++;
					nextStep();
				}
			}//End of if-else isPaused
			super.handleMessage(msg);
		};
	};
	
	private Runnable myRunnable = new Runnable() {
		@Override
		public void run() {			
			// The loop ticks once a second. An interrupt only cuts the sleep short, and the loop
			// then rechecks step.
			while(step < 1){
				handler.sendEmptyMessage(0);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}//End of while
		}
	};
	
	private TimerTask animTask = new TimerTask() {
		@Override
		public void run() {
			// Wraps the index back to 0 after frame 11.
			if(animIndex >= animFrame.length) {
				animIndex = 0;
			}
			// The frame index travels as the message's what field, so the image is set by
			// animHandler rather than on the Timer thread.
			animHandler.sendEmptyMessage(animIndex);
			animIndex++;
		}
	};

	private Handler animHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The first cycle decodes each frame and stores it; later cycles reuse the stored
			// bitmaps.
			if (animMap.containsKey(msg.what)
					&& animMap.get(msg.what) != null) {
				manImage.setImageBitmap(animMap.get(msg.what));
			} else {
				Bitmap manBitmap = Util.readBitMap(TestView_StepCounter.this,
						animFrame[msg.what]);
				manImage.setImageBitmap(manBitmap);
				animMap.put(msg.what, manBitmap);
			}

		}
	};

	/*
	 * TODO: Associate functionality with each of the activity buttons
	 */
	
	private View.OnClickListener backPressed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
	
	private View.OnClickListener failPressed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The test ends at once; the score is still 100 if five steps were already counted.
			step = 1; nextStep();
			if(timerThread != null){
				timerThread.interrupt();
			}
		}		
	};
	
	private View.OnClickListener timePressed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Toggles the pause. Resuming leaves the pause image in place until the next tick
			// draws the countdown again.
			isPaused = !isPaused;
			if (isPaused) {
				timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
			}
			
		}
	};

	/*
	 * TODO: Define the system components used to display the activity
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.testview_action);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		findView();
		// The figure, buttons and sensor start are deferred until the layout has been measured.
		getResolution();

		backBtn.setOnClickListener(backPressed);
		failBtn.setOnClickListener(failPressed);
		timeBtn.setOnClickListener(timePressed);		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		CustomToast.makeText(this, R.string.LOCALIZE_STEPTEST_TOAST, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer stops the animation task from sending further frames.
		if(timer != null) {
			timer.cancel();
		}
		if(sensorMgr!=null && sensorLsnr!=null && isRegistered){
			sensorMgr.unregisterListener(sensorLsnr);
		}
		if(sensorMgr!=null && sensorLsnr_sd!=null && isRegistered_sd){
			sensorMgr.unregisterListener(sensorLsnr_sd);
		}
		isRegistered = false;
		isRegistered_sd = false;
		// Setting step to 2 ends the tick loop, and the interrupt wakes the thread from its sleep.
		step = 2;
		if(timerThread != null){
			timerThread.interrupt();
		}
	}

	@Override
	public void onBackPressed() {
		if(sensorMgr!=null && sensorLsnr!=null && isRegistered){
			sensorMgr.unregisterListener(sensorLsnr);
		}
		
		if(sensorMgr!=null && sensorLsnr_sd!=null && isRegistered_sd){
			sensorMgr.unregisterListener(sensorLsnr_sd);
		}
		step = 2;
		if(timerThread != null){
			timerThread.interrupt();
		}
		// Backing out always reports a score of 0, even after five steps have been counted.
		Intent result = new Intent();
		result.putExtra("ITEM_ID", __ITEM_ID);
		result.putExtra("SCORE", 0);
		setResult(Activity.RESULT_OK, result);
		finish();
	}
}
