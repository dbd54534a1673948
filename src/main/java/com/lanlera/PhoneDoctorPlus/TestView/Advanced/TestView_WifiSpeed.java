/*
 * Runs a Wi-Fi download speed test inside an Activity whose views are all built in code once the
 * root layout has been measured. After a connectivity check, an OkHttp request fetches a JSON
 * config, which Gson parses into a SpeedTestItem listing download targets. startSpeedTest then
 * downloads those targets one at a time through FileDownloader and calls itself again from each
 * success or failure callback until none are pending. Background work reaches the screen either
 * through messageHandler (config loaded, notice, all finished) or through runOnUiThread
 * (per-target progress and speed). The start/end times and failed flag of each SpeedConfig are the
 * shared state that records which targets remain; the finish button turns them into a 0 or 100
 * score returned as the activity result.
 */
package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.base.view.Layer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.entity.SpeedConfig;
import com.lanlera.PhoneDoctorPlus.entity.SpeedTestItem;
import com.lanlera.PhoneDoctorPlus.util.Connectivity;
import com.lanlera.PhoneDoctorPlus.util.FileDownloader;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity finishes with a result intent carrying ITEM_ID and SCORE, both from the finish
 * button and from onBackPressed.
 */
public class TestView_WifiSpeed extends Activity {

    //region Slide
    private Button startBtn;
    private TextView hintTv;
    private ImageButton backBtn;
    private ImageButton timeBtn;

    /**
     * backgroundLayer fills the root view, and its calW/calH turn design coordinates into the
     * translations used for the tab animations.
     */
    private Layer backgroundLayer;
    private ViewSwitcher logo;
    private Button againBtn;
    private Button finishBtn;
    private TextView fyiTv;
    private TextView loadingTv;

    private RelativeLayout totalLayout;
    private Layer noticeLayer;
    private TextView noticeTv;
    private Layer infoLayer;
    //endregion

    private static final int BUTTON_ID_START = 1;
    private static final int BUTTON_ID_AGAIN = 2;
    private static final int BUTTON_ID_FINISH = 3;
    private static final int TEXT_LOCAL = 4;
    private static final int TEXT_OTHER = 5;
    /**
     * Sent as ITEM_ID in every result intent and passed to Util.getExamConfig to look up the pass
     * threshold.
     */
    private static final int __ITEM_ID = 522;
    private static final int __STEP_TIME = 10;
    private Layer localInfoLayer;
    private Layer otherInfoLayer;

    private int screenWidth;
    private int screenHeight;

    private DisplayMetrics metrics = new DisplayMetrics();
    /**
     * onBackPressed sets this to 2; nextStep acts only when it is 0.
     */
    private int step = 0;
    private boolean isPaused = false;
    /**
     * Recomputed from scratch each time the finish button is pressed.
     */
    private boolean isPass = false;
    private int stepRemainTime = 10;
    private boolean isOneClickTest = false;
    private final String speedTestPath = "speed_test";
    /**
     * These equal Android's ViewGroup.LayoutParams.MATCH_PARENT and WRAP_CONTENT and are passed
     * where Layer expects a width or height.
     */
    protected final int MATCH_PARENT = -1;
    protected final int WRAP_CONTENT = -2;
    private TextView localInfoTv;
    private TextView otherInfoTv;
    private View indicator;
    /**
     * Tracks which tab is shown, so a tap on the tab that is already active returns early instead
     * of animating again.
     */
    private boolean isCurrentLocal = true;
    private LinearLayout localInfoList;
    private LinearLayout otherInfoList;
    private OkHttpClient client;
    /**
     * Null until the config response is parsed on an OkHttp thread; every later step reads its
     * SpeedConfig list.
     */
    SpeedTestItem speedTestItem;
    /**
     * Keyed by SpeedConfig URL. onProgress looks rows up by the downloader's itemName, so progress
     * text appears only when that name matches a URL key.
     */
    Map<String, TextView> showSpeedTvMap;

    /**
     * Compared against each config's stored speed when finishing. It stays 0 if the config lookup
     * throws before assignment, and a negative configured value becomes Integer.MAX_VALUE so that
     * in practice nothing passes.
     */
    private int DOWNLOAD_PASS_THRESHOLD;

    private Thread timerThread = null;
    /**
     * 60 000 ms; onProgress cancels a download once this long has passed since the downloader's
     * start time.
     */
    private final long TIME_OUT = 60 * 1000;
    /**
     * Holds the in-flight downloader so onDestroy can cancel it.
     */
    private FileDownloader currentDownloader = null;
    /**
     * Set in onDestroy so that callbacks arriving late cannot start another download through
     * startSpeedTest.
     */
    private boolean isTestStopped = false;

