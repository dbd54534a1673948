/*
 * Builds a phone-status dashboard as a Fragment and keeps it updated. The blocks cover a hardware
 * test rating, battery health, free storage, CPU and memory load, and mobile data used. They are
 * built in code once the root layout has its size, and each block can open a detail panel.
 * onCreateView inflates the layout and takes first readings. onStart adds a one-shot layout
 * listener that stores the size, builds all blocks and panels, reads every value and calls
 * updateView. onResume starts a background thread that re-reads values every 10 seconds and posts
 * to refreshHandler, which calls updateView on the UI thread; onPause stops that thread and
 * unregisters the battery receiver. Values come from the phonedoctor.db tables through
 * FriendDbHelper, from Util system readers, from the "Battery_health" SharedPreferences and from
 * battery broadcasts. The four open flags, hideTipBlock and isBlkAnimating keep at most one panel
 * open.
 */
package com.lanlera.PhoneDoctorPlus;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.List;

public class Overview extends Fragment {
	/**
	 * Text sizes in dip; customizeTextView and customizeButton pass them to setTextSize with
	 * COMPLEX_UNIT_DIP.
	 */
	protected float VERY_BIG_TEXT_SIZE = 24;
	protected float SMALL_BIG_TEXT_SIZE = 22;
	protected float BIG_TEXT_SIZE = 20;
	protected float TEXT_SIZE = 16;

	protected float NORMAL_TEXT_SIZE = 16;
	protected float EDITTEXT_TEXT_SIZE = 16;
	protected float BUTTON_TEXT_SIZE = 16;

	private Fragment mFragment;

	/**
	 * Root view, cached across onCreateView calls while isAlived stays true, so blocks already
	 * added to totalLayout are kept.
	 */
	private View view = null;
	/**
	 * Set true in onStart when the layout listener is installed and false in onDestroy; while
	 * true, onCreateView reuses the view and onStart skips rebuilding.
	 */
	private boolean isAlived = false;
	/**
	 * Read by the refresh thread's loop; once true the loop exits at its next check.
	 */
	private boolean isPaused = false;

	private boolean isFirstAnimation = true;
	/**
	 * True from the start to the end of a slide animation; the block click handlers ignore taps
	 * while it is set.
	 */
	private boolean isBlkAnimating = false;
	/**
	 * Selects which sections updateView refreshes: 1, 2 or -1 refresh battery and storage, 3, 4 or
	 * -1 refresh CPU, memory and network; BatteryInfo refreshes the battery panel only when it is
	 * 1. Starting at -1 means both sections refresh.
	 */
	private int showBlkId = -1;

	private ImageView batterRankIv, hwRankIv, memoryRankIv, storageRankIv;

	private DisplayMetrics metrics;
	private LinearLayout linearLayout;
	private RelativeLayout[] coreLayout2;

	/**
	 * Core count read once when the fragment is constructed; genTipBlock sizes the per-core grid
	 * from it and updateView loops over it.
	 */
	private int numCore = Util.getNumCores();
	/**
	 * Zero until the first layout pass; updateView returns early while either is zero, so it never
	 * touches widgets the gen methods have not created yet.
	 */
	private int viewWidth = 0, viewHeight = 0;
	/**
	 * Per-group checkup counters indexed by item_group from queryCheckup; itemStat keeps -1 for a
	 * group with no score row.
	 */
	private int[] itemNum, itemDoneNum, itemStat, itemPassNum;
	private int itemPlayTimes = 0;
	/**
	 * Index 0 holds overall CPU load and index i+1 holds core i, as read by getCPUValue and
	 * updateView; null when Util returns nothing.
	 */
	private float[] cpuUtil = null;
	private float batteryVal = 0, batteryVal_old = 0;
	/**
	 * Rates read from app_config; -1 means no row was found.
	 */
	private int pwrConsumptionRate = -1, pwrChargeRate = -1;
	/**
	 * Raw battery broadcast extras; updBatteryTip shows batteryTemp divided by 10 and batteryVolt
	 * in mV.
	 */
	private int batteryTemp, batteryVolt, batteryStat, batteryPlug, batteryHeal, batteryTime;
	private String batteryTech;
	/**
	 * Free internal and SD space in MB, or -1 when the total size is not positive.
	 */
	private long hddVal = 0, sdVal = 0;
	/**
	 * Free space as a fraction of total, clamped to 0..1.
	 */
	private float hddPencent = 0, hddPencent_old = 0, sdPencent = 0, sdPencent_old = 0;
	/**
	 * CPU and memory load as fractions clamped to 0..1; updateView multiplies by 100 for display.
	 */
	private float cpuVal = 0, cpuVal_old = 0, memVal = 0, memVal_old = 0;
	/**
	 * Cumulative Wi-Fi and mobile traffic in whole MB, summed from app_config.
	 */
	private long wifiVal = 0, cellularVal = 0;

	private RelativeLayout totalLayout = null;
	private TextView hwCommentTv, hwItemStatusTv, cpuUsageTv, memUsageTv;
	private TextView batteryStatusTv, batteryHealthTv, batteryHealthTitleTv;
	private TextView batteryTechTv, batteryTempTv, batteryStatTv, batteryPlugTv, batteryVoltTv, batteryHealTv, batteryNoticeTestTv;
	private TextView internalTotalTv, internalFreeTv;
	private TextView externalTotalTv, externalFreeTv;
	private TextView memTotalTv, memFreeTv, memProcessTv, memStatusTv;
	private TextView storageStatusTv, internalRemainingTv, externalRemainingTv;
	private TextView networkUpTv, networkDonwTv, networkSinceTv;
	private TextView moblieDataUsageTv;
	private TextView[] coreUsageText2;
	private List<TextView> coreUsedTvList;
	private Button goBatteryDiagBtn;
	/**
	 * At most one refresh thread runs; onPause sets this to null so the next onResume starts a new
	 * one.
	 */
	private Thread refreshThread = null;
	/**
	 * Detail panels stacked over the bottom row; only one is meant to be visible at a time.
	 */
	private Layer batteryTipBlock, storageTipBlock, networkTipBlock, cpuTipBlock;
	
	public Overview() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Overview", "onCreate" );
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("Overview", "onCreateView" );
		// Inflates only on first creation or after onDestroy cleared isAlived; otherwise returns
		// the cached view.
		if (!isAlived || view == null) {
			view = (View) inflater.inflate(R.layout.tab_overview, container,
					false);
			
			totalLayout = view.findViewById(R.id.totalLayout);
		}
		
		// Resets the counters before queryCheckup refills them, so a group missing from the query
		// reads 0 done and -1 status.
		initVar();
		// Early readings so the fields hold values before the first layout; the battery values
		// arrive later from BatteryInfo and getBatteryValue.
		queryCheckup();
		getHDDValue();
		getSDValue();
		getMEMValue();
		getCPUValue();
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("Overview", "onDestroy" );
		// Clearing this makes the next onCreateView inflate afresh and the next onStart rebuild
		// the blocks.
		isAlived = false;
		if (mFragment != null)
			mFragment = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("Overview", "onPause" );
		// Set before interrupting the thread, so the interrupted thread sees the flag and leaves
		// its loop instead of sleeping again.
		isPaused = true;
		if (refreshThread != null)
		{
			// Wakes the thread from Thread.sleep with InterruptedException; it logs the exception
			// and then exits because isPaused is true.
			refreshThread.interrupt();
			refreshThread = null;
		}
		
		try
		{
    		// unregisterReceiver throws IllegalArgumentException when the receiver is not
    		// registered; that is logged and otherwise ignored.
    		getActivity().unregisterReceiver(BatteryInfo);
    	}
    	catch (IllegalArgumentException e)
    	{
    		e.printStackTrace();
    	}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("Overview", "onResume" );
		// Must be cleared before the thread starts, or the refresh loop would exit on its first
		// check.
		isPaused = false;
		isFirstAnimation = true;
		// Returns early until the first layout pass has set viewWidth and viewHeight.
		updateView();

