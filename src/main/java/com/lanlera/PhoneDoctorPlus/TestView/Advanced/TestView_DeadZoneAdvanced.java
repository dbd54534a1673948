/*
 * Runs a touchscreen edge test. The screen is tiled into a grid, only the outer ring of cells is
 * shown, and the user must clear that ring in one continuous clockwise stroke. Touches on a
 * full-screen overlay are mapped to cells, checked by checkPathPass and hidden by hideBlock;
 * lifting the finger or leaving the route restores the ring. A background thread sends a tick each
 * second to a handler that counts down and ends the test once the count goes below zero. The
 * activity finishes with ITEM_ID and SCORE extras: 100 if the ring was cleared, otherwise 0.
 */
package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.base.view.CustomToast;
import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

/**
 * Grid sizes and cell state are meaningful only after drawBlock has run from onCreate.
 */
public class TestView_DeadZoneAdvanced extends Activity {
	/* variable for widget */
	private RelativeLayout totalLayout;
	ImageView backgroundImg;
	private ImageButton backBtn;
	private ImageButton helpBtn;
	private ImageButton failBtn;
	private ImageButton timeBtn;
	private ImageView touchDetecImg;
	/**
	 * Index i is row i / blockPerRow and column i % blockPerRow; isTouched uses the same index.
	 */
	private ImageView[] blockImg;
	/* variable for control */
	private static final int __BLOCK_PER_ROW = 6;
	private static final int __DP_BLOCK_SIZE = 60;
	/**
	 * Starts at 6, but getResolution replaces it with the screen width in dp divided by 60, so 360
	 * dp gives 6.
	 */
	private int blockPerRow = __BLOCK_PER_ROW;
	private int blockWidth;
	private int blockHeight;
	private int sideMargin;
	private int upMargin;
	private int blockCnt;
	private boolean[] isTouched;
	private static final int __ITEM_ID = 502;
	private DisplayMetrics metrics = new DisplayMetrics();
	private int screenWidth;
	private int screenHeight;
	/**
	 * Stays 0 while the test runs, becomes 1 when the test ends with a result and 2 when it is
	 * left through back; the timer thread loops only while step is below __ITEM_NUM.
	 */
	private int step = 0;
	private boolean isPaused = false;
	private boolean isPass = false;
	private static final int __STEP_TIME = 10;
	/**
	 * Seconds left on the countdown; hideBlock resets it to 10 each time a new cell is cleared.
	 */
	private int stepRemainTime = __STEP_TIME;
	/**
	 * Set to 1 in onCreate before the timer thread starts.
	 */
	private static int __ITEM_NUM;
	private static final int __HIDEBLOCK_ANIMATION_TIME = 300;
	/**
	 * Last cell accepted on the current stroke; -1 in both fields means no stroke has started.
	 */
	private int stepTwoCurrentRow = -1;
	private int stepTwoCurrentColumn = -1;

	private Thread timerThread = null;
	/**
	 * Created on the activity's thread, so ticks sent from timerThread are handled there and may
	 * change views. From 10, unpaused ticks show 9 down to 0, and the eleventh takes the count to
	 * -1, which moves step to 1 and ends the test.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!isPaused) {
				stepRemainTime--;
				if (stepRemainTime >= 0) {

					// Looks up the drawable named checkup_countdown_ plus the count; while paused
					// nothing is redrawn, and the next unpaused tick replaces the pause image.
					int resId = getResources()
							.getIdentifier(
									"com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_"
											+ Integer.toString(stepRemainTime),
									null, null);
					timeBtn.setImageResource(resId);
				} else {
					step++;
					nextStep();
				}
			}
			super.handleMessage(msg);
		}
	};

	private Runnable myRunnable = new Runnable() {
		public void run() {
			// An interrupt only cuts the current sleep short; the loop then stops because step has
			// reached 1 or 2.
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

	/**
	 * Grey-tinted overlay that twinkles over the start cell at index leftDownBlockId to show where
	 * the stroke begins.
	 */
	private ImageView leftDownBlock;
	private int leftDownBlockId;
	/**
	 * Highest row and column of the grid, which resetStep2 uses to pick out the ring.
	 */
	int maxRow;
	int maxColumn;

	/* Listener */

	View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			if (isPass)
				// 如果已經畫完，無論再畫幾筆都不會進passed畫面
				return true;
			// 將手指從畫面上拿開
			if (event.getAction() == MotionEvent.ACTION_UP) {
				resetStep2();
				return true;
			}
			int eventX = (int) event.getX(0);
			int eventY = (int) event.getY(0);
			// Integer division maps pixels to cells: with zero margins and 180 by 192 px cells, a
			// touch at (400, 1000) is column 2, row 5.
			int posX = (eventX - sideMargin) / blockWidth;
			int posY = (eventY - upMargin) / blockHeight;
			// Negative cells and the right margin past the last column are ignored rather than
			// treated as a broken path.
			if (posX < 0 || posY < 0 || posX >= blockPerRow)
				return true;
			if (checkPathPass(posY, posX) == false) {
				// 如果沒有沿着上一次的方格覆蓋，重置game
				resetStep2();
				return true;
			}
			int id = posX + posY * blockPerRow;

