/*
 * Abstract base for full-screen activities that build their UI in code. onCreate sets a
 * full-screen window without a title that keeps the screen on, loads activity_base, and creates
 * REST and JSON helpers and a Google sign-in client that asks for email and profile. On the first
 * onStart the display is measured and doLayout puts a background Layer into activity_main with a
 * title-bar Layer at its top; setTitle writes into that title layer, so it needs onStart to have
 * run. The other methods build buttons, text views and edit texts with shared styling, and help
 * with progress dialogs, the keyboard, toasts and rounded bitmaps.
 */
package com.lanlera.PhoneDoctorPlus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.base.view.AutoResizeTextView;
import com.base.view.CustomToast;
import com.base.view.Layer;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;

public abstract class BaseActivity extends Activity {
    /**
     * Display size in pixels, set in onStart just before the first doLayout; zero before that.
     */
    protected int WIDTH_PIXELS;
    protected int HEIGHT_PIXELS;
    protected Layer backgroundLayer;
    protected Layer titleLayer;

    protected float TEXT_SIZE=16f;

    protected float EDITTEXT_TEXT_SIZE=16f;
    protected float BUTTON_TEXT_SIZE=16f;
    /**
     * Raw pixels, not dp.
     */
    protected final int TITLE_BAR_HEIGHT = 130;
    private TextView titleTv;
    protected final int MATCH_PARENT = RelativeLayout.LayoutParams.MATCH_PARENT;
    protected final int WRAP_CONTENT = RelativeLayout.LayoutParams.WRAP_CONTENT;

    protected JsonHelper jsonHelper;
    protected ProgressDialog progressDialog;


