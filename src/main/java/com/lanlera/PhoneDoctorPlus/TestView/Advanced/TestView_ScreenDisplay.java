/*
 * Runs a full-screen, portrait check of the display: once the container is laid out it builds a
 * grid of tappable cells, a hidden result table and a full-screen colour layer, then shows five
 * colours in turn. The user taps cells to mark spots that look wrong; each colour change records
 * whether any cell was marked, failing that colour's row, and clears the grid. A background thread
 * posts one tick per second to a UI-thread handler that counts down and advances the colour when
 * time runs out, while touches restart the countdown. After the fifth colour the table shows
 * per-colour results and a percentage, and the buttons return the item id and a score to the
 * caller.
 */
package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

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
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.base.view.CustomToast;
import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class TestView_ScreenDisplay extends Activity {
    //--------------#define START--------------
    private static final String __ITEM_PREFIX = "LOCALIZE_SCREENDISPLAY";
    /**
     * Number of colours shown and of result rows; index k means the same colour in colors,
     * isPassArray, itemText and scoreImg.
     */
    private static final int __ITEM_NUM = 5;
    /**
     * Sent back as ITEM_ID in each result intent and used to fetch this item's exam config.
     */
    private static final int __ITEM_ID = 89;
    /**
     * Seconds a colour stays up without touches; the handler decrements the remaining time once
     * per tick.
     */
    private static final float __STEP_TIME = 10;

    /**
     * Columns in the cell grid, read from the exam config by getExamConfig. Being static, it keeps
     * the value from an earlier instance when the config read throws; a value of 0 sends drawBlock
     * into its catch through division by zero.
     */
    private static int __BLOCK_PER_ROW;
    //--------------#define END--------------


    private FrameLayout totalLayout;

    /**
     * Measured size of totalLayout, not of the display; every position and size below is derived
     * from these.
     */
    private int screenWidth, screenHeight;

    private int tableSideMargin;

    private Layer blackBG;
    private TextView progressText;
    private FrameLayout progressLayout;
    private ImageView progressBarBorderImg, progressBarImg;
    private int progressBarWidth;

    private ProgressBar spinner;
    private ImageView timeBtn;
    private Button finishBtn;

    private ImageView itemHLImgView;
    private ImageView[] itemBlkImgView;

    private ImageView backgroundImage;
    private ImageButton backBtn;
    private ImageView touchDetecImg;

    private int tableWidth, tableHeight;
    RelativeLayout tableLayout;
    TextView tableHeadText;
    protected String tableHead;
    private TextView itemText[];
    private ImageView scoreImg[];

    private ImageView dummyImgView;
    private Layer backgroundLayer;

    private boolean isPassArray[];

    private int blockWidth, blockHeight;
    private ImageView blockImg[];
    private boolean isTouched[];
    private int blockCnt, sideMargin, upMargin;
    private DisplayMetrics metrics = new DisplayMetrics();
    /**
     * Starts at -1 so the first nextStep call shows colour 0; it is also the loop condition of the
     * tick thread.
     */
    private int step = -1;

    private boolean isPass_0 = true, isPass_1 = true;

    private float stepRemainTime = __STEP_TIME;

    /**
     * Indexed by step, so steps 0 to 4 show black, white, gray, red and green.
     */
    private int[] colors = {Color.BLACK, Color.WHITE, Color.GRAY, Color.RED, Color.GREEN};

    /**
     * Distinct cell indexes marked under any colour, gathered at each colour change; its size
     * drives both the shown percentage and the returned score.
     */
    private Set<Integer> touchedSet;
    private int tableUpMargin;
    private int tableDownMargin;

    private boolean isOneClickTest = false;

    /**
     * Kept so showToast and the last step can cancel the previous hint before another appears.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);

        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        setRequestedOrientation(orientation);

        setContentView(R.layout.testview_table);
        findView();

        // All sizes depend on the measured container, which is still zero during onCreate, so
        // building waits for the first layout pass; getExamConfig below still runs first because
        // that pass happens after onCreate returns.
        totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first because the views added below trigger further layout passes, which
                // would otherwise rebuild everything again.
                totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                getResolution();
                Log.e("debug", "totalLayout.getMeasuredWidth():" + totalLayout.getMeasuredWidth());
                Log.e("debug", "totalLayout.getMeasuredHeight():" + totalLayout.getMeasuredHeight());

                getResolution();

                // Order matters: isTouched and the cells must exist before nextStep walks them,
                // drawTable creates the finish button and score images showResult needs, and
                // drawCheckBG creates blackBG before nextStep shows it.
                drawBlock();
                drawTable();
                drawProgressBar();
                drawCheckBG();
                nextStep();
                // Keeps a single tick thread per activity.
                if (timeThread == null) {
                    timeThread = new Thread(myRunnable);
                    timeThread.start();
                }

                CustomToast.makeText(TestView_ScreenDisplay.this, R.string.LOCALIZE_SCREENDISPLAY_HINT, Toast.LENGTH_LONG).show();
            }
        });

        // 取得Config
        getExamConfig();
    }


    private Thread timeThread = null;
    private volatile boolean isDestroyed = false;
    /**
     * Created while the activity is constructed on the main thread, so ticks sent from the
     * background thread run where views may be changed. From 10 it takes ten ticks to reach 0 and
     * an eleventh to switch colour, so an untouched colour lasts about eleven seconds.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (stepRemainTime <= 0)
                nextStep();
            else {
                stepRemainTime--;
            }
            if (stepRemainTime >= 0) {
                // The countdown image is looked up by a drawable name built from the remaining
                // seconds; right after a step change that value is back at __STEP_TIME.
                int id = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_" + Integer.toString((int) stepRemainTime), null, null);
                timeBtn.setImageBitmap(Util.readBitMap(TestView_ScreenDisplay.this, id));
            }
            super.handleMessage(msg);
        }
    };

    private Runnable myRunnable = new Runnable() {
        public void run() {
            // Posts one tick per second until step reaches 5 or the activity is destroyed. The
            // interrupt only cuts the current sleep short; the loop ends on its condition.
            while (step < 5 && !isDestroyed) {
                // The handler does all the view work; this thread only paces it.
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
     * For a 1080x1920 container: tableUpMargin 320, tableDownMargin 384, tableWidth 1080 - 2 *
     * 86.4 = 907 and tableHeight 1920 - 320 - 320 = 1280, leaving 320 px below the table.
     */
    private void getResolution() {
        // the font sizes of the table are scaled from the display metrics
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = totalLayout.getMeasuredWidth();
        screenHeight = totalLayout.getMeasuredHeight();
        tableUpMargin = screenHeight / 6;
        tableDownMargin = screenHeight * 2 / 10;
        tableWidth = (int) (screenWidth - screenWidth * TABLE_PADDING_RATE * 2);
        tableHeight = screenHeight - tableUpMargin - screenHeight * 2 / 12;
    }

    /**
     * Only the back button comes from the layout with a listener; everything else is built in code
     * after layout.
     */
    private void findView() {
        totalLayout = (FrameLayout) findViewById(R.id.totalLayout);
        backgroundImage = (ImageView) findViewById(R.id.background);
        backBtn = (ImageButton) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(backPressed);
    }

    /**
     * The colour layer covers the whole container and stays hidden until step 0; nextStep then
     * changes its background per colour, and timeBtn on it carries the countdown image the handler
     * swaps each tick.
     */
    private void drawCheckBG() {
        blackBG = new Layer(this, screenWidth, screenHeight);
        blackBG.setBackgroundColor(colors[0]);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        totalLayout.addView(blackBG, layoutParams);

        timeBtn = new ImageView(this);
        timeBtn.setImageBitmap(Util.readBitMap(this, R.drawable.checkup_countdown_9));
        blackBG.addSquareLayer(timeBtn, 950, 1800, 8 + 112);

        blackBG.setVisibility(View.GONE);
        timeBtn.setVisibility(View.VISIBLE);
    }

    /**
     * The first params object is replaced at once, but btnSize still sets the vertical position:
     * for 1080x1920, btnSize 240 and tableDownMargin 384 give topMargin 1920 - 312 = 1608 for a
     * 432x115 button with leftMargin 324.
     */
    private void drawNextBtn() {
        Log.e("debug", "drawNextBtn");
        //按鈕
        int btnSize = screenWidth * 2 / 9;
        FrameLayout.LayoutParams layoutParams_btn = new FrameLayout.LayoutParams(btnSize, btnSize);
        layoutParams_btn = new FrameLayout.LayoutParams((int) (screenWidth * 0.4f)
                , (int) (screenHeight * 0.06f));
        layoutParams_btn.gravity = Gravity.START | Gravity.TOP;
        layoutParams_btn.leftMargin = (screenWidth - (int) (screenWidth * 0.4f)) / 2;
        layoutParams_btn.topMargin = screenHeight - (tableDownMargin + btnSize) / 2;

        finishBtn = new Button(this);
        finishBtn.setBackgroundResource(R.drawable.button);
        finishBtn.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FINISH);
        finishBtn.setTextColor(getResources().getColorStateList(R.color.button_text_color));
        finishBtn.setTransformationMethod(null);
        finishBtn.setVisibility(View.GONE);
        finishBtn.setOnClickListener(nextPressed);
        totalLayout.addView(finishBtn, layoutParams_btn);
    }

    /**
     * For width 1080: w 864, h 108, margin 17, so the inner bar has 830 px to span and starts 1 px
     * wide. It is called from onGlobalLayout and again from drawTable, so progressLayout ends up
     * pointing at the second one added.
     */
    private void drawProgressBar() {
        int w = screenWidth * 8 / 10, h = w / 8;
        int margin = w / 50;

        progressLayout = new FrameLayout(this);

        progressBarBorderImg = new ImageView(this);
        progressBarImg = new ImageView(this);
        progressText = new TextView(this);

        progressBarWidth = w - margin * 2;

        progressBarBorderImg.setScaleType(ImageView.ScaleType.FIT_XY);
        progressBarBorderImg.setBackgroundColor(Color.TRANSPARENT);
        progressBarBorderImg.setImageResource(R.drawable.checkup_progress_indicator);

        progressBarImg.setScaleType(ImageView.ScaleType.FIT_XY);
        progressBarImg.setBackgroundColor(Color.TRANSPARENT);
        progressBarImg.setImageResource(R.drawable.checkup_progress_indicator_center);
        progressText.setText("0%");
        progressText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, 14));
        progressText.setTextColor(Color.rgb(68, 109, 140));
        progressText.setGravity(Gravity.CENTER);

        FrameLayout.LayoutParams layoutParams_border = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        progressLayout.addView(progressBarBorderImg, layoutParams_border);
        FrameLayout.LayoutParams layoutParams_inPage = new FrameLayout.LayoutParams(1, LayoutParams.MATCH_PARENT);
        layoutParams_inPage.leftMargin = margin;
        progressLayout.addView(progressBarImg, layoutParams_inPage);
        FrameLayout.LayoutParams layoutParams_text = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams_text.gravity = Gravity.CENTER;
        progressLayout.addView(progressText, layoutParams_text);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(w, h);
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // Subtracting screenWidth shifts the bar a full width left of centre: (1080 - 864) / 2 -
        // 1080 = -972, outside the visible area.
        layoutParams.leftMargin = (screenWidth - w) / 2 - screenWidth;
        layoutParams.topMargin = screenHeight - (tableDownMargin + h) / 2;

        totalLayout.addView(progressLayout, layoutParams);
    }

    /**
     * Rows are as many whole blockWidth squares as fit the height, and blockHeight then stretches
     * them to fill it. For 1080x1920 and 10 per row: blockWidth 108, rows 1920 / 108 = 17,
     * blockHeight 1920 / 17 = 112, sideMargin 0, upMargin (1920 % 112) / 2 = 8, blockCnt 170.
     */
    private void drawBlock() {
        try {
            blockWidth = screenWidth / __BLOCK_PER_ROW;
            blockHeight = (int) ((float) screenHeight / (screenHeight / blockWidth));

            sideMargin = (screenWidth % __BLOCK_PER_ROW) / 2;
            upMargin = (screenHeight % blockHeight) / 2;

            blockCnt = (screenHeight / blockWidth) * __BLOCK_PER_ROW;
        } catch (Exception e) {
            CustomToast.makeText(TestView_ScreenDisplay.this, getString(R.string.LOCALIZE_SENSOR_FAILED),
                    Toast.LENGTH_SHORT).show();
            onBackPressed();
        }

        blockImg = new ImageView[blockCnt];
        isTouched = new boolean[blockCnt];

        touchedSet = new HashSet<Integer>();

        // Cells are row-major: index i sits in column i % __BLOCK_PER_ROW and row i /
        // __BLOCK_PER_ROW, the mapping the touch handler inverts. They start hidden and unmarked.
        for (int i = 0; i < blockCnt; i++) {
            isTouched[i] = false;
            blockImg[i] = new ImageView(this);
            blockImg[i].setBackgroundResource(R.drawable.deadzone_box_half_alpha);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(blockWidth, blockHeight);
            layoutParams.leftMargin = sideMargin + (i % __BLOCK_PER_ROW) * blockWidth;
            layoutParams.topMargin = upMargin + (i / __BLOCK_PER_ROW) * blockHeight;
            totalLayout.addView(blockImg[i], layoutParams);

            blockImg[i].setVisibility(View.GONE);
        }

        // One full-size view takes the touches for the whole grid, so cells need no listeners; the
        // last step hides it to end input.
        touchDetecImg = new ImageView(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        totalLayout.addView(touchDetecImg, layoutParams);

        touchDetecImg.setOnTouchListener(screenTouchListener);
    }

    protected final int MATCH_PARENT = LayoutParams.MATCH_PARENT;
    protected final int WRAP_CONTENT = LayoutParams.WRAP_CONTENT;
    /**
     * Fraction of width left blank on each side of the table; as an instance field it is set at
     * construction, before getResolution reads it.
     */
    private final float TABLE_PADDING_RATE = 0.08f;

    /**
     * Builds the result table as a chain in a RelativeLayout: the head has id 100000 and row i
     * gets 100001 + i, each BELOW the previous id, with border, highlight and score views aligned
     * to that row's top. The table and finish button stay hidden until showResult.
     */
    private void drawTable() {
        Log.e("debug", "drawTable");

        tableLayout = new RelativeLayout(this);
        backgroundLayer = new Layer(this, screenWidth, screenHeight);

        ImageView backIcon = new ImageView(this);
        backIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backIcon.setImageBitmap(Util.readBitMap(this, R.drawable.arrow));

        TextView backText = new TextView(this);
        backText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        backText.setGravity(Gravity.CENTER_VERTICAL);
        backText.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
        backText.setOnClickListener(backOnClickListener);
        backIcon.setOnClickListener(backOnClickListener);

        backgroundLayer.addLayer(backIcon, 50, 50, 50, 45);
        backgroundLayer.addLayer(backText, 100, 45, WRAP_CONTENT, 50);

        int topPos = 0;

        tableHeadText = new TextView(this);

        tableHeadText.setText(Util.getStringIdentifier(this, __ITEM_PREFIX + "_TABLEHEAD"));
        tableHeadText.setPadding(20, 25, 20, 25);
        tableHeadText.setId(100000);
        tableHeadText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, 11));

        tableHeadText.setTextColor(Color.rgb(68, 109, 140));

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        tableLayout.addView(tableHeadText, layoutParams);

        topPos += tableHeadText.getMeasuredHeight();
        // Posted so it runs after the head has been laid out and getMeasuredHeight returns its
        // real height; the bar matches that height and the head is then raised above it.
        tableHeadText.post(new Runnable() {
            @Override
            public void run() {
                int hh = tableHeadText.getMeasuredHeight();
                ImageView headBarLine = new ImageView(TestView_ScreenDisplay.this);
                headBarLine.setScaleType(ImageView.ScaleType.FIT_XY);
                headBarLine.setBackgroundColor(Color.TRANSPARENT);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, hh);
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, tableHeadText.getId());
                tableLayout.addView(headBarLine, layoutParams);

                tableHeadText.bringToFront();
            }
        });

        itemText = new TextView[__ITEM_NUM];
        scoreImg = new ImageView[__ITEM_NUM];
        itemBlkImgView = new ImageView[__ITEM_NUM];
        isPassArray = new boolean[__ITEM_NUM];

        // Scale factors of the container against 1080 by 1980; for a 1080-wide container scaleX is
        // 1.
        float scaleX = screenWidth / 1080f;
        float scaleY = screenHeight / 1980f;

        int aboveTR = tableHeadText.getId();
        int resultImgRelativeMarginTop = 0;

        for (int i = 0; i < __ITEM_NUM; i++) {
            isPassArray[i] = true;
            itemText[i] = new TextView(this);

            // Labels come from string names ending _ITEM01 to _ITEM05, so row i reports colour i.
            itemText[i].setText(Util.getStringIdentifier(this, __ITEM_PREFIX + "_ITEM0" + Integer.toString(i + 1)));

            itemText[i].setPadding(50, 25, 80, 25);
            itemText[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, 11));
            itemText[i].setTextColor(Color.rgb(68, 109, 140));

            itemText[i].setId(aboveTR + 1);

            layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, aboveTR);
            if (i == 0)
                layoutParams.topMargin = backgroundLayer.calH(100);

            tableLayout.addView(itemText[i], layoutParams);

            // Measured with unspecified size so its height can be added to topPos before layout.
            itemText[i].measure(0, 0);

            if (i == 0) {
                itemHLImgView = new ImageView(this);

                itemHLImgView.setScaleType(ImageView.ScaleType.FIT_XY);
                itemHLImgView.setBackgroundColor(Color.TRANSPARENT);
                layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, Util.getHeight(this, itemText[i], tableWidth));
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, itemText[i].getId());
                tableLayout.addView(itemHLImgView, layoutParams);

                itemHLImgView.setVisibility(View.GONE);
            }

            itemBlkImgView[i] = new ImageView(this);

            itemBlkImgView[i].setScaleType(ImageView.ScaleType.FIT_XY);
            itemBlkImgView[i].setBackgroundResource(R.drawable.border_bottom);
            layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, Util.getHeight(this, itemText[i], tableWidth));
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, itemText[i].getId());
            tableLayout.addView(itemBlkImgView[i], layoutParams);

            // Raised above the border image, which was added after it.
            itemText[i].bringToFront();

            aboveTR = itemText[i].getId();
            topPos += itemText[i].getMeasuredHeight();

            scoreImg[i] = new ImageView(this);

            scoreImg[i].setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            scoreImg[i].setBackgroundColor(Color.TRANSPARENT);
            scoreImg[i].setImageResource(R.drawable.checkup_passed_item);

            if (resultImgRelativeMarginTop == 0)
                resultImgRelativeMarginTop = Util.getHeight(this, itemText[i], tableWidth) / 2;

            // For width 1080 the icons are 58 px, their left edge is 1080 - 86 * 3 = 822, and
            // topMargin centres them on the row by subtracting half the scaled icon height.
            layoutParams = new RelativeLayout.LayoutParams((int) (58 * scaleX), (int) (58 * scaleX));
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, itemText[i].getId());
            layoutParams.leftMargin = (screenWidth) - (int) (screenWidth * TABLE_PADDING_RATE) * 3;
            layoutParams.topMargin = Util.getHeight(this, itemText[i], tableWidth) / 2 - (int) (29 * scaleY);

            scoreImg[i].setVisibility(View.GONE);
            tableLayout.addView(scoreImg[i], layoutParams);

            // The spinner reuses the first row's icon params, so it sits where that icon sits.
            if (i == 0) {
                spinner = new ProgressBar(this);
                spinner.setBackgroundColor(Color.TRANSPARENT);

                spinner.setVisibility(View.GONE);
                tableLayout.addView(spinner, layoutParams);
            }
        }

        // Fills the height left below the last row so the table keeps tableHeight.
        int dummyH = tableHeight - topPos;

        if (dummyH > 0) {
            dummyImgView = new ImageView(this);

            dummyImgView.setScaleType(ImageView.ScaleType.FIT_XY);
            dummyImgView.setBackgroundColor(Color.TRANSPARENT);

            layoutParams = new RelativeLayout.LayoutParams(MATCH_PARENT, (int) dummyH);
            layoutParams.addRule(RelativeLayout.BELOW, aboveTR);
            tableLayout.addView(dummyImgView, layoutParams);
        }

        backgroundLayer.addLayerByRawPixel(tableLayout, (int) (screenWidth * TABLE_PADDING_RATE), tableUpMargin, tableWidth, tableHeight);

        FrameLayout.LayoutParams layoutParams_next = new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        layoutParams_next.gravity = Gravity.START | Gravity.TOP;

        totalLayout.addView(backgroundLayer, layoutParams_next);
        totalLayout.setBackgroundColor(Color.WHITE);

        // Creates finishBtn, which the lines below hide.
        drawNextBtn();
        drawProgressBar();

        tableLayout.setVisibility(View.GONE);
        finishBtn.setVisibility(View.GONE);

        ImageView imtLogo = new ImageView(this);
        imtLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imtLogo.setImageBitmap(Util.readBitMap(this, R.drawable.test_imt_logo));
        imtLogo.setAlpha(0.4f);

        backgroundLayer.addLayer(imtLogo, 930, 50, 100, 100);
    }

    /**
     * Clears one cell unconditionally, unlike showBlock's toggle; a bad index only logs. It also
     * restarts the countdown, so after a step change the next colour gets the full time.
     */
    private void forceHideBlock(int position) {
        try {
            blockImg[position].setVisibility(View.GONE);
            isTouched[position] = false;
            stepRemainTime = __STEP_TIME;
            blockImg[position].bringToFront();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }


    /**
     * Maps each finger to a cell by inverting drawBlock's layout: with sideMargin 0, upMargin 8
     * and 108x112 cells, a touch at (500, 300) gives column 4, row 2, cell 24. Touches right of
     * the last column are pulled back into it; those below the last row give an index past
     * blockCnt and are dropped.
     */
    View.OnTouchListener screenTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // 261: a second pointer went down
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == 261) {
                // A second finger landing hands over to judgeResult, which clears the cells under
                // both fingers and moves to the next colour instead of toggling them.
                if (event.getPointerCount() == 2) {
                    judgeResult(true, event);
                    return true;
                }

                for (int i = 0; i < event.getPointerCount(); i++) {
                    int x = (int) event.getX(i), y = (int) event.getY(i);

                    int indexX = (x - sideMargin) / blockWidth;
                    int indexY = (y - upMargin) / blockHeight;

                    if (indexX == __BLOCK_PER_ROW)
                        indexX = __BLOCK_PER_ROW - 1;

                    if (indexY * __BLOCK_PER_ROW + indexX < blockCnt)
                        showBlock(indexY * __BLOCK_PER_ROW + indexX);
                }

                for (boolean b : isTouched)
                    if (!b) {
                    }
            }
            return true;
        }
    };

    /**
     * Same index mapping as the touch listener, but it clears instead of toggling and then
     * advances the step.
     */
    private void judgeResult(boolean isCheat, MotionEvent event) {

        for (int i = 0; i < event.getPointerCount(); i++) {
            int x = (int) event.getX(i), y = (int) event.getY(i);

            int indexX = (x - sideMargin) / blockWidth;
            int indexY = (y - upMargin) / blockHeight;

            if (indexX == __BLOCK_PER_ROW)
                indexX = __BLOCK_PER_ROW - 1;

            if (indexY * __BLOCK_PER_ROW + indexX < blockCnt)
                forceHideBlock(indexY * __BLOCK_PER_ROW + indexX);
        }

        nextStep();
    }

    /**
     * Toggles a cell: an unmarked cell shows its half-transparent box and counts as marked, a
     * marked one is hidden again. bringToFront keeps the box above the colour layer, and every
     * call restarts the countdown.
     */
    private void showBlock(int position) {
        try {
            if (position < blockCnt && !isTouched[position]) {
                blockImg[position].setVisibility(View.VISIBLE);
                isTouched[position] = true;
                stepRemainTime = __STEP_TIME;
                blockImg[position].bringToFront();
            } else if (position < blockCnt && isTouched[position]) {
                blockImg[position].setVisibility(View.GONE);
                isTouched[position] = false;
                stepRemainTime = __STEP_TIME;
                blockImg[position].bringToFront();
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        stepRemainTime = __STEP_TIME;
    }

    /**
     * Cancelling the previous hint stops repeated step changes from queueing toasts.
     */
    private void showToast() {
        if (toast != null)
            toast.cancel();

        toast = CustomToast.makeText(TestView_ScreenDisplay.this, R.string.LOCALIZE_SCREENDISPLAY_HINT, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Steps 1 to 5 first score the colour being left: any marked cell joins touchedSet and fails
     * row step - 1, and every cell is cleared; step 0 has nothing to score. Step 6 matches no
     * case, and the guard keeps step from going beyond 6.
     */
    private void nextStep() {
        if (step > __ITEM_NUM)
            return;
        step++;
        stepRemainTime = __STEP_TIME;

        switch (step) {
            case 0:
                showToast();
                // Raised so the colour covers everything else in totalLayout.
                blackBG.bringToFront();
                blackBG.setVisibility(View.VISIBLE);

                blackBG.setBackgroundColor(colors[step]);
                break;

            case 1:
                showToast();
                for (int i = 0; i < isTouched.length; i++) {
                    if (isTouched[i]) {
                        touchedSet.add(i);
                        isPassArray[step - 1] = false;
                    }

                    forceHideBlock(i);
                }

                blackBG.setBackgroundColor(colors[step]);
                break;

            case 2:
                showToast();
                for (int i = 0; i < isTouched.length; i++) {
                    if (isTouched[i]) {
                        touchedSet.add(i);
                        isPassArray[step - 1] = false;
                    }

                    forceHideBlock(i);
                }

                blackBG.setBackgroundColor(colors[step]);
                break;

            case 3:
                showToast();
                for (int i = 0; i < isTouched.length; i++) {
                    if (isTouched[i]) {
                        touchedSet.add(i);
                        isPassArray[step - 1] = false;
                    }

                    forceHideBlock(i);
                }

                blackBG.setBackgroundColor(colors[step]);
                break;

            case 4:
                showToast();
                for (int i = 0; i < isTouched.length; i++) {
                    if (isTouched[i]) {
                        touchedSet.add(i);
                        isPassArray[step - 1] = false;
                    }

                    forceHideBlock(i);
                }

                blackBG.setBackgroundColor(colors[step]);
                break;

            // Last colour: scores green, shows the results, cuts the tick thread's sleep short and
            // removes the colour layer and touch surface so the table and finish button can be
            // used.
            case 5:
                if (toast != null)
                    toast.cancel();

                for (int i = 0; i < isTouched.length; i++) {
                    if (isTouched[i]) {
                        touchedSet.add(i);
                        isPassArray[step - 1] = false;
                    }

                    forceHideBlock(i);
                }

                showResult();

                if (timeThread != null)
                    timeThread.interrupt();
                blackBG.setVisibility(View.GONE);
                touchDetecImg.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The percentage is distinct marked cells over all cells: 17 of 170 gives 10, 1 of 170 gives
     * 0. If a row failed but the division truncates to 0, 1 is shown so a failure never reads as
     * 0%; with no failures touchedSet is empty and 0% is shown.
     */
    private void showResult() {
        int score;

        boolean isAllPass = true;

        for (int i = 0; i < isPassArray.length; i++) {
            if (isPassArray[i]) {
                scoreImg[i].setImageResource(R.drawable.checkup_passed_item);
            } else {
                scoreImg[i].setImageResource(R.drawable.checkup_failed_item);
                isAllPass = false;
            }
            scoreImg[i].setVisibility(View.VISIBLE);
        }

        int scoreToPass = 0;

        if (touchedSet.size() > 0)
            scoreToPass = (int) (touchedSet.size() / (float) blockCnt * 100);

        if (scoreToPass > 100)
            scoreToPass = 100;

        score = isAllPass || scoreToPass != 0 ? scoreToPass : 1;

        tableHeadText.setText(getText(R.string.LOCALIZE_SCREENDISPLAY_TABLEHEAD) + "：" + score + "%");
        tableHeadText.setGravity(Gravity.CENTER);

        tableLayout.setVisibility(View.VISIBLE);
        finishBtn.setVisibility(View.VISIBLE);
    }

    private View.OnClickListener backPressed = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    /**
     * The back button, the back label and icon, system back and the grid failure all end here,
     * returning this item's id with SCORE 0 as RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ITEM_ID", __ITEM_ID);
        returnIntent.putExtra("SCORE", 0);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Pass or fail only: SCORE is 100 when no cell was marked under any colour and 0 otherwise,
     * whatever percentage the table shows.
     */
    private View.OnClickListener nextPressed = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.putExtra("ITEM_ID", __ITEM_ID);

            if (touchedSet.size() > 0)
                intent.putExtra("SCORE", 0);
            else
                intent.putExtra("SCORE", 100);
            setResult(RESULT_OK, intent);
            finish();
        }
    };
    private View.OnClickListener backOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            onBackPressed();
        }
    };

    /**
     * The flag ends the tick loop, the interrupt cuts its current sleep short, and removing queued
     * ticks keeps the handler from touching views after destruction.
     */
    @Override
    protected void onDestroy() {
        isDestroyed = true;
        if (timeThread != null)
            timeThread.interrupt();
        handler.removeMessages(0);
        super.onDestroy();
    }

    /**
     * Negative column counts become 1; zero passes through unchanged, and any exception leaves
     * __BLOCK_PER_ROW as it was.
     */
    private void getExamConfig() {
        try {
            JSONObject examConfig = Util.getExamConfig(__ITEM_ID);
            String config = examConfig.toString();

            JsonHelper helper = new JsonHelper();
            int i = helper.getIntField(config, "BLOCK_PER_ROW");

            if (i < 0)
                i = 1;

            __BLOCK_PER_ROW = i;
        } catch (Exception e) {
        }
    }
}