		// Guards against a second thread when onResume runs without an onPause in between.
		if(refreshThread == null)
		{
			refreshThread = new Thread(refreshRunnable);
			refreshThread.start();
		}
		
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the current battery state is delivered
		// to BatteryInfo right after registering.
		getActivity().registerReceiver(BatteryInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d("Overview", "onStart" );
		// Builds only once per fragment life; the else branch returns early and also skips the
		// analytics screen call.
		if (!isAlived || view == null) {
			isAlived = true;

			metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			
			// Sizes are zero until layout, so the blocks are built from a global layout callback
			// once totalLayout has been measured.
			totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Removes itself first so the blocks are built only once, even though layout
					// passes repeat.
					totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					// The blocks are rebuilt only when both dimensions differ from the stored
					// ones; the first time both start at 0.
					if(viewWidth != view.getWidth() && 
							viewHeight != view.getHeight())
					{
						viewWidth = view.getWidth();
						viewHeight = view.getHeight();
						
						// genTipBlock runs last, so the panels are added after the blocks and draw
						// above the bottom-row blocks they overlap.
						genHWBlock();
						genBatteryBlock();
						genHDDBlock();
						genCPUMEMBlock();
						genNetBlock();
						genTipBlock();
					}
					
					// Refreshes every value now that widgets exist, then fills them through
					// updateView.
					getBatteryValue();
					getHDDValue();
					getSDValue();
					getMEMValue();
					getCPUValue();
					getWifiValue();
					getCellularValue();
					updateView();
				}
			});
		
		}
		else
		{
			Log.d("Overview", "onStart: isAlived" );
			return;
		}
		
		//Firebase Analytics
        ((AnalyticsApp)getActivity().getApplication()).getFirebaseAnalytics().setCurrentScreen(getActivity(), "Overview", null);
	}

	private void initVar()
	{
		// New arrays of five slots on each call; queryCheckup writes them by group number, and
		// updateView reads slots 0 to 3.
		itemNum = new int[5];
		itemDoneNum = new int[5];
		itemStat = new int[5];
		itemPassNum = new int[5];

		for(int index=0; index<5; index++)
		{
			itemNum[index] = 0;
			itemDoneNum[index] = 0;
			itemStat[index] = -1;
			itemPassNum[index] = 0;
		}
	}
	
	/**
	 * Closes the first open panel found, checking battery, storage, network and CPU in that order,
	 * and returns true; returns false when none is open. The click handlers use the true result to
	 * make a tap close a panel instead of opening another.
	 */
	private boolean hideTipBlock()
	{
		boolean tipStat = true;
		if(batteryTipOpen)
		{
			slideDown(batteryTipBlock);
			batteryTipOpen = false;
		}
		else if(storageTipOpen)
		{
			slideDown(storageTipBlock);
			storageTipOpen = false;
		}
		else if(networkTipOpen)
		{
			slideDown(networkTipBlock);
			networkTipOpen = false;
		}
		else if(cpuTipOpen)
		{
			slideDown(cpuTipBlock);
			cpuTipOpen = false;
		}
		else
		{
			tipStat = false;
		}
		
		return tipStat;
	}
	
	private void genHWBlock()
	{
		//HW Block Size
		final Layer taLayer= new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS-100); 

		// height and width are units from Layer.calH and calW, multiplied below for the sizes and
		// margins of the hardware block's children.
		int height = taLayer.calH(8);
		int width = taLayer.calW(8);

		linearLayout = new LinearLayout(getActivity());
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER);
		taLayer.addView(linearLayout);

		String str = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BLK_TITLE_HWTEST);
		TextView tv = customizeTextView(str, VERY_BIG_TEXT_SIZE, 0, Gravity.CENTER, Color.DKGRAY);
		RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height*12);
		lyp.setMargins(0,height*4,0,0);
		linearLayout.addView(tv, lyp);

		hwRankIv = new ImageView(getActivity());
		hwRankIv.setImageBitmap(Util.readBitMap(getActivity(),R.drawable.overview_star_0));
		lyp = new RelativeLayout.LayoutParams(width*45, height*10);
		lyp.setMargins(0,height*2,0,0);
		linearLayout.addView(hwRankIv, lyp);

		// Placeholder texts; updateView replaces them once the layout is known.
		hwCommentTv = customizeTextView("Some errors are detected", NORMAL_TEXT_SIZE, 0, Gravity.CENTER, Color.DKGRAY);
		lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lyp.setMargins(0,height*2,0,0);
		linearLayout.addView(hwCommentTv, lyp);

		hwItemStatusTv = customizeTextView("Failed test: 3\t\tPassed: 25", NORMAL_TEXT_SIZE, 0, Gravity.CENTER, Color.DKGRAY);
		lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lyp.setMargins(0,height,0,0);
		linearLayout.addView(hwItemStatusTv, lyp);

		str = getString(R.string.LOCALIZE_OVERVIEW_VIEW_REPORT);
		// Logs a "Report" analytics event, then opens ReportActivity.
		Button view_btn = customizeButton(0, str, new OnClickListener(){
			@Override
			public void onClick(View v) {
				//Firebase Analytics
		        Bundle bundle = new Bundle();
		        bundle.putString("Action", "show");
		        ((AnalyticsApp) getActivity().getApplication()).getFirebaseAnalytics().logEvent("Report", bundle);
		        
				Intent it1 = new Intent(getActivity(), ReportActivity.class);
				startActivity(it1);
			}
		});
		view_btn.setBackgroundResource(R.drawable.button_overview);
		view_btn.setTextColor(Color.DKGRAY);
		lyp = new RelativeLayout.LayoutParams(width*45, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lyp.setMargins(0,height*8,0,0);
		linearLayout.addView(view_btn, lyp);

		//Total Layout
		int W10 = viewWidth/30;
		int h = (viewHeight - 4*W10)/3;
		lyp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h);
		lyp.topMargin = W10;
		totalLayout.addView(taLayer, lyp);
	}

	private void genBatteryBlock()
	{
		//Battery Block Size
		int W10 = viewWidth/30;
		// Two columns with three gutters: (1080-108)/2 = 486 wide for a 1080 px view. The battery
		// block sits in the left column of row two, at left 36 and top 72+452 = 524.
		int w = (viewWidth - 3*W10)/2;
		int h = (viewHeight - 4*W10)/3;
		final Layer taLayer = new Layer(getActivity(), w, h); 

		ImageView iv = new ImageView(getActivity());
		iv.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.overview_battery));
		taLayer.addLayer(iv, 360, 400, 360, 200);

		batteryHealthTv = customizeTextView("", TEXT_SIZE*1.5f, 0, Gravity.CENTER, Color.DKGRAY);
		taLayer.addLayer(batteryHealthTv, 80, 1000, 920, RelativeLayout.LayoutParams.WRAP_CONTENT);

		batteryHealthTitleTv = customizeTextView(R.string.LOCALIZE_PAGETITLE_BATTERY, TEXT_SIZE, 0, Gravity.CENTER, Color.DKGRAY);
		taLayer.addLayer(batteryHealthTitleTv, 0, 1400, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Shows the health text for the stored battery test result; when no result is stored,
		// shows the no-record text and hides the title.
		if (!getLastTestBatteryRank().isEmpty()) {
			batteryHealthTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
			batteryHealthTv.setText(getBattertRank(getLastTestBatteryRank()));  
			batteryHealthTitleTv.setVisibility(View.VISIBLE);
		} else {
			batteryHealthTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
			batteryHealthTv.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_NO_RECORD);
			batteryHealthTitleTv.setVisibility(View.GONE);
		}

		RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(w, h);
		lyp.leftMargin = W10;
		lyp.topMargin = W10*2 + h;
		totalLayout.addView(taLayer, lyp);
		taLayer.setBackgroundResource(R.drawable.overview_block);

		taLayer.setOnClickListener(batteryBlkOnClick);
	}

	/**
	 * Only "A", ignoring case, maps to the normal health text; any other stored value, including
	 * "B", maps to the fast-drain text.
	 */
	private String getBattertRank(String lastResult) {
		String strHealth = "";

        if (lastResult.equalsIgnoreCase("A")) {
            strHealth = getString(R.string.LOCALIZE_BATTERY_CONSUME_REPORT_HEALTH_NORMAL);
        } else {
        	strHealth = getString(R.string.LOCALIZE_BATTERY_CONSUME_REPORT_HEALTH_FAST);
        }

		return strHealth;
	}
	
	private void genHDDBlock()
	{
		//Storage Block
		int W10 = viewWidth/30;
		int w = (viewWidth - 3*W10)/2;
		int h = (viewHeight - 4*W10)/3;
		final Layer taLayer = new Layer(getActivity(), w, h); 

		// Placeholder values; updateView overwrites them with the free MB or GB.
		internalRemainingTv = customizeTextView("204800 mb", VERY_BIG_TEXT_SIZE, 0, Gravity.CENTER, Color.DKGRAY);
		taLayer.addLayer(internalRemainingTv, 0, 400, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		TextView storageRemainingTitleTv = customizeTextView(R.string.LOCALIZE_OVERVIEW_HDDSD_TIP_HDD, TEXT_SIZE, 0, Gravity.CENTER, Color.DKGRAY);
		taLayer.addLayer(storageRemainingTitleTv, 0, 700, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		externalRemainingTv = customizeTextView("-- mb", VERY_BIG_TEXT_SIZE, 0, Gravity.CENTER, Color.DKGRAY);
		taLayer.addLayer(externalRemainingTv, 0, 1100, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		TextView sdRemainingTitleTv = customizeTextView(R.string.LOCALIZE_OVERVIEW_HDDSD_TIP_SD, TEXT_SIZE, 0, Gravity.CENTER, Color.DKGRAY);
		taLayer.addLayer(sdRemainingTitleTv, 0, 1400, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(w, h);
		// Right column of row two: left is w + 2*W10, for example 486+72 = 558.
		lyp.leftMargin = w+ W10*2;		
		lyp.topMargin = h+ W10*2;
		totalLayout.addView(taLayer, lyp);
		taLayer.setBackgroundResource(R.drawable.overview_block);
		
		taLayer.setOnClickListener(hddsdBlkOnClick);
	}
	private void genCPUMEMBlock()
	{
		//CPU/MEM Block
		int W10 = viewWidth/30;
		int w = (viewWidth - 3*W10)/2;
		int h = (viewHeight - 4*W10)/3;
		final Layer taLayer = new Layer(getActivity(), w, h); 

		cpuUsageTv = customizeTextView("10.8 %", VERY_BIG_TEXT_SIZE, 0, Gravity.CENTER, Color.DKGRAY);		
		taLayer.addLayer(cpuUsageTv, 0, 400, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		TextView cpuTitleTv = customizeTextView(R.string.LOCALIZE_OVERVIEW_BLK_TITLE_CPU, TEXT_SIZE, 0, Gravity.CENTER, Color.DKGRAY);
		taLayer.addLayer(cpuTitleTv, 0, 700, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		memUsageTv = customizeTextView("67.2 %", VERY_BIG_TEXT_SIZE, 0, Gravity.CENTER, Color.DKGRAY);
		taLayer.addLayer(memUsageTv, 0, 1100, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		TextView memTitleTv = customizeTextView(R.string.LOCALIZE_OVERVIEW_BLK_TITLE_MEMORY, TEXT_SIZE, 0, Gravity.CENTER, Color.DKGRAY);
		taLayer.addLayer(memTitleTv, 0, 1400, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		taLayer.setBackgroundResource(R.drawable.overview_block);
		RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(w, h);
		lyp.leftMargin = W10;
		// Left column of row three: top is 3*W10 + 2*h, for example 108+904 = 1012; the detail
		// panels later cover this row.
		lyp.topMargin = W10*3 + h*2;
		taLayer.setOnClickListener(cpumemBlkOnClick);
		totalLayout.addView(taLayer, lyp);
	}
	private void genNetBlock()
	{
		//Network Block Size
		int W10 = viewWidth/30;
		int w = (viewWidth - W10*3)/2;
		int h = (viewHeight - W10*4)/3;
		final Layer taLayer = new Layer(getActivity(), w, h); 

		ImageView networkImage = new ImageView(getActivity());
		networkImage.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.overview_network));
		taLayer.addLayer(networkImage, 360, 400, 360, 400);

		moblieDataUsageTv = customizeTextView("1421 mb", VERY_BIG_TEXT_SIZE, 0, Gravity.CENTER, Color.DKGRAY);		
		taLayer.addLayer(moblieDataUsageTv, 0, 1000,RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		TextView moblieDataUsedTv = customizeTextView(getString(R.string.LOCALIZE_OVERVIEW_MOBILE_DATA_USED), TEXT_SIZE, 0, Gravity.CENTER, Color.DKGRAY);
		taLayer.addLayer(moblieDataUsedTv, 0, 1400, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		taLayer.setBackgroundResource(R.drawable.overview_block);
		RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(w, h);
		// Right column of row three, next to the CPU/memory block.
		lyp.leftMargin = w+ W10*2;
		lyp.topMargin = h*2 + W10*3;
		taLayer.setOnClickListener(netBlkOnClick);
		totalLayout.addView(taLayer, lyp);
	}

	
	/**
	 * Open flags for the four panels; a click handler sets its flag only after hideTipBlock
	 * reports that none was open, so at most one is true.
	 */
	boolean batteryTipOpen = false;
	boolean cpuTipOpen = false;
	boolean storageTipOpen = false;
	boolean networkTipOpen = false;
	
	/**
	 * Taps are ignored while a panel animates. A tap that closes an open panel does nothing else,
	 * so opening a panel takes a second tap.
	 */
	private OnClickListener batteryBlkOnClick = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			if(!isBlkAnimating && !hideTipBlock())
			{
				updBatteryTip();
				int W10 = viewWidth/30;
				int W2 = viewWidth;
				int H2 = (viewHeight - 4*W10)/3;
				
				// batteryTipOpen is already false here because hideTipBlock just returned false,
				// so this branch opens the panel.
				if(batteryTipOpen)
				{
					slideDown(batteryTipBlock);
					batteryTipOpen = false;
				}
				else
				{
					slideUp(batteryTipBlock);	
					// Shows the diagnosis button again because slideDown hides it whenever any
					// panel closes.
					if (getLastTestBatteryRank().isEmpty())
						goBatteryDiagBtn.setVisibility(View.VISIBLE);
					batteryTipOpen = true;
				}
			}
		}
	};
	
	private OnClickListener hddsdBlkOnClick = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			if(!isBlkAnimating && !hideTipBlock())
			{
				// Fills the storage panel before it slides up, so it shows current values.
				updHddsdTip();
				if(storageTipOpen)
				{
					slideDown(storageTipBlock);
					storageTipOpen = false;
				}
				else
				{
					slideUp(storageTipBlock);
					storageTipOpen = true;
				}
			}
		}
	};
	
	private OnClickListener cpumemBlkOnClick = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			if(!isBlkAnimating && !hideTipBlock())
			{
				// Reads memory and process counts fresh from the system each time the panel opens.
				updCpumemTip();
				if(cpuTipOpen)
				{
					slideDown(cpuTipBlock);
					cpuTipOpen = false;
				}
				else
				{
					slideUp(cpuTipBlock);
					cpuTipOpen = true;
				}
			}
		}
	};
	
	private OnClickListener netBlkOnClick = new OnClickListener()
	{
		@Override
		public void onClick(View v) {
			if(!isBlkAnimating && !hideTipBlock())
			{
				// Reloads traffic counters and the reset date from the database on each opening.
				updNetTip();
				if(networkTipOpen)
				{
					slideDown(networkTipBlock);
					networkTipOpen = false;
				}
				else
				{
					slideUp(networkTipBlock);
					networkTipOpen = true;
				}
			}
		}
	};
	
	private void getBatteryValue()
    {
        Cursor cursor = null;
        try
        {
            // Reads the two stored rates; any returned row that is not POWER_CONSUMPTION_RATE is
            // taken as the charge rate.
            String select = "SELECT key, value FROM app_config WHERE key IN ('POWER_CONSUMPTION_RATE', 'POWER_CHARGE_RATE')";
            cursor = FriendDbHelper.rawQuery(getActivity(), "phonedoctor.db", select, null);
            // A null cursor returns at once, leaving the rates and batteryTime unchanged.
            if(cursor == null)
                return;
            // No matching rows resets both rates to -1, so batteryTime becomes -1 below.
            if(cursor.getCount() == 0)
            {
            	pwrConsumptionRate = -1;
            	pwrChargeRate = -1;
            }
            else
            {
                cursor.moveToFirst();
                do
                {
                    if(cursor.getString(0).equals("POWER_CONSUMPTION_RATE"))
                    	pwrConsumptionRate = cursor.getInt(1);
                    else
                    	pwrChargeRate = cursor.getInt(1);                    
                } while(cursor.moveToNext());
            }
            cursor.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(cursor != null)
                    cursor.close();
            }
            catch(Throwable t) { }
        }
        // The int cast applies to the whole product before the integer division by 60. For a rate
        // of 3 and batteryVal 0.5: (int)150.0 = 150, and 150/60 = 2. batteryVal is 0 until the
        // first broadcast, which gives 0.
        if (pwrConsumptionRate >= 0)
        	batteryTime = (int)(100 * pwrConsumptionRate * batteryVal)/60;
        else
        	batteryTime = -1;
    }
	
    private void getCPUValue()
    {
        // Index 0 of the returned array is the overall load; a null array leaves cpuUtil null, and
        // updateView then shows 0% on every core.
        cpuUtil = Util.getCPUUtil2(numCore);
        if(cpuUtil != null)
        	cpuVal = cpuUtil[0];
        else
        	cpuVal = 0.0f;

        // Clamps to 0..1 so the percentage shown stays between 0 and 100.
        if (cpuVal < 0.0f)
        	cpuVal = 0.0f;
        else if (cpuVal > 1.0f)
        	cpuVal = 1.0f;
    }
    
	private void getWifiValue()
    {
        Cursor cursor = null;
        try
        {
            // SUM of the Wi-Fi upload and download counters in bytes, divided down to whole MB;
            // 5,242,880 bytes gives 5. An aggregate query returns one row even when no keys match,
            // with a NULL sum.
            String select = "SELECT SUM(VALUE) FROM app_config WHERE key IN ('WIFI_UPLOAD_CUMSIZE' , 'WIFI_DOWNLOAD_CUMSIZE')";
            cursor = FriendDbHelper.rawQuery(getActivity(), "phonedoctor.db", select, null);
            if(cursor == null)
                return;
            if(cursor.getCount() == 0)
            	wifiVal = 0;
            else
            {
                cursor.moveToFirst();
                wifiVal = cursor.getLong(0)/1024/1024;
            }
            cursor.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(cursor != null)
                    cursor.close();
            }
            catch(Throwable t) { }
        }
    }
	
    private void getCellularValue()
    {
        Cursor cursor = null;
        try
        {
            // Same as getWifiValue but for the mobile counters; the result feeds the mobile data
            // block in updateView.
            String select = "SELECT SUM(VALUE) FROM app_config WHERE key IN ('MOBILE_UPLOAD_CUMSIZE' , 'MOBILE_DOWNLOAD_CUMSIZE')";
            cursor = FriendDbHelper.rawQuery(getActivity(), "phonedoctor.db", select, null);
            if(cursor == null)
                return;
            if(cursor.getCount() == 0)
            	cellularVal = 0;
            else
            {
                cursor.moveToFirst();
                cellularVal = cursor.getLong(0)/1024/1024;
            }
            cursor.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(cursor != null)
                    cursor.close();
            }
            catch(Throwable t) { }
        }
    }
    
	private void getHDDValue()
	{
		long extTotalSize = Util.getTotalExtSize();
		// A total of zero or less marks internal storage unavailable with -1, which updateView
		// shows as "-- GB".
		if(extTotalSize <= 0)
		{
			hddVal = -1;
			hddPencent = 0;
		}
		else
		{
			// Free bytes to whole MB; the free size is read a second time for the fraction, which
			// is clamped to 0..1.
			hddVal = (int)(Util.getFreeExtSize()/1024/1024);
			hddPencent = (float)Util.getFreeExtSize()/(float)extTotalSize;
			
			if (hddPencent < 0)
			{
				hddPencent = 0;
			}
			else if (hddPencent > 1.0)
			{
				hddPencent = 1.0f;
			}
		}
	}
	
	private void getSDValue()
	{
		// Same scheme for the SD card. A free value of 0 MB shows "-- GB" in updateView, the same
		// as -1.
		long sdTotalSize = Util.getTotalSDCardSize();
		if(sdTotalSize <= 0)
		{
			sdVal = -1;
			sdPencent = 0;
		}
		else
		{
			sdVal = Util.getFreeSDCardSize()/1024/1024;
			sdPencent = (float)Util.getFreeSDCardSize()/(float)sdTotalSize;
			if (sdPencent < 0)
			{
				sdPencent = 0;
			}
			else if (sdPencent > 1.0)
			{
				sdPencent = 1.0f;
			}
		}
	}
	
	private void getMEMValue()
	{
		// Util.getMEMUtil gives a used fraction, clamped here to 0..1.
		memVal = Util.getMEMUtil();
		if (memVal < 0)
		{
			memVal = 0;
		}
		else if (memVal > 1.0)
		{
			memVal = 1.0f;
		}
	}
	
	private void updateView()
	{
		Log.d("Overview", "isAdded():" + isAdded() );
		// The handler and the battery receiver can fire after the fragment is detached;
		// getActivity and getString need it attached, so the update is skipped then.
		if(!isAdded())
		{
			return;
		}

		// Widgets from the gen methods exist only after the first layout pass.
		if(viewWidth == 0 || viewHeight == 0)
			return;
		
		// Re-reads the checkup tables on every refresh, so the rating follows tests finished
		// elsewhere.
		queryCheckup();
		
		// Sums groups 0 to 3 only, matching the item_group <= 3 filter in queryCheckup.
		int totalItemNum = itemNum[0] + itemNum[1] + itemNum[2] + itemNum[3];
		int totalDoneNum = itemDoneNum[0] + itemDoneNum[1] + itemDoneNum[2] + itemDoneNum[3];
		int totalPassNum = itemPassNum[0] + itemPassNum[1] + itemPassNum[2] + itemPassNum[3];
		// Done items that did not pass count as failed; for 10 done and 8 passed the label shows 2
		// failed and 8 passed.
		int totalFailedNum = totalDoneNum - totalPassNum;

		String failStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_TEST_TIP_FAIL);
		String passStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_TEST_TIP_PASS);
    	hwItemStatusTv.setText(failStr + ":" + totalFailedNum + "\t\t" + passStr + ":" + totalPassNum);

    	Bitmap bm = null;
    	// Checked in order: any failure gives 0 stars; nothing done gives 1 star; more than 20
    	// done gives 4 stars even if all passed; all of 20 or fewer done gives 5 stars; otherwise
    	// 3 stars. For example, 12 of 12 gives 5 stars, 8 of 12 gives 3 stars, and 25 of 25 gives
    	// 4 stars.
    	if (totalFailedNum != 0)
    	{
    		bm = Util.readBitMap(getActivity(),R.drawable.overview_star_0);
        	hwCommentTv.setText(R.string.LOCALIZE_OVERVIEW_TEST_FAILED_0);
    	}
    	else if (totalDoneNum == 0)
    	{
    		bm = Util.readBitMap(getActivity(),R.drawable.overview_star_1);
        	hwCommentTv.setText(R.string.LOCALIZE_OVERVIEW_TEST_START_2);
    	}
    	else if (totalDoneNum > 20)
    	{
    		bm = Util.readBitMap(getActivity(),R.drawable.overview_star_4);
        	hwCommentTv.setText(R.string.LOCALIZE_OVERVIEW_TEST_PASSED_0);
    	}
    	else if (totalDoneNum == totalItemNum)
    	{
    		bm = Util.readBitMap(getActivity(),R.drawable.overview_star_5);
        	hwCommentTv.setText(R.string.LOCALIZE_OVERVIEW_TEST_ALL_PASSED_4);
    	}
    	else
    	{
    		bm = Util.readBitMap(getActivity(),R.drawable.overview_star_3);
        	hwCommentTv.setText(R.string.LOCALIZE_OVERVIEW_TEST_PASSED_0);
    	}
    	
    	if(bm != null)
    		hwRankIv.setImageBitmap(bm);
    	
		if (showBlkId==1 || showBlkId== 2 || showBlkId==-1)
		{
			batteryVal_old = batteryVal;
           
           
			// Repeats the health text logic of genBatteryBlock, so a battery test finished
			// elsewhere shows up on refresh.
			if (batteryHealthTv != null && batteryHealthTv != null) { 
				if (!getLastTestBatteryRank().isEmpty())
				{
					batteryHealthTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
					batteryHealthTv.setText(getBattertRank(getLastTestBatteryRank()));
					batteryHealthTitleTv.setVisibility(View.VISIBLE);
				} else {
					batteryHealthTv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
					batteryHealthTv.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_NO_RECORD);
					batteryHealthTitleTv.setVisibility(View.GONE);
				}
			}
           
			hddPencent_old = hddPencent;
			// From 1024 MB up, shows GB truncated to two decimals by integer math: 1536 MB gives
			// 153600/1024 = 150, then 1.5 GB. Below that, whole MB with no space, such as
			// "1000MB".
			if (hddVal >= 1024L)
			{
				float gigVal = (float)(hddVal * 100 / 1024)/100;
				internalRemainingTv.setText(Float.toString(gigVal) + " GB");
			}
			else if (hddVal >= 0)
			{
				internalRemainingTv.setText(Long.toString(hddVal) + "MB");
			}
			else
			{
				internalRemainingTv.setText("-- GB");
			}
			
			sdPencent_old = sdPencent;
			if (sdVal >= 1024L)
			{
				// The SD value uses Util.round to two decimals instead of the truncation used for
				// internal storage.
				float gigVal = Util.round(sdVal / 1024.0f, 2);
				externalRemainingTv.setText(Float.toString(gigVal) + " GB");
			}
			else if (sdVal > 0)
			{
				externalRemainingTv.setText(Long.toString(sdVal) + " MB");
			}
			else
			{
				externalRemainingTv.setText("-- GB");
			}
		}
		if (showBlkId==3 || showBlkId== 4 || showBlkId==-1)
		{
			// Overall CPU and memory as percentages with one decimal, for example 0.108 gives
			// "10.8 %".
			cpuUsageTv.setText(Float.toString(Util.round(cpuVal*100, 1)) + " %");
			memUsageTv.setText(Float.toString(Util.round(memVal*100, 1)) + " %");
			
			// CPU Usage for each core
			for (int i=0; i<numCore; i++)
			{
	    		// coreUsageText2 has 2, 4 or 8 slots, so cores past the slot count are not shown.
	    		if (i < coreUsageText2.length) {
		    		if (cpuUtil==null)
		    		{
		    			coreUsageText2[i].setText("0%");
		    			coreLayout2[i].setBackgroundColor(0xFF4F829F);
		    		}
		    		else
		    		{
		    			// Per-core load as a whole percent from cpuUtil[i+1]. The color is red
		    			// above 0.8, orange above 0.6, and blue otherwise; 0.7 shows "70%" in
		    			// orange.
		    			coreUsageText2[i].setText((int)(cpuUtil[i+1]*100) + "%");
		    			if (cpuUtil[i+1] > 0.8f)
		    			{
		    				coreLayout2[i].setBackgroundColor(0xFFFF0000);//red
		    			}
		    			else if (cpuUtil[i+1] > 0.6f)
		    			{
		    				coreLayout2[i].setBackgroundColor(0xFFFE9A2E);//orange
		    			}
		    			else
		    			{
		    				coreLayout2[i].setBackgroundColor(0xFF4F829F);
		    			}
		    		}
	    		}
			}
			// Above 10240 MB the value switches to GB with one decimal, so 15360 MB shows "15.0
			// GB"; exactly 10240 stays in MB.
			if (cellularVal > 10240L) {
				float gigbyte = Util.round(cellularVal / 1024.0f, 1);
				moblieDataUsageTv.setText(Float.toString(gigbyte) + " GB");
			} else {
				moblieDataUsageTv.setText(Long.toString(cellularVal) + " MB");
			}
		}
		
	}

	protected Button customizeButton(int id, String name, OnClickListener listener) {
		Button btn = new Button(getActivity());
		// A null listener leaves the button without a click handler.
		if (listener != null) {
			btn.setOnClickListener(listener);
		}
		btn.setBackgroundResource(R.drawable.button);
		btn.setPadding(0, 0, 0, 0);
		btn.setTextColor(this.getResources().getColorStateList(R.color.button_text_color));
		// An id is set only when positive, so callers pass 0 for no id.
		if (id > 0) {
			btn.setId(id);
		}
		btn.setText(name);
		btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE);
		// Clearing the transformation method keeps the label's case instead of the default
		// all-caps button text.
		btn.setTransformationMethod(null);
		return btn;
	}
	
	protected TextView customizeTextView(String text, float size, int backgroundColor, int gravity, int textColor) {
		TextView view = new TextView(getActivity());
		view.setText(text);
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		// Callers pass 0, which is a fully transparent color.
		view.setBackgroundColor(backgroundColor);
		view.setGravity(gravity);
		view.setTextColor(textColor);
		return view;
	}
	
	/**
	 * Same as the String overload, but resolves the text from a string resource id.
	 */
	protected TextView customizeTextView(int textId, float size, int backgroundColor, int gravity, int textColor) {
		TextView view = new TextView(getActivity());
		view.setText(textId);
		view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
		view.setBackgroundColor(backgroundColor);
		view.setGravity(gravity);
		view.setTextColor(textColor);
		return view;
	}
	
	private void updBatteryTip()
	{
		batteryTechTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_TECH) + " : " + batteryTech);
		batteryHealTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_HEALTH) + " : " + getHealthString(batteryHeal));
		// The broadcast gives temperature in tenths of a degree: 305 shows 30.5°C. A 0 reading,
		// the default when the extra is missing, shows "--".
		if(batteryTemp == 0)
			batteryTempTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_TEMP) + " : " + "-- \u00B0C");
		else
			batteryTempTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_TEMP) + " : " + (float)batteryTemp/10 + "\u00B0C");
		batteryVoltTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_VOLT) + " : " + batteryVolt + "mV");
		batteryStatTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_STATUS) + " : " + getStatusString(batteryStat));
		batteryPlugTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_PLUG) + " : " + getPlugTypeString(batteryPlug));
		
		// With no stored test result, shows the notice and the diagnosis button and hides the star
		// rating and status line.
		if (getLastTestBatteryRank().isEmpty()) {
			batteryNoticeTestTv.setVisibility(View.VISIBLE);
			goBatteryDiagBtn.setVisibility(View.VISIBLE);
			batterRankIv.setVisibility(View.GONE);  
			batteryStatusTv.setVisibility(View.GONE);
		} else  {
			
			batteryNoticeTestTv.setVisibility(View.GONE);
			goBatteryDiagBtn.setVisibility(View.GONE);
			batterRankIv.setVisibility(View.VISIBLE);  
			batteryStatusTv.setVisibility(View.VISIBLE);
			
			int lastTestHealth = getLastTestHealth();
			String rankString = getLastTestBatteryRank();
			
	        // "A" gives 5 stars, "B" gives 4, and any other value gives 1, ignoring case.
	        if (rankString.equalsIgnoreCase("A")) {
	        	batteryStatusTv.setText(getString(R.string.LOCALIZE_OVERVIEW_BATTERY_STATUS) + "：" + getString(R.string.LOCALIZE_OVERVIEW_BATTERY_STATUS_VERY_GOOD));
	        	batterRankIv.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.overview_star_5));
	        } else if (rankString.equalsIgnoreCase("B")) {
	        	batteryStatusTv.setText(getString(R.string.LOCALIZE_OVERVIEW_BATTERY_STATUS) + "：" + getString(R.string.LOCALIZE_OVERVIEW_BATTERY_STATUS_GOOD));
	        	batterRankIv.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.overview_star_4));
	        } else {
	        	batteryStatusTv.setText(getString(R.string.LOCALIZE_OVERVIEW_BATTERY_STATUS) + "：" + getString(R.string.LOCALIZE_OVERVIEW_BATTERY_STATUS_POOR));
	        	batterRankIv.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.overview_star_1)); 
	        }
		}
		
	}
	
	private int getLastTestHealth() {
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Battery_health", Context.MODE_PRIVATE);
		// Returns -1 when no health value has been stored.
		return sharedPreferences.getInt("KEY_LAST_TEST_HEALTH", -1);
		
	}

	private String getLastTestBatteryRank() {
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Battery_health", Context.MODE_PRIVATE);
		// Returns the default when no battery test result is stored; every caller treats an empty
		// result as no record.
		return sharedPreferences.getString("KEY_LAST_CONSUME_RESULT", "");
	}
    
    private String getStatusString(int status)
    {
        String statStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_STATUS_UNKNOWN);

        // Matches the BatteryManager status constants; any other value keeps the unknown text.
        if(status == BatteryManager.BATTERY_STATUS_CHARGING)
            statStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_STATUS_CHARGING);
        else if(status == BatteryManager.BATTERY_STATUS_DISCHARGING)
            statStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_STATUS_DISCHARGING);
        else if(status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
            statStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_STATUS_NOTCHARGING);
        else if(status == BatteryManager.BATTERY_STATUS_FULL)
            statStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_STATUS_FULL);

        return statStr;
    }

    private String getHealthString(int health)
    {
        String healthStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_HEALTH_UNKNOWN);

        // Matches the BatteryManager health constants; any other value, including the 0 default
        // from BatteryInfo, keeps the unknown text.
        if(health == BatteryManager.BATTERY_HEALTH_GOOD)
            healthStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_HEALTH_GOOD);
        else if(health == BatteryManager.BATTERY_HEALTH_DEAD)
            healthStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_HEALTH_DEAD);
        else if(health == BatteryManager.BATTERY_HEALTH_COLD)
            healthStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_HEALTH_COLD);
        else if(health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE)
            healthStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_HEALTH_OVERVOLT);
        else if(health == BatteryManager.BATTERY_HEALTH_OVERHEAT)
            healthStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_HEALTH_OVERHEAT);
        else if(health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE)
            healthStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_HEALTH_FAIL);

        return healthStr;
    }
    
    private String getPlugTypeString(int pluggedIn)
    {
        String plugTypeStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_PLUG_NOTPLUGGED);

        // Exact match on the plug constants; any other value, including 0, keeps the not-plugged
        // text.
        if(pluggedIn == BatteryManager.BATTERY_PLUGGED_AC)
            plugTypeStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_PLUG_AC);
        else if(pluggedIn == BatteryManager.BATTERY_PLUGGED_USB)
            plugTypeStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_PLUG_USB);
        else if(pluggedIn == BatteryManager.BATTERY_PLUGGED_WIRELESS)
            plugTypeStr = getActivity().getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_PLUG_WIRELESS);

        return plugTypeStr;
    }
  
	
	private void genTipBlock()
	{
		//Battery Tip Block Size
		int W10 = viewWidth/30;
		// Panels span the width minus two gutters and have the height of one row; with W10 36 and
		// viewWidth 1080 that is 1008 by 452.
		int w2 = (viewWidth - 2*W10);
		int h2 = (viewHeight - 4*W10)/3;
		batteryTipBlock = new Layer(getActivity(), w2, h2);
		
		batterRankIv = new ImageView(getActivity());
		batterRankIv.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.overview_star_0));
		// Placeholder texts and images here are replaced by the upd*Tip methods before a panel is
		// shown.
		batteryTipBlock.addLayer(batterRankIv, 340, 200, 400, 250);
		
		batteryStatusTv = customizeTextView("Battery Status : very good", TEXT_SIZE*7/8, 0, Gravity.CENTER, Color.DKGRAY);
		batteryTipBlock.addLayer(batteryStatusTv, 0, 450, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		batteryTechTv = customizeTextView("Tech : Li-ion", TEXT_SIZE*7/8, 0, Gravity.LEFT, Color.DKGRAY);
		batteryTipBlock.addLayer(batteryTechTv, 100, 1100, 390, RelativeLayout.LayoutParams.WRAP_CONTENT);
		batteryTempTv = customizeTextView("Temp. : 30°C", TEXT_SIZE, 0, Gravity.LEFT, Color.DKGRAY);
		batteryTipBlock.addLayer(batteryTempTv, 100, 1300, 390, RelativeLayout.LayoutParams.WRAP_CONTENT);
		batteryStatTv = customizeTextView("Status : Charging", TEXT_SIZE*7/8, 0, Gravity.LEFT, Color.DKGRAY);
		batteryTipBlock.addLayer(batteryStatTv, 100, 1500, 340, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		batteryHealTv = customizeTextView("Health : Good", TEXT_SIZE*7/8, 0, Gravity.LEFT, Color.DKGRAY);
		batteryTipBlock.addLayer(batteryHealTv, 590, 1100, 390, RelativeLayout.LayoutParams.WRAP_CONTENT);
		batteryVoltTv = customizeTextView("Volt : 4281mV", TEXT_SIZE*7/8, 0, Gravity.LEFT, Color.DKGRAY);
		batteryTipBlock.addLayer(batteryVoltTv, 590, 1300, 390, RelativeLayout.LayoutParams.WRAP_CONTENT);
		batteryPlugTv = customizeTextView("Plugged : AC", TEXT_SIZE*7/8, 0, Gravity.LEFT, Color.DKGRAY);
		batteryTipBlock.addLayer(batteryPlugTv, 590, 1500, 390, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		batteryTipBlock.setBackgroundResource(R.drawable.overview_block);
		
		//no record test 
		batteryNoticeTestTv = customizeTextView(getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_NO_RECORD), TEXT_SIZE, 0, Gravity.CENTER, Color.DKGRAY);
		batteryTipBlock.addLayer(batteryNoticeTestTv, 100, 200, 880, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The cast requires the host activity to be MainActivity; moveToBatteryPage switches the
		// app to its battery page.
		goBatteryDiagBtn = customizeButton(0, getString(R.string.LOCALIZE_OVERVIEW_GO_TO_DIAGNOSING_BATTERY), new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				//To Battery Consumption Page
				((MainActivity)getActivity()).moveToBatteryPage();
			}
		});
		goBatteryDiagBtn.setBackgroundResource(R.drawable.button_overview);
		goBatteryDiagBtn.setTextColor(Color.DKGRAY);
		batteryTipBlock.addLayer(goBatteryDiagBtn, 340, 620, 400, 320);
		
		RelativeLayout.LayoutParams lyp = new RelativeLayout.LayoutParams(w2, h2);
		lyp.leftMargin = W10;
		// The bottom row: top is 2*h2 + 3*W10, so panels cover the CPU/memory and network blocks
		// when open.
		lyp.topMargin = h2*2 + 3*W10;
		totalLayout.addView(batteryTipBlock, lyp);
		
		//Network Tip Block Size
		networkTipBlock = new Layer(getActivity(), w2, h2);

		TextView networkUsedTitleTv = customizeTextView(getString(R.string.LOCALIZE_OVERVIEW_MOBILE_DATA_USED), TEXT_SIZE*9/8, 0, Gravity.CENTER, Color.DKGRAY);
		networkTipBlock.addLayer(networkUsedTitleTv, 0, 400, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		networkUpTv = customizeTextView("Upload : 35 mb", TEXT_SIZE, 0, Gravity.LEFT, Color.DKGRAY);
		networkTipBlock.addLayer(networkUpTv, 360, 1000, 400, RelativeLayout.LayoutParams.WRAP_CONTENT);
		networkDonwTv = customizeTextView("Download : 360 mb", TEXT_SIZE, 0, Gravity.LEFT, Color.DKGRAY);
		networkTipBlock.addLayer(networkDonwTv, 360, 1200, 400, RelativeLayout.LayoutParams.WRAP_CONTENT);
		networkSinceTv = customizeTextView("Since : 2020-08-11", TEXT_SIZE, 0, Gravity.LEFT, Color.DKGRAY);
		networkTipBlock.addLayer(networkSinceTv, 360, 1400, 400, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		ImageView resetIv = new ImageView(getActivity());
		resetIv.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.overview_reset));
		// Asks for confirmation, then clears the mobile counters through resetCellData.
		resetIv.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				showCellDiag();
			}
		});
		networkTipBlock.addLayer(resetIv, 700, 1400, 200, 200);
		
		networkTipBlock.setBackgroundResource(R.drawable.overview_block);
		
		// The same layout params place all four panels at one spot; hideTipBlock keeps more than
		// one from showing.
		totalLayout.addView(networkTipBlock, lyp);
		
		//Storage Tip Block Size
		storageTipBlock = new Layer(getActivity(), w2, h2);
		
		storageRankIv = new ImageView(getActivity());
		storageRankIv.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.overview_star_0));
		storageTipBlock.addLayer(storageRankIv, 340, 200, 400, 250);
		
		storageStatusTv = customizeTextView("Storage Status : Less than 2GB. Please delete/backup ralely used apps or data.", TEXT_SIZE*7/8, 0, Gravity.CENTER, Color.DKGRAY);
		storageTipBlock.addLayer(storageStatusTv, 0, 600, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		TextView tv = customizeTextView(R.string.LOCALIZE_OVERVIEW_HDDSD_TIP_HDD, TEXT_SIZE*7/8, 0, Gravity.LEFT, Color.DKGRAY);
		storageTipBlock.addLayer(tv, 100, 1100, 390, RelativeLayout.LayoutParams.WRAP_CONTENT);
		internalTotalTv = customizeTextView("Total : 60.05 GB", TEXT_SIZE*7/8, 0, Gravity.LEFT, Color.DKGRAY);
		storageTipBlock.addLayer(internalTotalTv, 100, 1300, 390, RelativeLayout.LayoutParams.WRAP_CONTENT);
		internalFreeTv = customizeTextView("Free : 1.23 GB", TEXT_SIZE*7/8, 0, Gravity.LEFT, Color.DKGRAY);
		storageTipBlock.addLayer(internalFreeTv, 100, 1500, 390, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		tv = customizeTextView(R.string.LOCALIZE_OVERVIEW_HDDSD_TIP_SD, TEXT_SIZE*7/8, 0, Gravity.LEFT, Color.DKGRAY);
		storageTipBlock.addLayer(tv, 590, 1100, 340, RelativeLayout.LayoutParams.WRAP_CONTENT);
		externalTotalTv = customizeTextView("Total : - -", TEXT_SIZE*7/8, 0, Gravity.LEFT, Color.DKGRAY);
		storageTipBlock.addLayer(externalTotalTv, 590, 1300, 390, RelativeLayout.LayoutParams.WRAP_CONTENT);
		externalFreeTv = customizeTextView("Free : - -", TEXT_SIZE*7/8, 0, Gravity.LEFT, Color.DKGRAY);
		storageTipBlock.addLayer(externalFreeTv, 590, 1500, 390, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		storageTipBlock.setBackgroundResource(R.drawable.overview_block);
		totalLayout.addView(storageTipBlock, lyp);
		
		//CPU/MEM Tip Block Size
		cpuTipBlock = new Layer(getActivity(), w2, h2);
		
		memoryRankIv = new ImageView(getActivity());
		memoryRankIv.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.overview_star_0));
		cpuTipBlock.addLayer(memoryRankIv, 340, 200, 400, 250);
		
		memStatusTv = customizeTextView("Memory Status : OK", TEXT_SIZE*7/8, 0, Gravity.CENTER, Color.DKGRAY);
		cpuTipBlock.addLayer(memStatusTv, 0, 600, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

		memTotalTv = customizeTextView("Memory : 3800 mb", TEXT_SIZE*7/8, 0, Gravity.LEFT, Color.DKGRAY);
		cpuTipBlock.addLayer(memTotalTv, 540, 1100, 510, RelativeLayout.LayoutParams.WRAP_CONTENT);
		memFreeTv = customizeTextView("Free : 1078 mb", TEXT_SIZE*7/8, 0, Gravity.LEFT, Color.DKGRAY);
		cpuTipBlock.addLayer(memFreeTv, 540, 1300, 510, RelativeLayout.LayoutParams.WRAP_CONTENT);
		memProcessTv = customizeTextView("Process : 1", TEXT_SIZE*7/8, 0, Gravity.LEFT, Color.DKGRAY);
		cpuTipBlock.addLayer(memProcessTv, 540, 1500, 510, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		cpuTipBlock.setBackgroundResource(R.drawable.overview_block);
		totalLayout.addView(cpuTipBlock, lyp);
		
		//cpuTipBlock relative layout
		int H1 = h2/4;
		int H2 = h2/7;
		int W1 = w2/4;
		int W2 = w2/2;
		int offsetH = (h2-H1-H2)/5;
		int coreCount;
		// Rounds the core count up to 2, 4 or 8 slots: 3 cores get 4 slots, and more than 8 cores
		// are capped at 8.
		if (numCore<=2) {
			coreCount = 2;
		} else if (numCore<=4) {
			coreCount = 4;
		} else {
			coreCount = 8;
		}
		int discount = W2/10;
		int coreLayoutT = H1+H2;
		int coreLayoutW = W2-discount*2;
		int coreLayoutH = h2-coreLayoutT-(h2/20);
		// Margins and the gap are fixed fractions of the grid: 32/200 of the width, 40/200 of the
		// height, and 3/200 of the width for the gap.
		int coreMarginW = coreLayoutW * 32 / 200;
		int coreMarginH = coreLayoutH * 40 / 200;
		int coreOffsetW = coreLayoutW * 3 / 200;
		
		int coreW = coreLayoutW - coreMarginW*2;
		int coreH = coreLayoutH - coreMarginH*2;
		// Two columns unless there are 2 cores, and four rows for 8 cores; in the 4-core example,
		// cells come out (276-6)/2 = 135 wide and (153-6)/2 = 73 tall.
		if (coreCount!=2) {
			coreW = (coreW - coreOffsetW)/2;
		}
		if (coreCount>4) {
			coreH = (coreH-coreOffsetW*3)/4;
		} else {
			coreH = (coreH-coreOffsetW)/2;
		}
		
		
		RelativeLayout cpuInfoLayout = new RelativeLayout(getActivity());
		cpuInfoLayout.setBackgroundResource(R.drawable.overview_tips_cpuimg);
		// The alpha also fades the core cells and their labels, since they are children of this
		// layout.
		cpuInfoLayout.setAlpha(0.5f);
		RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(coreLayoutW, coreLayoutH);
		layoutParams1.leftMargin = discount;
		layoutParams1.topMargin = coreLayoutT;
		cpuTipBlock.addView(cpuInfoLayout, layoutParams1);
		
		RelativeLayout.LayoutParams coreLayoutParams;
		coreLayout2 = new RelativeLayout[coreCount];
		coreUsageText2 = new TextView[coreCount];
		if (coreCount==2) {
			for(int coreIndex=0; coreIndex<2; coreIndex++)
			{
				coreLayout2[coreIndex] = new RelativeLayout(getActivity());
				// For 2 cores the cells stack in one column at topMargin coreH*index +
				// coreMarginH; index 0 gets the first grey and index 1 the second.
				boolean normalLine = ((coreIndex%2)+(coreIndex/2))%2 == 0;
	    		if (normalLine) {
	    			coreLayout2[coreIndex].setBackgroundColor(0xFFEEEEEE);
	    		} else {
	    			coreLayout2[coreIndex].setBackgroundColor(0xFFF0F0F0);
	    		}
	    		coreLayoutParams = new RelativeLayout.LayoutParams(coreW, coreH);
	    		coreLayoutParams.leftMargin = coreMarginW;
	    		coreLayoutParams.topMargin = coreH*coreIndex+coreMarginH;
	    		cpuInfoLayout.addView(coreLayout2[coreIndex], coreLayoutParams);
	    		
	    		coreUsageText2[coreIndex] = new TextView(getActivity());
	    		coreUsageText2[coreIndex].setText("");
	    		// Text size is in px from the cell height: one third here, one half for the 4 and
	    		// 8 core grids.
	    		coreUsageText2[coreIndex].setTextSize(TypedValue.COMPLEX_UNIT_PX, coreH/3);
	    		coreUsageText2[coreIndex].setTextColor(0xFF446D8C);
	    		coreUsageText2[coreIndex].setGravity(Gravity.CENTER);
	    		RelativeLayout.LayoutParams coreLP = new RelativeLayout.LayoutParams(coreW, coreH);
	    		coreLP.addRule(RelativeLayout.CENTER_IN_PARENT);
	    		coreLayout2[coreIndex].addView(coreUsageText2[coreIndex], coreLP);
			}
		} else if (coreCount==4) {
			for (int coreIndex=0; coreIndex<4; coreIndex++) {
				coreLayout2[coreIndex] = new RelativeLayout(getActivity());
    			coreLayout2[coreIndex].setBackgroundColor(0xFF4F829F);
    			coreLayoutParams = new RelativeLayout.LayoutParams(coreW, coreH);
    			// Even indices sit on the left and odd ones right-aligned; 0 and 1 sit at the top,
    			// 2 and 3 at the bottom, so the order is top-left, top-right, bottom-left,
    			// bottom-right.
    			if (coreIndex%2==0) {
    				coreLayoutParams.leftMargin = coreMarginW;
    			} else {
    				coreLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    				coreLayoutParams.rightMargin = coreMarginW;
    			}
    			if (coreIndex/2==0) {
    				coreLayoutParams.topMargin = coreMarginH;
    			} else {
    				coreLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    				coreLayoutParams.bottomMargin = coreMarginH;
    			}
    			cpuInfoLayout.addView(coreLayout2[coreIndex], coreLayoutParams);
    			
    			coreUsageText2[coreIndex] = new TextView(getActivity());
	    		coreUsageText2[coreIndex].setTypeface(coreUsageText2[coreIndex].getTypeface(), Typeface.BOLD);
	    		coreUsageText2[coreIndex].setTextSize(TypedValue.COMPLEX_UNIT_PX, coreH/2);
	    		coreUsageText2[coreIndex].setTextColor(0xFFFFFFFF);
	    		coreUsageText2[coreIndex].setGravity(Gravity.CENTER);
	    		RelativeLayout.LayoutParams coreLP = new RelativeLayout.LayoutParams(coreW, coreH);
	    		coreLP.addRule(RelativeLayout.CENTER_IN_PARENT);
	    		coreLayout2[coreIndex].addView(coreUsageText2[coreIndex], coreLP);
			} 
    	
		} else if (coreCount==8) {
			for (int i=0; i<8; i++) {
				coreLayout2[i] = new RelativeLayout(getActivity());
    			coreLayout2[i].setBackgroundColor(0xFF4F829F);
    			coreLayoutParams = new RelativeLayout.LayoutParams(coreW, coreH);
    			// Same left and right split as the 4-core grid, with i/2 as the row number from 0
    			// to 3.
    			if (i%2==0) {
    				coreLayoutParams.leftMargin = coreMarginW;
    			} else {
    				coreLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    				coreLayoutParams.rightMargin = coreMarginW;
    			}
    			// upper rows hang from the top, lower rows are aligned to the bottom
    			if (i/2 < coreCount/2/2) {
    				coreLayoutParams.topMargin = coreMarginH+(coreH+coreOffsetW)*(i/2);
    			} else {
    				coreLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    				// coreCount/2/2 is 2 here, so row 2 gets a factor of 2-(2-1) = 1 and sits one
    				// cell plus gap above row 3, which gets 0 and sits on the bottom margin.
    				coreLayoutParams.bottomMargin = coreMarginH+(coreH+coreOffsetW)*(coreCount/2/2 - (i/2 - 1));
    			}
    			cpuInfoLayout.addView(coreLayout2[i], coreLayoutParams);
    			
    			coreUsageText2[i] = new TextView(getActivity());
	    		coreUsageText2[i].setTypeface(coreUsageText2[i].getTypeface(), Typeface.BOLD);
	    		coreUsageText2[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, coreH/2);
	    		coreUsageText2[i].setTextColor(0xFFFFFFFF);
	    		coreUsageText2[i].setGravity(Gravity.CENTER);
	    		RelativeLayout.LayoutParams coreLP = new RelativeLayout.LayoutParams(coreW, coreH);
	    		coreLP.addRule(RelativeLayout.CENTER_IN_PARENT);
	    		coreLayout2[i].addView(coreUsageText2[i], coreLP);
			}
		}
		
		// Panels start hidden. slideUp makes one visible, and slideDown fades it to alpha 0 and hides it.
		batteryTipBlock.setVisibility(View.INVISIBLE);		
		networkTipBlock.setVisibility(View.INVISIBLE);
		cpuTipBlock.setVisibility(View.INVISIBLE);
		storageTipBlock.setVisibility(View.INVISIBLE);
	}
	
private void showCellDiag()
{

    // Confirmation dialog before clearing the mobile counters; Cancel only closes it.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // Add the buttons
    builder.setTitle(R.string.LOCALIZE_OVERVIEW_NETWORK_USAGE_RESET_ALERT_TITLE);
    builder.setMessage(R.string.LOCALIZE_OVERVIEW_NETWORK_USAGE_RESET_ALERT_MSG_MOBILE);
    builder.setPositiveButton(R.string.LOCALIZE_OVERVIEW_NETWORK_USAGE_RESET_ALERT_OK, new DialogInterface.OnClickListener() {
    	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			resetCellData();			
		}
    });
    		
    builder.setNegativeButton(R.string.LOCALIZE_OVERVIEW_NETWORK_USAGE_RESET_ALERT_CANCEL, new DialogInterface.OnClickListener() {	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
		}
    });
    		
    // Create the AlertDialog object and show it
    builder.create().show();
}