    //region Presets
    private  View.OnClickListener backPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           onBackPressed();
        }
    };

    /**
     * Handles both tab labels and all three buttons, dispatching on the view id set in layoutInfo
     * and customizeButton.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case BUTTON_ID_START: {
                    // otherInfoLayer is placed at x = -1080, so shifting it by 1080 brings it on
                    // screen, while localInfoLayer is pushed far to the right; the indicator moves
                    // under the second label at 515.
                    indicator.animate().translationX(backgroundLayer.calW(515));
                    otherInfoLayer.animate().translationX(backgroundLayer.calW(1080));
                    localInfoLayer.animate().translationX(backgroundLayer.calW(3060));
                    hintTv.setVisibility(View.GONE);
                    startBtn.setVisibility(View.GONE);
                    // Starting here requires speedTestItem, which exists because the start button
                    // only becomes visible after MSG_GET_CONFIG_SUCCESS has built the lists.
                    startSpeedTest();
                    logo.setDisplayedChild(1);
                    isCurrentLocal = false;
                    break;
                }
                case BUTTON_ID_AGAIN: {
                    fyiTv.setVisibility(View.GONE);
                    finishBtn.setVisibility(View.GONE);
                    againBtn.setVisibility(View.GONE);
                    // Clears every speed cell before the rerun so stale values and N/A marks
                    // disappear.
                    for (Iterator<TextView> iterator = showSpeedTvMap.values().iterator(); iterator.hasNext(); ) {
                        TextView textView = iterator.next();
                        textView.setText("");
                    }
                    // Zeroing start/end times and the failed flag puts every config back into the
                    // pending state that startSpeedTest looks for; resetting retryCount gives each
                    // target two attempts again.
                    for(SpeedConfig speedConfig : speedTestItem.getSpeedConfigs()){
                        speedConfig.setStartTime(0);
                        speedConfig.setEndTime(0);
                        speedConfig.setRetryCount(0);
                        speedConfig.setFailed(false);
                    }
                    startSpeedTest();
                    // Switches to the results tab only if the user had moved back to the local
                    // tab.
                    if(isCurrentLocal){
                        indicator.animate().translationX(backgroundLayer.calW(515));
                        otherInfoLayer.animate().translationX(backgroundLayer.calW(1080));
                        localInfoLayer.animate().translationX(backgroundLayer.calW(3060));
                        logo.setDisplayedChild(1);
                        isCurrentLocal = false;
                    }
                    break;
                }
                case BUTTON_ID_FINISH: {
                    isPass = false;
                    for(SpeedConfig speedConfig : speedTestItem.getSpeedConfigs()){
                        Log.e("debug","speedConfig.getKbps():"+speedConfig.getKbps());
                        // A single non-failed config above the threshold is enough. Example:
                        // threshold 1000 with configs at 800 and 1500 sets isPass, giving SCORE
                        // 100.
                        if((!speedConfig.isFailed())&&(speedConfig.getKbps()>DOWNLOAD_PASS_THRESHOLD)){
                            isPass = true;
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("ITEM_ID", __ITEM_ID);
                    if (isPass) {
                        intent.putExtra("SCORE", 100);
                    } else {
                        intent.putExtra("SCORE", 0);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                }
                case TEXT_LOCAL: {
                    // Already on this tab; nothing to animate.
                    if (isCurrentLocal) return;
                    indicator.animate().translationX(backgroundLayer.calW(0));
                    otherInfoLayer.animate().translationX(backgroundLayer.calW(-1080));
                    localInfoLayer.animate().translationX(backgroundLayer.calW(0));
                    logo.setDisplayedChild(0);
                    isCurrentLocal = true;
                    break;
                }
                case TEXT_OTHER: {
                    if (!isCurrentLocal) return;
                    indicator.animate().translationX(backgroundLayer.calW(515));
                    otherInfoLayer.animate().translationX(backgroundLayer.calW(1080));
                    localInfoLayer.animate().translationX(backgroundLayer.calW(3060));
                    logo.setDisplayedChild(1);
                    isCurrentLocal = false;
                    break;
                }
            }
        }
    };
    //endregion

    //region Handler
    private final int MSG_GET_CONFIG_SUCCESS = 1;
    private final int MSG_SHOW_NOTICE = 2;
    private final int MSG_ITEM_PROGRESS = 3;
    private final int MSG_ITEM_FINISH = 4;
    private final int MSG_ALL_FINISH = 5;

    /**
     * Created during activity construction on the main thread, so it is bound to the main looper
     * and every case may touch views.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Sent only after speedTestItem was parsed with a non-empty config list, which
                // both layout methods depend on.
                case MSG_GET_CONFIG_SUCCESS: {
                    loadingTv.setVisibility(View.GONE);
                    logo.animate().translationY(backgroundLayer.calH(-500));
                    layoutLocalInfo();
                    layoutOtherInfo();
                    slideUp(infoLayer);
                    break;
                }
                case MSG_SHOW_NOTICE: {
                    String notice = "";
                    // A missing or non-string obj leaves the notice text empty.
                    if (msg.obj != null && msg.obj instanceof String) {
                        notice = (String) msg.obj;
                    }
                    noticeTv.setText(notice);
                    noticeLayer.setVisibility(View.VISIBLE);
                    noticeLayer.bringToFront();
                    break;
                }
                case MSG_ALL_FINISH: {
                    fyiTv.setVisibility(View.VISIBLE);
                    finishBtn.setVisibility(View.VISIBLE);
                    againBtn.setVisibility(View.VISIBLE);
                    // Uploads results once per completed run, including reruns started by the
                    // again button.
                    recordData();
                    break;
                }
            }
        }
    };
    //endregion

    //region Layout
    private void deleteOldTestFiles() {
        File filePath = new File(getCacheDir(), speedTestPath);
        if (!filePath.exists()) return;
        if (filePath.listFiles() != null) {
            for (File fileItem : filePath.listFiles()) {
                if (!fileItem.isDirectory()) {
                    Log.e("debug",fileItem.getAbsolutePath());
                    fileItem.delete();
                }
            }
        }
    }

    /**
     * Must run after setContentView, since it looks up views from the inflated layout.
     */
    private void findView() {
        totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
        backBtn = (ImageButton) findViewById(R.id.backBtn);
        timeBtn = (ImageButton) findViewById(R.id.timeBtn);
        timeBtn.setVisibility(View.GONE);
    }

    /**
     * Turns bytes over milliseconds into MB/s and falls back to KB/s below 1. Example: 5,242,880
     * bytes in 2000 ms gives 2.5, printed "2.5 MB/s" because floatValue drops the trailing zero;
     * 524,288 bytes in 1000 ms gives 0.5, printed "512 KB/s".
     */
    final String formatSpeed(long convertTime, long fileLength) {
        float speed = fileLength / 1024.0f / 1024.0f / (convertTime / 1000.0f);
        if (speed >= 1f) {
            BigDecimal bd = new BigDecimal(speed);
            bd = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
            return bd.floatValue() + " MB/s";
        } else {
            return (int) (speed * 1024) + " KB/s";
        }
    }

    /**
     * Fetches the config asynchronously; callbacks arrive on OkHttp's threads, so they report only
     * through messageHandler.
     */
    private void getDownloadUrl(String url){
        Request request = new Request.Builder()
                .url(url)
                .build();
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Message message = new Message();
                message.what = MSG_SHOW_NOTICE;
                message.obj = getString(R.string.LOCALIZE_SPEED_TEST_NETWORK_POOR);
                messageHandler.sendMessage(message);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.e("debug",response.toString());
                // Reads the whole body as a string; the status code is not checked, so an error
                // page simply fails to parse or yields no configs.
                final String jsonString = response.body().string();
                Log.e("debug",jsonString);

                Gson gson = new Gson();
                Type type = new TypeToken<SpeedTestItem>() {}.getType();
                try{
                    speedTestItem = gson.fromJson(jsonString, type);
                    // A null result, a missing list, an empty list and a thrown parse error all
                    // lead to the same network-poor notice.
                    if(speedTestItem!=null && (speedTestItem.getSpeedConfigs() != null) && (speedTestItem.getSpeedConfigs().size() > 0)){
                        messageHandler.sendEmptyMessage(MSG_GET_CONFIG_SUCCESS);
                    }else{
                        Message message = new Message();
                        message.what = MSG_SHOW_NOTICE;
                        message.obj = getString(R.string.LOCALIZE_SPEED_TEST_NETWORK_POOR);
                        messageHandler.sendMessage(message);
                    }
                }catch (Exception e){
                    Message message = new Message();
                    message.what = MSG_SHOW_NOTICE;
                    message.obj = getString(R.string.LOCALIZE_SPEED_TEST_NETWORK_POOR);
                    messageHandler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Runs synchronously in onCreate, before the config request, so the threshold is set before
     * any result can be scored.
     */
    private void getExamConfig() {
        try {
            JsonHelper helper = new JsonHelper();
            JSONObject object = Util.getExamConfig(__ITEM_ID);
            DOWNLOAD_PASS_THRESHOLD = helper.getIntField(object.toString(), "DOWNLOAD_PASS_THRESHOLD");
            if (DOWNLOAD_PASS_THRESHOLD < 0)
                DOWNLOAD_PASS_THRESHOLD = Integer.MAX_VALUE;
        } catch (Exception ex) {

        }
    }

    /**
     * The display size is only a first value: a one-shot global layout listener replaces it with
     * the measured root size before any view is built.
     */
    private void getResolution() {
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first keeps later layout passes from building the
                        // whole view tree again.
                        totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        screenWidth = totalLayout.getMeasuredWidth();
                        screenHeight = totalLayout.getMeasuredHeight();
                        // layoutNotice comes first because the connectivity branch below uses
                        // noticeTv and noticeLayer, and layoutInfo must run before any handler
                        // case that uses backgroundLayer or infoLayer.
                        layoutNotice();
                        layoutBack();
                        layoutLogo();
                        layoutInfo();
                        // No connection shows the network-poor notice and mobile data shows the
                        // Wi-Fi notice; only a non-mobile connection moves on to fetching the
                        // config.
                        if (!Connectivity.isConnected(TestView_WifiSpeed.this)) {
                            noticeTv.setText(getString(R.string.LOCALIZE_SPEED_TEST_NETWORK_POOR));
                            noticeLayer.setVisibility(View.VISIBLE);
                            noticeLayer.bringToFront();
                        } else if (Connectivity.isConnectedMobile(TestView_WifiSpeed.this)) {
                            noticeTv.setText(getString(R.string.LOCALIZE_SPEED_TEST_WIFI_DISCONNECT));
                            noticeLayer.setVisibility(View.VISIBLE);
                            noticeLayer.bringToFront();
                        } else {
                            // An empty MCC/MNC means only the locale parameter is added.
                            getTestUrl("");
                        }
                    }
                });
    }

    /**
     * The client is stored in a field so onDestroy can cancel its queued and running calls.
     */
    private void getTestUrl(String simMccMnc){
        client = new OkHttpClient();
        Locale currentLocale = Util.getCurrentLocale(this);
        String localeInfo = "";
        if (currentLocale != null) {
            localeInfo = currentLocale.getLanguage();
        }
        String URL = RESTHelper.serviceUrl("https://api.phone-checkup.example/api/pdp_checkup/netspeed_cfg");
        if ((simMccMnc != null) && (!simMccMnc.isEmpty()))
            URL += "?mccmnc=" + simMccMnc;
        if ((localeInfo != null) && (!localeInfo.isEmpty()))
            URL += "?locale=" + localeInfo;
        Log.e("debug",URL);
        getDownloadUrl(URL);
    }

    /**
     * Hides the back button from the XML layout and draws an arrow plus label in its place; both
     * call onBackPressed.
     */
    private void layoutBack() {
        if (backBtn != null) {
            backBtn.setVisibility(View.GONE);
        }
        Layer layer = new Layer(this, screenWidth, screenHeight);
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageBitmap(Util.readBitMap(this, R.drawable.arrow));

        TextView tv = new TextView(this);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);
        tv.setOnClickListener(backPressed);
        iv.setOnClickListener(backPressed);

        RelativeLayout.LayoutParams rlp1 = layer.generateNewLayout(50, 50, 50, 45, true);
        totalLayout.addView(iv, rlp1);

        RelativeLayout.LayoutParams rlp2 = layer.generateNewLayout(100, 40, WRAP_CONTENT, WRAP_CONTENT, true);
        totalLayout.addView(tv, rlp2);
    }

    /**
     * Builds the main hierarchy: a logo switcher, a tab strip, the two result lists, and the start
     * and result controls, all inside infoLayer.
     */
    private void layoutInfo() {
        backgroundLayer = new Layer(this, screenWidth, screenHeight);
        RelativeLayout.LayoutParams rlp = backgroundLayer.generateNewLayout(0, 0, MATCH_PARENT, MATCH_PARENT, true);
        totalLayout.addView(backgroundLayer, rlp);

        infoLayer = new Layer(this, screenWidth, screenHeight);
        otherInfoLayer = new Layer(this, screenWidth, screenHeight);
        logo = new ViewSwitcher(this);

        ImageView localGlobe = new ImageView(this);
        localGlobe.setImageBitmap(Util.readBitMap(this, R.drawable.globe_local));
        localGlobe.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Child 0 is the local globe and child 1 the other-area globe; the tab handlers switch
        // between them with setDisplayedChild using this order.
        logo.addView(localGlobe, lp);

        ImageView otherGlobe = new ImageView(this);
        otherGlobe.setImageBitmap(Util.readBitMap(this, R.drawable.globe_other));
        otherGlobe.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.addView(otherGlobe, lp);

        Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        logo.setInAnimation(in);
        logo.setOutAnimation(out);

        backgroundLayer.addLayer(logo,190,520,700,790);
        backgroundLayer.addLayer(infoLayer,0,800,1080,1120);

        loadingTv = customizeTextView(getString(R.string.LOCALIZE_SPEED_TEST_WIFI_LOADING), 16, 0, Gravity.CENTER, Color.BLACK);
        backgroundLayer.addLayer(loadingTv, 100, 1550, 880, WRAP_CONTENT);

        indicator = new View(this);
        indicator.setBackgroundResource(R.drawable.speed_test_tab);
        localInfoTv = customizeTextView(getString(R.string.LOCALIZE_SPEED_TEST_LOCAL_INFO), 16, 0, Gravity.CENTER, Color.BLACK);
        localInfoTv.setId(TEXT_LOCAL);
        localInfoTv.setOnClickListener(clickListener);

        // The indicator shares the local label's rectangle and is added first, so it sits behind
        // the label as the tab highlight.
        infoLayer.addLayer(indicator,50,0,465,90);
        infoLayer.addLayer(localInfoTv, 50, 0, 465, 90);

        otherInfoTv = customizeTextView(getString(R.string.LOCALIZE_SPEED_TEST_OTHER_AREA), 16, 0, Gravity.CENTER, Color.BLACK);
        otherInfoTv.setId(TEXT_OTHER);
        otherInfoTv.setOnClickListener(clickListener);
        infoLayer.addLayer(otherInfoTv,565,0,465,90);

        View divider = new View(this);
        divider.setBackgroundColor(Color.DKGRAY);
        infoLayer.addLayer(divider,50,120,980,2);

        localInfoLayer = new Layer(this, screenWidth, screenHeight);
        ScrollView localSv = new ScrollView(this);
        localInfoList = new LinearLayout(this);
        localInfoList.setOrientation(LinearLayout.VERTICAL);
        localInfoLayer.addLayer(localSv, 50, 0, 980, 600);
        localSv.addView(localInfoList);
        infoLayer.addLayer(localInfoLayer, 0, 150, 1080, 600);

        hintTv = customizeTextView(getString(R.string.LOCALIZE_SPEED_TEST_START_HINT), 16, 0, Gravity.CENTER, Color.BLACK);
        // Hint and start button share the space later used by the FYI text and the again/finish
        // buttons; only one set is visible at a time.
        infoLayer.addLayer(hintTv, 0, 800, MATCH_PARENT, WRAP_CONTENT);

        startBtn = customizeButton(BUTTON_ID_START, getString(R.string.LOCALIZE_COMMON_START), clickListener);
        infoLayer.addLayer(startBtn, 340, 930, 400, 100);

        otherInfoLayer = new Layer(this, screenWidth, screenHeight);
        ScrollView otherSv = new ScrollView(this);
        otherInfoList = new LinearLayout(this);
        otherInfoList.setOrientation(LinearLayout.VERTICAL);
        otherInfoLayer.addLayer(otherSv, 50, 0, 980, 600);
        otherSv.addView(otherInfoList);
        // Starts one screen width to the left, off screen, until a tab switch moves it in.
        infoLayer.addLayer(otherInfoLayer, -1080, 150, 1080, 600);

        // INVISIBLE rather than GONE keeps the layer measured, so slideUp can read its height.
        infoLayer.setVisibility(View.INVISIBLE);

        fyiTv = customizeTextView(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FYR, 14, 0, Gravity.CENTER, Color.LTGRAY);
        infoLayer.addLayer(fyiTv, 50, 800, 980, WRAP_CONTENT);

        againBtn = customizeButton(BUTTON_ID_AGAIN, getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_RETRY), clickListener);
        infoLayer.addLayer(againBtn, 100, 930, 400, 100);

        finishBtn = customizeButton(BUTTON_ID_FINISH, getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FINISH), clickListener);
        infoLayer.addLayer(finishBtn, 580, 930, 400, 100);

        fyiTv.setVisibility(View.GONE);
        againBtn.setVisibility(View.GONE);
        finishBtn.setVisibility(View.GONE);
    }

    /**
     * Shows the IP from the config and, when present, the network name as label/value rows. It is
     * called only from MSG_GET_CONFIG_SUCCESS, so speedTestItem is non-null here.
     */
    private void layoutLocalInfo(){

        LinearLayout itemLayout = new LinearLayout(this);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setBackgroundResource(R.drawable.speed_test_item);

        TextView tvIpName = customizeTextView(getString(R.string.LOCALIZE_SPEED_TEST_IP), 16, 0, Gravity.CENTER, Color.BLACK);
        tvIpName.setMinHeight(infoLayer.calH(80));
        // Label and value share these params with weight 1 and width 0, so each takes half the
        // row.
        LinearLayout.LayoutParams lpIpName = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpIpName.weight = 1;
        itemLayout.addView(tvIpName, lpIpName);

        TextView tvIpValue = customizeTextView(speedTestItem.getIp(), 16, 0, Gravity.CENTER, Color.BLACK);
        tvIpValue.setMaxLines(1);
        tvIpValue.setSingleLine();
        tvIpValue.setEllipsize(TextUtils.TruncateAt.END);
        itemLayout.addView(tvIpValue,lpIpName);

        localInfoList.addView(itemLayout);

        View vIpSpace = new View(this);
        vIpSpace.setMinimumHeight(infoLayer.calH(30));
        vIpSpace.setBackgroundColor(Color.TRANSPARENT);
        localInfoList.addView(vIpSpace);

        // slideUp, run right after in the handler, makes the layer visible again with its
        // animation.
        infoLayer.setVisibility(View.INVISIBLE);

        String networkName = speedTestItem.getNetworkName();
        // The provider row is skipped for a null or empty network name.
        if((networkName != null)&&(!networkName.isEmpty())){
            LinearLayout providerLayout = new LinearLayout(this);
            providerLayout.setOrientation(LinearLayout.HORIZONTAL);
            providerLayout.setBackgroundResource(R.drawable.speed_test_item);

            TextView tvProviderName = customizeTextView(getString(R.string.LOCALIZE_SPEED_TEST_PROVIDER), 16, 0, Gravity.CENTER, Color.BLACK);
            tvProviderName.setMinHeight(infoLayer.calH(80));
            LinearLayout.LayoutParams lpProviderName = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpProviderName.weight = 1;
            providerLayout.addView(tvProviderName, lpProviderName);

            TextView tvProviderValue = customizeTextView(speedTestItem.getNetworkName(), 16, 0, Gravity.CENTER, Color.BLACK);
            tvProviderValue.setMaxLines(1);
            tvProviderValue.setSingleLine();
            tvProviderValue.setEllipsize(TextUtils.TruncateAt.END);
            providerLayout.addView(tvProviderValue,lpProviderName);

            localInfoList.addView(providerLayout);

            View vProviderSpace = new View(this);
            vProviderSpace.setMinimumHeight(infoLayer.calH(30));
            vProviderSpace.setBackgroundColor(Color.TRANSPARENT);
            localInfoList.addView(vProviderSpace);
        }
    }

    /**
     * Adds a semi-transparent logo in the top-right corner.
     */
    private void layoutLogo() {
        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageBitmap(Util.readBitMap(this, R.drawable.test_imt_logo));
        iv.setAlpha(0.4f);
        Layer layer = new Layer(this, screenWidth, screenHeight);
        RelativeLayout.LayoutParams rlp = layer.generateNewLayout(930, 50, 100, 100, true);
        totalLayout.addView(iv, rlp);
    }

    /**
     * Builds a full-screen grey overlay with a message block and an OK button; it stays hidden
     * until a notice is posted.
     */
    private void layoutNotice() {
        noticeLayer = new Layer(this, screenWidth, screenHeight);
        RelativeLayout.LayoutParams rlp = noticeLayer.generateNewLayout(0, 0, MATCH_PARENT, MATCH_PARENT, true);
        totalLayout.addView(noticeLayer, rlp);
        noticeLayer.setBackgroundColor(Color.GRAY);
        Layer noticeBlock = new Layer(this, screenWidth, screenHeight);
        noticeBlock.setBackgroundResource(R.drawable.gps_info_block);
        noticeLayer.addLayer(noticeBlock,150,760,780,400);

        noticeTv = customizeTextView("", 18, 0, Gravity.CENTER, Color.BLACK);
        noticeLayer.addLayer(noticeTv,200,800,680,WRAP_CONTENT);
        Button okBtn = new Button(this);
        okBtn.setBackgroundResource(R.drawable.button);
        okBtn.setText(R.string.LOCALIZE_SPEED_TEST_OK);
        okBtn.setTextColor(getResources().getColorStateList(
                R.color.button_text_color));
        okBtn.setOnClickListener(backPressed);
        okBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        okBtn.setTransformationMethod(null);

        noticeLayer.addLayer(okBtn, 350, 980, 380,120);

        // A view keeps only one click listener, so this replaces backPressed: OK ends the activity
        // with finish() alone.
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        noticeLayer.setVisibility(View.GONE);
    }

    /**
     * Adds one name/speed row per config and registers each speed cell under the config URL. With
     * duplicate URLs the later row takes the map entry and the earlier one is never updated.
     */
    private void layoutOtherInfo(){
        showSpeedTvMap = new HashMap<String, TextView>();
        for(SpeedConfig speedConfig : speedTestItem.getSpeedConfigs()){

            LinearLayout itemLayout = new LinearLayout(this);
            itemLayout.setOrientation(LinearLayout.HORIZONTAL);
            itemLayout.setBackgroundResource(R.drawable.speed_test_item);

            TextView tvIpName = customizeTextView(speedConfig.getName(), 16, 0, (Gravity.CENTER_VERTICAL | Gravity.LEFT), Color.BLACK);
            tvIpName.setPadding(40, 0, 0, 0);
            tvIpName.setMinHeight(infoLayer.calH(80));

            LinearLayout.LayoutParams lpIpName = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lpIpName.weight = 1;
            itemLayout.addView(tvIpName, lpIpName);

            TextView tvIpValue = customizeTextView("", 16, 0, Gravity.CENTER, Color.BLACK);
            tvIpValue.setMaxLines(1);
            tvIpValue.setSingleLine();
            tvIpValue.setEllipsize(TextUtils.TruncateAt.END);
            itemLayout.addView(tvIpValue,lpIpName);
            showSpeedTvMap.put(speedConfig.getUrl(),tvIpValue);

            otherInfoList.addView(itemLayout);

            View vIpSpace = new View(this);
            vIpSpace.setMinimumHeight(infoLayer.calH(30));
            vIpSpace.setBackgroundColor(Color.TRANSPARENT);
            otherInfoList.addView(vIpSpace);
        }
    }
    //endregion


    //region Action
    private void nextStep() {
        switch (step) {
            case 0: {
                isPass = false;
                break;
            }
        }
    }
    /**
     * Builds one JSON record per config, sending "NA" as the speed for failed ones, then posts the
     * batch on a new thread because network calls cannot run on the main thread.
     */
    private void recordData(){
        if(speedTestItem == null) return;
        final JSONObject params = new JSONObject();
        JSONArray dataArray = new JSONArray();
        try {
            for(SpeedConfig speedConfig : speedTestItem.getSpeedConfigs()){
                JSONObject speedData = new JSONObject();
                // On a fresh JSONObject, accumulate behaves like put, since each key appears only
                // once.
                speedData.accumulate("NAME", speedConfig.getName());
                speedData.accumulate("URL", speedConfig.getUrl());
                speedData.accumulate("SPEED", speedConfig.isFailed() ? "NA" : speedConfig.getKbps());
                speedData.accumulate("NETWORK_NAME", speedTestItem.getNetworkName());
                dataArray.put(speedData);
            }
            params.accumulate("DEVICE_NAME", Build.DEVICE);
            params.accumulate("MODEL_NAME", Build.MODEL);
            params.accumulate("EXAM", "speedwifi");
            params.accumulate("DATA", dataArray);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        if (params.toString() == null || params.toString().isEmpty()) return;
        final RESTHelper restHelper = new RESTHelper(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("debug",params.toString());
                restHelper.__sendPost(RESTHelper.serviceUrl("https://api.phone-checkup.example/api/pdp_device/log/upload"), params.toString(),false);
            }
        }).start();
    }

    /**
     * Drives the sequential test. It picks the first config with zero start and end times that has
     * not failed, or reports completion when there is none. Example: with A done, B failed and C
     * untouched, C is downloaded next.
     */
    final void startSpeedTest(){

        // Stops the chain after onDestroy, because the download callbacks call this method again.
        if(isTestStopped) return;
        if((speedTestItem == null)||(speedTestItem.getSpeedConfigs()==null)) return;

        boolean isAllDownloaded = true;
        SpeedConfig waitingDownloadSpeedConfig = null;
        for(SpeedConfig speedConfig : speedTestItem.getSpeedConfigs()){
            if((speedConfig.getStartTime() == 0)&&(speedConfig.getEndTime() == 0)&&(!speedConfig.isFailed())){
                isAllDownloaded = false;
                waitingDownloadSpeedConfig = speedConfig;
                break;
            }
        }
        Log.e("debug","isAllDownloaded:"+isAllDownloaded);
        if(isAllDownloaded){
            messageHandler.sendEmptyMessage(MSG_ALL_FINISH);
            return;
        }
        // Wi-Fi is required before every target; without it the notice is shown and the chain
        // stops until the again button is pressed.
        if (!Connectivity.isConnectedWifi(TestView_WifiSpeed.this)){
            noticeTv.setText(getString(R.string.LOCALIZE_SPEED_TEST_NETWORK_POOR));
            noticeLayer.setVisibility(View.VISIBLE);
            noticeLayer.bringToFront();
            return;
        }
        final SpeedConfig configItem = waitingDownloadSpeedConfig;
        final FileDownloader fileDownloader = new FileDownloader();
        currentDownloader = fileDownloader;
        // Passes the size from the config to the downloader before the download begins.
        fileDownloader.setContentLengthFromApi(waitingDownloadSpeedConfig.getSize());
        // Files go into cache/speed_test, the folder deleteOldTestFiles cleans.
        fileDownloader.download(waitingDownloadSpeedConfig.getUrl(), new File(getCacheDir().toString(), speedTestPath).toString(), new FileDownloader.OnDownloadListener() {

            @Override
            public void onFailed() {
                Log.e("debug", "onDownloadFailed");
                Message notifyMsg = new Message();
                notifyMsg.what = MSG_SHOW_NOTICE;
                // A lost Wi-Fi connection, or no connection at all, shows a notice and ends the
                // chain without counting a retry.
                if((!Connectivity.isConnectedWifi(TestView_WifiSpeed.this))&&Connectivity.isConnectedMobile(TestView_WifiSpeed.this)){
                    notifyMsg.obj = getString(R.string.LOCALIZE_SPEED_TEST_WIFI_DISCONNECT);
                    messageHandler.sendMessage(notifyMsg);
                }else if(!Connectivity.isConnected(TestView_WifiSpeed.this)){
                    notifyMsg.obj = getString(R.string.LOCALIZE_SPEED_TEST_NETWORK_POOR);
                    messageHandler.sendMessage(notifyMsg);
                }else {
                    // Any other failure adds a retry: the first attempt leaves retryCount at 1, so
                    // the config is still pending and is retried; a second failure reaches 2,
                    // marks it failed and shows N/A.
                    for(final SpeedConfig speedConfig : speedTestItem.getSpeedConfigs()){
                        if (speedConfig.getUrl().equals(configItem.getUrl())) {
                            int currentRetryCount = speedConfig.getRetryCount();
                            speedConfig.setRetryCount(++currentRetryCount);
                            if (currentRetryCount >= 2) {
                                speedConfig.setFailed(true);
                                TestView_WifiSpeed.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextView tvShowSpeed = showSpeedTvMap.get(speedConfig.getUrl());
                                        if (tvShowSpeed != null) {
                                            tvShowSpeed.setText("N/A");
                                        }
                                    }
                                });
                            }
                        }
                    }
                    // Re-enters the driver, which either retries the same config or moves on to
                    // the next pending one.
                    startSpeedTest();
                }
            }

            @Override
            public void onProgress(final int progress,final int kbps,final String itemName) {
                Log.e("debug", "progress:" + progress);
                Log.e("debug", "kbps:" + kbps);
                if((showSpeedTvMap != null)&&(itemName != null)){
                    TestView_WifiSpeed.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView tvShowSpeed = showSpeedTvMap.get(itemName);
                            if (tvShowSpeed != null) {
                                tvShowSpeed.setText(progress + "%");
                            }
                        }
                    });
                }
                // The timeout is checked only when progress is reported, measured from the
                // downloader's own start time.
                long downloadTime =  System.currentTimeMillis() - fileDownloader.getStartTime();
                if(downloadTime > TIME_OUT){
                    fileDownloader.cancelDownload();
                }
            }

            @Override
            public void onSuccess() {
                Log.e("debug", "onDownloadSuccess");
                for(final SpeedConfig speedConfig : speedTestItem.getSpeedConfigs()){
                    Log.e("debug","fileDownloader.getStartTime():"+fileDownloader.getStartTime());
                    Log.e("debug","fileDownloader.getEndTime():"+fileDownloader.getEndTime());
                    if (speedConfig.getUrl().equals(configItem.getUrl())) {
                        // Non-zero start and end times mark this config done, so the next
                        // startSpeedTest skips it.
                        speedConfig.setStartTime(fileDownloader.getStartTime());
                        speedConfig.setEndTime(fileDownloader.getEndTime());
                        final long downloadTime = fileDownloader.getEndTime() - fileDownloader.getStartTime();
                        // Stored speed is bytes/1024 divided by seconds. Example: 10,485,760 bytes
                        // in 4000 ms gives 10240 / 4 = 2560, the value compared with the pass
                        // threshold; the cell shows 2.5 MB/s.
                        speedConfig.setKbps((fileDownloader.getSum()/1024.0f) /(downloadTime/1000.0f));
                        TestView_WifiSpeed.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView tvShowSpeed = showSpeedTvMap.get(speedConfig.getUrl());
                                if (tvShowSpeed != null) {
                                    tvShowSpeed.setText(formatSpeed(downloadTime, fileDownloader.getSum()));
                                }
                            }
                        });
                    }
                }
                startSpeedTest();
            }
        });
    }

    /**
     * The listener argument is installed with setOnClickListener, and an id of 0 or less leaves
     * the button's default id.
     */
    protected Button customizeButton(int id, String text,View.OnClickListener longClickListener) {
        Button button = new Button(this);
        if (longClickListener != null) {
            button.setOnClickListener(longClickListener);
        }
        button.setBackgroundResource(R.drawable.button_app_tab);
        button.setPadding(0, 0, 0, 0);
        button.setTextColor(getResources().getColorStateList(
                R.color.button_text_color));
        if (id > 0) {
            button.setId(id);
        }
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // A null transformation method shows the text as given instead of the theme's all-caps
        // form.
        button.setTransformationMethod(null);

        return button;
    }

    /**
     * Builds a text view from a string; the overload below takes a string resource id and applies
     * the same styling.
     */
    protected TextView customizeTextView(String text, float size, int bgcolor,
                                         int gravity, int textColor) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        tv.setBackgroundColor(bgcolor);
        tv.setGravity(gravity);
        tv.setTextColor(textColor);

        return tv;
    }

    protected TextView customizeTextView(int resId, float size, int bgcolor,
                                         int gravity, int textColor) {
        TextView tv = new TextView(this);
        tv.setText(resId);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        tv.setBackgroundColor(bgcolor);
        tv.setGravity(gravity);
        tv.setTextColor(textColor);

        return tv;
    }

    /**
     * Slides the view up from one view-height below its place over 300 ms; fillAfter keeps it at
     * the end position. A view whose height is 0 shows no movement.
     */
    public void slideUp(View view){
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0,0, view.getHeight(),0);
        animate.setDuration(300);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    //endregion

    @Override
    public void onBackPressed() {
        step = 2;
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
        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);
        // Window features must be requested before setContentView, which is why these calls come
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.testview_action);
        getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        findView();
        // Only registers the layout listener; views and the config request come later, once the
        // root has been measured.
        getResolution();
        deleteOldTestFiles();
        final File dir = this.getCacheDir();
        // Free cache space is computed only for the log line.
        StatFs stat = new StatFs(dir.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        Log.e("debug","(availableBlocks * blockSize):"+(availableBlocks * blockSize));
        getExamConfig();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isTestStopped = true;
        if (client != null) {
            client.dispatcher().cancelAll();
        }
        if (currentDownloader != null) {
            currentDownloader.cancelDownload();
        }
        if (timerThread != null) {
            try {
                timerThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        deleteOldTestFiles();
    }
}
