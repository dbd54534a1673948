/*
 * Runs a full-screen portrait touch test that covers the display with a grid of boxes, hides each
 * box once a finger passes over it, and returns a score of 100 or 0 through setResult. onCreate
 * reads the block size from the exam config, measures the display, builds the grid with a
 * transparent overlay that catches every touch, and then starts a background thread that sends the
 * UI-thread handler one message per second. The handler counts down stepRemainTime, which each
 * newly hidden block resets; when it drops below zero, step advances and nextStep finishes the
 * activity. The fields step, stepRemainTime and isPaused are shared between the timer thread and
 * the UI thread.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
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
import android.widget.Toast;

import com.base.view.CustomToast;
import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import org.json.JSONObject;

public class TestView_DeadZone extends Activity {
	/**
	 * Static, so the value persists across instances; getExamConfig sets it and getResolution
	 * divides the screen width in dp by it to get blockPerRow.
	 */
	private static int __DP_BLOCK_SIZE;	// Each block's size in dp
	private static final int __BLOCK_PER_ROW = 6;	// Number of blocks in one row
	private static final int __HIDEBLOCK_ANIMATION_TIME = 300;	// Animation time for touched block
	/**
	 * Counted in timer ticks of one second each; from 10 the handler shows 9 down to 0, and the
	 * next idle tick times out, so about 11 idle seconds end the test.
	 */
	private static final int __STEP_TIME = 10;	// Time threshold for one step
	private static final int __ITEM_ID = 1;
	/**
	 * The timer loop runs only while step is below this, and nextStep reports only when step
	 * equals 1.
	 */
	private static final int __ITEM_NUM = 1;	// Number of items needs to be tested
	
	// View items
	private RelativeLayout totalLayout;
	private ImageView backgroundImage;
	private ImageButton backBtn, failBtn, helpBtn, timeBtn;
	
	// Block information
	private int blockCnt;
	private boolean[] isTouched;
	/**
	 * Default of 6, replaced in getResolution whenever the width in dp is positive.
	 */
	private int blockPerRow = __BLOCK_PER_ROW;
	private int screenWidth, screenHeight, sideMargin, upMargin;
	private int blockWidth, blockHeight;
	private int touchCnt = 0;
	private ImageView[] blockImg;
	private ImageView touchDetecImg;
	
	// Other settings
	private DisplayMetrics metrics = new DisplayMetrics();
	private int step = 0;
	private boolean isPaused = false, isPass = false;
	private int stepRemainTime = __STEP_TIME;
	private Thread timerThread = null;
	private Handler handler= new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// While paused, ticks are dropped, so the countdown freezes at its current value.
			if (!isPaused) {
				stepRemainTime--;
				if (stepRemainTime >= 0) {
					// The countdown image is looked up by name, with the remaining seconds as the
					// suffix.
					int id = getResources().getIdentifier(
							"com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_" + Integer.toString(stepRemainTime),
							null, null);
					timeBtn.setImageResource(id);
				}
				else {
					// Time out
					step++;
					// step becomes 1, so nextStep reports the score and the timer loop stops at
					// its next check.
					nextStep();
				}
			}
			super.handleMessage(msg);
		}
	};
	private Runnable myRunnable = new Runnable() {	// Thread for timer to decrease
		@Override
		public void run() {
			// End thread if playing ended
			while (step < __ITEM_NUM) {
				handler.sendEmptyMessage(0);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	// Touch listener for every block
	OnTouchListener blockTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Handles every pointer of a multi-touch event. Example: sideMargin 1, blockWidth 154,
			// x 320 gives col (320-1)/154 = 2. Integer division truncates toward zero, so a touch
			// inside the left margin still maps to column 0.
			for (int i = 0; i < event.getPointerCount(); i++) {
				int posX = (int) event.getX(i);
				int posY = (int) event.getY(i);
				int col = (posX - sideMargin) / blockWidth;
				int row = (posY - upMargin) / blockHeight;
				int index = blockPerRow * row + col;
				if (col < blockPerRow && index < blockCnt)	// Ignore touches past the last column or block
					hideBlock(blockPerRow * row + col);
			}
			// Consuming the event keeps the overlay receiving the move events of the same gesture,
			// which lets a drag clear several blocks.
			return true;
		}
	};
	
	// onClick events for buttons
	private OnClickListener backPressed = new OnClickListener() {
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
	
	private OnClickListener failPressed = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// force return
			step = __ITEM_NUM;
			nextStep();
			if (timerThread != null) timerThread.interrupt();
		}
	};
	
	private OnClickListener timePressed = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// On resume nothing is drawn here; the next tick replaces the pause image with the
			// countdown number.
			isPaused = !isPaused;
			if (isPaused) {
				timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
			}
		}
	};
	
	// Draw the background blocks depend on proportion of screen
	private void drawBlock() {
		try {
			// Rows are sized so the blocks come out roughly square. Example: 1080x1920 with 7 per
			// row gives blockWidth 154, 12 rows, blockHeight 160, sideMargin 1, upMargin 0 and 84
			// blocks. A blockPerRow of 0 divides by zero and lands in the catch.
			blockWidth = screenWidth / blockPerRow;
			int blockPerCol = (int) (screenHeight / blockWidth);
			blockHeight = (int) ((float) screenHeight / blockPerCol);
			sideMargin = (screenWidth % blockPerRow) / 2;
			upMargin = (screenHeight % blockHeight) / 2;
			blockCnt = blockPerCol * blockPerRow;
		} catch (Exception e) {
			CustomToast.makeText(this, getString(R.string.LOCALIZE_SENSOR_FAILED), Toast.LENGTH_SHORT).show();
			onBackPressed();
		}
		blockImg = new ImageView[blockCnt];
		isTouched = new boolean[blockCnt];
		// Relative layout params
		for (int i = 0; i < blockCnt; i++) {
			isTouched[i] = false;
			blockImg[i] = new ImageView(this);
			blockImg[i].setBackgroundResource(R.drawable.deadzone_box);
			RelativeLayout.LayoutParams blockParams =
					new RelativeLayout.LayoutParams(blockWidth, blockHeight);
			// Block i is placed in row i / blockPerRow and column i % blockPerRow, the same
			// mapping the touch listener inverts.
			blockParams.leftMargin = sideMargin + (i % blockPerRow) * blockWidth;
			blockParams.topMargin = upMargin + (i / blockPerRow) * blockHeight;
			totalLayout.addView(blockImg[i], blockParams);
		}
		// The overlay is added after the blocks, so it sits on top and receives every touch; the
		// blocks have no listeners of their own.
		touchDetecImg = new ImageView(this);
		RelativeLayout.LayoutParams touchDetecLayout =
				new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
												ViewGroup.LayoutParams.MATCH_PARENT);
		totalLayout.addView(touchDetecImg, touchDetecLayout);
		touchDetecImg.setOnTouchListener(blockTouchListener);
	}
	
	// Draw watermark
	private void drawWatermark() {
		// The watermark spans three fifths of the screen width with a 4:1 aspect ratio, pinned
		// bottom-centre.
		int width = (screenWidth * 3) / 5;
		int height = width / 4;
		ImageView watermarkImg = new ImageView(this);
		watermarkImg.setImageResource(R.drawable.checkup_watermark);
		RelativeLayout.LayoutParams watermarkInfo = 
				new RelativeLayout.LayoutParams(width, height);
		watermarkInfo.addRule(RelativeLayout.CENTER_HORIZONTAL);
		watermarkInfo.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		totalLayout.addView(watermarkImg, watermarkInfo);
	}
	
	private void findView() {
		totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
		backgroundImage = (ImageView) findViewById(R.id.background);
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		failBtn = (ImageButton) findViewById(R.id.failBtn);
		helpBtn = (ImageButton) findViewById(R.id.helpBtn);
		timeBtn = (ImageButton) findViewById(R.id.timeBtn);
	}
	
	private void getExamConfig() {
		try {
			JSONObject obj = Util.getExamConfig(__ITEM_ID);
			__DP_BLOCK_SIZE = new JsonHelper().getIntField(obj.toString(), "DP_BLOCK_SIZE");
			// Zero or negative values fall back to 10 dp. If the config lookup throws, the static keeps
			// whatever value it held before, shared by all instances.
			if (__DP_BLOCK_SIZE <= 0) {
				__DP_BLOCK_SIZE = 10;
			}
		}
		catch (Exception e) {

		}
	}
	
	// Get the screen resolution and transfer into block numbers
	private void getResolution() {
		// Example: 1080 px wide at density 3 is 360 dp, which with a 10 dp block size gives 36
		// blocks per row.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		if (screenWidth == 0) {
			CustomToast.makeText(this, getString(R.string.LOCALIZE_SENSOR_FAILED), Toast.LENGTH_SHORT).show();
			onBackPressed();
		}
		screenHeight = metrics.heightPixels;
		if (screenHeight == 0) {
			CustomToast.makeText(this, getString(R.string.LOCALIZE_SENSOR_FAILED), Toast.LENGTH_SHORT).show();
			onBackPressed();
		}
		float densityDpi = metrics.density;
		float widthDp = metrics.widthPixels / densityDpi;
		if (widthDp > 0) {
			blockPerRow = (int) (widthDp / __DP_BLOCK_SIZE);
		}
	}
	
	// Hide a touched block if not hidden before
	private void hideBlock(int index) {
		if (index < 0 || index >= blockCnt)	// Ignore an illegal index
			return;	
		// touchCnt counts distinct blocks only, because a block already marked as touched returns
		// here.
		if (isTouched[index]) return;	// Abandon re-touch
		hideBlockAnimation(blockImg[index]);
		blockImg[index].setVisibility(View.GONE);
		isTouched[index] = true;
		touchCnt++;
		// Each new block restarts the countdown, so only inactivity ends the test early.
		stepRemainTime = __STEP_TIME;	// Reset the timer
		// Check if all blocks are be touched
		if (touchCnt > blockCnt - 5) {	// Fewer than 5 blocks are left untouched
			boolean isFinished = true;
			for (int i = 0; i < blockCnt; ++i) {
				if (!isTouched[i]) {
					isFinished = false;
					break;
				}
			}
			if (isFinished) {
				isPass = true;
				// Zero makes the next tick go to -1, so the handler ends the step and nextStep
				// reports 100.
				stepRemainTime = 0;
			}
		}
	}
	
	// Set up animation for hiding
	private void hideBlockAnimation(ImageView target) {
		AnimationSet hideBlockAnimation = new AnimationSet(true);
		AlphaAnimation alphaAnim =
				new AlphaAnimation(1,0);
		hideBlockAnimation.addAnimation(alphaAnim);
		ScaleAnimation scaleAnim =
				new ScaleAnimation(1, 3, 1, 3, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		hideBlockAnimation.addAnimation(scaleAnim);
		hideBlockAnimation.setDuration(__HIDEBLOCK_ANIMATION_TIME);
		target.startAnimation(hideBlockAnimation);
	}
	
	// Create back button on the top-left of the screen
	private void layoutBack() {
		if (backBtn != null)
			backBtn.setVisibility(View.GONE);
		// Hides the inflated back button and builds an arrow and a text label in its place, both
		// wired to the same back handler.
		Layer layer = new Layer(this, screenWidth, screenHeight);
		ImageView backArrow = new ImageView(this);
		backArrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Bitmap bt = Util.readBitMap(this, R.drawable.arrow);
		backArrow.setImageBitmap(bt);
		TextView backText = new TextView(this);
		backText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		backText.setGravity(Gravity.CENTER_VERTICAL);
		backText.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
		backText.setOnClickListener(backPressed);
		backArrow.setOnClickListener(backPressed);
		RelativeLayout.LayoutParams arrowLayout = layer.generateNewLayout(50, 50, 50, 45, true);
		totalLayout.addView(backArrow, arrowLayout);
		RelativeLayout.LayoutParams textLayout = layer.generateNewLayout(100, 40, -2, -2, true);
		totalLayout.addView(backText, textLayout);
	}
	
	// Show the semi-transparent logo
	private void layoutLogo() {
		ImageView imtLogo = new ImageView(this);
		imtLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		Bitmap bt = Util.readBitMap(this, R.drawable.test_imt_logo);
		imtLogo.setImageBitmap(bt);
		// The logo is drawn at 40% opacity so it does not hide the blocks behind it.
		imtLogo.setAlpha(0.4f);
		Layer layer = new Layer(this, screenWidth, screenHeight);
		RelativeLayout.LayoutParams arrowLayout = layer.generateNewLayout(930, 50, 100, 100, true);
		totalLayout.addView(imtLogo, arrowLayout);
	}
	
	// Go to next step of the diagnosing
	private void nextStep() {
		// onCreate calls this with step 0, so nothing happens then; only a timeout, a completed
		// grid or the fail button reach step 1.
		if (step == 1) {	// Scores depends on test result
			Intent intent = new Intent();
			intent.putExtra("ITEM_ID", __ITEM_ID);
			if (isPass) {
				intent.putExtra("SCORE", 100);
			}
			else {
				intent.putExtra("SCORE", 0);
			}
			setResult(RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// A step of 2 stops the timer loop, and any later handler tick moves step further past 1,
		// so nextStep cannot set a second result.
		step = __ITEM_NUM + 1;
		if (timerThread != null) timerThread.interrupt();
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
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
        	      WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.testview_action);
		
		// The order matters: the block size must be known before getResolution derives
		// blockPerRow, and both the views and the resolution must exist before drawBlock adds the
		// grid.
		getExamConfig();
		findView();
		getResolution();
		drawBlock();
		
		layoutBack();
		layoutLogo();
		
		// The grid and overlay were added after inflation and would otherwise cover these buttons
		// and swallow their clicks.
		backBtn.bringToFront();
		failBtn.bringToFront();
		helpBtn.bringToFront();
		timeBtn.bringToFront();
		backBtn.setOnClickListener(backPressed);
		failBtn.setOnClickListener(failPressed);
		timeBtn.setOnClickListener(timePressed);
		nextStep();
		
		// The thread starts only after the grid exists, because ticks read and reset state that
		// drawBlock creates.
		if (timerThread == null) {
			timerThread = new Thread(myRunnable);
			timerThread.start();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Moving step past __ITEM_NUM ends the timer loop.
		step = __ITEM_NUM + 1;
		if (timerThread != null) timerThread.interrupt();
		// Drops queued tick messages so the handler does not update views after destruction.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		Log.d("TAG", "onCreateaaa6: ");
		// The instruction toast appears on every onStart, including each return to the activity
		// from the background.
		CustomToast.makeText(this, R.string.LOCALIZE_DEADZONETEST_TOAST, Toast.LENGTH_LONG).show();
	}
}