private void showWifiDiag()
{

    // Same confirmation for the Wi-Fi counters, ending in resetWifiData.
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    // Add the buttons
    builder.setTitle(R.string.LOCALIZE_OVERVIEW_NETWORK_USAGE_RESET_ALERT_TITLE);
    builder.setMessage(R.string.LOCALIZE_OVERVIEW_NETWORK_USAGE_RESET_ALERT_MSG_WIFI);
    builder.setPositiveButton(R.string.LOCALIZE_OVERVIEW_NETWORK_USAGE_RESET_ALERT_OK, new DialogInterface.OnClickListener() {
    	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			resetWifiData();			
		}
    });
    		
    builder.setNegativeButton(R.string.LOCALIZE_OVERVIEW_NETWORK_USAGE_RESET_ALERT_CANCEL, new DialogInterface.OnClickListener() {	
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
		}
    });
    		
    // Create the AlertDialog object and show it
    builder.create().show();
}

private void resetCellData()
{
	// Stamps the reset date with SQLite CURRENT_TIMESTAMP, then zeroes both mobile counters.
	// updNetTip redraws the panel, and the block shows the new total after the next
	// getCellularValue and updateView.
	FriendDbHelper.execSQL(getActivity(), "phonedoctor.db", "UPDATE APP_CONFIG SET VALUE=CURRENT_TIMESTAMP WHERE KEY='MOBILE_SIZE_RESET_DATE'");
	FriendDbHelper.execSQL(getActivity(), "phonedoctor.db", "UPDATE APP_CONFIG SET VALUE=0 WHERE KEY IN ('MOBILE_UPLOAD_CUMSIZE', 'MOBILE_DOWNLOAD_CUMSIZE')");
	updNetTip();
}

