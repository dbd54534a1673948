/*
 * Runs a two-phase screen check in a full-screen portrait activity: the user looks at a solid
 * black layer and then a solid white one, and in each phase must touch every small planted dot of
 * the opposite colour before a countdown ends. Once the root layout has been measured, sizes are
 * taken from it and the results table, buttons, progress bar and the two hidden colour layers are
 * built. Pressing play sets step to 0, shows the black layer with its dots and starts a thread
 * that posts one message per second to the handler. The handler counts down, scores the phase,
 * clears rings and advances step through nextStep. The fields step, stepRemainTime, isFakeTouched
 * and deadPixalCircleAry are shared by the touch listener, the ring click listener and the
 * handler, and the finish button returns a score of 100 only when both phases passed.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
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
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.base.view.CustomToast;
import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

public class TestView_DeadPixal extends Activity {
  /**
   * Identifies this check both when its config entry is read and in the ITEM_ID extra of every
   * result intent.
   */
  private static final int __ITEM_ID   = 2;
  /**
   * Number of result rows in the table; row 0 holds the black-phase result and row 1 the
   * white-phase result.
   */
  private static final int __ITEM_NUM  = 2;
  private static final int __MAX_CLICK_NUM  = 10;
  /**
   * Countdown start value; the handler lowers it by one per tick, so starting from 10 a phase
   * lasts about eleven one-second ticks: ten to reach 0 and one more to notice the 0 and score the
   * phase.
   */
  private static final float __STEP_TIME = 10;
  /**
   * Prefix of the string resource names looked up for the table header and the row labels, for
   * example the prefix plus _ITEM01.
   */
  private final static String __ITEM_PREFIX = "LOCALIZE_DEADPIXELTEST";
  /**
   * Tag put on rings drawn where no planted dot was hit, so the ring click listener can tell them
   * from rings tagged with a dot index.
   */
  private static final String __NOT_FAKE_POINT = "__NOT_FAKE_POINT";
  /**
   * Number of planted dots per phase, read from config in getExamConfig; being static, it keeps
   * its last value across activity instances and is left unchanged if the config read throws.
   */
  private static int __FAKE_NUM;
  /*       UI references      */
  //body shared
  private ImageButton backBtn;
  private FrameLayout totalLayout;
  private TextView progressText;
  private ImageView progressBarBorderImg;
  private ImageView progressBarImg;
  private ImageView timeBtn;
  private ImageButton nextBtn;
  private Button finishBtn;
  private FrameLayout progressLayout;
  
  //body BG
  private Layer blackBG;
  /**
   * Together with blackBG, a full-screen layer that covers the UI during phase 1 (white) or phase
   * 0 (black); whichever is shown receives touchListener.
   */
  private Layer whiteBG;
  //table view
  protected String tableHead;
  
  TextView headerText;
  private TextView itemText[];
  /**
   * Per-row views indexed by row; the score icons start hidden and are shown with a pass or fail
   * image when the matching phase ends.
   */
  private ImageView scoreImg[];
  private ImageView itemBlkImgView[];
  private ImageView itemHLImgView;
  private ProgressBar spinner;
  
  private Layer backgroundLayer;
  private ImageView backgroundImage;
  private ImageView dummyImgView; 
  
  //table var
  protected final int MATCH_PARENT = RelativeLayout.LayoutParams.MATCH_PARENT;
  protected final int WRAP_CONTENT = RelativeLayout.LayoutParams.WRAP_CONTENT;
  private final float TABLE_PADDING_RATE = 0.08f;
  RelativeLayout tableLayout;
  /**
   * Planted dot views; fakePixalPos[0][i] and fakePixalPos[1][i] hold the x and y that serve both
   * as the dot's top-left margin and as the centre for hit tests.
   */
  private ImageView fakePixal[];  
  private int fakePixalPos[][];   
    
  /*        var defin         */
  private DisplayMetrics metrics = new DisplayMetrics();
  private int screenWidth  ;
  private int screenHeight ;
  private int tableWidth   ;
  private int tableHeight  ;
  private int tableUpMargin;//preserve for title
  private int tableDownMargin;//preserve for button
  private int tableSideMargin;
  /**
   * Phase counter: -1 before start, 0 during the black phase, 1 during the white phase and 2 when
   * both are done; the handler increments it and nextStep dispatches on it.
   */
  private int step = -1;
  /**
   * Phase results; both start true and are only ever set to false, by the handler when a phase
   * ends.
   */
  private boolean isPass_0 = true;
  private boolean isPass_1 = true;
  /**
   * One flag per planted dot, set by touchFakePixal on a hit and cleared again if the user taps
   * that dot's ring; reallocated each time drawFakePixal runs.
   */
  private boolean isFakeTouched[];
  private int progressBarWidth;
  private float stepRemainTime = __STEP_TIME;
  /**
   * Rings currently on screen for this phase, in drawing order; the handler counts them for
   * scoring and removes them all when the phase ends.
   */
  private ArrayList<ImageView> deadPixalCircleAry = new ArrayList<ImageView>();
  /**
   * Set from the isOneClickTesting intent extra; when true, the play and finish buttons are
   * clicked automatically one second after each becomes available.
   */
  private boolean isOneClickTest = false;
    
  
    /**
     * Created during field initialisation on the activity's thread, so ticks posted from the timer
     * thread are handled on that thread and can change views; each message is one one-second tick.
     */
    private Handler handler = new Handler(){
            @Override
          public void handleMessage(Message  msg){
                // Once the countdown already stands at 0, the phase ends on this tick: it is
                // scored, its rings cleared, the count reset and step advanced.
                if(stepRemainTime<=0){//step finished
                  if(step == 0){
                    blackBG.setVisibility(View.GONE);
                    // A phase passes only if the ring count equals the dot count and every dot's
                    // flag is set; for example, with 3 dots, touching all 3 plus one blank spot
                    // leaves 4 rings, so the phase fails.
                    if(deadPixalCircleAry.size() != __FAKE_NUM )isPass_0 = false;
                    for(int i =0; i< __FAKE_NUM;i++){
                      if(!isFakeTouched[i]){
                        isPass_0 = false;//check every fake point is touched.
                        break;
                      }
                    }
                  }else if(step == 1){
                    whiteBG.setVisibility(View.GONE);
                    if(deadPixalCircleAry.size() != __FAKE_NUM ) isPass_1 = false;
                    for(int i =0; i< __FAKE_NUM;i++){  
                      if(!isFakeTouched[i]){
                        isPass_1 = false;//check every fake point is touched.
                        break;
                      }
                    }
                  }
                  // Rings are removed at every phase end, and the list is replaced so the next
                  // phase starts with none.
                  for(ImageView aCircle: deadPixalCircleAry){//remove all circles
                    totalLayout.removeView(aCircle);
                  }
                  deadPixalCircleAry = new ArrayList<ImageView>();
                  stepRemainTime = __STEP_TIME;
                  step++;
                  // nextStep then runs for the new step 1 or 2, swapping the layers and planting
                  // new dots, or showing the final results.
                  if(step<=2){
                    nextStep();  //jump to next step
                  }
                }else stepRemainTime--;
                
                // Shows the countdown image whose resource name ends with the current count,
                // looked up by name at run time; on the tick that ends a phase the count has just
                // been reset to the start value.
                if(stepRemainTime>=0){
                  int image = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_" + Integer.toString((int)stepRemainTime),null,null);                
                  timeBtn.setImageBitmap(Util.readBitMap(TestView_DeadPixal.this, image));  
                }
                super.handleMessage(msg);  
          }
        };
        
    /**
     * Timer thread, left null until the first play press so that a later press does not start
     * another one.
     */
    private Thread timeThread = null;
    private Runnable myRunnable = new Runnable() {
          @Override
          public void run()
          {
            // Posts one tick per second until the handler advances step to 2; this loop only reads
            // step, while all counting and state changes happen in the handler.
            while(step<2){
                handler.sendEmptyMessage(0);
                try{
                  Thread.sleep((long)(1000));
                }catch(InterruptedException e){
                  e.printStackTrace();
                }
            }
          }
      };