			hideBlock(id);

			// 如果全部方格蓋完，代表已經畫完一遍，給分數為100，而且不能再畫隱藏的線
			int hideCnt = 0;
			// Inner cells are hidden from the start and never shown, so once every view is gone,
			// every ring cell has been cleared.
			for (ImageView blockView : blockImg) {
				if (blockView.getVisibility() == View.GONE) {
					hideCnt++;
				}
			}
			if (hideCnt == isTouched.length) {
				isPass = true;
				// Setting 0 makes the next tick push the count below zero, so the test ends with
				// score 100 within about a second.
				stepRemainTime = 0;
			}

			return true;
		}

	};

	/**
	 * The stroke must start at row 0, column blockPerRow-1. From there it goes down that column, left along the
	 * bottom row, up column 0, then right along row 0. Each move must be exactly one cell. The row
	 * count is screenHeight / blockWidth.
	 */
	protected boolean checkPathPass(int row, int column) {
		// 檢查是否有繞畫面一圈
		Log.d("TAG", "checkPathPass row: " + row);
		Log.d("TAG", "checkPathPass col: " + column);

		// Branches are tried in order, so each corner belongs to one side: the bottom-right corner
		// is reached moving down the right column and the top-left corner moving up column 0.
		// Before a stroke starts, each branch compares against -1, so no cell but the start can
		// match.
		boolean pass = false;
		// 檢查是否從第一列最右格開始
		if (stepTwoCurrentRow == -1 && stepTwoCurrentColumn == -1) {
			if (row == 0 && column == blockPerRow - 1) {
				stepTwoCurrentRow = 0;
				stepTwoCurrentColumn = blockPerRow - 1;
				return true;
			}
		}
		// 如果覆蓋到一樣的方格，不做後面計算
		if (stepTwoCurrentRow == row && stepTwoCurrentColumn == column) {
			// A finger stays in one cell for many move events, and these must count as staying on
			// the route.
			return true;
		}

		// Each branch updates one coordinate because the other already matches; moving left along
		// the bottom row keeps stepTwoCurrentRow at the last row.
		if (column == 0 && row + 1 == screenHeight / blockWidth) {
			// 到左下角，由右往左移動為合理
			if (stepTwoCurrentColumn - 1 == column) {
				stepTwoCurrentColumn = column;
				return true;
			}
		} else if (column == 0) {
			// 左側往上
			if (stepTwoCurrentRow - 1 == row) {
				stepTwoCurrentRow = row;
				return true;
			}
		} else if (row == 0) {
			// 往右邊
			if (stepTwoCurrentColumn + 1 == column) {
				stepTwoCurrentColumn = column;
				return true;
			}
		} else if (column + 1 == blockPerRow) {
			// 右側往下
			if (stepTwoCurrentRow + 1 == row) {
				stepTwoCurrentRow = row;
				return true;
			}
		} else if (row + 1 == screenHeight / blockWidth) {
			// 底部往左
			if (stepTwoCurrentColumn - 1 == column) {
				stepTwoCurrentColumn = column;
				return true;
			}
		}
		// Reached on any jump, skipped cell or wrong direction; the caller then resets the ring.
		return pass;
	}

	private View.OnClickListener backPressed = new Button.OnClickListener() {
		public void onClick(View v) {
			onBackPressed();
		}
	};

	private View.OnClickListener failPressed = new Button.OnClickListener() {
		public void onClick(View v) {
			// Ends the test at once; the score is still 100 if the ring was already cleared.
			step = 1;
			nextStep();
			if (timerThread != null) {
				timerThread.interrupt();
			}
		}
	};

	private View.OnClickListener timePressed = new Button.OnClickListener() {
		public void onClick(View v) {
			// The handler skips ticks while paused, so the countdown freezes until pressed again.
			isPaused ^= true;
			if (isPaused) {
				timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
			}
		}
	};

	private void layoutBack() {
		// The layout's back button is replaced by an arrow image and a text label, both wired to
		// onBackPressed.
		if (backBtn != null)
			backBtn.setVisibility(View.GONE);
		Layer layerBack = new Layer(this, screenWidth, screenHeight);
		ImageView backImg = new ImageView(this);
		backImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		backImg.setImageBitmap(Util
				.readBitMap(this, R.drawable.arrow));
		TextView backText = new TextView(this);
		backText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0f);
		backText.setGravity(Gravity.CENTER_VERTICAL);
		backText.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
		backText.setOnClickListener(backPressed);
		backImg.setOnClickListener(backPressed);
		RelativeLayout.LayoutParams backImgParam = layerBack
				.generateNewLayout(50, 50, 50, 45, true);
		totalLayout.addView(backImg, backImgParam);
		RelativeLayout.LayoutParams backTextParam = layerBack
				.generateNewLayout(100, 40, -2, -2, true);
		totalLayout.addView(backText, backTextParam);
	}

	private void layoutLogo() {
		ImageView logoImg = new ImageView(this);
		logoImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
		logoImg.setImageBitmap(Util.readBitMap(this,
				R.drawable.test_imt_logo));
		// Drawn at 40 percent opacity.
		logoImg.setAlpha((float) 0.4);
		Layer layerLogo = new Layer(this, screenWidth, screenHeight);
		RelativeLayout.LayoutParams logoParam = layerLogo
				.generateNewLayout(930, 50, 100, 100, true);
		totalLayout.addView(logoImg, logoParam);
	}

	/* Function */

	private void findView() {
		totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
		backBtn = (ImageButton) findViewById(R.id.backBtn);
		failBtn = (ImageButton) findViewById(R.id.failBtn);
		helpBtn = (ImageButton) findViewById(R.id.helpBtn);
		// The help button is hidden.
		helpBtn.setVisibility(View.GONE);
		timeBtn = (ImageButton) findViewById(R.id.timeBtn);
	}

	private void drawBlock() {

		try {
			// Example: 1080 by 1920 px at density 3 gives 6 cells per row, blockWidth 180, 1920 /
			// 180 = 10 rows, blockHeight 192, both margins 0 and blockCnt 60.
			blockWidth = screenWidth / blockPerRow;
			blockHeight = (int) ((float) screenHeight
					/ (screenHeight / blockWidth));
			// Pixels left over after whole cells are split evenly on both sides so the grid is
			// centred.
			sideMargin = (screenWidth % blockPerRow) / 2;
			upMargin = (screenHeight % blockHeight) / 2;
			blockCnt = (screenHeight / blockWidth) * blockPerRow;
			// Index blockPerRow-1 is row 0, last column, the cell where the stroke must start.
			leftDownBlockId = blockPerRow - 1;

		} catch (Exception e) {
			// Any exception here, such as dividing by zero when the screen is narrower than 60 dp,
			// shows a failure toast and leaves through onBackPressed with score 0.
			CustomToast.makeText(this,
					getString(R.string.LOCALIZE_SENSOR_FAILED),
					Toast.LENGTH_SHORT).show();
			onBackPressed();
		}

		blockImg = new ImageView[blockCnt];
		isTouched = new boolean[blockCnt];
		for (int i = 0; i < blockCnt; i++) {
			isTouched[i] = false;
			blockImg[i] = new ImageView(this);
			blockImg[i].setBackgroundResource(R.drawable.deadzone_box);
			RelativeLayout.LayoutParams blockParam = new RelativeLayout.LayoutParams(
					blockWidth, blockHeight);
			blockParam.leftMargin = (sideMargin + (i % blockPerRow)
					* blockWidth);
			blockParam.topMargin = (upMargin + (i / blockPerRow)
					* blockHeight);
			totalLayout.addView(blockImg[i], blockParam);

			// The same layout params put the marker exactly over the start cell, and adding it
			// after that cell draws it on top.
			if (i == this.leftDownBlockId) {
				leftDownBlock = new ImageView(this);
				blockImg[i].setBackgroundResource(R.drawable.deadzone_box);
				leftDownBlock.setColorFilter(getResources().getColor(
						R.color.normalDisable));
				leftDownBlock
						.setImageResource(R.drawable.deadzone_box);
				totalLayout.addView(leftDownBlock, blockParam);
				leftDownBlock.setVisibility(View.GONE);
			}
			// Every cell starts hidden; resetStep2 at the end shows only the ring.
			blockImg[i].setVisibility(View.GONE);
		}
		touchDetecImg = new ImageView(this);
		RelativeLayout.LayoutParams touchParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Full-screen overlay whose listener receives the touches for the whole grid.
		totalLayout.addView(touchDetecImg, touchParam);

		backgroundImg = new ImageView(this);
		Bitmap bmp = Util.readBitMap(this,
				R.drawable.deadzone_2);
		BitmapDrawable bmpDraw = new BitmapDrawable(getResources(), bmp);
		backgroundImg.setBackgroundDrawable(bmpDraw);
		backgroundImg.setVisibility(View.GONE);
		totalLayout.addView(backgroundImg, touchParam);

		maxColumn = blockPerRow - 1;
		maxRow = (blockCnt / blockPerRow) - 1;

		backgroundImg.setVisibility(View.VISIBLE);

		touchDetecImg.setOnTouchListener(touchListener);

		// Must run last, because it needs blockImg, maxRow and maxColumn to be set.
		resetStep2();

	}

	private void getResolution() {
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		screenWidth = metrics.widthPixels; // 為獲取螢幕寬、高
		screenHeight = metrics.heightPixels;
		// Screen width in dp; the cast below truncates, so 411 dp gives 6 cells per row.
		float blockSize = screenWidth / metrics.density;

		if (blockSize > 0) {
			blockPerRow = (int) (blockSize / __DP_BLOCK_SIZE);
		}
	}

	private int getScore() {
		int cnt = 0;
		for (boolean status : isTouched) {
			if (status == true)
				cnt++;
		}
		// Percentage of touched cells, truncated: 20 of 60 gives 33.
		return cnt * 100 / isTouched.length;
	}

	private void nextStep() {

		Log.e("debug", "step:" + step);
		// Only step 1 finishes the test here; the call from onCreate with step 0 does nothing.
		if (step == 1) {
			Intent intent = new Intent();
			intent.putExtra("ITEM_ID", __ITEM_ID);
			if (isPass == true) {
				intent.putExtra("SCORE", 100);

			} else {
				intent.putExtra("SCORE", 0);
			}
			setResult(RESULT_OK, intent);
			finish();
		}

	}

	private void hideBlock(int id) {
		try {
			// The isTouched check keeps a cleared cell from replaying its animation or resetting
			// the timer when it is touched again.
			if (id < blockCnt && isTouched[id] != true) {
				hideBlockAnimation(blockImg[id]);
				blockImg[id].setVisibility(View.GONE);
				isTouched[id] = true;
				stepRemainTime = __STEP_TIME;

				// Once the start cell is cleared, its twinkling marker is removed too.
				if (blockImg[this.leftDownBlockId].getVisibility() == View.GONE) {
					leftDownBlock.clearAnimation();
					leftDownBlock.setVisibility(View.GONE);
				}

			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}

	private void hideBlockAnimation(ImageView view) {
		AnimationSet animationSet = new AnimationSet(true);
		Animation alphaAnimation = new AlphaAnimation(1.f, 0.f);
		// Grows from 1 to 3 times its size around the view's centre (pivot type 1 is relative to
		// the view itself) while fading out, over 300 ms.
		Animation scaleAnimation = new ScaleAnimation(1, 3, 1, 3, 1,
				(float) 0.5, 1, (float) 0.5);

		animationSet.addAnimation(alphaAnimation);
		animationSet.addAnimation(scaleAnimation);
		animationSet.setDuration(__HIDEBLOCK_ANIMATION_TIME);
		view.startAnimation(animationSet);

	}

	private void resetStep2() {
		stepTwoCurrentColumn = -1;
		stepTwoCurrentRow = -1;
		// Clears the route and re-shows and unmarks ring cells only, so a broken stroke must start
		// again from the top-right cell while inner cells stay hidden.
		for (int i = 0; i < blockCnt; i++) {

			int row = i / (blockPerRow);
			int col = i % (blockPerRow);
			// 只重置外圈的方格
			if (col == 0 || col == maxColumn || row == 0 || row == maxRow) {
				isTouched[i] = false;
				blockImg[i].setVisibility(View.VISIBLE);
			}

		}

		// The marker restarts twinkling whenever the start cell is showing again.
		if (blockImg[leftDownBlockId].getVisibility() == View.VISIBLE) {
			Animation twinkling = AnimationUtils.loadAnimation(this,
					R.anim.twinkling_full);
			leftDownBlock.setVisibility(View.VISIBLE);
			leftDownBlock.clearAnimation();
			leftDownBlock.startAnimation(twinkling);
		}

	}

	/* Override */

	@Override
	public void onBackPressed() {
		// Step 2 stops the timer loop; leaving this way always gives score 0.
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.testview_action);

		// Order matters: findView supplies totalLayout and getResolution supplies screen size and
		// blockPerRow before drawBlock uses them.
		findView();
		getResolution();

		__ITEM_NUM = 1;

		drawBlock();
		layoutBack();
		layoutLogo();
		// Brings the layout's buttons above the full-screen overlay and background image added by
		// drawBlock.
		backBtn.bringToFront();
		failBtn.bringToFront();
		helpBtn.bringToFront();
		timeBtn.bringToFront();

		backBtn.setOnClickListener(backPressed);
		failBtn.setOnClickListener(failPressed);
		timeBtn.setOnClickListener(timePressed);
		nextStep();

		// Starts at most one timer thread per activity instance.
		if (timerThread == null) {
			timerThread = new Thread(myRunnable);
			timerThread.start();
		}
		CustomToast.makeText(this, R.string.LOCALIZE_CHECKLIST_DEADZONE_PRO_HINT, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onStart() {
		// Adds nothing beyond the default behaviour.
		super.onStart();
	}
}
