/*
 * Runs a portrait-only account sign-up screen: doLayout builds the form at fixed positions, and
 * one shared click listener validates the input and starts a RegisterRunnable on a background
 * thread. The register and login runnables never touch views; they post result codes to
 * messageHandler. That handler updates the error label, closes the progress dialog, and then
 * either opens the validation screen or returns a login token to the caller. A background request
 * for the enabled third-party logins decides whether a Google button is added. Pressing that
 * button calls googleSignIn, and the sign-in result comes back through onActivityResult and
 * handleSignInResult, which starts GoogleLoginRunnable and ends in the same handler.
 */
package com.lanlera.PhoneDoctorPlus.sogigo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.lanlera.PhoneDoctorPlus.BaseActivity;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.entity.ThirdPartyLoginEnable;
import com.lanlera.PhoneDoctorPlus.util.Constants;
import com.lanlera.PhoneDoctorPlus.util.GsonSingle;
import com.lanlera.PhoneDoctorPlus.util.Util;

public class SogigoRegisterActivity extends BaseActivity {

    /**
     * Extra key under which the login token is put into the result Intent returned with RESULT_OK.
     */
    public static final String KEY_TOKEN = "KEY_TOKEN";
    /**
     * View ids that onClickListener switches on: the register button, the terms label and the
     * Google button each get one.
     */
    private final int ID_REGISTER = 2;
    private final int ID_LICENSE = 5;
    private final int ID_GOOGLE_LOGIN = 7;
    /**
     * Message.what codes posted to messageHandler; these are separate from the view ids, so
     * MSG_REGISTER_FAILED sharing the value 2 with ID_REGISTER causes no clash.
     */
    private final int MSG_REGISTER_SUCCESS = 1;
    private final int MSG_REGISTER_FAILED = 2;
    private final int MSG_LOGIN_SUCCESS = 3;
    private final int MSG_LOGIN_FAILED = 4;

    private final String LICENSE_URL = "https://terms.example/10";

    private EditText nickName;
    private EditText email;
    private EditText password;
    private EditText pwConfirm;
    private Button register;
    private TextView errText;

