/*
 * Runs an on-screen GPS check: it asks for fine-location permission, makes sure a location
 * provider is on, then collects fixes and shows longitude, latitude, altitude, speed, a geocoded
 * address and a pass or fail verdict over a map. Control starts when the root layout is first
 * measured, which builds the info panel and asks for permission; on grant, nextStep with step 0
 * sets up the map and location updates. Fixes arrive on the main thread from LocationListener
 * callbacks and from a background thread that polls the last known location every 5 seconds and
 * posts it through gpsHandler; both paths end in updateWithNewLocation, which fills shared string
 * fields and the accuracy value that updateInfo shows and grades. The volatile step field is the
 * stop signal: setting it to 1 ends the polling loop. The back and finish paths return ITEM_ID
 * with a SCORE of 100 or 0 taken from isPass.
 */
package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.base.view.CustomToast;
import com.base.view.Layer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.gun0912.tedpermission.PermissionListener;
import com.lanlera.PhoneDoctorPlus.AnalyticsApp;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Extends FragmentActivity so that getSupportFragmentManager can find the SupportMapFragment
 * declared in the testview_gps layout.
 */
public class TestView_GpsAdvanced extends FragmentActivity {
    /**
     * Title and value sizes are passed through Util.getFontSize with the screen metrics to get
     * pixel sizes; the map zoom level is used by gpsHandler when it centres the camera.
     */
    private final static int 	__GPS_INFO_TITLE_TEXTSIZE 		= 8;
    private final static int 	__GPS_INFO_VALUE_TEXTSIZE 		= 10;
    private final static float 	__GPS_MAP_LEVEL   				= 16;


    /**
     * Minimum time in milliseconds and minimum distance in metres between updates, passed to every
     * requestLocationUpdates call for both providers.
     */
    private final static int	__GPS_UPDATE_MIN_TIME	= 5000;
    private final static float	__GPS_UPDATE_MIN_DIST	= 5;

    /**
     * Sent back as the ITEM_ID extra in every result intent, next to SCORE.
     */
    private final static int __ITEM_ID                  = 519;
    private TextView gpsSignalText, gpsAddrText, gpsSpeedText, gpsAltiText;

    private RelativeLayout totalLayout;

    private ImageView backgroundImage;
    private DisplayMetrics metrics = new DisplayMetrics();
    private ImageButton backBtn;
    private int screenWidth;
    private int screenHeight;
    /**
     * Stays 0 here; drawGPSInfoView derives the panel height and its bottom offset from it.
     */
    private int gpsInfoBottomMargin = 0;

    /**
     * Texts built in updateWithNewLocation and shown by updateInfo; addrStr is written only from
     * the geocoder thread, through runOnUiThread.
     */
    private String addrStr = "";
    private String signalStr = "";
    private String speedStr = "";
    private String altiStr = "";

    /**
     * The last stored fix; gpsHandler treats a zero in either coordinate as no fix yet and leaves
     * the camera alone.
     */
    private double longitude = 0F;
    private double latitude = 0F;

    /**
     * Accuracy of the latest fix, shared by updateWithNewLocation, which sets signalStr from it,
     * and updateInfo, which grades the test from it.
     */
    float accuracy;
    private TextView questionTv;
    private TextView addrTv;
    private TextView failedTv;
    private TextView longitudeTv;
    private TextView latitudeTv;
    private TextView altiTv;
    private TextView speedTv;
    private TextView commentsTv;
    /**
     * Created at most once by initLocationMgr; interrupted on every exit path to cut its 5 second
     * sleep short.
     */
    private Thread gpsThread = null;
    private SupportMapFragment mMap;
    private GoogleMap googleMap;
    /**
     * Volatile because the polling thread reads it while the UI thread changes it; 0 means
     * locating, and any other value stops the loop and makes nextStep report the result.
     */
    private volatile int step = 0;
    /**
     * Decides SCORE in the result intent: 100 when true, 0 when false; updateInfo sets it again on
     * each graded fix.
     */
    private boolean isPass = false;
    private LocationManager locationMgr;

