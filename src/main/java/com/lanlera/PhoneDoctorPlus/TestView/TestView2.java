/*
 * Abstract full-screen Activity behind a step-by-step check screen: it builds a table of test rows
 * with result icons, a moving highlight, a spinner, a progress bar and start/finish buttons, and
 * returns the item id and score to its caller on leaving. Building waits for the first layout
 * pass: sizes are taken from totalLayout, and then the subclass's onGlobalLayout runs, so
 * drawTable and every method that adds to backgroundLayer can only work after that point. Pressing
 * start moves step from -1 to 0. Each nextStep call redraws progress as step/__ITEM_NUM and moves
 * the highlight; two animation-end flags then let a background thread call nextStep again on the
 * UI thread. Audio threshold rules are parsed from JSON into Constants.audioStandard, falling back
 * to a bundled raw resource.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.view.CustomToast;
import com.base.view.Layer;
import com.google.gson.Gson;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.entity.AudioStandard;
import com.lanlera.PhoneDoctorPlus.entity.PlayerRule;
import com.lanlera.PhoneDoctorPlus.entity.RecorderRule;
import com.lanlera.PhoneDoctorPlus.util.Constants;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Subclass hooks run in this order: setupTestItem inside onCreate before any size is known,
 * onGlobalLayout once sizes are set, nextStepAction on every nextStep, and finishTest when the
 * finish press arrives at the last step.
 */
public abstract class TestView2 extends Activity {

	//頁面共用屬性
	private final float TABLE_PADDING_RATE = 0.08f;
	protected final int MATCH_PARENT = RelativeLayout.LayoutParams.MATCH_PARENT;
	protected final int WRAP_CONTENT = RelativeLayout.LayoutParams.WRAP_CONTENT;
	
	//直接頁面入口帶進來的資料
	protected TextView warnMsgText;
	/**
	 * Sent back to the caller as the "ITEM_ID" extra by onBackPressed.
	 */
	protected int __ITEM_ID;
	/**
	 * One text per table row; drawTable reads indices 0 to __ITEM_NUM-1, so it needs at least that
	 * many entries.
	 */
	protected String[] contentLine;
	protected String tableHead;
	/**
	 * Row count and divisor of the progress percentage in nextStep, so it must be positive by the
	 * time nextStep runs.
	 */
	protected int __ITEM_NUM = 0;
	protected float TEXT_SIZE = 22f ;
	
	//頁面佈局屬性
	private int tableUpMargin;
	/**
	 * One fifth of the measured height; the progress bar is centred vertically in this bottom
	 * band.
	 */
	protected int tableDownMargin;
	private int tableWidth;
	private int tableHeight;
	protected DisplayMetrics metrics = new DisplayMetrics();
	/**
	 * Holds the measured size of totalLayout, not the display size; metrics is used only for font
	 * sizes.
	 */
	protected int screenWidth; //儅前屏幕寬度
	protected int screenHeight; //儅前屏幕長度
	
	//重要view靜態圖片相關屬性
	protected FrameLayout totalLayout;
	private ImageView[] itemBlkImgView;
	protected TextView[] itemText;
	private ImageView dummyImgView;
	TextView tableHeadText;
	protected ImageButton nextBtn;
	protected Button finishBtn;
	private ImageView progressBarImg;
	private ImageView progressBarBorderImg;
	private TextView progressText;
	protected ProgressBar spinner;
	RelativeLayout tableLayout;
	private ImageView itemHLImgView;
	private FrameLayout progressLayout;
	/**
	 * Pixel width of the bar's fill area (bar width minus both border margins); progressAnimation
	 * scales the 1-pixel fill image up to a fraction of it.
	 */
	private int progressBarWidth;
	private ImageView[] scoreImg;
	protected Layer backgroundLayer;
	
	//頁面功能相關屬性
	protected final int SUCCESS_PIC = R.drawable.checkup_passed_item;
	protected final int FAILED_PIC = R.drawable.checkup_failed_item;
	protected final int UNKNOWN_PIC = R.drawable.checkup_unknown_item;

	//step表示item測試進度，-1表示還沒開始測試，0代表開始，__ITEM_NUM代表結束。
	protected int step = -1;
	/**
	 * Returned to the caller as the "SCORE" extra; nothing in this class changes it.
	 */
	protected int score = 0;
	
	//用於控制整個動畫過程的回調
	private boolean highlightEnd = false;
	/**
	 * progressEnd and highlightEnd above it are cleared by nextStep and set by the two
	 * animation-end callbacks; the wait thread in callToNextStep goes on only once both are true.
	 */
	private boolean progressEnd = false;
	/**
	 * Non-null while a wait thread is pending, so at most one thread started by callToNextStep is
	 * pending at a time.
	 */
	private Runnable nextStepRunnable = null;
	
	//用于控制进入后台后不显示的动画
	protected boolean isWaitForAction = false;
	/**
	 * Set only by the backPressed listener before it calls backBtnAction.
	 */
	protected boolean isLeaveBtnPressed = false;
	
	//結束測試
	protected boolean isFinishTest = false;

