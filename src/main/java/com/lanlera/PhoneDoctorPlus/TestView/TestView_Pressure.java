/*
 * Runs a one-step barometer check. With a pressure sensor present, onCreate registers a listener
 * on the first pressure sensor and starts a thread that posts one tick per second to handler,
 * which counts down from 10 on the countdown button. Readings are ignored for three ticks. Later
 * ones are compared with the first kept reading: any change above FAIL_THRESHOLD, or a zero
 * reading, fails, while five steady readings stop the listener and end the countdown early. When
 * the count drops below 0, step becomes 1 and nextStep unregisters and finishes with ITEM_ID 34
 * and SCORE 100 or 0; back, the fail button and the no-sensor alert exit with score 0.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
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

public class TestView_Pressure extends Activity {
	private SensorManager sensorMgr = null;
	private	SensorEventListener sensorLsnr = null;
	private static final int __ITEM_NUM = 1;
	private static final int __ITEM_ID = 34;
	/**
	 * Largest allowed drift from the baseline reading, loaded in getExamConfig.
	 */
	private float FAIL_THRESHOLD;
	/**
	 * Countdown length in one-second ticks.
	 */
	private static final int __STEP_TIME = 10;
	
	private ImageButton failBtn;				// Fail button
	private ImageButton helpBtn;
	private ImageButton timeBtn;
	private ImageButton backBtn;
	private ImageView backgroundImage;
	private ImageView pointerImg;
	private RelativeLayout totalLayout;		// The Background Layout
	private DisplayMetrics metrics = new DisplayMetrics();
	private TextView sensorValueText;
	private int screenWidth;				// get real width/height of the screen with top&bottom bar
    private int screenHeight;
	/**
	 * 0 while measuring and 1 (__ITEM_NUM) to finish; back and destroy set 2, which ends the timer
	 * loop and matches no case in nextStep.
	 */
	private int step = 0;
	private boolean isPaused = false;
	/**
	 * Starts true and is only ever cleared, so one bad reading or a failed registration fails the
	 * whole run.
	 */
	private boolean isPass = true;
	/**
	 * Lets the listener be unregistered only while it is live.
	 */
	private boolean isRegistered = false;
	/**
	 * True while the pointer rotates; blocks new rotations and holds back early completion.
	 */
	private boolean isAnimation = false;
	private float currentDegree = 0;
	/**
	 * 0 means no baseline yet.
	 */
	private float prePressure = 0;
	/**
	 * Readings within the threshold since the baseline was taken.
	 */
	private int passCnt = 0;
	private int stepRemainTime = __STEP_TIME;
	private Thread timerThread = null;
	
	private Handler handler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		// While paused no tick is counted, so both the countdown and the end of the test wait.
    		if( !isPaused ) {
    			// Example: from 10 the first tick shows checkup_countdown_9; the tick after the
    			// one showing 0 gives -1 and finishes, about 11 seconds in all.
    			stepRemainTime--;
    			if( stepRemainTime>=0 ) {
        			// The drawable is looked up by name from the remaining seconds, so images for
        			// 0 through 9 are needed.
        			int ResId= getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_" + Integer.toString(stepRemainTime), null, null);
        			timeBtn.setImageResource(ResId);
        		}
        		else {
        			step++;
        			nextStep();
        		}
    		}
            super.handleMessage(msg);
    	}
    };
    
    private Runnable myRunnable = new Runnable(){
        public void run() {
            // An interrupt does not end this loop, because the catch does not return; it stops
            // only once step reaches 1 or more, which is why failPressed, onBackPressed and
            // onDestroy all move step on.
            while(step < __ITEM_NUM)
            {
            	handler.sendEmptyMessage(0);
                try { Thread.sleep(1000);}
                catch (InterruptedException e) 
                { e.printStackTrace(); }
            }
        }
	};
	
	private void initSensor() 
    {
    	Log.e("debug", "initSensor");
    	// Obtain the sensor service
		sensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
		List<Sensor> sensors = sensorMgr.getSensorList(Sensor.TYPE_PRESSURE);
		
		sensorLsnr = new SensorEventListener() {
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {	}
			
			@Override
	        public void onSensorChanged(SensorEvent e) {
				Log.e("debug", "onSensorChanged");
				Log.d("PressureTest", passCnt+" onSensorChanged : "+e.values[0]);	//값이 실시간으로 오는지 확인위해
				// Readings count once the handler has lowered the time to 7; onCreate loads
				// FAIL_THRESHOLD before any tick is handled, so the threshold is set by then.
				if( stepRemainTime>__STEP_TIME-3 ) {	//처음 3초간은 값을 받아오지 않는다. (첨엔 0이 들어올 수 있다.)
					return;
				}
				sensorValueText.setText( String.valueOf(Util.round(e.values[0], 1)) + " hPa" );//text로 표시하고	
				// prePressure never moves after this, so each later reading is compared with this
				// one baseline, not with the previous reading.
				if( prePressure==0 )			//처음 초기화
					prePressure = e.values[0];
				else {
					// Example: baseline 1013.2 with threshold 0.5: 1013.5 differs by 0.3 and
					// counts toward passCnt, 1014.0 differs by 0.8 and fails. With the
					// Float.MIN_VALUE fallback, any change at all fails.
					if( Math.abs(e.values[0]-prePressure) > FAIL_THRESHOLD || e.values[0]==0 )	// FAIL_THRESHOLD 이상 변하면, 어디선가 압력을 가했다고 보고....
						isPass = false;			// isPass 가 false 처리된다. 
					else {
						passCnt++;		// 디바이스가 처음 값 셋팅후 pass 여부 데이터 갯수 설정
						// Zeroing stepRemainTime makes the next tick go below 0 and finish. It
						// also needs isPass, so a failed run keeps the listener until the full
						// countdown ends.
						if( passCnt>=5 && isPass && !isAnimation ) {		//회전이 끝나고 및 0이 아닌 정상값들을  5보다 더 받고 때에는 더이상 안받게 하려고..
							sensorMgr.unregisterListener(sensorLsnr);	// 등록해제
							isRegistered = false;
							stepRemainTime = 0;
						}
					}
				}
				
	            // Maps 0 to 3000 onto a 0 to 180 degree gauge sweep; e.g. 1013.25 gives about 60.8
	            // degrees.
	            float degree = e.values[0]>=3000 ? 180 : e.values[0] * 180 / 3000;	//게이지 내의 포인팅을 증가하고 감소시키고 할 수 있도록 하기 위해서 추가
	            degree = degree < 0 ? 0 : degree;									//각도가 0 미만일 때에는 0으로 수정
	            pointerRotateAnimation(degree);										//포인터 회전	
	        }
		};
		
		//sensor값 일정 하나 참조하여서 사용하면, list의 첫번째 사용
		if (sensors != null && sensors.size() != 0) {
			// Only the first sensor in the list is used, at the fastest rate.
			isRegistered = sensorMgr.registerListener(sensorLsnr, sensors.get(0), SensorManager.SENSOR_DELAY_FASTEST);
			// A failed registration, like an empty list below, fails the test and zeroes the
			// countdown so the next tick finishes it.
			if( !isRegistered )
			{
				isPass = false;
				stepRemainTime = 0;
			}
		}
		else {
			isPass = false;
			stepRemainTime = 0;
		}
    }
	
    private void getResolution() {
    	// Getting the resolution of the device and making the background image and all buttons according to it
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	screenWidth = metrics.widthPixels;
    	screenHeight = metrics.heightPixels;
    	
    	// run after layout has been done
    	totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
         	@Override
         	public void onGlobalLayout() {
         		// Removing the listener first keeps the gauge, back controls and logo from being
         		// added again on every later layout pass.
         		totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
         		// The measured size of the root layout replaces the display metrics from above.
         		screenWidth = totalLayout.getMeasuredWidth();
         		screenHeight = totalLayout.getMeasuredHeight();
         		
         		// Draw gauge
         		drawMeter();
         		
         		/* Modify the 'Back' button */
         		layoutBack();
         		
         		/* Modify the logo */
         		layoutLogo();
         	}
         });
	}
	
	private void drawWatermark() {
   	 	int width, height;
   	 	// Example: 1080 px wide gives a 648 by 162 image pinned bottom center.
   	 	width = screenWidth * 3 / 5;
   	 	height = width / 4;
   	 	
   	 	/* Add the water mark */
   	 	ImageView waterMark = new ImageView(this);
   	 	waterMark.setImageResource(R.drawable.checkup_watermark);
   	 	RelativeLayout.LayoutParams waterMarkParam = new RelativeLayout.LayoutParams(width, height);
   	 	waterMarkParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
   	 	waterMarkParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
   	 	// add view
   	 	totalLayout.addView(waterMark, waterMarkParam);
	}
	
	private void drawMeter() {
    	// Draw the meter in the center of the screen 
		int meterWidth, meterHeight;
		meterWidth = screenWidth * 3 / 4;
		meterHeight = screenHeight / 2;
		
		ImageView gaugeView = new ImageView(this);
		pointerImg = new ImageView(this);
    	gaugeView.setImageResource(R.drawable.checkup_pressure_gauge);
    	pointerImg.setImageResource(R.drawable.checkup_pressure_pointer);
    	
    	// A fixed id lets the value text align to the gauge below.
    	gaugeView.setId(123456);	// set Id of gaugeView to 123456
    	gaugeView.setScaleType(ScaleType.FIT_CENTER);
    	RelativeLayout.LayoutParams gaugeParams = new RelativeLayout.LayoutParams(meterWidth, meterHeight);
    	gaugeParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
    	// add view
		totalLayout.addView(gaugeView, gaugeParams);
		// The pointer shares the gauge's centered box, so it turns over the gauge face.
		totalLayout.addView(pointerImg, gaugeParams);
		
		// set sensor value text view
		int textHeight = meterWidth / 8;
		sensorValueText = new TextView(this);
		sensorValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, 10)*1.5f);
		sensorValueText.setTextColor(Color.WHITE);
		sensorValueText.setTypeface(sensorValueText.getTypeface(), Typeface.BOLD);
		sensorValueText.setGravity(Gravity.CENTER);
		sensorValueText.setText("0 hPa");
		RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(meterWidth, textHeight);
		valueParams.addRule(RelativeLayout.ALIGN_LEFT, gaugeView.getId());
		valueParams.addRule(RelativeLayout.ALIGN_BOTTOM, gaugeView.getId());
		valueParams.bottomMargin = meterWidth/6;
		// add view
		totalLayout.addView(sensorValueText, valueParams);
    }
    
    private void layoutBack() {
    	// The layout's back button is hidden; the arrow and label added here both call
    	// onBackPressed.
    	if( backBtn!=null )
    		backBtn.setVisibility(View.GONE);
    	
    	Layer layer = new Layer(this, screenWidth, screenHeight);
		RelativeLayout.LayoutParams l;
		
		ImageView goBack = new ImageView(this);
		goBack.setScaleType(ScaleType.FIT_CENTER);
		goBack.setImageBitmap(Util.readBitMap(this, R.drawable.arrow));
		
		TextView back = new TextView(this);
		back.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		back.setGravity(Gravity.CENTER_VERTICAL);
		back.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
		back.setOnClickListener(backPressed);
		
		goBack.setOnClickListener(backPressed);
		
		l = layer.generateNewLayout(50, 50, 50, 45, true);
		totalLayout.addView(goBack, l);
		l = layer.generateNewLayout(100, 40, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
		totalLayout.addView(back, l);
	}
    
    private void layoutLogo() {
		
		ImageView logoView = new ImageView(this);
		logoView.setScaleType(ScaleType.FIT_CENTER);
		logoView.setImageBitmap(Util.readBitMap(this, R.drawable.test_imt_logo));
		logoView.setAlpha(0.4f);
		Layer layer = new Layer(this, screenWidth, screenHeight);
		RelativeLayout.LayoutParams l;
		
		l = layer.generateNewLayout(930, 50, 100, 100, true);
		totalLayout.addView(logoView, l);
	}
    
    private OnClickListener backPressed = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
    
    private OnClickListener failPressed = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Jumping to step 1 makes nextStep finish at once with score 0; the interrupt only
			// wakes the timer, and step 1 ends its loop.
			step = __ITEM_NUM;
			isPass = false;
			nextStep();
			if( timerThread!=null )
				timerThread.interrupt();
		}
	};
	
    private OnClickListener timePressed = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// On resume the next tick redraws the number over the pause icon.
			isPaused = !isPaused;
			if( isPaused )
				timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
		}
	};
    
	private void findView() {
		totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
		backgroundImage = (ImageView) findViewById(R.id.background);
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		failBtn = (ImageButton) findViewById(R.id.failBtn);
		helpBtn = (ImageButton) findViewById(R.id.helpBtn);
		timeBtn = (ImageButton) findViewById(R.id.timeBtn);
	}
	
	/**
	 * Called with step 0 from onCreate to start listening and with step 1 from the handler or the
	 * fail button to finish; any other value does nothing.
	 */
	private void nextStep() {
    	switch(step) {
    	case 0:
    		/* Start listening to the pressure sensor */
    		initSensor();
    		break;
    		
    	case (__ITEM_NUM):
    		if( sensorMgr!=null && sensorLsnr!=null && isRegistered ) {
    			sensorMgr.unregisterListener(sensorLsnr);
    		}
    		isRegistered = false;
    		
    		// Pressure test is finished
    		Intent intent = new Intent();
			intent.putExtra("ITEM_ID", __ITEM_ID);
			if( isPass )
				intent.putExtra("SCORE", 100);
			else
				intent.putExtra("SCORE", 0);
			this.setResult(RESULT_OK, intent);
			this.finish();
    		break;
    	}
    }
    
    /**
     * Any exception, such as a missing or non-numeric field, falls back to Float.MIN_VALUE, the
     * smallest positive float.
     */
    private void getExamConfig() {
    	try {
			JSONObject obj = Util.getExamConfig(__ITEM_ID);
			JsonHelper jh = new JsonHelper();
			FAIL_THRESHOLD = Float.parseFloat( jh.getField(obj.toString(), "FAIL_THRESHOLD") );
		} catch (Exception e) {
			FAIL_THRESHOLD = Float.MIN_VALUE;
		}
    }
    
    private void pointerRotateAnimation(final float degree) {
    	// Readings that arrive during a rotation, or that land on the current angle, leave the
    	// pointer alone; nothing is queued, so it catches up on a later reading.
    	if( !isAnimation && degree!=currentDegree ) {//아직 회전중이지않고
    		isAnimation = true;
    		// Rotates about the image center from the last angle reached; fillAfter holds the end
    		// angle, and onAnimationEnd stores it as the next start.
    		RotateAnimation rotateAnim = new RotateAnimation(currentDegree, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    		
			rotateAnim.setDuration(1000);
			rotateAnim.setFillAfter(true);
	    	rotateAnim.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimation = false;
					currentDegree = degree;
				}// 재생이 끝나면 isAnimation를 false로
			});
	    	if( pointerImg!=null )
	    		pointerImg.startAnimation(rotateAnim);		//아니면 회전시키기 시작
    	}
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		
		/* Make the activity have no title (Full screen) */
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.testview_action);
		this.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT, WindowManager.LayoutParams.FILL_PARENT);

		findView();

		// Needs totalLayout, so it must follow findView.
		getResolution();
		
		backBtn.setOnClickListener(backPressed);
		failBtn.setOnClickListener(failPressed);
		timeBtn.setOnClickListener(timePressed);
		
		// Get all sensor devices
		if( Util.hasSensor(this, Sensor.TYPE_PRESSURE ) ) {
			nextStep();
			// Start timer
			if( timerThread==null ) {
				timerThread = new Thread(myRunnable);
				timerThread.start();
			}
		}
		// Device doesn't has pressure sensor
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.LOCALIZE_PRESSURETEST_NO_SENSOR_ALERT_TITLE);
			builder.setMessage(R.string.LOCALIZE_PRESSURETEST_NO_SENSOR_ALERT);
			builder.setPositiveButton(R.string.LOCALIZE_PRESSURETEST_NO_SENSOR_ALERT_OK,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onBackPressed();
				}
			});

			AlertDialog introAlert = builder.create();
			// Touches outside do not dismiss the alert.
			introAlert.setCanceledOnTouchOutside( false );
			introAlert.show();
		}
		getExamConfig();
	}
	
	@Override
	protected void onDestroy() {
		if( sensorMgr!=null && sensorLsnr!=null && isRegistered )
			sensorMgr.unregisterListener(sensorLsnr);
		isRegistered = false;
		// Step 2 ends the timer loop, and removing queued messages keeps pending ticks from
		// reaching nextStep after destroy.
		step = __ITEM_NUM+1;
		if(timerThread!=null)
			timerThread.interrupt();
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		if( sensorMgr!=null && sensorLsnr!=null && isRegistered )
			sensorMgr.unregisterListener(sensorLsnr);
		step = __ITEM_NUM+1;
		if(timerThread!=null)
			timerThread.interrupt();
		Intent intent = new Intent();
		intent.putExtra("ITEM_ID", __ITEM_ID);
		// Back always scores 0, even after steady readings.
		intent.putExtra("SCORE", 0);
		this.setResult(RESULT_OK, intent);
		this.finish();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Shown on every start, including a return to this activity.
		CustomToast.makeText(this, R.string.LOCALIZE_PRESSURETEST_TOAST, Toast.LENGTH_LONG).show();
	}
}
