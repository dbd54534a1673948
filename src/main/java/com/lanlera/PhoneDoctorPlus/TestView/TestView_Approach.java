/*
 * Runs a timed proximity-sensor check and returns the result to the calling activity as ITEM_ID 9
 * with SCORE 100 or 0. onCreate loads the pass threshold. If the device reports a proximity
 * sensor, it registers a listener and starts a timer thread that posts one message per second. The
 * handler counts stepRemainTime down and shows a matching countdown image. Once the count falls
 * below zero, it advances step to 1, and nextStep unregisters the listener and finishes. A reading
 * below the threshold marks a pass and zeroes the countdown, so the next tick ends the test. The
 * step field is shared with the timer loop, which stops once step reaches __ITEM_NUM.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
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
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TestView_Approach extends Activity
{
	/**
	 * Sent back as ITEM_ID and used to look up this test's configuration.
	 */
	private static final int __ITEM_ID  = 9;
	/**
	 * The bound for the timer loop, which runs only while step is below it, so setting step to 1
	 * or 2 stops the loop.
	 */
	private static final int __ITEM_NUM = 1;
	/**
	 * The starting value of the countdown, in ticks of roughly one second each.
	 */
	private static final int __STEP_TIME = 10;
	
	/**
	 * Static and loaded in getExamConfig; if loading throws, it keeps its earlier value, which is
	 * 0 on the first load.
	 */
	private static int PASS_THRESHOLD;
	
	private SensorManager     sensorMgr  = null;
	private SensorEventListener  sensorLsnr = null;

	private WakeLock wakeLock;
	private PowerManager powerManager;
	/**
	 * 4,000,000 ms, about 66.7 minutes, caps how long the proximity wake lock stays held.
	 */
	private long WAKE_LOCK_TIMEOUT_MS = 4000000;

	private DisplayMetrics metrics = new DisplayMetrics();
	private int screenWidth, screenHeight;
	private int step           = 0;
	private boolean isPaused   = false;
	private boolean isPass     = false;
	private boolean isRegistered = false;
	/**
	 * Decremented by the handler on each tick; initSensor and the sensor callback set it to 0 to
	 * end the countdown early.
	 */
	private int stepRemainTime = __STEP_TIME;
	private Thread timerThread = null;
	
	private RelativeLayout totalLayout;
	private ImageView backgroundImage;
	private ImageButton backBtn, failBtn, helpBtn, timeBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.testview_action);
		// -1 is MATCH_PARENT, so the window fills the screen in both directions.
		getWindow().setLayout(-1, -1);
		
		// Order matters here. The threshold must be loaded before the sensor listener compares
		// against it. findView must also run before getResolution and the click listeners, which
		// use its views.
		getExamConfig();
		findView();
		getResolution();
		backBtn.setOnClickListener(backPressed);
		failBtn.setOnClickListener(failPressed);
		timeBtn.setOnClickListener(timePressed);
		
		// step 0 runs initSensor and the timer thread starts only when the proximity feature is
		// present.
		if (Util.hasFeature(this, PackageManager.FEATURE_SENSOR_PROXIMITY))
		{
			this.nextStep();
			if (timerThread == null)
			{
				timerThread = new Thread(myRunnable);
				timerThread.start();
			}
		}
		else
		{
			AlertDialog.Builder ad = new AlertDialog.Builder(TestView_Approach.this);
			ad.setTitle (R.string.LOCALIZE_APPROACHTEST_NO_PROX_ALERT_TITLE);
			ad.setMessage(R.string.LOCALIZE_APPROACHTEST_NO_PROX_ALERT);
			ad.setPositiveButton(R.string.LOCALIZE_APPROACHTEST_NO_PROX_ALERT_OK, new DialogInterface.OnClickListener()
			{
				@Override
	            public void onClick(DialogInterface dialog, int arg1)
				{
					onBackPressed();
	            }
			});
			AlertDialog alert = ad.create();
			// Touching outside the dialog won't dismiss it; its button leaves through
			// onBackPressed with SCORE 0.
			alert.setCanceledOnTouchOutside(false);
			alert.show();
		}
	}

	/**
	 * Leaves the test with SCORE 0 whatever the sensor reported. It unregisters the listener if
	 * one is registered and sets step to 2 so the timer loop condition fails. It then interrupts
	 * the sleep so the thread ends promptly.
	 */
	@Override
	public void onBackPressed()
	{
		if (sensorMgr != null && sensorLsnr != null)
		{
			if (isRegistered)
				sensorMgr.unregisterListener(sensorLsnr);
		}
		step = 2;

		if (timerThread != null)
			timerThread.interrupt();
		
		Intent intent = new Intent();
		intent.putExtra("ITEM_ID", __ITEM_ID);
		intent.putExtra("SCORE", 0);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Step 0 starts the sensor. Step 1 ends the test with SCORE 100 if isPass was set and 0
	 * otherwise. Any other step value does nothing here.
	 */
	private void nextStep()
	{
		switch(step)
		{
		case 0: 
			initSensor();
			break;
		case 1:
			if (sensorMgr != null && sensorLsnr != null)
			{
				if (isRegistered)
					sensorMgr.unregisterListener(sensorLsnr);
			}
			// Cleared so that onBackPressed and onDestroy don't unregister the listener a second
			// time.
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
	 * On Lollipop and later, creates a proximity screen-off wake lock, which turns the screen off
	 * while something is near the sensor. The lock is acquired with the timeout only if the device
	 * supports that wake lock level.
	 */
	@SuppressWarnings("deprecation")
    @SuppressLint("Wakelock")
    private void acquire() 
	{
		powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		if (powerManager != null)
    	{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
			    wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "lock:proximity_screen_off");
			    if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK))
			    {
			        if (wakeLock.isHeld())
			            wakeLock.release();
			 
			        wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
			    }
			}
    	}
	}
	
	@SuppressLint("Wakelock")
	private void release()
	{
		if ((wakeLock != null) && (wakeLock.isHeld()))
		{
			wakeLock.release();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		if (sensorMgr != null && sensorLsnr != null && isRegistered)
			sensorMgr.unregisterListener(sensorLsnr);
		isRegistered = false;
		// Step 2 stops the timer loop, as in onBackPressed.
		step = 2;
		if (timerThread != null)
			timerThread.interrupt();
		super.onDestroy();
		
		// The wake lock is taken only on Lollipop and later, so release is limited to those
		// versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			release();
	}

	private void findView()
	{
		totalLayout     = (RelativeLayout)findViewById(R.id.totalLayout);
		backgroundImage = (ImageView)findViewById(R.id.background);
		backBtn = (ImageButton)findViewById(R.id.backBtn);		
		failBtn = (ImageButton)findViewById(R.id.failBtn);
		helpBtn = (ImageButton)findViewById(R.id.helpBtn);
		timeBtn = (ImageButton)findViewById(R.id.timeBtn);
	}
	
	private void getExamConfig()
	{		
		try
		{
			JSONObject arrayObj = Util.getExamConfig(__ITEM_ID);
			// Any failure here is swallowed, and PASS_THRESHOLD keeps its previous value.
			PASS_THRESHOLD = new JsonHelper().getIntField(arrayObj.toString(), "PASS_THRESHOLD");
		}
		catch (Exception e){}
	}
	
	private void getResolution()
	{
		// These display metrics are provisional; the layout listener below replaces them with the
		// measured size of totalLayout before anything is drawn.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		
		totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Removed first so the drawing below runs once rather than on every later layout
				// pass.
				totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				screenWidth  = totalLayout.getMeasuredWidth();
				screenHeight = totalLayout.getMeasuredHeight();
				
				drawPhone();
				drawDirections();
				layoutBack();
				layoutLogo();
			}
		});
	}
	
	/////////////////////////////////////////////////////////////////////////////
	//    Draw Feature : Start                                                 //
	/////////////////////////////////////////////////////////////////////////////
	private void drawPhone()
	{
		// For example, a 1080x1920 layout gives an 810x960 animation area centred in the parent.
		int phone_width   = screenWidth * 3 / 4;
		int phone_height  = screenHeight / 2;
		
		ImageView phone = new ImageView(this);
		phone.setScaleType(ScaleType.FIT_CENTER);
		
		RelativeLayout.LayoutParams phoneLayoutParams = new RelativeLayout.LayoutParams(phone_width, phone_height);
		phoneLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
		
		totalLayout.addView(phone, phoneLayoutParams);
		
		List<Bitmap> phone_images = new ArrayList<Bitmap>();
		phone_images.add(Util.readBitMap(this, R.drawable.ear_1));
		phone_images.add(Util.readBitMap(this, R.drawable.ear_2));
		phone_images.add(Util.readBitMap(this, R.drawable.ear_3));
		phone_images.add(Util.readBitMap(this, R.drawable.ear_4));
		phone_images.add(Util.readBitMap(this, R.drawable.ear_5));
		phone_images.add(Util.readBitMap(this, R.drawable.ear_6));
		phone_images.add(Util.readBitMap(this, R.drawable.ear_7));
		
		AnimationDrawable anima = new AnimationDrawable();
		anima.setOneShot(false);
		for (Bitmap image : phone_images)
		{
			BitmapDrawable frame = new BitmapDrawable(getResources(), image);
			// Seven frames at 142 ms each make one loop of about 994 ms, which repeats because
			// one-shot is off.
			anima.addFrame(frame, 142);
		}
		phone.setBackgroundDrawable(anima);
		anima.start();
	}
	
	private void drawDirections()
	{
		TextView tv = new TextView(this);
		tv.setPadding(40, 0, 40, 0);
		tv.setText(this.getString(R.string.LOCALIZE_APPROACHTEST_HINT));
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
		tv.setBackgroundColor(Color.TRANSPARENT);
		tv.setTextColor(Color.BLACK);
		tv.setGravity(Gravity.CENTER);
		
		LayoutParams tvLp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		// Integer division happens first. A 1920 px height gives 1920 / 12 * 9 = 1440, three
		// quarters of the way down, while a 1000 px height gives 83 * 9 = 747.
		tvLp.topMargin = screenHeight / 12 * 9;
		
		totalLayout.addView(tv, tvLp);
	}
	
	private void drawWatermark()
	{
		int imageWidth = screenWidth * 3 / 5;
		int imageHeight = imageWidth / 4;
		
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.checkup_watermark);
		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
		imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		imageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		totalLayout.addView(imageView, imageLayoutParams);
	}
	
	/////////////////////////////////////////////////////////////////////////////
	//    Draw Feature : End                                                   //
	/////////////////////////////////////////////////////////////////////////////
	
	private void layoutBack()
	{
		if (backBtn != null) 
		{
			// The layout's own back button is hidden and replaced by an icon and a text label,
			// both routed to backPressed.
			backBtn.setVisibility(View.GONE);
		}
		
		Layer uiLayer = new Layer(this, screenWidth, screenHeight);
		
		ImageView backIcon = new ImageView(this);
		backIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Bitmap backBM = Util.readBitMap(this, R.drawable.arrow);
		backIcon.setImageBitmap(backBM);
		
		TextView backTxt = new TextView(this);
		backTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		backTxt.setGravity(Gravity.CENTER_VERTICAL);
		backTxt.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
		
		
		backTxt.setOnClickListener(backPressed);
		backIcon.setOnClickListener(backPressed);
		RelativeLayout.LayoutParams iconLp = uiLayer.generateNewLayout(50, 50, 50, 45, true);
		totalLayout.addView(backIcon, iconLp);

		RelativeLayout.LayoutParams textLp = uiLayer.generateNewLayout(100, 40, RelativeLayout.LayoutParams.WRAP_CONTENT , LayoutParams.WRAP_CONTENT, true);
		totalLayout.addView(backTxt, textLp);
	}
	
	private void layoutLogo() 
	{
		int baseWidth  = 930;
		int baseHeight = 50;
		
		ImageView logoImage = new ImageView(this);
		logoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Bitmap logoBM = Util.readBitMap(this, R.drawable.test_imt_logo);
		logoImage.setImageBitmap(logoBM);
		// The logo is drawn at 40% opacity.
		logoImage.setAlpha(0.4f);
		
		Layer uiLayer = new Layer(this, screenWidth, screenHeight);
		RelativeLayout.LayoutParams imageLp = uiLayer.generateNewLayout(baseWidth, baseHeight, 100, 100, true);
		totalLayout.addView(logoImage, imageLp);
	}
		
	private View.OnClickListener backPressed = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			onBackPressed();
		}
	};

	private View.OnClickListener failPressed = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Setting step to 1 makes nextStep finish at once, still with SCORE 100 if the sensor
			// already passed. The interrupt then lets the timer thread see step 1 and exit.
			step = 1;
			nextStep();
			
            if (timerThread != null)
    			timerThread.interrupt();
		}
	};
	
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// While paused, the countdown is frozen. A sensor pass that set stepRemainTime to 0
			// only ends the test after the user resumes.
			if (!isPaused)
			{
				stepRemainTime--;
				// Starting from 10, the ticks show images 9 down to 0. The eleventh tick drops the
				// count to -1 and advances step to 1, so nextStep finishes. After a pass sets the
				// count to 0, the next tick reaches -1 and finishes right away.
				if (stepRemainTime >= 0)
				{
					// Looks up the drawable named for the current number inside the package given
					// in the string, so the image follows the countdown.
					int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_" + 
							Integer.toString(stepRemainTime), null, null);
					timeBtn.setImageResource(id);
				}
				else
				{
					step++;
					nextStep();
				}
			}
			super.handleMessage(msg);
		}
	};
	
	private Runnable myRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// step is checked only between one-second sleeps, which is why the finishing paths
			// interrupt the thread to end it promptly.
			while (step < __ITEM_NUM)
			{
				handler.sendEmptyMessage(0); // 接著發送handler的訊息
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
	};
	
	private OnClickListener timePressed = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Resuming does not redraw the countdown immediately; the next tick sets the numbered
			// image again.
			isPaused = !isPaused;
			if (isPaused)
				timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
		}
	};
	
	/**
	 * Registers a listener on the first proximity sensor at the fastest rate. If there is no
	 * sensor or registration fails, the test is marked failed and the countdown zeroed, so the
	 * next tick ends it with SCORE 0.
	 */
	private void initSensor()
	{
		sensorMgr  = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		List<Sensor> lstSensors = sensorMgr.getSensorList(Sensor.TYPE_PROXIMITY);
		sensorLsnr = new SensorEventListener()
		{
			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy){}

			@Override
			public void onSensorChanged(SensorEvent event)
			{
				Log.d("ApproachTest", "onSensorChanged");
				// A distance below PASS_THRESHOLD counts as covering the sensor. The listener
				// removes itself so that only the first such reading counts, and the zeroed
				// countdown ends the test on the next tick.
				if (event.values[0] < PASS_THRESHOLD)
				{
					sensorMgr.unregisterListener(sensorLsnr);
					isRegistered = false;
					isPass = true;
					stepRemainTime = 0;
				}
			}
		};
		if ((lstSensors != null) && (lstSensors.size() != 0))
		{
			isRegistered = sensorMgr.registerListener(sensorLsnr, lstSensors.get(0), SensorManager.SENSOR_DELAY_FASTEST);
			if (!isRegistered)
			{
				isPass     = false;
				stepRemainTime = 0;
			}
			else 
			{
				// The wake lock is taken only after the listener has registered successfully.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					acquire();
			}
		}
		else
		{
			isPass     = false;
			stepRemainTime = 0;
		}
	}
}
