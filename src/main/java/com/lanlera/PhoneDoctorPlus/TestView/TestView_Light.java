/*
 * Runs a light-sensor check as a full-screen activity and returns a pass or fail score to its
 * caller. After the first layout pass it draws a dark and a lit phone image with a lux readout. It
 * then either registers a light-sensor listener and starts a thread that posts one tick per second
 * to a UI handler, or shows an alert when Util.hasSensor finds no light sensor. The listener
 * counts readings at or above a configured threshold and swaps the images, while the handler
 * counts the shared stepRemainTime down and, once it drops below zero, advances step so nextStep
 * reports the score. The shared step field also ends the tick loop: it is set to 1 on completion
 * or the fail button, and to 2 on back or destroy.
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
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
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
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.List;

import org.json.JSONObject;

//////////////////////////////////////////////////////////////////////////////////////////////////
/* CONTENT:
 * This class is the Light Sensor Test view. It will show the testing UI and run the flow of this
 * test item, including initializing the sensor, processing sensor value and returning test result.
 */
//////////////////////////////////////////////////////////////////////////////////////////////////
public class TestView_Light extends Activity {
    /*final*/ private static final int __STEP_TIME = 10;
    /*final*/ private static final int __ITEM_NUM = 1;
    /*final*/ private static final int __ITEM_ID = 45;
    
    // Total layout.
    private RelativeLayout totalLayout = null;
    
    // Background image.
    private ImageView backgroundImage = null;
    // Back button and fail button and help button.
    private ImageButton backBtn = null;
    private ImageButton failBtn = null;
    private ImageButton helpBtn = null;

    // Timer button to show timer progress.
    private ImageButton timeBtn = null;
    
    // Sensor manager and listener.
    private SensorManager sensorMgr = null;
    private SensorEventListener sensorLsnr = null;
    
    // Phone images and text view to display sensor value.
    private ImageView phoneLightImg;
    private ImageView phoneNoLightImg;
    private TextView sensorValueText;
    
    // Screen resolution variables.
    private DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Starts as display pixels and is replaced by the measured size of totalLayout before anything
     * is drawn.
     */
    private int screenWidth;
    private int screenHeight;
    
    // Test Variables.
    private int step = 0;
    /**
     * Toggled by the timer button; while true the handler skips the countdown, though the tick
     * thread keeps posting.
     */
    private boolean isPaused = false;
    /**
     * Set only when passCnt reaches 4 in the sensor listener; either this or a passCnt of at least
     * 2 gives SCORE 100 in nextStep.
     */
    private boolean isPass = false;
    /**
     * Guards the unregister calls in nextStep, onBackPressed and onDestroy so they run only while
     * the listener is registered.
     */
    private boolean isRegistered = false;
    /**
     * Counts every sensor event at or above PASS_THRESHOLD, not only consecutive ones; 4 ends the
     * test early, and 2 is enough for a pass score.
     */
    private int passCnt = 0;
    /**
     * The initial -1 marks that no reading has arrived yet; the listener uses it to restart the
     * countdown on the first event.
     */
    private int sensorValue = -1;
    
    // Time limit.
    private int stepRemainTime = __STEP_TIME;
    /**
     * Created once in the layout callback; its loop runs while step is below 1.
     */
    private Thread timerThread = null;
    
    // Pass threshold read from config.
    private int PASS_THRESHOLD;
    
    // Time handler. This handler help updating UI.
    private Handler handler = new Handler() 
    { 
        // Runs on the UI thread once per tick from myRunnable, so it may touch views; without
        // sensor events this is the only thing that lowers stepRemainTime.
        public void handleMessage(Message msg) 
        { 
        	if(!isPaused){
	        	// If the no-light phone image is fully opaque.
	        	if(phoneNoLightImg.getAlpha() == 1.0f){
	        		stepRemainTime--;
	        	}
	        	
	        	// If time not run out, update time.
	        	if(stepRemainTime >= 0){
	    			Resources resources = getResources();
	   	            // Builds the drawable name from the remaining seconds, e.g. 7 gives
	   	            // checkup_countdown_7; only values from 0 to 10 reach this line.
	   	            int timeImgID = resources.getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_"+Integer.toString(stepRemainTime), null, null);
	   	            timeBtn.setImageResource(timeImgID);
	        	}
	        	// Go next step.
	        	else{
	            	// Moving step from 0 to 1 ends myRunnable's loop and makes nextStep report the
	            	// result; e.g. starting from 10, the eleventh decrementing tick gives -1 and
	            	// lands here.
	            	step++;
	            	nextStep();	
	        	}
        	}
            super.handleMessage(msg); 
        } 
    }; 
    