    /**
     * True only when Play Services reports SUCCESS; any other status code, such as missing or
     * outdated, gives false and the camera is not moved.
     */
    private boolean checkPlayServices() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        return resultCode == ConnectionResult.SUCCESS;
    }
    /**
     * Marks the test passed, moves step on so the polling loop ends and nextStep takes the
     * reporting branch, then hands off to nextStep.
     */
    private View.OnClickListener yesPressed = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            isPass = true;
            step++;
            try {
                URLEncoder.encode(addrStr,"UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            nextStep();
        }
    };

    /**
     * Same as the yes handler but records a failure, so nextStep returns SCORE 0.
     */
    private View.OnClickListener noPressed = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            isPass = false;
            step++;
            nextStep();
        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first because onDestroy and initLocationMgr both rely on it.
        locationMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // Must run before setContentView; asking for a window feature after the content is set
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.testview_gps);
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // findView has to come first, since getResolution attaches its layout listener to
        // totalLayout and the back and logo layouts add views to it.
        findView();
        getResolution();
        // These two run before the first layout pass, so they use the display-metric size from
        // getResolution, not the measured root size.
        layoutBack();
        layoutLogo();
        backBtn.setOnClickListener(backPressed);
    }

    @Override
    protected void onDestroy() {
        // Setting step to 1 and interrupting makes the polling thread leave its loop, and removing
        // updates stops further callbacks into a destroyed activity.
        step = 1;
        if(gpsThread != null){
            gpsThread.interrupt();
        }
        if(locationMgr != null){
            locationMgr.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Leaving the screen ends the test, except while the location settings screen opened by
        // showRequestOpenGPSDialog is in front; onActivityResult clears that flag again.
        if(isRequestEnableGps == false){
            finish();
        }
    }

    private void drawGPSInfoView(){
        // The panel is split into five equal rows with integer division; for a margin of 400 the
        // panel is 500 px high, each row 100 px, and the address area 200 px, so title, address,
        // column titles and column values add up to 500.
        int gpsInfoHeight = gpsInfoBottomMargin * 5/4;
        int gpsInfoRowHeight = gpsInfoHeight/5;
        RelativeLayout mGPSInfoGroup = new RelativeLayout(this);
        mGPSInfoGroup.setBackgroundResource(R.drawable.checkup_banner_bg_for_gps);

        TextView gpsInfoTitleText;
        gpsInfoTitleText = new TextView(this);
        gpsInfoTitleText.setText(R.string.LOCALIZE_GPSTEST_TABLEHEAD);
        gpsInfoTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, __GPS_INFO_TITLE_TEXTSIZE));
        gpsInfoTitleText.setTextColor(Color.WHITE);
        gpsInfoTitleText.setGravity(Gravity.CENTER);
        // The fixed ids exist only so that the RelativeLayout BELOW, ALIGN_LEFT and RIGHT_OF rules
        // below can point at each view.
        gpsInfoTitleText.setId(100000);
        RelativeLayout.LayoutParams gpsInfoTitleTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, gpsInfoRowHeight);
        gpsInfoTitleTextParams.leftMargin = 0;
        gpsInfoTitleTextParams.topMargin = 0;
        mGPSInfoGroup.addView(gpsInfoTitleText,gpsInfoTitleTextParams);

        gpsAddrText = new TextView(this);
        gpsAddrText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, __GPS_INFO_VALUE_TEXTSIZE));
        gpsAddrText.setTextColor(Color.WHITE);
        gpsAddrText.setGravity(Gravity.CENTER);
        // Horizontal padding of one fortieth of the width, for example 27 px on a 1080 px screen,
        // keeps long addresses off the panel edges.
        gpsAddrText.setPadding(screenWidth /40, 0, screenWidth /40, 0);
        gpsAddrText.setId(100001);
        RelativeLayout.LayoutParams gpsAddrTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, gpsInfoHeight*2/5);
        gpsAddrTextParams.addRule(RelativeLayout.BELOW, gpsInfoTitleText.getId());
        mGPSInfoGroup.addView(gpsAddrText,gpsAddrTextParams);

        TextView gpsSignalTitleText = new TextView(this);
        gpsSignalTitleText.setText(R.string.LOCALIZE_GPSTEST_SIGNAL);
        gpsSignalTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, __GPS_INFO_TITLE_TEXTSIZE));
        gpsSignalTitleText.setTextColor(Color.WHITE);
        gpsSignalTitleText.setGravity(Gravity.CENTER);
        gpsSignalTitleText.setId(100002);
        // Signal, speed and altitude each take a third of the width, chained with RIGHT_OF, with
        // titles on one row under the address and values on the row under the titles.
        RelativeLayout.LayoutParams gpsSignalTitleTextParams = new RelativeLayout.LayoutParams(screenWidth/3, gpsInfoRowHeight);
        gpsSignalTitleTextParams.addRule(RelativeLayout.BELOW, gpsAddrText.getId());
        gpsSignalTitleTextParams.addRule(RelativeLayout.ALIGN_LEFT,gpsAddrText.getId());
        mGPSInfoGroup.addView(gpsSignalTitleText,gpsSignalTitleTextParams);

        gpsSignalText = new TextView(this);
        gpsSignalText.setText(R.string.LOCALIZE_GPSTEST_SIGNAL);
        gpsSignalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, __GPS_INFO_VALUE_TEXTSIZE));
        gpsSignalText.setTextColor(Color.WHITE);
        gpsSignalText.setGravity(Gravity.TOP| Gravity.CENTER_HORIZONTAL);
        gpsSignalText.setId(100003);
        RelativeLayout.LayoutParams gpsSignalTextParams = new RelativeLayout.LayoutParams(screenWidth/3, gpsInfoRowHeight);
        gpsSignalTextParams.addRule(RelativeLayout.BELOW, gpsSignalTitleText.getId());
        gpsSignalTextParams.addRule(RelativeLayout.ALIGN_LEFT,gpsSignalTitleText.getId());
        mGPSInfoGroup.addView(gpsSignalText,gpsSignalTextParams);

        TextView gpsSpeedTitleText;
        gpsSpeedTitleText = new TextView(this);
        gpsSpeedTitleText.setText(R.string.LOCALIZE_GPSTEST_SPEED);
        gpsSpeedTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, __GPS_INFO_TITLE_TEXTSIZE));
        gpsSpeedTitleText.setTextColor(Color.WHITE);
        gpsSpeedTitleText.setGravity(Gravity.CENTER);
        gpsSpeedTitleText.setId(100004);
        RelativeLayout.LayoutParams gpsSpeedTitleParams = new RelativeLayout.LayoutParams(screenWidth/3, gpsInfoRowHeight);
        gpsSpeedTitleParams.addRule(RelativeLayout.BELOW, gpsAddrText.getId());
        gpsSpeedTitleParams.addRule(RelativeLayout.RIGHT_OF, gpsSignalTitleText.getId());
        mGPSInfoGroup.addView(gpsSpeedTitleText,gpsSpeedTitleParams);

        gpsSpeedText = new TextView(this);
        gpsSpeedText.setText(R.string.LOCALIZE_GPSTEST_SPEED);
        gpsSpeedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, __GPS_INFO_VALUE_TEXTSIZE));
        gpsSpeedText.setTextColor(Color.WHITE);
        gpsSpeedText.setGravity(Gravity.TOP| Gravity.CENTER_HORIZONTAL);
        gpsSpeedText.setId(100005);
        RelativeLayout.LayoutParams gpsSpeedParams = new RelativeLayout.LayoutParams(screenWidth/3, gpsInfoRowHeight);
        gpsSpeedParams.addRule(RelativeLayout.BELOW, gpsSpeedTitleText.getId());
        gpsSpeedParams.addRule(RelativeLayout.RIGHT_OF, gpsSignalText.getId());
        mGPSInfoGroup.addView(gpsSpeedText,gpsSpeedParams);

        TextView gpsAltiTitleText;
        gpsAltiTitleText = new TextView(this);
        gpsAltiTitleText.setText(R.string.LOCALIZE_GPSTEST_HEIGHT);
        gpsAltiTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, __GPS_INFO_TITLE_TEXTSIZE));
        gpsAltiTitleText.setTextColor(Color.WHITE);
        gpsAltiTitleText.setGravity(Gravity.CENTER);
        gpsAltiTitleText.setId(100006);
        RelativeLayout.LayoutParams gpsAltiTitleParams = new RelativeLayout.LayoutParams(screenWidth/3, gpsInfoRowHeight);
        gpsAltiTitleParams.addRule(RelativeLayout.BELOW, gpsAddrText.getId());
        gpsAltiTitleParams.addRule(RelativeLayout.RIGHT_OF, gpsSpeedTitleText.getId());
        mGPSInfoGroup.addView(gpsAltiTitleText,gpsAltiTitleParams);

        gpsAltiText = new TextView(this);
        gpsAltiText.setText(R.string.LOCALIZE_GPSTEST_SPEED);
        gpsAltiText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, __GPS_INFO_VALUE_TEXTSIZE));
        gpsAltiText.setTextColor(Color.WHITE);
        gpsAltiText.setGravity(Gravity.TOP| Gravity.CENTER_HORIZONTAL);
        gpsAltiText.setId(100007);
        RelativeLayout.LayoutParams gpsAltiParams = new RelativeLayout.LayoutParams(screenWidth/3, gpsInfoRowHeight);
        gpsAltiParams.addRule(RelativeLayout.BELOW, gpsAltiTitleText.getId());
        gpsAltiParams.addRule(RelativeLayout.RIGHT_OF, gpsSpeedText.getId());
        mGPSInfoGroup.addView(gpsAltiText,gpsAltiParams);

        // The whole panel spans the screen width and is anchored to the parent bottom, lifted by
        // gpsInfoBottomMargin.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(screenWidth, gpsInfoHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.leftMargin = 0;
        layoutParams.bottomMargin = gpsInfoBottomMargin;
        totalLayout.addView(mGPSInfoGroup,layoutParams);
    }

    private void drawWatermark() {
        // The watermark is three fifths of the width with a 4:1 aspect; on a 1080 px screen that
        // is 648 by 162 px, centred at the bottom.
        int mCopyrightWidth = (screenWidth*3)/5;
        int mCopyrightHeight = mCopyrightWidth/4;
        ImageView copyrightImageView = new ImageView(this);
        copyrightImageView.setImageResource(R.drawable.checkup_watermark);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(mCopyrightWidth, mCopyrightHeight);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        totalLayout.addView(copyrightImageView,layoutParams);
    }

    private void findView() {
        totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
        backgroundImage = (ImageView) findViewById(R.id.background);
        backBtn = (ImageButton) findViewById(R.id.backBtn);
    }

    private void getResolution() {
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;

        // The root size is only known after the first layout pass, so the info view and the
        // permission check are deferred until then.
        totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Removed at once so the callback runs only once; every later layout pass would
                // otherwise add another copy of the info view and ask for permission again.
                totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                screenWidth = totalLayout.getMeasuredWidth();
                screenHeight = totalLayout.getMeasuredHeight();

                // The panel is built before the permission check, so the text views exist by the
                // time any location update reaches updateInfo.
                drawInfoView();
                checkGPSPermission();
            }
        });
    }

    private void drawInfoView(){
        // A transparent full-size Layer built from the measured size acts as the container; the
        // coordinate numbers below are handed to its addLayer and generateNewLayout.
        Layer mLayer = new Layer(this, screenWidth, screenHeight);
        mLayer.setBackgroundColor(Color.TRANSPARENT);
        totalLayout.addView(mLayer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

        RelativeLayout mInfoLayer = new Layer(this, screenWidth, screenHeight);
        mInfoLayer.setBackgroundResource(R.drawable.gps_info_block);
        // The backing block drawn behind the text rows.
        mLayer.addLayer(mInfoLayer, 50, 900, 980, 1000);

        questionTv = customizeTextView(getString(R.string.LOCALIZE_GPSADVTEST_DETECT_LOCATION), 16, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
        // The id lets addrTv be placed with a BELOW rule under the question text.
        questionTv.setId(123);
        addrTv = customizeTextView("", 16, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
        mLayer.addLayer(questionTv, 150, 1000, 780, LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams addrTvParams = mLayer.generateNewLayout(150, 0, 780, LayoutParams.WRAP_CONTENT, true);
        addrTvParams.addRule(RelativeLayout.BELOW, 123);
        mLayer.addView(addrTv, addrTvParams);

        failedTv = customizeTextView(getString(R.string.LOCALIZE_GPSADVTEST_NOT_PRECISE), 18, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
        // Sits in the same box as questionTv and starts hidden; updateInfo shows it and hides the
        // question and address when a fix is graded as a failure.
        mLayer.addLayer(failedTv, 150, 1000, 780, LayoutParams.WRAP_CONTENT);
        failedTv.setVisibility(View.GONE);

        View separator = new View(this);
        separator.setBackgroundColor(Color.DKGRAY);
        mLayer.addLayer(separator, 100, 1150, 880, 2);

        // Each row is a left-aligned label and a right-aligned value added with the same box, so
        // they overlap and read as label and value on one line.
        TextView longitudeTextView = customizeTextView(getString(R.string.LOCALIZE_GPSADVTEST_LONGITUDE), 16, Color.TRANSPARENT, Gravity.LEFT, Color.BLACK);
        longitudeTextView.setBackgroundResource(R.drawable.gps_info_text);
        mLayer.addLayer(longitudeTextView, 150, 1200, 780, LayoutParams.WRAP_CONTENT);
        longitudeTv = customizeTextView("", 16, Color.TRANSPARENT, Gravity.RIGHT, Color.BLACK);
        mLayer.addLayer(longitudeTv, 150, 1200, 780, LayoutParams.WRAP_CONTENT);

        TextView latitudeTextView = customizeTextView(getString(R.string.LOCALIZE_GPSADVTEST_LATITUDE), 16, Color.TRANSPARENT, Gravity.LEFT, Color.BLACK);
        latitudeTextView.setBackgroundResource(R.drawable.gps_info_text);
        mLayer.addLayer(latitudeTextView, 150, 1300, 780, LayoutParams.WRAP_CONTENT);
        latitudeTv = customizeTextView("", 16, Color.TRANSPARENT, Gravity.RIGHT, Color.BLACK);
        mLayer.addLayer(latitudeTv, 150, 1300, 780, LayoutParams.WRAP_CONTENT);

        TextView altiTextView = customizeTextView(getString(R.string.LOCALIZE_GPSADVTEST_HEIGHT), 16, Color.TRANSPARENT, Gravity.LEFT, Color.BLACK);
        altiTextView.setBackgroundResource(R.drawable.gps_info_text);
        mLayer.addLayer(altiTextView, 150, 1400, 780, LayoutParams.WRAP_CONTENT);
        altiTv = customizeTextView("", 16, Color.TRANSPARENT, Gravity.RIGHT, Color.BLACK);
        mLayer.addLayer(altiTv, 150, 1400, 780, LayoutParams.WRAP_CONTENT);

        TextView speedTextView = customizeTextView(getString(R.string.LOCALIZE_GPSADVTEST_SPEED), 16, Color.TRANSPARENT, Gravity.LEFT, Color.BLACK);
        speedTextView.setBackgroundResource(R.drawable.gps_info_text);
        mLayer.addLayer(speedTextView, 150, 1500, 780, LayoutParams.WRAP_CONTENT);
        speedTv = customizeTextView("", 16, Color.TRANSPARENT, Gravity.RIGHT, Color.BLACK);
        mLayer.addLayer(speedTv, 150, 1500, 780, LayoutParams.WRAP_CONTENT);

        // Filled by updateInfo with the success or failure text for the latest fix.
        commentsTv = customizeTextView("", 16, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
        mLayer.addLayer(commentsTv, 150, 1600, 780, LayoutParams.WRAP_CONTENT);

        Button finishBtn = customizeButton(1, getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FINISH), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same exit as onBackPressed: stop the poller, return ITEM_ID and a SCORE from
                // isPass with RESULT_OK, then close.
                step = 1;
                if(gpsThread != null){
                    gpsThread.interrupt();
                }

                Intent intent = new Intent();
                intent.putExtra("ITEM_ID", __ITEM_ID);
                if(isPass == true)
                    intent.putExtra("SCORE", 100);
                else
                    intent.putExtra("SCORE", 0);
                setResult(RESULT_OK, intent);

                finish();
            }
        });
        // Button box is 430 wide and centred, since 325 plus 430 plus 325 comes to 1080 units.
        mLayer.addLayer(finishBtn, 325, 1700 , 430, 120);
    }

    private void layoutBack() {

        // The back button from the layout is hidden and replaced by an arrow image and a text
        // label, both wired to backPressed.
        if (backBtn != null) {
            backBtn.setVisibility(View.GONE);
        }
        Layer mLayer = new Layer(this, screenWidth, screenHeight);
        ImageView imgBack = new ImageView(this);

        imgBack.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgBack.setImageBitmap(Util.readBitMap(this, R.drawable.arrow));
        TextView tvBack = new TextView(this);
        tvBack.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, 11));
        tvBack.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);

        tvBack.setOnClickListener(backPressed);
        imgBack.setOnClickListener(backPressed);


        // Boxes come from generateNewLayout, but the views are added straight to totalLayout
        // rather than to the Layer.
        RelativeLayout.LayoutParams lpImg = mLayer.generateNewLayout(50, 50, 50, 45, true);
        totalLayout.addView(imgBack, lpImg);

        RelativeLayout.LayoutParams lpTv = mLayer.generateNewLayout(100, 40, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        totalLayout.addView(tvBack, lpTv);
    }

    private View.OnClickListener backPressed = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            onBackPressed();
        }

    };

    private void layoutLogo() {
        ImageView imgLogo = new ImageView(this);
        imgLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgLogo.setImageBitmap(Util.readBitMap(this, R.drawable.test_imt_logo));
        // Drawn at 40% opacity so the logo stays in the background.
        imgLogo.setAlpha((float) 0.4);

        Layer mLayer = new Layer(this, screenWidth, screenHeight);
        RelativeLayout.LayoutParams lpImg = mLayer.generateNewLayout(900, 50, 100, 100, true);
        totalLayout.addView(imgLogo, lpImg);
    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_OK, with the current isPass turned into a SCORE of 100 or 0,
        // after stopping the polling thread.
        step = 1;
        if(gpsThread != null){
            gpsThread.interrupt();
        }

        Intent intent = new Intent();
        intent.putExtra("ITEM_ID", __ITEM_ID);
        if(isPass == true)
            intent.putExtra("SCORE", 100);
        else
            intent.putExtra("SCORE", 0);
        setResult(RESULT_OK, intent);

        finish();
    }

    private void nextStep(){

        // Step 0 starts the map and location updates; step 1 logs the address if one was found and
        // returns the result; other values do nothing.
        switch(step){
            case 0 :
                initMap();
                initLocationMgr();
                break;

            case 1 :
                // The address is logged to Firebase Analytics only when the geocoder has produced
                // a non-empty one.
                if(addrStr != null && addrStr.length() > 0){
                    Bundle bundle = new Bundle();
                    bundle.putString("Action", "Address");
                    bundle.putString("Label", addrStr);
                    ((AnalyticsApp)getApplication()).getFirebaseAnalytics().logEvent("App", bundle);
                }

                Intent intent = new Intent();
                intent.putExtra("ITEM_ID", __ITEM_ID);
                if(isPass == true)
                    intent.putExtra("SCORE", 100);
                else
                    intent.putExtra("SCORE", 0);
                setResult(RESULT_OK, intent);

                finish();
                break;

        }
    }

    /**
     * Text size is in density-independent pixels, unlike the panel views that use raw pixels from
     * Util.getFontSize.
     */
    protected TextView customizeTextView(String text, float textSize, int bgColor, int gravity, int textColor) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize); // 設定字體大小
        textView.setBackgroundColor(bgColor);
        textView.setGravity(gravity);
        textView.setTextColor(textColor);

        return textView;
    }

    protected Button customizeButton(int id, String Text,
                                     View.OnClickListener onClickListener) {

        Button newBtn = new Button(this);

        if (onClickListener != null) {
            newBtn.setOnClickListener(onClickListener);
        }

        newBtn.setBackgroundResource(R.drawable.button);
        newBtn.setPadding(0, 0, 0, 0);
        newBtn.setTextColor(getResources().getColorStateList(R.color.button_text_color));

        // Ids of zero or less are ignored and the button keeps the default no-id value.
        if (id > 0)
            newBtn.setId(id);

        newBtn.setText(Text);
        newBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

        // Clearing the transformation method shows the label as written instead of in the button
        // style's all-caps form.
        newBtn.setTransformationMethod(null);

        return newBtn;
    }

    protected void checkGPSPermission(){
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // On grant the flow goes on with nextStep at step 0; no result is set on any denial path,
        // the activity just closes.
        Util.checkPermissions(this, permissionList, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                nextStep();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                // The rationale check is false when the user has asked not to be asked again, so
                // that case gets a dialog pointing to the app settings instead of a toast.
                if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    CustomToast.makeText(TestView_GpsAdvanced.this, R.string.LOCALIZE_GPSTEST_DISABLED_TOAST,Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    showPermitPermissionDialog();
                }
            }
        });
    }

    private void showPermitPermissionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.LOCALIZE_CANNOT_GRANTED_PERMISSION);
        builder.setPositiveButton(R.string.LOCALIZE_COMMON_GO_TO_SETTING, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Opens the app details settings screen and closes this test; whatever is chosen
                // there takes effect on the next run.
                TestView_GpsAdvanced.this.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.lanlera.PhoneDoctorPlus2")));
                finish();
            }
        });
        builder.setNegativeButton(R.string.LOCALIZE_CHECKUP_RESET_ALERT_NO, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                CustomToast.makeText(TestView_GpsAdvanced.this, R.string.LOCALIZE_GPSTEST_DISABLED_TOAST,Toast.LENGTH_SHORT).show();
                finish();
            }
        });
        final AlertDialog alert = builder.create();
        // Outside taps cannot dismiss the dialog, so one of the two buttons, each of which
        // finishes, must be chosen.
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    /**
     * The request code pairs the settings screen with onActivityResult; the flag keeps onStop from
     * finishing while that screen covers the test.
     */
    private static final int REQUEST_CODE_OPEN_GPS = 100;
    private boolean isRequestEnableGps = false;
    private void showRequestOpenGPSDialog() {
        // Skips showing a dialog on an activity that is already closing, whose window would be
        // going away.
        if(isFinishing())
            return;

        new AlertDialog.Builder(this)
                .setTitle(R.string.LOCALIZE_GPSTEST_DISABLED_DIAG_TITLE)
                .setMessage(R.string.LOCALIZE_GPSTEST_DISABLED_DIAG_CONTENT)
                .setCancelable(false)
                .setPositiveButton(R.string.LOCALIZE_GPSTEST_DISABLED_DIAG_OK,
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                // The flag is set before starting the settings screen so that the
                                // onStop that follows does not close the test.
                                isRequestEnableGps = true;
                                startActivityForResult(new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_OPEN_GPS);
                            }
                        })
                .setNegativeButton(R.string.LOCALIZE_GPSTEST_DISABLED_DIAG_CANCEL,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialogInterface, int i) {
                                CustomToast.makeText(TestView_GpsAdvanced.this, R.string.LOCALIZE_GPSTEST_DISABLED_TOAST, Toast.LENGTH_SHORT).show();
                                // Declining goes through onBackPressed, so a result with SCORE 0
                                // is still returned unless a fix already passed.
                                onBackPressed();
                            }
                        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the location settings screen, whatever its result code, clears the flag
        // and checks the providers again, which may show the dialog once more.
        if(requestCode == REQUEST_CODE_OPEN_GPS){
            isRequestEnableGps = false;
            initLocationMgr();
        }

    }
    /**
     * Updates are requested on the main looper, so these callbacks run on the UI thread.
     */
    LocationListener locationListener = new LocationListener() {

        public void onLocationChanged(Location location) {
            Log.e("debug", "onLocationChanged");
            updateWithNewLocation(location);
        }
        // A null location only reaches the log line in updateWithNewLocation, so the shown values
        // stay as they were.
        public void onProviderDisabled(String provider) {
            updateWithNewLocation(null);
        }
        public void onProviderEnabled(String provider) {

        }
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Toasts are shown from the UI thread; only the three listed status codes show one.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    switch (status) {
                        case LocationProvider.AVAILABLE:
                            Log.v("GPS", "Status Changed: Available");
                            CustomToast.makeText(TestView_GpsAdvanced.this, "Status Changed: Available",Toast.LENGTH_SHORT).show();
                            break;
                        case LocationProvider.OUT_OF_SERVICE:
                            Log.v("GPS", "Status Changed: Out of Service");
                            CustomToast.makeText(TestView_GpsAdvanced.this, "Status Changed: Out of Service",Toast.LENGTH_SHORT).show();
                            break;
                        case LocationProvider.TEMPORARILY_UNAVAILABLE:
                            Log.v("GPS", "Status Changed: Temporarily Unavailable");
                            CustomToast.makeText(TestView_GpsAdvanced.this, "Status Changed: Temporarily Unavailable",Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            });
        }
    };

    private void initLocationMgr(){

        Log.e("debug", "initLocationMgr");
        // With both GPS and network providers off the user is asked to turn one on; with either
        // on, updates are requested.
        boolean gps = locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if(gps == false && network == false){
            showRequestOpenGPSDialog();
        }else{
            Location location = null;

            // Permission is checked again here because this method also runs after returning from
            // settings.
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){

                if(gps == true){

                    // GPS is registered first; its last known fix, if any, decides whether the
                    // network provider is needed.
                    locationMgr.requestLocationUpdates( LocationManager.GPS_PROVIDER, __GPS_UPDATE_MIN_TIME, __GPS_UPDATE_MIN_DIST, locationListener,
                            Looper.getMainLooper());

                    if (locationMgr != null) {
                        location = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                        Log.d("GPS", "GPS Enabled");
                    }

                }

                // Network updates are added only when GPS is off or has no last known fix, so a
                // device with a cached GPS fix listens to GPS alone.
                if(network ==  true && location == null){
                    locationMgr.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, __GPS_UPDATE_MIN_TIME, __GPS_UPDATE_MIN_DIST, locationListener,
                            Looper.getMainLooper());
                    Log.d("GPS", "Network Enabled");
                }
            }else{
                CustomToast.makeText(TestView_GpsAdvanced.this, R.string.LOCALIZE_GPSTEST_DISABLED_TOAST,Toast.LENGTH_SHORT).show();
                finish();
            }
            // The poller is started only once; a later call after returning from settings reuses
            // the running thread.
            if(gpsThread == null){
                gpsThread = new Thread(gpsRunnable);
                gpsThread.start();
            }
        }
    }

    private Runnable gpsRunnable = new Runnable() {

        @Override
        public void run() {
            // Polls until step leaves 0, reading last known fixes and posting each one, or null,
            // to the UI thread.
            while(step == 0){
                Location location = null;

                boolean gps = locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
                boolean network = locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                if(ContextCompat.checkSelfPermission(TestView_GpsAdvanced.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                    if(gps == true){

                        // Requesting again with the same listener replaces its earlier
                        // registration for that provider rather than adding another one.
                        locationMgr.requestLocationUpdates( LocationManager.GPS_PROVIDER, __GPS_UPDATE_MIN_TIME, __GPS_UPDATE_MIN_DIST, locationListener,
                                Looper.getMainLooper());
                        location = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    }

                    if(network ==  true && location == null){
                        locationMgr.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, __GPS_UPDATE_MIN_TIME, __GPS_UPDATE_MIN_DIST, locationListener,
                                Looper.getMainLooper());
                        location = locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                }

                // Even a null location is posted, so gpsHandler still moves the camera to the last
                // stored coordinates each cycle.
                Message msg = new Message();
                msg.obj = location;
                gpsHandler.sendMessage(msg);
                // An interrupt cuts the sleep short, and the loop condition then sees the new step
                // value and stops.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Runs after the loop ends, so listener updates stop once the test is leaving.
            locationMgr.removeUpdates(locationListener);
        }
    };

    /**
     * Built in a field initializer, so it is bound to the looper of the thread that creates the
     * activity, the main thread, and touches views and the map safely.
     */
    private Handler gpsHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            if(msg.obj != null && msg.obj instanceof Location){
                Location location = (Location) msg.obj;
                updateWithNewLocation(location);
            }


            // The camera moves only after a non-zero fix is stored, the map is ready and Play
            // Services reports SUCCESS.
            if(latitude != 0f && longitude != 0f && mMap != null && googleMap != null){

                if(checkPlayServices())
                {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), __GPS_MAP_LEVEL));
                }
            }
            super.handleMessage(msg);
        }

    };

    private void updateWithNewLocation(Location location){
        // A one-element array lets the geocoder thread's anonymous class write the address, since
        // captured locals cannot be reassigned.
        final String[] addrHolder = {""};

        // When the map's my-location layer has a fix, it replaces the passed location; this only
        // happens when a non-null location was passed.
        if (location != null && googleMap != null && googleMap.isMyLocationEnabled() && googleMap.getMyLocation() != null) {

            Log.e("debug", "googleMap.getMyLocation().getLatitude():"+googleMap.getMyLocation().getLatitude());
            Log.e("debug", "googleMap.getMyLocation().getLongitude():"+googleMap.getMyLocation().getLongitude());

            location = googleMap.getMyLocation();
        }

        if(location != null){
            Log.e("debug", "location.getLongitude():"+location.getLongitude());
            Log.e("debug", "location.getLatitude():"+location.getLatitude());
        }


        // Coordinates are stored before the geocoder thread starts, and that thread reads the
        // fields when it runs, so it uses whatever fix is stored at that moment.
        if (location != null) {
            longitude =  location.getLongitude();
            latitude =  location.getLatitude();
            float speed =  location.getSpeed();
            double alti = location.getAltitude();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Geocoding runs off the UI thread because getFromLocation blocks on a lookup;
                    // an IOException leaves the address empty and nothing is published.
                    Geocoder geocoder = new Geocoder(getBaseContext(), Locale.getDefault());
                    try {
                        List<Address> listAddresses = geocoder.getFromLocation(latitude,
                                longitude, 1);

                        // The geocoder may return null when no backend service is available
                        if (null != listAddresses && listAddresses.size() > 0) {
                            try {
                                // The found address is published only after a further 6 second
                                // wait, and updateInfo shows addrStr on a later fix once it is
                                // set.
                                Thread.sleep(6000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            addrHolder[0] = listAddresses.get(0).getAddressLine(0);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (addrHolder[0] != null && addrHolder[0].length() > 0) {
                        // The address is written on the UI thread, where updateInfo reads it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                addrStr = addrHolder[0];
                            }
                        });
                    }
                }
            }).start();
            // One decimal place with a fixed US locale so the decimal mark is a dot; a speed of
            // 1.234 becomes "1.2" followed by the speed unit string.
            speedStr = String.format(Locale.US, "%.1f", speed) + getString(R.string.LOCALIZE_GPSTEST_SPEED_UNIT);
            altiStr = String.format(Locale.US, "%.1f", alti) + getString(R.string.LOCALIZE_GPSTEST_HEIGHT_UNIT);
            accuracy =  location.getAccuracy();
            // Accuracy of 0 or less maps to the error text, above 163 to the weaker text, and
            // anything at or below 163 to the good text; for 60 the check above 48 applies and
            // gives the good text.
            if(accuracy <= 0F){ //Signal Error
                signalStr = getString(R.string.LOCALIZE_GPSTEST_SIGNAL_ERROR);
            }

            else if(accuracy > 163f){
                signalStr = getString(R.string.LOCALIZE_GPSTEST_SIGNAL_NOTGOOD);
            }else if(accuracy > 48f){
                signalStr = getString(R.string.LOCALIZE_GPSTEST_SIGNAL_GOOD);
            }else{
                signalStr = getString(R.string.LOCALIZE_GPSTEST_SIGNAL_GOOD);
            }
            updateInfo();
        } else {
            Log.v("GPS", "No location found");
        }
    }
    /**
     * Runs on the UI thread. Each new fix decides isPass again, so the last fix before leaving
     * determines SCORE. An accuracy of 0 or less (no fix quality) or above 163 m fails and swaps
     * questionTv for failedTv.
     */
    private void updateInfo(){
        // Views are set on the UI thread, since updateInfo may be reached from any caller; the
        // null checks cover calls before drawInfoView has built them.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if(latitudeTv != null){
                    latitudeTv.setText(String.valueOf(latitude));
                }

                if(longitudeTv != null){
                    longitudeTv.setText(String.valueOf(longitude));
                }

                if(speedTv != null){
                    speedTv.setText(speedStr);
                }

                if(altiTv != null){
                    altiTv.setText(altiStr);
                }

                //signal
                if(accuracy <= 0F){ //Signal Error
                    isPass = false;
                    commentsTv.setText(R.string.LOCALIZE_GPSADVTEST_FAILED);
                    questionTv.setVisibility(View.GONE);
                    addrTv.setVisibility(View.GONE);
                    failedTv.setVisibility(View.VISIBLE);
                }

                else if(accuracy > 163f){
                    isPass = false;
                    commentsTv.setText(R.string.LOCALIZE_GPSADVTEST_FAILED);
                    questionTv.setVisibility(View.GONE);
                    addrTv.setVisibility(View.GONE);
                    failedTv.setVisibility(View.VISIBLE);
                }else if(accuracy > 48f){
                    isPass = true;
                    commentsTv.setText(R.string.LOCALIZE_GPSADVTEST_SUCCESS);
                }else{
                    isPass = true;
                    commentsTv.setText(R.string.LOCALIZE_GPSADVTEST_SUCCESS);
                }

                // addrStr starts as an empty string and is only replaced by a non-empty geocoder
                // result, so the address line stays blank until one arrives.
                if(addrStr != null && addrTv != null){
                    addrTv.setText(addrStr);
                }

            }
        });

    }

    private void initMap(){
        // The map is set up only once; later step 0 calls leave the existing fragment alone.
        if (mMap == null) {
            MapsInitializer.initialize(this);
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
                    R.id.map_fragment));
            if(mMap != null){
                // googleMap stays null until this callback runs, which is why gpsHandler and
                // updateWithNewLocation check it before use.
                mMap.getMapAsync(new OnMapReadyCallback() {

                    @Override
                    public void onMapReady(GoogleMap map) {
                        googleMap = map;

                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        // Turning on the my-location layer needs location permission, which is
                        // already granted before nextStep reaches step 0.
                        googleMap.setMyLocationEnabled(true);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                    }
                });
            }else{
                // Without the map fragment in the layout the test cannot run, so it shows the
                // disabled toast and closes.
                CustomToast.makeText(TestView_GpsAdvanced.this, R.string.LOCALIZE_GPSTEST_DISABLED_TOAST,Toast.LENGTH_SHORT).show();
                finish();
            }

        }

    }





}