	@Override
	public void onBackPressed() {
		// Always reports RESULT_OK, whether the test finished or not; the caller tells the cases
		// apart only by SCORE.
		Intent Data = new Intent();
		Data.putExtra("ITEM_ID", __ITEM_ID);
		Data.putExtra("SCORE", score);
		this.setResult(RESULT_OK, Data);
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title bar must be removed before setContentView, which is why requestWindowFeature
		// comes between the fullscreen flag and the layout.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.testview_table);
		getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
		findView();
		// Runs before any size is known, so it can only set data such as __ITEM_NUM, contentLine
		// and tableHead, not draw the table.
		setupTestItem();
		totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// The listener removes itself first so that sizing and the subclass's
				// onGlobalLayout run once, not on every later relayout.
				totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				getResolution();
				Log.e("debug", "totalLayout.getMeasuredWidth():" + totalLayout.getMeasuredWidth());
				Log.e("debug", "totalLayout.getMeasuredHeight():" + totalLayout.getMeasuredHeight());
				TestView2.this.onGlobalLayout();
			}
		});
	}
	/**
	 * Builds a white-text button with the shared button background; the id is applied only when it
	 * is positive, and a null listener leaves the button without a click handler.
	 */
	protected Button customizeButton(int id, String text, View.OnClickListener onClickListener){
		Button btn = new Button(TestView2.this);
		if(onClickListener != null){
			btn.setOnClickListener(onClickListener);
		}
		btn.setBackgroundResource(R.drawable.button);
		btn.setPadding(0,0,0,0);
		btn.setTextColor(Color.WHITE);
		if(id >0)
			btn.setId(id);
		btn.setText(text);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		return btn;
	}
	/**
	 * The color argument sets the background and textColor sets the text; size is in dip.
	 */
	protected TextView customizeTextView(String text, float size, int color, int gravity, int textColor){
		TextView textView = new TextView(this);
		textView.setText(text);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		textView.setBackgroundColor(color);
		textView.setGravity(gravity);
		textView.setTextColor(textColor);
		return textView;
	}
	private void findView() {	
		totalLayout = findViewById(R.id.totalLayout);

	}

	/**
	 * 調整頁面,設定好一些控制數字
	 */
	private void getResolution() {
		//獲取螢幕設定，並設定變數數值
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Measured values are valid here only because this runs from the global layout callback,
		// after totalLayout has been measured.
		screenWidth = totalLayout.getMeasuredWidth();
		screenHeight = totalLayout.getMeasuredHeight();
		
		// For a 1080x1920 layout: up margin 320, down margin 384, table width
		// (int)(1080-172.8)=907 and table height 1920-320-320=1280, since 2*h/12 equals h/6.
		tableUpMargin = screenHeight / 6;
		tableDownMargin = screenHeight * 2 / 10;
		tableWidth = (int) (screenWidth - TABLE_PADDING_RATE*2*screenWidth);
		tableHeight = screenHeight - tableUpMargin - 2*screenHeight/12;
	}
	protected abstract void onGlobalLayout();
	/**
	 * Needs backgroundLayer, so it can only run from drawTable after the layer is created.
	 */
	private void drawNextBtn() {
		//new button
		nextBtn = new ImageButton(this);
		nextBtn.setScaleType(ImageView.ScaleType.FIT_XY);
		nextBtn.setBackgroundColor(Color.TRANSPARENT);
		nextBtn.setPadding(0, 0, 0, 0);
		nextBtn.setImageResource(R.drawable.checkup_play_btn);
		backgroundLayer.addSquareLayer(nextBtn, 415, 1550, 250);
		nextBtn.setOnClickListener(nextPressed);
		
		//finish button
		finishBtn = new Button(this);
		finishBtn.setBackgroundResource(R.drawable.button);
		finishBtn.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FINISH);
		finishBtn.setTextColor(getResources().getColorStateList(R.color.button_text_color));
		finishBtn.setOnClickListener(backPressed);
		finishBtn.setTransformationMethod(null);
		// A Button with the default transformation applies its all-caps text style; setting it to
		// null above keeps the label as written.
		backgroundLayer.addLayer(finishBtn, 325, 1750, 430, 120);
		finishBtn.setVisibility(View.GONE);
		// A view keeps only its last click listener, so this replaces backPressed; the finish
		// button goes to nextPressed, which calls finishTest when step equals __ITEM_NUM.
		finishBtn.setOnClickListener(nextPressed);
	}
	private void drawProgressBar() {
		// With tableWidth 907: bar 725x90, border margin 725/50=14, fill width 725-28=697.
		int progressBar_width = tableWidth * 8/10;
		int progressBar_height = progressBar_width/8;
		int progressBarBorderLeftMargin = progressBar_width/50;
		progressLayout = new FrameLayout(this);
		progressBarBorderImg = new ImageView(this);
		progressBarImg = new ImageView(this);
		progressText = new TextView(this);
		progressBarWidth = progressBar_width-progressBarBorderLeftMargin*2;

		progressBarBorderImg.setScaleType(ImageView.ScaleType.FIT_XY);
		progressBarBorderImg.setBackgroundColor(Color.TRANSPARENT);
		progressBarBorderImg.setImageResource(R.drawable.checkup_progress_indicator);
		progressBarImg.setScaleType(ImageView.ScaleType.FIT_XY);
		progressBarImg.setBackgroundColor(Color.TRANSPARENT);
		progressBarImg.setImageResource(R.drawable.checkup_progress_indicator_center);
		progressText.setText("0%");
		progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, 14));
		progressText.setTextColor(0xff446d8c);
		progressText.setGravity(Gravity.CENTER);
	    FrameLayout.LayoutParams borderImgParams  = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
	    progressLayout.addView(progressBarBorderImg, borderImgParams);
	    //寬度為 1，由縮放動畫以像素倍數拉伸
	    FrameLayout.LayoutParams centerImgParams  = new FrameLayout.LayoutParams(1, MATCH_PARENT);
	    centerImgParams.leftMargin = progressBarBorderLeftMargin;
	    progressLayout.addView(progressBarImg, centerImgParams);
	    FrameLayout.LayoutParams textViewParams  = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
	    textViewParams.gravity = Gravity.CENTER;
	    progressLayout.addView(progressText, textViewParams);
	    
	    FrameLayout.LayoutParams displayParams  = new FrameLayout.LayoutParams(progressBar_width, progressBar_height);
	    displayParams.gravity = Gravity.START | Gravity.TOP;
	    // The bar starts one screen width to the left of its centred spot, off screen: with the
	    // numbers above, (907-725)/2-1080 = -989; show_hide_nextbtnAnimation adds screenWidth back
	    // when the test starts.
	    displayParams.leftMargin = (tableWidth-progressBar_width)/2 - screenWidth;
	    // Centres the bar in the bottom band: 1920-(384+90)/2 = 1683 for the example sizes.
	    displayParams.topMargin = screenHeight-(tableDownMargin+progressBar_height)/2;
	    totalLayout.addView(progressLayout, displayParams);
	    layoutLogo();
		
	}
	private void layoutLogo(){
		ImageView logo = new ImageView(this);
		logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
		logo.setImageBitmap(Util.readBitMap(this, R.drawable.test_imt_logo));
		logo.setAlpha(0.4f);
		// Placed through backgroundLayer like the buttons, with no click handling.
		backgroundLayer.addLayer(logo, 930, 50, 100,100);
	}
	
	private View.OnClickListener backPressed = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			isLeaveBtnPressed = true;
			backBtnAction();
		}
	};
	/**
	 * Default for the backPressed listener; subclasses can override it to run work before leaving.
	 */
	protected void backBtnAction(){
		onBackPressed();
	}
	/**
	 * Handles both buttons: a press at step -1 starts the test, and a press at step == __ITEM_NUM
	 * finishes it; presses at any step in between do nothing.
	 */
	private View.OnClickListener nextPressed = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			//防呆
			if(step > __ITEM_NUM)
				step = __ITEM_NUM;
			// Values above __ITEM_NUM are clamped first, so the finish branch is still reached if
			// step was pushed past the end.
			if(step == -1){

				// When set, the first press only calls checkPermission; starting the run is then
				// up to the subclass, because none of the start steps below run.
				if (isNeedCheckPermission){
					checkPermission();
				}else{
					nextBtn.setEnabled(false);
					nextBtn.setVisibility(View.GONE);
					itemHLImgView.setVisibility(View.VISIBLE);
					spinner.setVisibility(View.VISIBLE);
					show_hide_nextbtnAnimation();
				}
			}
			else if(step == __ITEM_NUM){
				finishTest();
			}
			
		}
	};
	/**
	 * 需要检测权限的子类应覆盖此函数
	 */
	protected void checkPermission(){

	}
	/**
	 * 它的功能目的僅僅是為了避免多個 runnable 執行後
	 * 都接著執行下一步，造成 step 不斷增加直接結束測試。
	 */
	private void callToNextStep(){
		// Does nothing while a wait thread is pending or while isWaitForAction is true, so several
		// animation ends in one step lead to one nextStep call.
		if(nextStepRunnable == null && !isWaitForAction){
			nextStepRunnable = new Runnable() {
				
				@Override
				public void run() {
					// Polls every 300 ms off the UI thread until both the highlight and the
					// progress animation have reported their end.
					while(!(highlightEnd && progressEnd)){
						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					try {
						// A further 300 ms pause after both flags are set, before nextStep is
						// posted.
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							nextStep();
							// Cleared only after nextStep returns, so any callToNextStep made from
							// inside nextStep is ignored.
							nextStepRunnable = null;
						}
					});
				}
			};
			(new Thread(nextStepRunnable)).start();
		}
		
	}
	/**
	 * nextStep reads step but never changes it; apart from the start in
	 * show_hide_nextbtnAnimation, this is the only method here that increments it.
	 */
	protected void addStep(){
		step++;
	}
	/**
	 * Redraws the screen for the current step: percentage, highlight position, progress fill and
	 * row background; at step == __ITEM_NUM it also marks the test finished and shows finishBtn.
	 */
	protected void nextStep() {
		if(step == __ITEM_NUM){
			isFinishTest = true;
			nextBtn.setEnabled(true);
			nextBtn.setClickable(true);
			finishBtn.setVisibility(View.VISIBLE);
		}
		//初始化callback控制
		highlightEnd = false;
		progressEnd = false;
		// Integer percentage: with __ITEM_NUM 4 and step 1 the text is "25%"; step 3 gives "75%".
		progressText.setText(Integer.toString(step*100/__ITEM_NUM)+"%");
		// At step 0 nothing has moved yet, so highlightEnd is set directly and only the progress
		// animation has to end before the next step.
		if(step <= __ITEM_NUM && step != 0){
			progressAnimationStopAction(step-1);
			move_Highlight_itemAnimation(step);
		}
		else
		{
			highlightEnd = true;
		}
		// The fill goes from (step-1)/N to step/N of its width; at step 0 the start value is
		// negative (-1/N), which still ends at an empty bar.
		progressAnimation((float)(step-1)/(float)__ITEM_NUM,
				(float)(step)/(float)__ITEM_NUM);
		nextStepAction();
		// Resizes the background of the row just finished (index step-1) after the UI has laid out
		// any new text set for it.
		if(step != 0 && step <= __ITEM_NUM)
		itemText[step-1].post(new ReLayoutRecordRunnable(step));
	}
	/**
	 * 用於重新排版單項結果介面的UI，他的功能僅僅只是單純
	 * 的加高對應的底色。
	 */
	class ReLayoutRecordRunnable implements Runnable{
		/**
		 * 1-based row number; the row is itemText[index-1].
		 */
		int index;
		public ReLayoutRecordRunnable(int position){
			this.index = position;
		}

		@Override
		public void run() {
			// The row's laid-out height after its text has wrapped, which can be larger than the
			// height its block image was created with.
			int height = itemText[index-1].getHeight();
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemBlkImgView[index-1].getLayoutParams();
			// Example: text height 180, block 120 gives delta 60; the block becomes 180 and a
			// 400-pixel filler shrinks to 340 so the table keeps its total height.
			int delta_height = height - params.height;
			params.height = height;
			itemBlkImgView[index-1].setLayoutParams(params);
			
			if(delta_height > 0 && dummyImgView != null){
				RelativeLayout.LayoutParams paramsForDummyImg = (RelativeLayout.LayoutParams) dummyImgView.getLayoutParams();
				// The filler is shrunk only if it stays non-negative; with a 40-pixel filler and
				// delta 60 it is left as it is.
				if(paramsForDummyImg.height - delta_height >= 0){
					paramsForDummyImg.height -= delta_height;
					dummyImgView.setLayoutParams(paramsForDummyImg);
				}
			}
			
		}
		
	}
	/**
	 * Builds the whole screen from the sizes set by getResolution, so it must run after the global
	 * layout callback.
	 */
	protected void drawTable() {
		tableLayout = new RelativeLayout(this);
		// backgroundLayer is created here; drawNextBtn, drawProgressBar, layoutLogo, drawWarnMsg
		// and setTitle all add to it and need this step to have run first.
		backgroundLayer = new Layer(this, screenWidth, screenHeight);
		ImageView imgView = new ImageView(this);
		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imgView.setImageBitmap(Util.readBitMap(this, R.drawable.arrow));
		TextView backBtn = new TextView(this);
		backBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		backBtn.setGravity(Gravity.CENTER_VERTICAL);
		backBtn.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
		backBtn.setOnClickListener(backOnClickListener);
		imgView.setOnClickListener(backOnClickListener);
		backgroundLayer.addLayer(imgView, 50, 50, 50, 45);
		backgroundLayer.addLayer(backBtn, 100, 45, WRAP_CONTENT, WRAP_CONTENT);
		final int table_elevation_dip = 25;
		//table header
		tableHeadText = new TextView(this);
		tableHeadText.setText(tableHead);
		tableHeadText.setPadding(20, table_elevation_dip, 20, table_elevation_dip);
		// Row ids follow on from this value: row i gets 100001+i, and each row is placed BELOW the
		// previous id.
		tableHeadText.setId(100000);
	    tableHeadText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, 11));
	    tableHeadText.setTextColor(0xff446d8c);
		RelativeLayout.LayoutParams tableHeadTextParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		tableLayout.addView(tableHeadText, tableHeadTextParams);
		// Starts the running height of the table content; each row's measured height is added
		// below, to size the filler.
		int contentHeight = tableHeadText.getMeasuredHeight();
		
		// Runs after the header has been laid out, so its measured height is real; the backing
		// image is added behind it with that height.
		tableHeadText.post(new Runnable() {
		
			@Override
			public void run() {
				int headText_height = tableHeadText.getMeasuredHeight();
				ImageView headImg = new ImageView(TestView2.this);
				headImg.setScaleType(ImageView.ScaleType.FIT_XY);
				headImg.setBackgroundColor(Color.TRANSPARENT);
				RelativeLayout.LayoutParams headImgParams = new RelativeLayout.LayoutParams(MATCH_PARENT, (headText_height));
				headImgParams.addRule(RelativeLayout.ALIGN_TOP, tableHeadText.getId());
				//因為要疊在headtextview上面所以先載入，再呼叫bringtofront
				tableLayout.addView(headImg, headImgParams);
				tableHeadText.bringToFront();
			}
		});
		
		
		//textview setting
		itemText = new TextView[__ITEM_NUM];
		// scoreImg and itemBlkImgView, like itemText, hold one view per row, indexed 0 to
		// __ITEM_NUM-1.
		scoreImg = new ImageView[__ITEM_NUM];
		itemBlkImgView = new ImageView[__ITEM_NUM];
		int left_margin = 50;
		int right_margin = 80;
		int top_margin = 25;
		// Scale factors against a 1080x1980 reference, used to size and centre the score icons.
		float scale_x = screenWidth/(float)1080;
		float scale_y = screenHeight/(float)1980;
		int id_index = tableHeadText.getId();
		int spinner_margin_top = 0;
		for(int i=0; i<__ITEM_NUM; i++){
			itemText[i] = new TextView(this);
			itemText[i].setText(contentLine[i]);
			itemText[i].setPadding(left_margin, top_margin, right_margin, top_margin);
			itemText[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, 11));
			itemText[i].setTextColor(0xff446d8c);
			// id_index holds the previous row's id, so each new row gets the next number and sits
			// under the row before it.
			itemText[i].setId(id_index+1);
			itemText[i].setBackgroundResource(R.drawable.border_bottom);
			RelativeLayout.LayoutParams itemTextParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
			itemTextParams.addRule(RelativeLayout.BELOW, id_index); 
			if(i==0)
				itemTextParams.topMargin = (int)backgroundLayer.calH(40);
			tableLayout.addView(itemText[i], itemTextParams);
			// Measures with an unspecified spec, so getMeasuredHeight below gives the text's
			// natural height before it is fitted to the table width.
			itemText[i].measure(0, 0);
			// The single highlight band is created with the first row and starts hidden;
			// move_Highlight_itemAnimation later re-anchors it to other rows.
			if(i==0){
				itemHLImgView = new ImageView(this);
				itemHLImgView.setScaleType(ImageView.ScaleType.FIT_XY);
				itemHLImgView.setBackgroundColor(Color.TRANSPARENT);
				RelativeLayout.LayoutParams itemHLImgViewParams = new RelativeLayout.LayoutParams(MATCH_PARENT, Util.getHeight(this, itemText[i], tableWidth));
				itemHLImgViewParams.addRule(RelativeLayout.ALIGN_TOP, itemText[i].getId());
				tableLayout.addView(itemHLImgView, itemHLImgViewParams);
				itemHLImgView.setVisibility(View.GONE);
			}
			itemBlkImgView[i] = new ImageView(this);
			itemBlkImgView[i].setScaleType(ImageView.ScaleType.FIT_XY);
			
			RelativeLayout.LayoutParams itemBlkImgViewParams = new RelativeLayout.LayoutParams(MATCH_PARENT, Util.getHeight(this, itemText[i], tableWidth));
			itemBlkImgViewParams.addRule(RelativeLayout.ALIGN_TOP, itemText[i].getId());
			tableLayout.addView(itemBlkImgView[i], itemBlkImgViewParams);
			// Children of a RelativeLayout are drawn in the order they were added; bringing the
			// text to the front keeps it above its block image.
			itemText[i].bringToFront();

			id_index = itemText[i].getId(); 
			contentHeight += itemText[i].getMeasuredHeight();
			
			//score Img setting
			scoreImg[i] = new ImageView(this);
			scoreImg[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			scoreImg[i].setBackgroundColor(Color.TRANSPARENT);
			if(spinner_margin_top == 0)
				spinner_margin_top = Util.getHeight(this, itemText[i], tableWidth)/2;
			// At 1080 pixels wide the icon is 40x40.
			int imgSize = (int)(40f*scale_x);
			RelativeLayout.LayoutParams scoreImgParams = new RelativeLayout.LayoutParams(imgSize, imgSize);
			scoreImgParams.addRule(RelativeLayout.ALIGN_TOP, itemText[i].getId());
			// Example at 1080 wide: 1080 - (int)(86.4)*3 = 1080-258 = 822 pixels from the left.
			scoreImgParams.leftMargin = screenWidth - (int)(screenWidth*TABLE_PADDING_RATE)*3;
			// Half the row height less half the icon height (20*scale_y) centres the icon on the
			// row.
			scoreImgParams.topMargin = Util.getHeight(this, itemText[i], tableWidth)/2 - (int)(20f*scale_y);
			scoreImg[i].setVisibility(View.GONE);
			tableLayout.addView(scoreImg[i], scoreImgParams);
			if(i==0){
				spinner = new ProgressBar(this);
				spinner.setBackgroundColor(Color.TRANSPARENT);
				spinner.setVisibility(View.GONE);
				// The spinner is given the same LayoutParams object as the first score icon, so it
				// sits exactly where that result icon appears.
				tableLayout.addView(spinner, scoreImgParams);
			}
		}
		//add dummy view to fill out the page
		if(tableHeight-contentHeight > 0){
			// Filler under the last row so the table reaches tableHeight; e.g. 1280-900 leaves 380
			// pixels. ReLayoutRecordRunnable later shrinks it as rows grow.
			dummyImgView = new ImageView(this);
			dummyImgView.setScaleType(ImageView.ScaleType.FIT_XY);
			dummyImgView.setBackgroundColor(Color.TRANSPARENT);
			RelativeLayout.LayoutParams dummyParams = new RelativeLayout.LayoutParams(MATCH_PARENT, tableHeight-contentHeight);
			dummyParams.addRule(RelativeLayout.BELOW, id_index);
			tableLayout.addView(dummyImgView, dummyParams);
		}
		// The table goes 8% in from the left and at 30% of the up margin from the top, given in
		// raw pixels rather than Layer units.
		backgroundLayer.addLayerByRawPixel(tableLayout, (int)(screenWidth*TABLE_PADDING_RATE),(int)(tableUpMargin*0.3f), tableWidth, tableHeight);
		FrameLayout.LayoutParams frameParams  = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
		frameParams.gravity = Gravity.START | Gravity.TOP;
		totalLayout.addView(backgroundLayer, frameParams);
		totalLayout.setBackgroundColor(Color.WHITE);
		// These three need both backgroundLayer and the table sizes, which is why they come after
		// the layer is attached.
		drawNextBtn();
		drawProgressBar();
		drawWarnMsg(0);
		
		// One resize pass per row after the first layout, so every block image matches its row's
		// wrapped text height.
		for(int i = 0; i != __ITEM_NUM; i++){
			backgroundLayer.post(new ReLayoutRecordRunnable(i+1));
		}
		
	}
	
	/**
	 * Each call creates a new hidden TextView and points warnMsgText at it; a resourceId of 0
	 * leaves it empty.
	 */
	protected void drawWarnMsg(int resourceId) {
		int warnMsg_width = tableWidth*18/20;
		int warnText_topMargin = screenHeight/8;
		int warnText_height = screenHeight*2/7;
		warnMsgText = new TextView(this);
		if(resourceId != 0)
		warnMsgText.setText(resourceId);
		warnMsgText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		warnMsgText.setTextColor(0xff446d8c);
		warnMsgText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		warnMsgText.setVisibility(View.GONE);
		backgroundLayer.addLayer(warnMsgText, 0, 1550, MATCH_PARENT, 150);
		
	}
	
	/**
	 * 將傳進來的jsonstring轉為Constants.audioStandard
	 * @param jsonString
	 */
	protected void handleAudioStandard(String jsonString){
		// Reads four rule sets: for each of backmic and frontmic, the "Dual" entry under speaker
		// and under receiver, each parsed by Gson into a PlayerRule.
		Gson gson = new Gson();
		JsonHelper jsonHelper = new JsonHelper();
		try{
			AudioStandard audioStandard = new AudioStandard();

			//handle the second level object
			RecorderRule backMicRule = new RecorderRule();
			// Walks three levels: jsonString -> "backmic" -> "speaker" -> "Dual".
			String backSpeakerJson = jsonHelper.getField(jsonHelper.getField(jsonHelper.getField(jsonString, "backmic"), "speaker"), "Dual");
			String backReceiverJson = jsonHelper.getField(jsonHelper.getField(jsonHelper.getField(jsonString, "backmic"), "receiver"), "Dual");
			PlayerRule backSpeakerRule = gson.fromJson(backSpeakerJson, PlayerRule.class);
			PlayerRule backReceiverRule = gson.fromJson(backReceiverJson, PlayerRule.class);
			backMicRule.setReceiverRule(backReceiverRule);
			backMicRule.setSpeakerRule(backSpeakerRule);
			RecorderRule frontMicRule = new RecorderRule();
			String frontSpeakerJson = jsonHelper.getField(jsonHelper.getField(jsonHelper.getField(jsonString, "frontmic"), "speaker"), "Dual");
			String frontReceiverJson = jsonHelper.getField(jsonHelper.getField(jsonHelper.getField(jsonString, "frontmic"), "receiver"), "Dual");
			PlayerRule frontSpeakerRule = gson.fromJson(frontSpeakerJson, PlayerRule.class);
			PlayerRule frontReceiverRule = gson.fromJson(frontReceiverJson, PlayerRule.class);
			frontMicRule.setReceiverRule(frontReceiverRule);
			frontMicRule.setSpeakerRule(frontSpeakerRule);
			
			audioStandard.setBackMicRule(backMicRule);
			audioStandard.setFrontMicRule(frontMicRule);
			// Published only after all four rules are built, so an exception partway through
			// leaves the previous Constants.audioStandard until loadDefaultRule replaces it.
			Constants.audioStandard = audioStandard;
		}
		catch(Exception e){
			e.printStackTrace();
			loadDefaultRule();
		}
		// Also covers input that parsed without an exception but left any rule or threshold null.
		if(!isAllRuleNotNull()){
			loadDefaultRule();
		}

		
	}
	/**
	 * return true only when all rules are not null. 
	 * otherwise return false.
	 */
	protected final boolean isAllRuleNotNull(){
		// Short-circuit && stops at the first null, so deeper getters are never called on a null
		// parent; 16 thresholds in all (forty, sixty, eighty and hundred per, for two players on
		// two mics).
		if(
			Constants.audioStandard != null &&
			Constants.audioStandard.getBackMicRule() != null &&
			Constants.audioStandard.getBackMicRule().getReceiverRule() != null &&
			Constants.audioStandard.getBackMicRule().getReceiverRule().getFortyPer() != null &&
			Constants.audioStandard.getBackMicRule().getReceiverRule().getSixtyPer() != null &&
			Constants.audioStandard.getBackMicRule().getReceiverRule().getEightyPer() != null &&
			Constants.audioStandard.getBackMicRule().getReceiverRule().getHundredPer() != null &&
			Constants.audioStandard.getBackMicRule().getSpeakerRule() != null &&
			Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer() != null &&
			Constants.audioStandard.getBackMicRule().getSpeakerRule().getSixtyPer() != null &&
			Constants.audioStandard.getBackMicRule().getSpeakerRule().getEightyPer() != null &&
			Constants.audioStandard.getBackMicRule().getSpeakerRule().getHundredPer() != null &&
			Constants.audioStandard.getFrontMicRule() != null &&
			Constants.audioStandard.getFrontMicRule().getReceiverRule() != null &&
			Constants.audioStandard.getFrontMicRule().getReceiverRule().getFortyPer() != null &&
			Constants.audioStandard.getFrontMicRule().getReceiverRule().getSixtyPer() != null &&
			Constants.audioStandard.getFrontMicRule().getReceiverRule().getEightyPer() != null &&
			Constants.audioStandard.getFrontMicRule().getReceiverRule().getHundredPer() != null &&
			Constants.audioStandard.getFrontMicRule().getSpeakerRule() != null &&
			Constants.audioStandard.getFrontMicRule().getSpeakerRule().getFortyPer() != null &&
			Constants.audioStandard.getFrontMicRule().getSpeakerRule().getSixtyPer() != null &&
			Constants.audioStandard.getFrontMicRule().getSpeakerRule().getEightyPer() != null &&
			Constants.audioStandard.getFrontMicRule().getSpeakerRule().getHundredPer() != null
		){
			return true;
		}
		else{
			return false;
		}
	}
	/**
	 * 將本地default標準檔案轉為AudioStandard物件
	 */
	protected void loadDefaultRule(){
		JsonHelper jsonHelper = new JsonHelper();
		// Loads the bundled default_audio_standard raw resource and parses it the same way as
		// handleAudioStandard.
		InputStream is = getResources().openRawResource(R.raw.default_audio_standard);
		Writer writer = new StringWriter();
		char[] buffer = new char[1024];
		try {
			Reader reader = new BufferedReader(
					new InputStreamReader(is, "UTF-8"));
			int n;
			// Copies the stream into a String 1024 chars at a time; if reading fails, whatever was
			// read so far is still parsed below.
			while ((n = reader.read(buffer)) != -1) {
				writer.write(buffer, 0, n);
			}
		} catch(Exception e){
			e.printStackTrace();
		}
		finally {
			try {
				// The stream is closed whether or not reading succeeded.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Parsing here is not in a try block, so a failure is thrown to the caller, including from
		// handleAudioStandard's catch; the result is not checked with isAllRuleNotNull.
		Gson gson = new Gson();
		String jsonString = writer.toString();
		AudioStandard audioStandard = new AudioStandard();

		//handle the second level object
		RecorderRule backMicRule = new RecorderRule();
		String backSpeakerJson = jsonHelper.getField(jsonHelper.getField(jsonHelper.getField(jsonString, "backmic"), "speaker"), "Dual");
		String backReceiverJson = jsonHelper.getField(jsonHelper.getField(jsonHelper.getField(jsonString, "backmic"), "receiver"), "Dual");
		PlayerRule backSpeakerRule = gson.fromJson(backSpeakerJson, PlayerRule.class);
		PlayerRule backReceiverRule = gson.fromJson(backReceiverJson, PlayerRule.class);
		backMicRule.setReceiverRule(backReceiverRule);
		backMicRule.setSpeakerRule(backSpeakerRule);
		RecorderRule frontMicRule = new RecorderRule();
		String frontSpeakerJson = jsonHelper.getField(jsonHelper.getField(jsonHelper.getField(jsonString, "frontmic"), "speaker"), "Dual");
		String frontReceiverJson = jsonHelper.getField(jsonHelper.getField(jsonHelper.getField(jsonString, "frontmic"), "receiver"), "Dual");
		PlayerRule frontSpeakerRule = gson.fromJson(frontSpeakerJson, PlayerRule.class);
		PlayerRule frontReceiverRule = gson.fromJson(frontReceiverJson, PlayerRule.class);
		frontMicRule.setReceiverRule(frontReceiverRule);
		frontMicRule.setSpeakerRule(frontSpeakerRule);
		
		audioStandard.setBackMicRule(backMicRule);
		audioStandard.setFrontMicRule(frontMicRule);
		Constants.audioStandard = audioStandard;
		
	}
	private void finishAction(){
		// Reached only from progressAnimation when step is past __ITEM_NUM;
		// show_hide_nextbtnAnimation does nothing unless step is -1.
		progressText.setVisibility(View.GONE);
		show_hide_nextbtnAnimation();
	};
	/**
	 * 將進度條從 x1 縮放到 x2，結束後觸發下一步或結束切換
	 */
	private void progressAnimation(float  x1, float x2) {
		// A parent still draws an INVISIBLE child while it has an animation, so the fill shows
		// only through the scaled animation frame.
		progressBarImg.setVisibility(View.INVISIBLE);
	  	// Scales the 1-pixel-wide fill from the left edge: with fill width 697 and N=4, step 1
	  	// goes from 174.25 to 348.5 pixels, and setFillAfter keeps that width.
	  	ScaleAnimation anim = new ScaleAnimation(progressBarWidth*x1, progressBarWidth*x2, 1, 1, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
	    anim.setDuration(0);
	    anim.setRepeatCount(0);
	    anim.setFillAfter(true);
	    anim.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				// At step == __ITEM_NUM it only sets progressEnd and schedules nothing, so the run
				// stops there until the finish button is pressed.
				if(step <= __ITEM_NUM){
					progressEnd = true;
					if(step < __ITEM_NUM)
						callToNextStep();
				}
				else
				{
					//結束測試頁面切換
					finishAction();
				}
			}
		});
	    progressBarImg.startAnimation(anim);
	}
	/**
	 * Called by nextStep with the 0-based index of the row just finished, before the highlight
	 * moves; empty by default.
	 */
	protected void progressAnimationStopAction(int item){
	}
	/**
	 * Using Toast to show messages.
	 * 
	 * @param msg messages to show.
	 */
	protected void toastAString (final String msg){
		// Posts to the UI thread so worker threads can call it.
		runOnUiThread(new Runnable() {
			public void run() {
				CustomToast.makeText(TestView2.this,
						msg,
						0
						).show();
			}
		});
	}
	protected void move_Highlight_itemAnimation(final int item){
		// From the last step on there is no next row, so the highlight and spinner are hidden and
		// highlightEnd is left false.
		if(item >=__ITEM_NUM){
			itemHLImgView.setVisibility(View.GONE);
			spinner.setVisibility(View.GONE);
			return;
		}
	    // Moves by the height of the row just finished, the distance from its top to the next
	    // row's top.
	    float moveHeight = itemText[item-1].getMeasuredHeight();
	  	TranslateAnimation anim = new TranslateAnimation(0, 0, 0, moveHeight);
	    anim.setDuration(0);
	    anim.setRepeatCount(0);
	    anim.setFillAfter(false);
	    anim.setAnimationListener(new Animation.AnimationListener() {			
			@Override
			public void onAnimationStart(Animation arg0) {
				progressLayout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemHLImgView.getLayoutParams();
				// After the zero-length move the band is anchored to itemText[item], the row for
				// the next test, since the animation does not keep its offset.
				params.addRule(RelativeLayout.ALIGN_TOP, itemText[item].getId());
				itemHLImgView.setLayoutParams(params);
				params = (RelativeLayout.LayoutParams) scoreImg[item].getLayoutParams();
				// The spinner takes the next row's score icon LayoutParams object, so it shows at
				// that row's icon position.
				spinner.setLayoutParams(params);
				if(item < __ITEM_NUM){
					highlightEnd = true;
					callToNextStep();
					// The spinner shows only while the row has no result icon yet.
					if(scoreImg[item].getVisibility() != View.VISIBLE)
						spinner.setVisibility(View.VISIBLE);
				}
				
			}
		});
	    itemHLImgView.startAnimation(anim);
	    // Hidden until the animation end decides whether to show it on the new row.
	    spinner.setVisibility(View.GONE);
		
	}
	protected abstract void nextStepAction();
	protected void show_hide_nextbtnAnimation() {
		// Acts only at step -1: it moves the progress bar on screen, sets step to 0, runs the
		// first nextStep and then starts the subclass timer.
		if(step==-1){
			nextBtn.setVisibility(View.INVISIBLE);
			nextBtn.setEnabled(false);
			// The bar was laid out one screen width to the left; it comes in as the test starts.
			FrameLayout.LayoutParams displayParams = (FrameLayout.LayoutParams) progressLayout.getLayoutParams();
			displayParams.leftMargin += screenWidth;
			progressLayout.setLayoutParams(displayParams);
			// step becomes 0, which nextStep treats as the start: 0% and no highlight move.
			step ++;
			nextStep();
			Log.e("debug", "onAnimationEnd");
			startTimeThread();
		}
	}
	/**
	 * this function is used to start the timer of 
	 * some testing. Default is don't do anything.
	 * If you want to start timer when nextBtn is pressed
	 * Please override this function.
	 */
	protected void startTimeThread(){
		
	}
	/**
	 * Dialogs shown by subclasses can use this to send a cancel to onDialogCancel, which is empty
	 * by default.
	 */
	protected DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
		
		@Override
		public void onCancel(DialogInterface dialog) {
			onDialogCancel();
		}
	};
	protected void onDialogCancel(){
		
	}
	protected void setTestItemResult(final int index, final int picId, final String text){
		// Indices outside 0 to __ITEM_NUM-1 are ignored, which keeps the posted runnable from
		// going out of the arrays.
		if(index >= __ITEM_NUM || index < 0)
		{
			return;
		}

		runOnUiThread(new Runnable() {
			public void run() {
				try{
					// A picId of -1 keeps the icon's current background and only updates the text
					// and shows the icon.
					if(picId != -1)
						scoreImg[index].setBackgroundResource(picId);
					itemText[index].setText(text);
					scoreImg[index].setVisibility(View.VISIBLE);
				}
				catch (Exception e){e.printStackTrace();}
			}
		});
		

    }
	protected void setNextBtnEnable(boolean isEnable){
		nextBtn.setEnabled(isEnable);
		// A disabled button is drawn at half opacity.
		nextBtn.setAlpha(isEnable ? 1f: 0.5f);
	}
	protected void setTitle(String title){
		// Adds a centred black title band 150 units high at the top; needs backgroundLayer, so
		// only after drawTable.
		TextView textView = customizeTextView( title, TEXT_SIZE, Color.TRANSPARENT, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Color.BLACK);
		backgroundLayer.addLayer(textView, 0, 0, MATCH_PARENT, 150);
	}
	abstract protected void setupTestItem();
	abstract protected void finishTest();

	/**
	 * Read by nextPressed at step -1 to decide between checkPermission and starting the run.
	 */
	protected boolean isNeedCheckPermission = false;

	/**
	 * Used by the back arrow and its label; it calls onBackPressed directly, so isLeaveBtnPressed
	 * and backBtnAction are not involved.
	 */
	private View.OnClickListener backOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
}