    /**
     * Cancels only a dialog that is showing, and from API 17 only when the activity behind the
     * dialog is neither finishing nor destroyed; isDestroyed exists only from API 17, so older
     * versions always cancel.
     */
    protected void cancelProgress(){
        if(progressDialog!=null && progressDialog.isShowing()){
            boolean canCancel = true;
            // Unwraps one ContextWrapper level to reach the activity the dialog was built with;
            // the cast assumes the dialog's context is such a wrapper.
            Context context = ((ContextWrapper) progressDialog.getContext()).getBaseContext();
            if(context instanceof Activity){
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                        canCancel = false;
                    }
                }
            }
            if(canCancel || Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR1) {
                progressDialog.cancel();
            }
        }
    }
    protected RESTHelper restHelper;

    /**
     * Request code that marks the result of googleSignIn when it comes back to onActivityResult.
     */
    protected static final int RC_SIGN_IN = 35;
    protected GoogleSignInClient googleSignInClient;
    /**
     * getCurrentFocus returns null when no view has focus; the resulting NullPointerException is
     * caught and the keyboard is left as it is.
     */
    protected void closeKeyboard(){
        try {
            ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
    protected TextView customizeAutoResizeTextView(String value, float textSize, int backGroundColor, int gravity, int textColor){
        AutoResizeTextView tv = new AutoResizeTextView(this);
        tv.setText(value);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        tv.setBackgroundColor(backGroundColor);
        tv.setGravity(gravity);
        tv.setTextColor(textColor);
        // One line only, so long values must fit by resizing rather than wrapping.
        tv.setMaxLines(1);

        return tv;
    }
    /**
     * Text size is in dp and the id is applied only when positive.
     */
    protected Button customizeButton(int id, String text, int backgroundResource, View.OnClickListener listener, int textColor, int textSize) {
        Button button = new Button(this);
        if (listener != null) button.setOnClickListener(listener);

        button.setBackgroundResource(backgroundResource);
        button.setPadding(0,0,0,0);
        button.setTextColor(textColor);
        if (id > 0) button.setId(id);

        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        button.setTransformationMethod(null);

        return button;
    }
    protected EditText customizeEditText(){
        // An empty hint.
        return this.customizeEditText("");
    }
    protected TextView customizeTextView(String value, float textSize, int backGroundColor, int gravity, int color){
        TextView tv = new TextView(this);
        tv.setText(value);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        tv.setBackgroundColor(backGroundColor);
        tv.setGravity(gravity);
        tv.setTextColor(color);

        return tv;
    }

    /**
     * Needs setContentView to have run, since it looks up activity_main; onStart calls it once,
     * after WIDTH_PIXELS and HEIGHT_PIXELS are set.
     */
    protected void doLayout() {
        backgroundLayer = new Layer(this, WIDTH_PIXELS, HEIGHT_PIXELS);
        RelativeLayout.LayoutParams param0 = backgroundLayer.generateNewLayout(0, 0, -1, -1, false);
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.activity_main);
        rl.addView(backgroundLayer, param0);
        titleLayer = new Layer(this, WIDTH_PIXELS, HEIGHT_PIXELS);
        titleLayer.setBackgroundResource(R.drawable.title_bar);
        backgroundLayer.addLayer(titleLayer, 0, 0, -1, TITLE_BAR_HEIGHT);
    }

    /**
     * Draws an opaque rounded rectangle as a mask, then draws the source with SRC_IN so only
     * pixels inside the mask remain; pixels is the corner radius, e.g. 100×100 with 10 gives
     * corners of 10 px radius.
     */
    protected Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the full alpha of this colour matters, since SRC_IN keeps the source's own colours.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rect_F = new RectF(rect);
        final float roundPx = pixels;

        paint.setAntiAlias(true);
        // Clears to fully transparent so everything outside the rounded rectangle stays
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rect_F, roundPx, roundPx, paint);

        // SRC_IN keeps a source pixel only where the mask already drawn is not transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    protected void googleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // The result returns to onActivityResult with RC_SIGN_IN.
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_base);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        restHelper = new RESTHelper(BaseActivity.this);
        jsonHelper = new JsonHelper();
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestProfile()
                .build();

        // Used by googleSignIn to build the sign-in intent.
        googleSignInClient= GoogleSignIn.getClient(this, gso);
    }

    @Override protected void onStart() {
        super.onStart();
        // The null check builds the layout only on the first onStart; later restarts keep the same
        // layers and the first measured size.
        if (backgroundLayer == null) {
            WIDTH_PIXELS = this.getResources().getDisplayMetrics().widthPixels;
            HEIGHT_PIXELS = this.getResources().getDisplayMetrics().heightPixels;
            this.doLayout();
        }
    }

    /**
     * The first call adds a centred black TextView filling the title layer; later calls only
     * change its text.
     */
    protected void setTitle(String title) {
         if (titleTv == null) {
             titleTv = customizeTextView(title, TEXT_SIZE, 0, Gravity.CENTER, Color.BLACK);
             titleLayer.addLayer(this.titleTv, 0, 0, -1, -1);
         } else {
             titleTv.setText(title);
         }
    }


    protected void toastAString(final String message) {
        // Posting to the UI thread lets this be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CustomToast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The value is shown as a hint, not as text.
     */
    protected EditText customizeEditText(String defaultValue){
        EditText editText = new EditText(this);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, EDITTEXT_TEXT_SIZE);
        editText.setHint(defaultValue);
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Pan mode moves the window so the touched field stays above the keyboard.
                BaseActivity.this.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                v.performClick();
                // Returning false lets the EditText still handle the touch for focus and cursor
                // placement.
                return false;
            }
        });

        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts to key-down only, so one Enter press closes the keyboard once.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    closeKeyboard();
                    // Consuming Enter keeps it from being typed into the field.
                    return true;
                }
                return false;
            }
        });


        return editText;
    }

    protected EditText customizeEditText(String defaultValue, int icon, float iconTextSize){
        EditText editText = customizeEditText(defaultValue);
        editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, iconTextSize);
        Drawable drawable= getResources().getDrawable(icon);
        // Bounds come from the icon's intrinsic size: a 64×64 icon gives (-4, -4, 32, 32), a 36 px
        // square moved 4 px up and left.
        drawable.setBounds(-(drawable.getIntrinsicHeight()>>4), -(drawable.getIntrinsicWidth()>>4),
                drawable.getIntrinsicHeight()>>1, drawable.getIntrinsicWidth()>>1);
        editText.setCompoundDrawables(drawable,null,null,null);

        return editText;
    }

    protected TextView customizeTextView(int resId, float textSize, int backGroundColor, int gravity, int color){
        TextView tv = new TextView(this);
        tv.setText(resId);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        tv.setBackgroundColor(backGroundColor);
        tv.setGravity(gravity);
        tv.setTextColor(color);

        return tv;
    }

    /**
     * Uses BUTTON_TEXT_SIZE and the shared button background and text colour.
     */
    protected Button customizeButton(int id, String text, View.OnClickListener listener) {

        Button button = new Button(this);
        if (listener != null) button.setOnClickListener(listener);

        button.setBackgroundResource(R.drawable.button);
        button.setPadding(0,0,0,0);
        button.setTextColor(getResources().getColorStateList(R.color.button_text_color));
        if (id > 0) button.setId(id);

        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE);
        button.setTransformationMethod(null);

        return button;
    }

    /**
     * No id is set here; gravity places the text inside the button.
     */
    protected Button customizeButton(String text, float fontSize, int gravity, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(getResources().getColorStateList(R.color.button_text_color));
        button.setBackgroundResource(R.drawable.button);
        button.setPadding(0, 0, 0, 0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        button.setGravity(gravity);
        button.setTransformationMethod(null);

        if(listener!=null)
            button.setOnClickListener(listener);
        return button;
    }

    /**
     * Like the three-argument form, but with the background passed in.
     */
    protected Button customizeButton(int id, String text, int backgroundResource, View.OnClickListener listener) {
        Button button = new Button(this);
        if (listener != null) button.setOnClickListener(listener);

        button.setBackgroundResource(backgroundResource);
        button.setPadding(0,0,0,0);
        button.setTextColor(getResources().getColorStateList(R.color.button_text_color));
        if (id > 0) button.setId(id);

        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE);
        button.setTransformationMethod(null);

        return button;
    }

}
