/*
 * Runs a tilt test in which the gravity sensor rolls a ball across a full-screen layout toward
 * three randomly placed targets, and each target blows up when the ball reaches it. onCreate looks
 * up the views and calls getResolution. A one-shot layout listener then measures the screen, draws
 * the ball and looks up the sensor. If a sensor exists, it draws the targets, starts a one-second
 * timer thread and registers for sensor events. The timer thread posts to a main-thread handler
 * that counts down, and when the count runs out, nextStep returns ITEM_ID and a SCORE of 100 or 0
 * through setResult and finishes.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.Random;

public class TestView_Direction extends Activity implements SensorEventListener
{
	/**
	 * Scales each sensor reading into a speed change per event, so a reading of 9.8 adds about
	 * 0.29 pixels per event to the speed.
	 */
	private static final float __SPEED_SLOW_RATIO = 0.03f;
	/**
	 * Caps the speed in pixels per sensor event on each axis.
	 */
	private static final int __MAX_SPEED = 5;
	private static final int __ITEM_ID = 7;
	/**
	 * Number of playing steps; the timer thread loops only while step is below this.
	 */
	private static final int __ITEM_NUM = 1;
	private static final int __NUMBER_OF_HOLE =3;
	/**
	 * Seconds on the countdown, which is restored each time a target is hit.
	 */
	private static final int __STEP_TIME = 10;
	private static final int __BLOWUP_ANIMATION_TIME = 1000;

	private Sensor sensor;
	private SensorManager sensorManager;

	// variable for drawing ball
	private RelativeLayout totalLayout;
	private int screenWidth;
	private int screenHeight;
	private ImageView backgroundImage;
	private ImageButton backBtn;
	private ImageButton failBtn;
	private ImageButton timeBtn;
	private ImageView ballImg;
	private ImageButton helpBtn;
	private ImageView[] holeImg;
	/**
	 * Row 0 holds each target's left margin and row 1 its top margin, so these are top-left
	 * corners; chkTouch adds half of imgWidth to get the centers.
	 */
	private int[][] coreCoord;
	/**
	 * Parallel to holeImg and coreCoord; an entry set to true is never cleared.
	 */
	private boolean[] isTouched;
	/**
	 * Side length of the ball and of every target, set in drawBall to one sixth of the width.
	 */
	private int imgWidth;

	/**
	 * Speeds persist between sensor events, so the ball keeps its momentum until it is clamped or
	 * hits a wall.
	 */
	private float speedX = 0;
	private float speedY = 0;

	private DisplayMetrics metrics = new DisplayMetrics();

	// for test process
	private int step = 0;
	private boolean isPaused = false;
	private boolean isPass = false;
	private boolean isRegistered = false;
	/**
	 * Drops by one per handler tick; chkFinish forces it to 0 so that the next tick goes negative
	 * and ends the step.
	 */
	private int stepRemainTime = __STEP_TIME;
	private Thread timerThread = null;

	/**
	 * run when a hole touched perfectly
	 */
	private void blowupHole(final int i){
		// The fade and the fivefold scale around the center share the one-second duration; because
		// fillAfter is false, the view reverts at the end, so it is hidden instead.
		AnimationSet animationSet = new AnimationSet(true);
		AlphaAnimation ala = new AlphaAnimation( 1.0f, 0.0f);
		ScaleAnimation sa = new ScaleAnimation(1.0f, 5.0f, 1.0f, 5.0f,Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF,  0.5f);
		animationSet.addAnimation(ala);
		animationSet.addAnimation(sa);
		animationSet.setDuration(__BLOWUP_ANIMATION_TIME);
		animationSet.setFillAfter(false);
		animationSet.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			// chkFinish runs only after the animation ends, so the last target's blow-up plays
			// before the result is reported.
			public void onAnimationEnd(Animation animation) {
				holeImg[i].setVisibility(View.GONE);
				chkFinish();
			}
		});
		holeImg[i].startAnimation(animationSet);
	}

	private void chkFinish(){
		// The test passes only when every target has been touched; the next timer tick then moves
		// step to 1 and reports SCORE 100.
		boolean isAllTouched = true;
		for(int i = 0; i < __NUMBER_OF_HOLE; ++i){
			if(isTouched[i] == false){
				isAllTouched = false;
				break;
			}
		}
		if(isAllTouched == true){
			isPass = true;
			stepRemainTime = 0;
		}
	}

	/**
	 * check touched or not
	 */
	private void chkTouch(final int x, final int y){
		// Treats a target as hit when the ball center is less than one imgWidth from the target
		// center. With imgWidth 180 and the centers 100 pixels apart horizontally, 10000 < 32400
		// counts as a hit. At most one target is taken per call.
		for(int i = 0; i < __NUMBER_OF_HOLE; ++i){
			if(isTouched[i] == false){
				int xl = Math.abs(x - (coreCoord[0][i] + imgWidth / 2));
				int yl = Math.abs(y - (coreCoord[1][i] + imgWidth / 2));
				int arc = (xl * xl) + (yl * yl);
				if(arc < Math.pow(imgWidth, 2)){
					isTouched[i] = true;
					stepRemainTime = __STEP_TIME;
					blowupHole(i);
					break;
				}
			}
		}
	}

	/**
	 * draw target
	 */
	private void drawBall(){
		// imgWidth must be set here before drawHole and moveBall use it.
		imgWidth = screenWidth / 6;
		ballImg = new ImageView(this);
		Bitmap bitmap = Util.readBitMap(this, R.drawable.checkup_touch_circle_core);
		ballImg.setImageBitmap(bitmap);
		RelativeLayout.LayoutParams ballLayout = new RelativeLayout.LayoutParams(imgWidth, imgWidth);
		ballLayout.leftMargin = (screenWidth - imgWidth) / 2;
		ballLayout.topMargin = (screenHeight - imgWidth) / 2;
		totalLayout.addView(ballImg, ballLayout);
	}

	/**
	 * draw holes to pass
	 *
	 */
	private void drawHole(int n){
		holeImg = new ImageView[n];
		coreCoord = new int [2][n];
		isTouched = new boolean[n];
		Random r = new Random();
		for(int i = 0; i < n; ++i){
			int x, y;
			while(true){
				// Gives x in the range from imgWidth/2 up to screenWidth minus 1.5 imgWidth. For a
				// width of 1080 and imgWidth 180, nextInt(720)+90 yields 90 to 809. nextInt needs
				// a positive bound, which holds for y only while the height exceeds a third of the
				// width.
				x = r.nextInt(screenWidth - 2 * imgWidth) + imgWidth / 2;
				y = r.nextInt(screenHeight - 2 * imgWidth) + imgWidth / 2;
				boolean pass = true;
				// Rejection sampling that redraws until the new corner is at least imgWidth from
				// every earlier corner; the loop has no retry limit.
				for(int j = 0; j < i; ++j){
					int xl = Math.abs(x - coreCoord[0][j]);
					int yl = Math.abs(y - coreCoord[1][j]);
					// non overlapping holeImg
					if(Math.pow((xl * xl) + (yl * yl), 0.5) < imgWidth){
						pass = false;
						break;
					}
				}

				if(pass)
					break;
			}
			isTouched[i] = false;
			coreCoord[0][i] = x;
			coreCoord[1][i] = y;

			holeImg[i] = new ImageView(this);
			Bitmap bitmap = Util.readBitMap(this, R.drawable.checkup_direction_circle_target);
			holeImg[i].setImageBitmap(bitmap);

			RelativeLayout.LayoutParams holeParams = new RelativeLayout.LayoutParams(imgWidth, imgWidth);
			holeParams.leftMargin = x;
			holeParams.topMargin = y;
			totalLayout.addView(holeImg[i], holeParams);
		}
		// The ball was added before the targets, so it is raised to stay drawn above them.
		ballImg.bringToFront();
	}

	private void drawWatermark()
	{
		// The watermark is three fifths of the screen wide with a 4:1 aspect ratio, centered at
		// the bottom.
		int width = screenWidth * 3 / 5;
		int height = width / 4;
		ImageView iv = new ImageView(this);
		iv.setImageResource(R.drawable.checkup_watermark);
		RelativeLayout.LayoutParams params =new  RelativeLayout.LayoutParams(width, height);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		totalLayout.addView(iv, params);
	}

	private void findView(){
		totalLayout = (RelativeLayout)findViewById(R.id.totalLayout);
		backgroundImage = (ImageView)findViewById(R.id.background);
		backBtn = (ImageButton)findViewById(R.id.backBtn);
		failBtn = (ImageButton)findViewById(R.id.failBtn);
		helpBtn = (ImageButton)findViewById(R.id.helpBtn);
		timeBtn = (ImageButton)findViewById(R.id.timeBtn);
	}

	private void getResolution(){
		// The display metrics serve only as a first guess; the listener replaces them with the
		// measured layout size.
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// Removing the listener first keeps this setup from running again on later layout
				// passes.
				totalLayout.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
				screenWidth = totalLayout.getMeasuredWidth();
				screenHeight = totalLayout.getMeasuredHeight();
        // The order matters: drawBall sets imgWidth for the targets, and initSensor must run
        // before the null check on sensor.
        drawBall();
        initSensor();
				layoutBack();
				layoutLogo();
        if(sensor == null){
          // alert no support
          AlertDialog.Builder b = new AlertDialog.Builder(TestView_Direction.this);
          b.setTitle(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_TITLE);
          b.setMessage(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT);
          b.setPositiveButton(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_OK, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which) {
              onBackPressed();
						}
					});
          AlertDialog al = b.create();
          al.setCanceledOnTouchOutside(false);
          al.show();
        } else {
          // With step still 0, nextStep draws the targets; the null check keeps the timer from
          // being started twice.
          nextStep();
          if(timerThread == null){
            timerThread = new Thread(myRunnable);
            timerThread.start();
          }
          // The fastest delivery rate is used because speeds are counted per event, so the ball's
          // pace depends on how often events arrive.
          isRegistered = sensorManager.registerListener(TestView_Direction.this,
            sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
			}
		});
	}

	private void initSensor(){
		sensorManager = (SensorManager)this.getSystemService(SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
	}

	private void layoutBack(){
		if(backBtn != null){
			backBtn.setVisibility(View.GONE);
		}
		Layer l = new Layer(this, screenWidth, screenHeight);
		// back img
		ImageView backImg = new ImageView(this);
		backImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Bitmap bitmap = Util.readBitMap(this, R.drawable.arrow);
		backImg.setImageBitmap(bitmap);
		// "back"
		TextView backTxt = new TextView(this);
		backTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		backTxt.setGravity(Gravity.CENTER_VERTICAL);
		backTxt.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);

		backTxt.setOnClickListener(backPressed);
		backImg.setOnClickListener(backPressed);

		// Layer turns these layout numbers into parameters sized to the measured screen.
		RelativeLayout.LayoutParams params = l.generateNewLayout(50, 50, 50, 45, true);
		totalLayout.addView(backImg, params);

		RelativeLayout.LayoutParams params2 = l.generateNewLayout(100, 40, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		totalLayout.addView(backTxt, params2);
	}

	private void layoutLogo(){
		ImageView logo = new ImageView(this);
		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Bitmap bitmap = Util.readBitMap(this, R.drawable.test_imt_logo);
		logo.setImageBitmap(bitmap);
		logo.setAlpha(0.4f);
		Layer l = new Layer(this, screenWidth, screenHeight);
		RelativeLayout.LayoutParams params = l.generateNewLayout(930, 50, 100, 100, true);
		totalLayout.addView(logo, params);
	}
	/**
	 * move ball using sensor value
	 */
	private void moveBall(float x, float y){
		// X is negated and Y is not, because the screen's Y axis grows downward while the sensor's
		// grows upward.
		speedX += x * __SPEED_SLOW_RATIO * (-1);
		speedY += y * __SPEED_SLOW_RATIO;
		// limit speed of ball
		if(Math.abs(speedX) > __MAX_SPEED){
			if(speedX >= 0){
				speedX = __MAX_SPEED;
			}
			else{
				speedX = -__MAX_SPEED;
			}
		}
		// limit speed of ball
		if(Math.abs(speedY) > __MAX_SPEED){
			if(speedY >= 0){
				speedY = __MAX_SPEED;
			}
			else{
				speedY = - __MAX_SPEED;
			}
		}
		// move ball
		RelativeLayout.LayoutParams ballLayout = (RelativeLayout.LayoutParams)ballImg.getLayoutParams();
		// The margins are ints, so the compound assignment truncates; a speed below one pixel in
		// size moves nothing while it keeps building.
		ballLayout.leftMargin += speedX;
		ballLayout.topMargin += speedY;
		// boundary check of ball
		if(ballLayout.leftMargin < 0){
			ballLayout.leftMargin = 0;
			speedX = 0;
		}
		else if(ballLayout.leftMargin > screenWidth - imgWidth){
			ballLayout.leftMargin = screenWidth - imgWidth;
			speedX = 0;
		}

		if(ballLayout.topMargin < 0){
			ballLayout.topMargin = 0;
			speedY = 0;
		}
		else if(ballLayout.topMargin > screenHeight - imgWidth){
			ballLayout.topMargin = screenHeight - imgWidth;
			speedY = 0;
		}
		ballImg.setLayoutParams(ballLayout);
		// Passes the ball's center, which chkTouch compares against target centers.
		chkTouch(ballLayout.leftMargin + imgWidth / 2, ballLayout.topMargin + imgWidth / 2);
	}

	/**
	 * move to next step
	 *
	 */
	private void nextStep(){
		// Step 0 starts play and step 1 reports the result and finishes; other values do nothing.
		switch(step){
		case 0:
			isPass = false;
			drawHole(__NUMBER_OF_HOLE);
			break;
		case 1:
			// The listener is removed before finishing so no further sensor events reach moveBall.
			if(sensorManager != null && isRegistered){
				sensorManager.unregisterListener(this);
			}
			isRegistered = false;
			Intent data = new Intent();
			data.putExtra("ITEM_ID", __ITEM_ID);
			if(isPass){
				data.putExtra("SCORE", 100);
			}
			else{
				data.putExtra("SCORE", 0);
			}
			this.setResult(RESULT_OK, data);
			this.finish();
			break;
		}
	}

	private View.OnClickListener backPressed = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	private View.OnClickListener failPressed = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Forces the result step. isPass is still false unless every target was already
			// touched, and step 1 also ends the timer loop.
			step = 1;
			nextStep();
			if(timerThread != null){
				// The interrupt only cuts the current sleep short; the loop stops because step is
				// no longer below __ITEM_NUM.
				timerThread.interrupt();
			}
		}
	};

	private View.OnClickListener timePressed = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Pausing stops both the ball in onSensorChanged and the countdown in handleMessage.
			isPaused = !isPaused;
			if(isPaused){
				timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
			}
		}
	};

	/**
	 * Created during field initialization on the main thread, so the countdown image and nextStep
	 * run on the UI thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg){
			if(!isPaused){
			stepRemainTime--;
			if(stepRemainTime >= 0){
				// update step remain time
				int img = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_" + Integer.toString(stepRemainTime), null, null);
				timeBtn.setImageResource(img);
			}
			else{
				// next step
				stepRemainTime = __STEP_TIME;
				step++;
				nextStep();
			}
		}
			super.handleMessage(msg); 
		}
	};

	private Runnable myRunnable = new Runnable() { 
        public void run() { 
        	// Posts one tick per second until step reaches 1 on timeout or fail, or is pushed past
        	// that by back or destroy.
        	while(step < __ITEM_NUM){
        		handler.sendEmptyMessage(0); 
	        	try {
	        		Thread.sleep(1000);
	        	} catch (InterruptedException e) {
	        		e.printStackTrace();
	        	}
        	}
        }
	};

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Always reports SCORE 0, and it does not call the superclass, so the result is set before
	 * finish.
	 */
	public void onBackPressed(){
		if(sensorManager != null && isRegistered){
			sensorManager.unregisterListener(TestView_Direction.this);
		}
		isRegistered = false;
		// Puts step past __ITEM_NUM so the timer thread exits its loop.
		step = __ITEM_NUM + 1;
		if(timerThread != null){
			timerThread.interrupt();
		}
		Intent data = new Intent();
		data.putExtra("ITEM_ID", __ITEM_ID);
		data.putExtra("SCORE", 0);
		this.setResult(RESULT_OK, data);
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	            WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.setContentView(R.layout.testview_action);
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

		findView();
		getResolution();

		backBtn.setOnClickListener(backPressed);
		failBtn.setOnClickListener(failPressed);
		timeBtn.setOnClickListener(timePressed);
	}

	@Override
	protected void onDestroy() {
		if(sensorManager != null && isRegistered){
			sensorManager.unregisterListener(this);
		}
		isRegistered = false;
		step = __ITEM_NUM + 1;
		if(timerThread != null){
			timerThread.interrupt();
		}
		// Drops any ticks already queued so that no handler work runs after destroy.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void onSensorChanged(SensorEvent e) {
		if(!isPaused){
			// DATA_X and DATA_Y index the first two gravity components.
			moveBall(e.values[SensorManager.DATA_X], e.values[SensorManager.DATA_Y]);
		}
	}
}
