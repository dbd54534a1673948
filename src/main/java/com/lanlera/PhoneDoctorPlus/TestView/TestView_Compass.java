/*
 * Runs an interactive compass check that passes once the device has been turned through all
 * sixteen 22.5-degree heading sectors before a countdown runs out. Accelerometer and magnetometer
 * readings are low-pass filtered into an azimuth that rotates a pointer image and picks the sector
 * index handed to checkStep. Each newly reached sector is marked in per-segment flag arrays, drawn
 * blue onto a shared ring bitmap by background threads under the activity lock, and shown
 * meanwhile through two fade-in overlays. A one-second timer thread posts to a main-thread handler
 * that counts down, and reaching zero, all sixteen sectors, the fail button or back ends the
 * activity with an ITEM_ID and SCORE result.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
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
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

public class TestView_Compass extends Activity implements SensorEventListener{
	
	/**
	 * Sent as the ITEM_ID extra with every result, whether the SCORE is 100 or 0.
	 */
	private final static int __ITEM_ID  = 10;
	private final static int __ITEM_NUM = 1;
	/**
	 * Seconds allowed between newly reached sectors; checkStep resets the countdown to this value
	 * on each one.
	 */
	private final static int __STEP_TIME = 10;
	private final static String TAG_COMPASS = "Compass";
	
	private RelativeLayout totalLayout;
	private ImageButton backBtn, failBtn, timeBtn,helpBtn;
	private ImageView backgroundImage,compassEdge,pointer;
	private ImageView fadeinIndexImage,fadeinLastIndexImage;
	private Animation fadeInAnimation;
	
	private int screenWidth, screenHeight, screenWidth_70_percent,screenWidth_15_percent;
	
	/**
	 * Three parallel tables of 16 drawables indexed by segment: blue for a reached segment, link
	 * blue for a reached segment whose next segment is also reached, gray for the untouched ring.
	 * Segment i covers headings from 22.5*i up to 22.5*(i+1) degrees.
	 */
	final int blueEdgeIds[] = {   R.drawable.checkup_compass_s_blue00,R.drawable.checkup_compass_s_blue01,R.drawable.checkup_compass_s_blue02,R.drawable.checkup_compass_s_blue03,R.drawable.checkup_compass_s_blue04,R.drawable.checkup_compass_s_blue05,R.drawable.checkup_compass_s_blue06,R.drawable.checkup_compass_s_blue07,R.drawable.checkup_compass_s_blue08,R.drawable.checkup_compass_s_blue09,R.drawable.checkup_compass_s_blue10,R.drawable.checkup_compass_s_blue11,R.drawable.checkup_compass_s_blue12,R.drawable.checkup_compass_s_blue13,R.drawable.checkup_compass_s_blue14,R.drawable.checkup_compass_s_blue15};
	final int linkBlueEdgeIds[] = {   R.drawable.checkup_compass_s_link_blue00,R.drawable.checkup_compass_s_link_blue01,R.drawable.checkup_compass_s_link_blue02,R.drawable.checkup_compass_s_link_blue03,R.drawable.checkup_compass_s_link_blue04,R.drawable.checkup_compass_s_link_blue05,R.drawable.checkup_compass_s_link_blue06,R.drawable.checkup_compass_s_link_blue07,R.drawable.checkup_compass_s_link_blue08,R.drawable.checkup_compass_s_link_blue09,R.drawable.checkup_compass_s_link_blue10,R.drawable.checkup_compass_s_link_blue11,R.drawable.checkup_compass_s_link_blue12,R.drawable.checkup_compass_s_link_blue13,R.drawable.checkup_compass_s_link_blue14,R.drawable.checkup_compass_s_link_blue15};
	final int grayEdgeIds[] = {   R.drawable.checkup_compass_s_gray00,R.drawable.checkup_compass_s_gray01,R.drawable.checkup_compass_s_gray02,R.drawable.checkup_compass_s_gray03,R.drawable.checkup_compass_s_gray04,R.drawable.checkup_compass_s_gray05,R.drawable.checkup_compass_s_gray06,R.drawable.checkup_compass_s_gray07,R.drawable.checkup_compass_s_gray08,R.drawable.checkup_compass_s_gray09,R.drawable.checkup_compass_s_gray10,R.drawable.checkup_compass_s_gray11,R.drawable.checkup_compass_s_gray12,R.drawable.checkup_compass_s_gray13,R.drawable.checkup_compass_s_gray14,R.drawable.checkup_compass_s_gray15};
	
	private SensorManager mSensorManager;
	Sensor accelerometer;
	Sensor magnetometer;
	
	private DisplayMetrics metrics = new DisplayMetrics();

	/**
	 * 0 while the test runs, 1 when nextStep should report and finish, 2 once the screen is being
	 * left; the timer loop keeps posting ticks only while this is below 1.
	 */
	private int step = 0;
	private boolean isPaused = false;
	private boolean isPass = false;
	
	private int passTestCount = 0;
	private int stepRemainTime = __STEP_TIME;
	private int currentIndex = 0;	
	/**
	 * Number of sensor events ignored at start, counted across both sensors, so roughly five of
	 * each are dropped before filtering begins.
	 */
	private int skipPreActionCount = __STEP_TIME;

	/**
	 * isEdgePassTest marks reached segments; isLinkEdgeDraw and isEdgeDraw record which image was
	 * already painted on the ring bitmap, so each one is painted at most once.
	 */
	private boolean isEdgePassTest[] = new boolean[16];
	private boolean isLinkEdgeDraw[] = new boolean[16];
	private boolean isEdgeDraw[] = new boolean[16];

	
	/**
	 * Ring bitmap shown by compassEdge; it is drawn on from background threads and recycled in
	 * onDestroy, all under the activity's monitor.
	 */
	private Bitmap compassBitmap = null;
	
	//sensor
	private boolean isRegistered = false;
	private float currentDegree = 180f;
	/**
	 * Filtered gravity and geomagnetic vectors; they start at zero and approach real readings
	 * gradually, 3% per event.
	 */
	private float[] mGravity = new float[3];
	private float[] mGeomagnetic = new float[3];
	private float azimuth, azimuthFix, currentAzimuth;
	/**
	 * Output matrices for getRotationMatrix, reused on every sensor event to avoid allocation.
	 */
	private float Rr[] = new float[9];
	private float I[] = new float[9];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		setContentView(R.layout.testview_action);
		getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT,  ViewGroup.LayoutParams.FILL_PARENT);
		Log.d("CompassTest", "onCreate");
		findView();	
		getResolution();
		// step is still 0 here, so this call reports nothing.
		nextStep();
		
		fadeInAnimation = new AlphaAnimation(0, 1);
		fadeInAnimation.setDuration(500);

		// Without a compass the sensors are never looked up and the timer is never started, so
		// only the dialog below can end the screen.
		if(Util.hasFeature(this, PackageManager.FEATURE_SENSOR_COMPASS)){
			initSensor();
			if (timerThread == null) {
				timerThread = new Thread(myRunnable);
				timerThread.start();
			}
		}
		else{
			//no compass
			Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.LOCALIZE_COMPASSTEST_NO_COMPASS_ALERT_TITLE);
			builder.setMessage(R.string.LOCALIZE_COMPASSTEST_NO_COMPASS_ALERT);
			builder.setPositiveButton(R.string.LOCALIZE_COMPASSTEST_NO_COMPASS_ALERT_OK, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onBackPressed();
		    	}
			});
			AlertDialog alertDialog = builder.create();
			// Touching outside is ignored, so the OK button, which reports a score of 0 through
			// onBackPressed, is the way out of the dialog.
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
		
	}
	
	@Override
	public void onBackPressed() {
		unregisterCompass();
		// Setting step to 2 makes the timer loop exit after its current sleep; the interrupt only
		// cuts that sleep short.
		step = 2;
		if (timerThread != null) {
			timerThread.interrupt();
		}
		Intent intent = new Intent();
		intent.putExtra("ITEM_ID", __ITEM_ID);
		intent.putExtra("SCORE", 0);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Setting step past 0 stops the timer loop, as in onBackPressed.
		step = 2;
		if (timerThread != null) {
			timerThread.interrupt();
		}
		// Taken on the same monitor as the drawing threads in drawEdgeOnBitmap, so the bitmap is
		// not recycled during a draw; those threads then see it recycled or null and return.
		synchronized (this) {
			compassBitmap.recycle();
			compassBitmap = null;
		}
		System.gc();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Listening stops while the activity is in the background and resumes in onResume.
		unregisterCompass();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume follows onCreate, so sensors found by initSensor get registered here.
		registerCompass();
	}
	
	/**
	 * Margins place the view from the RelativeLayout's top-left corner.
	 */
	private RelativeLayout.LayoutParams generateLayoutParams(int left, int top, int width, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
		params.leftMargin = left;
		params.topMargin = top;
		return params;
	}
	
	private ImageView relativeLayoutAddView(RelativeLayout layout,int resource,int left, int top, int width, int height) {
		ImageView imageView = new ImageView(this);
		// A resource of -1 leaves the view empty; the fade overlays are created this way and
		// filled later in checkStep.
		if(resource != -1)
			imageView.setImageResource(resource);
		layout.addView(imageView, generateLayoutParams(left, top, width, height));
		return imageView;
	}
	
	private void findView() {
		totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
		backgroundImage = (ImageView) findViewById(R.id.background);
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		failBtn = (ImageButton) findViewById(R.id.failBtn);
		helpBtn = (ImageButton) findViewById(R.id.helpBtn);
		timeBtn = (ImageButton) findViewById(R.id.timeBtn);
		
		backBtn.setOnClickListener(backPressed);
		failBtn.setOnClickListener(failPressed);
		timeBtn.setOnClickListener(timePressed);
	}

	/**
	 * Display metrics give provisional sizes; the real ones come from the layout's measured size
	 * once the first layout pass finishes.
	 */
	private void getResolution() {
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		screenWidth_70_percent = screenWidth *7/10;
		screenWidth_15_percent = screenWidth *15/100;
		
		totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removed first so the views below are built only once, even though global layout
				// fires again for later changes.
				totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				screenWidth = totalLayout.getMeasuredWidth();
				screenHeight = totalLayout.getMeasuredHeight();
				// For a 1080-pixel-wide layout the ring square is 756 pixels with a 162-pixel left
				// margin, which centers it horizontally.
				screenWidth_70_percent = screenWidth *7/10;
				screenWidth_15_percent = screenWidth *15/100;
				// Views are stacked in the order added, so the pointer and fade overlays created
				// in drawCompass sit above the ring bitmap.
				drawCompass();
				drawDirections();
				layoutBack();
				layoutLogo();
			}
		});
	}
	
	private void drawWatermark(){
		int logoWidth = screenWidth * 3 / 5;	
		int logoHeight = logoWidth / 4;
		ImageView logo = new ImageView(this);
		logo.setImageResource(R.drawable.checkup_watermark);
		LayoutParams lp = new RelativeLayout.LayoutParams(logoWidth, logoHeight);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		totalLayout.addView(logo, lp);
	}
	private void drawDirections(){
		TextView direction = new TextView(this);
		direction.setPadding(40, 0, 40, 0);
		direction.setText(getString(R.string.LOCALIZE_COMPASSTEST_HELP00));
		direction.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		direction.setBackgroundColor(0);
		direction.setTextColor(Color.BLACK);
		direction.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Integer division happens before the multiply: a 1920-pixel height gives 1920/12 = 160,
		// then 1600.
		rlp.topMargin = screenHeight / 12 * 10;
		totalLayout.addView(direction, rlp);
	}
	
	private void drawCompass(){
		//background
		relativeLayoutAddView(totalLayout, R.drawable.checkup_compass_s_bg,screenWidth_15_percent,0, screenWidth_70_percent,ViewGroup.LayoutParams.MATCH_PARENT);
		//compass
		compassEdge = new ImageView(this); 
		// Square bitmap matching the ring's width; every segment image is scaled to this size
		// before being drawn onto it.
		compassBitmap = Bitmap.createBitmap(screenWidth_70_percent, screenWidth_70_percent, Config.ARGB_8888);
		// Each gray segment is drawn by its own background thread, so the ring can appear a moment
		// after the view is added.
		for(int i = 0;i!=grayEdgeIds.length; i++){
			Log.d(TAG_COMPASS, "Edge:" + i);
			drawEdgeOnBitmap(compassBitmap,grayEdgeIds[i]);
			isEdgePassTest[i] = false;
			isLinkEdgeDraw[i] = false;
			isEdgeDraw[i] = false;
		}
		Log.d(TAG_COMPASS, "drawCompass:2");
		compassEdge.setImageBitmap(compassBitmap);
		totalLayout.addView(compassEdge,generateLayoutParams(screenWidth_15_percent,0,screenWidth_70_percent,ViewGroup.LayoutParams.MATCH_PARENT));
		Log.d(TAG_COMPASS, "drawCompass:3");
		//pointer
		pointer = relativeLayoutAddView(totalLayout, R.drawable.checkup_compass_s_pointer,screenWidth_15_percent,0, screenWidth_70_percent,ViewGroup.LayoutParams.MATCH_PARENT);
	
		//fadeimage		
		fadeinLastIndexImage = relativeLayoutAddView(totalLayout,-1,screenWidth_15_percent,0, screenWidth_70_percent,ViewGroup.LayoutParams.MATCH_PARENT);
		// Added after fadeinLastIndexImage, so the current-segment overlay draws on top of the
		// link overlay.
		fadeinIndexImage = relativeLayoutAddView(totalLayout,-1,screenWidth_15_percent,0, screenWidth_70_percent,ViewGroup.LayoutParams.MATCH_PARENT);
		Log.d(TAG_COMPASS, "drawCompass:4");
	}
	
	private void layoutBack(){
		if(backBtn != null){
			// The layout's own back button is hidden and replaced by the arrow and label below,
			// which use the same backPressed listener.
			backBtn.setVisibility(View.GONE);
		}		
		
		Layer layer = new Layer(this, screenWidth, screenHeight);
	
		ImageView backImage = new ImageView(this);
		backImage.setScaleType(ScaleType.FIT_CENTER);
		backImage.setImageBitmap(Util.readBitMap(this, R.drawable.arrow));
		
		TextView backText = new TextView(this);		
		backText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
		backText.setGravity(Gravity.CENTER_VERTICAL);
		backText.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
		
		backText.setOnClickListener(backPressed);
		backImage.setOnClickListener(backPressed);
		
		RelativeLayout.LayoutParams layoutBackImage = layer.generateNewLayout(50, 50, 50, 45, true);
		totalLayout.addView(backImage, layoutBackImage);
		RelativeLayout.LayoutParams layoutBackText = layer.generateNewLayout(100, 40, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		totalLayout.addView(backText, layoutBackText);
	}
	private void layoutLogo(){
		ImageView logo = new ImageView(this);
		logo.setScaleType(ScaleType.FIT_CENTER);
		logo.setImageBitmap(Util.readBitMap(this, R.drawable.test_imt_logo));
		logo.setAlpha(0.4f);
		RelativeLayout.LayoutParams layoutLogo = new Layer(this, screenWidth, screenHeight).generateNewLayout(930, 50, 100, 100, true);
		totalLayout.addView(logo, layoutLogo);
	}
	
	//Action
	private void nextStep(){
		// Only step 1 acts; step 0 does nothing, and step 2 is set by the exit paths that finish
		// on their own.
		switch (step) {
		case 1:
			unregisterCompass();
			Intent intent = new Intent();
			intent.putExtra("ITEM_ID", __ITEM_ID);
			// isPass is set only when checkStep counts all 16 segments, so a timeout or the fail
			// button reports 0.
			if (isPass){
				intent.putExtra("SCORE", 100);
			}
			else{
				intent.putExtra("SCORE", 0);
			}
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
		

	private void registerCompass(){
		// Both sensors register with this activity as listener; isRegistered takes the
		// magnetometer's registration result.
		if(mSensorManager != null && accelerometer != null && magnetometer != null){
		    mSensorManager.registerListener(this, accelerometer,
		        SensorManager.SENSOR_DELAY_FASTEST);
		    isRegistered =
		    mSensorManager.registerListener(this, magnetometer,
		        SensorManager.SENSOR_DELAY_FASTEST);
		}
	}
	
	private void resetCompass(){
		if(isFirstTest){
			isFirstTest = false;
		}
		else{
			unregisterCompass();
			fadeinLastIndexImage.clearAnimation();
			fadeinIndexImage.clearAnimation();
			fadeinLastIndexImage.setImageBitmap(null);
			fadeinIndexImage.setImageBitmap(null);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if(compassBitmap != null  && !compassBitmap.isRecycled()){
						isPaused = true;
						Canvas canvas = new Canvas(compassBitmap);
		                canvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		                passTestCount = 0;
		    			stepRemainTime = __STEP_TIME;
						
						for(int i = 0;i!=grayEdgeIds.length; i++){
							isEdgePassTest[i] = false;
							isLinkEdgeDraw[i] = false;
							isEdgeDraw[i] = false;
							final int index = i;
							Bitmap bitmap = Bitmap.createScaledBitmap(Util.readBitMap(TestView_Compass.this, grayEdgeIds[index]), screenWidth_70_percent, screenWidth_70_percent, false);
							//Stop if the bitmap was released
							if(compassBitmap == null  || compassBitmap.isRecycled()){
								return;
							}
							Canvas canvas2 = new Canvas(compassBitmap);
							canvas2.drawBitmap(compassBitmap, 0, 0, null);
							canvas2.drawBitmap(bitmap, 0, 0, null);
						}
						
						registerCompass();
						isPaused = false;
					}
				}
			}
			).start();
		}
	}
	
	private void unregisterCompass(){
		if(mSensorManager != null){
			// unregisterListener(this) removes this listener from both sensors at once.
			if(isRegistered)
				mSensorManager.unregisterListener(this);
		}
		// Cleared in every case, so a repeated unregister is a no-op.
		isRegistered = false;
	}
	
	@Override
	public void onAccuracyChanged(Sensor arg0, int arg1) {	
	}
	
	private boolean isFirstTest = true;
	
	private void initSensor(){
		// getDefaultSensor may return null for either type, and registerCompass then registers
		// nothing.
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	    accelerometer = mSensorManager.getDefaultSensor(
	        Sensor.TYPE_ACCELEROMETER);
	    magnetometer = mSensorManager.getDefaultSensor(
	        Sensor.TYPE_MAGNETIC_FIELD);
	}
	
	//************** Control Panel ********************
	// onClickListener back pressed
	private View.OnClickListener backPressed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};

	// onClickListener fail pressed
	private View.OnClickListener failPressed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    // Setting step to 1 first lets nextStep report a score of 0 and finish; it also stops
		    // the timer loop.
		    step = 1;
			isPass = false;
			nextStep();
			if (timerThread != null) {
				timerThread.interrupt();
			}
        }
	};
	
	// onClickListener time pressed
	private View.OnClickListener timePressed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// While paused the handler skips the countdown; the image changes here only on
			// pausing, and on resume it is replaced at the next tick.
			isPaused = !isPaused;
			if (isPaused == true) {
				timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
			}
        }
	};
	
	private Thread timerThread = null;
	/**
	 * Created on the main thread during activity construction, so ticks posted from the timer
	 * thread run on the UI thread and can touch views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isPaused) {
				// Worked case: from 10 the first tick shows image 9 and the tenth shows 0; the
				// eleventh makes it -1, which raises step from 0 to 1 and ends the test.
				stepRemainTime--;
				if (stepRemainTime >= 0) {
					int image_id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_" + Integer.toString(stepRemainTime), null, null);
					timeBtn.setImageResource(image_id);
				}
				else {											// Next Step
	        		step++;
	        		nextStep();
				}
			}
			super.handleMessage(msg);
		}
	};
	
	private Runnable myRunnable = new Runnable() {
		public void run() {
			// Posts one tick per second; the interrupt in the exit paths is caught and printed, so
			// the loop ends only when step reaches 1 or more.
			while ( step < 1) {
				handler.sendEmptyMessage(0);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	//*****************************TEST ACTION*****************************
	
	private void checkStep(float headingAngel){
		// Truncation maps a heading to its sector, e.g. 100 / 22.5 = 4.44 gives segment 4;
		// headings lie in 0 to below 360, and the check for 16 folds a value of exactly 360 back
		// to 0.
		int index = (int)(((double)headingAngel)/22.5);
		if(index == 16){
			index = 0;
		}
		currentIndex = index;
				
		// Neighbours wrap around the ring: segment 0's previous is 15 and segment 15's next is 0.
		int lastIndex = index == 0 ? 15 : index -1;
		int nextIndex = index == 15 ? 0 : index +1;
		
		if(!isEdgePassTest[index]){	
			//fadein animation
			fadeinLastIndexImage.clearAnimation();
			fadeinIndexImage.clearAnimation();
								
			// Runs before this segment is marked, so the ring bitmap shows it only on a later
			// drawEdge call; until then the fade overlays below display it.
			drawEdge();
			isEdgePassTest[index] = true;
			
			//set pic
			if(isEdgePassTest[lastIndex]){			
				Bitmap bitmap = Util.readBitMap(this, linkBlueEdgeIds[lastIndex]);
				fadeinLastIndexImage.setImageBitmap(bitmap);
				fadeinLastIndexImage.startAnimation(fadeInAnimation);
			}
			// This segment fades in as a link image when its next segment is already reached,
			// otherwise as a plain blue segment.
			if(isEdgePassTest[nextIndex]){
				Bitmap bitmap = Util.readBitMap(this, linkBlueEdgeIds[currentIndex]);
				fadeinIndexImage.setImageBitmap(bitmap);
				fadeinIndexImage.startAnimation(fadeInAnimation);
			}
			else{
				Bitmap bitmap = Util.readBitMap(this, blueEdgeIds[currentIndex]);
				fadeinIndexImage.setImageBitmap(bitmap);
				fadeinIndexImage.startAnimation(fadeInAnimation);
			}
			// Only first visits reach here, so the count grows by one per distinct segment and
			// reaching 16 means every sector was seen.
			passTestCount ++;
			stepRemainTime = __STEP_TIME ;
			if(passTestCount == 16){
				step = 1;
				isPass = true;
				nextStep();
			}
		}
	}
	
	private void drawEdge(){
		for(int i = 0;i!=16; i++){
			if(isEdgePassTest[i]){
				int nextIndex = i == 15 ? 0 : i+1; 
				// A reached segment gets its link image once its next segment is reached too,
				// painted over any plain blue image drawn earlier.
				if(!isLinkEdgeDraw[i] && isEdgePassTest[nextIndex]){
					drawEdgeOnBitmap(compassBitmap,linkBlueEdgeIds[i]);
					isLinkEdgeDraw[i] = true;
				}
				else if(!isLinkEdgeDraw[i] && !isEdgeDraw[i]){
					drawEdgeOnBitmap(compassBitmap,blueEdgeIds[i]);
					isEdgeDraw[i] = true;
				}
			}
		}
	}
	
	private void drawEdgeOnBitmap(final Bitmap tempBitmap,int pic) {
		final int resource = pic;
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Decoding and scaling happen outside the lock, so only the final drawing waits on
				// the sensor callback and onDestroy.
				Bitmap bitmap = Bitmap.createScaledBitmap(Util.readBitMap(TestView_Compass.this, resource), screenWidth_70_percent, screenWidth_70_percent, false);
				synchronized (TestView_Compass.this) {
					//Stop if the bitmap was released
					if(compassBitmap == null  || compassBitmap.isRecycled()){
						return;
					}
					Canvas canvas = new Canvas(tempBitmap);
					canvas.drawBitmap(tempBitmap, 0, 0, null);
		         	canvas.drawBitmap(bitmap, 0, 0, null);
				}
			}
		});
		
		thread.start();
	}
	
	private boolean isOutOfRange(float azimuth4lineWithReverse, float azimuth){
		int max = (int)(azimuth4lineWithReverse+180f+22f);
		int min = (int)(azimuth4lineWithReverse+180f-22f);
		if(max > 360){
			if(azimuth>0)
				return (azimuth+180) < (min) ? true : false;
			else
				return (azimuth+180) > (max-360) ? true : false;
			
		}
		else if(min < 0){
			if(azimuth<0)
				return (azimuth+180) > (max) ? true : false;
			else
				return (azimuth+180) < (min+360) ? true : false;
			
		}
		else{
			if( (min) <= (azimuth+180) && (azimuth+180) <= (max))
				return false;
			else
				return true;
		}
	}
 
	@Override
	public void onSensorChanged(SensorEvent event) {
		// The count is only decremented here, so once it reaches 0 every later event is processed.
		if(skipPreActionCount > 0){
			skipPreActionCount--;
			return;
		}
			
		synchronized (this) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Exponential low-pass filter: each new reading contributes 3% and the previous
				// value 97%, which smooths jitter but makes the pointer lag after quick turns.
				final float alpha = 0.97f;
				mGravity[0] = alpha * mGravity[0] + (1 - alpha)
						* event.values[0];
				mGravity[1] = alpha * mGravity[1] + (1 - alpha)
						* event.values[1];
				mGravity[2] = alpha * mGravity[2] + (1 - alpha)
						* event.values[2];
			}

			if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				final float alpha = 0.97f;
				mGeomagnetic[0] = alpha * mGeomagnetic[0] + (1 - alpha)
						* event.values[0];
				mGeomagnetic[1] = alpha * mGeomagnetic[1] + (1 - alpha)
						* event.values[1];
				mGeomagnetic[2] = alpha * mGeomagnetic[2] + (1 - alpha)
						* event.values[2];
			}
			// Both filtered vectors are passed on every event from either sensor, so each reading
			// recomputes the orientation.
			boolean success = SensorManager.getRotationMatrix(Rr, I, mGravity,
					mGeomagnetic);

			 
			if (success && pointer != null) {
				float orientation[] = new float[3];
				SensorManager.getOrientation(Rr, orientation);
				// getOrientation gives azimuth in radians from -pi to pi; in degrees that is -180
				// to 180.
				azimuth = (float) Math.toDegrees(orientation[0]);
				// Adding 360 before the modulo keeps the result non-negative, e.g. -90 becomes
				// (270 + azimuthFix) % 360, which is 270 when azimuthFix is 0.
				azimuth = (azimuth + azimuthFix + 360) % 360;
				// Rotating by the negative azimuth about the image center turns the pointer
				// against the device's rotation, animating from the previous angle to the new one.
				Animation animation = new RotateAnimation(-currentAzimuth,
						-azimuth, Animation.RELATIVE_TO_SELF, 0.5f,
						Animation.RELATIVE_TO_SELF, 0.5f);
				currentAzimuth = azimuth;
				
				animation.setDuration(500);
				animation.setRepeatCount(0);
				// Fill-after keeps the pointer at its final angle once the 500 ms animation ends,
				// until the next event replaces it.
				animation.setFillAfter(true);
				currentAzimuth = azimuth;
				pointer.startAnimation(animation);
				if(azimuth > 0){
					// Heading is 180 minus azimuth, wrapped: azimuth 90 gives 90, azimuth 10 gives
					// 170, azimuth 350 gives 190; an azimuth of exactly 0 is skipped by the check
					// above.
					float headingAngel = azimuth<=180?180-azimuth:180+(360-azimuth);
					checkStep(headingAngel);
				}
				
			}

		}
	}
}
