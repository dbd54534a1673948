/*
 * Lets the user request a password reset by email, using a form with an email field and a send
 * button plus a hidden success panel, all built in doLayout. Pressing send checks that the field
 * is non-empty, shows a blocking progress dialog and runs ForgotPwRunnable on a new thread. That
 * runnable calls restHelper and posts one of three message codes to resultHandler. The handler
 * dismisses the progress and either swaps the form for the success panel or shows an error line;
 * the finish button then closes the activity.
 */
package com.lanlera.PhoneDoctorPlus.sogigo;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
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
import com.lanlera.PhoneDoctorPlus.util.Util;

public class SogigoForgotPwActivity extends BaseActivity {

    /**
     * Assigned in doLayout; onClick and resultHandler dereference them, so doLayout must have run
     * before either fires.
     */
    private EditText email;
    private TextView errText, infoTv, instructionsTv, successTv;
    private ImageView successIv;

    public static final String KEY_TOKEN = "KEY_TOKEN";

    /**
     * View ids for the two buttons, matched in onClick and looked up by resultHandler; they share
     * values with the message codes below, but the two sets are switched on separately.
     */
    private final int ID_SEND = 1;
    private final int ID_FINISH = 2;
    /**
     * Values of Message.what sent by ForgotPwRunnable and switched on in resultHandler.
     */
    private final int MSG_SEND_SUCCESS = 1;
    private final int MSG_ERROR = 3;
    private final int MSG_NO_INTERNET = 4;

