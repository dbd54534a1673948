/*
 * Runs a two-round multitouch check. Round 0 draws two random circles and round 1 draws four, and
 * the user must touch all of them at once. onCreate calls getResolution, which waits for the first
 * layout pass, builds the touch overlay and header views, then calls checkFeature. That either
 * shows a no-support dialog or draws round 0 and starts a timer thread. Each second the thread
 * posts a message; the handler counts down on the main thread and calls nextStep when time runs
 * out. The touch listener shortens the countdown on success, and round 2 returns ITEM_ID and SCORE
 * through setResult.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.base.view.CustomToast;
import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.Random;

public class TestView_Multitouch extends Activity  {
	
	/**
	 * Loop bound for the timer thread: once step reaches 2 (the result step), the thread stops
	 * posting ticks.
	 */
	private static final int __ITEM_NUM = 2;
	private static final int __ITEM_ID = 0;
	/**
	 * Seconds per round; the handler also uses it to reset stepRemainTime before advancing.
	 */
	private static final int __STEP_TIME = 10;
	private static final int __ZOOMRING_ANIMATION_TIME = 100;
	
	private DisplayMetrics metrics = new DisplayMetrics();
    private int screenWidth, screenHeight;
    
    private RelativeLayout totalLayout;
    
  private ImageView backgroundImage;
    
    private ImageButton backBtn;
    private ImageButton failBtn, helpBtn, timeBtn;	
	
	private ImageView touchDetecImg;
	
	private ImageView[] coreImg;
	private ImageView[] ringImg;
	/**
	 * Row 0 holds x and row 1 holds y of each circle's top-left margin, indexed by circle number
	 * and rebuilt by drawCircle.
	 */
	private int[][] coreCoord;
	private int imgWidth;
	
	private int step = 0;
	private boolean isPaused = false;
	private boolean isPass = false;
	/**
	 * Gate so a new ring pulse starts only after the previous pulse's shrink half has finished.
	 */
	private boolean isAnimationEnd = true;
	
	/**
	 * Shared by the handler, the touch listener and the fail button; all three run on the main
	 * thread, since the handler is created with the activity.
	 */
	private int stepRemainTime = __STEP_TIME;
	
	private Thread timerThread = null;
	
	/**
	 * Created on the main thread, so the timer's empty messages are processed here and may touch
	 * views. While paused, ticks still arrive but are ignored.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	if(isPaused == false) {
            	stepRemainTime--;
            	
            	// From 10, the first tick shows countdown image 9 and the tenth shows 0. The
            	// eleventh drops to -1 and advances the round. After a pass sets the counter to 0,
            	// the very next tick advances.
            	if(stepRemainTime >= 0) {
            		String toUri = "com.lanlera.PhoneDoctorPlus2:drawable/"
            				+ "checkup_countdown_" + Integer.toString(stepRemainTime);
            		int drawableRes = getResources().getIdentifier(toUri, null, null);
            		timeBtn.setImageResource(drawableRes);
            	}
            	else {
            		stepRemainTime = __STEP_TIME;
            		step++;
            		nextStep();
            	}
        	}
            super.handleMessage(msg);
        }
    };
    
    /**
     * Posts one tick per second until step reaches 2. An interrupt only cuts the current sleep
     * short; the loop exits only when step has been set to 2 or more.
     */
    private Runnable myRunnable = new Runnable() {
	 	@Override
        public void run() {
	 		while(step < __ITEM_NUM) {
	 			 handler.sendEmptyMessage(0);
	     		 try {
	     			Thread.sleep(1000);
	     		 } catch (InterruptedException e) {
	     	           e.printStackTrace();
	     	    }
	 		}
        }
    };
	
	private void checkFeature() {
		// Without multitouch hardware, no circles or timer are started. The dialog's button goes
		// through onBackPressed, so the result is score 0.
		if(!Util.hasFeature(this, PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH))
        {
            AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(this);
            alertdialogbuilder.setTitle(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_TITLE);
            alertdialogbuilder.setMessage(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT);
            alertdialogbuilder.setPositiveButton(R.string.LOCALIZE_TEST_NO_SUPPORT_ALERT_OK, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                 TestView_Multitouch.this.onBackPressed();
                }
            });
            AlertDialog alertdialog = alertdialogbuilder.create();
            // Only the button can dismiss the dialog, so the user cannot end up on a screen with
            // no test running.
            alertdialog.setCanceledOnTouchOutside(false);
            alertdialog.show();
        }
		else {
			nextStep();
			
			// Guard so the timer thread is started at most once per activity.
			if(timerThread == null) {
				 timerThread = new Thread(myRunnable);
				 timerThread.start();
			 }
		}
	}
	
	/**
	 * Returns the index of the first circle whose square contains the point, or -1. Bounds are
	 * strict: with imgWidth 270 and corner (100,200), only x 101..369 and y 201..469 hit. Round 1
	 * checks four circles, the others check two.
	 */
	private int chkTouch(int x, int y) {
		int numOfCircle;
		
		if(step == 1)
			numOfCircle = 4;
		else
			numOfCircle = 2;
		
		for(int i = 0; i < numOfCircle; i++) {
			if(coreCoord[0][i] < x &&
					coreCoord[0][i] + imgWidth > x &&
					coreCoord[1][i] < y &&
					coreCoord[1][i] + imgWidth > y) {
				return i;
			}
		}
		
		return -1;
	}
	
	View.OnTouchListener multitouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean[] result = new boolean[4];
			boolean reaction = false;
			int finalX, finalY, tmpResult;
			
			for(int i = 0; i < 4; i++)
				result[i] = false;
			
			// Each active pointer is tested, so several fingers on one circle mark it just once.
			// Pointer coordinates are relative to the full-size overlay, which lines up with the
			// layout margins stored in coreCoord.
			for(int i = 0; i < event.getPointerCount(); i++) {
				finalX = (int) event.getX(i);
				finalY = (int) event.getY(i);
				tmpResult = chkTouch(finalX, finalY);
				if(tmpResult != -1) {
					result[tmpResult] = true;
					reaction = true;
				}
			}
			
			// Touched rings pulse together, but only when the previous pulse has ended, so holding
			// fingers down doesn't restart the animation on every move event.
			if(isAnimationEnd == true && reaction == true) {
				isAnimationEnd = false;
				for(int i = 0; i < 4; i++) {
					if(result[i] == true)
						zoomRing(i);
				}
			}
			
			// isPass is never cleared here. A momentary full touch is enough, and it holds until
			// nextStep resets it at the start of the next round.
			if(step == 0) {
				if(result[0] == true && result[1] == true)
					isPass = true;
			}
			else if(step == 1) {
				if(result[0] == true && result[1] == true &&
						result[2] == true && result[3] == true)
					isPass = true;
			}
			
			if(isPass == true) {
				// Zeroing the counter makes the next timer tick advance the round, so a pass ends
				// the round within about a second.
				stepRemainTime = 0;
			}
			// Consuming the event keeps the overlay receiving the rest of the gesture, including
			// extra pointers going down.
			return true;
		}
	};
	
	private OnClickListener backPressed = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
	
	private OnClickListener failPressed = new OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   // Jumps straight to the result with a score of 0.
			   step = 2;
			   // With isPass false and step 2, nextStep finishes with SCORE 0. The interrupt cuts
			   // the timer's sleep, and its loop then sees step 2 and ends.
			   isPass = false;
			   stepRemainTime = 0;
			   nextStep();
			   if(timerThread != null)
				   timerThread.interrupt();
		   }
	};
	
	private OnClickListener timePressed = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(isPaused)
				isPaused = false;
			else
				isPaused = true;
			
			// On resume, no image is set here; the next tick restores the countdown image.
			if (isPaused)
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
	
	private void getResolution() {
		// Display metrics are only a first value. They are overwritten by the layout's measured
		// size once layout completes.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        
        totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {

			@Override
			public void onGlobalLayout() {
				// Removed at once so the setup runs only on the first layout pass; later layout
				// changes would otherwise add duplicate views and restart the test.
				totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
				screenWidth = totalLayout.getMeasuredWidth();
				screenHeight = totalLayout.getMeasuredHeight();
				
				// Added before the circles, which are created later in checkFeature. The buttons
				// are then raised above the overlay so their taps reach them rather than the touch
				// listener.
				setTouchDetector();
				
				layoutBack();
				layoutLogo();
				backBtn.bringToFront();
				failBtn.bringToFront();
				helpBtn.bringToFront();
				timeBtn.bringToFront();
				
				// Runs last so drawCircle sees the measured screenWidth and screenHeight.
				checkFeature();
			}
    	});
	}

	private void layoutBack() {

		// The layout's own back button is hidden and replaced by an icon and a label. Both are
		// wired to the same back handler and positioned by Layer.
		if (backBtn != null)
			backBtn.setVisibility(View.GONE);

		Layer layer = new Layer(this, screenWidth, screenHeight);
		
        ImageView backIcon = new ImageView(this);	
        backIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		backIcon.setImageBitmap(Util.readBitMap(TestView_Multitouch.this, R.drawable.arrow));
		
		TextView backText = new TextView(this);
		backText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		backText.setGravity(Gravity.CENTER_VERTICAL);
		backText.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
		backText.setOnClickListener(backPressed);
		
		backIcon.setOnClickListener(backPressed);
		
		RelativeLayout.LayoutParams backIconlp = layer.generateNewLayout(50, 50, 50, 45, true);
		totalLayout.addView(backIcon, backIconlp);
		
		RelativeLayout.LayoutParams backTextlp = layer.generateNewLayout(100, 40, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT,true);
		totalLayout.addView(backText, backTextlp);
		
    }
	
	private void layoutLogo() {
		ImageView logo = new ImageView(this);	
		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		logo.setImageBitmap(Util.readBitMap(TestView_Multitouch.this, R.drawable.test_imt_logo));
		logo.setAlpha(0.4f);
	
		Layer layer;
		layer = new Layer(this, screenWidth, screenHeight);
		RelativeLayout.LayoutParams lp = layer.generateNewLayout(930, 50, 100, 100,true);
		totalLayout.addView(logo, lp);		
	}

    private void drawWatermark() {
		int imgWidth = screenWidth * 3 / 5;
		int imgHeight = imgWidth / 4;

		ImageView watermark = new ImageView(this);
		watermark.setImageResource(R.drawable.checkup_watermark);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imgWidth, imgHeight);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		totalLayout.addView(watermark, layoutParams);
	}
    
    private void setTouchDetector() {
    	touchDetecImg = new ImageView(this);
    	LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    	totalLayout.addView(touchDetecImg, lp);
    	touchDetecImg.setOnTouchListener(multitouchListener);
    }
    
    private void drawCircle(int numOfCircle) {
    	// Circles are a quarter of the layout width and square. With width 1080, imgWidth is 270,
    	// and x is drawn from 135..674, so the right edge stays at or below 944.
    	imgWidth = screenWidth / 4;
    	int minDistance, coreCenterX, coreCenterY;
    	boolean pass;
    	
    	coreImg = null;
    	ringImg = null;
    	
    	Random random = new Random();
    	
    	coreImg = new ImageView[numOfCircle];
    	ringImg = new ImageView[numOfCircle];
    	coreCoord = new int[2][numOfCircle];
    	
    	for(int i = 0; i < numOfCircle; i++) {
    		// pick random positions until the new circle keeps at least imgWidth away from the earlier ones
    		while(true) {
    			coreCenterX = (random.nextInt(screenWidth - imgWidth * 2) + imgWidth / 2);
    			coreCenterY = (random.nextInt(screenHeight - imgWidth * 2) + imgWidth / 2);
    			pass = true;
    			
    			for(int j = 0; j < i; j++) {
    				minDistance = imgWidth;
    				
    				// The distance is measured between top-left corners, which equals the distance
    				// between centres because every circle is the same size. Any candidate closer
    				// than imgWidth to an earlier circle is rejected and redrawn.
    				if(Math.pow(((Math.abs(coreCenterX - coreCoord[0][j])) * (Math.abs(coreCenterX - coreCoord[0][j]))) + 
    						((Math.abs(coreCenterY - coreCoord[1][j])) * (Math.abs(coreCenterY - coreCoord[1][j]))), 0.5) < minDistance) {
    					pass = false;
    				}
    			}
    			
    			if(pass)
    				break;
    		}
    		
    		// Although named as centres, these values are used as top-left margins, and chkTouch
    		// tests the square from that corner.
    		coreCoord[0][i] = coreCenterX;
    		coreCoord[1][i] = coreCenterY;
    		
    		coreImg[i] = new ImageView(this);
    		ringImg[i] = new ImageView(this);
    		
    		Bitmap coreBmp = Util.readBitMap(this, R.drawable.checkup_touch_circle_core);
    		coreImg[i].setImageBitmap(coreBmp);
    		
    		Bitmap ringBmp = Util.readBitMap(this, R.drawable.checkup_touch_circle_ring);
    		ringImg[i].setImageBitmap(ringBmp);
    		
    		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imgWidth, imgWidth);
    		lp.leftMargin = coreCenterX;
    		lp.topMargin = coreCenterY;
    		
    		totalLayout.addView(coreImg[i], lp);
    		// The ring is added after the core with the same params, so it sits directly on top.
    		// It is the view that zoomRing scales.
    		totalLayout.addView(ringImg[i], lp);
    	}
    }
    
    private void zoomRing(int i) {
    	 // Scales the ring up by 30% around its own centre for 100 ms. The second animation then
    	 // scales it back, for a 200 ms pulse.
    	 ScaleAnimation anm1 = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f, 
    			 		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	 ScaleAnimation anm2 = new ScaleAnimation(1.3f, 1.0f, 1.3f, 1.0f, 
		 		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    	 
    	 anm1.setDuration(__ZOOMRING_ANIMATION_TIME);
    	 anm2.setDuration(__ZOOMRING_ANIMATION_TIME);
    	 
    	 anm1.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				ringImg[i].startAnimation(anm2);		
			}
		});
    	 
    	 anm2.setAnimationListener(new Animation.AnimationListener() {
 			
 			@Override
 			public void onAnimationStart(Animation arg0) {
 				
 			}
 			
 			@Override
 			public void onAnimationRepeat(Animation arg0) {
 				
 			}
 			
 			@Override
 			public void onAnimationEnd(Animation arg0) {
 				// Reopens the gate for the next pulse. When several rings pulse at once, the first
 				// one to finish reopens it.
 				isAnimationEnd = true;
 			}
 		});
    	 
    	 ringImg[i].startAnimation(anm1);
    }
    
    private void nextStep() {
    	 switch (step) {
         case 0:
        	 isPass = false;
        	 drawCircle(2);
        	 break;
             
         // Round 1 clears round 0's views before drawing four fresh circles. drawCircle replaces
         // the arrays, so these references would be lost afterwards.
         case 1:
        	 isPass = false;
        	 totalLayout.removeView(ringImg[0]);
        	 totalLayout.removeView(ringImg[1]);
        	 totalLayout.removeView(coreImg[0]);
        	 totalLayout.removeView(coreImg[1]);
        	 drawCircle(4);
        	 break;

         case 2:
            Intent it = new Intent();
            it.putExtra("ITEM_ID", __ITEM_ID);
            // isPass was reset when round 1 began, so the score reflects only the four-circle
            // round. Passing or failing round 0 only changes how soon it ends.
            if(isPass)
            	it.putExtra("SCORE", 100);
            else
            	it.putExtra("SCORE", 0);
            setResult(RESULT_OK, it);
            finish();
            break;

         default:
            break;
    	 }
    }
    
    
    @Override
    public void onBackPressed() {
    	// Setting step to 2 ends the timer loop, and the result is always score 0. The activity
    	// finishes itself instead of calling the default back behaviour.
    	step = 2;
    	if(timerThread != null)
			   timerThread.interrupt();
    	timerThread = null;
    	
    	Intent it = new Intent();
        it.putExtra("ITEM_ID", __ITEM_ID);
        it.putExtra("SCORE", 0);
        setResult(RESULT_OK, it);
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since window features cannot be requested after the
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        setContentView(R.layout.testview_action);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);        
        findView();
        getResolution();
        
        // Wired right after layout setup is requested. The layout callback that starts the test
        // runs later, so the buttons are live before any round begins.
        backBtn.setOnClickListener(backPressed);
    	failBtn.setOnClickListener(failPressed);
    	timeBtn.setOnClickListener(timePressed);
    }
    
    @Override
    protected void onDestroy() {
      super.onDestroy();
      // Stops the timer loop. Clearing pending messages keeps a queued tick from calling nextStep
      // on a destroyed activity.
      step = __ITEM_NUM;
      if(timerThread != null)
    	  timerThread.interrupt();
      timerThread = null;
      handler.removeCallbacksAndMessages(null);
      
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Shown each time the activity becomes visible, not just on first creation.
        CustomToast.makeText(this, R.string.LOCALIZE_MULTITOUCHTEST_TOAST, Toast.LENGTH_LONG).show();
    }
    
}
