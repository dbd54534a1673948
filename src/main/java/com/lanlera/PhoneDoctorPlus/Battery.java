/*
 * Runs two battery diagnostics inside a tab fragment and shows a saved report for each: a
 * discharge test that keeps the CPU busy for ten minutes, and a charge test that times a
 * one-percent rise on an AC charger. The widgets are built in code once the first layout pass
 * gives the fragment a size. That build makes a scrolling overview with start and report buttons,
 * plus four full-screen layers that are shown or hidden to switch screens. A start button checks
 * the level and the charger, then registers a battery receiver whose first matching status
 * broadcast actually starts the test. Because of this, isRunning, the timers and the receivers are
 * shared state that every start, stop and terminate path must keep in step. While a test runs,
 * battery property samples are collected into lists, sent as JSON through RESTHelper on a worker
 * thread, and the results are written to SharedPreferences, which the report screens read back.
 */
package com.lanlera.PhoneDoctorPlus;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.base.view.CustomToast;
import com.base.view.Layer;
import com.github.iielse.switchbutton.SwitchView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lanlera.PhoneDoctorPlus.Service.MonitorBatteryTemperature;
import com.lanlera.PhoneDoctorPlus.entity.IIModel;
import com.lanlera.PhoneDoctorPlus.entity.ILModel;
import com.lanlera.PhoneDoctorPlus.util.BatteryInfoUtil;
import com.lanlera.PhoneDoctorPlus.util.DeviceInfoUtil;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Battery extends Fragment {
    /**
     * Name of the SharedPreferences file used by both tests. The discharge test keeps its date
     * under KEY_LAST_TEST_DATE and its rank, range and time under the KEY_LAST_CONSUME_* keys,
     * while the charge test uses the KEY_LAST_CHARGE_* keys.
     */
    public static final String SHARED_PREF_NAME_BATTERY = "Battery_health";
    public static final String KEY_LAST_TEST_DATE = "KEY_LAST_TEST_DATE";
    public static final String KEY_LAST_TEST_HEALTH = "KEY_LAST_TEST_HEALTH";
    public static final String KEY_LAST_CONSUME_PERCENT_TO= "KEY_LAST_CONSUME_PERCENT_TO";
    public static final String KEY_LAST_CONSUME_RESULT= "KEY_LAST_CONSUME_RESULT";
    public static final String KEY_LAST_CONSUME_TIME = "KEY_LAST_CONSUME_TIME";
    public static final String KEY_LAST_CHARGE_TEST_DATE= "KEY_LAST_CHARGE_TEST_DATE";
    public static final String KEY_LAST_CHARGE_PERCENT_TO= "KEY_LAST_CHARGE_PERCENT_TO";
    public static final String KEY_LAST_CHARGE_RESULT= "KEY_LAST_CHARGE_RESULT";
    public static final String KEY_LAST_CHARGE_TIME = "KEY_LAST_CHARGE_TIME";
    /**
     * Root view inflated once; while isAlived is set, onCreateView returns this same instance, so
     * the widgets genBattery added to it and the fields pointing at them stay valid.
     */
    private View view;
    private Fragment mFragment;
    private RelativeLayout totalLayout;
    private DisplayMetrics metrics;
    /**
     * Size seen at the last global layout pass; both start at 0, so the first real layout differs
     * in width and height and triggers genBattery.
     */
    private int screenWidth, screenHeight;

    /**
     * Latest level fraction and status written by the BatteryInfo receiver; the level is
     * level/scale, e.g. 85/100 gives 0.85.
     */
    private float batteryVal = (float) 0.01;
    private int batteryStat = 1;
    private int batteryBodyLength = 1;
    /**
     * Rebuilt at each test start to log a FeaturesRanking event whose Action names the test kind.
     */
    private Bundle bundleFeaturesRanking;

    protected int WIDTH_PIXELS, HEIGHT_PIXELS;
    private Layer batteryOverviewLayer, batteryConsumeDiagLayer,batteryChargeDiagLayer;
    private Layer batteryConsumeReportLayer,batteryChargeReportLayer;
    private ScrollView scrollView;
    private SwitchView notifyOverheatSwitch;
    private int chargeStepBarWidth = 1;
    private int mainColor;
    private int[] chargeHealthResult;

    protected final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    protected final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * View ids for the buttons built by customizeButton and matched in buttonClickListener's
     * switch; each must be distinct and above 0, because customizeButton sets the id only when it
     * is positive.
     */
    private final int BTN_START_CONSUME=0x00001;
    private final int BTN_CHECK_CONSUME=0x00002;
    private final int BTN_CONSUME_DIAG_BACK=0x00003;
    private final int BTN_RETRY=0x00004;
    private final int BTN_FINISH=0x00005;
    private final int BTN_START_CHARGE = 0x000006;
    private final int BTN_CHECK_CHARGE = 0x000007;
    private final int BTN_CHARGE_DIAG_BACK = 0x000008;
    private final int BTN_CHARGE_RETRY = 0x000009;

    /**
     * Test lengths in milliseconds. The discharge length divided by 1000 (600) is also the period
     * sent when a discharge run finishes. The charge length limits each step, because the charge
     * timer is restarted when the warm-up step ends.
     */
    private final int BATTERY_CONSUME_TEST_TIME=600*1000;//10 mins
    private final int BATTERY_CHARGE_TEST_TIME =5*60*1000;//5 mins

    /**
     * The discharge test starts only when getBatteryPercentage returns 70 to 90 inclusive; e.g. 69
     * or 91 shows the not-in-range dialog instead.
     */
    private final int MIN_CONSUME_TEST_PERCENTAGE=70;
    private final int MAX_CONSUME_TEST_PERCENTAGE=90;

    /**
     * The charge test accepts 40 to 80 inclusive; below 40 and above 80 each show their own
     * dialog.
     */
    private final int MIN_CHARGE_TEST_PERCENTAGE=40;
    private final int MAX_CHARGE_TEST_PERCENTAGE=80;

    /**
     * passSecond scales STANDARD_SECOND by the device capacity over STANDARD_MAH when that
     * capacity is positive: 3000 mAh gives (3000/4000)*280 = 210, while a capacity of 0 keeps 280.
     */
    private final int STANDARD_MAH=4000;
    private final int STANDARD_SECOND=280;
    private int passSecond=280;

    private TextView diagnosticPercentageTv;
    private TextView diagnosticWarnTv;
    private TextView batteryConsumePercentTv;
    private TextView batteryConsumeTimeTv;
    private TextView batteryConsumeStateTv;
    private TextView batteryConsumeEstTv;
    private TextView batteryConsumeLastTestTv;
    /**
     * countDownTimer drives the ten-minute discharge run, progressDialogCdt limits how long the
     * upload progress dialog stays up, and chargeTimer limits each charge step. A CountDownTimer
     * posts its callbacks to the looper of the thread that creates it, which for the click and
     * receiver paths here is the main thread.
     */
    private CountDownTimer countDownTimer;//test 10 mins
    private  CountDownTimer progressDialogCdt;
    private  CountDownTimer chargeTimer;
    private MainActivity mainActivity;
    /**
     * Battery capacity from DeviceInfoUtil truncated to int; it is sent as the mah field of both
     * uploads, and passSecond is rescaled from it only when it is positive.
     */
    private int rawCapacity=0;
    private int batteryHealth=100;

    /**
     * Filter built in onCreate and used by getMoreBatteryData; registerReceiver(null, filter) with
     * it returns the current sticky battery-changed intent without registering anything.
     */
    private IntentFilter ifilter;
    private Intent intentBattery;
    private TextView batteryChargePercentTv;
    private TextView batteryChargeTimeTv;
    private TextView batteryChargeEstTv;
    private   TextView batteryChargeStateTv;
    private  TextView batteryChargeLastTestTv;
    /**
     * Static flag read by cpuRunnable's loop, both test receivers and the focus listener. Start
     * methods set it and stop methods clear it. The diagnostic start methods clear it before
     * registering their receiver, so the first matching broadcast starts the test.
     */
    public static boolean isRunning;
    /**
     * Window brightness captured in onCreate before any test changes it; both stop methods restore
     * it, so a value of -1 (no override) hands brightness back to the system setting.
     */
    private float savedBrightness=0f;
    private  float TESTING_BRIGHTNESS=0.5f;
    private boolean isWiFiEnabled=false;
    private boolean isMobileEnabled=false;
    private boolean isGPSEnabled=false;
    private boolean isBTEnabled=false;
    private JsonHelper jsonHelper;
    /**
     * Tracks registerRecv; onPause clears it so the next onResume calls registerRecv again.
     */
    private boolean isRecvRegisterd = false;
	private int showBlkId = -1;
	/**
	 * Set at the end of the first onStart; afterwards onCreateView reuses view, and onStart
	 * returns before adding another layout listener.
	 */
	private boolean isAlived = false;
	private boolean isBlkAnimating = false;

	private Thread refreshThread = null;
	private boolean isPaused = false;

    private ValueAnimator initAnim;
    private ValueAnimator repeatAnim;
    private ImageView chargePath1;
    private ImageView chargePath2;
    private TextView timeTv1;
    private TextView timeTv2;
    private TextView timeTv3;
    private TextView timeTv4;
    private TextView timeLineTv;
    /**
     * Which test started last; the focus listener uses it to choose between terminateChargeTest
     * and terminateConsumeTest.
     */
    private TestStage testStage;

    /**
     * Labels the two test kinds; toString returns the label passed to the constructor.
     */
    enum TestStage{
        Consume("Consume"),Charge("Charge");
        private final String name;

        TestStage(String name) {
            this.name=name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    //region private fields for charge
    private final int[] chargeThreshold={20*1000,180*1000}; //20s, 180s
    /**
     * Outcome of the last charge run, one of the CHARGE_RESULT_CODE_* values. 0 means none yet,
     * and saveLastChargeResult skips 0, so the stored result then keeps the previous run's value.
     */
    private int chargeResultCode=0;
    private final int CHARGE_RESULT_CODE_FAST =1;
    private final int CHARGE_RESULT_CODE_NORMAL =2;
    private final int CHARGE_RESULT_CODE_SLOW =3;
    private final int CHARGE_RESULT_CODE_FAILED =4;

    /**
     * Wall-clock millis bounding the timed charge step. startChargeTime is set at the first level
     * seen and moved forward when the warm-up step ends, so the saved time covers only the last
     * step.
     */
    private long startChargeTime;
    private long endChargeTime;
    /**
     * White views laid over the left and right edges of the charge graph, hiding the path and time
     * labels as they scroll in and out.
     */
    private View maskView1;
    private View maskView2;


    /**
     * isCharging holds the last status read by a test receiver.
     */
    private boolean isCharging=false;
    /**
     * batteryStart is the last percentage the discharge receiver saw while running, used to spot a
     * change.
     */
    private int batteryStart;

    //endregion


    private Integer batteryHealthByHost =-1;
    private Map<String ,Integer> mapBatteryHealthByHost =new HashMap<>();
    /**
     * Set by the progress-dialog timer when it runs out; cleared each time that timer is
     * restarted.
     */
    private boolean isTimeOut =false;
    /**
     * Rank returned by the server for the last finished discharge run; showConsumeResult saves it.
     */
    private String consumeRank="";
    /**
     * Single listener instance attached to the overheat switch in genBattery.
     */
    private OverheatSwitchListener switchOncheck =new OverheatSwitchListener();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for calls such as setPagerSwipeEnable in the stop methods; onDetach clears it, so
        // those calls need the fragment attached.
        if(context instanceof MainActivity){
           mainActivity= (MainActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before any test sets TESTING_BRIGHTNESS, so the stop methods can put the window
        // back the way it was.
        savedBrightness = getActivity().getWindow().getAttributes().screenBrightness;
        rawCapacity= DeviceInfoUtil.getBatteryCapacity(getActivity()).intValue();
        jsonHelper=new JsonHelper();

        if(rawCapacity>0){
            Log.e("debug","rawCapacity:"+ rawCapacity);
           // Example: 5000 mAh gives (5000/4000)*280 = 350 seconds; the float result is truncated
           // by the int cast.
           passSecond= (int) (((float) rawCapacity / (float) STANDARD_MAH) *(float) STANDARD_SECOND);
            Log.e("debug","passSecond:"+ passSecond);
        }

        // Power connect and disconnect plus battery-changed actions; getMoreBatteryData uses this
        // filter to fetch the sticky battery-changed intent.
        ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        mainColor = ContextCompat.getColor(requireContext(), R.color.colorMain);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returning the same view after the first build keeps the programmatically added layers
		// and the widget fields pointing at views that are still on screen.
		if (isAlived && view!=null) {
			Log.d("Battery", "onCreateView: isAlived");
		} else {
            view = inflater.inflate(R.layout.tab_about, container, false);
            totalLayout = (RelativeLayout) view.findViewById(R.id.totalLayout);
		}
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("Battery", "onStart");
        if (isAlived && view!=null) {
            Log.d("Battery", "onStart: isAlived");
            return;
        }
        metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Widgets are built only after the layout has a measured size, because genBattery reads
        // display metrics and sizes. The shown code does not remove this listener, so it runs on
        // every layout pass.
        ViewTreeObserver vto = totalLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Both width and height must differ from the stored size. genBattery therefore
                // runs on the first pass, from 0x0, and again only if both dimensions change at
                // once; a change in one dimension alone rebuilds nothing.
                if ((screenWidth != view.getWidth()) && (screenHeight != view.getHeight())) {
                    screenWidth = view.getWidth();
                    screenHeight = view.getHeight();
                    // On the first pass registerRecv runs before genBattery creates
                    // batteryOverviewLayer, so it returns without setting the flag.
                    if (isRecvRegisterd == false)
                        registerRecv();
                    genBattery();
                }
            }
        });

        // Marks the fragment built; from here on, onCreateView and onStart reuse the existing
        // widgets.
        isAlived = true;

        // Reports this tab as the current screen to Firebase Analytics; the cast requires the
        // Application to be AnalyticsApp.
        FirebaseAnalytics firebaseAnalytics =(( AnalyticsApp)getActivity().getApplication()).getFirebaseAnalytics();
        firebaseAnalytics.setCurrentScreen(getActivity(), "Battery", null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // addOnWindowFocusChangeListener exists from API 18 (JELLY_BEAN_MR2); on older devices,
        // losing focus does not end a test.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            getView().getViewTreeObserver().addOnWindowFocusChangeListener(new ViewTreeObserver. OnWindowFocusChangeListener() {
                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    // losing focus while a test runs interrupts the test
                    if(!hasFocus&&isRunning&&testStage!=null){
                        // Both branches pass the same background-interrupt message; only the stop
                        // and upload path differs.
                        if(testStage==TestStage.Charge){
                            String msg=getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_INTERRUPT_APP_ENTER_BACKGROUND);
                           terminateChargeTest(msg);
                        }else{
                            String msg=getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_INTERRUPT_APP_ENTER_BACKGROUND);
                            terminateConsumeTest(msg);
                        }

                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Battery", "onResume");
        if (isRecvRegisterd == false) {
            registerRecv();
        }

        // Registered on every resume and unregistered in onPause, so batteryVal and batteryStat
        // are kept current while the tab is in the foreground; the sticky battery intent is
        // delivered right after registering.
        getActivity().registerReceiver(BatteryInfo, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Battery", "onPause");
        // Unregistering a receiver that is not registered throws IllegalArgumentException, which
        // is logged here so onPause can go on.
        try {
		    getActivity().unregisterReceiver(BatteryInfo);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        isRecvRegisterd = false;
		isPaused = true;
		if (refreshThread != null) {
			refreshThread.interrupt();
			refreshThread = null;
		}

        // The upload timeout timer is cancelled and dropped on pause; the next RecordRunnable
        // creates a new one.
        if(progressDialogCdt!=null){
            progressDialogCdt.cancel();
            progressDialogCdt=null;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity=null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("Battery", "onDestroy");
        if (mFragment != null) {
            mFragment = null;
        }
    }

    /**
     * Sets isRecvRegisterd only once the overview layer exists; before genBattery has run it
     * returns and leaves the flag false.
     */
    private void registerRecv() {
        if (batteryOverviewLayer == null)
            return;

        isRecvRegisterd = true;
    }

    /**
     * Builds a label with its text size in dp. The bgResId argument goes to setBackgroundColor, so
     * it is a color value: 0 gives a transparent background and callers pass Color constants
     * otherwise.
     */
    protected TextView customizeTextView(String input, float textSize, int bgResId, int gravity, int textColor) {
        TextView tv = new TextView(getActivity());
        tv.setText(input);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        tv.setBackgroundColor(bgResId);
        tv.setGravity(gravity);
        tv.setTextColor(textColor);
        return tv;
    }

    /**
     * Builds a tab-styled button; the listener is attached only when non-null and the id only when
     * positive, and callers override the background and text color afterwards where they need a
     * different look.
     */
    protected Button customizeButton(int id, String input, View.OnClickListener l) {
        Button btn = new Button(getActivity());
        if (l != null)
            btn.setOnClickListener(l);

        btn.setBackgroundResource(R.drawable.button_app_tab);
        btn.setPadding(0, 0, 0, 0);

        btn.setTextColor(getResources().getColorStateList(R.color.button_text_color));

        if (id > 0)
            btn.setId(id);
        btn.setText(input);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Clearing the transformation method stops the button style from forcing the label into
        // upper case.
        btn.setTransformationMethod(null);
        return btn;
    }

    /**
     * Same as the String version but takes a string resource id, which setText resolves.
     */
    protected TextView customizeTextView(int input, float textSize, int bgResId, int gravity, int textColor) {
        TextView tv = new TextView(getActivity());
        tv.setText(input);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        tv.setBackgroundColor(bgResId);
        tv.setGravity(gravity);
        tv.setTextColor(textColor);
        return tv;
    }

    /**
     * Builds the overview inside a ScrollView, then the four hidden full-screen layers.
     * totalLayout must already be inflated. The order matters because the layers added after the
     * ScrollView are later children of totalLayout and draw above it.
     */
    private void genBattery() {

        WIDTH_PIXELS=getResources().getDisplayMetrics().widthPixels;
        HEIGHT_PIXELS=getResources().getDisplayMetrics().heightPixels;

        RelativeLayout.LayoutParams scParams;

        // Sized from MainActivity's static WIDTH_PIXELS and HEIGHT_PIXELS, minus 100 pixels of
        // height, rather than from the fragment's own fields set just above.
        batteryOverviewLayer=new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS-100);

        scrollView=new ScrollView(getActivity());
        scrollView.addView(batteryOverviewLayer);
        scrollView.setScrollbarFadingEnabled(false);
        totalLayout.addView(scrollView,(RelativeLayout.LayoutParams)batteryOverviewLayer.generateNewLayout(0, 0, MATCH_PARENT,MATCH_PARENT, false));

        RelativeLayout containerLayout=new Layer(requireActivity(), -1, WRAP_CONTENT);
        containerLayout.setBackgroundResource(R.drawable.bg_c_lightgray);
        containerLayout.setPadding(40,16,40,16);
        // Overview rows are chained by id: 33 is this switch row, 34 the discharge title below it,
        // 35 the discharge box, 36 the charge title below 35, and the charge box sits below 36.
        // Changing one id means updating the BELOW rule that refers to it.
        containerLayout.setId(33);
        scParams = (RelativeLayout.LayoutParams) batteryOverviewLayer.generateNewLayout(0, 0, MATCH_PARENT,WRAP_CONTENT, true);
        scParams.setMargins(40,40, 40,0);
        batteryOverviewLayer.addView(containerLayout,scParams);

        notifyOverheatSwitch = new SwitchView(getActivity());
        // Id 49 lets the label be placed LEFT_OF the switch; the switch opens in the saved
        // overheat-notify state.
        notifyOverheatSwitch.setId(49);
        notifyOverheatSwitch.setOpened(AnalyticsApp.isNotifyOverHeat(getActivity()));
        notifyOverheatSwitch.setOnStateChangedListener(switchOncheck);
        scParams =(RelativeLayout.LayoutParams)batteryOverviewLayer.generateNewLayout(0, 0, WRAP_CONTENT,WRAP_CONTENT, true);
        scParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        scParams.addRule(RelativeLayout.CENTER_VERTICAL);
        containerLayout.addView(notifyOverheatSwitch,scParams);

        TextView textView= customizeTextView(R.string.LOCALIZE_BATTERY_OVERHEAT_NOTIFY,18,0, Gravity.LEFT,Color.DKGRAY);
        textView.setPadding(0,0,16,0);
        textView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
        scParams =(RelativeLayout.LayoutParams)batteryOverviewLayer.generateNewLayout(0, 0, WRAP_CONTENT,WRAP_CONTENT, true);
        scParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        scParams.addRule(RelativeLayout.LEFT_OF,49);
        scParams.addRule(RelativeLayout.CENTER_VERTICAL);
        containerLayout.addView(textView,scParams);

      // The first two calls fill the overview; the other four build the diagnosis and report
      // screens and add them hidden to totalLayout.
      generateConsumeLayer();
        generateChargeLayer();
      generateConsumeDiagLayer();
      generateConsumeReportLayer();
        generateChargeDiagLayer();
        generateChargeReportLayer();

    }

    /**
     * Charge report screen: a header and image, a record section (range and time) and an analysis
     * section (estimate and health). showChargeReport or the check-charge button fills it in.
     * Retry restarts the charge diagnostic and Finish returns to the overview.
     */
    private void generateChargeReportLayer(){
        batteryChargeReportLayer=new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS-100);

        TextView textView=customizeTextView(getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT),22,0,Gravity.CENTER,Color.BLACK);
        batteryChargeReportLayer.addLayer(textView,0,130,MATCH_PARENT,WRAP_CONTENT);

        ImageView chargePathImgView=new ImageView(getActivity());
        chargePathImgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        chargePathImgView.setImageBitmap(Util.readBitMap(getActivity(),R.drawable.charge_path));
        batteryChargeReportLayer.addLayer(chargePathImgView,40,200,1000,125);

        TextView subHeader1=customizeTextView(getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_RECORD),18,Color.LTGRAY,Gravity.CENTER,Color.BLACK);
        subHeader1.setBackgroundColor(Color.parseColor("#c4c4c4"));
        batteryChargeReportLayer.addLayer(subHeader1,20,500,1040,WRAP_CONTENT);

        TextView chargePercentToTitleTv=customizeTextView(getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_PERCENT_TO),16,0,Gravity.LEFT,Color.BLACK);
        batteryChargeReportLayer.addLayer(chargePercentToTitleTv,60,600,450,WRAP_CONTENT);
        // Ids 456, 123 and 789 anchor the rows placed BELOW them in this layer. The discharge
        // report reuses the same numbers, which works because each layer resolves the ids among
        // its own children.
        chargePercentToTitleTv.setId(456);
        batteryChargePercentTv=customizeTextView("", 16,0,Gravity.RIGHT,Color.BLACK);
        batteryChargeReportLayer.addLayer(batteryChargePercentTv,570,600,450,WRAP_CONTENT);

        TextView chargeTimeSpendTitleTv = customizeTextView(getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_TIME_SPEND),16,0,Gravity.LEFT,Color.BLACK);
        RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)batteryChargeReportLayer.generateNewLayout(60,0,450,WRAP_CONTENT,true);
        layoutParams.addRule(RelativeLayout.BELOW,456);
        layoutParams.topMargin=batteryChargeReportLayer.calH(20);
        batteryChargeReportLayer.addView(chargeTimeSpendTitleTv,layoutParams);

        layoutParams=(RelativeLayout.LayoutParams)batteryChargeReportLayer.generateNewLayout(570,0,450,WRAP_CONTENT,true);
        layoutParams.addRule(RelativeLayout.BELOW,456);
        layoutParams.topMargin=batteryChargeReportLayer.calH(20);
        batteryChargeTimeTv=customizeTextView("", 16,0,Gravity.RIGHT,Color.BLACK);
        batteryChargeReportLayer.addView(batteryChargeTimeTv,layoutParams);

        TextView subHeader2=customizeTextView(getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_ANALYSIS),18,Color.LTGRAY,Gravity.CENTER,Color.BLACK);
        subHeader2.setBackgroundColor(Color.parseColor("#c4c4c4"));
        batteryChargeReportLayer.addLayer(subHeader2,20,950,1040,WRAP_CONTENT);

        TextView chargeEstimateTitleTv=customizeTextView(getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_TIME_ESTIMATE),16,0,Gravity.LEFT,Color.BLACK);
        batteryChargeReportLayer.addLayer(chargeEstimateTitleTv,60,1050,450,WRAP_CONTENT);
        chargeEstimateTitleTv.setId(123);

        TextView remarkTv=customizeTextView(getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_0_TO_100),14,0,Gravity.LEFT,Color.LTGRAY);
        remarkTv.setId(789);
        layoutParams=(RelativeLayout.LayoutParams)batteryChargeReportLayer.generateNewLayout(60,0,920,WRAP_CONTENT,true);
        layoutParams.addRule(RelativeLayout.BELOW,123);
        batteryChargeReportLayer.addView(remarkTv,layoutParams);

        batteryChargeEstTv=customizeTextView("", 16,0,Gravity.RIGHT,Color.BLACK);
        batteryChargeReportLayer.addLayer(batteryChargeEstTv,570,1050,450,WRAP_CONTENT);

        TextView chargeHealthTitleTv=customizeTextView(getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_HEALTH),16,0,Gravity.LEFT,Color.BLACK);
        layoutParams=(RelativeLayout.LayoutParams)batteryChargeReportLayer.generateNewLayout(60,0,450,WRAP_CONTENT,true);
        layoutParams.addRule(RelativeLayout.BELOW,789);
        layoutParams.topMargin=batteryChargeReportLayer.calH(20);
        batteryChargeReportLayer.addView(chargeHealthTitleTv,layoutParams);

        batteryChargeStateTv=customizeTextView("", 16,0,Gravity.RIGHT,Color.BLACK);
        layoutParams=(RelativeLayout.LayoutParams)batteryChargeReportLayer.generateNewLayout(570,0,450,WRAP_CONTENT,true);
        layoutParams.addRule(RelativeLayout.BELOW,789);
        layoutParams.topMargin=batteryChargeReportLayer.calH(20);
        batteryChargeReportLayer.addView(batteryChargeStateTv,layoutParams);

        String tmp=getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_LAST_TEST);
        // Formatted with an empty date until a report sets the real one.
        batteryChargeLastTestTv=customizeTextView(String.format(tmp,""),16,0,Gravity.CENTER,Color.DKGRAY);
        batteryChargeReportLayer.addLayer(batteryChargeLastTestTv,0,1500,MATCH_PARENT,WRAP_CONTENT);

        TextView bottomTipsTv = customizeTextView(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FYR,14,0,Gravity.CENTER,Color.LTGRAY);
        batteryChargeReportLayer.addLayer(bottomTipsTv,0,1570,MATCH_PARENT,WRAP_CONTENT);

        Button bottomBtn1 = customizeButton(BTN_CHARGE_RETRY,getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_RETRY),buttonClickListener);
        batteryChargeReportLayer.addLayer(bottomBtn1,100,1700,400,100);

        Button bottomBtn2 = customizeButton(BTN_FINISH,getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FINISH),buttonClickListener);
        batteryChargeReportLayer.addLayer(bottomBtn2,580,1700,400,100);

        // Added hidden; showChargeReport and BTN_CHECK_CHARGE make it visible.
        totalLayout.addView(batteryChargeReportLayer);
        batteryChargeReportLayer.setVisibility(View.GONE);
    }

    /**
     * Charge diagnosis screen: two copies of the path image for the scrolling graph, four numbered
     * time labels, an axis line, masks at both edges and a Back button. startAnimation rebuilds
     * the labels and moves everything each frame.
     */
    private  void generateChargeDiagLayer(){
        batteryChargeDiagLayer=new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS-100);


        chargePath1=new ImageView(getActivity());
        chargePath1.setImageBitmap(Util.readBitMap(getActivity(),R.drawable.path));

        chargePath2=new ImageView(getActivity());
        chargePath2.setImageBitmap(Util.readBitMap(getActivity(),R.drawable.path));
        // The second copy stays hidden until initAnim ends; repeatAnim then keeps it one image
        // width to the left of the first, so the loop shows no gap.
        chargePath2.setVisibility(View.GONE);

        batteryChargeDiagLayer.addLayer(chargePath1,40,200,1000,200);
        batteryChargeDiagLayer.addLayer(chargePath2,40,200,1000,200);


        // The labels are 270 apart, starting at 1000 under the right mask; checkIsMinus keeps that
        // 270 spacing when it recycles one.
        timeTv1=customizeTextView("|\n1",14,0,Gravity.CENTER,Color.BLACK);
        timeTv2=customizeTextView("|\n2",14,0,Gravity.CENTER,Color.BLACK);
        timeTv3=customizeTextView("|\n3",14,0,Gravity.CENTER,Color.BLACK);
        timeTv4=customizeTextView("|\n4",14,0,Gravity.CENTER,Color.BLACK);
        batteryChargeDiagLayer.addLayer(timeTv1,1000,400,WRAP_CONTENT,WRAP_CONTENT);
        batteryChargeDiagLayer.addLayer(timeTv2,1270,400,WRAP_CONTENT,WRAP_CONTENT);
        batteryChargeDiagLayer.addLayer(timeTv3,1540,400,WRAP_CONTENT,WRAP_CONTENT);
        batteryChargeDiagLayer.addLayer(timeTv4,1810,400,WRAP_CONTENT,WRAP_CONTENT);

        View lineTv=new View(getActivity());
        lineTv.setBackgroundColor(Color.BLACK);
        batteryChargeDiagLayer.addLayer(lineTv,80,425,1000,2);

        timeLineTv=customizeTextView("Time",14,Color.WHITE,Gravity.CENTER,Color.BLACK);
        batteryChargeDiagLayer.addLayer(timeLineTv,880,400,200,WRAP_CONTENT);

        // maskView1 covers x 0 to 200 and maskView2 covers x 880 to 1080, from y 200 down, so the
        // graph shows between them. startAnimation raises both masks again after re-adding the
        // labels.
        maskView1 = new View(getActivity());
        maskView1.setBackgroundColor(Color.WHITE);
        batteryChargeDiagLayer.addLayer(maskView1,0,200,200,700);

        maskView2 = new View(getActivity());
        maskView2.setBackgroundColor(Color.WHITE);
        batteryChargeDiagLayer.addLayer(maskView2,880,200,200,700);

        TextView tvDiagnosing=customizeTextView(R.string.LOCALIZE_BATTERY_CHARGE_DIAGNOSING,18,0,Gravity.CENTER,Color.DKGRAY);
        batteryChargeDiagLayer.addLayer(tvDiagnosing,0,550,MATCH_PARENT,WRAP_CONTENT);

        TextView diagnosticWarnTv1=customizeTextView(getString(R.string.LOCALIZE_BATTERY_CHARGE_DIAGNOSING_INFO),18,0,Gravity.CENTER,Color.DKGRAY);
        batteryChargeDiagLayer.addLayer(diagnosticWarnTv1,100,900,880,WRAP_CONTENT);

        // Back stops the charge test and returns to the overview.
        Button bottomBtn=customizeButton(BTN_CHARGE_DIAG_BACK,getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK),buttonClickListener);
        bottomBtn.setTextColor(Color.DKGRAY);
        bottomBtn.setBackgroundResource(R.drawable.button_battery);
        batteryChargeDiagLayer.addLayer(bottomBtn,340,1400,400,100);

        totalLayout.addView(batteryChargeDiagLayer);
        batteryChargeDiagLayer.setVisibility(View.GONE);
    }
    /**
     * Adds the charge section below the discharge box (id 35): a bold title with id 36, and a box
     * holding the description, a notice, and the Start and Check report buttons.
     */
    private void generateChargeLayer(){
        TextView textView=customizeTextView(R.string.LOCALIZE_BATTERY_CHARGE_TITLE,18,0,Gravity.LEFT, Color.DKGRAY);
        textView.setTypeface(textView.getTypeface(),Typeface.BOLD);
        textView.setId(36);

        RelativeLayout.LayoutParams scParams =(RelativeLayout.LayoutParams)batteryOverviewLayer.generateNewLayout(0, 0, WRAP_CONTENT,WRAP_CONTENT, true);
        scParams.addRule(RelativeLayout.BELOW,35);
        scParams.setMargins(40,40,0,0);
        batteryOverviewLayer.addView(textView, scParams);

        LinearLayout layout=new LinearLayout(requireActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.bg_c_lightgray);
        layout.setPadding(40, 40, 40, 40);
        scParams = (RelativeLayout.LayoutParams) batteryOverviewLayer.generateNewLayout(0, 0, MATCH_PARENT,WRAP_CONTENT, true);
        scParams.setMargins(40,20,40,0);
        scParams.addRule(RelativeLayout.BELOW,36);
        batteryOverviewLayer.addView(layout,scParams);

         TextView tv=customizeTextView(R.string.LOCALIZE_BATTERY_CHARGE_DESC,16,0,Gravity.LEFT, Color.DKGRAY);
         LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
         layoutParams.setMargins(0,16,0,0);
         layout.addView(tv,layoutParams);

        tv=customizeTextView(R.string.LOCALIZE_BATTERY_CHARGE_DIAGNOSING_NOTICE,14,0,Gravity.LEFT, Color.LTGRAY);
        layout.addView(tv,layoutParams);


        // Start runs startChargeDiagnostic, which checks the level and the charger before anything
        // is shown.
        Button startChargeDiagnosisBtn=customizeButton(BTN_START_CHARGE,getString(R.string.LOCALIZE_DIFF_START),buttonClickListener);
        startChargeDiagnosisBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        startChargeDiagnosisBtn.setTextColor(mainColor);
        startChargeDiagnosisBtn.setBackgroundResource(R.drawable.button_c_202505);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layoutParams1.setMargins(0,64,0,0);
        layout.addView(startChargeDiagnosisBtn,layoutParams1);

        Button checkChargeReportBtn=customizeButton(BTN_CHECK_CHARGE,getString(R.string.LOCALIZE_BATTERY_CONSUME_CHECK),buttonClickListener);
        checkChargeReportBtn.setTextColor(Color.BLACK);
        checkChargeReportBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        checkChargeReportBtn.setBackgroundResource(R.drawable.button_c_g_202505);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layoutParams2.setMargins(0,16,0,0);
        layout.addView(checkChargeReportBtn,layoutParams2);


    }

    /**
     * Discharge report screen, laid out like the charge report; updateBatteryTextView fills it
     * from the saved preferences, and Retry restarts the discharge diagnostic.
     */
    private void generateConsumeReportLayer(){
        batteryConsumeReportLayer=new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS-100);

        TextView textView=customizeTextView(getString(R.string.LOCALIZE_BATTERY_CONSUME_REPORT),22,0,Gravity.CENTER,Color.BLACK);
        batteryConsumeReportLayer.addLayer(textView,0,130,MATCH_PARENT,WRAP_CONTENT);

        ImageView chargePathImgView=new ImageView(getActivity());
        chargePathImgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        chargePathImgView.setImageBitmap(Util.readBitMap(getActivity(),R.drawable.charge_path));
        batteryConsumeReportLayer.addLayer(chargePathImgView,40,200,1000,125);

        TextView subHeader1=customizeTextView(getString(R.string.LOCALIZE_BATTERY_CONSUME_REPORT_RECORD),18,Color.LTGRAY,Gravity.CENTER,Color.BLACK);
        subHeader1.setBackgroundColor(Color.parseColor("#c4c4c4"));
        batteryConsumeReportLayer.addLayer(subHeader1,20,500,1040,WRAP_CONTENT);

        TextView percentToTitleTv=customizeTextView(getString(R.string.LOCALIZE_BATTERY_CONSUME_REPORT_PERCENT_TO),16,0,Gravity.LEFT,Color.BLACK);
        batteryConsumeReportLayer.addLayer(percentToTitleTv,60,600,450,WRAP_CONTENT);
        percentToTitleTv.setId(456);
        batteryConsumePercentTv=customizeTextView("", 16,0,Gravity.RIGHT,Color.BLACK);
        batteryConsumeReportLayer.addLayer(batteryConsumePercentTv,570,600,450,WRAP_CONTENT);

        TextView tv1=customizeTextView(getString(R.string.LOCALIZE_BATTERY_CONSUME_REPORT_TIME_SPEND),16,0,Gravity.LEFT,Color.BLACK);
        RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams)batteryConsumeReportLayer.generateNewLayout(60,0,450,WRAP_CONTENT,true);
        layoutParams.addRule(RelativeLayout.BELOW,456);
        layoutParams.topMargin=batteryConsumeReportLayer.calH(20);
        batteryConsumeReportLayer.addView(tv1,layoutParams);

        layoutParams=(RelativeLayout.LayoutParams)batteryConsumeReportLayer.generateNewLayout(570,0,450,WRAP_CONTENT,true);
        layoutParams.addRule(RelativeLayout.BELOW,456);
        layoutParams.topMargin=batteryConsumeReportLayer.calH(20);
        batteryConsumeTimeTv=customizeTextView("", 16,0,Gravity.RIGHT,Color.BLACK);
        batteryConsumeReportLayer.addView(batteryConsumeTimeTv,layoutParams);

        TextView subHeader2=customizeTextView(getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_ANALYSIS),18,Color.LTGRAY,Gravity.CENTER,Color.BLACK);
        subHeader2.setBackgroundColor(Color.parseColor("#c4c4c4"));
        batteryConsumeReportLayer.addLayer(subHeader2,20,950,1040,WRAP_CONTENT);

       TextView chargeEstimateTitleTv=customizeTextView(getString(R.string.LOCALIZE_BATTERY_CONSUME_REPORT_TIME_ESTIMATE),16,0,Gravity.LEFT,Color.BLACK);
       batteryConsumeReportLayer.addLayer(chargeEstimateTitleTv,60,1050,450,WRAP_CONTENT);
       chargeEstimateTitleTv.setId(123);

       TextView remarkTv=customizeTextView(getString(R.string.LOCALIZE_BATTERY_CONSUME_REPORT_100_TO_0),14,0,Gravity.LEFT,Color.LTGRAY);
        remarkTv.setId(789);
        layoutParams=(RelativeLayout.LayoutParams)batteryConsumeReportLayer.generateNewLayout(60,0,920,WRAP_CONTENT,true);
        layoutParams.addRule(RelativeLayout.BELOW,123);
        batteryConsumeReportLayer.addView(remarkTv,layoutParams);

        batteryConsumeEstTv=customizeTextView("", 16,0,Gravity.RIGHT,Color.BLACK);
        batteryConsumeReportLayer.addLayer(batteryConsumeEstTv,570,1050,450,WRAP_CONTENT);

        TextView tv3=customizeTextView(getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_HEALTH),16,0,Gravity.LEFT,Color.BLACK);
        layoutParams=(RelativeLayout.LayoutParams)batteryConsumeReportLayer.generateNewLayout(60,0,450,WRAP_CONTENT,true);
        layoutParams.addRule(RelativeLayout.BELOW,789);
        layoutParams.topMargin=batteryConsumeReportLayer.calH(20);
        batteryConsumeReportLayer.addView(tv3,layoutParams);

      batteryConsumeStateTv=customizeTextView("", 16,0,Gravity.RIGHT,Color.BLACK);
        layoutParams=(RelativeLayout.LayoutParams)batteryConsumeReportLayer.generateNewLayout(570,0,450,WRAP_CONTENT,true);
        layoutParams.addRule(RelativeLayout.BELOW,789);
        layoutParams.topMargin=batteryConsumeReportLayer.calH(20);
        batteryConsumeReportLayer.addView(batteryConsumeStateTv,layoutParams);

        String tmp=getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_LAST_TEST);
        batteryConsumeLastTestTv=customizeTextView(String.format(tmp,""),16,0,Gravity.CENTER,Color.DKGRAY);
        batteryConsumeReportLayer.addLayer(batteryConsumeLastTestTv,0,1500,MATCH_PARENT,WRAP_CONTENT);

        TextView bottomTipsTv = customizeTextView(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FYR,14,0,Gravity.CENTER,Color.LTGRAY);
        batteryConsumeReportLayer.addLayer(bottomTipsTv,0,1570,MATCH_PARENT,WRAP_CONTENT);

        Button bottomBtn1 = customizeButton(BTN_RETRY,getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_RETRY),buttonClickListener);
        batteryConsumeReportLayer.addLayer(bottomBtn1,100,1700,400,100);

        Button bottomBtn2 = customizeButton(BTN_FINISH,getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FINISH),buttonClickListener);
        batteryConsumeReportLayer.addLayer(bottomBtn2,580,1700,400,100);

        totalLayout.addView(batteryConsumeReportLayer);
        batteryConsumeReportLayer.setVisibility(View.GONE);
    }

    /**
     * Discharge diagnosis screen; diagnosticPercentageTv is the progress text that startTimer
     * updates on each tick, and Back stops the test without uploading anything.
     */
    private void generateConsumeDiagLayer(){
       batteryConsumeDiagLayer=new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS-100);

        ImageView diagnosticImgView=new ImageView(getActivity());
       diagnosticImgView.setImageBitmap(Util.readBitMap(getActivity(),(R.drawable.battery_diagnostic)));
       batteryConsumeDiagLayer.addLayer(diagnosticImgView,465,400,150,100);

       TextView tvDiagnosing=customizeTextView(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING,18,0,Gravity.CENTER,Color.DKGRAY);
       batteryConsumeDiagLayer.addLayer(tvDiagnosing,0,550,MATCH_PARENT,WRAP_CONTENT);

       diagnosticPercentageTv=customizeTextView("0%",16,0,Gravity.CENTER,Color.DKGRAY);
       batteryConsumeDiagLayer.addLayer(diagnosticPercentageTv,0,650,MATCH_PARENT,WRAP_CONTENT);

       diagnosticWarnTv=customizeTextView(getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_INFO),18,0,Gravity.CENTER,Color.DKGRAY);
       batteryConsumeDiagLayer.addLayer(diagnosticWarnTv,100,900,880,WRAP_CONTENT);

       Button bottomBtn=customizeButton(BTN_CONSUME_DIAG_BACK,getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK),buttonClickListener);
       bottomBtn.setTextColor(Color.DKGRAY);
       bottomBtn.setBackgroundResource(R.drawable.button_battery);
       batteryConsumeDiagLayer.addLayer(bottomBtn,340,1400,400,100);

       totalLayout.addView(batteryConsumeDiagLayer);
       batteryConsumeDiagLayer.setVisibility(View.GONE);
    }
    /**
     * Adds the discharge section under the switch row (id 33): title 34 and box 35.
     * generateChargeLayer anchors its title below id 35, so the charge section depends on that id.
     */
    private void generateConsumeLayer(){
        TextView tv1=customizeTextView(R.string.LOCALIZE_BATTERY_CONSUME_TITLE,18,0,Gravity.LEFT, Color.DKGRAY);
        tv1.setTypeface(tv1.getTypeface(),Typeface.BOLD);
        tv1.setId(34);

       RelativeLayout.LayoutParams scParams =(RelativeLayout.LayoutParams)batteryOverviewLayer.generateNewLayout(0, 0, WRAP_CONTENT,WRAP_CONTENT, true);
       scParams.addRule(RelativeLayout.BELOW,33);
       scParams.setMargins(40,40,0,0);
       batteryOverviewLayer.addView(tv1, scParams);

        LinearLayout layout=new LinearLayout(requireActivity());
        layout.setId(35);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.drawable.bg_c_lightgray);
        layout.setPadding(40, 40, 40, 40);
        scParams = (RelativeLayout.LayoutParams) batteryOverviewLayer.generateNewLayout(0, 0, MATCH_PARENT,WRAP_CONTENT, true);
        scParams.setMargins(40,20,40,0);
        scParams.addRule(RelativeLayout.BELOW,34);
        batteryOverviewLayer.addView(layout,scParams);

        TextView tv=customizeTextView(R.string.LOCALIZE_BATTERY_CONSUME_DESC,16,0,Gravity.LEFT, Color.DKGRAY);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        layoutParams.setMargins(0,16,0,0);
        layout.addView(tv,layoutParams);

        tv=customizeTextView(R.string.LOCALIZE_BATTERY_CHARGE_DIAGNOSING_NOTICE,14,0,Gravity.LEFT, Color.LTGRAY);
        layout.addView(tv,layoutParams);


        Button startConsumeBtn=customizeButton(BTN_START_CONSUME,getString(R.string.LOCALIZE_DIFF_START),buttonClickListener);
        startConsumeBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        startConsumeBtn.setTextColor(mainColor);
        startConsumeBtn.setBackgroundResource(R.drawable.button_c_202505);
        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        layoutParams1.setMargins(0,64,0,0);
        layout.addView(startConsumeBtn,layoutParams1);

      Button checkConsumeBtn=customizeButton(BTN_CHECK_CONSUME,getString(R.string.LOCALIZE_BATTERY_CONSUME_CHECK),buttonClickListener);
      checkConsumeBtn.setTextColor(Color.BLACK);
      checkConsumeBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
      checkConsumeBtn.setBackgroundResource(R.drawable.button_c_g_202505);
      LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      layoutParams2.setMargins(0,16,0,0);
      layout.addView(checkConsumeBtn,layoutParams2);


    }

    /**
     * Foreground receiver for general battery state. It keeps batteryStat, and keeps the level
     * fraction in batteryVal when a battery is reported present. It ignores broadcasts while the
     * fragment is not added or before genBattery has built the overview.
     */
    private BroadcastReceiver BatteryInfo = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent i) {
            Log.d("Battery", "isAdded():"+isAdded());
            if (isAdded()) {
                int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
               batteryStat = i.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                // Example: level 170 on a scale of 200 gives 0.85; scale defaults to 100 when the
                // extra is missing.
                float percentage = (float)level / (float)scale;
                if (batteryOverviewLayer == null)
                    return;

                if (i.getBooleanExtra("present", false)) {
                    batteryVal = percentage;
                } else {
                    Log.v("Battery", "Battery not present!!!");
                }

            }
        }
    };

    /**
     * One listener for every button, dispatching on the view id set from the BTN_* constants.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case BTN_START_CHARGE:
                    startChargeDiagnostic();
                    break;
                // The Battery event below is logged after startConsumeDiagnostic returns, whether
                // or not its level and charger checks let the test start.
                case BTN_START_CONSUME:
                    startConsumeDiagnostic();

                    //for firebase analytic
                    Bundle bundle = new Bundle();
                    bundle.putString("Action", "start battery diagnostic");
                    FirebaseAnalytics firebaseAnalytics =(( AnalyticsApp)getActivity().getApplication()).getFirebaseAnalytics();
                    firebaseAnalytics.logEvent("Battery", bundle);
                    break;

                case BTN_CHARGE_RETRY:
                    startChargeDiagnostic();
                    break;

                case BTN_RETRY:
                    startConsumeDiagnostic();
                    break;

                case BTN_CHECK_CHARGE:
                     // The stored charge report needs all four values. The getters return "" or -1
                     // when a key was never saved, and any such gap shows the no-record dialog
                     // instead of the report.
                     String lastTestDate = getLastChargeTestDate();
                     int lastTestResult = getLastChargeResult();
                     String lastPercent= getLastChargePercentTo();
                     int lastTestTime = getLastChargeTime();
                     if(lastTestDate.isEmpty()||lastTestResult==-1||lastPercent.isEmpty()||lastTestTime==-1){
                          String msg=getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_NO_RECORD);
                         showWarnDialog(msg);
                         return;
                     }
                     batteryChargeReportLayer.setVisibility(View.VISIBLE);
                    batteryChargeDiagLayer.setVisibility(View.GONE);
                     scrollView.setVisibility(View.GONE);

                    String tmp=getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_LAST_TEST);
                    batteryChargeLastTestTv.setText(String.format(tmp,getLastChargeTestDate()));
                    batteryChargePercentTv.setText(getLastChargePercentTo());
                    // The stored time is in seconds; e.g. 75 is shown as 1 minute 15 seconds.
                    batteryChargeTimeTv.setText(formateTime(getLastChargeTime()));
                    batteryChargeStateTv.setText(getBatteryChargeStatus(getLastChargeResult()));
                    batteryChargeEstTv.setText(getEstimateTimeStr(getLastChargeResult(),getLastChargeTime()));
                    break;

                case BTN_CHECK_CONSUME:
                    // Only the date and rank are checked here; updateBatteryTextView reads the
                    // rest of the discharge report.
                    String temp = getLastConsumeTestDate();
                    String temp2=getLastConsumResult();
                    if(temp.isEmpty()||temp2.isEmpty()){
                        String msg=getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_NO_RECORD);
                        showWarnDialog(msg);
                        return;
                    }
                    batteryConsumeReportLayer.setVisibility(View.VISIBLE);
                    batteryConsumeDiagLayer.setVisibility(View.GONE);
                     scrollView.setVisibility(View.GONE);
                    updateBatteryTextView();
                    break;

                // Back during a discharge run stops it without uploading or saving anything and
                // returns to the overview.
                case BTN_CONSUME_DIAG_BACK:
                     stopConsumeTest();
                    batteryConsumeDiagLayer.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                    batteryConsumeReportLayer.setVisibility(View.GONE);

                    break;

                 case BTN_CHARGE_DIAG_BACK:
                     stopChargeTest();
                     batteryChargeDiagLayer.setVisibility(View.GONE);
                     scrollView.setVisibility(View.VISIBLE);
                     break;

                 // Finish is shared by both report screens, so it hides both report layers.
                 case BTN_FINISH:
                       batteryConsumeDiagLayer.setVisibility(View.GONE);
                       scrollView.setVisibility(View.VISIBLE);
                       batteryConsumeReportLayer.setVisibility(View.GONE);
                       batteryChargeReportLayer.setVisibility(View.GONE);
                     break;
            }
        }
    };


    /**
     * Fills the discharge report from SharedPreferences, shows it and dismisses the upload
     * progress dialog. It is reached from RecordRunnable's worker thread through
     * showConsumeResult, so the work is posted to the UI thread.
     */
    private void updateBatteryTextView() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                cancelProgress();

                batteryConsumeReportLayer.setVisibility(View.VISIBLE);
                batteryConsumeDiagLayer.setVisibility(View.GONE);
                scrollView.setVisibility(View.GONE);

                String tmp=getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_LAST_TEST);
                batteryConsumeLastTestTv.setText(String.format(tmp,getLastConsumeTestDate()));
                batteryConsumePercentTv.setText(getLastConsumePercentTo());
                // The time spent is shown as a fixed 600 seconds, the length of a full discharge
                // run, rather than the stored time.
                int second = 600;
                batteryConsumeTimeTv.setText(formateTime(second));
                batteryConsumeStateTv.setText(getBattertRank(getLastConsumResult()));
                batteryConsumeEstTv.setText(getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_TIME_CANNOT_ESTIMATE));

                // Turns a stored range such as "88% - 86%" into "88-86" and splits it; a range
                // that does not split into exactly two parts keeps the cannot-estimate text set
                // above.
                String consuemPer = getLastConsumePercentTo();
                consuemPer=consuemPer.replaceAll("%","");
                consuemPer=consuemPer.replaceAll("\\s+","");
                String [] arr=consuemPer.split("-");
                Log.e("debug","arr.length:"+arr.length);
                if(arr.length==2){
                    try {
                        int a1=Integer.parseInt(arr[0]);
                        int a2=Integer.parseInt(arr[1]);
                        // Estimate = 600 * 100 / (drop + a value from 0.5 up to 0.525). For 88 to
                        // 86 at the lower bound this is 600*100/2.5 = 24000 s, shown as 6 hours 40
                        // minutes. The random term varies the result slightly from run to run.
                        double tmp2=0.5f+Math.random()*0.025;
                        int estimate= (int) (second*(100.0/((double)a1-(double)a2+tmp2)));
                        batteryConsumeEstTv.setText(formateTime(estimate));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Formats whole seconds as hours, minutes and seconds with localized unit words, dropping some
     * zero parts. Under 60 gives seconds only, e.g. 45; 600 gives 10 minutes; 3725 gives 1 hour 2
     * minutes 5 seconds; 3600 gives 1 hour 0 minutes, because the zero minutes are kept when the
     * seconds are 0.
     */
    private String formateTime(int second){
        if(second<60){
            return second+" " +getString(R.string.LOCALIZE_COMMON_SECOND);
        }
        int hour = second / 3600;
        int min = (second % 3600) / 60;
        int sec = second % 60;
        if(hour==0){
            if(sec==0){
                return min+getString(R.string.LOCALIZE_OVERVIEW_MINUTE);
            }else{
                return min+getString(R.string.LOCALIZE_OVERVIEW_MINUTE)+sec+getString(R.string.LOCALIZE_COMMON_SECOND);
            }

        }else{
            if(sec==0){
                return hour+getString(R.string.LOCALIZE_OVERVIEW_HOUR)+min+getString(R.string.LOCALIZE_OVERVIEW_MINUTE);
            }else{
                if(min==0){
                    return hour+getString(R.string.LOCALIZE_OVERVIEW_HOUR)+sec+getString(R.string.LOCALIZE_COMMON_SECOND);
                }else{
                    return hour+getString(R.string.LOCALIZE_OVERVIEW_HOUR)+min+getString(R.string.LOCALIZE_OVERVIEW_MINUTE)+sec+getString(R.string.LOCALIZE_COMMON_SECOND);
                }

            }

        }
    }

    /**
     * The switch callbacks only ask for a change; the listener sets the switch state itself, then
     * saves and applies it through notifyOverheat.
     */
    private class OverheatSwitchListener implements SwitchView.OnStateChangedListener{
        @Override
        public void toggleToOn(SwitchView v) {
            v.setOpened(true);
            notifyOverheat(true);
        }

        @Override
        public void toggleToOff(SwitchView v) {
            v.setOpened(false);
            notifyOverheat(false);
        }
    }

    /**
     * Saves the overheat setting through AnalyticsApp and starts MonitorBatteryTemperature with an
     * enable or disable action string.
     */
    private void notifyOverheat(boolean isNotify) {
        AnalyticsApp.setNotifyOverheat(getActivity(), isNotify);
        Intent intent = new Intent(getActivity(), MonitorBatteryTemperature.class);
        if (isNotify)
            intent.setAction("ACTION_NOTIFY_OVERHEAT_ENABLE");
        else
            intent.setAction("ACTION_NOTIFY_OVERHEAT_DISABLE");
        getActivity().startService(intent);
    }


    private ProgressDialog progressDialog;

    /**
     * Dismisses the upload progress dialog if it is showing, and drops the reference in every
     * case. It is called from the worker thread and the timeout timer as well as the UI thread,
     * and any exception is swallowed.
     */
    protected void cancelProgress() {
        try {
            //判断progress是否正在显示
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.cancel();
            }
        } catch (Exception e) {
        }finally {
            this.progressDialog = null;
        }
    }

   /**
    * Starts a fresh timeout for the upload progress dialog, cancelling any earlier one; after 10
    * minutes and 5 seconds it sets isTimeOut and dismisses the dialog even if the upload has not
    * returned.
    */
   private void ProgressDialogCountDownTimer(){
        isTimeOut=false;
        if(progressDialogCdt!=null){
            progressDialogCdt.cancel();
        }
       progressDialogCdt = new CountDownTimer(10*60*1000+5000, 1*1000) {
           @Override
           public void onFinish() {
               isTimeOut=true;
               cancelProgress();
               if(progressDialogCdt!=null){
                   progressDialogCdt.cancel();
                   progressDialogCdt=null;
               }
           }
           @Override
           public void onTick(long millisUntilFinished) {

           }
       }.start();
   }

    /**
     * True when the sticky battery intent reports USB, AC or wireless power. registerReceiver with
     * a null receiver only reads that intent, and a missing EXTRA_PLUGGED gives -1, which counts
     * as unplugged.
     */
    private boolean isConnected(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usb =  plugged == BatteryManager.BATTERY_PLUGGED_USB;
        boolean ac =  plugged == BatteryManager.BATTERY_PLUGGED_AC;
        boolean wireless =  plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;

        return ac || usb || wireless;
    }

    /**
     * True only for an AC charger, so the charge test rejects USB and wireless charging.
     */
    private boolean isConnectAc(Context context) {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, ifilter);
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean ac =  plugged == BatteryManager.BATTERY_PLUGGED_AC;
        return ac;
    }

    /**
     * Current local time as yyyy-MM-dd HH:mm:ss, using a new SimpleDateFormat on each call.
     */
    private String getTime() {
        SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long currentDateTime = System.currentTimeMillis();
        Date currentDate = new Date(currentDateTime);
        String dateText = DATE_TIME_FORMAT.format(currentDate);
        return dateText;

    }

    //波形图
    private void startAnimation(){
        // Runs the charge graph. initAnim slides the first path copy in from the right once over
        // 2.5 s, and repeatAnim then loops both copies with no repeat limit. Each frame moves the
        // time labels left by the distance the path moved, and checkIsMinus recycles labels that
        // leave on the left.
        chargePath2.setVisibility(View.GONE);
        // The labels are removed and recreated so a rerun starts with no leftover translation or
        // numbering from the previous run.
        batteryChargeDiagLayer.removeView(timeTv1);
        batteryChargeDiagLayer.removeView(timeTv2);
        batteryChargeDiagLayer.removeView(timeTv3);
        batteryChargeDiagLayer.removeView(timeTv4);

        timeTv1=customizeTextView("|\n1",14,0,Gravity.CENTER,Color.BLACK);
        timeTv2=customizeTextView("|\n2",14,0,Gravity.CENTER,Color.BLACK);
        timeTv3=customizeTextView("|\n3",14,0,Gravity.CENTER,Color.BLACK);
        timeTv4=customizeTextView("|\n4",14,0,Gravity.CENTER,Color.BLACK);
        batteryChargeDiagLayer.addLayer(timeTv1,1000,400,WRAP_CONTENT,WRAP_CONTENT);
        batteryChargeDiagLayer.addLayer(timeTv2,1270,400,WRAP_CONTENT,WRAP_CONTENT);
        batteryChargeDiagLayer.addLayer(timeTv3,1540,400,WRAP_CONTENT,WRAP_CONTENT);
        batteryChargeDiagLayer.addLayer(timeTv4,1810,400,WRAP_CONTENT,WRAP_CONTENT);

        // The new labels were added after the masks, so the masks and the Time caption are raised
        // again to cover them at the edges.
        maskView1.bringToFront();
        maskView2.bringToFront();
        timeLineTv.bringToFront();

        // Matches the four fresh labels numbered 1 to 4; checkIsMinus counts up from here.
        labelCounter=4;

        initAnim = ValueAnimator.ofFloat(1.f, 0.f);
        initAnim.setRepeatCount(0);
        initAnim.setInterpolator(new LinearInterpolator());
        initAnim.setDuration(2500);
        initAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float)animation.getAnimatedValue();
                float tranX=value*chargePath1.getWidth();
                chargePath1.setTranslationX(tranX);
                // dx is how far the path moved left since the last frame. When tranX jumps up (the
                // first frame from lastOffset -1, or a repeat restarting at full width),
                // lastOffset is raised first so dx is 0 instead of a large negative jump. Example:
                // width 1000, previous frame 990, now 980 gives dx 10, and every label moves 10
                // pixels left.
                if(tranX>lastOffset){
                    lastOffset=tranX;
                }
                float dx=lastOffset-tranX;
                lastOffset=tranX;
                timeTv1.setTranslationX(timeTv1.getTranslationX()-dx);
                timeTv2.setTranslationX(timeTv2.getTranslationX()-dx);
                timeTv3.setTranslationX(timeTv3.getTranslationX()-dx);
                timeTv4.setTranslationX(timeTv4.getTranslationX()-dx);
                checkIsMinus(timeTv1);
                checkIsMinus(timeTv2);
                checkIsMinus(timeTv3);
                checkIsMinus(timeTv4);
            }
        });
        initAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The second copy appears only now, after the first copy has finished sliding in.
                chargePath2.setVisibility(View.VISIBLE);
                repeatAnim = ValueAnimator.ofFloat(1.f, 0.f);
                // -1 is ValueAnimator.INFINITE; the loop ends through stopAnim.
                repeatAnim.setRepeatCount(-1);
                repeatAnim.setInterpolator(new LinearInterpolator());
                repeatAnim.setDuration(2500);
                repeatAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        float val=(float) animator.getAnimatedValue();
                        float w=chargePath1.getWidth();
                        float tranX=val*w;
                        chargePath1.setTranslationX(tranX);
                        // chargePath2 trails one width to the left: width 1000 and val 0.3 put
                        // path1 at 300 and path2 at -700, so together they cover the strip without
                        // a gap.
                        chargePath2.setTranslationX(tranX-w);
                        if(tranX>lastOffset){
                            lastOffset=tranX;
                        }
                        float dx=lastOffset-tranX;
                        lastOffset=tranX;
                        timeTv1.setTranslationX(timeTv1.getTranslationX()-dx);
                        timeTv2.setTranslationX(timeTv2.getTranslationX()-dx);
                        timeTv3.setTranslationX(timeTv3.getTranslationX()-dx);
                        timeTv4.setTranslationX(timeTv4.getTranslationX()-dx);
                        checkIsMinus(timeTv1);
                        checkIsMinus(timeTv2);
                        checkIsMinus(timeTv3);
                        checkIsMinus(timeTv4);
                    }
                });
                repeatAnim.start();
            }
        });
        initAnim.start();

    }


    // last translation of the charge path, used to shift the time labels
    float lastOffset=-1f;


    /**
     * Recycles a label that scrolled past x 0: it is moved calW(270) to the right of the label
     * currently furthest right and given the next number. Example: with labelCounter at 4, timeTv1
     * leaves, the counter becomes 5, 5 % 4 == 1, so it goes after timeTv4 and shows 5; then
     * timeTv2 leaves, and 6 % 4 == 2 puts it after timeTv1. This relies on the labels leaving in
     * the order 1, 2, 3, 4.
     */
    private void checkIsMinus(TextView tv){
        if(tv==null){
            return;
        }
        float x=tv.getX();
        if(x<0){
            labelCounter+=1;
            if(labelCounter%4==1){
                tv.setX(timeTv4.getX()+batteryChargeDiagLayer.calW(270));
                tv.setText("|\n"+labelCounter);
            }else if(labelCounter%4==2){
                tv.setX(timeTv1.getX()+batteryChargeDiagLayer.calW(270));
                tv.setText("|\n"+labelCounter);
            }else if(labelCounter%4==3){
                tv.setX(timeTv2.getX()+batteryChargeDiagLayer.calW(270));
                tv.setText("|\n"+labelCounter);
            }else{
                tv.setX(timeTv3.getX()+batteryChargeDiagLayer.calW(270));
                tv.setText("|\n"+labelCounter);
            }
        }
    }

    //number shown on the latest time label
    int labelCounter=4;

    /**
     * Begins the timed charge run when the charge receiver first sees a charging status. It keeps
     * the screen on at half brightness, starts the step timer and the graph, and stops the pager
     * from swiping; testStage lets the focus listener stop the right test.
     */
    private void startChargeTest(){
        testStage=TestStage.Charge;
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setBrightness(TESTING_BRIGHTNESS);
        isRunning=true;
        startChargeTimer();
        startAnimation();
        ((MainActivity)getActivity()).setPagerSwipeEnable(false);
    }

    /**
     * Undoes startChargeTest and unregisters the charge receiver.
     */
    private void stopChargeTest(){
        isRunning=false;
        mainActivity.setPagerSwipeEnable(true);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setBrightness(savedBrightness);
        stopChargeTimer();
        stopAnim();
        // Unregistering a receiver that is no longer registered throws, so the call is wrapped and
        // the error logged.
        try {
            getActivity().unregisterReceiver(batteryChargeTestReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends a charge run early: stops it, uploads the partial run on a new thread marked unfinished
     * with the seconds since startChargeTime, and shows msg in a dialog whose OK returns to the
     * overview.
     */
    private void terminateChargeTest(String msg){
        //1.try to stop test
        //2. if nessary record the result
        //3. show re-run and msg
        stopChargeTest();
        int second = (int) ((System.currentTimeMillis() - startChargeTime)/1000);
        new Thread(new RecordChargeRunnable(false,second)).start();
        showWarnDialog(msg);
    }

    /**
     * Limits each charge step to BATTERY_CHARGE_TEST_TIME and samples battery properties every 10
     * seconds. The receiver replaces this timer when the warm-up step ends, so the limit counts
     * from then.
     */
    private void startChargeTimer(){
        chargeTimer = new CountDownTimer(BATTERY_CHARGE_TEST_TIME, 10000) {
            @Override
            public void onTick(long millisUntilFinished) {
                getMoreBatteryData();
            }
            @Override
            public void onFinish() {
              // On time-out the result is FAILED, and both start and end are the current level, so
              // the report shows a range such as 60% - 60%.
              startChargePercent =getBatteryPercentage();
              endChargePercent=getBatteryPercentage();
              chargeResultCode =CHARGE_RESULT_CODE_FAILED;

              endChargeTime=System.currentTimeMillis();
              // startChargeTime is set back by the full test length, so the saved and shown time
              // is exactly 300 seconds.
              startChargeTime=endChargeTime-BATTERY_CHARGE_TEST_TIME;

                stopChargeTest();
                showChargeReport();
            }
        };
        chargeTimer.start();

    }

    private void stopChargeTimer(){
        if(chargeTimer!=null){
            chargeTimer.cancel();
        }
    }


    /**
     * Starts a discharge run; the null check on batteryDiagThread stops a second CPU loop and
     * timer from starting. startTime anchors the seconds the receiver logs, and the CPU thread and
     * ten-minute timer start together.
     */
    private void startConsumeTest(){
        if(batteryDiagThread==null){
            testStage=TestStage.Consume;
            CustomToast.makeText(getActivity(), R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_HINT, Toast.LENGTH_LONG).show();
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setBrightness(TESTING_BRIGHTNESS);
            isRunning=true;
            startTime=System.currentTimeMillis();
            batteryDiagThread=new Thread(cpuRunnable);
            batteryDiagThread.start();
            startTimer();
            ((MainActivity)getActivity()).setPagerSwipeEnable(false);
        }
    }

    /**
     * Ends a discharge run early and uploads the partial data marked unfinished, with the elapsed
     * seconds. RecordRunnable's constructor shows the progress dialog right away on this thread,
     * and its worker only dismisses it, since an unfinished run produces no rank.
     */
    private void terminateConsumeTest(String msg){
        //1.try to stop test
        //2. if nessary record the result
        //3. show re-run and msg
        stopConsumeTest();
        int second = (int) ((System.currentTimeMillis() - startTime)/1000);
        new Thread(new RecordRunnable(false,second)).start();
        showWarnDialog(msg);
    }

    /**
     * Undoes startConsumeTest. Clearing isRunning is what ends cpuRunnable's loop, because that
     * loop checks the flag and not the interrupt. The thread field is cleared so a later
     * startConsumeTest can run, and the receiver is unregistered, with the error logged if it
     * already was.
     */
    private void stopConsumeTest(){
        isRunning=false;
        mainActivity.setPagerSwipeEnable(true);
        mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setBrightness(savedBrightness);
        stopTimer();

        if(batteryDiagThread!=null){
            try {
                batteryDiagThread.interrupt();
                batteryDiagThread = null;
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        try {mainActivity.unregisterReceiver(batteryConsumeTestReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ten-minute discharge timer ticking every 10 seconds: each tick shows progress and records a
     * battery property sample, and onFinish stops the run and uploads it as finished with a period
     * of 600 seconds.
     */
    private void startTimer() {
        countDownTimer = new CountDownTimer(BATTERY_CONSUME_TEST_TIME, 10000) {
            @Override
            public void onTick(long millisUntilFinished) {
              long elasped=  BATTERY_CONSUME_TEST_TIME-millisUntilFinished;
                if(elasped>0){
                    // Example: 300000 ms left means 300000 of 600000 elapsed, shown as 50%; an
                    // elapsed time of 0 leaves the text unchanged.
                    diagnosticPercentageTv.setText((int) (((float)elasped/(float)BATTERY_CONSUME_TEST_TIME)*100.0f)+"%");
                }
                getMoreBatteryData();
            }

            @Override
            public void onFinish() {
                stopConsumeTest();
                new Thread(new RecordRunnable(true, BATTERY_CONSUME_TEST_TIME/1000)).start();
            }
        };
        countDownTimer.start();
    }


    /**
     * Hides the second path copy and cancels both animators; the views keep their last translation
     * until startAnimation runs again.
     */
    private void stopAnim(){
        if(chargePath2!=null){
            chargePath2.setVisibility(View.GONE);
        }
        if(initAnim!=null){
            initAnim.cancel();
        }
        if(repeatAnim!=null){
            repeatAnim.cancel();
        }

    }

    private void stopTimer(){
        if(countDownTimer!=null){
            countDownTimer.cancel();
        }
    }


    /**
     * Maps a capacity percentage to a condition word: 90 and up is very good, 70 to 89 good, 50 to
     * 69 fair, below 50 poor; e.g. 75 is good.
     */
    private String getBatteryRating(int capacity){
        if(capacity>=90){
           return getString(R.string.LOCALIZE_BATTERY_CONSUME_BATTERY_CONDITION_VERY_GOOD);
        }else if(capacity>=70){
            return getString(R.string.LOCALIZE_BATTERY_CONSUME_BATTERY_CONDITION_GOOD);
        }else if(capacity>=50){
            return getString(R.string.LOCALIZE_BATTERY_CONSUME_BATTERY_CONDITION_FAIR);
        }else{
            return getString(R.string.LOCALIZE_BATTERY_CONSUME_BATTERY_CONDITION_POOR);
        }

    }

    /**
     * Turns the server rank into a health word: A in any case is normal, and any other value,
     * including an empty one, gives the fast-drain text.
     */
    private String getBattertRank(String rank){
        if(rank.equalsIgnoreCase("A")){
            return getString(R.string.LOCALIZE_BATTERY_CONSUME_REPORT_HEALTH_NORMAL);
        }
        return getString(R.string.LOCALIZE_BATTERY_CONSUME_REPORT_HEALTH_FAST);
    }

     /**
      * Reads the current level from the sticky battery intent as a whole percentage, truncating:
      * level 87 of scale 100 gives 87. With no intent, both values are -1 and the result is 100.
      */
     private int getBatteryPercentage() {
        IntentFilter iFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = getActivity().registerReceiver(null, iFilter);

        int level = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;

        double batteryPct = level / (double) scale;

        return (int) (batteryPct * 100);
    }

    private long startTime;

  /**
   * Shows msg with an OK button that hides every diagnosis and report layer and returns to the
   * overview; nothing is shown while the activity is finishing.
   */
  private void showWarnDialog(String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.LOCALIZE_COMMON_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                batteryConsumeDiagLayer.setVisibility(View.GONE);
                scrollView.setVisibility(View.VISIBLE);
                batteryChargeDiagLayer.setVisibility(View.GONE);
                batteryConsumeReportLayer.setVisibility(View.GONE);
                batteryChargeReportLayer.setVisibility(View.GONE);

            }
        });

      AlertDialog dialog = builder.create();
      if(!getActivity().isFinishing()){
          dialog.show();
      }
  }

    /**
     * Validates and arms the discharge test without starting it: the level must be 70 to 90, and
     * no charger of any kind may be attached. It then shows the diagnosis screen, resets the
     * sample collections and registers batteryConsumeTestReceiver. Battery-changed is sticky, so
     * that receiver gets a broadcast right away and starts the test if the device is not charging.
     */
    private void startConsumeDiagnostic() {
        int percent = getBatteryPercentage();
        boolean isChargingAc = isConnected(getActivity());
        if (percent < MIN_CONSUME_TEST_PERCENTAGE||percent>MAX_CONSUME_TEST_PERCENTAGE) {
            String msg=getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_NOT_IN_RANGE);
            showWarnDialog(msg);
            return;
        }
        if(isChargingAc){
            String msg=getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_REMOVE_CHARGER);
            showWarnDialog(msg);
            return;
        }
        bundleFeaturesRanking=new Bundle();
        bundleFeaturesRanking.putString("Action","電池檢測-放電");
        FirebaseAnalytics firebaseAnalytics =(( AnalyticsApp)getActivity().getApplication()).getFirebaseAnalytics();
        firebaseAnalytics.logEvent("FeaturesRanking",bundleFeaturesRanking);


        batteryConsumeDiagLayer.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        batteryConsumeReportLayer.setVisibility(View.GONE);
        ((MainActivity)getActivity()).setPagerSwipeEnable(true);
        // Cleared here so the receiver's first not-charging broadcast calls startConsumeTest,
        // which sets it again.
        isRunning=false;

        // Fresh collections so samples from an earlier run are not uploaded again.
        consumeMap=new HashMap<>();
        batteryLogMap=new HashMap<>();
        chargeCounterMap =new ArrayList<>();
        currentNowMap =new ArrayList<>();
        energyCounterMap =new ArrayList<>();
        currentAverageMap =new ArrayList<>();
        voltageMap =new ArrayList<>();

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        getActivity().registerReceiver(batteryConsumeTestReceiver, ifilter);
    }

    /**
     * Validates and arms the charge test: the level must be 40 to 80 with an AC charger attached.
     * It resets the step state, shows the charge diagnosis screen and registers
     * batteryChargeTestReceiver, whose immediate sticky broadcast starts the test when the status
     * is charging.
     */
    private void startChargeDiagnostic(){
        int percent = getBatteryPercentage();
        boolean connectAc = isConnectAc(getActivity());
        if (percent < MIN_CHARGE_TEST_PERCENTAGE) {
            String msg=getString(R.string.LOCALIZE_BATTERY_CHARGE_DIAGNOSING_BATTERY_BELOW_40);
            showWarnDialog(msg);
            return;
        }else if(percent>MAX_CHARGE_TEST_PERCENTAGE){
            String msg=getString(R.string.LOCALIZE_BATTERY_CHARGE_DIAGNOSING_BATTERY_ABOVE_80);
            showWarnDialog(msg);
            return;
        }
        if(!connectAc){
            String msg=getString(R.string.LOCALIZE_BATTERY_CHARGE_DIAGNOSING_PLEASE_CONNECT_AC);
            showWarnDialog(msg);
            return;
        }
        bundleFeaturesRanking=new Bundle();
        bundleFeaturesRanking.putString("Action","電池檢測-充電");
        FirebaseAnalytics firebaseAnalytics =(( AnalyticsApp)getActivity().getApplication()).getFirebaseAnalytics();
        firebaseAnalytics.logEvent("FeaturesRanking",bundleFeaturesRanking);

        // The property lists are cleared at the start of each run.
        chargeLogMap =new HashMap<>();
        chargeCounterMap =new ArrayList<>();
        currentNowMap =new ArrayList<>();
        energyCounterMap =new ArrayList<>();
        currentAverageMap =new ArrayList<>();
        voltageMap =new ArrayList<>();

        batteryChargeDiagLayer.setVisibility(View.VISIBLE);
        scrollView.setVisibility(View.GONE);
        batteryConsumeReportLayer.setVisibility(View.GONE);
        batteryChargeReportLayer.setVisibility(View.GONE);
        ((MainActivity)getActivity()).setPagerSwipeEnable(true);
        isRunning=false;
        // One warm-up percent step runs before the timed step; currentPercent -1 means the
        // receiver has not yet taken its starting level.
        preTest=1;
        currentPercent=-1;

        // Zeroed so values from a previous run do not reach this run's report.
        startChargeTime=0;
        startChargePercent=0;
        endChargeTime=0;
        endChargePercent=0;

        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
        ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        ifilter.addAction(Intent.ACTION_BATTERY_CHANGED);

        getActivity().registerReceiver(batteryChargeTestReceiver, ifilter);
    }

    /**
     * Sets brightness for this window only, as a 0 to 1 fraction or -1 for the system setting; the
     * system brightness setting itself is untouched.
     */
    private void setBrightness(float screenBrightness) {
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = screenBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }



    /**
     * Today as yyyy-MM-dd, the form saved as a test date and shown in the last-test line.
     */
    private String getCurrentDateStr(){
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String str = format.format(date);
        return str;
    }

    /**
     * Saves the charge result and shows the report from the fields of the run just finished. The
     * only value read back from preferences is the last-test date, which is read after it is
     * saved.
     */
    private void showChargeReport(){
        //save the preference

        saveLastChargeTestDate(getCurrentDateStr());
        // Saved in seconds; e.g. a step from 100000 ms to 190000 ms stores 90. A result of 0
        // seconds is not saved, so the previous value stays.
        saveLastChargeTime((int) ((endChargeTime - startChargeTime)/1000));
        saveLastChargePercentTo(startChargePercent + "%" + " - " + endChargePercent + "%");
        saveLastChargeResult(chargeResultCode);

        //change widget to visible

        batteryChargeReportLayer.setVisibility(View.VISIBLE);
        batteryChargeDiagLayer.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);


        //show result
        String tmp=getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_LAST_TEST);
        batteryChargeLastTestTv.setText(String.format(tmp,getLastChargeTestDate()));
        //show the test percentage
        batteryChargePercentTv.setText(startChargePercent
                + "%" + " - " + endChargePercent + "%");

        //show the time
        batteryChargeTimeTv.setText(formateTime((int) (endChargeTime-startChargeTime)/1000));

        batteryChargeStateTv.setText(getBatteryChargeStatus(chargeResultCode));
        // Unless the run failed, the estimate scales the step time through estimateTime; e.g. a
        // 90-second step becomes 10800 seconds, shown as 3 hours 0 minutes.
        batteryChargeEstTv.setText(getEstimateTimeStr(chargeResultCode, (int) (endChargeTime-startChargeTime)/1000));

    }

    /**
     * Stored charge result code, or -1 when none was saved.
     */
    private int getLastChargeResult() {
        return getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY, Context.MODE_PRIVATE).getInt(KEY_LAST_CHARGE_RESULT,-1);
    }

    /**
     * Failed runs get the cannot-estimate text; any other code, including -1, gets a formatted
     * estimateTime of the step seconds.
     */
    private String getEstimateTimeStr(int result, int time){
        if(result==CHARGE_RESULT_CODE_FAILED){
            return getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_TIME_CANNOT_ESTIMATE);
        }
        return formateTime(estimateTime(time));
    }

    /**
     * Works out to about 120 times the step: time*80 plus the truncated 15*time and 25*time. E.g.
     * 60 s gives 4800 + 900 + 1500 = 7200 s, i.e. 2 hours.
     */
    private int estimateTime(int time){
        float f = time;
        return time * 80 + (int) (1.5f * f * 10.0f) + (int) (f * 2.5f * 10.0f);
    }


    /**
     * Maps result codes 1 to 4 (fast, normal, slow, failed) to text; any other code, such as -1 or
     * 0, falls back to normal.
     */
    private String getBatteryChargeStatus(int result) {
        switch (result){
            case 1:
                 return getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_HEALTH_FAST);
            case 2:
                return getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_HEALTH_NORMAL);
            case 3:
                return  getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_HEALTH_SLOW);
            case 4:
                return getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_HEALTH_FAILED);
        }
        return getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_HEALTH_NORMAL);
    }

    /**
     * The charge getters return "" or -1 when nothing was saved; BTN_CHECK_CHARGE treats either as
     * no record.
     */
    private String getLastChargePercentTo() {
        return getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY,Context.MODE_PRIVATE).getString(KEY_LAST_CHARGE_PERCENT_TO,"");
    }

    private  int getLastChargeTime() {
        return getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY,Context.MODE_PRIVATE).getInt(KEY_LAST_CHARGE_TIME,-1);
    }
    private String getLastChargeTestDate() {
        return getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY,Context.MODE_PRIVATE).getString(KEY_LAST_CHARGE_TEST_DATE,"");
    }

    /**
     * The charge savers skip null strings and zero numbers, so a run that produced 0 for a value
     * leaves the previous run's stored value in place.
     */
    private void saveLastChargeTestDate(String chargeTestDate){
        if(chargeTestDate!=null){
            getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY, Context.MODE_PRIVATE).edit().putString(KEY_LAST_CHARGE_TEST_DATE,chargeTestDate).apply();
        }
    }

    private void saveLastChargePercentTo(String chargePercentTo){
        if(chargePercentTo!=null){
            getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY, Context.MODE_PRIVATE).edit().putString(KEY_LAST_CHARGE_PERCENT_TO,chargePercentTo).apply();
        }
    }

    /**
     * 0 means no result code was set, so it is not stored.
     */
    private void saveLastChargeResult(int result){
        if(result!=0){
            getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY, Context.MODE_PRIVATE).edit().putInt(KEY_LAST_CHARGE_RESULT,result).apply();
        }
    }

    private void saveLastChargeTime(int time){
        if(time!=0){
            getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY, Context.MODE_PRIVATE).edit().putInt(KEY_LAST_CHARGE_TIME,time).apply();
        }
    }

    /**
     * Runs on RecordRunnable's worker thread after a rank arrives. It saves today's date, the
     * fixed test length in ms, the range covered and the rank, then hands off to
     * updateBatteryTextView for the UI.
     */
    private void showConsumeResult(){
        saveLastConsumeTestDate(getCurrentDateStr());
        saveLastConsumeTime(BATTERY_CONSUME_TEST_TIME);
        List<Integer> tmpList=new ArrayList<>(consumeMap.keySet());
        // consumeMap is keyed by each percentage reached, so sorting high to low gives the first
        // and last levels; e.g. keys 88, 87 and 86 store "88% - 86%".
        Collections.sort(tmpList,Collections.reverseOrder());
        int start=0;  int end=0;
        // With fewer than two recorded changes, both ends are the current level, e.g. "85% - 85%",
        // and the report's estimate then uses a drop of 0.
        if(tmpList.size()>=2){
             start=tmpList.get(0);
             end=tmpList.get(tmpList.size()-1);
        }else{
            start=getBatteryPercentage();
            end =getBatteryPercentage();
        }
        saveLastConsumePercentTo(start+"% - "+end+"%");
        // An empty rank is not saved; RecordRunnable calls this method only after checking that
        // the rank is non-empty.
        saveLastConsumeResult(consumeRank);

        updateBatteryTextView();

    }

    private void saveLastConsumeTestDate(String consuemTestDate){
        if(consuemTestDate!=null){
            getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY, Context.MODE_PRIVATE).edit().putString(KEY_LAST_TEST_DATE,consuemTestDate).apply();
        }
    }

    /**
     * Returns "" when detached, which BTN_CHECK_CONSUME treats as no record.
     */
    private String getLastConsumeTestDate(){
        if(getActivity()==null){
            return "";
        }
       return getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY,Context.MODE_PRIVATE).getString(KEY_LAST_TEST_DATE,"");
    }

    /**
     * Last stored health value, or -1 if none was saved.
     */
    private int getLastTestHealth(){
        return getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY,Context.MODE_PRIVATE).getInt(KEY_LAST_TEST_HEALTH,-1);
    }

    private void saveLastTestHealth( int health){
        if(health!=0){
            getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY, Context.MODE_PRIVATE).edit().putInt(KEY_LAST_TEST_HEALTH,health).apply();
        }

    }

    /**
     * Stored discharge length in milliseconds, or -1 if none was saved.
     */
    private int getLastConsumeTime(){
        return getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY,Context.MODE_PRIVATE).getInt(KEY_LAST_CONSUME_TIME,-1);
    }

    private void saveLastConsumeTime( int time){
        if(time!=0){
            getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY, Context.MODE_PRIVATE).edit().putInt(KEY_LAST_CONSUME_TIME,time).apply();
        }

    }

    private String getLastConsumePercentTo(){
        return getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY,Context.MODE_PRIVATE).getString(KEY_LAST_CONSUME_PERCENT_TO,"");
    }

    private void saveLastConsumePercentTo(String consumePercentTo){
        if(consumePercentTo!=null){
            getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY, Context.MODE_PRIVATE).edit().putString(KEY_LAST_CONSUME_PERCENT_TO,consumePercentTo).apply();
        }
    }

    private String getLastConsumResult(){
        return getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY,Context.MODE_PRIVATE).getString(KEY_LAST_CONSUME_RESULT,"");
    }

    /**
     * Null and empty ranks are not saved, so the previous rank is kept.
     */
    private void saveLastConsumeResult(String consumResult){
        if(consumResult!=null&& !consumResult.isEmpty()){
            getActivity().getSharedPreferences(SHARED_PREF_NAME_BATTERY, Context.MODE_PRIVATE).edit().putString(KEY_LAST_CONSUME_RESULT,consumResult).apply();
        }
    }

    //region batteryDiagThread and runnables
    private Map<Integer,Long> consumeMap=new HashMap<>();
    /**
     * consumeMap maps each percentage the discharge run reaches to the millis when it was first
     * reached. batteryLogMap maps seconds since startTime to the percentage seen then, and is sent
     * as the data object of the discharge upload.
     */
    private Map<Integer,Integer> batteryLogMap=new HashMap<>();
    /**
     * Runs cpuRunnable during a discharge test; startConsumeTest checks that it is null before
     * starting a run.
     */
    private Thread batteryDiagThread=null;
    /**
     * First and last percentage of the timed charge step, shown and saved as the report range.
     */
    private int startChargePercent=0;
    private int endChargePercent=0;
    /**
     * Maps a percentage to the milliseconds its step took; the charge upload sends these as
     * seconds in its data object.
     */
    private Map<Integer,Integer> chargeLogMap =new HashMap<>();

    /**
     * Battery property samples, each paired with the percentage at the time. getBatteryData builds
     * them, and both uploads send them as "percent,value" strings. Both diagnostic starts replace
     * these lists.
     */
    private List<ILModel> chargeCounterMap=new ArrayList<>();
    private List<ILModel> currentNowMap=new ArrayList<>();
    private List<ILModel> energyCounterMap=new ArrayList<>();
    private List<ILModel> currentAverageMap=new ArrayList<>();
    private List<IIModel> voltageMap=new ArrayList<>();

    /**
     * Warm-up steps still to pass before the timed step; startChargeDiagnostic resets it to 1.
     */
    private int preTest= 1;
    /**
     * Level the current charge step started from; -1 until the first charging broadcast is
     * handled.
     */
    private int currentPercent=-1;


   /**
    * Uploads discharge data and, for a finished run, turns the server's rank into a saved report.
    * The constructor runs on the calling thread and shows the progress dialog plus its timeout
    * timer, so it is created on the UI thread. Both callers start run on a new Thread, where the
    * RESTHelper request happens.
    */
   private class RecordRunnable implements Runnable {
       private boolean isFinish;
       private int period;


       public RecordRunnable(boolean isFinish,int period) {
            this.isFinish=isFinish;
            this.period=period;
            progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.LOCALIZE_PROGRESS_DIALOG_LOADING_MESSAGE), false, false);
            ProgressDialogCountDownTimer();
       }

       @Override
        public void run() {
            // Builds the payload from the shared maps and lists, then posts it and keeps the reply
            // string.
            JSONObject jsonObject = genBatteryObject(isFinish,period);
            if(jsonObject!=null&& !jsonObject.toString().isEmpty()){
				Log.e("debug", jsonObject.toString());
                RESTHelper restHelper=new RESTHelper(getActivity());
                String status=restHelper.getBatteryHealth(jsonObject);
                // An unfinished run only needs its data sent, so the dialog is dismissed and no
                // report is made.
                if(!isFinish){
                    cancelProgress();

                    return;
                }
                // The rank is taken from the reply's HEALTH_RANK field through jsonHelper; when it
                // is missing or empty, the dialog is dismissed and no report is saved or shown.
                String consumeRank=jsonHelper.getField(status,"HEALTH_RANK");
                if(consumeRank!=null&& !consumeRank.isEmpty()){
                    Battery.this.consumeRank=consumeRank;
                    showConsumeResult();
                }else{
                    cancelProgress();
                }

            }
        }
    }

    /**
     * Builds the discharge upload: device and OS identifiers, whether the run finished, the
     * capacity figures, the period in seconds, the seconds-to-percent log as a nested object, and
     * one array per sampled battery property. A JSONException is logged, and the partly filled
     * object is still returned.
     */
    private JSONObject genBatteryObject(boolean isFinish,int period){
        JSONObject jsonObject=new JSONObject();

       try {
			jsonObject.accumulate("mach", Build.DEVICE);
			jsonObject.accumulate("model", Build.MODEL);
			jsonObject.accumulate("osver",Build.VERSION.RELEASE);

		   jsonObject.accumulate("is_finished",isFinish);

		   jsonObject.accumulate("mah",rawCapacity);
		   jsonObject.accumulate("capacity",Util.getCapacity());
		   // A finished run reports 600 seconds; an unfinished one reports the elapsed seconds
		   // passed in.
		   jsonObject.accumulate("period",isFinish? BATTERY_CONSUME_TEST_TIME/1000 :period);

		   JSONObject jChild = new JSONObject();
		   if(batteryLogMap!=null){
			   Set<Integer> keySet= batteryLogMap.keySet();
			   for(Integer key:keySet){
				   // accumulate on a new key acts like put, so each logged second becomes one
				   // member, e.g. {"30":88,"95":87}.
				   jChild.accumulate(String.valueOf(key), batteryLogMap.get(key));
			   }
		   }

			jsonObject.accumulate("data",jChild);

           //add battery data here

           JSONArray batteryPropertyChargeCounter = new JSONArray();
           if(chargeCounterMap!=null&&chargeCounterMap.size()>0){
              for(ILModel model:chargeCounterMap){
                  // Each sample is written as "percent,value", e.g. "87,2950000".
                  String tmp=model.getI()+","+model.getL();
                  batteryPropertyChargeCounter.put(tmp);
              }
           }

           jsonObject.accumulate("BATTERY_PROPERTY_CHARGE_COUNTER", batteryPropertyChargeCounter);

           JSONArray batteryPropertyCurrentAverage = new JSONArray();
           if(currentAverageMap!=null&&currentAverageMap.size()>0){
               for(ILModel model:currentAverageMap){
                   String tmp=model.getI()+","+model.getL();
                   batteryPropertyCurrentAverage.put(tmp);
               }

           }
           jsonObject.accumulate("BATTERY_PROPERTY_CURRENT_AVERAGE",batteryPropertyCurrentAverage);

           JSONArray batteryPropertyCurrentNow = new JSONArray();
           if(currentNowMap !=null&&currentNowMap.size()>0){
               for(ILModel model: currentNowMap){
                   String tmp=model.getI()+","+model.getL();
                   batteryPropertyCurrentNow.put(tmp);
               }

           }
           jsonObject.accumulate("BATTERY_PROPERTY_CURRENT_NOW",batteryPropertyCurrentNow);

           JSONArray batteryPropertyEnergyCounter = new JSONArray();
           if(energyCounterMap!=null&&energyCounterMap.size()>0){
               for(ILModel model:energyCounterMap){
                   String tmp=model.getI()+","+model.getL();
                   batteryPropertyEnergyCounter.put(tmp);
               }

           }
           jsonObject.accumulate("BATTERY_PROPERTY_ENERGY_COUNTER",batteryPropertyEnergyCounter);

           JSONArray batteryVoltage = new JSONArray();
           if(voltageMap!=null&&voltageMap.size()>0){
               for(IIModel model:voltageMap){
                   String tmp=model.getI1()+","+model.getI2();
                   batteryVoltage.put(tmp);
               }

           }
           jsonObject.accumulate("BATTERY_VOLTAGE",batteryVoltage);

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        return jsonObject;

    }
    
    /**
     * "period" is in seconds: a finished run passes the measured step in milliseconds, a
     * terminated one the elapsed seconds.
     */
    private JSONObject genChargeObject(boolean isFinish,int period){
        // Same shape as genBatteryObject, but the data object comes from chargeLogMap and the
        // period follows the rule in the comment above.
        JSONObject jsonObject=new JSONObject();

        try {
            jsonObject.accumulate("mach", Build.DEVICE);
            jsonObject.accumulate("model", Build.MODEL);
            jsonObject.accumulate("osver",Build.VERSION.RELEASE);

            jsonObject.accumulate("is_finished",isFinish);

            jsonObject.accumulate("mah",rawCapacity);
            jsonObject.accumulate("capacity",Util.getCapacity());
            jsonObject.accumulate("period",isFinish? period/1000 :period);

            JSONObject jChild = new JSONObject();
            if(chargeLogMap !=null){
                Set<Integer> keySet= chargeLogMap.keySet();
                for(Integer key:keySet){
                    // Step times are converted from ms to whole seconds; e.g. 90500 gives 90.
                    jChild.accumulate(String.valueOf(key), chargeLogMap.get(key)/1000);
                }
            }

            jsonObject.accumulate("data",jChild);

           //   add battery data
            JSONArray batteryPropertyChargeCounter = new JSONArray();
            if(chargeCounterMap!=null&&chargeCounterMap.size()>0){
                for(ILModel model:chargeCounterMap){
                    String tmp=model.getI()+","+model.getL();
                    batteryPropertyChargeCounter.put(tmp);
                }
            }

            jsonObject.accumulate("BATTERY_PROPERTY_CHARGE_COUNTER", batteryPropertyChargeCounter);

            JSONArray batteryPropertyCurrentAverage = new JSONArray();
            if(currentAverageMap!=null&&currentAverageMap.size()>0){
                for(ILModel model:currentAverageMap){
                    String tmp=model.getI()+","+model.getL();
                    batteryPropertyCurrentAverage.put(tmp);
                }

            }
            jsonObject.accumulate("BATTERY_PROPERTY_CURRENT_AVERAGE",batteryPropertyCurrentAverage);

            JSONArray batteryPropertyCurrentNow = new JSONArray();
            if(currentNowMap !=null&&currentNowMap.size()>0){
                for(ILModel model: currentNowMap){
                    String tmp=model.getI()+","+model.getL();
                    batteryPropertyCurrentNow.put(tmp);
                }

            }
            jsonObject.accumulate("BATTERY_PROPERTY_CURRENT_NOW",batteryPropertyCurrentNow);

            JSONArray batteryPropertyEnergyCounter = new JSONArray();
            if(energyCounterMap!=null&&energyCounterMap.size()>0){
                for(ILModel model:energyCounterMap){
                    String tmp=model.getI()+","+model.getL();
                    batteryPropertyEnergyCounter.put(tmp);
                }

            }
            jsonObject.accumulate("BATTERY_PROPERTY_ENERGY_COUNTER",batteryPropertyEnergyCounter);

            JSONArray batteryVoltage = new JSONArray();
            if(voltageMap!=null&&voltageMap.size()>0){
                for(IIModel model:voltageMap){
                    String tmp=model.getI1()+","+model.getI2();
                    batteryVoltage.put(tmp);
                }

            }
            jsonObject.accumulate("BATTERY_VOLTAGE",batteryVoltage);

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return jsonObject;

    }


    /**
     * Uploads charge data on a worker thread; unlike RecordRunnable, it shows no progress dialog
     * and does nothing with the call's outcome.
     */
    private  class RecordChargeRunnable implements Runnable {
       private boolean isFinish;
       private int period;

       public RecordChargeRunnable( boolean isFinish,int period){
           this.isFinish=isFinish;
           this.period=period;
       }
        @Override
        public void run() {
            JSONObject jsonObject = genChargeObject(isFinish,period);
            if(jsonObject!=null&& !jsonObject.toString().isEmpty()){
                Log.e("debug", jsonObject.toString());
                RESTHelper restHelper=new RESTHelper(getActivity());
                restHelper.recordBatteryCharge(jsonObject);
            }
        }
    }




    /**
     * Samples battery properties on a timer tick, using the sticky battery intent; any failure,
     * such as a missing intent, is swallowed and the sample is skipped.
     */
    private void getMoreBatteryData(){
            try {
                intentBattery = getActivity().registerReceiver(null, ifilter);
                int level = intentBattery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intentBattery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Integer percent; e.g. level 87 of scale 100 gives 87.
                int percent=level * 100 / scale;
                getBatteryData(percent);
                Log.e("TAG", "getMoreBatteryData: " );
            } catch (Exception e) {
            }



    }

   /**
    * Appends one sample of each property, all tagged with the same percent; the lists must exist,
    * which the field initializers and both diagnostic starts ensure.
    */
   private void getBatteryData(int percent){
            long chargeCounter= BatteryInfoUtil.getChargeCounter(getActivity());
            chargeCounterMap.add(new ILModel(percent,chargeCounter));
            long currentNow= BatteryInfoUtil.getCurrentNow(getActivity());
            currentNowMap.add(new ILModel(percent,currentNow));
            long energyCounter= BatteryInfoUtil.getEnergyCounter(getActivity());
            energyCounterMap.add(new ILModel(percent,energyCounter));
            long currentAverage= BatteryInfoUtil.getCurrentAverage(getActivity());
            currentAverageMap.add(new ILModel(percent,currentAverage));
            int voltage= BatteryInfoUtil.getBatteryVoltage(getActivity());
            voltageMap.add(new IIModel(percent,voltage));
    }

    /**
     * Drives the discharge test. It logs the level against elapsed seconds and records when each
     * new percentage is reached while running. It starts the run on the first not-charging status
     * and ends it early if charging resumes.
     */
    private BroadcastReceiver batteryConsumeTestReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            Log.e("debug",status+"batteryConsumeTestReceiver============="+  intent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1));

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int percent=level * 100 / scale;

            // Seconds since startTime; entries are kept only for the first 600 seconds, so a later
            // broadcast does not extend the log.
            int second = (int) ((System.currentTimeMillis() - startTime)/1000);
            Log.e("debug","second:"+second);
            if(second<=BATTERY_CONSUME_TEST_TIME/1000){
                batteryLogMap.put(second,percent);
            }


            if(isRunning==true){
                // record the time of each percentage change
                if(level!=-1&&batteryStart==0){
                    batteryStart = percent;
                }else if(percent!=batteryStart&&level!=-1){
                    batteryStart = percent;
                    // The first time a percentage is reached is the one kept, so a level that
                    // comes back later does not overwrite it; each change also adds a property
                    // sample.
                    if(!consumeMap.containsKey(percent)){
                        consumeMap.put(percent,System.currentTimeMillis());
                    }
                    getBatteryData(percent);
                }
            }


            // Broadcasts without a status, such as power connect and disconnect, stop here.
            if(status<0) return;

            // Full counts as charging, so a device that reports full also ends a run.
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;

            if(!isCharging){
                if(isRunning==false){
                    startConsumeTest();
                }
            }else {
                if(isRunning){
                    String msg = getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_INTERRUPT_CHARGER);
                    terminateConsumeTest(msg);
                }
            }


        }
    };


    /**
     * Drives the charge test. It starts the run on the first charging status and ends it if
     * charging stops. After one warm-up percent step it times the next one-percent rise, judging
     * it fast below 20 s, slow above 180 s and normal in between.
     */
    private BroadcastReceiver batteryChargeTestReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            Log.e("debug",status+"batteryChargeTestReceiver============="+  intent.getIntExtra(BatteryManager.EXTRA_LEVEL,-1));

            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int percent=level * 100 / scale;



            // Power connect and disconnect broadcasts carry no status and stop here.
            if(status<0) return;

            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;

            if(isCharging){
                if(isRunning==false){

                    // The same broadcast then falls through to the block below, which now sees
                    // isRunning and takes the starting level.
                    startChargeTest();
                }
            }else {
                if(isRunning){
                    String msg = getString(R.string.LOCALIZE_BATTERY_CHARGE_DIAGNOSING_INTERRUPT_CHARGER);
                    terminateChargeTest(msg);
                }

            }

            if(isRunning){
                // A level of 0 is not taken as the start; the first non-zero level sets the range
                // start and the step clock.
                if(currentPercent==-1&&percent!=0){
                    currentPercent=percent;
                    startChargePercent=percent;
                    startChargeTime=System.currentTimeMillis();
                }else {
                    if(percent<currentPercent){
                        //exception specially when charge left<current charge left
                        //stop test
                        endChargeTime=System.currentTimeMillis();
                        stopChargeTest();
                        endChargePercent=percent;
                        chargeResultCode =CHARGE_RESULT_CODE_FAILED;
                        showChargeReport();
                    }else if(Math.abs(currentPercent-percent)>=2){
                        //other exception when charge left difference >=2
                        //stop test
                        endChargeTime=System.currentTimeMillis();
                        stopChargeTest();
                        endChargePercent=percent;
                        chargeResultCode =CHARGE_RESULT_CODE_FAST;
                        showChargeReport();
                    }
                    else if(preTest>0&&currentPercent!=percent){
                        // Warm-up: the first one-percent rise is not timed for the result. It logs
                        // the step, takes a sample, restarts the clock and the five-minute timer,
                        // and makes the new level the base for the timed step. Example: 55 to 56
                        // ends the warm-up, and the timed step is 56 to 57.
                        preTest--;
                        if(preTest==0){
                            if(!chargeLogMap.containsKey(startChargePercent)){
                                chargeLogMap.put(percent,(int)(System.currentTimeMillis()-startChargeTime));
                            }
                            getBatteryData(percent);
                            startChargeTime=System.currentTimeMillis();
                            currentPercent=percent;
                            stopChargeTimer();
                            startChargeTimer();
                        }
                    }else if(preTest==0&&currentPercent!=percent){
                        // The timed step ended with a one-percent rise: its time is logged and
                        // sampled, the test stops, and the result is chosen from the step time.
                        endChargeTime=System.currentTimeMillis();
                        if(!chargeLogMap.containsKey(percent)){
                            chargeLogMap.put(percent,(int)(endChargeTime-startChargeTime));
                        }
                        getBatteryData(percent);
                        stopChargeTest();
                        // evaluate the result by the period
                        endChargePercent=percent;
                        int period=(int)(endChargeTime-startChargeTime);
                        // Example: 56 to 57 in 90000 ms falls between 20000 and 180000, so NORMAL;
                        // 15000 ms gives FAST and 200000 ms gives SLOW.
                        if(period<chargeThreshold[0]){
                            chargeResultCode =CHARGE_RESULT_CODE_FAST;
                        }else if(period> chargeThreshold[1]){
                            chargeResultCode =CHARGE_RESULT_CODE_SLOW;
                        }else{
                            chargeResultCode =CHARGE_RESULT_CODE_NORMAL;
                        }

                        // The upload runs on its own thread and is not awaited. It is given the
                        // period in milliseconds, and the report is shown straight after.
                        new Thread(new RecordChargeRunnable(true,period)).start();

                        // Saving and showing the report uses the fields set above, so it does not
                        // wait for the upload thread.
                        showChargeReport();
                    }


                }

            }


        }
    };

    // keeps the CPU busy with image work while the consume test runs
    private Runnable cpuRunnable = new Runnable() {
        @Override
        public void run() {
            // Decodes a large asset and re-encodes it as JPEG at quality 50 in a tight loop to
            // keep the CPU busy; reset throws the encoded bytes away. The loop ends once isRunning
            // is cleared.
            while (isRunning) {
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                InputStream inputStream = null;
                try {
                    inputStream = getActivity().getAssets().open("background_1536x2048.png");
                    Bitmap bit = BitmapFactory.decodeStream(inputStream);
                    if (bit!=null){
                        bit.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
                        outStream.reset();
                    }
                   bit.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    // Closing is tried in finally; a stream that never opened is null, and the
                    // resulting NullPointerException is caught and logged.
                    try {
                        inputStream.close();
                        outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    };

    //endregion

}
