/*
 * Runs a two-step volume key check: the user presses volume up during step 0 and volume down
 * during step 1, each step with its own countdown. Once the root layout is first measured, the
 * global-layout callback builds the phone image and hint text and starts a thread that posts one
 * message per second to the main-thread handler. The handler counts down, updates the timer icon
 * and advances the step once the count drops below zero. A matching key press sets its pass flag
 * and zeroes the count, so the next tick advances. At step 2 the result returns ITEM_ID 29 with
 * SCORE 100 only if both flags are set; back returns 0.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

public class TestView_VolBtn extends Activity {
	
	/**
	 * Starting count for each step; the handler shows countdown images 9 down to 0, then on the
	 * tick that reaches -1 it resets and advances, so an untouched step lasts about 11 one-second
	 * ticks.
	 */
	private static final int __STEP_TIME	            = 10;
	/**
	 * Step count; once step reaches this value the timer loop stops and nextStep reports the
	 * result.
	 */
	private static final int __ITEM_NUM                 = 2;
	
	private static final int __ITEM_ID                  = 29;
	
	ImageView phoneImage;
	TextView  directionsText;
	private RelativeLayout          totalLayout;
	private ImageView               backgroundImage;
	private ImageButton             backBtn;  
	private ImageButton             failBtn;
	private ImageButton             helpBtn;
	private ImageButton             timeBtn;
	private DisplayMetrics          metrics         = new DisplayMetrics();
	
	private int                     screenWidth;
	private int                     screenHeight;
	/**
	 * Index into stepImage and stepText: 0 is volume up, 1 is volume down, and 2 means finished;
	 * the timer thread's loop condition also reads it.
	 */
	private int                     step            = 0; 
	/**
	 * While true the handler ignores ticks, so the countdown freezes even though the timer thread
	 * keeps posting.
	 */
	private boolean					isPaused		= false;
	private boolean					isPass			= false;
	private boolean                 isPass_VolUp    = false;
	private boolean                 isPass_VolDown  = false;
	private int 					stepRemainTime  = __STEP_TIME;
	private int[]                   stepImage       = null;
	private String[]                stepText        = null;
	
	private Thread                  timerThread     = null;
	
	/**
	 * Places the hint text at 9/12 of the height, e.g. 1920 / 12 * 9 = 1440 px from the top;
	 * setCurrentImage then replaces the placeholder text with the step hint.
	 */
	private void drawDirections() {
        
        // coordinate
        ///
        int y = screenHeight / 12 * 9;
        directionsText = new TextView( TestView_VolBtn.this );
        directionsText.setPadding( 40, 0, 40, 0 );
        directionsText.setText( getString( R.string.LOCALIZE_NFC_HINT ) );
        directionsText.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 22 );
        directionsText.setBackgroundColor( Color.TRANSPARENT );
        directionsText.setTextColor( Color.BLACK );
        directionsText.setGravity( Gravity.CENTER );
        RelativeLayout.LayoutParams lp_directionsText = new RelativeLayout.LayoutParams( 
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT ); 
        lp_directionsText.topMargin  = ( int )y;
        totalLayout.addView( directionsText, lp_directionsText );  
    }
	
	/**
	 * Sizes the phone image to 3/4 of the width and half the height, e.g. 1080 x 1920 gives 810 x
	 * 960, centred; its bitmap is set later by setCurrentImage.
	 */
	private void drawPhone() {
		// size
        ///
        int w = screenWidth * 3 / 4;
        int h = screenHeight / 2;

        // content
        // Phone image
        phoneImage = new ImageView( TestView_VolBtn.this );
        phoneImage.setScaleType( ScaleType.FIT_CENTER );

        // layout
        ///
        RelativeLayout.LayoutParams lp_phoneImage = new RelativeLayout.LayoutParams(
                w, h );
        lp_phoneImage.addRule( RelativeLayout.CENTER_IN_PARENT, -1 );
        totalLayout.addView( phoneImage, lp_phoneImage );
	}
	
	private void findView() {
		
		totalLayout     = ( RelativeLayout )findViewById( R.id.totalLayout );
        backgroundImage = ( ImageView )findViewById( R.id.background );
        backBtn         = ( ImageButton )findViewById( R.id.backBtn );
        failBtn         = ( ImageButton )findViewById( R.id.failBtn );
        helpBtn         = ( ImageButton )findViewById( R.id.helpBtn );
        timeBtn         = ( ImageButton )findViewById( R.id.timeBtn );
        
	}
	
	/**
	 * Takes the display size as a first estimate, then defers all drawing until the layout has
	 * been measured, because the measured size of totalLayout is what the views are positioned
	 * against.
	 */
	private void getResolution() {
		getWindowManager().getDefaultDisplay().getMetrics( metrics );
        screenWidth  = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        
        // Get screen size, updated in onGlobalLayout()
        ///
        ViewTreeObserver observer = totalLayout.getViewTreeObserver(); 
        observer.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
			    Log.e("debug", "onGlobalLayout.");
				// Removing the listener first makes this body run once; later layout passes would
				// otherwise add duplicate views.
				totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				screenWidth  = totalLayout.getMeasuredWidth();
				screenHeight = totalLayout.getMeasuredHeight();
				
				drawPhone();
				drawDirections();
				
				// Create a new IntentFilter for battery updates
		        IntentFilter batteryChangedFilter = new IntentFilter();
		        batteryChangedFilter.addAction( Intent.ACTION_POWER_CONNECTED );
		        batteryChangedFilter.addAction( Intent.ACTION_POWER_DISCONNECTED );
		        batteryChangedFilter.addAction( Intent.ACTION_BATTERY_CHANGED );
		        
		        // Test start time
				if(timerThread == null) {
					timerThread = new Thread( myRunnable );
					timerThread.start();
				}
				
				// Must follow drawPhone and drawDirections, since setCurrentImage skips views that
				// are still null.
				setCurrentImage();
				layoutBack();
				layoutLogo();
			}
		});
	}
	
	/**
	 * Created on the main thread, so every tick runs on the UI thread and may touch views
	 * directly.
	 */
	private Handler handler        = new Handler() {
        @Override
        public void handleMessage( Message msg ) { 
        	if(!isPaused){
        		stepRemainTime --;
        		if(stepRemainTime>=0){        		
        			// Builds the drawable name from the current count, e.g. a count of 7 asks for
        			// checkup_countdown_7.
        			int id   = getResources().getIdentifier( 
                    		"com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_" +
                    		Integer.toString( stepRemainTime), null, null );          			
                    timeBtn.setImageResource( id ); 
        		}else{			        			
        			// Resets the count before advancing so the next step starts from the full
        			// value.
        			stepRemainTime = __STEP_TIME;
        			step++;
					nextStep();					
        		}
        	}
            super.handleMessage( msg );
        } 
    };
	
	private Runnable               myRunnable = new Runnable() {  
                                                    public void run() {
                                                        // The loop ends only when step reaches 2; an
                                                        // interrupt merely cuts the sleep short, so anything
                                                        // that stops the test sets step first.
                                                        while( step < __ITEM_NUM ) {  
                                                            handler.sendEmptyMessage( 0 ); 
                                                            try { 
                                                                Thread.sleep( 1000 ); 
                                                            } catch( InterruptedException e ) { 
                                                                e.printStackTrace();   
                                                            }  
                                                        }  
                                                    }  
                                                };
                                                
    private OnClickListener backPressed = new OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            onBackPressed();
                        }
                    };
                    
    private OnClickListener failPressed = new OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            // Forces the final step so nextStep returns the result at once; the
                            // score still follows the two pass flags.
                            step = __ITEM_NUM;
                            nextStep();
                            
                            if ( timerThread != null )
                                timerThread.interrupt();
                        }
                    };
    private OnClickListener timePressed = new OnClickListener() {
		
               @Override
               public void onClick(View v) {
                   // Pausing shows the pause icon at once; after unpausing, the countdown image
                   // returns on the next tick.
                   isPaused=!isPaused;
                   if(isPaused)	
                       timeBtn.setImageResource( R.drawable.checkup_countdown_pause );                  
                   
               }
           };
	
	/**
	 * Handles every key except back and returns true, so the event is consumed. Only the key that
	 * matches the current step counts. Zeroing the count makes the next unpaused tick take it to
	 * -1 and advance.
	 */
	private boolean myKeyPressAction(int keyCode) {
		if(step==0){
			if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
				isPass_VolUp = true;
				stepRemainTime = 0;
			}
		}else if(step ==1){
			if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
				isPass_VolDown = true;
				stepRemainTime = 0;
			}
		}
		return true;
	}
	
	/**
	 * Step 1 only swaps the image and hint; step 2 ends the activity with the score, and other
	 * values do nothing.
	 */
	private void nextStep() {
		Log.e("debug", "step:"+step);
		switch(step){
			case 1:
				setCurrentImage();
				break;				
			case 2:
				Log.e("debug", "isPass_VolUp:"+isPass_VolUp);
				Log.e("debug", "isPass_VolDown:"+isPass_VolDown);
				Intent currentExternalBundle = new Intent();
				currentExternalBundle.putExtra( "ITEM_ID", 
				        __ITEM_ID );
				if(isPass_VolUp && isPass_VolDown){
				    currentExternalBundle.putExtra( "SCORE", 100 );
				}
				else{
				    currentExternalBundle.putExtra( "SCORE", 0 );
				}
				setResult( RESULT_OK, currentExternalBundle );
				finish();			
				break;
			default:
			break;
		}
	}
	
	/**
	 * Indexes both arrays by step, so it must only be called while step is 0 or 1; each view is
	 * skipped if it or its array is still null.
	 */
	private void setCurrentImage(){
		if(stepImage!=null && phoneImage!=null){
			phoneImage.setImageBitmap( Util.readBitMap( TestView_VolBtn.this, stepImage[step]) ); 
		}
		if(directionsText!=null && stepText!=null){
			directionsText.setText( stepText[step] );
		}
	}
	  
	  
	
	/**
	 * Hides the back button from the layout and draws an arrow and a label in its place, both
	 * wired to backPressed; Layer converts the given position and size into layout params for the
	 * measured screen.
	 */
	private void layoutBack() {
        // Hide simple flat back button
        if ( backBtn != null )
            backBtn.setVisibility( View.GONE );
        
        // Init layouter
        ///
        Layer layer = new Layer( TestView_VolBtn.this, screenWidth, screenHeight );
        
        // (1) Left arrow icon
        ImageView backArrow = new ImageView( TestView_VolBtn.this );
        backArrow.setScaleType( ScaleType.FIT_CENTER );
        backArrow.setImageBitmap( Util.readBitMap( TestView_VolBtn.this, R.drawable.arrow ) );
        
        // (2) "Back" label
        TextView backLabel = new TextView( TestView_VolBtn.this );
        backLabel.setTextSize( TypedValue.COMPLEX_UNIT_DIP, 16 );
        backLabel.setGravity( Gravity.CENTER_VERTICAL );
        backLabel.setText( R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK ); 
        backLabel.setOnClickListener( backPressed );
        
        // (3) Register click event to icon as well
        backArrow.setOnClickListener( backPressed );
        
        // Get generated layout
        ///
        RelativeLayout.LayoutParams lp_backArrow = layer.generateNewLayout(
                50, 50,       // x, y
                50, 45, true  ); // rw, rh, fixRatio
        totalLayout.addView( backArrow, lp_backArrow );
        
        RelativeLayout.LayoutParams lp_backLabel = layer.generateNewLayout(
                100, 40,       // x, y
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true  ); // rw, rh, fixRatio
        totalLayout.addView( backLabel, lp_backLabel );
    }
	
	  /**
	   * Adds the logo at 40% opacity, placed through Layer from the measured screen size.
	   */
	  private void layoutLogo() {
          ImageView logoImage = new ImageView( TestView_VolBtn.this );
          logoImage.setScaleType( ScaleType.FIT_CENTER );
          logoImage.setImageBitmap( Util.readBitMap( TestView_VolBtn.this, R.drawable.test_imt_logo ) );
          logoImage.setAlpha( 0.4f );
          // Get generated layout
          ///
          Layer layer = new Layer( TestView_VolBtn.this, screenWidth, screenHeight );
          RelativeLayout.LayoutParams lp_logoImage = layer.generateNewLayout(
                  930, 50,       // x, y
                  100, 100, true  ); // rw, rh, fixRatio
          totalLayout.addView( logoImage, lp_logoImage);
      }
	
	/**
	 * Sets step before interrupting so the timer loop exits instead of sleeping again; leaving by
	 * back always reports SCORE 0.
	 */
	@Override
	public void onBackPressed() {
	    step = __ITEM_NUM;
	    
	    if ( timerThread != null )
	        timerThread.interrupt();
	    
	    Intent i = new Intent();
	    i.putExtra( "ITEM_ID", __ITEM_ID );
	    i.putExtra( "SCORE", 0 );
	    setResult( RESULT_OK, i );
	    finish();
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        this.requestWindowFeature( Window.FEATURE_NO_TITLE );
        this.getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN );
        // Both step arrays are filled before the layout callback can read them, and findView must
        // run before getResolution, which uses totalLayout.
        setContentView( R.layout.testview_action );
        stepImage = new int[]{R.drawable.vol_up,R.drawable.vol_down};
        stepText = new String[]{getString(R.string.LOCALIZE_VOLBTN_HINT_UP),
        						getString(R.string.LOCALIZE_VOLBTN_HINT_DOWN)};
        getWindow().setLayout( WindowManager.LayoutParams.FILL_PARENT,
                WindowManager.LayoutParams.FILL_PARENT );
        findView();
        getResolution();
        backBtn.setOnClickListener( backPressed );
        failBtn.setOnClickListener( failPressed );
        timeBtn.setOnClickListener(timePressed);
        
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the timer loop and drops queued ticks so the handler does not touch views of a
		// destroyed activity.
		step = __ITEM_NUM;
		if ( timerThread != null )
			timerThread.interrupt();
		handler.removeMessages( 0 );
		
	}
	
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event ) {
		// Back goes to the framework, which calls onBackPressed above; every other key goes to the
		// step check.
		if ( keyCode == KeyEvent.KEYCODE_BACK )
            return super.onKeyDown( keyCode, event );
        return myKeyPressAction( keyCode );
	}
	
	@Override
	public boolean onKeyLongPress( int keyCode, KeyEvent event ) {
		// A long back press is also handed to the framework's onKeyDown, while other long presses
		// reach the step check.
		if (keyCode == KeyEvent.KEYCODE_BACK) //Exit myself
            return super.onKeyDown( keyCode, event );
		 return myKeyPressAction( keyCode );
	}
	
	@Override
	protected void onResume() {
        super.onResume();
    }
	
}