    /**
     * Shared by the register button, the terms label and the Google button, and dispatched on the
     * clicked view's id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case ID_REGISTER:
                    register.setEnabled(false);
                    String nickNameStr = nickName.getText().toString();
                    String emailStr = email.getText().toString();
                    String passwordStr = password.getText().toString();
                    String pwConfirmStr = pwConfirm.getText().toString();

                    // The checks run in this order and only the first failure is shown; for
                    // example, a mismatched confirmation together with a bad email shows only the
                    // mismatch message.
                    if (nickNameStr.isEmpty() || emailStr.isEmpty() || passwordStr.isEmpty() || pwConfirmStr.isEmpty()) {
                        errText.setText(getString(R.string.LOCALIZE_SOGIGO_LOGIN_INFO_INCOMPLETE));
                        errText.setVisibility(View.VISIBLE);
                    } else if (!passwordStr.equals(pwConfirmStr)) {
                        errText.setText(getString(R.string.LOCALIZE_SOGIGO_REGISTER_PASSWORD_NOT_MATCH));
                        errText.setVisibility(View.VISIBLE);
                    } else if (passwordStr.length() < 6 || passwordStr.length() > 20) {
                        errText.setText(getString(R.string.LOCALIZE_INPUT_PASSWORD_ERROR));
                        errText.setVisibility(View.VISIBLE);
                    } else if (!emailStr.toLowerCase().matches("\\A([\\w+\\-]\\.?)+@[a-z\\d\\-]+(\\.[a-z]+)*\\.[a-z]+\\z")) {
                        errText.setText(getString(R.string.LOCALIZE_INPUT_EMAIL_ERROR));
                        errText.setVisibility(View.VISIBLE);
                    } else {
                        // Clears any earlier error before the request; if the server then fails
                        // with an empty message, the label stays hidden.
                        errText.setVisibility(View.GONE);

                        // The dialog cannot be cancelled by the user and is closed through
                        // cancelProgress in messageHandler on either register result.
                        progressDialog = ProgressDialog.show(SogigoRegisterActivity.this, "", getString(R.string.LOCALIZE_PROGRESS_DIALOG_LOADING_MESSAGE), true, false);
                        // The network call runs off the UI thread; its outcome arrives later as a
                        // message to messageHandler.
                        new Thread(new RegisterRunnable(email.getText().toString(), password.getText().toString(), nickName.getText().toString())).start();
                    }
                    register.setEnabled(true);
                    break;

                case ID_LICENSE:
                    // Opens the terms page in another app; the resolveActivity check means a
                    // device with no app for the URL just ignores the tap.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LICENSE_URL));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    }
                    break;

                case ID_GOOGLE_LOGIN:
                    googleSignIn();
                    break;

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait, which the fixed layout coordinates below rely on.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void doLayout() {
        super.doLayout();
        setTitle(getString(R.string.LOCALIZE_SOGIGO_REGISTER_REGISTER));

        ImageView v = new ImageView(this);
        v.setImageBitmap(Util.readBitMap(this, R.drawable.sogigo_logo));
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backgroundLayer.setBackgroundColor(Color.WHITE);
        backgroundLayer.addLayer(v,
                0,
                200,
                -1,
                200);

        // The four input rows share x 120 and width 840, each is 120 tall, and they step down by
        // 180 (450, 630, 810, 990).
        nickName = customizeEditText(getString(R.string.LOCALIZE_SOGIGO_REGISTER_NICKNAME));
        nickName.setBackgroundResource(R.drawable.edittext);
        nickName.setInputType(InputType.TYPE_CLASS_TEXT);
        nickName.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        backgroundLayer.addLayer(nickName,
                120,
                450,
                840,
                120);
        email = customizeEditText(getString(R.string.LOCALIZE_SOGIGO_LOGIN_EMAIL));
        email.setBackgroundResource(R.drawable.edittext);
        email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
        email.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        backgroundLayer.addLayer(email,
                120,
                630,
                840,
                120);
        password = customizeEditText(getString(R.string.LOCALIZE_SOGIGO_LOGIN_PASSWORD) + "( 6 ~ 20 )");
        password.setBackgroundResource(R.drawable.edittext);
        password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        password.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        backgroundLayer.addLayer(password,
                120,
                810,
                840,
                120);
        pwConfirm = customizeEditText(getString(R.string.LOCALIZE_SOGIGO_REGISTER_PASSWORD_CHECK));
        pwConfirm.setBackgroundResource(R.drawable.edittext);
        // The last field gets no IME_ACTION_NEXT, unlike the three fields above it.
        pwConfirm.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        backgroundLayer.addLayer(pwConfirm,
                120,
                990,
                840,
                120);
        errText = customizeTextView("", 14, Typeface.NORMAL, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Color.RED);
        backgroundLayer.addLayer(errText,
                0,
                1130,
                -1,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Stays hidden until a validation or server error sets its text.
        errText.setVisibility(View.GONE);

        register = customizeButton(ID_REGISTER, getString(R.string.LOCALIZE_SOGIGO_REGISTER_REGISTER), onClickListener);
        register.setBackgroundResource(R.drawable.button_sogigo);
        register.setTextColor(Color.WHITE);
        backgroundLayer.addLayer(register,
                120,
                1200,
                840,
                100);

        TextView agree = customizeTextView("", 14, Typeface.NORMAL, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Color.parseColor("#6dd2f7"));

        SpannableStringBuilder sb = new SpannableStringBuilder();

        // The terms word is inserted into the confirmation sentence and then found again with
        // indexOf, so only that substring carries the link style.
        String agreeStr = String.format(getString(R.string.LOCALIZE_SOGIGO_REGISTER_TERMS_CONFIRM), getString(R.string.LOCALIZE_SOGIGO_REGISTER_TERMS));
        sb.append(agreeStr);
        sb.setSpan(new URLSpan("#"), agreeStr.indexOf(getString(R.string.LOCALIZE_SOGIGO_REGISTER_TERMS)), agreeStr.indexOf(getString(R.string.LOCALIZE_SOGIGO_REGISTER_TERMS)) + getString(R.string.LOCALIZE_SOGIGO_REGISTER_TERMS).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        agree.setId(ID_LICENSE);
        agree.setText(sb, TextView.BufferType.SPANNABLE);
        agree.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // Taps on this label reach onClickListener under ID_LICENSE, which opens LICENSE_URL.
        agree.setOnClickListener(onClickListener);
        backgroundLayer.addLayer(agree,
                0,
                1800,
                -1,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        View line = new View(this);
        line.setBackgroundColor(Color.LTGRAY);
        // A divider at y 1400; the "or" label below is centred on it.
        backgroundLayer.addLayer(line,
                80,
                1400,
                920,
                2);

        TextView or = customizeTextView(" " + getString(R.string.LOCALIZE_SOGIGO_LOGIN_OR) + " ", 14, Color.WHITE, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Color.LTGRAY);
        // The white background hides the part of the divider behind the text.
        or.setBackgroundColor(Color.WHITE);
        or.setIncludeFontPadding(false);
        // Half the measured height is subtracted so the label's centre sits on the divider; for
        // example, a label 40 px tall starts 20 px above the divider's scaled y.
        int height = Util.getHeight(this, or, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout.LayoutParams lp = backgroundLayer.generateNewLayout(0,
                backgroundLayer.calH(1400) - height / 2,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                false);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        backgroundLayer.addView(or, lp);
        // Asks the server which third-party logins are enabled, on a background thread, so the
        // layout appears without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String s = restHelper.getThirdPartyLoginEnable();
                try {
                    // A null or unparseable response, or missing nested fields, throws inside this
                    // try and ends in the catch below, so no Google button is added.
                    ThirdPartyLoginEnable mEntity = GsonSingle.getInstance().fromJson(s, ThirdPartyLoginEnable.class);
                    if (mEntity.getlOGIN_METHOD().getgOOGLE()) {
                        // The button must be created and added on the UI thread, hence
                        // runOnUiThread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ImageButton google = new ImageButton(SogigoRegisterActivity.this);
                                google.setBackgroundResource(R.drawable.shadow);
                                google.setImageBitmap(getRoundedCornerBitmap(Util.readBitMap(SogigoRegisterActivity.this, R.drawable.sign_in_google), backgroundLayer.calW(20)));
                                google.setScaleType(ImageView.ScaleType.FIT_XY);
                                google.setPadding(1, 1, 1, 1);
                                google.setId(ID_GOOGLE_LOGIN);
                                google.setOnClickListener(onClickListener);
                                // Elevation is set only on API levels above 21.
                                if (android.os.Build.VERSION.SDK_INT > 21) {
                                    float elevation = backgroundLayer.calW(5);
                                    google.setElevation(elevation);
                                }
                                backgroundLayer.addLayer(google,
                                        268,
                                        1450,
                                        545,
                                        100);
                            }
                        });

                    }
                } catch (Exception e) {
                }
            }
        }).start();
    }

    /**
     * This handler is created with the activity on the UI thread, so handleMessage runs there and
     * can change views; the background runnables report only through it.
     */
    Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("TAG", "handleMessage: " + msg.what);
            switch (msg.what) {
                case MSG_REGISTER_SUCCESS:
                    Intent intent = new Intent(SogigoRegisterActivity.this, SogigoValidation.class);
                    // Takes the email from the field when the message is handled, not the value
                    // the runnable sent to the server.
                    intent.putExtra("EMAIL", email.getText().toString());
                    startActivity(intent);
                    cancelProgress();
                    SogigoRegisterActivity.this.finish();
                    break;

                case MSG_REGISTER_FAILED:
                    String errorStr = (String) msg.obj;
                    // A failure with a null or empty msg field shows no text and only closes the
                    // dialog.
                    if (errorStr != null && !errorStr.isEmpty()) {
                        errText.setText(errorStr);
                        errText.setVisibility(View.VISIBLE);
                    }
                    cancelProgress();
                    break;

                case MSG_LOGIN_SUCCESS:
                    Constants.web_loading_on = true;
                    Intent data = new Intent();
                    data.putExtra(KEY_TOKEN, (String) msg.obj);
                    // The token is both returned to the caller in the result Intent and saved
                    // through SogigoLoginActivity.
                    SogigoLoginActivity.saveSogigoToken(SogigoRegisterActivity.this, (String) msg.obj);
                    cancelProgress();
                    SogigoRegisterActivity.this.setResult(RESULT_OK, data);
                    SogigoRegisterActivity.this.finish();
                    break;

                case MSG_LOGIN_FAILED:
                    errText.setText(getString(R.string.LOCALIZE_SOGIGO_LOGIN_FAILED));
                    errText.setVisibility(View.VISIBLE);
                    cancelProgress();
                    break;
            }
        }
    };

    /**
     * Carries the field values, already validated on the UI thread, into the background thread
     * that calls the register endpoint.
     */
    class RegisterRunnable implements Runnable {
        String email, password, nickName;

        public RegisterRunnable(String email, String password, String nickName) {
            this.email = email;
            this.password = password;
            this.nickName = nickName;
        }

        @Override
        public void run() {
            String result = restHelper.sogigoRegister(email, password, nickName);
            Log.e("debug", String.valueOf(result));
            // Result code 0 means success; any other code sends the response's msg field along as
            // the error text.
            int code = jsonHelper.getResultCode(result);
            if (code == 0) {
                Message msg = new Message();
                msg.what = MSG_REGISTER_SUCCESS;
                messageHandler.sendMessage(msg);
            } else {
                String errorStr = jsonHelper.getField(result, "msg");
                Message msg = new Message();
                msg.what = MSG_REGISTER_FAILED;
                msg.obj = errorStr;
                messageHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Calls the third-party login endpoint with the provider "facebook" and a square picture URL
     * built from the account id, then reports the outcome the same way as GoogleLoginRunnable.
     */
    class FbLoginRunnable implements Runnable {
        String email, displayName, id;

        public FbLoginRunnable(String email, String displayName, String id) {
            this.email = email;
            this.displayName = displayName;
            this.id = id;
        }

        @Override
        public void run() {
            String photoUrl = String.format("http://graph.facebook.com/%1$s/picture?type=square", id);
            Log.e("debug", photoUrl);
            String result = restHelper.sogigoThirdLogin(email, displayName, "facebook", photoUrl, id);
            String token = "";
            int code = jsonHelper.getResultCode(result);
            // Success needs both code 0 and a non-empty token; a code-0 reply without a token
            // still posts MSG_LOGIN_FAILED.
            if (code == 0) {
                token = jsonHelper.getField(result, "token");
            }
            if (token != null && !token.isEmpty()) {
                Message msg = new Message();
                msg.what = MSG_LOGIN_SUCCESS;
                msg.obj = token;
                messageHandler.sendMessage(msg);
            } else {
                messageHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
            }
        }
    }

    class GoogleLoginRunnable implements Runnable {
        /**
         * photoUrl starts as an empty string, so a null argument leaves it empty instead of null.
         */
        String email, displayName, id, photoUrl = "";

        public GoogleLoginRunnable(String email, String displayName, String id, String photoUrl) {
            this.email = email;
            this.displayName = displayName;
            this.id = id;
            if (photoUrl != null)
                this.photoUrl = photoUrl;
        }

        @Override
        public void run() {
            String result = restHelper.sogigoThirdLogin(email, displayName, "google", photoUrl, id);
            String token = "";
            int code = jsonHelper.getResultCode(result);
            // Same rule as the other login runnable: only code 0 together with a non-empty token
            // counts as success.
            if (code == 0) {
                token = jsonHelper.getField(result, "token");
            }
            if (token != null && !token.isEmpty()) {
                Message msg = new Message();
                msg.what = MSG_LOGIN_SUCCESS;
                msg.obj = token;
                messageHandler.sendMessage(msg);
            } else {
                messageHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
            }
        }
    }

    /**
     * Turns a finished Google sign-in task into a server login: it reads the account fields, shows
     * the loading dialog and starts GoogleLoginRunnable.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if (account != null) {

                // Any missing account field is sent as an empty string instead of null.
                String email = "";
                if (account.getEmail() != null) {
                    email = account.getEmail();
                }
                String displayName = "";
                if (account.getDisplayName() != null) {
                    displayName = account.getDisplayName();
                }
                String uid = "";
                if (account.getId() != null) {
                    uid = account.getId();
                }
                String photoUrl = "";
                if (account.getPhotoUrl() != null) {
                    photoUrl = account.getPhotoUrl().toString();
                }
                progressDialog = ProgressDialog.show(this, "", getString(R.string.LOCALIZE_PROGRESS_DIALOG_LOADING_MESSAGE), true, false);
                new Thread(new GoogleLoginRunnable(email, displayName, uid, photoUrl)).start();
            }
        } catch (ApiException e) {
            Log.d("TAG", "googletrace: ");
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // result of the Google sign-in screen
        if (requestCode == 35) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }
}
