/*
 * Runs a mobile-data download speed test as a full-screen activity. onCreate waits for the first
 * global layout to learn the real size of the layout, builds the views, and only when mobile data
 * is the active connection asks the web service for the test config. The OkHttp callback stores
 * that config in speedTestItem and posts MSG_GET_CONFIG_SUCCESS to messageHandler, which builds
 * one row per config. Start calls startSpeedTest, which downloads the pending configs one at a
 * time, each download callback chaining the next, until MSG_ALL_FINISH shows Again and Finish and
 * uploads the results. Finish or Back ends the activity with ITEM_ID and SCORE set through
 * setResult.
 */
package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.base.view.Layer;
import com.google.gson.Gson;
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
import java.math.BigDecimal;
import java.util.HashMap;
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
 * Mobile-data download speed, item 520: the Wi-Fi speed test's download run (TestView_WifiSpeed) over
 * mobile data. The web service's netspeed config (asked with the SIM's MCC/MNC) lists the files; Start
 * downloads them one after another, and Finish passes when one of them was faster than the exam config's
 * DOWNLOAD_PASS_THRESHOLD (KB/s).
 */
public class TestView_CellularSpeed extends Activity {

    /**
     * Button view ids that clickListener switches on; they must be above 0 because customizeButton
     * only sets an id when it is positive.
     */
    private static final int BUTTON_ID_START = 1;
    private static final int BUTTON_ID_AGAIN = 2;
    private static final int BUTTON_ID_FINISH = 3;
    private static final int __ITEM_ID = 520;
    /**
     * Per-download limit in milliseconds (60 s); it is checked only when onProgress fires, so a
     * download that stops reporting progress is never cut off here.
     */
    private static final long TIME_OUT = 60 * 1000;
    /**
     * The download in flight, kept so onDestroy can cancel it; each startSpeedTest call replaces
     * it.
     */
    private FileDownloader currentDownloader = null;
    /**
     * Set in onDestroy; after that startSpeedTest returns at once, so no callback that arrives
     * late can start another download.
     */
    private boolean isTestStopped = false;
    /**
     * messageHandler codes; they share values with the button ids but are dispatched by a
     * different switch.
     */
    private static final int MSG_GET_CONFIG_SUCCESS = 1;
    private static final int MSG_SHOW_NOTICE = 2;
    private static final int MSG_ALL_FINISH = 3;
    /**
     * Same values as ViewGroup.LayoutParams.MATCH_PARENT and WRAP_CONTENT, passed as sizes to the
     * Layer layout calls.
     */
    protected final int MATCH_PARENT = -1;
    protected final int WRAP_CONTENT = -2;
    /**
     * Cache subdirectory that receives the downloads; deleteOldTestFiles empties it on create and
     * on destroy.
     */
    private final String speedTestPath = "speed_test";

    private RelativeLayout totalLayout;
    private Layer infoLayer;
    private Layer noticeLayer;
    private TextView noticeTv;
    private TextView loadingTv;
    private TextView hintTv;
    private TextView fyiTv;
    private Button startBtn;
    private Button againBtn;
    private Button finishBtn;
    private LinearLayout infoList;
    private int screenWidth;
    private int screenHeight;

    private boolean isPass = false;
    /**
     * Threshold in KB/s, compared with SpeedConfig.getKbps(); it stays 0 if the exam config cannot
     * be read, so then any non-failed download with a speed above 0 passes.
     */
    private int DOWNLOAD_PASS_THRESHOLD;
    /**
     * Written on the OkHttp callback thread and read on the main thread only after
     * MSG_GET_CONFIG_SUCCESS has been handled.
     */
    SpeedTestItem speedTestItem;
    /**
     * Maps a config URL to the value TextView of its row; two configs with the same URL share one
     * entry, and the later row wins.
     */
    Map<String, TextView> showSpeedTvMap = new HashMap<String, TextView>();

