/*
 * An abstract Activity that runs a step-by-step checkup screen: a table of item rows, each with a
 * result icon, plus a highlight and spinner that move down the rows, a progress bar with a
 * percentage, a start button and a finish button. onCreate calls setupTestItem, waits for the
 * first layout to measure the screen, then calls the subclass's onGlobalLayout; drawTable builds
 * the views from __ITEM_NUM, contentLine and tableHead. Tapping start plays a short animation,
 * sets step to 0 and calls nextStep. Each nextStepTask moves the highlight and progress bar and
 * calls nextStepAction, and a worker thread starts the following step once both animations have
 * ended. Leaving returns ITEM_ID and SCORE to the caller.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.base.view.CustomToast;
import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

public abstract class TestView extends Activity {

	/**
	 * Drawable ids for the passed, failed and unknown result icons; subclasses can pass them to
	 * setTestItemResult.
	 */
	protected final int SUCCESS_PIC = R.drawable.checkup_passed_item;
	protected final int FAILED_PIC = R.drawable.checkup_failed_item;
	protected final int UNKNOWN_PIC = R.drawable.checkup_unknown_item;
	/**
	 * Filled in getResolution from the default display and used by Util.getFontSize to scale text
	 * sizes.
	 */
	protected DisplayMetrics metrics = new DisplayMetrics();
	
	protected FrameLayout totalLayout;
	private Layer backgroundLayer;
	
	/**
	 * Holds the table head, the optional description, the item rows and their decorations; it is
	 * placed inside backgroundLayer by drawTable.
	 */
	RelativeLayout tableLayout;
	protected String []contentLine;
	TextView tableHeadText;
	private ImageView itemHLImgView;
	protected ImageButton nextBtn;
	protected Button finishBtn;
	private TextView descTv;
	
	/**
	 * Indexed 0..__ITEM_NUM-1, like scoreImg and itemBlkImgView; all three arrays are created in
	 * drawTable, so they are null before it runs.
	 */
	protected TextView itemText[];
	private ImageView scoreImg[];
	private ImageView itemBlkImgView[];
	/**
	 * Transparent filler under the last row that takes up the table's leftover height; it is null
	 * when the rows already fill the table.
	 */
	private ImageView dummyImgView;
	
	private FrameLayout progressLayout;
	private ImageView progressBarBorderImg;
	private ImageView progressBarImg;
	private TextView progressText;
	/**
	 * Drawable width of the progress fill in pixels (bar width minus both borders);
	 * progressAnimation scales the 1 px fill view by fractions of it.
	 */
	private int progressBarWidth;
	
	protected TextView warnMsgText;
	
	protected ProgressBar spinner;
	
	protected int screenWidth;
	protected int screenHeight;
	private int tableUpMargin;
	protected int tableDownMargin;
	private int tableWidth;
	private int tableHeight;
	
	/**
	 * Test position: -1 before the start tap, 0..__ITEM_NUM while steps run, and __ITEM_NUM+1 once
	 * the last step's progress animation has started.
	 */
	protected int step = -1;
	/**
	 * Returned to the caller under "SCORE" by onBackPressed.
	 */
	protected int score = 0;
	/**
	 * highlightEnd and progressEnd are set by the two animation end callbacks and reset at the
	 * start of each nextStepTask; the worker thread in callToNextStep polls until both are true.
	 */
	private boolean highlightEnd = false;
	private boolean progressEnd = false;
	
	/**
	 * True from nextStep until its foreground check ends; while it is set, callToNextStep starts
	 * no new thread.
	 */
	protected boolean isWaitForAction = false;

	protected boolean isLeaveBtnPressed = false;
	
	protected boolean isFinishTest = false;
	
	protected String tableHead;
	
	private final float TABLE_PADDING_RATE = 0.08f;
	
	protected final int MATCH_PARENT = LayoutParams.MATCH_PARENT;
	protected final int WRAP_CONTENT = LayoutParams.WRAP_CONTENT;
	
	//標題字體大小
	protected float TEXT_SIZE = 22f;
	
	/**
	 * Row count; it must be set, along with contentLine of at least this many entries, before
	 * drawTable runs, and it must be positive because nextStepTask divides by it.
	 */
	protected int __ITEM_NUM = 0;
	
	/**
	 * Returned to the caller under "ITEM_ID" by onBackPressed.
	 */
	protected int __ITEM_ID;

	//是否需要check permission
	protected boolean isNeedCheckPermission = false;
	
	//是否含有上方敘述
	protected boolean isHasDescText = false;
	protected String descriptionText = "";
	
	/**
	 * Marks that the user chose to leave, then runs the overridable backBtnAction.
	 */
	private OnClickListener backPressed = new OnClickListener(){
		@Override
		public void onClick(View v) {
			isLeaveBtnPressed = true;
			backBtnAction();
		}
	};
	
	/**
	 * Shared by the start button and the finish button. At step -1 it starts the test, or calls
	 * checkPermission first when isNeedCheckPermission is set. At step __ITEM_NUM it calls
	 * finishTest.
	 */
	private OnClickListener nextPressed = new OnClickListener(){
		@Override
		public void onClick(View v) {
			// After the last step, step is __ITEM_NUM+1; clamping it back makes the finish tap
			// reach the finishTest branch. For example, with 4 items step 5 becomes 4.
			if(step > __ITEM_NUM)
				step = __ITEM_NUM;
			
			if(step == -1){//target
				if(isNeedCheckPermission) checkPermission();
				else {
					nextBtn.setEnabled(false);
					nextBtn.setVisibility(View.GONE);
					itemHLImgView.setVisibility(View.VISIBLE);
					spinner.setVisibility(View.VISIBLE);
					// The start sequence continues in the animation's end callback, which sets
					// step to 0 and calls nextStep.
					show_hide_nextbtnAnimation();
				}
			}
			else if(step == __ITEM_NUM){
				finishTest();
			}
		}
	};
	
	private Runnable nextStepRunnable = null;
	
	//callToNextStep進入判定
    private void callToNextStep(){
    	// Both animation end callbacks call this method, so the null check keeps a step from
    	// starting twice. The thread started by the first caller serves the second, and it clears
    	// nextStepRunnable on the UI thread after nextStep has run.
    	if(nextStepRunnable == null && !isWaitForAction){
    		nextStepRunnable = new Runnable() {
    			
    			@Override
    			public void run() {
    				// Polls every 300 ms off the UI thread until both the highlight slide and the
    				// progress animation have finished, then waits another 300 ms before the next
    				// step.
    				while(!(highlightEnd && progressEnd)){
    					try {
    						Thread.sleep(300);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
    				}
    				try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
    				
    				runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    						nextStep();
    						nextStepRunnable = null;
    					}
    				});
    			}
    		};
    		new Thread(nextStepRunnable).start();
    	}
    }
    
    private void drawNextBtn(){
    	nextBtn = new ImageButton(this);
    	nextBtn.setScaleType(ScaleType.FIT_XY);
    	nextBtn.setBackgroundColor(Color.TRANSPARENT);
    	nextBtn.setPadding(0,0,0,0);
    	nextBtn.setImageResource(R.drawable.checkup_play_btn);
    	// Square start button at Layer position (0,1550), size 250, centred horizontally on the
    	// layer.
    	RelativeLayout.LayoutParams nextBtn_para = backgroundLayer.generateNewSquareLayout(0,1550,250,true);
    	nextBtn_para.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
    	backgroundLayer.addView(nextBtn, nextBtn_para);
    	nextBtn.setOnClickListener(nextPressed);
    	
    	finishBtn = new Button(this);
    	finishBtn.setBackgroundResource(R.drawable.button);
    	finishBtn.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FINISH);
    	finishBtn.setTextColor(getResources().getColorStateList(R.color.button_text_color));
    	finishBtn.setOnClickListener(backPressed);
    	finishBtn.setTransformationMethod(null);
    	backgroundLayer.addLayer(finishBtn,325, 1550, 430, 120);
    	finishBtn.setVisibility(View.GONE);
    	// This call replaces the backPressed listener set above, so the finish button runs
    	// nextPressed and, at the last step, finishTest.
    	finishBtn.setOnClickListener(nextPressed);
    }
    
    private void drawProgressBar(){
    	// With a 907 px table: bar 725 px wide, 90 px high, 14 px border, leaving a 697 px fill
    	// width.
    	int progressSize = tableWidth * 8 / 10;
    	int progressHeight = progressSize/8;
    	int progressBarBorder = progressSize/50;
    	progressLayout = new FrameLayout(this);
    	progressBarBorderImg = new ImageView(this);
    	progressBarImg = new ImageView(this);
    	progressText = new TextView(this);
    	progressBarWidth = progressSize-progressBarBorder*2;
    	//border
    	progressBarBorderImg.setScaleType(ScaleType.FIT_XY);
    	progressBarBorderImg.setBackgroundColor(Color.TRANSPARENT);
    	progressBarBorderImg.setImageResource(R.drawable.checkup_progress_indicator);
    	//center
    	progressBarImg.setScaleType(ScaleType.FIT_XY);
    	progressBarImg.setBackgroundColor(Color.TRANSPARENT);
    	progressBarImg.setImageResource(R.drawable.checkup_progress_indicator_center);
    	//progress text
    	progressText.setText("0%");
    	progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics,14));
    	progressText.setTextColor(0xff446d8c);
    	progressText.setGravity(Gravity.CENTER);
    	
    	FrameLayout.LayoutParams progressBarBorderImg_para = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
    	progressLayout.addView(progressBarBorderImg,progressBarBorderImg_para);
    	
    	// The fill view is 1 px wide, so the ScaleAnimation X factors in progressAnimation equal
    	// its width in pixels.
    	FrameLayout.LayoutParams progressBar_para = new FrameLayout.LayoutParams(1, MATCH_PARENT);
    	progressBar_para.leftMargin = progressBarBorder;
    	progressLayout.addView(progressBarImg,progressBar_para);
    	
    	FrameLayout.LayoutParams progressText_para = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
    	progressText_para.gravity = Gravity.CENTER;
    	progressLayout.addView(progressText,progressText_para);
    	
    	
    	FrameLayout.LayoutParams progressBarLayout_para = new FrameLayout.LayoutParams(progressSize, progressHeight);
    	progressBarLayout_para.gravity = Gravity.TOP|Gravity.START;
    	// Centred under the table but shifted one screen width to the left, so it starts off
    	// screen. For example, (907-725)/2-1080 = -989 on a 1080 px screen.
    	// show_hide_nextbtnAnimation adds screenWidth back when the test starts.
    	progressBarLayout_para.leftMargin = (tableWidth - progressSize)/2-screenWidth;
    	// Centres the bar vertically in the band of the bottom margin: 1920-(384+90)/2 = 1683 on a
    	// 1920 px tall layout.
    	progressBarLayout_para.topMargin = screenHeight-(tableDownMargin+progressHeight)/2;
    	totalLayout.addView(progressLayout,progressBarLayout_para);
    	layoutLogo();
    }
    
    private void findView(){
    	totalLayout = (FrameLayout) findViewById(R.id.totalLayout);
    }
    
    /**
     * Runs once the final progress animation ends. It hides the percentage and replays the
     * zero-distance animation, whose end callback does nothing past step -1 beyond making the
     * button clickable.
     */
    private void finishAction(){
    	progressText.setVisibility(View.GONE);
    	show_hide_nextbtnAnimation();
    }
    
    /**
     * Called once from the first global layout, when totalLayout has its measured size. On a
     * 1080x1920 layout: top margin 320, bottom margin 384, table 907 wide and 1920-320-320 = 1280
     * high.
     */
    private void getResolution(){
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);
    	screenWidth = totalLayout.getMeasuredWidth();
    	screenHeight = totalLayout.getMeasuredHeight();
    	tableUpMargin = screenHeight/6;
    	tableDownMargin = screenHeight*2/10;
    	
    	tableWidth = (int) (screenWidth-screenWidth*TABLE_PADDING_RATE*2);
    	tableHeight = screenHeight-tableUpMargin-screenHeight*2/12;
    	
    }
    
    private void layoutLogo(){
    	ImageView test_imtLogo = new ImageView(this);
    	test_imtLogo.setScaleType(ScaleType.FIT_CENTER);
    	test_imtLogo.setImageBitmap(Util.readBitMap(this,R.drawable.test_imt_logo));
    	test_imtLogo.setAlpha(0.4f);
    	backgroundLayer.addLayer(test_imtLogo,930,50,100,100);
    }
    
    /**
     * Arguments are fractions of the bar, from 0 to 1. At step 0 preStep is -1/__ITEM_NUM, so the
     * first run grows from a negative width up to 0. The end callback sees step after addStep has
     * already incremented it.
     */
    private void progressAnimation(float preStep,float nowStep){
    	progressBarImg.setVisibility(View.INVISIBLE);
    	ScaleAnimation animation = new ScaleAnimation(preStep*progressBarWidth, nowStep*progressBarWidth, 1F,1f,Animation.RELATIVE_TO_SELF,0f,Animation.RELATIVE_TO_SELF,0f);
    	animation.setDuration(300);
    	animation.setRepeatCount(0);
    	animation.setFillAfter(true);
    	animation.setAnimationListener(new AnimationListener(){
    		@Override
    		public void onAnimationStart(Animation animation) {
    			
    		}
    		@Override
    		public void onAnimationEnd(Animation animation) {
    			// If steps remain, this marks the progress half as done and asks for the next
    			// step. Past the last item it runs finishAction instead.
    			if(step<=__ITEM_NUM){
    				progressEnd = true;
    				callToNextStep();
    			}
    			else{
    				finishAction();
    			}
    		}
    		@Override
    		public void onAnimationRepeat(Animation animation) {
    		}
        });
    	progressBarImg.startAnimation(animation);
    	
    }

    
    /**
     * Subclasses may override this to change how the step counter advances; nextStepTask calls it
     * as its last action.
     */
    protected void addStep(){
    	step++;
    }
    
    protected abstract void setupTestItem();
    protected abstract void nextStepAction();
    protected abstract void finishTest();
    
    protected void backBtnAction(){
    	onBackPressed();
    }
    
    /**
     * The listener is set only when non-null and the id only when positive; the text is 16 dip
     * white on the shared button background.
     */
    protected Button customizeButton(int id, String text, OnClickListener listener) {
		Button b = new Button(this);
		if (listener != null) b.setOnClickListener(listener);
		b.setBackgroundResource(R.drawable.button);
		b.setPadding(0, 0, 0, 0);
		b.setTextColor(Color.WHITE);
		if (id > 0) b.setId(id);
		b.setText(text);
		b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		return b;
	}
    
    protected TextView customizeTextView(String text, float size, int bgColor, int align, int textColor) {
		TextView tv = new TextView(this);
		tv.setText(text);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		tv.setBackgroundColor(bgColor);
		tv.setGravity(align);
		tv.setTextColor(textColor);
		return tv;
	}
    
    /**
     * Defers the step until Util.checkForeground reports waitingEnd, then runs nextStepTask on the
     * UI thread. isWaitForAction blocks callToNextStep in the meantime.
     */
    protected void nextStep(){
    	//進入次數會大於等到step全處理完時才呼叫
    	isWaitForAction = true;
    	Util.checkForeground(new Util.IRunCallback() {
			@Override
			public void waitingInterval() {	}
			@Override
			public void waitingEnd() {
				isWaitForAction = false;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						nextStepTask();
					}
				});
			}
		});
    }
    
    /**
     * Runs one step on the UI thread: updates the percentage, stops the previous item's progress
     * hook, slides the highlight to the current row, animates the bar, lets the subclass act and
     * refits the previous row's border. It then increments step, so the animation callbacks see
     * the next value.
     */
    protected void nextStepTask(){
    	// At the last step, the finish button is shown and the test is marked finished; the table
    	// stops advancing because the next progress end sees step past __ITEM_NUM.
    	if(step == __ITEM_NUM){
			isFinishTest = true;
			nextBtn.setEnabled(true);
			nextBtn.setClickable(true);
			finishBtn.setVisibility(View.VISIBLE);
    	}
		int tempStep = step;
		highlightEnd = false;
		progressEnd = false;
		// Integer percentage: step 3 of 4 gives 3*100/4 = 75.
		int percent = step*100/__ITEM_NUM;

		progressText.setText(percent+"%");
		// set the item result
		if(step <= __ITEM_NUM && step != 0){
			progressAnimationStopAction(tempStep-1);
			move_Highlight_itemAnimation(step);
		}
		else{
			// At step 0 there is no highlight slide, so only the progress animation gates the next
			// step.
			highlightEnd = true;
		}
		progressAnimation((float)(step-1)/__ITEM_NUM, (float)step/__ITEM_NUM);
		nextStepAction();
		//重新調整item的高
		if(step != 0 && step<=__ITEM_NUM && step-1 >= 0){
	    	try{
	    		itemText[step-1].post(new ReLayoutRecordRunnable(step));
	    	}catch(ArrayIndexOutOfBoundsException e){
	    		e.printStackTrace();
	    	}
		}
		addStep();
    }
    
    /**
     * Takes a 1-based row number. It matches the row's bottom-border view to the row text's real
     * height and shrinks the filler by any growth, so the table keeps its total height. For
     * example, a 120 px row with a 100 px border gives 20, and a 300 px filler becomes 280. The
     * filler is left alone when it would go negative.
     */
    class ReLayoutRecordRunnable implements Runnable{
    	int itemIndex;
    	public ReLayoutRecordRunnable(int index) {
        	itemIndex = index;
        }
		@Override
		public void run() {
	  		int itemHeight = itemText[itemIndex-1].getHeight();
	  		LayoutParams layoutPara = (LayoutParams)itemBlkImgView[itemIndex-1].getLayoutParams();
	  		int emptySpace = itemHeight - layoutPara.height;
	  		layoutPara.height = itemHeight;
	  		itemBlkImgView[itemIndex-1].setLayoutParams(layoutPara);
	  		if(emptySpace > 0 && dummyImgView != null){
	  			layoutPara = (LayoutParams) dummyImgView.getLayoutParams();
	  			layoutPara.height -= emptySpace;
	  			if(layoutPara.height >= 0)
	  				dummyImgView.setLayoutParams(layoutPara);
	  		}
		}
	  }; 
    
    /**
     * Builds every view from the sizes getResolution computed, so it must run after it;
     * drawNextBtn, drawProgressBar and drawWarnMsg need backgroundLayer and totalLayout, which are
     * created here.
     */
    protected void drawTable(){
		tableLayout = new RelativeLayout(this);
    	backgroundLayer = new Layer(this,screenWidth,screenHeight);
    	
    	ImageView backImg = new ImageView(this);
    	backImg.setScaleType(ScaleType.FIT_CENTER);
    	backImg.setImageBitmap(Util.readBitMap(this, R.drawable.arrow));
    	
    	TextView backText = new TextView(this);
    	backText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
    	backText.setGravity(Gravity.CENTER_VERTICAL);
    	backText.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
    	
    	backText.setOnClickListener(backOnClickListener);
    	backImg.setOnClickListener(backOnClickListener);
    	
    	backgroundLayer.addLayer(backImg, 50, 50,50,45);
    	backgroundLayer.addLayer(backText, 100, 45,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
    	
		//Table Head
		tableHeadText = new TextView(this);
    	tableHeadText.setText(tableHead);
    	tableHeadText.setPadding(20, 25, 20, 25);
    	// Rows use ids counting up from here (100001, 100002, …), each one placed BELOW the id
    	// before it.
    	tableHeadText.setId(100000);
    	tableHeadText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics,11));
    	tableHeadText.setTextColor(0xff446d8c);
    	RelativeLayout.LayoutParams tableText_para = new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
		tableLayout.addView(tableHeadText,tableText_para);

		int tableContentHeight = 0;
		tableContentHeight += tableHeadText.getMeasuredHeight();
		
		// Posted so it runs after the head has been measured: it adds a transparent strip as tall
		// as the head behind it, then brings the text back on top.
		tableHeadText.post(new Runnable(){
			@Override
			public void run() {
				
				int padding = tableHeadText.getMeasuredHeight();
            	ImageView headLine = new ImageView(TestView.this);
            	headLine.setScaleType(ScaleType.FIT_XY);
            	headLine.setBackgroundColor(Color.TRANSPARENT);
            	RelativeLayout.LayoutParams headLine_para = new RelativeLayout.LayoutParams(MATCH_PARENT,padding);
            	headLine_para.addRule(RelativeLayout.ALIGN_TOP,tableHeadText.getId());
            	tableLayout.addView(headLine,headLine_para);
            	tableHeadText.bringToFront();
			}
		});

		itemText = new TextView[__ITEM_NUM];
		scoreImg = new ImageView[__ITEM_NUM];
		itemBlkImgView = new ImageView[__ITEM_NUM];
		RelativeLayout.LayoutParams itemText_para;
		// Scale factors from a 1080x1980 reference to the measured layout, used for the result
		// icon's size and offset.
		float widthRate = screenWidth/1080.0f;
		float heightRate = screenHeight/1980.0f;
    	int prevId = tableHeadText.getId();
		
		if(isHasDescText && !descriptionText.isEmpty()){
			descTv = new TextView(this);
			descTv.setText(descriptionText);
			descTv.setPadding(20, 25, 20, 25);
			descTv.setId(prevId+1);
			descTv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics,11));
			descTv.setTextColor(Color.BLACK);
			itemText_para = new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
			// The first row below the description gets a second 100-unit top margin.
			itemText_para.topMargin = backgroundLayer.calH(100); // 多個100
			itemText_para.addRule(RelativeLayout.BELOW,prevId);
			prevId = descTv.getId();
			tableLayout.addView(descTv,itemText_para);
		}
		
		
		int highlight_height = 0;
		//初始化itemText
		for(int i = 0; i < __ITEM_NUM; i++){
			itemText[i] = new TextView(this);
			itemText[i].setText(contentLine[i]);
	    	itemText[i].setPadding(50, 25, 80, 25);
	    	itemText[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics,11));
	    	itemText[i].setTextColor(0xff446d8c);
	    	itemText[i].setId(prevId+1);
			itemText_para = new RelativeLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT);
			itemText_para.addRule(RelativeLayout.BELOW,prevId);
			
			if(i==0)
				itemText_para.topMargin =  backgroundLayer.calH(100); 
			
			tableLayout.addView(itemText[i],itemText_para);
			// Measures with unspecified specs so getMeasuredHeight gives the unwrapped text height
			// for tableContentHeight.
			itemText[i].measure(0,0);
			
	    	if(i == 0){
	    		// Only one highlight and one spinner exist; both start on the first row and are
	    		// moved row by row by move_Highlight_itemAnimation.
	    		itemHLImgView = new ImageView(this);
	    		itemHLImgView.setScaleType(ScaleType.FIT_XY);
	    		itemHLImgView.setBackgroundColor(Color.TRANSPARENT);
	    		itemText_para = new RelativeLayout.LayoutParams(MATCH_PARENT,Util.getHeight(this,itemText[i],tableWidth));
	    		itemText_para.addRule(RelativeLayout.ALIGN_TOP,itemText[i].getId());
	    		tableLayout.addView(itemHLImgView,itemText_para);
	    		itemHLImgView.setVisibility(View.GONE);
	    	}
	    	itemBlkImgView[i] = new ImageView(this);
	    	itemBlkImgView[i].setScaleType(ScaleType.FIT_XY);
	    	// Each row gets a bottom-border image aligned with its top; the row text is brought to
	    	// the front so it is drawn over it.
	    	itemBlkImgView[i].setBackgroundResource(R.drawable.border_bottom);
			itemText_para = new RelativeLayout.LayoutParams(MATCH_PARENT,Util.getHeight(this,itemText[i],tableWidth));
    		itemText_para.addRule(RelativeLayout.ALIGN_TOP,itemText[i].getId());
    		tableLayout.addView(itemBlkImgView[i],itemText_para);
    		itemText[i].bringToFront();
    		prevId = itemText[i].getId();
    		
			tableContentHeight += itemText[i].getMeasuredHeight();
			
			scoreImg[i] = new ImageView(this);
			scoreImg[i].setScaleType(ScaleType.CENTER_INSIDE);
			scoreImg[i].setBackgroundColor(Color.TRANSPARENT);
			scoreImg[i].setImageResource(R.drawable.checkup_passed_item);
			
			if(highlight_height == 0){
				highlight_height = (Util.getHeight(this,itemText[i],tableWidth)/2);
			}
			
			int imgSize = (int) (58f*widthRate);
			itemText_para = new RelativeLayout.LayoutParams(imgSize,imgSize);
			itemText_para.addRule(RelativeLayout.ALIGN_TOP,itemText[i].getId());
			// Result icon near the right edge: 1080-(86*3) = 822 px from the left on a 1080 px
			// layout.
			itemText_para.leftMargin = screenWidth-(int)(screenWidth*TABLE_PADDING_RATE)*3;
			// Centres the icon vertically in the row: half the row height minus half the scaled 58
			// px icon.
			itemText_para.topMargin = (Util.getHeight(this,itemText[i],tableWidth)/2)-(int)(29f*heightRate);
			
			scoreImg[i].setVisibility(View.GONE);
			
			tableLayout.addView(scoreImg[i],itemText_para);
			
			if(i==0){
				spinner = new ProgressBar(this);
				spinner.setBackgroundColor(Color.TRANSPARENT);
				spinner.setVisibility(View.GONE);
				// The spinner shares row 0's icon layout params, so it shows exactly where that
				// row's result icon will appear.
				tableLayout.addView(spinner,itemText_para);
			}

		}
		//儘量彌補剩餘空間
		int lastHeight = tableHeight-tableContentHeight;
		// Filler is added only when the rows leave space; ReLayoutRecordRunnable later shrinks it
		// as rows grow.
		if(lastHeight > 0){
			dummyImgView = new ImageView(this);
			dummyImgView.setScaleType(ScaleType.FIT_XY);
			dummyImgView.setBackgroundColor(Color.TRANSPARENT);
			itemText_para = new RelativeLayout.LayoutParams(MATCH_PARENT,lastHeight);
	    	itemText_para.addRule(RelativeLayout.BELOW,prevId);
	    	tableLayout.addView(dummyImgView,itemText_para);
		}
    	
    	backgroundLayer.addLayerByRawPixel(tableLayout, (int)(screenWidth*TABLE_PADDING_RATE), tableUpMargin, tableWidth,tableHeight);
		
		FrameLayout.LayoutParams backgroundLayer_para = new FrameLayout.LayoutParams(MATCH_PARENT,MATCH_PARENT);
		backgroundLayer_para.gravity = Gravity.TOP|Gravity.START;
		totalLayout.addView(backgroundLayer,backgroundLayer_para);
    	totalLayout.setBackgroundColor(Color.WHITE);

    	drawNextBtn();
    	drawProgressBar();
		drawWarnMsg(0);
		
		
	    // After layout, each row's border is refitted to its real text height, in 1-based order.
	    for(int i = 0 ;i< __ITEM_NUM ; i++){
	    	backgroundLayer.post(new ReLayoutRecordRunnable(i+1));
	    }
	}
    
    protected void startTimeThread(){
    	
    }

    
    /**
     * A resource of 0 leaves the text empty. The view starts hidden at Layer y 1550, the same
     * position as the start button.
     */
    protected void drawWarnMsg(int resource){
    	int height = 150;
    	int width = tableWidth*18/20;
    	int paddingPoint = screenHeight/8;
    	int y_ = screenHeight*2/7;
    	warnMsgText = new TextView(this);
    	if(resource != 0)
    		warnMsgText.setText(resource);
    	warnMsgText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
    	warnMsgText.setTextColor(0xff446d8c);
    	warnMsgText.setGravity(Gravity.BOTTOM | Gravity.CENTER);
    	warnMsgText.setVisibility(View.GONE);
    	backgroundLayer.addLayer(warnMsgText,0, 1550, LayoutParams.MATCH_PARENT, height);
    }
    
    /**
     * Hook called with the 0-based index of the item that just finished, before the highlight
     * moves on; empty here.
     */
    protected void progressAnimationStopAction(int item){
    	
    }
    
    /**
     * index is the current step, 1-based for rows. The highlight slides from row index-1 by that
     * row's height and is then re-anchored to row index. At the last step (index == __ITEM_NUM)
     * there is no row below, so the highlight and spinner are hidden.
     */
    protected void move_Highlight_itemAnimation(final int index){

    		if((index < __ITEM_NUM) && ((index-1)>=0)){
        		int height = itemText[index-1].getMeasuredHeight();
    			   		
    	    	TranslateAnimation animation = new TranslateAnimation(0, 0, 0, height);
    	    	animation.setDuration(500);
    	    	animation.setRepeatCount(0);
    	    	// The slide does not persist; the layout rule set in the end callback puts the
    	    	// highlight at the new row instead.
    	    	animation.setFillAfter(false);
    	    	animation.setAnimationListener(new AnimationListener(){
    	    		@Override
    	    		public void onAnimationStart(Animation animation) {
    	    			progressLayout.setVisibility(View.VISIBLE);
    	    		}
    	    		@Override
    	    		public void onAnimationEnd(Animation animation) {
    	    			RelativeLayout.LayoutParams itemText_para = (LayoutParams) itemHLImgView.getLayoutParams();
    	    			itemText_para.addRule(RelativeLayout.ALIGN_TOP,itemText[index].getId());
    	    			itemHLImgView.setLayoutParams(itemText_para);
    	    			
    	    			itemText_para = (LayoutParams) scoreImg[index].getLayoutParams();
    	    			// Moves the spinner onto the new row's icon slot; it is shown only when
    	    			// that row has no visible result yet.
    	    			spinner.setLayoutParams(itemText_para);
    	    			if(index < __ITEM_NUM){
    	    				highlightEnd = true;
    	    				callToNextStep();
    	    				if(scoreImg[index].getVisibility() != View.VISIBLE)
    	    					spinner.setVisibility(View.VISIBLE);
    	    			}
    	    			
    	    		}
    	    		@Override
    	    		public void onAnimationRepeat(Animation animation) {
    	    		}
    	        });
    	    	itemHLImgView.startAnimation(animation);
    	    	// The spinner stays hidden while the highlight is moving.
    	    	spinner.setVisibility(View.GONE);
    		}else{
    			itemHLImgView.setVisibility(View.GONE);
    			spinner.setVisibility(View.GONE);
    		}

    }
    
    
    /**
     * Can be called from any thread; it posts the change to the UI thread. Out-of-range indexes
     * are ignored, and a resource of -1 keeps the current icon while still replacing the text and
     * showing it.
     */
    protected void setTestItemResult(final int index , final int resource, final String result){
    	if(index >= __ITEM_NUM || index < 0) return;
    	runOnUiThread(new Runnable(){
    		@Override
    		public void run() {
    			try{
    				if(resource != -1){
    					scoreImg[index].setImageResource(resource);	
    				}
    				itemText[index].setText(result);
    				scoreImg[index].setVisibility(View.VISIBLE);
    			}catch(Exception e){
    				e.printStackTrace();
    			}
    		}
    	});
    }
    
    protected void setNextBtnEnable(boolean b){
    	nextBtn.setEnabled(b);
    	// A disabled button is drawn at half opacity.
    	nextBtn.setAlpha(b ? 1.0f : 0.5f);    	
    }
    
    protected void setTitle(String title){
    	// TEXT_SIZE is applied in dip; the title spans the layer width at the top, 150 units high.
    	TextView titletv = customizeTextView(title, TEXT_SIZE, Color.TRANSPARENT, Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, Color.BLACK);
    	backgroundLayer.addLayer(titletv, 0, 0, LayoutParams.MATCH_PARENT, 150);
    }
    
    protected void show_hide_nextbtnAnimation(){

    	// A zero-distance translate used only as a 300 ms timer, run on both the start button and
    	// the progress bar.
    	TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 0);
    	animation.setDuration(300);
    	animation.setRepeatCount(0);
    	animation.setFillAfter(false);
    	animation.setAnimationListener(new AnimationListener(){
    		@Override
    		public void onAnimationStart(Animation animation) {
    			progressLayout.setVisibility(View.VISIBLE);
    			Log.e("debug","progressLayout.setVisibility(View.VISIBLE)");
    		}
    		@Override
    		public void onAnimationEnd(Animation animation) {
    			nextBtn.setClickable(true);
    			if(step == -1){
    				nextBtn.setVisibility(View.INVISIBLE);
    				nextBtn.setEnabled(false);
    				// The bar was laid out one screen width to the left; it comes in as the test starts.
    				FrameLayout.LayoutParams progressBarLayout_para = (FrameLayout.LayoutParams) progressLayout.getLayoutParams();
    				progressBarLayout_para.leftMargin += screenWidth;
    				progressLayout.setLayoutParams(progressBarLayout_para);
    				// Starts the first step here, so the test begins only after the start button
    				// has faded from use.
    				step = 0;
    				nextStep();
    				Log.e("debug","onAnimationEnd");
    				startTimeThread();
    			}
    			else if(step == __ITEM_NUM){
    			}
    		}
    		@Override
    		public void onAnimationRepeat(Animation animation) {
    		}
        });

    	nextBtn.startAnimation(animation);
    	progressLayout.startAnimation(animation);
    	
    	
    }
    protected void checkPermission(){
    	
    }
    
    
    /**
     * Safe to call from worker threads, since the toast is posted to the UI thread.
     */
    protected void toastAString(final String text){
    	Runnable sampleTask = new Runnable(){
    		@Override
    		public void run() {
    			CustomToast.makeText(TestView.this, text, Toast.LENGTH_SHORT).show();
    		}
    	};
    	runOnUiThread(sampleTask);
    }
	
    protected void onDialogCancel(){};
    /**
     * Dialogs can take this listener so that cancelling them reaches the onDialogCancel hook.
     */
    protected OnCancelListener cancelListener = new OnCancelListener(){
    	public void onCancel(DialogInterface dialog){
    		onDialogCancel();
    	}
    };
    
    
    private View.OnClickListener backOnClickListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			onBackPressed();
		}
	};
    
    @Override
	public void onBackPressed() {
    	Intent intent = new Intent();
    	intent.putExtra("ITEM_ID", __ITEM_ID);
    	intent.putExtra("SCORE", score);
    	setResult(RESULT_OK, intent);
	    finish(); 
	}

	
	@Override
	protected void onCreate(Bundle b) {
		super.onCreate(b);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.testview_table);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.MATCH_PARENT);
        
        findView();
        // Runs before layout so the subclass can set the row count, texts and flags that drawTable
        // reads later.
        setupTestItem();
        
        ViewTreeObserver vto = totalLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener (new OnGlobalLayoutListener() { 
             @SuppressWarnings("deprecation")
			@Override 
             public void onGlobalLayout() { 
                  // The listener removes itself, so sizes are measured and the subclass's
                  // onGlobalLayout runs only once.
                  totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
                  getResolution();
                  Log.e("debug","totalLayout.getMeasuredWidth():"+totalLayout.getMeasuredWidth());
                  Log.e("debug","totalLayout.getMeasuredHeight():"+totalLayout.getMeasuredHeight());
                  TestView.this.onGlobalLayout();
             } 
                  
        }); 
    	
	}
	
	/**
	 * Called once sizes are known; this is the point where drawTable can run.
	 */
	protected abstract void onGlobalLayout();
	
}
