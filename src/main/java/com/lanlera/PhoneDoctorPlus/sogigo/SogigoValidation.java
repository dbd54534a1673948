/*
 * Runs the account activation screen: the user types a six-digit numeric code for the email passed
 * in the starting intent, or asks for a new code. onCreate stores that email, doLayout places the
 * logo, code field, error text and two buttons on backgroundLayer, and one click listener switches
 * on the view id. Each server request runs on a new worker thread through restHelper, then posts
 * back to the UI thread with runOnUiThread to read the result code via jsonHelper and show a
 * message in errText. A 60-second CountDownTimer holds the resend button disabled and is cancelled
 * in onDestroy.
 */
package com.lanlera.PhoneDoctorPlus.sogigo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlera.PhoneDoctorPlus.BaseActivity;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Constants;
import com.lanlera.PhoneDoctorPlus.util.Util;

public class SogigoValidation extends BaseActivity {
    /**
     * Intent extra key for the email read in onCreate; if a caller omits it, email stays null and
     * is still sent with both requests.
     */
    public static final String EMAIL = "EMAIL";
    private EditText etInputCode;
    private Button btnResend;
    private TextView errText;
    private Button btnSend;
    /**
     * View ids given to the two buttons so the shared listener can tell them apart; as final
     * fields with constant initializers they count as constants, which lets the switch use them as
     * case labels, and they must stay distinct.
     */
    private final int ID_SEND = 2;
    private final int ID_RESEND_VALIDATION_CODE = 4;
    private String email;
    /**
     * Non-null only while a resend cooldown is running; the null check before creating one keeps a
     * second timer from starting.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void doLayout() {
        super.doLayout();
        setTitle(getString(R.string.LOCALIZE_SOGIGO_REGISTER_REGISTER));
        ImageView image = new ImageView(this);
        Bitmap logoImage = Util.readBitMap(this, R.drawable.sogigo_logo);
        image.setImageBitmap(logoImage);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backgroundLayer.setBackgroundColor(Color.WHITE);
        backgroundLayer.addLayer(image, 0, 200, LinearLayout.LayoutParams.MATCH_PARENT, 200);
        TextView tvInputCode = customizeTextView(getString(R.string.LOCALIZE_SOGIGO_VALIDATION_INPUT_CODE_MSG), 14.0F, 0, 3, Color.BLACK);
        backgroundLayer.addLayer(tvInputCode, 120, 580, 840, LinearLayout.LayoutParams.WRAP_CONTENT);

        etInputCode = customizeEditText();
        etInputCode.setBackgroundResource(R.drawable.edittext);
        etInputCode.setInputType(InputType.TYPE_CLASS_NUMBER);
        etInputCode.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        etInputCode.setMaxLines(1);
        // The length filter caps input at six characters and the send check requires at least six,
        // so only exactly six digits ever reach the server.
        etInputCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

        backgroundLayer.addLayer(etInputCode, 120, 700, 520, 120);

        btnResend = customizeButton(getString(R.string.LOCALIZE_SOGIGO_VALIDATION_RESEND_VALIDATION_CODE), 14.0F, Gravity.CENTER, onClickListener);
        // The listener's switch matches this id against ID_RESEND_VALIDATION_CODE.
        btnResend.setId(ID_RESEND_VALIDATION_CODE);
        btnResend.setBackgroundResource(R.drawable.button_sogigo_stroke);
        btnResend.setTextColor(getResources().getColor(R.color.colorMain));
        backgroundLayer.addLayer(btnResend, 650, 700, 340, 100);

        errText = customizeTextView("", 14.0F, 0, 3, Color.RED);
        backgroundLayer.addLayer(errText, 120, 848, 840, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Kept hidden until a request or the local length check fails; every click hides it again
        // before handling.
        errText.setVisibility(View.GONE);

        btnSend = customizeButton(ID_SEND, getString(R.string.LOCALIZE_SOGIGO_VALIDATION_SEND), onClickListener);
        btnSend.setBackgroundResource(R.drawable.button_sogigo);
        btnSend.setTextColor(Color.WHITE);
        backgroundLayer.addLayer(btnSend, 120, 1700, 840, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // A missing extra leaves email null rather than failing here.
        if (getIntent() != null) {
            email = getIntent().getStringExtra(EMAIL);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the timer so onTick and onFinish do not touch the button of a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.onDestroy();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View mView) {
            // Clears any message from an earlier attempt so only the latest outcome is shown.
            errText.setVisibility(View.GONE);
            switch (mView.getId()) {
                case ID_SEND:
                    final String code = etInputCode.getText().toString();
                    // Input shorter than six characters, for example "12345", skips the request
                    // and shows error message 2, the same text the server's -2 code produces.
                    if (!code.isEmpty() && code.length() >= 6) {
                        // Disabled so repeated taps cannot send duplicate requests while one is in
                        // flight; every UI outcome below enables it again.
                        btnSend.setEnabled(false);
                        // Shows an indeterminate progress dialog that the user cannot cancel (the
                        // last two arguments), so the screen is blocked until cancelProgress runs.
                        progressDialog = ProgressDialog.show(SogigoValidation.this, "", getString(R.string.LOCALIZE_PROGRESS_DIALOG_LOADING_MESSAGE), true, false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Runs the request on this worker thread rather than the UI
                                // thread; a null response is handled as a failure in the else
                                // branch.
                                String response = restHelper.sogigoUserActivate(code, email);
                                if (response != null) {
                                    // View updates must happen on the UI thread, so the result is
                                    // handled there.
                                    SogigoValidation.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            int resultCode = jsonHelper.getResultCode(response);
                                            // 0 = success, negative values are server error codes
                                            switch (resultCode) {
                                                case 0:
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(SogigoValidation.this);
                                                    builder.setTitle(R.string.LOCALIZE_SOGIGO_VALIDATION_SUCCESS_TITLE);
                                                    builder.setMessage(R.string.LOCALIZE_SOGIGO_USER_ACTIVATE_SUCCESS_MSG);
                                                    builder.setPositiveButton(R.string.LOCALIZE_CHECKVIEW_ALERT_PROFESSIONAL_SIGN_IN, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Sets the shared flag before opening the login
                                                            // screen, and finish removes this screen so Back
                                                            // does not return to it.
                                                            Constants.web_loading_on = true;
                                                            Intent sogigo = new Intent(SogigoValidation.this, SogigoLoginActivity.class);
                                                            startActivity(sogigo);
                                                            finish();
                                                        }
                                                    });
                                                    AlertDialog dialog = builder.create();
                                                    dialog.show();
                                                    break;
                                                case -1:
                                                    errText.setText(R.string.LOCALIZE_SOGIGO_USER_ACTIVATE_ERROR_MSG_1);
                                                    errText.setVisibility(View.VISIBLE);
                                                    break;
                                                case -2:
                                                    errText.setText(R.string.LOCALIZE_SOGIGO_USER_ACTIVATE_ERROR_MSG_2);
                                                    errText.setVisibility(View.VISIBLE);
                                                    break;
                                                // -3 and -100 share the generic error text; any code
                                                // not listed shows no message but still reaches the
                                                // re-enable step below.
                                                case -3:
                                                case -100:
                                                    errText.setText(R.string.LOCALIZE_SOGIGO_USER_ACTIVATE_ERROR_MSG_3);
                                                    errText.setVisibility(View.VISIBLE);
                                                    break;
                                            }
                                            // Runs after every result code, including success and
                                            // unlisted codes, so the button and progress dialog
                                            // are always reset.
                                            btnSend.setEnabled(true);
                                            cancelProgress();
                                        }
                                    });
                                } else {
                                    // A null response gets the same generic message as -3 and
                                    // -100.
                                    SogigoValidation.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            errText.setText(R.string.LOCALIZE_SOGIGO_USER_ACTIVATE_ERROR_MSG_3);
                                            errText.setVisibility(View.VISIBLE);
                                            btnSend.setEnabled(true);
                                            cancelProgress();
                                        }
                                    });
                                }
                            }
                        }).start();
                    } else {
                        errText.setText(R.string.LOCALIZE_SOGIGO_USER_ACTIVATE_ERROR_MSG_2);
                        errText.setVisibility(View.VISIBLE);
                    }
                    break;
                case ID_RESEND_VALIDATION_CODE:
                    // The button is disabled and greyed at once; the timer restores it after the
                    // cooldown, not the request result.
                    btnResend.setEnabled(false);
                    btnResend.setTextColor(Color.GRAY);
                    // Since the button is disabled while a timer exists, this is normally true; if
                    // a timer already exists, only the request below runs.
                    if (countDownTimer == null) {
                        // Counts down 60 seconds in 1-second ticks.
                        countDownTimer = new CountDownTimer(60000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                // The cast applies to millisUntilFinished before the division, so
                                // 59400 becomes 59400 / 1000 = 59 and the label reads "(59s)".
                                btnResend.setText("(" + (int) millisUntilFinished / 1000 + "s)");
                            }

                            @Override
                            public void onFinish() {
                                // Restores the colour and label set in doLayout.
                                btnResend.setEnabled(true);
                                btnResend.setTextColor(getResources().getColor(R.color.colorMain));
                                btnResend.setText(R.string.LOCALIZE_SOGIGO_VALIDATION_RESEND_VALIDATION_CODE);
                                // Clearing the field lets the next resend click create a fresh
                                // timer.
                                if (countDownTimer != null) {
                                    countDownTimer.cancel();
                                    countDownTimer = null;
                                }
                            }
                        }.start();
                    }
                    // The resend request is sent on each click that reaches here, with the same
                    // blocking progress dialog as sending.
                    progressDialog = ProgressDialog.show(SogigoValidation.this, "", getString(R.string.LOCALIZE_PROGRESS_DIALOG_LOADING_MESSAGE), true, false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the worker thread; null again means the request failed.
                            String response = restHelper.sogigoResendActivationMail(email);
                            if (response != null) {
                                SogigoValidation.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int resultCode = jsonHelper.getResultCode(response);
                                        // Success and any code not listed show nothing; only -100,
                                        // -1 and -2 produce a message.
                                        switch (resultCode) {
                                            case -100:
                                                errText.setText(R.string.LOCALIZE_SOGIGO_USER_ACTIVATE_ERROR_MSG_3);
                                                errText.setVisibility(View.VISIBLE);
                                                break;
                                            case -1:
                                                errText.setText(R.string.LOCALIZE_SOGIGO_RESEND_ACTIVATION_MAIL_ERROR_MSG_1);
                                                errText.setVisibility(View.VISIBLE);
                                                break;
                                            case -2:
                                                errText.setText(R.string.LOCALIZE_SOGIGO_RESEND_ACTIVATION_MAIL_ERROR_MSG_2);
                                                errText.setVisibility(View.VISIBLE);
                                                break;
                                        }
                                    }
                                });
                            } else {
                                // A failed request shows the generic message; the resend button
                                // stays disabled until the timer finishes.
                                SogigoValidation.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        errText.setText(R.string.LOCALIZE_SOGIGO_USER_ACTIVATE_ERROR_MSG_3);
                                        errText.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                            // Reached on both branches, whether or not a response came back.
                            cancelProgress();
                        }
                    }).start();
                    break;
            }
        }
    };
}