    /**
     * The back text, the arrow and the notice's OK button all use this, so each of them ends the
     * test with score 0.
     */
    private View.OnClickListener backPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case BUTTON_ID_START: {
                    // Hiding Start before the run begins keeps a second tap from starting a
                    // parallel chain of downloads.
                    hintTv.setVisibility(View.GONE);
                    startBtn.setVisibility(View.GONE);
                    startSpeedTest();
                    break;
                }
                case BUTTON_ID_AGAIN: {
                    fyiTv.setVisibility(View.GONE);
                    finishBtn.setVisibility(View.GONE);
                    againBtn.setVisibility(View.GONE);
                    // Empties the speed cells so the old numbers do not stay on screen during the
                    // new run.
                    for (TextView textView : showSpeedTvMap.values()) {
                        textView.setText("");
                    }
                    // Clearing the times, the retry count and the failed flag makes every config pending again.
                    for (SpeedConfig speedConfig : speedTestItem.getSpeedConfigs()) {
                        speedConfig.setStartTime(0);
                        speedConfig.setEndTime(0);
                        speedConfig.setRetryCount(0);
                        speedConfig.setFailed(false);
                    }
                    startSpeedTest();
                    break;
                }
                case BUTTON_ID_FINISH: {
                    // The score is worked out again from the configs at each press: 100 if any
                    // config passes, otherwise 0.
                    isPass = false;
                    for (SpeedConfig speedConfig : speedTestItem.getSpeedConfigs()) {
                        // Passes when one config did not fail and its speed (KB/s) is above the threshold.
                        if ((!speedConfig.isFailed()) && (speedConfig.getKbps() > DOWNLOAD_PASS_THRESHOLD)) {
                            isPass = true;
                        }
                    }
                    Intent intent = new Intent();
                    intent.putExtra("ITEM_ID", __ITEM_ID);
                    intent.putExtra("SCORE", isPass ? 100 : 0);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                }
            }
        }
    };

    /** Brings the worker threads' news (config fetched, notice, all downloads done) to the main thread. */
    Handler messageHandler = new Handler(Looper.getMainLooper()) {
        // Runs on the main looper, so the view changes below are safe to make from here whichever
        // thread sent the message.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_CONFIG_SUCCESS: {
                    loadingTv.setVisibility(View.GONE);
                    layoutSpeedInfo();
                    infoLayer.setVisibility(View.VISIBLE);
                    break;
                }
                case MSG_SHOW_NOTICE: {
                    // A message whose obj is not a String shows the overlay with empty text.
                    noticeTv.setText(msg.obj instanceof String ? (String) msg.obj : "");
                    noticeLayer.setVisibility(View.VISIBLE);
                    // Raises the gray overlay above its sibling views so the notice is drawn on
                    // top of the info layer.
                    noticeLayer.bringToFront();
                    break;
                }
                case MSG_ALL_FINISH: {
                    fyiTv.setVisibility(View.VISIBLE);
                    finishBtn.setVisibility(View.VISIBLE);
                    againBtn.setVisibility(View.VISIBLE);
                    // Reached only once every config is done or failed, so the upload carries a
                    // final speed or "NA" for each row.
                    recordData();
                    break;
                }
            }
        }
    };

    /**
     * The string is resolved on the calling thread and handed over as msg.obj, so download and
     * network threads can call this directly.
     */
    private void showNotice(int resId) {
        Message message = new Message();
        message.what = MSG_SHOW_NOTICE;
        message.obj = getString(resId);
        messageHandler.sendMessage(message);
    }

    private void deleteOldTestFiles() {
        // listFiles returns null when the directory does not exist yet, for example on a first
        // run; subdirectories are left in place.
        File[] files = new File(getCacheDir(), speedTestPath).listFiles();
        if (files == null) return;
        for (File fileItem : files) {
            if (!fileItem.isDirectory()) {
                fileItem.delete();
            }
        }
    }

    /**
     * Example: 5,242,880 bytes in 2000 ms gives 5 MB / 2 s = 2.5, so "2.5 MB/s"; 512,000 bytes in
     * 1000 ms gives about 0.488 MB/s, which times 1024 is 500, so "500 KB/s". Callers pass
     * Math.max(1, time) so this never divides by zero.
     */
    final String formatSpeed(long convertTime, long fileLength) {
        // Bytes and milliseconds to MB/s with two decimals, or KB/s below 1 MB/s.
        float speed = fileLength / 1024.0f / 1024.0f / (convertTime / 1000.0f);
        if (speed >= 1f) {
            return new BigDecimal(speed).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + " MB/s";
        } else {
            return (int) (speed * 1024) + " KB/s";
        }
    }

    /**
     * Called in onCreate, before any download. Any exception is swallowed, including one from a
     * null config object, and the threshold then keeps its current value.
     */
    private void getExamConfig() {
        try {
            JSONObject object = Util.getExamConfig(__ITEM_ID);
            DOWNLOAD_PASS_THRESHOLD = new JsonHelper().getIntField(object.toString(), "DOWNLOAD_PASS_THRESHOLD");
            // A negative threshold means no speed can pass; without a config the threshold stays 0.
            if (DOWNLOAD_PASS_THRESHOLD < 0)
                DOWNLOAD_PASS_THRESHOLD = Integer.MAX_VALUE;
        } catch (Exception ex) {

        }
    }

    /** Asks the web service for the test files of this SIM's network (MCC/MNC) and language. */
    private void getTestUrl(String simMccMnc) {
        String url = RESTHelper.serviceUrl("https://api.phone-checkup.example/api/pdp_checkup/netspeed_cfg");
        // Each part starts with "&" and substring(1) drops the first one: an operator "12345" and
        // language "en" give "?mccmnc=12345&locale=en"; with neither, no "?" is added.
        String query = "";
        if (!TextUtils.isEmpty(simMccMnc))
            query += "&mccmnc=" + simMccMnc;
        Locale currentLocale = Util.getCurrentLocale(this);
        if (currentLocale != null && !TextUtils.isEmpty(currentLocale.getLanguage()))
            query += "&locale=" + currentLocale.getLanguage();
        if (!query.isEmpty())
            url += "?" + query.substring(1);
        Log.e("debug", url);
        Request request = new Request.Builder().url(url).build();
        // enqueue runs the callbacks on an OkHttp worker thread, which is why results go through
        // messageHandler and showNotice instead of touching views.
        new OkHttpClient().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The notice's OK button calls onBackPressed, so a failed fetch ends the test with
                // score 0.
                showNotice(R.string.LOCALIZE_SPEED_TEST_NETWORK_POOR);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is parsed whatever the HTTP status. A parse error, a null result or
                    // an empty config list falls through to the poor-network notice below.
                    speedTestItem = new Gson().fromJson(response.body().string(), SpeedTestItem.class);
                    if (speedTestItem != null && speedTestItem.getSpeedConfigs() != null && speedTestItem.getSpeedConfigs().size() > 0) {
                        messageHandler.sendEmptyMessage(MSG_GET_CONFIG_SUCCESS);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showNotice(R.string.LOCALIZE_SPEED_TEST_NETWORK_POOR);
            }
        });
    }

    /**
     * Downloads the first pending config (no start time, no end time, not failed); its callbacks call this
     * again for the next one. With none left, MSG_ALL_FINISH ends the run.
     */
    final void startSpeedTest() {
        if (isTestStopped) return;
        if ((speedTestItem == null) || (speedTestItem.getSpeedConfigs() == null)) return;

        // Configs are taken in list order, and the first one with no times and no failure flag is
        // downloaded next.
        SpeedConfig waiting = null;
        for (SpeedConfig speedConfig : speedTestItem.getSpeedConfigs()) {
            if ((speedConfig.getStartTime() == 0) && (speedConfig.getEndTime() == 0) && (!speedConfig.isFailed())) {
                waiting = speedConfig;
                break;
            }
        }
        // No pending config is left, because every config either has times stored or is marked
        // failed, so the run ends.
        if (waiting == null) {
            messageHandler.sendEmptyMessage(MSG_ALL_FINISH);
            return;
        }
        // Mobile data is checked before every download: on Wi-Fi (or offline) the run stops with a notice.
        if (!Connectivity.isConnectedMobile(this)) {
            showNotice(Connectivity.isConnected(this) ? R.string.LOCALIZE_SPEED_TEST_CELLULAR_DISCONNECT : R.string.LOCALIZE_SPEED_TEST_NETWORK_POOR);
            return;
        }
        // Final copies for the listener below; configItem is the config that this download's
        // callbacks update.
        final SpeedConfig configItem = waiting;
        final FileDownloader fileDownloader = new FileDownloader();
        currentDownloader = fileDownloader;
        // The config's size is handed to the downloader as the content length before the download
        // starts.
        fileDownloader.setContentLengthFromApi(configItem.getSize());
        fileDownloader.download(configItem.getUrl(), new File(getCacheDir(), speedTestPath).toString(), new FileDownloader.OnDownloadListener() {

            @Override
            public void onFailed() {
                Log.e("debug", "onDownloadFailed");
                // When the connection is no longer mobile, the retry count is left alone and the
                // chain stops here; the config stays pending.
                if (!Connectivity.isConnectedMobile(TestView_CellularSpeed.this)) {
                    showNotice(Connectivity.isConnected(TestView_CellularSpeed.this) ? R.string.LOCALIZE_SPEED_TEST_CELLULAR_DISCONNECT : R.string.LOCALIZE_SPEED_TEST_NETWORK_POOR);
                    return;
                }
                // A failure on mobile data is tried once more; the second one marks the config N/A.
                configItem.setRetryCount(configItem.getRetryCount() + 1);
                // First failure: the count becomes 1, the config stays pending, and startSpeedTest
                // picks it again. Second failure: the count becomes 2, the config is flagged
                // failed, shows "N/A", and the next config is tried.
                if (configItem.getRetryCount() >= 2) {
                    configItem.setFailed(true);
                    showSpeed(configItem.getUrl(), "N/A");
                }
                startSpeedTest();
            }

            @Override
            public void onProgress(int progress, int kbps, String itemName) {
                // Progress goes to the row keyed by itemName; showSpeed drops it when no row has
                // that key.
                showSpeed(itemName, progress + "%");
                // Elapsed time is measured from the downloader's own start time, so the 60 s limit
                // applies to each file separately.
                if (System.currentTimeMillis() - fileDownloader.getStartTime() > TIME_OUT) {
                    fileDownloader.cancelDownload();
                }
            }

            @Override
            public void onSuccess() {
                // Milliseconds between the downloader's start and end times.
                long downloadTime = fileDownloader.getEndTime() - fileDownloader.getStartTime();
                configItem.setStartTime(fileDownloader.getStartTime());
                configItem.setEndTime(fileDownloader.getEndTime());
                // Kilobytes per second, as the Wi-Fi test stores it.
                configItem.setKbps((fileDownloader.getSum() / 1024.0f) / (Math.max(1, downloadTime) / 1000.0f));
                showSpeed(configItem.getUrl(), formatSpeed(Math.max(1, downloadTime), fileDownloader.getSum()));
                startSpeedTest();
            }
        });
    }

    /**
     * Download callbacks call this from a worker thread, so the update is posted to the UI thread;
     * a URL with no row is ignored.
     */
    private void showSpeed(final String url, final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tvShowSpeed = showSpeedTvMap.get(url);
                if (tvShowSpeed != null) {
                    tvShowSpeed.setText(text);
                }
            }
        });
    }

    /**
     * Each config becomes one DATA entry, with SPEED as the string "NA" when it failed, otherwise
     * its float KB/s. A JSONException leaves params partly filled, and the upload still runs.
     */
    private void recordData() {
        final JSONObject params = new JSONObject();
        JSONArray dataArray = new JSONArray();
        try {
            for (SpeedConfig speedConfig : speedTestItem.getSpeedConfigs()) {
                JSONObject speedData = new JSONObject();
                speedData.accumulate("NAME", speedConfig.getName());
                speedData.accumulate("URL", speedConfig.getUrl());
                speedData.accumulate("SPEED", speedConfig.isFailed() ? "NA" : speedConfig.getKbps());
                speedData.accumulate("NETWORK_NAME", speedTestItem.getNetworkName());
                dataArray.put(speedData);
            }
            params.accumulate("DEVICE_NAME", Build.DEVICE);
            params.accumulate("MODEL_NAME", Build.MODEL);
            params.accumulate("EXAM", "speedcellular");
            params.accumulate("DATA", dataArray);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        final RESTHelper restHelper = new RESTHelper(this);
        // The POST runs on its own thread because Android does not allow network calls on the main
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                restHelper.__sendPost(RESTHelper.serviceUrl("https://api.phone-checkup.example/api/pdp_device/log/upload"), params.toString(), false);
            }
        }).start();
    }

    //region Layout
    private void layoutBack() {
        // This Layer is never added to the view tree; it only turns design-grid positions into
        // layout params through generateNewLayout.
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
        totalLayout.addView(iv, layer.generateNewLayout(50, 50, 50, 45, true));
        totalLayout.addView(tv, layer.generateNewLayout(100, 40, WRAP_CONTENT, WRAP_CONTENT, true));

        ImageView logo = new ImageView(this);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        logo.setImageBitmap(Util.readBitMap(this, R.drawable.test_imt_logo));
        logo.setAlpha(0.4f);
        totalLayout.addView(logo, layer.generateNewLayout(930, 50, 100, 100, true));
    }

    private void layoutNotice() {
        noticeLayer = new Layer(this, screenWidth, screenHeight);
        // A full-screen gray overlay, hidden until showNotice makes it visible.
        totalLayout.addView(noticeLayer, noticeLayer.generateNewLayout(0, 0, MATCH_PARENT, MATCH_PARENT, true));
        noticeLayer.setBackgroundColor(Color.GRAY);
        Layer noticeBlock = new Layer(this, screenWidth, screenHeight);
        noticeBlock.setBackgroundResource(R.drawable.gps_info_block);
        noticeLayer.addLayer(noticeBlock, 150, 760, 780, 400);
        noticeTv = customizeTextView("", 18, Gravity.CENTER, Color.BLACK);
        noticeLayer.addLayer(noticeTv, 200, 800, 680, WRAP_CONTENT);
        // OK goes through backPressed, so closing any notice ends the test with score 0 instead of
        // returning to the test.
        Button okBtn = customizeButton(0, getString(R.string.LOCALIZE_SPEED_TEST_OK), backPressed);
        okBtn.setBackgroundResource(R.drawable.button);
        noticeLayer.addLayer(okBtn, 350, 980, 380, 120);
        noticeLayer.setVisibility(View.GONE);
    }

    /**
     * The hint and Start pair and the FYI, Again and Finish group share the same rows (y 880 and
     * 1000); the click handlers make sure only one set is visible at a time.
     */
    private void layoutInfo() {
        Layer backgroundLayer = new Layer(this, screenWidth, screenHeight);
        totalLayout.addView(backgroundLayer, backgroundLayer.generateNewLayout(0, 0, MATCH_PARENT, MATCH_PARENT, true));

        ImageView globe = new ImageView(this);
        globe.setImageBitmap(Util.readBitMap(this, R.drawable.globe_other));
        globe.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backgroundLayer.addLayer(globe, 390, 180, 300, 300);

        loadingTv = customizeTextView(getString(R.string.LOCALIZE_SPEED_TEST_CELLULAR_LOADING), 16, Gravity.CENTER, Color.BLACK);
        backgroundLayer.addLayer(loadingTv, 100, 900, 880, WRAP_CONTENT);

        infoLayer = new Layer(this, screenWidth, screenHeight);
        // Stays INVISIBLE until MSG_GET_CONFIG_SUCCESS, so the rows and buttons appear only once a
        // config has arrived.
        backgroundLayer.addLayer(infoLayer, 0, 520, 1080, 1400);
        ScrollView sv = new ScrollView(this);
        infoList = new LinearLayout(this);
        infoList.setOrientation(LinearLayout.VERTICAL);
        sv.addView(infoList);
        infoLayer.addLayer(sv, 50, 0, 980, 850);

        hintTv = customizeTextView(getString(R.string.LOCALIZE_SPEED_TEST_START_HINT), 16, Gravity.CENTER, Color.BLACK);
        infoLayer.addLayer(hintTv, 0, 880, MATCH_PARENT, WRAP_CONTENT);
        startBtn = customizeButton(BUTTON_ID_START, getString(R.string.LOCALIZE_COMMON_START), clickListener);
        infoLayer.addLayer(startBtn, 340, 1000, 400, 100);

        fyiTv = customizeTextView(getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FYR), 14, Gravity.CENTER, Color.DKGRAY);
        infoLayer.addLayer(fyiTv, 50, 880, 980, WRAP_CONTENT);
        againBtn = customizeButton(BUTTON_ID_AGAIN, getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_RETRY), clickListener);
        infoLayer.addLayer(againBtn, 100, 1000, 400, 100);
        finishBtn = customizeButton(BUTTON_ID_FINISH, getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FINISH), clickListener);
        infoLayer.addLayer(finishBtn, 580, 1000, 400, 100);
        fyiTv.setVisibility(View.GONE);
        againBtn.setVisibility(View.GONE);
        finishBtn.setVisibility(View.GONE);
        infoLayer.setVisibility(View.INVISIBLE);
    }

    /** IP and network rows, then one row per config, keyed by its URL. */
    private void layoutSpeedInfo() {
        addInfoRow(getString(R.string.LOCALIZE_SPEED_TEST_IP), speedTestItem.getIp());
        if (!TextUtils.isEmpty(speedTestItem.getNetworkName()))
            addInfoRow(getString(R.string.LOCALIZE_SPEED_TEST_PROVIDER), speedTestItem.getNetworkName());
        for (SpeedConfig speedConfig : speedTestItem.getSpeedConfigs()) {
            // The URL key is the one showSpeed and the download callbacks use to update this row's
            // value cell.
            showSpeedTvMap.put(speedConfig.getUrl(), addInfoRow(speedConfig.getName(), ""));
        }
    }

    /**
     * Returns the value cell so callers can update it later; both cells have width 0 and weight 1,
     * which splits the row in two equal halves.
     */
    private TextView addInfoRow(String name, String value) {
        LinearLayout itemLayout = new LinearLayout(this);
        itemLayout.setOrientation(LinearLayout.HORIZONTAL);
        itemLayout.setBackgroundResource(R.drawable.speed_test_item);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.weight = 1;
        TextView tvName = customizeTextView(name, 16, Gravity.CENTER, Color.BLACK);
        // calH turns design units into pixels for the current screen.
        tvName.setMinHeight(infoLayer.calH(80));
        itemLayout.addView(tvName, lp);
        TextView tvValue = customizeTextView(value, 16, Gravity.CENTER, Color.BLACK);
        tvValue.setSingleLine();
        tvValue.setEllipsize(TextUtils.TruncateAt.END);
        itemLayout.addView(tvValue, lp);
        infoList.addView(itemLayout);
        View space = new View(this);
        space.setMinimumHeight(infoLayer.calH(30));
        infoList.addView(space);
        return tvValue;
    }

    protected Button customizeButton(int id, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setOnClickListener(listener);
        button.setBackgroundResource(R.drawable.button_app_tab);
        button.setPadding(0, 0, 0, 0);
        button.setTextColor(getResources().getColorStateList(R.color.button_text_color));
        // An id of 0 is left unset, so buttons such as the notice's OK keep no id.
        if (id > 0) {
            button.setId(id);
        }
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // Clearing the transformation method keeps the text as written instead of shown in all
        // caps.
        button.setTransformationMethod(null);
        return button;
    }

    protected TextView customizeTextView(String text, float size, int gravity, int textColor) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        tv.setGravity(gravity);
        tv.setTextColor(textColor);
        return tv;
    }
    //endregion

    @Override
    public void onBackPressed() {
        // Leaving by back, or through any notice's OK, always reports score 0.
        Intent intent = new Intent();
        intent.putExtra("ITEM_ID", __ITEM_ID);
        intent.putExtra("SCORE", 0);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.testview_action);
        totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
        ((ImageButton) findViewById(R.id.backBtn)).setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.timeBtn)).setVisibility(View.GONE);
        ((ImageButton) findViewById(R.id.failBtn)).setVisibility(View.GONE);
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Removes files left in the cache folder by an earlier run before new downloads land
        // there.
        deleteOldTestFiles();
        getExamConfig();
        // Sizes are only known after the first layout pass; the listener removes itself so the
        // views are built only once.
        totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The measured size of the layout replaces the display size that was stored above.
                screenWidth = totalLayout.getMeasuredWidth();
                screenHeight = totalLayout.getMeasuredHeight();
                layoutInfo();
                layoutBack();
                layoutNotice();
                // The test needs mobile data: offline, or on Wi-Fi, a notice asks for it and nothing is fetched.
                if (!Connectivity.isConnected(TestView_CellularSpeed.this)) {
                    showNotice(R.string.LOCALIZE_SPEED_TEST_NETWORK_POOR);
                } else if (!Connectivity.isConnectedMobile(TestView_CellularSpeed.this)) {
                    showNotice(R.string.LOCALIZE_SPEED_TEST_CELLULAR_DISCONNECT);
                } else {
                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // getSimOperator gives MCC and MNC as one string; an empty value leaves mccmnc
                    // out of the query.
                    getTestUrl(tm != null ? tm.getSimOperator() : "");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set before the download is cancelled, so no callback that arrives after this
        // starts another download.
        isTestStopped = true;
        if (currentDownloader != null) {
            currentDownloader.cancelDownload();
        }
        // Cleans up the downloaded test files when the activity is destroyed.
        deleteOldTestFiles();
    }
}