    @Override
    protected void doLayout() {
        super.doLayout();

        setTitle(getString(R.string.LOCALIZE_SOGIGO_FORGOT_PASSWORD));

        ImageView iv = new ImageView(this);
        iv.setImageBitmap(Util.readBitMap(this, R.drawable.sogigo_logo));
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backgroundLayer.setBackgroundColor(Color.WHITE);
        backgroundLayer.addLayer(iv, 0, 250, -1, 200);

        instructionsTv = customizeTextView(getString(R.string.LOCALIZE_SOGIGO_FORGOT_PASSWORD_INPUT_EMAIL), 18.0F, 0, Gravity.LEFT, Color.BLACK);
        backgroundLayer.addLayer(instructionsTv, 120, 600, 840, LinearLayout.LayoutParams.WRAP_CONTENT);

        email = customizeEditText(getString(R.string.LOCALIZE_SOGIGO_LOGIN_EMAIL));
        email.setBackgroundResource(R.drawable.edittext);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        backgroundLayer.addLayer(email, 120, 750, 840, 120);

        errText = customizeTextView("", 14.0F, 0, Gravity.CENTER, Color.RED);
        backgroundLayer.addLayer(errText, 0, 1200, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // errText starts hidden and is shown only after an empty email or a failed send.
        errText.setVisibility(View.GONE);

        Button sendBtn = customizeButton(ID_SEND, getString(R.string.LOCALIZE_SOGIGO_FORGOT_PASSWORD_SEND), onClickListener);
        sendBtn.setBackgroundResource(R.drawable.button_sogigo);
        sendBtn.setTextColor(Color.WHITE);
        backgroundLayer.addLayer(sendBtn, 180, 1000, 720, 100);

        // initialize result views
        successIv = new ImageView(this);
        successIv.setImageBitmap(Util.readBitMap(this, R.drawable.onetap_v));
        successIv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The success views get nearly the same addLayer coordinates as the form (successTv and
        // the send button both at 1000), so only one set is made visible at a time.
        backgroundLayer.addLayer(successIv, 465, 700, 150, 150);

        successTv = customizeTextView(getString(R.string.LOCALIZE_SOGIGO_FORGOT_PASSWORD_SEND_COMPLETE), 18.0F, 0, Gravity.CENTER, Color.BLACK);
        successTv.setTypeface(null, Typeface.BOLD);
        backgroundLayer.addLayer(successTv, 0, 1000, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        infoTv = customizeTextView(getString(R.string.LOCALIZE_SOGIGO_FORGOT_PASSWORD_INFO), 16.0F, 0, Gravity.CENTER, Color.BLACK);
        backgroundLayer.addLayer(infoTv, 0, 1150, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        Button finishBtn = customizeButton(ID_FINISH, getString(R.string.LOCALIZE_COMMON_COMPLETE), onClickListener);
        finishBtn.setBackgroundResource(R.drawable.button_sogigo);
        finishBtn.setTextColor(Color.WHITE);
        backgroundLayer.addLayer(finishBtn, 180, 1300, 720, 100);

        // The whole success panel stays hidden until resultHandler receives MSG_SEND_SUCCESS.
        finishBtn.setVisibility(View.GONE);
        infoTv.setVisibility(View.GONE);
        successTv.setVisibility(View.GONE);
        successIv.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case ID_SEND:
                    // The previous error is cleared before each attempt, so a stale message never
                    // sits beside a new result.
                    errText.setVisibility(View.GONE);
                    closeKeyboard();
                    // Only emptiness is checked; a lone space passes and is sent unchanged.
                    if (!email.getText().toString().isEmpty())
                    {
                        // The last argument false makes the dialog non-cancelable, blocking
                        // further taps until resultHandler calls cancelProgress.
                        progressDialog = ProgressDialog.show(SogigoForgotPwActivity.this, "", getString(R.string.LOCALIZE_PROGRESS_DIALOG_LOADING_MESSAGE), true, false);
                        // The network call runs off the UI thread, and the email text is copied
                        // into the runnable, so later edits to the field don't change what is
                        // sent.
                        new Thread(new ForgotPwRunnable(email.getText().toString())).start();
                    } else {
                        errText.setVisibility(View.VISIBLE);
                        errText.setText(getString(R.string.LOCALIZE_SOGIGO_LOGIN_INFO_INCOMPLETE));
                    }
                    break;
                case ID_FINISH:
                    finish();
                    break;
            } // end of switch
        }// end of onClick
    };

    /**
     * Runs on a worker thread, touches no views, and reports only through resultHandler.
     */
    class ForgotPwRunnable implements Runnable {

        String email;

        public ForgotPwRunnable(String email)
        {
            this.email = email;
        }

        @Override
        public void run() {
            // A null or empty reply is treated as no connection (MSG_NO_INTERNET); result code 0
            // means success; any other code sends the "reason" field as the error text.
            String jsonString = restHelper.sogigoForgotPw(email);
            Log.e("debug", String.valueOf(jsonString));

            if (jsonString != null && !jsonString.isEmpty()) {
                if (jsonHelper.getResultCode(jsonString) == 0)
                {
                    resultHandler.sendEmptyMessage(MSG_SEND_SUCCESS);
                } else {
                    Message msg = new Message();
                    msg.what = MSG_ERROR;
                    // If this obj is null or empty, resultHandler leaves errText hidden.
                    msg.obj = jsonHelper.getField(jsonString, "reason");
                    resultHandler.sendMessage(msg);
                }
            } else {
                resultHandler.sendEmptyMessage(MSG_NO_INTERNET);
            }
        }
    }

    /**
     * Built as a field with no Looper argument, so it binds to the looper of the thread
     * constructing the activity, and handleMessage runs there.
     */
    Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Progress is dismissed before the switch, so it closes for every message code.
            cancelProgress();
            switch (msg.what) {
                case MSG_SEND_SUCCESS:
                    // The buttons are found by the ids given to customizeButton because no field
                    // keeps them; the null checks skip a lookup that finds nothing.
                    View finishBtn = backgroundLayer.findViewById(ID_FINISH);
                    if (finishBtn != null)
                        finishBtn.setVisibility(View.VISIBLE);

                    infoTv.setVisibility(View.VISIBLE);
                    successTv.setVisibility(View.VISIBLE);
                    successIv.setVisibility(View.VISIBLE);
                    instructionsTv.setVisibility(View.GONE);
                    email.setVisibility(View.GONE);

                    View sendBtn = backgroundLayer.findViewById(ID_SEND);
                    if (sendBtn != null)
                        sendBtn.setVisibility(View.GONE);

                    break;
                case MSG_ERROR:
                    // instanceof already rejects null, and an empty reason leaves the error line
                    // hidden.
                    if (msg.obj != null && msg.obj instanceof String) {
                        String err = (String) msg.obj;
                        if (err != null && !err.isEmpty()) {
                            errText.setVisibility(View.VISIBLE);
                            errText.setText(err);
                        }
                    }
                    break;
                case MSG_NO_INTERNET:
                    errText.setVisibility(View.VISIBLE);
                    errText.setText(getString(R.string.LOCALIZE_SOGIGO_FORGOT_PASSWORD_NO_INTERNET));
                    break;
            }
        }// handleMessage
    };
}