/*       private Method        */
        private void findView() {
          // Looks up the root frame that every dynamic view is added to and wires the back button,
          // which returns the same result as the system back key.
          totalLayout = (FrameLayout) findViewById(R.id.totalLayout);          
          backgroundImage = (ImageView) findViewById(R.id.background);
          backBtn = (ImageButton) findViewById(R.id.backBtn);
          backBtn.setOnClickListener(backPressed);
        } 
  
        /**
         * Reads FAKE_NUMBER from this item's config entry; a negative value falls back to 10, and
         * any exception is swallowed, leaving the dot count as it was.
         */
        private void getExamConfig() {          
            try {
              JSONObject _item = Util.getExamConfig(__ITEM_ID);
              JsonHelper jhelper = new JsonHelper();
              __FAKE_NUM = jhelper.getIntField(_item.toString(), "FAKE_NUMBER");
              if(__FAKE_NUM < 0) __FAKE_NUM = 10;
            }catch(Exception e){
            }          
          
        }

        /**
         * Routes the back button through onBackPressed, so it returns an ITEM_ID with no SCORE.
         */
        private View.OnClickListener backPressed = new View.OnClickListener() {
          public void onClick(View v) {
              onBackPressed();
          }       
      }; 
      /**
       * Derives screen and table sizes from the measured root layout, so it must run after layout;
       * for example, a 1080x1920 root gives tableUpMargin 320, tableDownMargin 384, tableWidth 907
       * and tableHeight 1920 - 320 - 320 = 1280.
       */
      private void getResolution(){
        // Fills metrics, which is used for font sizes and for the planted dot size in
        // drawFakePixal.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = totalLayout.getMeasuredWidth();
        screenHeight = totalLayout.getMeasuredHeight(); 
        
        tableUpMargin = screenHeight / 6;
        tableDownMargin = (int)(screenHeight * 2/10.0);
        tableWidth = (int)(screenWidth - screenWidth*TABLE_PADDING_RATE*2);
        tableHeight = screenHeight - tableUpMargin  - (int)(screenHeight *2/12.0); 
      }
      
      
      /**
       * Places the play button and the hidden finish button centred horizontally in the band below
       * the table; both go to nextPressed, which acts according to step.
       */
      private void drawNextBtn(){
        Log.e("debug", "drawNextBtn");
        // For example, a 1920-high root gives a 240 px square; with a width of 1080 the left
        // margin is 420 and the top margin is 1920 - (384 + 240) / 2 = 1608.
        int squareSize = (int)(screenHeight/(float)8.0);
        
        nextBtn = new ImageButton(this);
        nextBtn.setScaleType(ScaleType.FIT_XY);
        nextBtn.setBackgroundColor(Color.TRANSPARENT);  
        nextBtn.setPadding(0, 0, 0, 0);
          
        nextBtn.setImageResource(R.drawable.checkup_play_btn);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(squareSize,squareSize);
        params.gravity = Gravity.TOP | Gravity.START;
        params.leftMargin = (screenWidth - squareSize)/2;
        params.topMargin = screenHeight - (tableDownMargin + squareSize)/2;
        totalLayout.addView(nextBtn, params);
        // The finish button is 40% of the width by 6% of the height, 432 by 115 on 1080x1920, and
        // shares the play button's top margin.
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams((int)( 0.4f * screenWidth),(int)(0.06f * screenHeight));
        params1.gravity = Gravity.TOP | Gravity.START;
        params1.leftMargin = (screenWidth-(int)( 0.4f * screenWidth))/2;
        params1.topMargin = screenHeight - (tableDownMargin + squareSize)/2;
        finishBtn = new Button(this);
        finishBtn.setBackgroundResource( R.drawable.button);
        finishBtn.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FINISH);
        finishBtn.setTextColor(getResources().getColorStateList(R.color.button_text_color));
        // Clearing the transformation method keeps the label's letter case as written.
        finishBtn.setTransformationMethod(null);
        // Hidden until nextStep reaches step 2, which shows it and hides the play button.
        finishBtn.setVisibility(View.GONE);
        finishBtn.setOnClickListener(nextPressed);
        totalLayout.addView(finishBtn, params1);
        nextBtn.setOnClickListener(nextPressed);
      }
      
      
      /**
       * Builds a framed bar with a fill image and a percentage label; for example, a width of 1080
       * gives a bar of 864 by 108, an inner edge of 17 and a progressBarWidth of 830.
       */
      private void drawProgressBar(){
        // draw progress bar  
        int barWidth = 8 * screenWidth/10 ;
        int barHeight = barWidth/8;
        int innerEdge = barWidth/50;
        progressLayout = new FrameLayout(this);
        progressBarBorderImg = new ImageView(this);
        progressBarImg = new ImageView(this);
        progressText = new TextView(this);
        
        progressBarWidth = barWidth - innerEdge*2; 
    
        progressBarBorderImg.setScaleType(ImageView.ScaleType.FIT_XY);
        progressBarBorderImg.setBackgroundColor(Color.TRANSPARENT);
        progressBarBorderImg.setImageResource(R.drawable.checkup_progress_indicator);
          
        progressBarImg.setScaleType(ImageView.ScaleType.FIT_XY);
        progressBarImg.setBackgroundColor(Color.TRANSPARENT);
        progressBarImg.setImageResource(R.drawable.checkup_progress_indicator_center); 
        
        progressText.setText("0%");        
        progressText.setTextSize(0, Util.getFontSize(metrics,14));
        progressText.setTextColor(0xff446d8c);
        progressText.setGravity(Gravity.CENTER);
        
        FrameLayout.LayoutParams params4 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);  
        progressLayout.addView(progressBarBorderImg,params4);        
        
        // The fill starts 1 px wide and inset by innerEdge, so it is a thin sliver inside the
        // frame unless it is scaled.
        FrameLayout.LayoutParams params5 = new FrameLayout.LayoutParams(1,FrameLayout.LayoutParams.MATCH_PARENT);params5.leftMargin = innerEdge;
        progressLayout.addView(progressBarImg,params5);
        
            
        FrameLayout.LayoutParams params6 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);  
        params6.gravity = Gravity.CENTER;
        progressLayout.addView(progressText,params6);
                
        FrameLayout.LayoutParams params7 = new FrameLayout.LayoutParams(barWidth,barHeight);
        params7.gravity = Gravity.TOP | Gravity.START;
        // Subtracting a full screen width puts the bar past the left edge, for example (1080 -
        // 864) / 2 - 1080 = -972, so it is out of view when first added.
        params7.leftMargin = (screenWidth - barWidth)/2 - screenWidth; 
        params7.topMargin = screenHeight - (tableDownMargin + barHeight)/2;
        totalLayout.addView(progressLayout,params7);
      }
       
      /**
       * Builds the back control, the logo and the results table inside backgroundLayer, adds them
       * to the root over a white background, then creates the button row and the progress bar;
       * nextStep later reads its row and score views.
       */
      private void drawTable(){
        Log.e("debug", "drawTable");
         //tableLayout body
        tableLayout = new RelativeLayout(this);
     
        backgroundLayer = new Layer(this, screenWidth, screenHeight);
        
        //back arrow and back button
        ImageView _backArrow = new ImageView(this);
        _backArrow.setScaleType(ScaleType.FIT_CENTER);
        _backArrow.setImageBitmap(Util.readBitMap(this, R.drawable.arrow));
        
        TextView _backBtn = new TextView(this);
        _backBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        _backBtn.setGravity(Gravity.CENTER_VERTICAL);
        _backBtn.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);  
        _backBtn.setOnClickListener(backOnClickListener);
        _backArrow.setOnClickListener(backOnClickListener);
        //add _arrow and back button
        backgroundLayer.addLayer(_backArrow, 50, 50, 50, 45);
        backgroundLayer.addLayer(_backBtn, 100, 45, WRAP_CONTENT, 50);
        
        ImageView logoImt = new ImageView(this);
        logoImt.setScaleType(ScaleType.FIT_CENTER);
        logoImt.setImageBitmap(Util.readBitMap(this, R.drawable.test_imt_logo));
        logoImt.setAlpha((float) 0.4);
        backgroundLayer.addLayer(logoImt, 930, 50, 100, 100);
        // Draw Table Header
        headerText = new TextView(this); 
        headerText.setText(Util.getStringIdentifier(this,__ITEM_PREFIX+"_TABLEHEAD"));
        headerText.setPadding(20, 25, 20, 25);
        // Row ids are derived from this id by adding 1 per row (100001, 100002), and the BELOW and
        // ALIGN_TOP rules below depend on them.
        headerText.setId(1000*100);
        headerText.setTextSize(0, Util.getFontSize(metrics,11));
        headerText.setTextColor( 0xff446d8c);
        
          RelativeLayout.LayoutParams headParams = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.MATCH_PARENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
          tableLayout.addView(headerText, headParams);
          int tableupoffset = 0;
          // Read right after addView and before any layout of the new view, so it holds whatever
          // measured height the view has at that moment; it seeds tableMargin.
          tableupoffset = headerText.getMeasuredHeight();
          // Deferred until the header has been laid out, so its real measured height sizes a
          // transparent spacer aligned to the header's top; the header is then raised above the
          // spacer.
          headerText.post(new Runnable() {
             public void run() {
              int headMargin = headerText.getMeasuredHeight() ;
              
              ImageView marginImageView = new ImageView(TestView_DeadPixal.this);
              marginImageView.setScaleType(ScaleType.FIT_XY);
              marginImageView.setBackgroundColor(Color.TRANSPARENT);
              RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, headMargin);
              params.addRule(RelativeLayout.ALIGN_TOP, headerText.getId());
              tableLayout.addView(marginImageView, params);
              headerText.bringToFront();
            }
          });
     
        //table Items
        itemText = new TextView[__ITEM_NUM];
        scoreImg = new ImageView[__ITEM_NUM];
        itemBlkImgView = new ImageView[__ITEM_NUM];
        // Scale factors from a 1080x1980 design grid to the real root size, used for the score
        // icon's size and offset.
        float itemBoxX = (float)screenWidth/1080.0f;
        float itemBoxY = (float)screenHeight/1980.0f;
        int tableMargin = tableupoffset;
        int topObjId = headerText.getId();
        // Each row is placed BELOW the previous one (the header for row 0) and gets its own border
        // and score icon; row 0 also gets the highlight and the spinner.
        for(int i=0; i<__ITEM_NUM; i++){  
          itemText[i] = new TextView(this); 
          itemText[i].setText(Util.getStringIdentifier(this,__ITEM_PREFIX+"_ITEM0"+Integer.toString(i+1)));
          itemText[i].setPadding(50, 25, 80, 25);
          itemText[i].setTextSize(0, Util.getFontSize(metrics,11));
          itemText[i].setTextColor( 0xff446d8c);         
          itemText[i].setId(topObjId + 1);
          RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);  
          itemParams.addRule(RelativeLayout.BELOW,topObjId); 
          // Only the first row gets an extra top gap, taken from the layer's calH.
          if (i==0) itemParams.topMargin = backgroundLayer.calH(100);
          
          tableLayout.addView(itemText[i], itemParams);
          // Measured with unspecified constraints so its height can be added to tableMargin before
          // layout.
          itemText[i].measure(0, 0);

        //draw high light
        {
          if(i==0) {
            itemHLImgView = new ImageView(this);
            itemHLImgView.setScaleType(ScaleType.FIT_XY);
            itemHLImgView.setBackgroundColor(Color.TRANSPARENT);
            RelativeLayout.LayoutParams blkParamsTemp = new RelativeLayout.LayoutParams(
                MATCH_PARENT, Util.getHeight(this,itemText[i], tableWidth));
            
     
            blkParamsTemp.addRule(RelativeLayout.ALIGN_TOP,itemText[i].getId());
            tableLayout.addView(itemHLImgView, blkParamsTemp);
            itemHLImgView.setVisibility(View.GONE);
            }
          }
            
        //draw bottom-line-border     
        itemBlkImgView[i] = new ImageView(this);
        itemBlkImgView[i].setScaleType(ScaleType.FIT_XY);
        itemBlkImgView[i].setBackgroundResource(R.drawable.border_bottom);
        RelativeLayout.LayoutParams blkParams = new RelativeLayout.LayoutParams(
          MATCH_PARENT, Util.getHeight(this,itemText[i], tableWidth));
          // The border shares the row text's top and height and is added after it, so the text is
          // brought to the front again to stay visible.
          blkParams.addRule(RelativeLayout.ALIGN_TOP,itemText[i].getId());
        tableLayout.addView(itemBlkImgView[i], blkParams);
        itemText[i].bringToFront();
        topObjId = itemText[i].getId();
        // Running total of row heights, used afterwards to size the filler.
        tableMargin += itemText[i].getMeasuredHeight();
        //draw scoreImg
          scoreImg[i] = new ImageView(this);
          scoreImg[i].setScaleType(ScaleType.CENTER_INSIDE);
          scoreImg[i].setBackgroundColor(Color.TRANSPARENT);
          scoreImg[i].setImageResource(R.drawable.checkup_passed_item);
          
          int _topMargin = 0;
          int _leftMargin = 0;
          if(i==0) _topMargin = Util.getHeight(this, itemText[i], tableWidth)/2;
      
          RelativeLayout.LayoutParams _itemParams = new RelativeLayout.LayoutParams(
                (int)(itemBoxX * 58.0f), (int)(itemBoxX * 58.0f ));          
          _itemParams.addRule(RelativeLayout.ALIGN_TOP,itemText[i].getId());
         // The icon sits three 8%-of-width units in from the right edge, for example 1080 - 86 * 3
         // = 822 px, and is centred vertically on the row by subtracting half of its 58-unit
         // height.
         _leftMargin = (screenWidth - (int)(0.08f * screenWidth) *3);
          _itemParams.leftMargin = _leftMargin;
          _topMargin = (Util.getHeight(this, itemText[i], tableWidth)/2) - (int)(itemBoxY * 29.0f);
          _itemParams.topMargin = _topMargin;
          scoreImg[i].setVisibility(View.GONE);
          tableLayout.addView(scoreImg[i], _itemParams);
          if(i==0) {
            // The spinner reuses row 0's icon layout params, so it takes the same spot as that
            // icon.
            spinner = new ProgressBar(this);
            spinner.setBackgroundColor(Color.TRANSPARENT);
            spinner.setVisibility(View.GONE);
            tableLayout.addView(spinner, _itemParams);
          }
          
      }
        //fill the remaining table height with an empty view
        int totalMargin = tableHeight - tableMargin ;
        // Only a positive remainder gets a transparent filler below the last row; if the rows
        // already exceed tableHeight, nothing is added.
        if(totalMargin >0){
          dummyImgView = new ImageView(this);
          dummyImgView.setScaleType(ScaleType.FIT_XY);
          dummyImgView.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams dummyParams = new RelativeLayout.LayoutParams(
            MATCH_PARENT, totalMargin);
          dummyParams.addRule(RelativeLayout.BELOW,topObjId);       
          tableLayout.addView(dummyImgView, dummyParams);
        }
        
        //add the tableLayout to body       
      
        backgroundLayer.addLayerByRawPixel(tableLayout, (int)(screenWidth*TABLE_PADDING_RATE), tableUpMargin, tableWidth, tableHeight);
        
        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        params1.gravity = Gravity.TOP | Gravity.START;
        totalLayout.addView(backgroundLayer,params1);
        totalLayout.setBackgroundColor(Color.WHITE);
        // The button row and progress bar are created here, after the table and its white
        // background have been added, so they draw above them.
        drawNextBtn();
        drawProgressBar();
      }
      
      /**
       * Used by the back arrow and the back text in the table; it ends the activity without
       * setting a result.
       */
      private OnClickListener backOnClickListener = new OnClickListener() {
        public void onClick(View view) {
          TestView_DeadPixal.this.finish();
        }
      };
      
      /**
       * Does nothing when isSuccess is false or when no ring exists.
       */
      private void judgeResult(boolean isSuccess){//removes the most recently drawn ring
        if(isSuccess && deadPixalCircleAry.size()> 0)
          totalLayout.removeView(deadPixalCircleAry.remove(deadPixalCircleAry.size()-1));
      }
      /**
       * Creates the black and white full-screen layers, both hidden, with the countdown image on
       * the black one; because onGlobalLayout calls it after drawTable, the layers draw above the
       * table and buttons.
       */
      private void drawCheckBG(){
        blackBG = new Layer(this,screenWidth,screenHeight);
        whiteBG = new Layer(this,screenWidth,screenHeight);
        blackBG.setBackgroundColor(Color.BLACK);
        whiteBG.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams layoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT);
        totalLayout.addView(blackBG, layoutParam);
        // White is added after black, so it sits above it; nextStep calls bringToFront on
        // whichever layer it shows.
        totalLayout.addView(whiteBG, layoutParam);
      
        //add timeBtn
        timeBtn = new ImageView(TestView_DeadPixal.this);
        timeBtn.setImageBitmap(Util.readBitMap(TestView_DeadPixal.this, R.drawable.checkup_countdown_9));
        blackBG.addSquareLayer(timeBtn, 950, 1800, 120);
        blackBG.setVisibility(View.GONE);
        whiteBG.setVisibility(View.GONE);
        
      }
      
      /**
       * Draws a ring a quarter of the screen wide, centred on the given point, and records it;
       * once 10 rings exist, further touches draw nothing. The tag carries the dot index or the
       * blank-spot marker for circleClickListener.
       */
      private void drawCircle(int xPos, int yPos, String tag){
        int circleWidth = screenWidth/4;
        final int circleMaxNum = 10;
        if(deadPixalCircleAry.size()>= circleMaxNum) return;
        ImageView circle = new ImageView(this);
        circle.setImageBitmap(Util.readBitMap(this,R.drawable.checkup_touch_circle_ring));
        FrameLayout.LayoutParams circleParam = new FrameLayout.LayoutParams(circleWidth, circleWidth);
        // For example, a width of 1080 gives a 270 px ring, and centring it on (500, 800) gives a
        // top-left margin of (365, 665).
        circleParam.leftMargin = xPos - circleWidth/2;
        circleParam.topMargin  = yPos - circleWidth/2;
        totalLayout.addView(circle, circleParam);
        deadPixalCircleAry.add(circle);
        circle.setTag(tag);
        circle.setOnClickListener( circleClickListener);
            
      }
      
      /**
       * Plants __FAKE_NUM dots at random spots, each at least pixalSize away from those already
       * planted, in the colour opposite to the current phase's background.
       */
      private void drawFakePixal(){      
        int pixalSize =  screenWidth/5;
        fakePixal = new ImageView[__FAKE_NUM];
        fakePixalPos = new int[2][__FAKE_NUM];
        isFakeTouched = new boolean[__FAKE_NUM];       
        Random ran = new Random();
        for(int i=0; i<__FAKE_NUM; ){//generate random positions until every fake pixel is placed
            // The range keeps dots away from the edges: with a width of 1080 and a pixalSize of
            // 216, ranX runs from 108 to 755.
            int ranX = ran.nextInt(screenWidth - 2*pixalSize) + pixalSize/2;
            int ranY = ran.nextInt(screenHeight - 2*pixalSize) + pixalSize/2;
        
            
            boolean flag = true;
          for(int j=0; j<i; j++){//reject positions too close to an already placed fake pixel
            int distance = Math.abs(ranX - fakePixalPos[0][j]) * Math.abs(ranX - fakePixalPos[0][j])
                       + Math.abs(ranY - fakePixalPos[1][j]) * Math.abs(ranY - fakePixalPos[1][j]);
            // A candidate closer than pixalSize to any planted dot is discarded, and the loop
            // retries without advancing i.
            if(Math.pow(distance,0.5) < pixalSize-0) flag =  false;
          }
      
          if(flag){
            {
              isFakeTouched[i] = false;
              fakePixalPos[0][i] = ranX ;
              fakePixalPos[1][i] = ranY ;
              fakePixal[i] = new ImageView(this);
              // Step 0 shows the black layer, so its dots are white; in the other phase they are
              // black on the white layer.
              if(step==0)fakePixal[i].setBackgroundColor(Color.WHITE);
              else fakePixal[i].setBackgroundColor(Color.BLACK);
              // The dot's side in px is widthPixels * 2 / density / 240; for example, 1080 px at
              // density 3 gives 3 px.
              FrameLayout.LayoutParams fakePixalParam =
                                         new FrameLayout.LayoutParams((int)((metrics.widthPixels *2.0f)/ metrics.density/240.0f),
                                                                      (int)((metrics.widthPixels *2.0f)/ metrics.density/ 240.0f));
              // The stored position is the dot's top-left corner, and touchFakePixal uses the same
              // point as the hit-test centre.
              fakePixalParam.leftMargin = ranX;
              fakePixalParam.topMargin  = ranY;
              totalLayout.addView(fakePixal[i], fakePixalParam);
              i++;
            }
          
          }
        }
        
      }
      
      /**
       * Returns the first not-yet-touched dot, in index order, lying within screenWidth/8 of the
       * touch and marks it touched; a width of 1080 gives a 135 px radius. It returns -1 when none
       * matches, including when the only nearby dot was already touched.
       */
      private int touchFakePixal(int X,int Y){//return the index of fakePixal
        for(int i =0; i< __FAKE_NUM;i++){
          if(!isFakeTouched[i]){//avoid repeat touch
            int distance = (fakePixalPos[0][i] - X) * (fakePixalPos[0][i] - X)
                       + (fakePixalPos[1][i]  - Y) * (fakePixalPos[1][i] - Y);
            if(Math.pow(distance,0.5) < screenWidth/8) {
              isFakeTouched[i] = true;
              return i;
            }
          }
        }
        return -1;// mean not touch any fakepixel
      }
      /**
       * Removes the dot views from the root; their positions and touched flags stay until
       * drawFakePixal reallocates them.
       */
      private void removeFakePixal(){
        if(fakePixal != null){
          for(int i = 0; i< __FAKE_NUM;++i){
            if(fakePixal[i] != null){
              totalLayout.removeView(fakePixal[i]);
              fakePixal[i] = null;
            }
          }
        }
        fakePixal = null;
      }
      
      /**
       * Handles both the play and finish buttons by step: at -1 it starts the black phase and the
       * timer thread, at 2 it returns the result, and during phases 0 and 1 it does nothing.
       */
      private View.OnClickListener nextPressed = new View.OnClickListener() {
        public void onClick(View view) {
           // Clamps larger values to 2 so the final branch is taken.
           if(step> __ITEM_NUM) step = __ITEM_NUM;
            switch (step) {//step 2 is the final step
              
              case 0:
                
                break;
                
              case 1:
                
                break;
                
              
              case 2:{
                  Intent intent = new Intent();
                  intent.putExtra("ITEM_ID", 2);
                  int test_result = 0;
                  // SCORE is 100 only when both phases passed, else 0; the ITEM_ID sent is 2, the
                  // same value as __ITEM_ID.
                  if(isPass_0 &&  isPass_1)
                    test_result = 100;
                  intent.putExtra("SCORE", test_result);
                  setResult(RESULT_OK, intent);
                  TestView_DeadPixal.this.finish();
                }break;
                
                
              // The play button is hidden before the phase starts so it cannot be pressed again,
              // and the thread is created only if none exists yet.
              case -1://ready to start
                nextBtn.setVisibility(View.GONE);
                if(step == -1){
                  nextBtn.setVisibility(View.GONE);
                  step =0;
                  nextStep();
                    
                if(timeThread == null){
                  timeThread = new Thread(myRunnable);
                  timeThread.start();
                  }
                }
                break;
 
            }

        }
      };

      private void progressAnimation(float fromXType, float toXType){
  
           ScaleAnimation scaleAnim = new ScaleAnimation(progressBarWidth * fromXType,
                                                         progressBarWidth * toXType, 
                                                         1.f,
                                                         1.f,
                                                         Animation.RELATIVE_TO_SELF,
                                                         0.f,
                                                         Animation.RELATIVE_TO_SELF,
                                                         0.f);    
                                         
            scaleAnim.setDuration(300);            
            scaleAnim.setRepeatCount(0);
            scaleAnim.setFillAfter(true);
            scaleAnim.setAnimationListener(new Animation.AnimationListener() {
              @Override
              public void onAnimationStart(Animation animation) {
              }
              
              @Override
              public void onAnimationRepeat(Animation animation) { }
              
              @Override
              public void onAnimationEnd(Animation animation) {
                nextStep();
                if(step>=2){//finished
                  progressText.setVisibility(View.GONE);
                  show_hide_nextbtnAnimation();
                }
              }
            });
        
          progressBarImg.startAnimation(scaleAnim);
       
    }      
    
    private void show_hide_nextbtnAnimation(){   
    TranslateAnimation translateAnim = new TranslateAnimation(0.f,0.f,0.f, 0.f);   
          translateAnim.setDuration(500);            
          translateAnim.setRepeatCount(0);
          translateAnim.setFillAfter(false);
          translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
              nextBtn.setVisibility(View.INVISIBLE);
              nextBtn.setClickable(false); 
            }
            
            @Override
            public void onAnimationRepeat(Animation animation) { }
            
            @Override
            public void onAnimationEnd(Animation animation) {
              
              nextBtn.setClickable(true);
              if(step==-1){
                nextBtn.setVisibility(View.GONE);
                step =0;
                nextStep();
                //show animation
                FrameLayout.LayoutParams tempLayoutParams = (FrameLayout.LayoutParams)progressLayout.getLayoutParams();
                tempLayoutParams.leftMargin += screenWidth;
                progressLayout.setLayoutParams(tempLayoutParams);
                
                FrameLayout.LayoutParams tempLayoutParams2 = (FrameLayout.LayoutParams)nextBtn.getLayoutParams();
                tempLayoutParams2.leftMargin -= screenWidth;
                nextBtn.setLayoutParams(tempLayoutParams2);
                            
                if(timeThread == null){
                  timeThread = new Thread(myRunnable);
                  timeThread.start();
                  }

              }else if(step>=2){
                progressLayout.setVisibility(View.GONE);
                FrameLayout.LayoutParams tempLayoutParams = (FrameLayout.LayoutParams)progressLayout.getLayoutParams();
                tempLayoutParams.leftMargin -= screenWidth;
                progressLayout.setLayoutParams(tempLayoutParams);
                
                FrameLayout.LayoutParams tempLayoutParams2 = (FrameLayout.LayoutParams)nextBtn.getLayoutParams();
                tempLayoutParams2.leftMargin += screenWidth;
                nextBtn.setLayoutParams(tempLayoutParams2);
                

              }
            }
          });
          nextBtn.startAnimation(translateAnim);
          progressLayout.startAnimation(translateAnim);

    }

   /**
    * Sets up the screen for the current step; the play press calls it for step 0, and the handler
    * calls it for steps 1 and 2 after scoring the previous phase.
    */
   private void nextStep(){  
    switch (step) {
      case 0:
         // The black layer is raised above the table and buttons and starts taking touches; the
         // dots are added to the root after it, so they sit on top.
         blackBG.bringToFront();
         blackBG.setOnTouchListener(touchListener);
         blackBG.setVisibility(View.VISIBLE);
         toastString(getString(R.string.LOCALIZE_DEADPIXELTEST_HINT));
        drawFakePixal();
        break;
        
      case 1:{            
        removeFakePixal();
        // The black layer is removed from the root, not just hidden, before the white layer is
        // raised.
        totalLayout.removeView(blackBG);
        whiteBG.bringToFront();
         whiteBG.setOnTouchListener(touchListener);
        whiteBG.setVisibility(View.VISIBLE);
        // A new countdown view is placed on the white layer and replaces the field, so the handler
        // updates the one that is visible.
        timeBtn = new ImageView(TestView_DeadPixal.this);
        timeBtn.setImageBitmap(Util.readBitMap(TestView_DeadPixal.this, R.drawable.checkup_countdown_9));
        whiteBG.addSquareLayer(timeBtn, 950, 1800, 120);
        
        toastString(getString(R.string.LOCALIZE_DEADPIXELTEST_HINT));
        drawFakePixal();
        // Row 0's icon reflects the black-phase result, which the handler decided before it
        // advanced step.
        if(!isPass_0)scoreImg[0].setImageResource(R.drawable.checkup_failed_item);
        else scoreImg[0].setImageResource(R.drawable.checkup_passed_item);
        scoreImg[0].setVisibility(View.VISIBLE);
        break;
      }
      
      case 2:
        removeFakePixal();
        totalLayout.removeView(whiteBG);
        if(!isPass_1)scoreImg[1].setImageResource(R.drawable.checkup_failed_item);
        else scoreImg[1].setImageResource(R.drawable.checkup_passed_item);
        scoreImg[1].setVisibility(View.VISIBLE);
        // Finish replaces the play button; its click goes through nextPressed at step 2.
        finishBtn.setVisibility(View.VISIBLE);
        nextBtn.setVisibility(View.GONE);
        // In one-click mode, the finish button is pressed automatically one second later.
        if(isOneClickTest){
          finishBtn.postDelayed(new Runnable() {
            
            @Override
            public void run() {
              finishBtn.performClick();
            }
          }, 1000); 
        }
          break;
    }
   }
   
   
   /**
    * Shows a long toast through runOnUiThread, so it can be called from any thread.
    */
   private void toastString( final String string){
         runOnUiThread(new Runnable() {  
            public void run() {      
               CustomToast.makeText(TestView_DeadPixal.this, string, Toast.LENGTH_LONG).show();  
            }  
          });
    }
    
   /**
    * Set on whichever colour layer is showing; it returns true for every event, so the layer
    * consumes all touches.
    */
   OnTouchListener touchListener = new OnTouchListener() {
       @Override
    public boolean onTouch(View view, MotionEvent event) {

       int touchedPixal = -1;
       // Only a first finger going down (ACTION_DOWN) or a second finger going down (pointer index
       // 1 in the upper byte plus ACTION_POINTER_DOWN) is handled; moves, ups and any further
       // fingers are ignored.
       if ((event.getAction() != MotionEvent.ACTION_DOWN) && 
         (event.getAction() != (0x0100 + MotionEvent.ACTION_POINTER_DOWN)) // MotionEvent.ACTION_POINTER_2_DOWN 
         ){
         return true;
       }

       Log.e("debug", "arg1.getPointerCount():" + event.getPointerCount());
       Log.e("debug", "arg1.getAction():" + event.getAction());

       // Setting the count to 0 makes the next handler tick score the phase; the ring that the
       // first finger drew on its own ACTION_DOWN is removed, while any dot flag that touch set
       // stays.
       if(event.getPointerCount() == 2){//two-finger touch ends the current step
         stepRemainTime = 0;
         judgeResult(true);
         return true;
      }
       

       // For a single-finger ACTION_DOWN this runs once; a hit draws the ring on the dot's stored
       // position, and a miss draws it on the touch point.
       for(int i = 0; i < event.getPointerCount(); i++){
         final int X = (int)event.getX(i);
         final int Y = (int)event.getY(i);
         Log.e("debug", "stepRemainTime:" + stepRemainTime);

         touchedPixal = touchFakePixal(X, Y);

         if(touchedPixal != -1)
             drawCircle(fakePixalPos[0][touchedPixal], fakePixalPos[1][touchedPixal] , ""+touchedPixal);
         else
             drawCircle(X, Y ,  __NOT_FAKE_POINT);
       }

       
             return true;  
          }
        };
        
        /**
         * Tapping a ring removes it; if the ring was tagged with a dot index, that dot's flag is
         * cleared, so the dot must be touched again for the phase to pass.
         */
        OnClickListener circleClickListener = new OnClickListener(){

          @Override
          public void onClick(View view) {
            totalLayout.removeView(view);
            deadPixalCircleAry.remove(view);
            if(view.getTag().toString().compareTo(__NOT_FAKE_POINT) == 0)  return;//not a fake point
            isFakeTouched[Integer.parseInt(view.getTag().toString())] = false;
          }
          
      };
      
      private void move_Highlight_itemAnimation(final int index){
        float textItemHeight = itemText[index-1].getMeasuredHeight();
        if(index >= 2){
          itemHLImgView.setVisibility(View.GONE);
          spinner.setVisibility(View.GONE);
          return;
          }
        TranslateAnimation translateAnim = new TranslateAnimation(0.f,0.f,0.f, textItemHeight);   
        translateAnim.setDuration(500);            
        translateAnim.setRepeatCount(0);
        translateAnim.setFillAfter(false);
        translateAnim.setAnimationListener(new Animation.AnimationListener() {
         @Override
        public void onAnimationStart(Animation animation) {
          progressLayout.setVisibility(View.GONE);
          nextBtn.setVisibility(View.GONE);
        }
           @Override
        public void onAnimationRepeat(Animation animation) { }
         @Override
        public void onAnimationEnd(Animation animation) {
             RelativeLayout.LayoutParams params;
             params = (RelativeLayout.LayoutParams)itemHLImgView.getLayoutParams();
             params.addRule(RelativeLayout.ALIGN_TOP, itemText[index].getId());
             itemHLImgView.setLayoutParams(params);
             RelativeLayout.LayoutParams spinnerParams = (RelativeLayout.LayoutParams)scoreImg[index].getLayoutParams();
             spinner.setLayoutParams(spinnerParams);
             spinner.setVisibility(View.VISIBLE);
          }
    });
              itemHLImgView.startAnimation(translateAnim);
              spinner.setVisibility(View.GONE);
           
      }
      
      /**
       * Returns RESULT_OK with only ITEM_ID and no SCORE, then finishes.
       */
      @Override
      public void onBackPressed(){
        
      Intent intent_onBack = new Intent();
      intent_onBack.putExtra("ITEM_ID", __ITEM_ID );      
      setResult(RESULT_OK, intent_onBack);
      TestView_DeadPixal.this.finish(); 
      } 
      
      /** Called when the activity is first created. */
      @Override
      protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window is set to full-screen portrait, the dot count is loaded and the layout
        // inflated; all dynamic views are built later, on the first global layout, because their
        // sizes come from measured dimensions.
        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);      
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,  
                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.testview_table);
        // Must run before the first phase, since drawFakePixal reads __FAKE_NUM.
        getExamConfig();
        findView();
        // Runs once, because the listener removes itself on its first call; it then measures and
        // builds the table, the progress bar and the colour layers in that order, and the colour
        // layers must come after drawTable so they cover it.
        totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      
          @Override
          public void onGlobalLayout() {
            totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            getResolution();
            drawTable();
            drawProgressBar();
            drawCheckBG();
            // In one-click mode, the play button is pressed one second after the UI is built.
            if(isOneClickTest){
              nextBtn.postDelayed(new Runnable() {
                
                @Override
                public void run() {
                  nextBtn.performClick();
                }
              }, 1000); 
            }
          }
        });
            
      }
      @Override
      protected void onDestroy() {
        super.onDestroy();
      }

}
