/*
 * Runs a one-step NFC check as a full-screen activity that returns ITEM_ID with a SCORE of 100 if
 * any tag was read and 0 otherwise. onCreate builds the screen, and a global-layout callback draws
 * the picture, hint, back control and logo once the root layout has been measured. Each onResume
 * checks that NFC is present and enabled, then turns on foreground dispatch so that tag intents
 * come back through onNewIntent. It also starts a one-second tick thread whose main-thread handler
 * counts down and ends the test. The fields step, isPaused, isPass and stepRemainTime are shared
 * by the handler, the buttons and tag handling.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.base.view.CustomToast;
import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.IOException;

public class TestView_NFC extends Activity {
    /**
     * Reported under "ITEM_ID" in every result intent, paired with a "SCORE" of 0 or 100.
     */
    private static final int __ITEM_ID = 49;
    /**
     * The test ends once step reaches this value, so a single step covers the whole check.
     */
    private static final int __ITEM_NUM = 1;
    /**
     * Countdown length in one-second ticks; each remaining value is shown through a drawable named
     * checkup_countdown_ followed by the number.
     */
    private static final int __STEP_TIME = 10;

    private RelativeLayout totalLayout;
    private ImageView backgroundImage;
    private ImageButton backBtn,failBtn, helpBtn, timeBtn;

    private DisplayMetrics metrics = new DisplayMetrics();
    private int screenWidth, screenHeight;

    private NfcAdapter nfcAdapter;
    private Tag nfcTag;
    private Ndef ndefTag;
    private PendingIntent pendingIntent;

    /**
     * Stays 0 while waiting, is set to 1 to finish, or is set above __ITEM_NUM on back or destroy
     * so the tick loop stops.
     */
    private int step = 0;
    private boolean isPaused = false;
    /**
     * Set only when a tag arrives, and read by nextStep to choose the score.
     */
    private boolean isPass = false;
    private int stepRemainTime = __STEP_TIME;
    /**
     * Created on the first resume with NFC enabled; the null check keeps later resumes from
     * starting a second thread.
     */
    private Thread timerThread = null;

    /**
     * Runs on the main thread. From 10, each tick shows 9, 8 and so on down to 0, and the next
     * tick makes the value -1, moves step to 1 and finishes, which takes about 11 seconds.
     */
    private Handler handler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            // While paused, ticks are dropped, so the countdown freezes without ending the test.
            if(!isPaused) {
                stepRemainTime--;
                if(stepRemainTime >= 0) {
                    int _id = getResources().getIdentifier(
                            "com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_" + Integer.toString(stepRemainTime), null, null);
                    timeBtn.setImageResource(_id);
                } else {
                    step++;
                    nextStep();
                }
            }
            super.handleMessage(msg);
        }
    };

    private Runnable myRunnable = new Runnable() {
        public void run() {
            // Posts one tick per second until step reaches __ITEM_NUM; an interrupt only cuts the
            // current sleep short and the loop checks step again.
            while (step < __ITEM_NUM) {
                TestView_NFC.this.handler.sendEmptyMessage(0);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private OnClickListener backPressed = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            onBackPressed();
        }

    };

    private OnClickListener failPressed = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Jumping straight to step 1 lets nextStep finish now, but the score still follows
            // isPass, so a tag read before pressing fail still yields 100.
            step = 1;
            nextStep();
            if(timerThread != null) {
                timerThread.interrupt();
            }
        }

    };

    private OnClickListener timePressed = new OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Resuming does not redraw the number; the next tick replaces the pause image.
            isPaused = !isPaused;
            if(isPaused) {
                timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.testview_action);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        findView();
        // Sizes are only final after layout, so drawing waits for the global-layout callback
        // registered here.
        getResolution();

        backBtn.setOnClickListener(backPressed);
        failBtn.setOnClickListener(failPressed);
        timeBtn.setOnClickListener(timePressed);

        // Only prepares the adapter and the intent; dispatch and the timer start in onResume.
        initNfcAdapter();
    }

    private void initNfcAdapter() {
        Log.e("debug", "initNfcAdapter");
        // Returns null on devices without NFC, which checkNfcFeature reports as unsupported.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Targets this same activity with SINGLE_TOP, so a tag read while it is on top arrives in
        // onNewIntent instead of starting a new instance; the mutable flag lets the system add the
        // tag extras to the intent.
        pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_MUTABLE : 0);
        Log.e("debug", "(nfcAdapter == null):" + (nfcAdapter == null));
        Log.e("debug", "(pendingIntent == null):" + (pendingIntent == null));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning from NFC settings with NFC now on starts dispatch and
        // the timer.
        checkNfcFeature();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch must be turned off before the activity pauses; the null check covers
        // devices without an adapter.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    private void checkNfcFeature() {
        // There are three outcomes: no NFC feature or no adapter shows the unsupported dialog, NFC
        // turned off asks the user to enable it, and otherwise the test starts.
        if (Util.hasFeature(this, PackageManager.FEATURE_NFC)) {
            if (nfcAdapter == null) {
                showNotSupportDialog();
            } else if (!nfcAdapter.isEnabled()) {
                showEnableNfcDialog();
            } else {
                // Null filters and tech lists send every discovered tag to this activity.
                nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
                if (timerThread == null) {
                    timerThread = new Thread(myRunnable);
                    timerThread.start();
                }
            }
        } else {
            showNotSupportDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // A step above __ITEM_NUM ends the tick loop and the interrupt wakes its sleep; removing
        // handler messages drops queued ticks so none touch views or finish after destroy.
        step = __ITEM_NUM + 1;
        if (timerThread != null) {
            timerThread.interrupt();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always reports a score of 0, even after a tag was read.
        step = __ITEM_NUM + 1;
        if (timerThread != null) {
            timerThread.interrupt();
        }
        Intent backData = new Intent();
        backData.putExtra("ITEM_ID", __ITEM_ID);
        backData.putExtra("SCORE", 0);
        setResult(Activity.RESULT_OK, backData);
        finish();
    }

    private void findView() {
        totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
        backgroundImage = (ImageView) findViewById(R.id.background);
        backBtn = (ImageButton) findViewById(R.id.backBtn);
        failBtn = (ImageButton) findViewById(R.id.failBtn);
        helpBtn = (ImageButton) findViewById(R.id.helpBtn);
        timeBtn = (ImageButton) findViewById(R.id.timeBtn);
    }

    private void getResolution() {
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // The callback runs after the first layout pass, when the root layout has real measured
        // sizes.
        totalLayout.getViewTreeObserver()
                .addOnGlobalLayoutListener(new OnGlobalLayoutListener() {

                    @SuppressLint("NewApi")
                    @SuppressWarnings("deprecation")
                    public void onGlobalLayout() {
                        // Removed first so later layout passes do not add the views a second time.
                        totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(
                                this);
                        // The measured root size replaces the display metrics and is used by all
                        // the drawing below.
                        screenWidth = totalLayout.getMeasuredWidth();
                        screenHeight = totalLayout.getMeasuredHeight();
                        drawPhone();
                        drawDirections();
                        layoutBack();
                        layoutLogo();
                    }
                });
    }

    private void layoutBack() {
        // The layout's own back button is hidden; an arrow and a text label, both wired to
        // backPressed, take its place.
        if (backBtn != null) {
            backBtn.setVisibility(View.GONE);
        }

        Layer layer = new Layer(this, screenWidth, screenHeight);
        ImageView arror = new ImageView(this);
        arror.setScaleType(ScaleType.FIT_CENTER);
        arror.setImageBitmap(Util.readBitMap(this, R.drawable.arrow));

        TextView back = new TextView(this);
        back.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        back.setGravity(Gravity.CENTER_VERTICAL);
        back.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);

        back.setOnClickListener(backPressed);
        arror.setOnClickListener(backPressed);

        // Positions and sizes come from Layer, built from the measured screen size.
        LayoutParams arrayParam = layer.generateNewLayout(50, 50, 50, 45, true);
        totalLayout.addView(arror, arrayParam);

        LayoutParams backParam = layer.generateNewLayout(100, 40, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, true);

        totalLayout.addView(back, backParam);
    }

    private void layoutLogo() {
        ImageView logo = new ImageView(this);
        logo.setScaleType(ScaleType.FIT_CENTER);
        logo.setImageBitmap(Util.readBitMap(this, R.drawable.test_imt_logo));
        // The logo is drawn at 40% opacity.
        logo.setAlpha(0.4f);

        LayoutParams param = new Layer(this, screenWidth, screenHeight).generateNewLayout(
                930, 50, 100, 100, true);
        totalLayout.addView(logo, param);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.e("debug", "onNewIntent");
        resolveIntent(intent);
    }

    private void resolveIntent(Intent intent) {
        // 1) Parse the intent and get the action that triggered this intent
        String action = intent.getAction();
        Log.d("TAG", "resolveIntent: " + action);
        // 2) Check if it was triggered by a tag discovered interruption.
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            // 3) Get an instance of the TAG from the NfcAdapter
            nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Any tag counts as a pass; setting the remaining time to 0 makes the next tick go
            // below zero within a second and finish with 100.
            if (nfcTag != null) {
                isPass = true;
                stepRemainTime = 0;
            } else {
                showAlert(R.string.LOCALIZE_NFC_CONNECT_FAILED);
            }
        }
    }

    private void testNdefTag() {
        if (ndefTag != null) {
            try {
                ndefTag.connect();
                isPass = true;
                stepRemainTime = 0;
            } catch (IOException e) {
                showAlert(R.string.LOCALIZE_NFC_CONNECT_FAILED);
                e.printStackTrace();
            }
        } else {
            showAlert(R.string.LOCALIZE_NFC_CONNECT_FAILED);
        }
    }

    private void showEnableNfcDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(TestView_NFC.this);
        builder.setTitle(getString(R.string.LOCALIZE_NFC_DISABLED_DIAG_TITLE));
        builder.setMessage(getString(R.string.LOCALIZE_NFC_DISABLED_DIAG_CONTENT));
        // Not cancelable, so the user has to pick one of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // ACTION_NFC_SETTINGS exists from API 16; older devices open wireless settings,
                // and onResume checks NFC again when the user returns.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                } else {
                    startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                }
            }
        });

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CustomToast.makeText(TestView_NFC.this,
                                        getString(R.string.LOCALIZE_NFC_DISABLED_TOAST),
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                        // Finishing without setResult leaves the default RESULT_CANCELED for the
                        // caller.
                        finish();
                    }
                });
        builder.create().show();
        return;
    }

    /**
     * OK only dismisses the dialog. With no dispatch and no timer the countdown never runs, so the
     * user leaves by back or fail, and the dialog appears again on every resume.
     */
    private void showNotSupportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.LOCALIZE_NFC_NO_NFC_ALERT_TITLE);
        builder.setMessage(R.string.LOCALIZE_NFC_NO_NFC_ALERT);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog ad = builder.create();
        ad.setCanceledOnTouchOutside(false);
        ad.show();
    }

    /**
     * The given text becomes the title; the body always asks the user to change device.
     */
    private void showAlert(int messgaeId) {
        showAlert(getString(messgaeId));
    }

    private void showAlert(String messgae) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(messgae);
        builder.setMessage(R.string.LOCALIZE_NFC_CHANGE_DEVICE);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog ad = builder.create();
        ad.setCanceledOnTouchOutside(false);
        ad.show();
    }

    private void nextStep() {
        // Acts only when step equals __ITEM_NUM exactly, so calls after back or destroy, where
        // step is 2, set no second result.
        if (step == __ITEM_NUM) {
            Intent backData = new Intent();
            backData.putExtra("ITEM_ID", __ITEM_ID);
            if (isPass) {
                backData.putExtra("SCORE", 100);
            } else {
                backData.putExtra("SCORE", 0);
            }
            setResult(Activity.RESULT_OK, backData);
            finish();
        }
        return;
    }

    private void drawPhone() {
        // With a measured root of 1080 by 1920, the picture is 810 by 960 and centred.
        int _width = screenWidth * 3 / 4;
        int _height = screenHeight / 2;

        ImageView phone1 = new ImageView(this);
        phone1.setImageBitmap(Util.readBitMap(this, R.drawable.nfc_tap));
        phone1.setScaleType(ScaleType.FIT_CENTER);

        RelativeLayout.LayoutParams phone1Param = new RelativeLayout.LayoutParams(_width, _height);
        // -1 is the value of RelativeLayout.TRUE, which enables the rule.
        phone1Param.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

        totalLayout.addView(phone1, phone1Param);
    }

    private void drawDirections() {
        TextView textView = new TextView(this);
        textView.setPadding(40, 0, 40, 0);
        textView.setText(getString(R.string.LOCALIZE_NFC_HINT));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        // A colour of 0 is fully transparent.
        textView.setBackgroundColor(0);
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);

        RelativeLayout.LayoutParams paramsTxt = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The division is done first in integers: 1920 gives 160 * 10 = 1600, while 1000 gives 83
        // * 10 = 830.
        paramsTxt.topMargin = screenHeight / 12 * 10;
        totalLayout.addView(textView, paramsTxt);
    }
}
