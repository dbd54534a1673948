/*
 * Runs the sign-in screen for a sogigo account, either by email and password or by Google sign-in,
 * and returns a token to the caller. doLayout builds the fixed-position form and fetches a config
 * flag in the background that decides whether the Google button appears. Each login path runs its
 * network call on a worker thread and reports back through loginHandler or runOnUiThread. On
 * success the token is stored in private preferences, returned in the result intent under
 * KEY_TOKEN, and the activity finishes. The static token helpers can be used from any Context
 * without opening this screen.
 */
package com.lanlera.PhoneDoctorPlus.sogigo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.lanlera.PhoneDoctorPlus.BaseActivity;
import com.lanlera.PhoneDoctorPlus.MainActivity;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.Service.UpdateNotificationInfoService;
import com.lanlera.PhoneDoctorPlus.entity.ThirdPartyLoginEnable;
import com.lanlera.PhoneDoctorPlus.util.GsonSingle;
import com.lanlera.PhoneDoctorPlus.util.Util;
import com.onesignal.OneSignal;

public class SogigoLoginActivity extends BaseActivity {
    /**
     * Request code whose result onActivityResult checks for a token coming back from registration.
     */
    public static final int REQUEST_REGISTER = 1;
    public static final int REQUEST_FB_LOGIN = 2;

    private static final String SHARED_PREF_NAME_SOGIGO = "sogigo";
    public static final String KEY_TOKEN = "KEY_TOKEN";

    /**
     * View IDs given to the clickable widgets; onClickListener switches on view.getId() against
     * these same values, so each ID must stay unique among them.
     */
    private final int ID_LOGIN = 2;
    private final int ID_REGISTER = 3;
    private final int ID_GOOGLE_LOGIN = 4;
    private final int ID_FORGOT_PW = 5;

    /**
     * Message codes for loginHandler; the Google and password runnables send these from worker
     * threads.
     */
    private final int MSG_LOGIN_SUCCESS = 1;
    private final int MSG_LOGIN_FAILED = 2;

    private EditText email, password;
    private Button login;
    private TextView errText;