    // My runnable. Send empty message to handler for updating UI.
    private Runnable myRunnable = new Runnable() { 
        public void run() { 
            // Each caller sets step before it interrupts, so a sleep cut short exits the loop
            // instead of posting another tick.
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
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /* Inherited Function for creating view. */
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.testview_action);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        
        // findView must run first, because getResolution and the listener setup below use the
        // views it looks up.
        findView();
        getResolution();
        
        backBtn.setOnClickListener(backPressed);
        failBtn.setOnClickListener(failPressed);
        timeBtn.setOnClickListener(timePressed);
        
        // Runs before the layout callback that registers the sensor, so PASS_THRESHOLD is in place
        // by the first reading.
        getExamConfig();
    }
    
    @Override
    protected void onDestroy() {
    	if(sensorMgr != null && sensorLsnr != null && isRegistered){
    		sensorMgr.unregisterListener(sensorLsnr);
    	}
    	isRegistered = false;
    	// Setting step to 2 ends myRunnable's loop, and the interrupt wakes it from its sleep.
    	step = 2;
    	if(timerThread != null){
    		timerThread.interrupt();
    	}
    	// Drops ticks that are already queued, so handleMessage cannot call nextStep on a finished
    	// activity.
    	handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    
    @Override
    protected void onStart()
    {
    	super.onStart();
        // Shown on every start, including a return to the foreground, not only on first creation.
        CustomToast.makeText(this, R.string.LOCALIZE_LIGHTTEST_TOAST, Toast.LENGTH_LONG).show(); 
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /* Create view functions. */
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void getExamConfig()
    {
    	try
    	{
        	// A negative threshold becomes Integer.MAX_VALUE, so practically no reading counts as
        	// light. If anything here throws, the exception is ignored and PASS_THRESHOLD keeps
        	// its default 0, so every reading of 0 or more counts.
        	JSONObject exam_config = Util.getExamConfig(__ITEM_ID);
        	JsonHelper jh = new JsonHelper();
    		PASS_THRESHOLD = jh.getIntField(exam_config.toString(), "PASS_THRESHOLD");
    		if(PASS_THRESHOLD < 0)
    		{
    			PASS_THRESHOLD = Integer.MAX_VALUE;
    		}
    	}
    	catch (Exception e)
    	{
    		
    	}
    	
    	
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
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(
        		new ViewTreeObserver.OnGlobalLayoutListener() {				
					public void onGlobalLayout() {
						// Removing itself first keeps the drawing and the sensor setup from
						// repeating on later layout passes.
						totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		                screenWidth = totalLayout.getMeasuredWidth();
	                	screenHeight = totalLayout.getMeasuredHeight();
                        // drawPhone must run before drawDirections, because the directions are
                        // placed below the id 45678 that drawPhone gives the sensor text.
                        drawPhone();
                        layoutBack();
                        layoutLogo();
	                	drawDirections();
	                	if(Util.hasSensor(TestView_Light.this, Sensor.TYPE_LIGHT)){
	                		// With step still 0, nextStep registers the listener; initSensor
	                		// relies on this check because it takes the first light sensor from
	                		// the list.
	                		nextStep();
	                		// The null check keeps a single tick thread.
	                		if(timerThread == null){
	                			timerThread = new Thread(myRunnable);
	                			timerThread.start();
	                		}
	                	}else{
	                		AlertDialog.Builder noSensorAlert = new AlertDialog.Builder(TestView_Light.this);
	                		noSensorAlert.setTitle(R.string.LOCALIZE_LIGHTTEST_NO_SENSOR_ALERT_TITLE);
	                		noSensorAlert.setMessage(R.string.LOCALIZE_LIGHTTEST_NO_SENSOR_ALERT);
	                		noSensorAlert.setPositiveButton(R.string.LOCALIZE_LIGHTTEST_NO_SENSOR_ALERT_OK, new DialogInterface.OnClickListener() {									
								public void onClick(DialogInterface dialog, int which) {
									// Leaving through onBackPressed reports SCORE 0 for this item.
									onBackPressed();
								}
							});
	                		AlertDialog alert = noSensorAlert.create();
	                		alert.setCanceledOnTouchOutside(false);
							alert.show();
	                	}	
					}
				});
    }
    
    private void layoutBack() {
        // The layout's back button is hidden and replaced by an arrow and a text label built here;
        // both use backPressed.
        if (backBtn != null) backBtn.setVisibility(View.GONE);
        Layer l = new Layer(TestView_Light.this, screenWidth, screenHeight);
        
        ImageView backButton = new ImageView(TestView_Light.this);
        backButton.setScaleType(ScaleType.FIT_CENTER);
        Bitmap bitMapBack = Util.readBitMap(TestView_Light.this, R.drawable.arrow);
        backButton.setImageBitmap(bitMapBack);
        
        TextView buttonText = new TextView(TestView_Light.this);
        buttonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        buttonText.setGravity(Gravity.CENTER_VERTICAL);
        buttonText.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
        buttonText.setOnClickListener(backPressed);
        
        backButton.setOnClickListener(backPressed);
        
        RelativeLayout.LayoutParams backbackButtonParaTemp = l.generateNewLayout(50, 50, 50, 45, true);
        totalLayout.addView(backButton, backbackButtonParaTemp);
        
        RelativeLayout.LayoutParams backbuttonTextParaTemp = l.generateNewLayout(100, 40, WindowManager.LayoutParams.WRAP_CONTENT, 
            	WindowManager.LayoutParams.WRAP_CONTENT, true);
        totalLayout.addView(buttonText, backbuttonTextParaTemp);
    }
    
    private void layoutLogo() {
    	 ImageView logo = new ImageView(TestView_Light.this);
         logo.setScaleType(ScaleType.FIT_CENTER);
         Bitmap bitMapLogo = Util.readBitMap(TestView_Light.this, R.drawable.test_imt_logo);
         logo.setImageBitmap(bitMapLogo);
         // Draws the logo at 40% opacity.
         logo.setAlpha(0.4f);

         Layer l = new Layer(TestView_Light.this, screenWidth, screenHeight);
         RelativeLayout.LayoutParams backLogoParaTemp = l.generateNewLayout(930, 50, 100, 100, true);
         totalLayout.addView(logo, backLogoParaTemp);
    }
        
    private View.OnClickListener backPressed = new View.OnClickListener() {
        	
    public void onClick(View arg0) {
                TestView_Light.this.onBackPressed();
            }
    };
    
    private View.OnClickListener failPressed = new View.OnClickListener() {
        public void onClick(View arg0) {
        	// Forcing step to 1 reports the result at once, but two bright readings followed by a
        	// fail press still score 100, since passCnt is 2.
        	step = 1;
        	nextStep();
        	if(timerThread != null){
        		timerThread.interrupt();
        	}
        }
    };
        
    private View.OnClickListener timePressed = new View.OnClickListener() {
        public void onClick(View arg0) {
        	// Unpausing redraws nothing here; the next tick puts the countdown image back over the
        	// pause image.
        	isPaused = !isPaused;
        	if(isPaused){
	            timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
        	}
        }
    };
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /* Drawing functions. */
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void drawDirections(){
    	TextView directions = new TextView(this);
    	directions.setPadding(40, 0, 40, 0);
    	directions.setText(getString(R.string.LOCALIZE_LIGHTTEST_HINT));
    	
    	directions.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
    	directions.setBackgroundColor(Color.TRANSPARENT);
    	directions.setTextColor(Color.BLACK);
        directions.setGravity(Gravity.CENTER);
    	RelativeLayout.LayoutParams directionLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // Place below the sensor value text.
        directionLP.addRule(RelativeLayout.BELOW, 45678);
        totalLayout.addView(directions, directionLP);
    }
    
    private void drawPhone() {
        // E.g. a 1080x1920 layout gives 810x960 images, and the text under them is 810 wide and
        // 810/8 = 101 high.
        int phoneImageWidth = screenWidth*3/4;
        int phoneImageHeight = screenHeight/2;
        
        phoneLightImg = new ImageView(TestView_Light.this);
        phoneNoLightImg = new ImageView(TestView_Light.this);
        // These fixed ids let the RelativeLayout rules refer to these views.
        phoneLightImg.setId(123456);
        phoneLightImg.setScaleType(ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams phoneLightLayout = new RelativeLayout.LayoutParams(phoneImageWidth, phoneImageHeight);
        // -1 is RelativeLayout.TRUE, which turns the rule on.
        phoneLightLayout.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        // Both images share the same centred box; the lit one is added first, so the dark one
        // draws over it until the listener makes the dark one transparent.
        totalLayout.addView(phoneLightImg,phoneLightLayout );
        Bitmap bitMap = Util.readBitMap(TestView_Light.this, R.drawable.checkup_light_on_animation_00);
        phoneLightImg.setImageBitmap(bitMap); 
        phoneLightImg.setVisibility(View.GONE);
        	
        phoneNoLightImg.setId(23456);
        bitMap = Util.readBitMap(TestView_Light.this, R.drawable.checkup_light_off_animation_00);
        phoneNoLightImg.setImageBitmap(bitMap); 
        phoneNoLightImg.setScaleType(ScaleType.FIT_CENTER);
        RelativeLayout.LayoutParams phoneNoLightLayout = new RelativeLayout.LayoutParams(phoneImageWidth, phoneImageHeight);
        phoneNoLightLayout.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        totalLayout.addView(phoneNoLightImg,phoneNoLightLayout );
        
        int textViewWidth = phoneImageWidth;
        int textViewHeight = phoneImageWidth/8;
        
        sensorValueText = new TextView(TestView_Light.this);
        sensorValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, 10));
        sensorValueText.setTextColor(Color.BLACK);
        sensorValueText.setTypeface(sensorValueText.getTypeface(), Typeface.BOLD);
        sensorValueText.setGravity(Gravity.CENTER);
        sensorValueText.setId(45678);
        
        RelativeLayout.LayoutParams lvalueText = new RelativeLayout.LayoutParams(textViewWidth, textViewHeight);
        lvalueText.addRule(RelativeLayout.ALIGN_LEFT, phoneNoLightImg.getId());
        lvalueText.addRule(RelativeLayout.BELOW, phoneNoLightImg.getId());
        totalLayout.addView(sensorValueText, lvalueText);
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /* Sensor initialize functions. */
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void nextStep(){
    	// Dispatches on step: 0 registers the sensor and 1 reports and closes; any other value,
    	// such as 2 after back or destroy, does nothing.
    	switch(step){
    	case 0:
    		initSensor();
    		break;
    	case 1:
    		if(sensorMgr != null && sensorLsnr != null && isRegistered){
        		sensorMgr.unregisterListener(sensorLsnr);
        	}
        	isRegistered = false;
        	
            Intent intent = new Intent();
            intent.putExtra("ITEM_ID", __ITEM_ID);
            // E.g. a passCnt of 3 when the countdown runs out scores 100, while a passCnt of 1
            // scores 0.
            if(isPass||(passCnt >= 2)){
            	intent.putExtra("SCORE", 100);
            }else{
            	intent.putExtra("SCORE", 0);
            }
            // RESULT_OK is returned for pass, fail and back alike; only SCORE differs.
            setResult(RESULT_OK, intent);
            finish();
    		break;
    	}
    }
    
    private void initSensor(){
    	sensorMgr = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // get(0) below would throw on an empty list, which is why this runs only after
        // Util.hasSensor has found a light sensor.
        List<Sensor> sensors = sensorMgr.getSensorList(Sensor.TYPE_LIGHT);
        
        sensorLsnr = new SensorEventListener(){
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				Log.d("LightTest", "onAccuracyChanged:" + accuracy);
			}
			public void onSensorChanged(SensorEvent event) {
				Log.d("LightTest", "onSensorChanged:" + event.values[0]);
				sensorValueText.setText(String.valueOf(Util.round(event.values[0], 0))+" Lux");
				
				// The countdown restarts at 10 on the first reading, and again whenever the
				// previous reading was below threshold and this one is at least 1000 lux. E.g.
				// with a threshold of 500, readings of 20 then 800 keep it running, but 20 then
				// 1200 reset it.
				if(sensorValue < 0){
					stepRemainTime = __STEP_TIME;
				}else if(sensorValue < PASS_THRESHOLD && event.values[0] >= 1000){
					stepRemainTime = __STEP_TIME;
				}
				
				// The cast truncates toward zero, e.g. 499.9 lux becomes 499 and stays below a
				// threshold of 500.
				sensorValue = (int) event.values[0];
				if(sensorValue < PASS_THRESHOLD){
					// These int overloads set the image alpha in the range 0 to 255: 0xFF shows
					// the dark phone fully, and 0x00 makes it transparent so the lit image under
					// it shows.
					phoneNoLightImg.setAlpha(0xFF);
					phoneLightImg.setVisibility(View.GONE);
				}else{
					// Every qualifying event counts, even if dark readings came in between.
					passCnt++;
					phoneNoLightImg.setAlpha(0x00);
					phoneLightImg.setVisibility(View.VISIBLE);
				}
				
				// Four readings finish early: the listener stops, isPass is set, and
				// stepRemainTime 0 lets the next decrementing tick drop below zero and report
				// SCORE 100.
				if(passCnt >= 4){
					sensorMgr.unregisterListener(sensorLsnr);
					isRegistered = false;
					isPass = true;
					stepRemainTime = 0;
				}
			}
        };
        // With the fastest delay, passCnt can rise several times between two ticks; the boolean
        // result records whether registration succeeded.
        isRegistered = sensorMgr.registerListener(sensorLsnr, sensors.get(0), SensorManager.SENSOR_DELAY_FASTEST);
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////
    /* Inherited functions. */
    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onBackPressed(){
    	// Does not call super; instead it stops the sensor and the tick loop and finishes with
    	// SCORE 0, which the back controls and the no-sensor alert all use.
    	if(sensorMgr != null && sensorLsnr != null && isRegistered){
    		sensorMgr.unregisterListener(sensorLsnr);
    	}
    	// Step 2 ends the tick loop and leaves nextStep inert if a tick still arrives.
    	step = 2;
    	if(timerThread != null){
    		timerThread.interrupt();
    	}
    	Intent intent = new Intent();
    	intent.putExtra("ITEM_ID", __ITEM_ID);
    	intent.putExtra("SCORE", 0);
        setResult(RESULT_OK, intent);
        finish();
    }    
}
