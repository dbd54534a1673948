/*
 * Runs a timed fingerprint check and returns a pass or fail score to the calling activity through
 * setResult. onCreate builds the screen once the layout is measured, and onResume walks through
 * the lock-screen, permission, hardware and enrollment checks before it starts listening for a
 * finger. A background thread ticks the Handler once a second to count down stepRemainTime, and
 * the authentication callbacks change the shared fields isPass, stepRemainTime and remainingCount.
 * The test ends when the countdown runs past zero, when failTest is called, or on Back; each of
 * these sets step so that the ticking loop stops.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.base.view.CustomToast;
import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Util;

public class TestView_Fingerprint extends Activity {
    /**
     * __ITEM_ID is reported as ITEM_ID in the result, __ITEM_NUM is the step value that makes
     * nextStep finish, and __STEP_TIME is the countdown length in one-second ticks.
     */
    private final static int __ITEM_ID = 52, __ITEM_NUM = 1, __STEP_TIME = 10;
    private final int REQUEST_FINGER_PRINT_PERMISSION_CODE = 123;
    private final int FINGERPRINT_ERROR_AUTH_FAILED = -1;
    /**
     * Used only as this screen's code for a sensor help message, so that it retries in checkResult.
     */
    private final int FINGERPRINT_HELP = -2;
    protected final int BACK_BUTTON_ID = 1001;
    private RelativeLayout totalLayout;
    protected ImageView directionsImage;
    private TextView remainingCountText;
    private ImageButton backBtn, failBtn, timeBtn, helpBtn;
    private ImageView backgroundImage;

    private DisplayMetrics metrics = new DisplayMetrics();
    private int screenWidth;
    private int screenHeight;
    private int step = 0;
    private boolean isPaused = false;
    private boolean selfCancelled;
    private boolean isPass = false;
    private boolean hasFingerPrint = false;
    /**
     * Tries left before a failed match ends the test; only FINGERPRINT_ERROR_AUTH_FAILED lowers
     * it, in checkResult.
     */
    private int remainingCount = 3;
    private boolean isGoToSetting = false;
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;

    protected final int MATCH_PARENT = RelativeLayout.LayoutParams.MATCH_PARENT;
    protected final int WRAP_CONTENT = RelativeLayout.LayoutParams.WRAP_CONTENT;

    private int stepRemainTime = __STEP_TIME;
    private Thread timerThread = null;

    private boolean checkFingerPrintPermission() {
        // When permission is missing, the request is sent and false is returned, so no listening
        // starts now; the next onResume checks again.
        if (checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{Manifest.permission.USE_FINGERPRINT};
            requestPermissions(permissions, REQUEST_FINGER_PRINT_PERMISSION_CODE);
            return false;
        }
        return true;
    }

    private void drawDirections() {
        TextView directions = new TextView(this);
        directions.setText(getString(R.string.LOCALIZE_FINGERPRINT_HINT));
        directions.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        directions.setBackgroundColor(Color.TRANSPARENT);
        directions.setTextColor(Color.BLACK);
        directions.setPadding(40, 0, 40, 0);
        directions.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams directionsParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        directionsParams.leftMargin = 0;
        directionsParams.rightMargin = 0;
        // This relies on findView having given backBtn the id BACK_BUTTON_ID; layoutBack only
        // makes it INVISIBLE, so it still takes up space to anchor below.
        directionsParams.addRule(RelativeLayout.BELOW, BACK_BUTTON_ID);
        totalLayout.addView(directions, directionsParams);
    }

    private void drawDirectionsImage() {
        directionsImage = new ImageView(this);
        directionsImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The height comes from the measured layout height, for example 1920 * 0.45 = 864 pixels,
        // centred in the parent.
        RelativeLayout.LayoutParams directionsParams = new RelativeLayout.LayoutParams(MATCH_PARENT, (int) (screenHeight * 0.45));
        directionsParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        totalLayout.addView(directionsImage, directionsParams);
        directionsImage.setImageResource(R.drawable.fingerprint_touch_senson);
    }

    private void drawRemaningCountText() {
        remainingCountText = new TextView(this);
        remainingCountText.setPadding(40, 0, 40, 0);
        remainingCountText.setText(getString(R.string.LOCALIZE_FINGERPRINT_REMAINING_COUNT) + " : " + remainingCount);
        remainingCountText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        remainingCountText.setBackgroundColor(Color.TRANSPARENT);
        remainingCountText.setTextColor(Color.BLACK);
        remainingCountText.setGravity(Gravity.CENTER);
        RelativeLayout.LayoutParams remainingCountTextParams = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        // Integer division comes first, so a height of 1920 gives 160 * 9 = 1440, about three
        // quarters of the way down.
        remainingCountTextParams.topMargin = (screenHeight / 12 * 9);
        totalLayout.addView(remainingCountText, remainingCountTextParams);
        remainingCountText.setVisibility(View.VISIBLE);
    }

    /**
     * Setting step to 1 makes nextStep finish at once with the current isPass score, and it also
     * ends the timer loop, which runs only while step < 1.
     */
    private void failTest() {
        step = 1;
        nextStep();
        if (timerThread != null)
            timerThread.interrupt();
    }

    private void findView() {
        totalLayout = (RelativeLayout) findViewById(R.id.totalLayout);
        backgroundImage = (ImageView) findViewById(R.id.background);
        backBtn = (ImageButton) findViewById(R.id.backBtn);
        failBtn = (ImageButton) findViewById(R.id.failBtn);
        helpBtn = (ImageButton) findViewById(R.id.helpBtn);
        timeBtn = (ImageButton) findViewById(R.id.timeBtn);
        backBtn.setId(BACK_BUTTON_ID);
    }

    /**
     * Display metrics are only a first guess; the listener below replaces them with the layout's
     * measured size before any view is placed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void getResolution() {
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Only lay out once, with the measured size of the layout
                totalLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // All the draw and layout calls size their views from these values, so they must
                // run after measurement, not in onCreate.
                screenWidth = totalLayout.getMeasuredWidth();
                screenHeight = totalLayout.getMeasuredHeight();
                drawDirections();
                drawDirectionsImage();
                drawRemaningCountText();
                layoutBack();
                layoutLogo();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void initFingerPrint() {
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
    }

    private void initFingerprint() {
        // Below API level M the dialog finishes the activity, and hasFingerPrint stays false, so
        // onResume never touches the null managers.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            showNotSupportDialog();
        } else {
            initFingerPrint();
            hasFingerPrint = true;
        }
    }

    private void layoutBack() {
        // The XML back button is hidden in favour of the arrow and label added below, which share
        // the same backPressed listener.
        if (backBtn != null)
            backBtn.setVisibility(View.INVISIBLE);
        Layer layer = new Layer(this, screenWidth, screenHeight);
        ImageView back = new ImageView(this);
        back.setScaleType(ImageView.ScaleType.FIT_CENTER);
        back.setImageBitmap(Util.readBitMap(this, R.drawable.arrow));
        TextView back_text = new TextView(this);
        back_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        back_text.setGravity(Gravity.CENTER_VERTICAL);
        back_text.setText(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BACK);

        back_text.setOnClickListener(backPressed);
        back.setOnClickListener(backPressed);
        RelativeLayout.LayoutParams backParams = layer.generateNewLayout(50, 50, 50, 45, true);
        totalLayout.addView(back, backParams);
        RelativeLayout.LayoutParams back_textParams = layer.generateNewLayout(100, 40, WRAP_CONTENT, WRAP_CONTENT, true);
        totalLayout.addView(back_text, back_textParams);
    }

    private void layoutLogo() {
        ImageView background = new ImageView(this);
        background.setScaleType(ImageView.ScaleType.FIT_CENTER);
        background.setImageBitmap(Util.readBitMap(this, R.drawable.test_imt_logo));
        background.setAlpha(0.4f);
        Layer layer = new Layer(this, screenWidth, screenHeight);
        RelativeLayout.LayoutParams backgroundParams = layer.generateNewLayout(930, 50, 100, 100, true);
        totalLayout.addView(background, backgroundParams);
    }

    private void nextStep() {
        // Only step value 1 produces a result here; the step value of 2 set by onBackPressed and
        // onDestroy never reaches this branch.
        if (step == __ITEM_NUM) {
            Intent output = new Intent();
            output.putExtra("ITEM_ID", __ITEM_ID);
            if (isPass)
                output.putExtra("SCORE", 100);
            else
                output.putExtra("SCORE", 0);

            setResult(RESULT_OK, output);
            finish();
        }
    }

    private void showHelpDialog(String message, final int errorCode) {
        // The listener is stopped first, so no more callbacks arrive while the dialog is up;
        // checkResult restarts it if a retry is allowed.
        stopFingerprintListener();
        // The code is appended in parentheses, for example a message "X" with code -1 becomes
        // "X(-1)"; an empty or null message falls back to the clean-sensor text.
        if (message == null || message.isEmpty())
            message = this.getString(R.string.LOCALIZE_CLEAN_FINGERPRINT_SENSOR) + "(" + errorCode + ")";
        else
            message = message + "(" + errorCode + ")";
        if (isFinishing())
            return;
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        checkResult(dialog, errorCode);
                    }
                }).show();
    }

    /**
     * The only button finishes the activity without calling setResult.
     */
    private void showNotSupportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.LOCALIZE_FINGERPRINT_NO_FINGERPRINT_ALERT);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();

    }

    /**
     * Go to settings leaves this screen open, so when the user comes back onResume runs its checks
     * again; No finishes with a toast.
     */
    private void showSecurityAlert(String message) {
        new AlertDialog.Builder(this).setTitle(message)
                .setCancelable(false)
                .setPositiveButton(R.string.LOCALIZE_COMMON_GO_TO_SETTING, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent setting = new Intent();
                        setting.setAction(Settings.ACTION_SETTINGS);
                        startActivity(setting);
                        isGoToSetting = true;
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                toastAString(getString(R.string.LOCALIZE_FINGERPRINT_DISABLED_HINT));
                finish();
            }
        }).setCancelable(false).show();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void startFingerprintListening() {
        // The timer thread starts only once; later calls from retries or onResume reuse it, so the
        // countdown keeps running across them.
        if (timerThread == null) {
            timerThread = new Thread(myRunnable);
            timerThread.start();
        }
        // Any earlier session is cancelled first; because that sets selfCancelled to true, the
        // flag is reset to false just after the new signal is made.
        stopFingerprintListener();
        cancellationSignal = new CancellationSignal();
        // Each callback keeps its own signal, so a late error from a cancelled session is ignored
        // even after a newer session has begun.
        final CancellationSignal signal = cancellationSignal;
        selfCancelled = false;
        FingerprintManager.AuthenticationCallback authenticationCallback = new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                // Cancelling through stopFingerprintListener can still deliver an error callback;
                // the two checks keep it from opening a dialog.
                if (!selfCancelled && !signal.isCanceled()) {
                    showHelpDialog(errString.toString(), errMsgId);
                }
            }

            @Override
            public void onAuthenticationFailed() {
                showHelpDialog(getString(R.string.LOCALIZE_FINGERPRINT_AUTH_FAILED), FINGERPRINT_ERROR_AUTH_FAILED);
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                // These help codes are ignored and do not interrupt the test
                if (helpMsgId != 1021
                        && helpMsgId != 1022
                        && helpMsgId != 1023
                        && helpMsgId != 1001) {
                    showHelpDialog(helpString.toString(), FINGERPRINT_HELP);
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                isPass = true;
                // No result is sent here: the next handler tick makes stepRemainTime -1, which
                // raises step to 1, and nextStep returns SCORE 100.
                stepRemainTime = 0;
            }
        };
        fingerprintManager.authenticate(null, cancellationSignal, 0, authenticationCallback, null);
    }

    private void stopFingerprintListener() {
        if (cancellationSignal != null) {
            selfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    /**
     * The dialog is dismissed only on the retry path; on the fail paths the activity finishes
     * while the dialog is still showing.
     */
    protected void checkResult(DialogInterface dialog, int msgId) {
        switch (msgId) {
            // When one of these error codes comes back from onAuthenticationError, the test ends
            // with isPass still false.
            case 10: // These errors end the test
            case 7:
            case 5:
            case 2:
            case 1:
                failTest();
                break;
            case FINGERPRINT_ERROR_AUTH_FAILED: // A failed attempt uses up one try
                // With no break, this case falls through to default, so with 3 tries the counts go
                // 3 to 2 (retry), 2 to 1 (retry), then 1 to 0, which fails.
                remainingCount--;
                remainingCountText.setText(getString(R.string.LOCALIZE_FINGERPRINT_REMAINING_COUNT) + " : " + remainingCount);
            default: // Retry while tries remain
                if (remainingCount >= 1) {
                    // Each retry restarts the countdown at its full length.
                    stepRemainTime = __STEP_TIME;
                    startFingerprintListening();
                    dialog.dismiss();
                } else {
                    failTest();
                }
                break;
        }
    }

    /**
     * Created on the main thread with the default constructor, so the view updates below run on
     * the UI thread even though the timer thread sends the messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // While paused, ticks arrive but are ignored, so the countdown holds at its current
            // value.
            if (!isPaused) {
                stepRemainTime--;
                // From 10, the tenth tick shows image 0 and the eleventh takes the value to -1,
                // which ends the step and reports the current isPass.
                if (stepRemainTime >= 0) {
                    int resID = getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/checkup_countdown_" +
                            Integer.toString(stepRemainTime), null, null);
                    timeBtn.setImageResource(resID);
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
            // The loop stops only when step changes; an interrupt just cuts one sleep short, and
            // the stack trace is printed.
            while (step < __ITEM_NUM) {
                handler.sendEmptyMessage(0);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private View.OnClickListener backPressed = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            TestView_Fingerprint.this.onBackPressed();
        }
    };

    @Override
    public void onBackPressed() {
        // A step value of 2 ends the timer loop and keeps nextStep from running; the result is
        // always SCORE 0, whether or not the finger has already matched.
        step = 2;
        if (timerThread != null) {
            timerThread.interrupt();
        }
        Intent output = new Intent();
        output.putExtra("ITEM_ID", __ITEM_ID);
        output.putExtra("SCORE", 0);
        setResult(RESULT_OK, output);
        finish();
    }


    private View.OnClickListener failPressed = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            step = 1;
            nextStep();
            if (timerThread != null)
                timerThread.interrupt();
        }
    };

    private View.OnClickListener timePressed = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            // Each press toggles the pause; the pause icon is set here, and the number icon comes
            // back on the first tick after resuming.
            isPaused = !isPaused;
            if (isPaused) {
                timeBtn.setImageResource(R.drawable.checkup_countdown_pause);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.testview_action);
        getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        findView();
        // The listener is registered now but runs after the first layout pass, so the labels and
        // images appear after onCreate returns.
        getResolution();
        backBtn.setOnClickListener(backPressed);
        failBtn.setOnClickListener(failPressed);
        timeBtn.setOnClickListener(timePressed);
        // This only fetches the managers; the checks and listening begin in onResume, which
        // follows onCreate.
        initFingerprint();
    }


    @Override
    protected void onDestroy() {
        step = 2;
        if (timerThread != null)
            timerThread.interrupt();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume: authentication stops while the screen is in the background and
        // restarts from scratch when it comes back.
        stopFingerprintListener();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void onResume() {
        super.onResume();
        // Checks run in order: secure lock screen, permission, hardware, then enrolled fingers;
        // listening starts only when every one passes.
        if (hasFingerPrint) {
            if (!keyguardManager.isKeyguardSecure()) {
                showSecurityAlert(getString(R.string.LOCALIZE_FINGERPRINT_SET_UNLOCK));
            } else {
                if (checkFingerPrintPermission()) {
                    if (!fingerprintManager.isHardwareDetected()) {
                        // With no sensor the test ends at once with score 0; timerThread is still
                        // null here, so there is nothing to interrupt.
                        failTest();
                    } else {
                        if (!fingerprintManager.hasEnrolledFingerprints()) {
                            showSecurityAlert(getString(R.string.LOCALIZE_FINGERPRINT_ENROLL_ONE_FINGER));
                        } else {
                            startFingerprintListening();
                        }
                    }
                }
            }
        }
    }

    protected void toastAString(final String s) {
        // Posted to the UI thread, so this can be called from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                CustomToast.makeText(TestView_Fingerprint.this, s, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