    /**
     * Reads the stored token from the private "sogigo" preferences file. It returns "" both when
     * no token was ever saved and when the preferences object is null, so callers should test for
     * an empty string, not null.
     */
    public static String getSogigoToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREF_NAME_SOGIGO, Context.MODE_PRIVATE);

        if (sp != null) {
            Util.print("sogigotoken get");
            return sp.getString(KEY_TOKEN, "");
        } else {
            return "";
        }
    }

    /**
     * A null token is ignored and leaves any earlier token in place; apply() writes it without
     * blocking the caller.
     */
    public static void saveSogigoToken(Context context, String token) {
        Util.print("sogigotoken save");
        if (token != null) {
            context.getSharedPreferences(SHARED_PREF_NAME_SOGIGO, Context.MODE_PRIVATE).edit().putString(KEY_TOKEN, token).apply();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks the screen to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void doLayout() {
        super.doLayout();
        RelativeLayout.LayoutParams layoutParams;
        this.setTitle(getString(R.string.LOCALIZE_SOGIGO_LOGIN));
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(Util.readBitMap(this, R.drawable.sogigo_logo));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        backgroundLayer.setBackgroundColor(Color.WHITE);
        // Every addLayer call here passes x, y, width and height, in the same units that calW and
        // calH convert. Top to bottom the y values are logo 250, email 500, password 700,
        // forgot-password 850, error text 930, login button 1000, divider 1200, Google button
        // 1300, register 1700 and info text 1800.
        backgroundLayer.addLayer(imageView, 0, 250, ViewGroup.LayoutParams.MATCH_PARENT, 200);

        customizeTextView(getString(R.string.LOCALIZE_SOGIGO_LOGIN_SOGIGO), 12, 0, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Color.LTGRAY);

        View lineView = new View(this);
        lineView.setBackgroundColor(Color.LTGRAY);
        // A thin grey rule two units high at y 1200; the "or" label below is placed over its
        // middle.
        backgroundLayer.addLayer(lineView, 80, 1200, 920, 2);

        // The padding spaces and the white background make the label cover the grey line on each
        // side of the word.
        TextView orText = customizeTextView(" " + getString(R.string.LOCALIZE_SOGIGO_LOGIN_OR) + " ", 14, Color.WHITE, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Color.LTGRAY);
        orText.setBackgroundColor(Color.WHITE);
        orText.setIncludeFontPadding(false);

        // Centres the label vertically on the divider by moving its top up by half its measured
        // height. For example, if h is 40 pixels the top goes to calH(1200) - 20, so the label's
        // middle lies on the line.
        int h = Util.getHeight(this, orText, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams = backgroundLayer.generateNewLayout(0, backgroundLayer.calH(1200) - h / 2, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        backgroundLayer.addView(orText, layoutParams);

        email = customizeEditText(getString(R.string.LOCALIZE_SOGIGO_LOGIN_EMAIL));
        email.setBackgroundResource(R.drawable.edittext);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // IME_ACTION_NEXT on the email field moves focus to the password field from the keyboard.
        backgroundLayer.addLayer(email, 120, 500, 840, 120);

        password = customizeEditText(getString(R.string.LOCALIZE_SOGIGO_LOGIN_PASSWORD));
        password.setBackgroundResource(R.drawable.edittext);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        backgroundLayer.addLayer(password, 120, 700, 840, 120);

        // Starts empty and hidden; the validation branches and the failure handlers fill it in and
        // make it visible.
        errText = customizeTextView("", 14, 0, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Color.RED);
        backgroundLayer.addLayer(errText, 0, 930, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        errText.setVisibility(View.GONE);

        // The lock icon and the forgot-password text share one horizontal row. The icon is
        // calH(60) tall and the text fills that height, so the two line up; only the text carries
        // the click listener.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView text = customizeTextView(getString(R.string.LOCALIZE_SOGIGO_LOGIN_FORGOT_PASSWORD), 14, 0, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, getResources().getColor(R.color.sogigo_forgot_password));
        text.setId(this.ID_FORGOT_PW);
        text.setOnClickListener(onClickListener);
        layoutParams = backgroundLayer.generateNewLayout(0, 850, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        ImageView lockImage = new ImageView(this);
        lockImage.setImageBitmap(Util.readBitMap(this, R.drawable.ic_lock));
        lockImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        linearLayout.addView(lockImage, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, backgroundLayer.calH(60)));
        linearLayout.addView(text, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        backgroundLayer.addView(linearLayout, layoutParams);

        login = customizeButton(ID_LOGIN, getString(R.string.LOCALIZE_SOGIGO_LOGIN), onClickListener);
        login.setBackgroundResource(R.drawable.button_sogigo);
        login.setTextColor(Color.WHITE);
        backgroundLayer.addLayer(login, 120, 1000, 840, 100);

        TextView text2;
        // The Html.fromHtml overload that takes a flags argument exists only from API 24, so older
        // devices use the one-argument form. Both branches render the register string as spanned
        // HTML.
        if (Build.VERSION.SDK_INT >= 24) {
            text2 = customizeTextView(
                    getString(R.string.LOCALIZE_SOGIGO_LOGIN_REGISTER),
                    14, 0, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Color.BLACK);
            text2.setText(Html.fromHtml(getString(R.string.LOCALIZE_SOGIGO_LOGIN_REGISTER), Html.FROM_HTML_MODE_LEGACY), TextView.BufferType.SPANNABLE);
        } else {
            text2 = customizeTextView(
                    getString(R.string.LOCALIZE_SOGIGO_LOGIN_REGISTER),
                    14, 0, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Color.BLACK);
            text2.setText(Html.fromHtml(getString(R.string.LOCALIZE_SOGIGO_LOGIN_REGISTER)), TextView.BufferType.SPANNABLE);
        }
        text2.setId(this.ID_REGISTER);
        text2.setOnClickListener(onClickListener);
        backgroundLayer.addLayer(text2, 0, 1700, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView text3 = customizeTextView(getString(R.string.LOCALIZE_SOGIGO_LOGIN_EVALUATE_INFO), 12, 0, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, Color.LTGRAY);
        backgroundLayer.addLayer(text3, 0, 1800, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // Asks the server whether third-party login is enabled, off the UI thread because it is a
        // network call. The Google button is built on the UI thread only when the GOOGLE flag is
        // true. Any exception, including a null object from parsing an empty or null response, is
        // swallowed, so the form simply shows no Google button.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String response = restHelper.getThirdPartyLoginEnable();
                try {
                    Gson gson = GsonSingle.getInstance();
                    final ThirdPartyLoginEnable mode = gson.fromJson(response, ThirdPartyLoginEnable.class);
                    if (mode.getlOGIN_METHOD().getgOOGLE()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                ImageButton googleLogin = new ImageButton(SogigoLoginActivity.this);

                                googleLogin.setBackgroundResource(R.drawable.shadow);
                                final Bitmap bitmap = Util.readBitMap(SogigoLoginActivity.this, R.drawable.sign_in_google);
                                // Rounds the corners of the Google image with a radius of
                                // calW(20), and FIT_XY stretches it to fill the 545 by 100 button.
                                googleLogin.setImageBitmap(getRoundedCornerBitmap(bitmap, backgroundLayer.calW(20)));
                                googleLogin.setScaleType(ImageView.ScaleType.FIT_XY);
                                googleLogin.setPadding(1, 1, 1, 1);
                                googleLogin.setId(ID_GOOGLE_LOGIN);
                                googleLogin.setOnClickListener(onClickListener);
                                // Elevation is set only when SDK_INT is above 21, that is from API
                                // 22 up.
                                if (Build.VERSION.SDK_INT > 21){
                                    googleLogin.setElevation(backgroundLayer.calW(5));
                                }
                                backgroundLayer.addLayer(googleLogin, 268, 1300, 545, 100);
                            }
                        });
                    }
                } catch (Exception ignore) {
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A registration result finishes this screen only when it is RESULT_OK and carries a
        // non-empty token, which is forwarded unchanged to this activity's caller. Otherwise the
        // login form stays open.
        if (requestCode == REQUEST_REGISTER && resultCode == RESULT_OK) {
            if (data.hasExtra(KEY_TOKEN)) {
                String token = data.getStringExtra(KEY_TOKEN);
                if (token != null && !token.isEmpty()) {
                    Intent intent = new Intent();
                    intent.putExtra(KEY_TOKEN, token);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        } else if (requestCode == 35) { // Google sign-in result
            // Request code 35 is the one the inline comment marks as the Google sign-in result;
            // the Task it yields is finished and only read in handleSignInResult.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled. The catch leaves the
     * screen as it is with no message. On success, each null account field is replaced by ""
     * before the server login runs, so GoogleLoginRunnable never receives null.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            if (account != null) {
                String email = "";
                String displayName = "";
                String accountId = "";
                String imageName = "";
                if (account.getEmail() != null) {
                    email = account.getEmail();
                }

                if (account.getDisplayName() != null) {
                    displayName = account.getDisplayName();
                }

                if (account.getId() != null) {
                    accountId = account.getId();
                }

                if (account.getPhotoUrl() != null) {
                    imageName = account.getPhotoUrl().toString();
                }
                // Non-cancelable indeterminate dialog. It stays up until a handler path calls
                // cancelProgress.
                progressDialog = ProgressDialog.show(this, "",
                        getString(R.string.LOCALIZE_PROGRESS_DIALOG_LOADING_MESSAGE), true, false);
                new Thread(new GoogleLoginRunnable(email, displayName, accountId, imageName)).start();
            }

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
        }
    }

    /**
     * Runs on the thread that created the activity, so worker threads can report results here and
     * safely touch views.
     */
    Handler loginHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_LOGIN_SUCCESS:
                    // Only the Google path puts KEY_EMAIL in the message data. For password login
                    // the default is used, which is the current text of the email field.
                    String loginEmail = msg.getData().getString("KEY_EMAIL", email.getText().toString());
                    // On API 26 and later the email is passed to OneSignal directly. On older
                    // versions it goes through UpdateNotificationInfoService with the
                    // ACTION_NOTIFY_UPDATE_EMAIL action.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        OneSignal.setEmail(loginEmail);
                    }else{
                        Intent intent = new Intent(SogigoLoginActivity.this, UpdateNotificationInfoService.class);
                        intent.setAction("ACTION_NOTIFY_UPDATE_EMAIL");
                        intent.putExtra("KEY_EMAIL", loginEmail);
                        startService(intent);
                    }

                    Intent intent = new Intent();
                    // msg.obj holds the token string set by the runnable. It is saved, returned to
                    // the caller and followed by finish(), and isFromLoginActivity is raised for
                    // MainActivity before finishing.
                    intent.putExtra(KEY_TOKEN, (String) msg.obj);
                    saveSogigoToken(SogigoLoginActivity.this, (String) msg.obj);
                    cancelProgress();
                    setResult(RESULT_OK, intent);
                    MainActivity.isFromLoginActivity = true;
                    finish();
                    break;
                case MSG_LOGIN_FAILED:
                    // Generic failure covers the default result codes from password login and any
                    // Google login that produced no token. It shows the same message as code -3.
                    errText.setText(getString(R.string.LOCALIZE_SOGIGO_USER_ACTIVATE_ERROR_MSG_3));
                    errText.setVisibility(View.VISIBLE);
                    cancelProgress();
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent;
            switch (view.getId()) {
                case ID_LOGIN: //登入
                    // The button is turned off during validation and turned back on at the end of
                    // this case on every branch.
                    login.setEnabled(false);

                    String email = SogigoLoginActivity.this.email.getText().toString();
                    String password = SogigoLoginActivity.this.password.getText().toString();

                    // Checks run in order: both fields non-empty, then password length, then email
                    // format. Only the first check that fails is shown.
                    if (!email.isEmpty() && !password.isEmpty()) {
                        // Length bounds are inclusive. A 5-character password is rejected, while
                        // passwords of 6 or 20 characters pass.
                        if (password.length() < 6 || password.length() > 20) {
                            errText.setText(getString(R.string.LOCALIZE_INPUT_PASSWORD_ERROR));
                            errText.setVisibility(View.VISIBLE);
                        } else if (!email.toLowerCase().matches("\\A([\\w+\\-]\\.?)+@[a-z\\d\\-]+(\\.[a-z]+)*\\.[a-z]+\\z")) {
                            errText.setText(getString(R.string.LOCALIZE_INPUT_EMAIL_ERROR));
                            errText.setVisibility(View.VISIBLE);
                        } else {
                            errText.setVisibility(View.GONE);
                            progressDialog = ProgressDialog.show(SogigoLoginActivity.this, "",
                                    getString(R.string.LOCALIZE_PROGRESS_DIALOG_LOADING_MESSAGE), true, false);
                            new Thread(new LoginRunnable(email, SogigoLoginActivity.this.password.getText().toString())).start();
                        }
                    } else {
                        errText.setText(getString(R.string.LOCALIZE_SOGIGO_LOGIN_INFO_INCOMPLETE));
                        errText.setVisibility(View.VISIBLE);
                    }

                    login.setEnabled(true);
                    break;
                case ID_REGISTER: // 註冊
                    // Opens registration with startActivity and closes this screen.
                    intent = new Intent(SogigoLoginActivity.this, SogigoRegisterActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case ID_GOOGLE_LOGIN:
                    googleSignIn();
                    break;
                case ID_FORGOT_PW:
                    // Forgot-password opens on top, so this screen stays in the back stack.
                    intent = new Intent(SogigoLoginActivity.this, SogigoForgotPwActivity.class);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Performs the email and password login on a worker thread. It maps the server result code to
     * a UI outcome: 0 sends the token to loginHandler, -1 and -3 show inline errors, -2 opens a
     * dialog, and any other code sends MSG_LOGIN_FAILED.
     */
    class LoginRunnable implements Runnable {

        String email, password;

        public LoginRunnable(String email, String password) {
            this.email = email;
            this.password = password;
        }

        @Override
        public void run() {
            String response = restHelper.sogigoLogin(email, password);
            int code = jsonHelper.getResultCode(response);
            String token;
            switch (code) {
                // Code 0 is the only path that reaches MSG_LOGIN_SUCCESS. The token is read from
                // the "token" field of the same response.
                case 0:
                    token = jsonHelper.getField(response, "token");
                    Message msg = new Message();
                    msg.what = MSG_LOGIN_SUCCESS;
                    msg.obj = token;
                    loginHandler.sendMessage(msg);
                    break;
                // Codes -1 and -3 bypass loginHandler and update errText through runOnUiThread,
                // each with its own message. Each also closes the progress dialog.
                case -1:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errText.setText(getString(R.string.LOCALIZE_SOGIGO_LOGIN_ERROR_MSG_1));
                            errText.setVisibility(View.VISIBLE);
                            cancelProgress();
                        }
                    });
                    break;
                case -2:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog has only a positive button. Choosing it asks the server
                            // to resend the activation mail for the same email and shows a new
                            // progress dialog meanwhile.
                            AlertDialog.Builder builder = new AlertDialog.Builder(SogigoLoginActivity.this);
                            builder.setTitle(R.string.LOCALIZE_SOGIGO_LOGIN_LOGIN_ERROR_1_TITLE);
                            builder.setMessage(R.string.LOCALIZE_SOGIGO_LOGIN_LOGIN_ERROR_1_MSG);

                            builder.setPositiveButton(R.string.LOCALIZE_SOGIGO_LOGIN_GO_TO_VALIDATION, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    progressDialog = ProgressDialog.show(SogigoLoginActivity.this, "",
                                            getString(R.string.LOCALIZE_PROGRESS_DIALOG_LOADING_MESSAGE), true, false);
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            String response = restHelper.sogigoResendActivationMail(email);
                                            int code = jsonHelper.getResultCode(response);

                                            // When the resend returns code 0, the validation
                                            // screen opens with the address in the "EMAIL" extra
                                            // and this screen finishes. With any other code only
                                            // the progress dialog is closed and the user stays on
                                            // the login form.
                                            if(code == 0){
                                                cancelProgress();
                                                Intent intent = new Intent(SogigoLoginActivity.this, SogigoValidation.class);
                                                intent.putExtra("EMAIL", email);
                                                startActivity(intent);
                                                finish();
                                            }
                                            cancelProgress();
                                        }
                                    }).start();
                                }
                            });
                            AlertDialog alertDialog = builder.create();
                            alertDialog.show();
                        }
                    });
                    break;
                case -3:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            errText.setText(getString(R.string.LOCALIZE_SOGIGO_USER_ACTIVATE_ERROR_MSG_3));
                            errText.setVisibility(View.VISIBLE);
                            cancelProgress();
                        }
                    });
                    break;
                default:
                    loginHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
                    break;
            }
        }
    }

    /**
     * Sends the Google account details to the server as a "google" third-party login. A null photo
     * URL becomes "", so the request never carries a null for it.
     */
    class GoogleLoginRunnable implements Runnable {

        String email, displayName, accountId;
        String photoUrl = "";

        public GoogleLoginRunnable(String email, String displayName, String accountId, String imageUrl) {
            this.email = email;
            this.displayName = displayName;
            this.accountId = accountId;
            if(imageUrl != null){
                photoUrl = imageUrl;
            }
        }

        @Override
        public void run() {
            String response = restHelper.sogigoThirdLogin(email, displayName, "google", photoUrl, accountId);
            String token = "";
            int code = jsonHelper.getResultCode(response);
            // A token is read only when the result code is 0. With any other code the token stays
            // "" and the failure message is sent.
            switch (code) {
                case 0:
                    token = jsonHelper.getField(response, "token");
                    break;
            }
            // A code 0 whose response has no token, giving null or "", also counts as failure. The
            // email travels in the message data so the handler uses the Google address, not the
            // text field.
            if (token != null && !token.isEmpty()) {
                Message msg = new Message();
                msg.what = MSG_LOGIN_SUCCESS;
                msg.obj = token;
                msg.getData().putString("KEY_EMAIL", email);
                loginHandler.sendMessage(msg);
            } else {
                loginHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
            }
        }
    }

    /**
     * Same flow as the Google runnable, with "facebook" as the provider and the id used as both
     * account id and avatar key. Unlike the Google path, the success message carries no KEY_EMAIL,
     * so the handler falls back to the email field text.
     */
    class FbLoginRunnable implements Runnable {
        String facebookId, email, displayName;

        public FbLoginRunnable(String email, String displayName, String facebookId) {
            this.facebookId = facebookId;
            this.email = email;
            this.displayName = displayName;
        }

        @Override
        public void run() {

            String photoUrl = "http://graph.facebook.com/%1$s/picture?type=square";
            // Fills the account id into the %1$s slot of the picture URL template. For an id of 42
            // this gives .../42/picture?type=square.
            photoUrl = String.format(photoUrl, facebookId);
            Log.e("debug", photoUrl);
            String response = restHelper.sogigoThirdLogin(email, displayName, "facebook", photoUrl, facebookId);

            String token = "";
            int code = jsonHelper.getResultCode(response);
            switch (code) {
                case 0:
                    token = jsonHelper.getField(response, "token");
                    break;
            }

            // As in the Google path, an empty or null token, including every non-zero result code,
            // ends in MSG_LOGIN_FAILED.
            if (token != null && !token.isEmpty()) {
                Message msg = new Message();
                msg.what = MSG_LOGIN_SUCCESS;
                msg.obj = token;
                loginHandler.sendMessage(msg);
            } else {
                loginHandler.sendEmptyMessage(MSG_LOGIN_FAILED);
            }
        }
    }


}