private void resetWifiData()
{
	// Wi-Fi counterpart of resetCellData, using the WIFI keys.
	FriendDbHelper.execSQL(getActivity(), "phonedoctor.db", "UPDATE APP_CONFIG SET VALUE=CURRENT_TIMESTAMP WHERE KEY='WIFI_SIZE_RESET_DATE'");
	FriendDbHelper.execSQL(getActivity(), "phonedoctor.db", "UPDATE APP_CONFIG SET VALUE=0 WHERE KEY IN ('WIFI_UPLOAD_CUMSIZE', 'WIFI_DOWNLOAD_CUMSIZE')");
	updNetTip();
}
	
	private void updCpumemTip()
	{
		ActivityManager actvityManager = (ActivityManager) (getActivity().getSystemService( Context.ACTIVITY_SERVICE ));
		// The process count is the number of entries from getRunningAppProcesses.
		memProcessTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_CPUMEM_TIP_PROCNUM) + " : " + actvityManager.getRunningAppProcesses().size());
		long[] mem = Util.getMemInfo(); //kbytes
		if(mem != null)
		{
			// mem[0] is taken as total and mem[1] as free, in kB, shown as whole MB.
			memTotalTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_CPUMEM_TIP_MEMTOTAL) + " : " + (long)(mem[0]/1024) + " MB");
			memFreeTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_CPUMEM_TIP_MEMFREE) + " : " + (long)(mem[1]/1024) + " MB");
		}
		if(mem == null)
			return;
		
		Bitmap bm = null;
		// Used percent is (total - free)*100/total in integer math. For 4,000,000 kB total and
		// 100,000 free this is 97, which is at least 95, giving 3 stars and the NG1 text; below 95
		// gives 5 stars.
		int usedRation = (int)((mem[0] - mem[1]) * 100 / mem[0]);
		if(usedRation >= 95)
		{
			bm = Util.readBitMap(getActivity(), R.drawable.overview_star_3);
			memStatusTv.setText(R.string.LOCALIZE_OVERVIEW_MEMORY_NG1);
		}
		else
		{
			bm = Util.readBitMap(getActivity(),R.drawable.overview_star_5);
			memStatusTv.setText(R.string.LOCALIZE_OVERVIEW_MEMORY_GOOD);
		}
		
		if(bm != null)
			memoryRankIv.setImageBitmap(bm);
	}
	
	private void updHddsdTip()
	{
		
		// Totals are read fresh and converted to MB; free values come from the hddVal and sdVal
		// cached by the last refresh.
		long hddTotal = Util.getTotalExtSize() / 1024 / 1024;
		long sdTotal = Util.getTotalSDCardSize() / 1024 / 1024;
		long hddFree = hddVal;
		long sdFree = sdVal;
		String strHdd, strSd;
		
		// Under 1024 MB shows whole MB; otherwise GB rounded to two decimals, so 61,491 MB shows
		// about 60.05 GB.
		if (hddTotal < 1024L)
		{
			strHdd = Long.toString(hddTotal) + " MB";
		}
		else
		{
			strHdd = Float.toString(Util.round(hddTotal / 1024.0f, 2)) + " GB";
		}
		
		if (sdTotal < 1024L)
		{
			strSd = Long.toString(sdTotal) + " MB";
		}
		else
		{
			strSd = Float.toString(Util.round(sdTotal / 1024.0f, 2)) + " GB";
		}
		
		
		internalTotalTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_HDDSD_TIP_HDD_TOTAL) + " : " + strHdd);
		// An SD total of exactly 0 shows "--" for both SD lines.
		if(Util.getTotalSDCardSize() != 0)
			externalTotalTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_HDDSD_TIP_SD_TOTAL) + " : " + strSd);
		else 
			externalTotalTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_HDDSD_TIP_SD_TOTAL) + " : " + "--");

		if(hddFree < 1024L)
			internalFreeTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_HDDSD_TIP_HDD_FREE) + " : " + hddFree + " MB");
		else
			internalFreeTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_HDDSD_TIP_HDD_FREE) + " : " + String.format("%.2f GB", hddFree/1024.0f));
		if (Util.getTotalSDCardSize()==0)
		{
			externalFreeTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_HDDSD_TIP_SD_FREE) + " : " + "--");
		}
		else
		{
			if(sdFree < 1024L)
				externalFreeTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_HDDSD_TIP_SD_FREE) + " : " + sdFree + " MB");
			else
				externalFreeTv.setText(getActivity().getString(R.string.LOCALIZE_OVERVIEW_HDDSD_TIP_SD_FREE) + " : " + String.format("%.2f GB", sdFree/1024.0f));
		}
		
		Bitmap bm = null;
		// Rates internal free space only: 2048 MB or more gives 5 stars, 1024 MB or more gives 3,
		// and less gives 1. For example, 1500 MB gives 3 stars and the NG3 text.
		if(hddFree >= 2048L)
		{
			bm = Util.readBitMap(getActivity(), R.drawable.overview_star_5);
			storageStatusTv.setText(R.string.LOCALIZE_OVERVIEW_HDD_GOOD);
		}
		else if(hddFree >= 1024L)
		{
			bm = Util.readBitMap(getActivity(), R.drawable.overview_star_3);
			storageStatusTv.setText(R.string.LOCALIZE_OVERVIEW_HDD_NG3);
		}
		else
		{
			bm = Util.readBitMap(getActivity(), R.drawable.overview_star_1);
			storageStatusTv.setText(R.string.LOCALIZE_OVERVIEW_HDD_NG4);
		}
		
		if(bm != null)
			storageRankIv.setImageBitmap(bm);
	}
	
	private void updNetTip()
	{
		Cursor cursor = null;
        try
        {
            // Fetches all four counters, but only the MOBILE rows update the panel text.
            String select = "SELECT KEY, VALUE FROM APP_CONFIG WHERE KEY IN ('WIFI_UPLOAD_CUMSIZE', 'WIFI_DOWNLOAD_CUMSIZE', 'MOBILE_UPLOAD_CUMSIZE', 'MOBILE_DOWNLOAD_CUMSIZE')";
            cursor = FriendDbHelper.rawQuery(getActivity(), "phonedoctor.db", select, null);
            // A null cursor returns from the method, which also skips the reset-date query below.
            if(cursor == null)
                return;
            if(cursor.getCount() == 0)
            {

            }
            else
            {	
                cursor.moveToFirst();

    			// The first row is handled before the loop and the rest inside it. Each value goes
    			// from bytes to MB, and above 10240 MB it is shown in GB with two decimals.
    			long totalSize = cursor.getLong(1)/1024/1024;           
    			String strSize;

    			if (totalSize > 10240L) {
    				float gigaSize = Util.round(totalSize / 1024.0f, 2); 
    				strSize = Float.toString(gigaSize) + " GB";
    			} else {
    				strSize = Long.toString(totalSize) + " MB";
    			}

	    		if(cursor.getString(0).equals("MOBILE_UPLOAD_CUMSIZE"))
	    			networkUpTv.setText(String.format("%1$s：%2$s", getString(R.string.LOCALIZE_OVERVIEW_NETWORK_USAGE_UPLOAD), strSize));
	    		else if(cursor.getString(0).equals("MOBILE_DOWNLOAD_CUMSIZE"))
	    			networkDonwTv.setText(String.format("%1$s：%2$s", getString(R.string.LOCALIZE_OVERVIEW_NETWORK_USAGE_DOWNLOAD), strSize));
                while(cursor.moveToNext())
                {
                	totalSize = cursor.getLong(1)/1024/1024;
        			
        			if (totalSize>10240L) {
        				float gigaSize = Util.round(totalSize / 1024.0f, 2); 
        				strSize = Float.toString(gigaSize) + " GB";
        			} else {
        				strSize = Long.toString(totalSize) + " MB";
        			}

        			if(cursor.getString(0).equals("MOBILE_UPLOAD_CUMSIZE"))
        				networkUpTv.setText(String.format("%1$s：%2$s", getString(R.string.LOCALIZE_OVERVIEW_NETWORK_USAGE_UPLOAD), strSize));
        			else if(cursor.getString(0).equals("MOBILE_DOWNLOAD_CUMSIZE")) {
        				networkDonwTv.setText(String.format("%1$s：%2$s", getString(R.string.LOCALIZE_OVERVIEW_NETWORK_USAGE_DOWNLOAD), strSize));
        			}
                }
            }
            cursor.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(cursor != null)
                    cursor.close();
            }
            catch(Throwable t) { }
        }
        
        try
        {
            // strftime turns the stored timestamp into YYYY-MM-DD; only the mobile reset date is
            // shown.
            String select = "SELECT KEY, strftime('%Y-%m-%d',VALUE) FROM APP_CONFIG WHERE KEY IN ('WIFI_SIZE_RESET_DATE', 'MOBILE_SIZE_RESET_DATE')";
            cursor = FriendDbHelper.rawQuery(getActivity(), "phonedoctor.db", select, null);
            if(cursor == null)
                return;
            if(cursor.getCount() == 0)
            {
            	
            }
            else
            {	
                cursor.moveToFirst();
                
    			if(cursor.getString(0).equals("MOBILE_SIZE_RESET_DATE")){
    				networkSinceTv.setText(cursor.getString(1));
    			}
    				
                while(cursor.moveToNext())
                {
        			if(cursor.getString(0).equals("MOBILE_SIZE_RESET_DATE")){
        				networkSinceTv.setText(cursor.getString(1));
        			}
                }
            }
            cursor.close();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if(cursor != null)
                    cursor.close();
            }
            catch(Throwable t) { }
        }
	}
	
	private BroadcastReceiver BatteryInfo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // level/scale gives the charge fraction: 45 of 100 gives 0.45. The defaults avoid a
            // division by zero when the extras are missing.
            int level = intent.getIntExtra("level", 0);
            int scale = intent.getIntExtra("scale", 100);
            boolean present = intent.getBooleanExtra("present", false);

            // When no battery is present the fields keep their old values and only a log line is
            // written.
            if(present)
            {
                batteryVal = (float)level / (float)scale;
                batteryTech = intent.getStringExtra("technology");
                batteryTemp = intent.getIntExtra("temperature", 0);
                batteryVolt = intent.getIntExtra("voltage", 0);
                batteryStat = intent.getIntExtra("status", 0);
                batteryPlug = intent.getIntExtra("plugged", 0);
                batteryHeal = intent.getIntExtra("health", 0);
                
                // The open panel is refreshed live only when showBlkId is 1.
                if(showBlkId == 1)
                	updBatteryTip();
            }
            else
            {
            	Log.v("Overview", "Battery not present!!!");
            }
        }

    };
    
    /**
     * Short names for the RelativeLayout size constants.
     */
    protected final int MATCH_PARENT = RelativeLayout.LayoutParams.MATCH_PARENT;
	protected final int WRAP_CONTENT = RelativeLayout.LayoutParams.WRAP_CONTENT;

    
    public void slideUp(View view)
	{
    	// The view is made visible and opaque first, because slideDown leaves it INVISIBLE with
    	// alpha 0.
    	view.setVisibility(View.VISIBLE);
    	view.setAlpha(1);
		// Slides in from one view height below to its place over 100 ms; fillAfter keeps the end
		// position.
		TranslateAnimation animate = new TranslateAnimation(0, 0, view.getHeight(), 0);
		animate.setDuration(100);
		animate.setFillAfter(true);
		view.startAnimation(animate);
		
		// The listener is attached after startAnimation; the animation begins on the next drawing
		// pass, so onAnimationStart still sets isBlkAnimating.
		animate.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				isBlkAnimating = true;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				isBlkAnimating = false;
			}
		});
	}
	
	/**
	 * Slides the panel down by its height, then makes it transparent and INVISIBLE. The
	 * battery diagnosis button is hidden whichever panel closes.
	 */
	public void slideDown(View view){			
		goBatteryDiagBtn.setVisibility(View.GONE);
		TranslateAnimation animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, view.getHeight());
		animation.setDuration(100L);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener(){
			public void onAnimationEnd(Animation arg0){
				isBlkAnimating = false;
				// Alpha goes to 0 before clearAnimation, so the view is already transparent when
				// the translation is removed and it is no longer shown below its place.
				view.setAlpha(0);
				view.clearAnimation();
				view.setVisibility(View.INVISIBLE);
			}

			public void onAnimationRepeat(Animation arg0){
			}

			public void onAnimationStart(Animation arg0){
				isBlkAnimating = true; 
			}
		});
	
		view.startAnimation(animation);
	}
	
	private Runnable refreshRunnable = new Runnable()
	{
		public void run()
		{
			try {
				// First update after 5 seconds. The loop then posts at once, sleeps 10 seconds and
				// re-reads every value, so each later post shows readings taken just before it.
				Thread.sleep(5000);
				refreshHandler.sendEmptyMessage(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// Exits once onPause sets isPaused; an interrupt during a sleep is logged and the flag
			// is checked again.
			while (!isPaused)
			{
				refreshHandler.sendEmptyMessage(0);
				try
				{
					Thread.sleep(10000);
					// The readings run on this background thread; only updateView, reached through
					// refreshHandler, touches views.
					getBatteryValue();
					getHDDValue();
					getSDValue();
					getMEMValue();
					getCPUValue();
					getWifiValue();
					getCellularValue();
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
		}
	};
	
	/**
	 * Created with the constructing thread's Looper, so handleMessage and updateView run on that
	 * thread, which is the UI thread for a fragment.
	 */
	private Handler refreshHandler = new Handler() 
	{  
	    public void handleMessage(Message msg) {  
	        updateView();
	        super.handleMessage(msg);  
	    }  
	}; 
	

private void queryCheckup()
{
	Cursor cursor = null;
    try
    {
        // t counts enabled, supported items per group. d counts those with a result other than -1,
        // with SCORE 0 when every score is 100, 2 when the lowest is 0, and 1 otherwise. p counts
        // done items scoring 100. The left joins keep groups with nothing done, and only groups up
        // to 3 are returned.
        String select = "SELECT t.item_group, t.total, d.DONE, d.PASS, d.SCORE "
        		      + "FROM ( "
        		      + "SELECT item_group, COUNT(*) AS TOTAL FROM CHECKUP_INFO WHERE item_enabled=1 AND item_support=1 GROUP BY item_group ORDER BY item_group) t "
        		      + "LEFT JOIN ("
        		      + "SELECT d.item_group, d.DONE, d.SCORE, p.PASS FROM ("
        		      + "SELECT item_group, COUNT(*) AS DONE, CASE WHEN MIN(item_score)=100 THEN 0 WHEN MIN(item_score)=0 THEN 2 ELSE 1 END AS SCORE FROM CHECKUP_INFO WHERE item_enabled=1 AND item_result!=-1 AND item_support=1 GROUP BY item_group ORDER BY item_group) d "
        		      + "LEFT JOIN (SELECT item_group, COUNT(*) AS PASS FROM CHECKUP_INFO WHERE item_enabled=1 AND item_result!=-1 AND item_score=100 AND item_support=1 GROUP BY item_group ORDER BY item_group) p "
        		      + "ON d.item_group = p.item_group"
        		      + ") d ON t.item_group = d.item_group "
        		      + "WHERE t.item_group <= 3";
        cursor = FriendDbHelper.rawQuery(getActivity(), "phonedoctor.db", select, null);
        if(cursor == null)
            return;
        if(cursor.getCount() == 0)
        {
        	
        }
        else
        {	
            cursor.moveToFirst();
            // The group number is used as the array index; the arrays have five slots, and the
            // query limits groups to 3 or less.
            int group = cursor.getInt(0);
    		
            itemNum[group] = cursor.getInt(1);
    		itemDoneNum[group] = cursor.getInt(2);
    		itemPassNum[group] = cursor.getInt(3);
    		itemStat[group] = cursor.getInt(4);
    			
            while(cursor.moveToNext())
            {
            	group = cursor.getInt(0);
            	
            	itemNum[group] = cursor.getInt(1);
        		itemDoneNum[group] = cursor.getInt(2);
        		itemPassNum[group] = cursor.getInt(3);
        		itemStat[group] = cursor.getInt(4);
            }
        }
        cursor.close();
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
    finally
    {
        try
        {
            if(cursor != null)
                cursor.close();
        }
        catch(Throwable t) { }
    }
    
    try
    {
        // Total run count over all checkup items, stored in itemPlayTimes.
        String select = "SELECT SUM(item_times) as times FROM CHECKUP_INFO";
        cursor = FriendDbHelper.rawQuery(getActivity(), "phonedoctor.db", select, null);
        // A null cursor here returns after the group counters are already filled.
        if(cursor == null)
            return;
        if(cursor.getCount() == 0)
        {
        	
        }
        else
        {	
            cursor.moveToFirst();
  			
            itemPlayTimes = cursor.getInt(0);
        }
        cursor.close();
    }
    catch(Exception e)
    {
        e.printStackTrace();
    }
    finally
    {
        try
        {
            if(cursor != null)
                cursor.close();
        }
        catch(Throwable t) { }
    }
}
}
