/*
 * Runs the GPS check as a full-screen activity whose UI is built in code on top of the shared
 * layout. onCreate prepares the window and registers a one-shot layout listener; that listener
 * draws the info banner and then asks for fine location, and a grant leads to initLocationMgr.
 * initLocationMgr either sends the user to the location settings, re-entering itself on return, or
 * registers locationListener on each enabled provider and starts pollRunnable, so fixes arrive
 * both pushed and polled and all go through updateWithNewLocation. The step field is shared by all
 * of these: once onBackPressed sets it to 1, updates, polls and re-entry stop, and stopLocating
 * clears the handler and the listener.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.base.view.CustomToast;
import com.base.view.Layer;
import com.gun0912.tedpermission.PermissionListener;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * GPS test, item 19. After the location permission is granted it listens to the GPS and network
 * providers and shows the signal, speed and altitude of each fix. A fix with an accuracy radius
 * above 0 and up to 163 m passes; each fix decides again. Finish and Back return ITEM_ID and
 * SCORE 100/0. In one-click mode the screen finishes one second after the first fix, or after
 * __ONE_CLICK_WAIT_TIME seconds without one. The map of the shared layout is for the advanced
 * test and stays hidden here.
 */
public class TestView_GPS extends FragmentActivity {
    private final static int __GPS_INFO_TITLE_TEXTSIZE = 8;
    private final static int __GPS_INFO_VALUE_TEXTSIZE = 10;

    /**
     * Passed to requestLocationUpdates for both providers: at most one update per 5000 ms, and
     * only after a move of 5 m; the 1 s poll keeps the screen fresh between pushes.
     */
    private final static int __GPS_UPDATE_MIN_TIME = 5000;
    private final static float __GPS_UPDATE_MIN_DIST = 5;
    /** Poll period of the last known location, in ms. */
    private final static int __GPS_POLL_TIME = 1000;
    /** Seconds a one-click run waits for a fix. */
    private final static int __ONE_CLICK_WAIT_TIME = 30;
    /**
     * Upper bound, in metres, of the accuracy radius a fix may report and still pass; 163 passes,
     * 163.1 fails.
     */
    private final static float __GPS_ACCURACY_LIMIT = 163f;

    private final static int __ITEM_ID = 19;

    private RelativeLayout totalLayout;
    private ImageView backgroundImage;
    private ImageButton backBtn;
    private DisplayMetrics metrics = new DisplayMetrics();
    private int screenWidth;
    private int screenHeight;

    TextView gpsSignalText, gpsSpeedText, gpsAltiText;
    Button finishBtn;

