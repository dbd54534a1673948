/*
 * Shows a privacy consent dialog and sends the user on to LoadActivity once consent has been
 * stored. onCreate forwards at once when the preference already holds consent; otherwise the first
 * onStart builds the dialog with doLayout, using the display size. Ticking the checkbox toggles
 * isChecked and the agree button's enabled state. Agree writes the consent flag and forwards,
 * cancel finishes the activity, and the back key is ignored, so one of the two buttons has to be
 * pressed.
 */
package com.lanlera.PhoneDoctorPlus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.base.view.Layer;
import com.lanlera.PhoneDoctorPlus.util.Util;

public class AgreeActivity extends FragmentActivity {
    private Button agreeBtn,cancelBtn;
    private ImageView checkBoxTv;
    protected Layer backgroundLayer;
    protected final int MATCH_PARENT = LinearLayout.LayoutParams.MATCH_PARENT;
    protected final int WRAP_CONTENT = LinearLayout.LayoutParams.WRAP_CONTENT;
    protected int WIDTH_PIXELS, HEIGHT_PIXELS;
    private boolean isChecked=false;
    /**
     * Reads the consent flag from the default shared preferences; a missing key counts as not
     * agreed.
     */
    public boolean getIsAgreePrivacy(Context context){
        SharedPreferences detailsPreferences = PreferenceManager
                .getDefaultSharedPreferences(context.getApplicationContext());
        return detailsPreferences.getBoolean("KEY_IS_AGREE_PRIVACY", false);
    }
    /**
     * Only ever writes true, so consent cannot be withdrawn through this class; apply() writes in
     * the background without blocking the click handler.
     */
    public void saveIsAgree(Context context){
        SharedPreferences detailsPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        detailsPreferences.edit().putBoolean("KEY_IS_AGREE_PRIVACY", true).apply();
    }
    /**
     * Starts LoadActivity with no transition animation and finishes this activity so it does not
     * stay underneath it in the back stack.
     */
    private void intentLoad(){
        Intent intent=new Intent(this,LoadActivity.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getIsAgreePrivacy(this)){
            intentLoad();
        }
        // Requesting to turn the title OFF
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Setting our main view from the XML
        setContentView(R.layout.activity_base);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Back is swallowed, so the dialog can only be left through the agree or cancel button.
     */
    @Override
    public void onBackPressed() { // do nothing

    }

    @Override
    protected void onStart() {
        super.onStart();
        // backgroundLayer stays null until doLayout runs, so the dialog is built on the first
        // onStart only and is not rebuilt when the activity comes back to the foreground.
        if (backgroundLayer == null) {
            // This display size is passed to every Layer that doLayout creates.
            WIDTH_PIXELS = getResources().getDisplayMetrics().widthPixels;
            HEIGHT_PIXELS = getResources().getDisplayMetrics().heightPixels;
            doLayout();
        }
    }
    /**
     * The id is set only when positive, so 0 or a negative value keeps the view's default id.
     * setTransformationMethod(null) removes the text transformation Button applies by default, so
     * the label shows exactly as written.
     */
    protected Button customizeButton(int id, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        if (listener != null) {
            button.setOnClickListener(listener);
        }
        button.setBackgroundResource(R.drawable.button_agree);
        button.setPadding(0,0,0,0);
        button.setTextColor(0xFFFFFFFF);

        if (id > 0) {
            button.setId(id);
        }
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        button.setTransformationMethod(null);
        return button;

    }
    /**
     * The font size is in dip, so the same value gives the same physical size across screen
     * densities.
     */
    protected TextView customizeTextView(String text, float fontSize, int bgColor, int gravity, int textColor) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize);
        textView.setBackgroundColor(bgColor);
        textView.setGravity(gravity);
        textView.setTextColor(textColor);
        return textView;
    }
    /**
     * Builds a full-screen backgroundLayer inside activity_main and places each child through
     * addLayer. The children are added in on-screen order: title, scrolling text, policy link,
     * checkbox row, agree button and cancel button, with the second addLayer value rising from 200
     * to 1550.
     */
    protected void doLayout() {
        backgroundLayer = new Layer(this, WIDTH_PIXELS, HEIGHT_PIXELS);
        backgroundLayer.setBackgroundColor(Color.parseColor("#88888888"));
        RelativeLayout.LayoutParams params = backgroundLayer.generateNewLayout(0, 0,
                MATCH_PARENT, MATCH_PARENT, false);
        ( (RelativeLayout) findViewById(R.id.activity_main) ).addView(backgroundLayer, params);
        {
            Layer layer = new Layer(this, WIDTH_PIXELS, HEIGHT_PIXELS);
            layer.setBackgroundResource(R.drawable.privacy_bg);
            backgroundLayer.addLayer(layer, 100, 150, 880, 1600);
            TextView textView = customizeTextView(getString(R.string.LOCALIZE_PRIVACY_TITLE),
                    18, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
            textView.setTypeface(null, Typeface.BOLD);
            backgroundLayer.addLayer(textView, 200, 200, 680, WRAP_CONTENT);
            ScrollView scrollView = new ScrollView(this);
            backgroundLayer.addLayer(scrollView, 200, 350, 680, 700);
            FrameLayout.LayoutParams scrollLayoutParams=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            String privacyPolicy = getString(R.string.LOCALIZE_PRIVACY_CONTENT_PRIVACY);

            scrollView.addView(customizeTextView(getString(R.string.LOCALIZE_PRIVACY_CONTENT),
                    16, Color.TRANSPARENT, Gravity.LEFT, Color.BLACK),scrollLayoutParams);
            TextView privacyTextView;
            privacyTextView = customizeTextView(privacyPolicy,
                    16, Color.TRANSPARENT, Gravity.LEFT, Color.BLACK);
            // The span runs from 0 to the string's length, so a tap anywhere on the policy text
            // opens the page.
            Spannable spans = new SpannableStringBuilder(privacyPolicy);
            spans.setSpan(
                    new ClickableSpan() {
                        @Override
                        public void onClick(View view) {
                            Intent browserIntent =
                                    new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(
                                                    "https://policy.example/10"));
                            // NEW_TASK starts the browser in its own task. resolveActivity returns
                            // null when no app can handle the link, and the tap is then ignored
                            // instead of throwing.
                            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (browserIntent.resolveActivity(getPackageManager()) != null) {
                                startActivity(browserIntent);
                            }
                        }
                    },
                    0,
                    privacyPolicy.length(),
                    0);
            backgroundLayer.addLayer(privacyTextView, 200, 1100, 680, WRAP_CONTENT);
            // LinkMovementMethod is what delivers taps to the ClickableSpan. The spannable text
            // then replaces the plain text set by customizeTextView, and the transparent highlight
            // hides the colour a tap would otherwise show.
            privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
            privacyTextView.setText(spans, TextView.BufferType.SPANNABLE);
            privacyTextView.setHighlightColor(Color.TRANSPARENT);
            checkBoxTv=new ImageView(this);
            backgroundLayer.addLayer(checkBoxTv, 200, 1220, 60, 60);
            checkBoxTv.setImageBitmap(Util.readBitMap(this,R.drawable.check_unchecked));
            // The box image and the caption beside it share checkBoxListener, so tapping either
            // one toggles consent.
            checkBoxTv.setOnClickListener(checkBoxListener);
            textView = customizeTextView(getString(R.string.LOCALIZE_PRIVACY_CHECK_BOX),
                    16, Color.TRANSPARENT, Gravity.LEFT, Color.BLACK);
            textView.setOnClickListener(checkBoxListener);
            backgroundLayer.addLayer(textView, 270, 1220, 680, WRAP_CONTENT);
            agreeBtn = customizeButton(1,getString(R.string.LOCALIZE_PRIVACY_AGREE),new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveIsAgree(AgreeActivity.this);
                    intentLoad();
                }
            });
            // Starts disabled to match isChecked being false; only checkBoxListener enables it.
            agreeBtn.setEnabled(false);
            backgroundLayer.addLayer(agreeBtn, 200, 1350, 680, 120);
            cancelBtn = customizeButton(2,getString(android.R.string.cancel),new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            // Replaces the agree background that customizeButton set.
            cancelBtn.setBackgroundResource(R.drawable.button_cancel);
            backgroundLayer.addLayer(cancelBtn, 200, 1550, 680, WRAP_CONTENT);

        }
    }
    /**
     * Created with the activity, before doLayout runs, but it is only attached to views that
     * doLayout creates, so checkBoxTv and agreeBtn are set by the time it runs. Each tap flips
     * isChecked and keeps the box image and the agree button's enabled state in step with it.
     */
    View.OnClickListener checkBoxListener =new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(isChecked){
                checkBoxTv.setImageBitmap(Util.readBitMap(AgreeActivity.this,R.drawable.check_unchecked));
                agreeBtn.setEnabled(false);
                isChecked=false;
            }else{
                checkBoxTv.setImageBitmap(Util.readBitMap(AgreeActivity.this,R.drawable.check_checked));
                agreeBtn.setEnabled(true);
                isChecked=true;
            }
        }
    };
}
