/*
 * Runs a two-stage pen dead-zone check. A grid six blocks wide covers the screen, and the blocks
 * on the border and on both screen diagonals become targets that a hovering pen must reach, then a
 * pressing stylus. A background thread posts a tick to the main-thread handler every second. The
 * handler counts down a per-stage timer that restarts whenever a new target is hit, and it
 * advances step when the timer expires or when coverage is full. Step 1 resets the targets and
 * swaps hover listening for touch listening; step 2 returns ITEM_ID and a score of 100 or 0 to the
 * caller and finishes. A hover stage that times out skips the touch stage.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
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

import java.util.HashSet;
import java.util.Set;

public class TestView_SpenDeadZone extends Activity {
	
	/**
	 * Hover is checked first; the touch stage only follows a completed hover stage.
	 */
	enum SpenStage {StageHover, StageTouch};
	
	/**
	 * Column count of the grid; the row count is derived from the screen height in drawBlock.
	 */
	private static final int __BLOCK_PER_ROW 	= 6;
    private static final int __ITEM_ID          = 71;
    /**
     * Step value at which the timer loop stops; step 2 is also the result step in nextStep.
     */
    private static int __ITEM_NUM       	    = 2;
    /**
     * Seconds granted per stage, restarted on each newly hit target.
     */
    private static final int __STEP_TIME		= 10;
    
	//Widget
	private RelativeLayout totalLayout;
	private ImageButton backBtn, failBtn, helpBtn, timeBtn;

	//Screen Information
    private final float PASS_PRESSURE = 0.2f;
	private int screenWidth, screenHeight;
	private DisplayMetrics metrics = new DisplayMetrics();  
	private ImageView[] blockImg;
	/**
	 * Grid geometry set by drawBlock; blocks run left to right, then top to bottom, so block ID =
	 * column + row * 6.
	 */
	private int blockCnt, blockWidth, blockHeight, sideMargin, upMargin;
	
	//Detection control
	private ImageView touchDetecImg;
	/**
	 * 0 = hover stage, 1 = touch stage, 2 = report result; the timer thread runs while it is below
	 * 2.
	 */
	private int step = 0;
	/**
	 * isTouched is true for every block that is not a target or has already been hit, so a stage
	 * passes once all entries are true.
	 */
	private boolean isTouched[], isPaused = false, isPass = false;
	private int stepRemainTime = __STEP_TIME;
    private SpenStage currentStage;
	
	/**
	 * IDs of the target blocks chosen by setDetectScope and setOutline.
	 */
	private Set<Integer> detectBlockSet;

	//Params
	protected final int MATCH_PARENT = LayoutParams.MATCH_PARENT;
	protected final int WRAP_CONTENT = LayoutParams.WRAP_CONTENT;
	
	//Timer
	private Thread timerThread = null;

	/**
	 * Tints a target block on its first hit and restarts the stage countdown. Blocks already true
	 * (hit or non-target) are left alone, so repeated events over one block do not extend the
	 * time.
	 */
	private void changeBlockColor(int blockID){
		if (blockID>=blockCnt) return;
		if (!isTouched[blockID]){
			Drawable drawable = blockImg[blockID].getDrawable();
			drawable.setColorFilter(new LightingColorFilter(0xFFFF0000, 0xFF0000FF));
			blockImg[blockID].setImageDrawable(drawable);
			isTouched[blockID] = true;
			stepRemainTime = __STEP_TIME;
		}
	}
	
	/**
	 * Maps a view coordinate to a block ID by subtracting the margins and dividing by block size.
	 * For example, on a 1080x2200 screen (blockWidth 180, blockHeight 183, upMargin 2) the point
	 * (400, 1000) gives column 2, row 5, ID 32.
	 */
	private void checkInScope(int x, int y){
		int curBlockX = (x-sideMargin)/blockWidth;
		int curBlockY = (y-upMargin)/blockHeight;

		int curBlockID = curBlockX+curBlockY*__BLOCK_PER_ROW;
		
		if (curBlockID<blockCnt){//n번째 블럭 모두 인식하면 pass로 바꾸어버리자.
			changeBlockColor(curBlockID);
		}
		// The whole array is recounted after every event; full coverage sets isPass and zeroes the
		// timer so the next tick advances the stage.
		int count = 0;
		for (boolean b : isTouched){
			if (b) count++;
		}
		if (count == isTouched.length){
			isPass = true;
			stepRemainTime = 0;
		}
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                      WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.testview_action);
		

		// Order matters: views are found before the grid is added to totalLayout, the screen size
		// is read before drawBlock derives block sizes, and setDetectScope needs the block arrays
		// drawBlock creates.
		findView();
		getResolution();
		drawBlock();
		setDetectScope();
		layoutBack();
		layoutLogo();
		
		// Raised above the full-screen detection overlay added in drawBlock so the buttons still
		// receive taps.
		backBtn.bringToFront();
		failBtn.bringToFront();
		helpBtn.bringToFront();
		timeBtn.bringToFront();
		
		backBtn.setOnClickListener(backPressed);
		failBtn.setOnClickListener(failPressed);
		timeBtn.setOnClickListener(timePressed);
		
		// With step 0 this does nothing; the hover stage is already set up by drawBlock and
		// setDetectScope.
		nextStep();
		if (timerThread==null){
			timerThread = new Thread(myRunnable);
			timerThread.start();
		}
		
	}

	@Override
	protected void onDestroy() {
		// Step 2 stops the timer loop, as in onBackPressed.
		step = 2;
		if (timerThread != null){
			// Interrupt wakes the thread from its one-second sleep so the loop re-reads step at
			// once.
			timerThread.interrupt();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// currentStage is non-null here because drawBlock, run in onCreate, sets it before
		// onStart.
		switch (currentStage) {
		case StageHover: CustomToast.makeText(this, R.string.LOCALIZE_SPEN_DEADZONE_HOVER_TOAST, Toast.LENGTH_LONG).show(); break;
		case StageTouch: CustomToast.makeText(this, R.string.LOCALIZE_SPEN_DEADZONE_TOUCH_TOAST, Toast.LENGTH_LONG).show(); break;
		}
	}
	
	private void drawBlock(){
		try {
			// Columns are a sixth of the width, the row count is height / blockWidth, and
			// blockHeight stretches those rows to fill the height. For example, 1080x2200 gives
			// blockWidth 180, 12 rows, blockHeight 183, sideMargin 0, upMargin (2200 % 183) / 2 =
			// 2, and blockCnt 72.
			blockWidth = screenWidth/__BLOCK_PER_ROW;
			blockHeight = (int) ((float)screenHeight/(screenHeight/blockWidth));
			sideMargin = (screenWidth%__BLOCK_PER_ROW)/2;
			upMargin = (screenHeight%blockHeight)/2;
			blockCnt = (screenHeight/blockWidth)*__BLOCK_PER_ROW;			
		} catch (Exception e) {
			// A zero divisor (a screen under six pixels wide, or shorter than one block) lands
			// here; blockCnt keeps its earlier value and the arrays below are still created.
			CustomToast.makeText(this, getString(R.string.LOCALIZE_SENSOR_FAILED), Toast.LENGTH_SHORT).show();
			onBackPressed();
		}		
		blockImg = new ImageView[blockCnt];
		isTouched = new boolean[blockCnt];
		for (int i = 0; i<blockCnt; i++){
			isTouched[i] = false;
			blockImg[i] = new ImageView(this);
			RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(blockWidth, blockHeight);
			parm.leftMargin = sideMargin+(i%__BLOCK_PER_ROW)*blockWidth;//Left First
			parm.topMargin = upMargin+(i/__BLOCK_PER_ROW)*blockHeight;
			totalLayout.addView(blockImg[i], parm);
		}
		// Transparent overlay covering the whole layout, added after the blocks so it sits on top
		// and receives every hover and touch event.
		touchDetecImg = new ImageView(this);
		RelativeLayout.LayoutParams parm = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
		totalLayout.addView(touchDetecImg, parm);
		
		currentStage = SpenStage.StageHover;
		touchDetecImg.setOnHoverListener(hoverListener);
	}
	
	private void findView(){
	    
	    totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
	    backBtn = (ImageButton) findViewById(R.id.backBtn);
	    failBtn = (ImageButton) findViewById(R.id.failBtn);
	    helpBtn = (ImageButton) findViewById(R.id.helpBtn);
	    timeBtn = (ImageButton) findViewById(R.id.timeBtn);
	    
	}

	private void getResolution(){
		getWindowManager().getDefaultDisplay().getMetrics(metrics);    
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}
	

	private int  getScore(){
		int result = 0;
		int count = 0;
		for (boolean b : isTouched){
			if (b) count++;
		}
		result = (count*100)/isTouched.length;
		return result;
	}
	
	private void layoutBack(){
        // The layout's back button is hidden and replaced by an arrow image and text, both opening
        // the exit dialog; positions come from Layer, built from the screen size.
        if (backBtn != null) 
            backBtn.setVisibility(View.GONE);
        
		Layer layer = new Layer(this, screenWidth, screenHeight);
		
		ImageView backImg = new ImageView(this);
		backImg.setScaleType(ScaleType.FIT_CENTER);
		backImg.setImageBitmap(Util.readBitMap(this, R.drawable.arrow));
		
		TextView backText = new TextView(this);
		backText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		backText.setGravity(Gravity.CENTER_VERTICAL);
		backText.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
		backText.setOnClickListener(backPressed);
		backImg.setOnClickListener(backPressed);
		RelativeLayout.LayoutParams parm = layer.generateNewLayout(5, 5, 50, 45, true);
		totalLayout.addView(backImg, parm);
		parm = layer.generateNewLayout(55, 0, WRAP_CONTENT, WRAP_CONTENT, true);
		totalLayout.addView(backText, parm);
	}
	
	private void layoutLogo(){
		ImageView logo = new ImageView(this);
		logo.setScaleType(ScaleType.FIT_CENTER);
		logo.setImageBitmap(Util.readBitMap(this, R.drawable.test_imt_logo));
		logo.setAlpha(0.4f);
		
		Layer layer = new Layer(this, screenWidth, screenHeight);
		RelativeLayout.LayoutParams parm = layer.generateNewLayout(930, 50, 100, 100, true);
		totalLayout.addView(logo, parm);
	}
	
	private void nextStep(){
		switch (step) {
		// Entered after a passed hover stage. The timer and isPass are reset, setDetectScope
		// clears the hover hits so every target must be pressed again, and the overlay stops
		// listening to hover.
		case 1://screen touch, showing touched area
	   		CustomToast.makeText(this, R.string.LOCALIZE_SPEN_DEADZONE_TOUCH_TOAST, Toast.LENGTH_LONG).show();
			stepRemainTime = __STEP_TIME;
	   		currentStage = SpenStage.StageTouch;
	   		isPass = false;
			setDetectScope();
			
			touchDetecImg.setOnHoverListener(null);
			touchDetecImg.setOnTouchListener(spenTouchListener);
			
			break;
		case 2://Showing result, call activity for result and finish this activity
			// The score is all-or-nothing: 100 only when the current stage ended with every target
			// hit.
			Intent retIntent = new Intent();
			retIntent.putExtra("ITEM_ID", __ITEM_ID);
			if (isPass){
				retIntent.putExtra("SCORE", 100);
			}else {
				retIntent.putExtra("SCORE", 0);
			}
			setResult(RESULT_OK, retIntent);
			finish();
			break;
		default:
			break;
		}
		
	}
	
	private void setDetectScope(){
		// First makes every block a hidden non-target (isTouched true, no image), so the targets
		// are exactly the blocks re-marked below.
		detectBlockSet = new HashSet<Integer>();
		for (int i = 0; i<blockCnt; i++){
			blockImg[i].setVisibility(View.GONE);
			isTouched[i] = true;
			blockImg[i].setImageDrawable(null);
		}
		
		//Mark the blocks lying on both diagonals of the screen as targets.

		int result = 0;
		
		// Samples every x from 0 to the width on both diagonals, y = H/W*x and y = H - H/W*x. On
		// 1080x2200, x = 540 gives y = 1100 for both, column 3, row (1100-2)/183 = 6, ID 39. The
		// result < blockCnt check drops points past the last row, such as x = 1080, y = 2200,
		// which gives ID 78 of 72.
		for (int i = 0; i<=screenWidth; i++){
			int temp = (int) ((float)screenHeight/(float)screenWidth*i);
			int upperLayerCurBlockX = (i-sideMargin)/blockWidth;
			int upperLayerCurBlockY = (temp-upMargin)/blockHeight;
			result = upperLayerCurBlockX+upperLayerCurBlockY*__BLOCK_PER_ROW;
			
			if (result<blockCnt){
				// The box image is loaded once per block even though many x values fall in it; the
				// isTouched check likewise adds each target once.
				if (blockImg[result].getDrawable() == null){
					Bitmap Scope =  Util.readBitMap(TestView_SpenDeadZone.this, R.drawable.checkup_deadzone_box);
					blockImg[result].setImageBitmap(Scope);
				}
				if (isTouched[result]){
					blockImg[result].setVisibility(View.VISIBLE);
					isTouched[result] = false;
					detectBlockSet.add(result);
				}
			}
			
			temp = (int) (screenHeight-(float)screenHeight/(float)screenWidth*i);
			int lowerLayerCurBlockX = (i-sideMargin)/blockWidth;
			int lowerLayerCurBlockY = (temp-upMargin)/blockHeight;
			
			result = lowerLayerCurBlockX+lowerLayerCurBlockY*__BLOCK_PER_ROW;
			
			if (result<blockCnt){
				if (blockImg[result].getDrawable() == null){
					Bitmap Scope =  Util.readBitMap(TestView_SpenDeadZone.this, R.drawable.checkup_deadzone_box);
					blockImg[result].setImageBitmap(Scope);
				}
				if (isTouched[result]){
					blockImg[result].setVisibility(View.VISIBLE);
					isTouched[result] = false;
					detectBlockSet.add(result);
				}
			}
		}
		
		setOutline();
	}
	
	private void setFailedBlock(int index){
		if (index<blockCnt){
			Bitmap Scope =  Util.readBitMap(TestView_SpenDeadZone.this, R.drawable.onetap_x);
			blockImg[index].setImageBitmap(Scope);
			blockImg[index].setVisibility(View.VISIBLE);
		}
	}
	
	private void setOutline(){
		for (int i = 0; i<blockCnt; i++){
			//Border blocks: first/last column or first/last row
			int modJ = i%__BLOCK_PER_ROW;
			int divJ = i/__BLOCK_PER_ROW;
			
			
			// Border blocks are column 0 or 5, row 0, or the last row (blockCnt / 6 - 1); they
			// become targets whether or not a diagonal already chose them.
			if ((modJ == 0) || (modJ == __BLOCK_PER_ROW-1) 
					|| (divJ == 0) || (divJ == (blockCnt/__BLOCK_PER_ROW)-1)){
				isTouched[i] = false;
				if (blockImg[i].getDrawable() == null){
					Bitmap Scope =  Util.readBitMap(TestView_SpenDeadZone.this, R.drawable.checkup_deadzone_box);
					blockImg[i].setImageBitmap(Scope);
				}
				blockImg[i].setVisibility(View.VISIBLE);
				detectBlockSet.add(i);
			}
		}
	}
	
	/**
	 * Runs on the main thread, so each tick can update views. Counting from 10, ticks show 9 down
	 * to 0, and the eleventh tick without a new hit drives stepRemainTime to -1 and ends the
	 * stage; while paused the count holds.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (!isPaused){
				int s = -- stepRemainTime;
				if ( s >= 0){
					// Looks up the countdown image by name, with the remaining seconds appended.
					int resourceId = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_" + Integer.toString(stepRemainTime), null, null);
	            	timeBtn.setImageResource(resourceId);
				}else{
					//끝났다고 생각하고 다음 스텝을 밟자.
					if ((currentStage == SpenStage.StageHover)&&(!isPass)){//호버 테스트 실패시 다음 단계 안감. 테스트 끗!
						step = 2;
					}else {
						// A passed hover stage moves to step 1; a touch stage, passed or not,
						// moves to step 2, which reports isPass.
						step++;
					}
					nextStep();
				}
			}		
			super.handleMessage(msg);			
		}
	};

    private Runnable myRunnable = new Runnable() {
		
		@Override
		public void run() {
			// Stops once step reaches 2, set by the handler, the fail button, the exit dialog or
			// onDestroy; an interrupt only cuts the sleep short so the condition is checked
			// sooner.
			while (step < __ITEM_NUM) {
	            // Tick the countdown once per second
				handler.sendEmptyMessage(0);
	            try {
	                Thread.sleep(1000);
	            } catch (InterruptedException e) {
	                e.printStackTrace();
	            }
	        }			
		}
	};
	
	private View.OnTouchListener spenTouchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View arg0, MotionEvent event) {
			// Only the first pointer's tool type is checked, so finger touches never mark blocks,
			// and pressure must be at least PASS_PRESSURE (0.2). Returning true keeps the overlay
			// receiving the rest of each stroke.
			if (event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS){
                if (event.getPressure() >= PASS_PRESSURE && event.getPressure() <= 1.0f) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    checkInScope(x, y);
                }
			}
			return true;
		}
	};
	private View.OnHoverListener hoverListener = new View.OnHoverListener() {
		
		@Override
		public boolean onHover(View arg0, MotionEvent event) {
			// Hover events are not filtered by tool type or pressure; any hover position marks its
			// block.
			int x = (int) event.getX();
			int y = (int) event.getY();
			checkInScope(x,y);
			return true;
		}
	};
	
	private View.OnClickListener backPressed = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			onBackPressed();			
		}
	};
	
	private View.OnClickListener failPressed = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Ends the test at once; the score still follows isPass via nextStep.
			step = 2;
			nextStep();
			if (timerThread != null){
				timerThread.interrupt();
			}
		}
	};
	
	private View.OnClickListener timePressed = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Pausing freezes the handler's countdown and shows the pause image; on resume the
			// next tick redraws the count.
			isPaused = !isPaused;
			if (isPaused){
				timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
			}
		}
	};
	
	
	@Override
	public void onBackPressed() {	
		// Confirming exit always reports score 0 and stops the timer the same way as onDestroy;
		// declining only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage(getString(R.string.LOCALIZE_COMMON_EXIT_MESSAGE))
			.setTitle("")
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
					step = 2;
					if (timerThread != null){
						timerThread.interrupt();
					}
					Intent retIntent = new Intent();
					retIntent.putExtra("ITEM_ID", __ITEM_ID);
					retIntent.putExtra("SCORE", 0);
					setResult(RESULT_OK, retIntent);
			        finish();
				}
			}
		)
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
		    public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
		    }
			}
		);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}		
}