    /** 0 while locating; 1 once the result has been returned. */
    private int step = 0;
    private boolean isPass = false;
    /**
     * Set by the first fix of any kind, good or bad; from then on the one-click countdown stops
     * and no second delayed finish is posted.
     */
    private boolean hasFix = false;
    private boolean isOneClickTest = false;
    /**
     * Keeps pollRunnable to a single chain when initLocationMgr runs again after the settings
     * screen.
     */
    private boolean isLocating = false;
    /**
     * Decremented once per poll, so with the 1 s poll a one-click run gives up about 30 s after
     * updates start; while the settings dialog is open no poll runs and nothing is counted.
     */
    private int waitRemainTime = __ONE_CLICK_WAIT_TIME;
    private LocationManager locationMgr;
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isOneClickTest = getIntent().getBooleanExtra("isOneClickTesting", false);
        locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // requestWindowFeature has to come before setContentView, which Android enforces with an
        // exception, so the order of these calls must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.testview_gps);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        findView();
        hideMap();
        // Screen size is first taken from the display metrics; layoutLogo, called next, still uses
        // these values because the layout has not been measured yet.
        getResolution();
        layoutLogo();
        backBtn.setOnClickListener(backPressed);
    }

    @Override
    protected void onDestroy() {
        stopLocating();
        super.onDestroy();
    }

    private void findView() {
        totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
        backgroundImage = (ImageView) findViewById(R.id.background);
        backBtn = (ImageButton) findViewById(R.id.backBtn);
    }

    private void hideMap() {
        Fragment map = getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        if (map != null)
            getSupportFragmentManager().beginTransaction().hide(map).commitAllowingStateLoss();
    }

    private void getResolution() {
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Global layout fires many times; the listener removes itself on its first call so the
        // banner is drawn and the permission asked only once, with the measured size replacing the
        // display size when measurement gave a width.
        totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                if (totalLayout.getMeasuredWidth() > 0) {
                    screenWidth = totalLayout.getMeasuredWidth();
                    screenHeight = totalLayout.getMeasuredHeight();
                }
                drawGPSInfoView();
                checkGPSPermission();
            }
        });
    }

    /**
     * A resId of 0 leaves the text empty; the size goes through Util.getFontSize with the screen
     * metrics and is applied in pixels.
     */
    private TextView infoText(int resId, float size, int gravity) {
        TextView tv = new TextView(this);
        if (resId != 0)
            tv.setText(resId);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, Util.getFontSize(metrics, (int) size));
        tv.setTextColor(Color.WHITE);
        tv.setGravity(gravity);
        return tv;
    }

    /** The info banner: title, then signal / speed / altitude columns, and the finish button. */
    private void drawGPSInfoView() {
        // Positions below are in the Layer's own coordinates: the three columns at x 0, 360 and
        // 720, each 360 wide, split the 1080-wide banner into thirds, with titles at y 900 and
        // values at y 1060.
        Layer mLayer = new Layer(this, screenWidth, screenHeight);
        mLayer.setBackgroundColor(Color.TRANSPARENT);
        totalLayout.addView(mLayer, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        ImageView banner = new ImageView(this);
        banner.setScaleType(ImageView.ScaleType.FIT_XY);
        banner.setImageResource(R.drawable.checkup_banner_bg_for_gps);
        mLayer.addLayer(banner, 0, 700, 1080, 600);

        mLayer.addLayer(infoText(R.string.LOCALIZE_GPSTEST_TABLEHEAD, __GPS_INFO_TITLE_TEXTSIZE, Gravity.CENTER), 0, 720, 1080, 150);

        mLayer.addLayer(infoText(R.string.LOCALIZE_GPSTEST_SIGNAL, __GPS_INFO_TITLE_TEXTSIZE, Gravity.CENTER), 0, 900, 360, 150);
        mLayer.addLayer(infoText(R.string.LOCALIZE_GPSTEST_SPEED, __GPS_INFO_TITLE_TEXTSIZE, Gravity.CENTER), 360, 900, 360, 150);
        mLayer.addLayer(infoText(R.string.LOCALIZE_GPSTEST_HEIGHT, __GPS_INFO_TITLE_TEXTSIZE, Gravity.CENTER), 720, 900, 360, 150);

        // The signal column starts with the detecting-location text until the first fix; speed and
        // altitude stay blank until then.
        gpsSignalText = infoText(R.string.LOCALIZE_GPSADVTEST_DETECT_LOCATION, __GPS_INFO_VALUE_TEXTSIZE, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        gpsSpeedText = infoText(0, __GPS_INFO_VALUE_TEXTSIZE, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        gpsAltiText = infoText(0, __GPS_INFO_VALUE_TEXTSIZE, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        mLayer.addLayer(gpsSignalText, 0, 1060, 360, 200);
        mLayer.addLayer(gpsSpeedText, 360, 1060, 360, 200);
        mLayer.addLayer(gpsAltiText, 720, 1060, 360, 200);

        finishBtn = new Button(this);
        finishBtn.setBackgroundResource(R.drawable.button);
        finishBtn.setPadding(0, 0, 0, 0);
        finishBtn.setTextColor(getResources().getColorStateList(R.color.button_text_color));
        finishBtn.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FINISH);
        finishBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        finishBtn.setTransformationMethod(null);
        finishBtn.setOnClickListener(backPressed);
        mLayer.addLayer(finishBtn, 325, 1550, 430, 120);
    }

    private void layoutLogo() {
        ImageView imgLogo = new ImageView(this);
        imgLogo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgLogo.setImageBitmap(Util.readBitMap(this, R.drawable.test_imt_logo));
        imgLogo.setAlpha(0.4f);
        Layer mLayer = new Layer(this, screenWidth, screenHeight);
        totalLayout.addView(imgLogo, mLayer.generateNewLayout(900, 50, 100, 100, true));
    }

    private View.OnClickListener backPressed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /** Finish, Back and the one-click end all return the result of the last fix. */
    @Override
    public void onBackPressed() {
        // Back, Finish, the dialogs and the one-click timers can all reach this; the step guard
        // makes sure the result is set and finish called once, and stopLocating runs before finish
        // so no update arrives afterwards.
        if (step == 1)
            return;
        step = 1;
        stopLocating();
        Intent intent = new Intent();
        intent.putExtra("ITEM_ID", __ITEM_ID);
        // SCORE reflects only the last fix handled: a run with no fix, or one ended from a
        // permission or settings dialog, returns 0.
        intent.putExtra("SCORE", isPass ? 100 : 0);
        setResult(RESULT_OK, intent);
        finish();
    }

    protected void checkGPSPermission() {
        List<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only ACCESS_FINE_LOCATION is requested; on a grant updates start, on a denial the test
        // always ends, either directly or through the settings dialog.
        Util.checkPermissions(this, permissionList, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                initLocationMgr();
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                // True when the user refused but may still be asked again, so the test just ends
                // with a toast; false after a request means asking is blocked, so the app settings
                // screen is offered instead.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    CustomToast.makeText(TestView_GPS.this, R.string.LOCALIZE_GPSTEST_DISABLED_TOAST, Toast.LENGTH_SHORT).show();
                    onBackPressed();
                } else {
                    showPermitPermissionDialog();
                }
            }
        });
    }

    private void showPermitPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.LOCALIZE_CANNOT_GRANTED_PERMISSION);
        builder.setPositiveButton(R.string.LOCALIZE_COMMON_GO_TO_SETTING, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The test is ended right away, not resumed on return, so a permission granted in
                // settings only counts on the next run.
                startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
                onBackPressed();
            }
        });
        builder.setNegativeButton(R.string.LOCALIZE_CHECKUP_RESET_ALERT_NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                CustomToast.makeText(TestView_GPS.this, R.string.LOCALIZE_GPSTEST_DISABLED_TOAST, Toast.LENGTH_SHORT).show();
                onBackPressed();
            }
        });
        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
    }

    private static final int REQUEST_CODE_OPEN_GPS = 100;

    private void showRequestOpenGPSDialog() {
        // A dialog shown on a finishing activity can fail to attach to its window, so none is
        // shown once the test is closing.
        if (isFinishing())
            return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.LOCALIZE_GPSTEST_DISABLED_DIAG_TITLE)
                .setMessage(R.string.LOCALIZE_GPSTEST_DISABLED_DIAG_CONTENT)
                .setCancelable(false)
                .setPositiveButton(R.string.LOCALIZE_GPSTEST_DISABLED_DIAG_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Started for a result only so onActivityResult can recognise the return
                        // by REQUEST_CODE_OPEN_GPS; the dialog is not cancelable, so the user must
                        // pick one of the two buttons.
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_OPEN_GPS);
                    }
                })
                .setNegativeButton(R.string.LOCALIZE_GPSTEST_DISABLED_DIAG_CANCEL, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        CustomToast.makeText(TestView_GPS.this, R.string.LOCALIZE_GPSTEST_DISABLED_TOAST, Toast.LENGTH_SHORT).show();
                        onBackPressed();
                    }
                }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not looked at; initLocationMgr reads the providers again and shows
        // the dialog once more if both are still off.
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the location settings: check the providers again.
        if (requestCode == REQUEST_CODE_OPEN_GPS)
            initLocationMgr();
    }

    /** With both providers off the user is asked to switch location on; otherwise updates start. */
    private void initLocationMgr() {
        // After the result has been returned nothing is restarted, even if the settings screen
        // comes back later.
        if (step != 0)
            return;
        boolean gps = locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps && !network) {
            showRequestOpenGPSDialog();
            return;
        }
        // requestLocationUpdates throws a SecurityException without this permission, so it is
        // checked again here, right before the calls.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            CustomToast.makeText(this, R.string.LOCALIZE_GPSTEST_DISABLED_TOAST, Toast.LENGTH_SHORT).show();
            onBackPressed();
            return;
        }
        if (gps)
            locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, __GPS_UPDATE_MIN_TIME, __GPS_UPDATE_MIN_DIST, locationListener, Looper.getMainLooper());
        if (network)
            locationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, __GPS_UPDATE_MIN_TIME, __GPS_UPDATE_MIN_DIST, locationListener, Looper.getMainLooper());
        // Repeated calls may register the listener again, but the poll chain is only started by
        // the first one.
        if (!isLocating) {
            isLocating = true;
            handler.post(pollRunnable);
        }
    }

    private void stopLocating() {
        // Clearing all handler messages drops both the next poll and any pending one-click finish.
        handler.removeCallbacksAndMessages(null);
        isLocating = false;
        try {
            locationMgr.removeUpdates(locationListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Once a second: take the last known location (GPS first), and count down a one-click run. */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (step != 0)
                return;
            try {
                Location location = null;
                // GPS is preferred: the network provider's last location is read only when GPS is
                // off or has none; a location may be an old cached one and still counts as a fix.
                if (locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    location = locationMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location == null && locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                    location = locationMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null)
                    updateWithNewLocation(location);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            // The countdown only runs in one-click mode and only until a fix arrives; at zero the
            // test ends with SCORE 0.
            if (isOneClickTest && !hasFix && --waitRemainTime <= 0) {
                onBackPressed();
                return;
            }
            handler.postDelayed(this, __GPS_POLL_TIME);
        }
    };

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            updateWithNewLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    /** Shows the fix and decides the result from its accuracy radius. */
    void updateWithNewLocation(Location location) {
        // Ignores fixes once the result has been returned, since both the listener and the poll
        // may still deliver one.
        if (location == null || step != 0)
            return;
        Log.e("debug", "GPS fix: accuracy " + location.getAccuracy());
        float accuracy = location.getAccuracy();
        int signal;
        // A Location without an accuracy reports 0.0, which lands here as a signal error; e.g. 50
        // m gives good and a pass, 200 m gives not good and a fail, and a later fix overwrites an
        // earlier pass.
        if (accuracy <= 0f) {
            signal = R.string.LOCALIZE_GPSTEST_SIGNAL_ERROR;
            isPass = false;
        } else if (accuracy > __GPS_ACCURACY_LIMIT) {
            signal = R.string.LOCALIZE_GPSTEST_SIGNAL_NOTGOOD;
            isPass = false;
        } else {
            signal = R.string.LOCALIZE_GPSTEST_SIGNAL_GOOD;
            isPass = true;
        }
        // The texts exist only after the layout callback has drawn the banner.
        if (gpsSignalText != null) {
            gpsSignalText.setText(signal);
            // Locale.US keeps a dot as decimal separator whatever the device language; e.g. 12.345
            // is shown as 12.3 followed by the unit string.
            gpsSpeedText.setText(String.format(Locale.US, "%.1f", location.getSpeed()) + getString(R.string.LOCALIZE_GPSTEST_SPEED_UNIT));
            gpsAltiText.setText(String.format(Locale.US, "%.1f", location.getAltitude()) + getString(R.string.LOCALIZE_GPSTEST_HEIGHT_UNIT));
        }
        // Only the first fix schedules the one-second finish, because hasFix is set just after
        // this check.
        if (isOneClickTest && !hasFix) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            }, 1000);
        }
        hasFix = true;
    }
}
