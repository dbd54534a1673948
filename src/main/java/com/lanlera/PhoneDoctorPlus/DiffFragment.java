/*
 * Runs a device check against a remote service and shows the result in a layered screen. The
 * screens are a license panel, loading, error, result, and a report overlay, all stacked in
 * backgroundLayer and switched only by visibility. backgroundLayer is built in a global-layout
 * callback once the root view has a measured size. Pressing start runs DiffRunnable on a new
 * thread: it collects device info, posts it with RESTHelper, parses the JSON reply into a DiffItem
 * with Gson, and sends a message to handler. handler then fills the DiffAdapter list or shows the
 * error panel. Report options run ReportRunnable the same way and end in a done dialog. For zh-TW
 * locales, banner images from Constants.validationConfig are downloaded to the cache and rotated
 * in bannerIv, and taps go to handleAction.
 */
package com.lanlera.PhoneDoctorPlus;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.base.view.AutoResizeTextView;
import com.base.view.Layer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanlera.PhoneDoctorPlus.entity.BannerItem;
import com.lanlera.PhoneDoctorPlus.entity.DiffDetail;
import com.lanlera.PhoneDoctorPlus.entity.DiffItem;
import com.lanlera.PhoneDoctorPlus.entity.ValidationConfig;
import com.lanlera.PhoneDoctorPlus.util.Constants;
import com.lanlera.PhoneDoctorPlus.util.DeviceInfoUtil;
import com.lanlera.PhoneDoctorPlus.util.FileDownloader;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class DiffFragment extends Fragment {
    /**
     * Shorthands for the RelativeLayout size constants, passed as width or height to the Layer
     * layout calls below.
     */
    protected final int MATCH_PARENT = RelativeLayout.LayoutParams.MATCH_PARENT;
    protected final int WRAP_CONTENT = RelativeLayout.LayoutParams.WRAP_CONTENT;
    /**
     * View ids of the generated buttons; listener switches on them. BTN_ID_START is shared by the
     * license start button, the error retry button and the result inspect-again button, so all
     * three run the same case. The ABOVE rules also anchor views to it.
     */
    private final int BTN_ID_CONFIRM=1;
    private final int BTN_ID_REPORT=2;
    private final int BTN_ID_START=3;
    /**
     * Ids of the four report options and the cancel button on the report overlay; the click cases
     * send options 1 to 3 to the server and open mail for option 4.
     */
    private final int BTN_ID_OPTION_1=16;
    private final int BTN_ID_OPTION_2=17;
    private final int BTN_ID_OPTION_3=18;
    private final int BTN_ID_OPTION_4=19;
    private final int BTN_ID_CANCEL=20;
    /**
     * Message codes handled by handler; the worker threads and addDone send them from outside the
     * main view code.
     */
    private final int MSG_SUCCESS=1;
    private final int MSG_NO_NETWORK=3;
    private final int MSG_REPORT_DONE=4;
    private final int MSG_SHOW_IMAGE = 5;
    private RelativeLayout totalLayout;
    private Layer backgroundLayer;
    private View view;
    /**
     * Last measured root view size; the global-layout callback compares the current size against
     * these to decide whether to build the panels.
     */
    private int Width;
    private int Height;
    private Layer loadingLayer;
    private Layer errorLayer;
    private Layer licenseLayer;
    private Layer diffLayer;
    private Layer reportLayer;
    private TextView diffPercentage;
    private TextView diffRank;
    private ProgressBar diffProgressBar;
    /**
     * Set after the first download attempt so onCreateView does not start another download for the
     * same fragment instance.
     */
    private boolean isTryDownloaded = false;
    /**
     * Subfolder of the app cache directory where banner files are downloaded, purged and read
     * back.
     */
    private final String bannerPath = "banner";
    private ListView listView;
    private int mainColor;
    private ImageView bannerIv;
    /**
     * Counts finished banner downloads, failed or successful, so the show step runs once every
     * attempt has reported.
     */
    private int doneCount = 0;
    /**
     * Rotation task for the banner; it re-posts itself on bannerIv, so it keeps running as long as
     * the view's message queue runs it.
     */
    private Runnable runnable;
    /**
     * Delay in milliseconds between banner switches, and also before the first banner appears.
     */
    private final long interval = 5000;
    /**
     * Index of the next banner to show. It survives between rotations and wraps to 0 after the
     * last banner.
     */
    private int i = 0;
    /**
     * True only when the language is zh and the country is TW; banners are downloaded only then.
     */
    private boolean isChinese = false;
    /**
     * Height passed for the bottom buttons and the report option buttons. It is also the step,
     * plus 50, between option rows.
     */
    private int bottomBtnHeight = 200;
    /**
     * Kept so onStart can unregister the previous listener before adding a new one, preventing
     * stacked callbacks after repeated starts.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Called from each download callback. Because success and failure both count, the show message
     * is sent exactly once, when the count equals the number of banner items. For example, with 3
     * items where 2 succeed and 1 fails, the third callback brings doneCount to 3 and sends
     * MSG_SHOW_IMAGE. Routing through handler runs showImage on the handler's thread, not the
     * download callback's.
     */
    private void addDone(){
        doneCount++;
        if(doneCount== Constants.validationConfig.getBannerItems().size())
            handler.sendEmptyMessage(MSG_SHOW_IMAGE);
    }


    /**
     * Removes the regular files (not subfolders) in the banner cache folder so showImage only sees
     * files written later. listFiles is null when the path is unreadable, and then nothing is
     * deleted.
     */
    private void deleteOldBannerFiles(){
        File dir = new File(getActivity().getCacheDir(), bannerPath);
        if(dir.exists() && dir.listFiles() != null) {
            for (File f : dir.listFiles()) {
                if (!f.isDirectory()) {
                    Log.e("debug", f.getAbsolutePath());
                    f.delete();
                }
            }
        }

    }
    /**
     * Starts one download per configured banner item, but only when the config exists, is enabled
     * and has items. Each file goes into the cache banner folder, and the current language code is
     * passed as the last argument. Completion is reported only through addDone.
     */
    private void tryDownloadImage(){
        if(Constants.validationConfig != null && Constants.validationConfig.isEnabled() && Constants.validationConfig.getBannerItems() != null && Constants.validationConfig.getBannerItems().size()>0){
            FileDownloader fileDownloader = new FileDownloader();
            Locale locale = Util.getCurrentLocale(getActivity());
            for(BannerItem bi : Constants.validationConfig.getBannerItems()) {
                fileDownloader.download(bi.getImageUrl(), new File(getActivity().getCacheDir(), bannerPath).toString(), new FileDownloader.OnDownloadListener() {
                    @Override
                    public void onProgress(int i, int i1, String s) {

                    }

                    @Override
                    public void onFailed() {
                        Log.e("debug", "onDownloadFailed");
                        addDone();
                    }

                    @Override
                    public void onSuccess() {
                        Log.e("debug", "onDownloadSuccess");
                        addDone();
                    }
                }, locale.getLanguage());
            }
        }
        // Set even when the config check fails, so a missing config at first view creation is not
        // retried by this fragment instance.
        isTryDownloaded = true;
    }

    /**
     * Resolves the locale flag and the theme colour once, before any view is built, because the
     * layout code reads both.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Locale locale = Util.getCurrentLocale(getActivity());
        // Both country and language are compared case-insensitively, and a null locale leaves
        // isChinese false.
        if(locale!=null && locale.getCountry().equalsIgnoreCase("tw") && locale.getLanguage().equalsIgnoreCase("zh")){
            isChinese = true;
        }
        mainColor = ContextCompat.getColor(requireContext(), R.color.colorMain);
    }

    /**
     * Builds the fragment's root view. The panels are built later, because their sizes come from
     * the first global layout after onStart.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // the pager re-attaches this page: the view built for it (layers, result, banner) is shown again as it was
        if (view != null && view.getParent() == null) return view;
        // Old banner files are deleted each time a new view is built; the download below starts
        // only on the first creation and only for zh-TW.
        deleteOldBannerFiles();
        if(!isTryDownloaded && isChinese){
            tryDownloadImage();
        }
        // The "main" layout found next is the container that onStart's layout callback adds
        // backgroundLayer into.
        view = inflater.inflate(R.layout.diff_parent, container, false);
        totalLayout = view.findViewById(R.id.main);
        bannerIv = view.findViewById(R.id.diff_banner);
        // The tag holds the action URL of the banner currently shown, set by the rotation
        // runnable. Before the first rotation the tag is null and taps are ignored.
        bannerIv.setOnClickListener(v -> { if (v.getTag() != null) handleAction((String) v.getTag()); });
        // Inflate the layout for this fragment
        return view;
    }


    /**
     * Registers the layout callback that builds the panels once the root view knows its size. It
     * runs on every start, so the old listener is removed first.
     */
    @Override
    public void onStart(){
        super.onStart();
        if(layoutListener != null)
            totalLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener(){
            @Override
            public void onGlobalLayout() {
                // The panels are rebuilt only when both the width and the height differ from the
                // stored values. On the first pass both stored values are 0, so any non-zero
                // measured size builds them.
                if(Width!=view.getWidth() && Height != view.getHeight()){
                    Width = view.getWidth();
                    Height = view.getHeight();
                    // A fresh background layer is created at the measured size and added to
                    // totalLayout before doLayout, because doLayout adds every panel into
                    // backgroundLayer.
                    backgroundLayer = new Layer(getActivity(), Width, Height);
                    RelativeLayout.LayoutParams rp_bl = backgroundLayer.generateNewLayout(0, 0, MATCH_PARENT, MATCH_PARENT, false);
                    totalLayout.addView(backgroundLayer, rp_bl);
                    doLayout();
                }
            }
        };
        totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Pairs a decoded banner bitmap with its config item, so each rotation step can set the image
     * and its tap action together.
     */
    class Banner{
        private BannerItem bannerItem;
        private Bitmap bitmap;
        public Banner(Bitmap bitmap, BannerItem bannerItem){
            this.bitmap = bitmap;
            this.bannerItem = bannerItem;
        }

        public BannerItem getBannerItem() {
            return bannerItem;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    /**
     * Decodes every file in the banner cache folder and pairs it with each config item whose image
     * URL ends with that file name. A file matching two items is added twice, and a file that
     * fails to decode is skipped. If at least one banner results, bannerIv is shown and a
     * self-re-posting runnable cycles through them. With 2 banners, the first run shows index 0
     * and sets i to 1; the next shows 1 and wraps i to 0.
     */
    private void showImage(){

        try {
            File dir = new File(getActivity().getCacheDir().toString(), bannerPath);
            File[] listDirectory = dir.listFiles();
            final List<Banner> banners = new ArrayList<>();
            if (dir.exists() && listDirectory != null) {
                for (File f : listDirectory) {
                    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
                    // decodeFile returns null for a non-image or partial file, and such files
                    // never reach the banner list.
                    if (bitmap != null) {
                        for (BannerItem bi : Constants.validationConfig.getBannerItems()) {
                            if (bi.getImageUrl().endsWith(f.getName())) {
                                banners.add(new Banner(bitmap, bi));
                            }
                        }
                    }
                }
                if(banners.size()>0){
                    bannerIv.setVisibility(View.VISIBLE);
                    runnable = new Runnable(){
                        public void run(){
                            bannerIv.setImageBitmap(banners.get(i).getBitmap());
                            bannerIv.setTag(banners.get(i).getBannerItem().getAction());
                            i++;
                            if(i>=banners.size())
                                i=0;
                            bannerIv.postDelayed(runnable, interval);
                        }
                    };
                    // The first banner appears only after one full interval, because the runnable
                    // is posted with a delay rather than run immediately.
                    bannerIv.postDelayed(runnable, interval);
                }
            }
        }catch (Exception e){
            // Any failure, such as a missing config, is only printed, and the banner view is left
            // as it was.
            e.printStackTrace();
        }
    }
    /**
     * Maps a rank letter to its localized text, ignoring case; "b" gives the B string. A null
     * value or any letter outside A to E gives the unknown-rank string.
     */
    private String getRank(String r){
        if(r!=null) {
            switch (r.toUpperCase()) {
                case "A":
                    return getString(R.string.LOCALIZE_DIFF_RANK_A);
                case "B":
                    return getString(R.string.LOCALIZE_DIFF_RANK_B);
                case "C":
                    return getString(R.string.LOCALIZE_DIFF_RANK_C);
                case "D":
                    return getString(R.string.LOCALIZE_DIFF_RANK_D);
                case "E":
                    return getString(R.string.LOCALIZE_DIFF_RANK_E);
            }
        }
        return getString(R.string.LOCALIZE_DIFF_RANK_UNKNOWN);
    }
    /**
     * Creates a button with the given background and text colour. The listener and id are applied
     * only when given (non-null, and an id above 0). Padding is zeroed so the label is centred
     * within the background, and text size is in dip.
     */
    protected Button customizeButton(int id, String text, int bgId, View.OnClickListener listener, int color, int size){
        Button button = new Button(getActivity());
        if(listener!=null)
            button.setOnClickListener(listener);
        button.setBackgroundResource(bgId);
        button.setPadding(0, 0, 0, 0);
        button.setTextColor(color);
        if(id>0)
            button.setId(id);
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        //关闭小写转大写
        button.setTransformationMethod(null);
        return button;
    }

    /**
     * Like customizeTextView, but builds an AutoResizeTextView limited to one line.
     */
    protected TextView customizeAutoResizeTextView(String text, float size, int bgColor, int gravity, int color){
        AutoResizeTextView textView = new AutoResizeTextView(getActivity());
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        textView.setBackgroundColor(bgColor);
        textView.setGravity(gravity);
        textView.setTextColor(color);
        textView.setMaxLines(1);
        return textView;
    }
    /**
     * Builds a plain label. A bgColor of 0 is fully transparent ARGB, which is what most callers
     * pass; size is in dip.
     */
    protected TextView customizeTextView(String text, float size, int bgColor, int gravity, int color){
        TextView textView = new TextView(getActivity());
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        textView.setBackgroundColor(bgColor);
        textView.setGravity(gravity);
        textView.setTextColor(color);
        return textView;
    }
    /**
     * Maps three known item names to localized titles. Any other name, or null, is returned
     * unchanged.
     */
    private String getTitleName(String name){
        if(name!=null){
            switch(name){
                case "RefreshRate":
                    return getString(R.string.LOCALIZE_DIFF_DISPLAY_REFRESH_RATE);
                case "HARDWARE":
                    return getString(R.string.LOCALIZE_DIFF_SYSTEM_HARDWARE);
                case "Mode":
                    return getString(R.string.LOCALIZE_DIFF_DISPLAY_MODE);
            }
        }
        return name;
    }
    /**
     * Builds the license, loading and error panels and adds them to backgroundLayer in that order,
     * so later ones draw on top. Only the license panel stays visible; the result and report
     * panels are built later on the first start press. Every Layer here is created with
     * MainActivity's screen pixel size.
     */
    protected void doLayout(){
        //layout背景
        licenseLayer = new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS);

        //title
        TextView titleTextView = customizeTextView(getString(R.string.LOCALIZE_DIFF_LICENSE_TITLE), 40, 0, Gravity.CENTER, Color.BLACK);
        titleTextView.setTextColor(mainColor);
        titleTextView.setTypeface(titleTextView.getTypeface(), Typeface.BOLD);
        licenseLayer.addLayer(titleTextView, 0, 400, MATCH_PARENT, WRAP_CONTENT);

        //content
        TextView contentTextView = customizeTextView(getString(R.string.LOCALIZE_DIFF_LICENSE_CONTENT), 18, 0, Gravity.CENTER, Color.BLACK);
        // Id 65 lets the reminder text below be anchored BELOW this content box.
        contentTextView.setId(65);
        contentTextView.setPadding(48, 48, 48, 48);
        contentTextView.setLineSpacing(10.0f, 1f);
        contentTextView.setBackgroundColor(Color.parseColor("#F0F0F0"));
        RelativeLayout.LayoutParams rp_tv = licenseLayer.generateNewLayout(0, 600, MATCH_PARENT, WRAP_CONTENT, true);
        rp_tv.addRule(RelativeLayout.CENTER_HORIZONTAL);
        licenseLayer.addView(contentTextView, rp_tv);

        //button
        Button startButton = customizeButton(BTN_ID_START, getString(R.string.LOCALIZE_DIFF_START), R.drawable.button_202505, listener, mainColor, 18);
        startButton.setTextColor(mainColor);
        // The start button spans the full width and sits at the bottom. The reminder is then
        // fitted between the content box and this button through the ABOVE and BELOW rules.
        RelativeLayout.LayoutParams rp_btn = licenseLayer.generateNewLayout(0, 0, MATCH_PARENT, bottomBtnHeight, true);
        rp_btn.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rp_btn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        licenseLayer.addView(startButton, rp_btn);


        //reminder
        TextView licenseInfo = customizeTextView(getString(R.string.LOCALIZE_DIFF_LICENSE_REMINDER), 18, 0, Gravity.CENTER, Color.BLACK);
        licenseInfo.setLineSpacing(10.0f, 1f);
        licenseInfo.setPadding(0,0,0,16);

        licenseInfo.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL);

        // Lets the reminder shrink uniformly from 18sp down to 1sp, in 1sp steps, so its text fits
        // the space left between the content box and the button.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                licenseInfo, 1, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        RelativeLayout.LayoutParams rp_resultTitle = licenseLayer.generateNewLayout(0, 0, 980, WRAP_CONTENT, true);
        rp_resultTitle.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rp_resultTitle.addRule(RelativeLayout.ABOVE, BTN_ID_START);
        rp_resultTitle.addRule(RelativeLayout.BELOW, 65);


        licenseLayer.addView(licenseInfo, rp_resultTitle);

        // One full-size params object is reused for the license, loading and error panels, so all
        // three cover backgroundLayer.
        RelativeLayout.LayoutParams rp_l6 = licenseLayer.generateNewLayout(0, 0, MATCH_PARENT, MATCH_PARENT, false);

        backgroundLayer.addView(licenseLayer, rp_l6);

        //loadingLayer
        loadingLayer = new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS-50);
        ProgressBar processImage =new ProgressBar(getActivity());
        RelativeLayout.LayoutParams rp_vi = loadingLayer.generateNewSquareLayout(0, 400, 300, true);

        rp_vi.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);
        loadingLayer.addView(processImage, rp_vi);
        rp_vi.addRule(RelativeLayout.CENTER_HORIZONTAL, -1);

        TextView inspect = customizeTextView(getString(R.string.LOCALIZE_DIFF_INSPECTING), 18, 0, Gravity.CENTER, Color.BLACK);

        loadingLayer.addLayer(inspect, 0, 800, MATCH_PARENT, WRAP_CONTENT);
        loadingLayer.setVisibility(View.GONE);
        backgroundLayer.addView(loadingLayer, rp_l6);

        //errorLayer
        errorLayer = new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS-50);
        // Error panel: an error image, a message and a retry button. It is shown only when handler
        // gets MSG_NO_NETWORK.
        ImageView errorImage =new ImageView(getActivity());
        RelativeLayout.LayoutParams rp_ei = errorLayer.generateNewSquareLayout(0, 400, 300, true);
        errorLayer.addView(errorImage, rp_ei);
        Bitmap bitmap = Util.readBitMap(getActivity(), R.drawable.overview_network_error);
        errorImage.setImageBitmap(bitmap);

        TextView error_text = customizeTextView(getString(R.string.LOCALIZE_DIFF_NETWORK_ERROR), 18, 0, Gravity.CENTER, Color.BLACK);
        errorLayer.addLayer(error_text, 0, 800, MATCH_PARENT, WRAP_CONTENT);
        errorLayer.setVisibility(View.GONE);

        int btn_width_spacing = 125;
        int btn_height = 140;

        // The retry button reuses BTN_ID_START, so it runs the same start flow as the license
        // button.
        Button err_button = customizeButton(BTN_ID_START, getString(R.string.LOCALIZE_DIFF_INSPECT_AGAIN), R.drawable.button, listener, Color.DKGRAY, 18);
        errorLayer.addLayer(err_button, btn_width_spacing, 1600, 830, btn_height);

        backgroundLayer.addView(errorLayer, rp_l6);
    }
    /**
     * Builds the result panel on the first start press. It holds an inspect-again button, the
     * scrolling detail list, a note above the button, the overall percentage and progress bar, the
     * rank text and the report-error button over a grey strip. It stays hidden until handler
     * receives a result. The report overlay is built at the end if missing, so it is added after
     * this panel and draws above it.
     */
    private void buildDiffLayer(){
        diffLayer = new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS);
        RelativeLayout.LayoutParams rp_bl = null;

        // Also uses BTN_ID_START, so inspecting again hides this panel and refetches.
        Button button = customizeButton(BTN_ID_START, getString(R.string.LOCALIZE_DIFF_INSPECT_AGAIN), R.drawable.button_202505, listener, mainColor, 18);
        RelativeLayout.LayoutParams rp_rb = licenseLayer.generateNewLayout(0, 0, MATCH_PARENT, bottomBtnHeight, true);
        rp_rb.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rp_rb.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        diffLayer.addView(button, rp_rb);

        listView = new ListView(getActivity());
        listView.setDivider(null);
        // The default divider is removed and replaced by plain spacing between rows.
        listView.setDividerHeight(diffLayer.calH(30));
        Layer contentLayer = new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS);
        contentLayer.addLayer(listView, 0, 0, MATCH_PARENT, MATCH_PARENT);
        // The list sits in its own Layer placed at top offset 350 with height 1200, below the
        // percentage and rank area.
        diffLayer.addLayer(contentLayer, 0, 350, MATCH_PARENT, 1200);

        TextView fyi = customizeTextView(getString(R.string.LOCALIZE_DIFF_FYI), 18, 0, Gravity.CENTER, Color.BLACK);
        fyi.setPadding(0, 0, 0, 16);
        RelativeLayout.LayoutParams rp_fyi = licenseLayer.generateNewLayout(0, 0, 980, WRAP_CONTENT, true);
        rp_fyi.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rp_fyi.addRule(RelativeLayout.ABOVE, BTN_ID_START);
        diffLayer.addView(fyi, rp_fyi);

        // The "50%" text is only a placeholder; MSG_SUCCESS replaces it with the fetched value.
        diffPercentage = customizeTextView("50%", 40, 0, Gravity.CENTER, 0xff446d8c);
        diffPercentage.setTextColor(mainColor);
        diffLayer.addLayer(diffPercentage, 0, 400, MATCH_PARENT, WRAP_CONTENT);

        diffProgressBar =new ProgressBar(getActivity(), null,android.R.attr.progressBarStyleHorizontal);
        Drawable drawable = getResources().getDrawable(R.drawable.gradient_progress);
        diffProgressBar.setProgressDrawable(drawable);
        RelativeLayout.LayoutParams rp_dp = diffLayer.generateNewLayout(50, diffLayer.calH(10), 980, 20, true);
        rp_dp.addRule(RelativeLayout.BELOW, diffPercentage.getId());
        diffLayer.addView(diffProgressBar, rp_dp);

        // Id 33 lets the report button be placed BELOW the rank text and lets the grey strip align
        // its top to it.
        int diff3ItemsId = 33;

        diffRank = customizeTextView("", 18, 0, Gravity.CENTER, Color.BLACK);
        diffRank.setId(diff3ItemsId);
        diffRank.setPadding(48, 48, 48, 48);
        diffRank.setLineSpacing(10.0f, 1f);
        RelativeLayout.LayoutParams rp_diff3Items = diffLayer.generateNewLayout(0, 600, MATCH_PARENT, WRAP_CONTENT, true);
        rp_diff3Items.addRule(RelativeLayout.CENTER_HORIZONTAL);
        diffLayer.addView(diffRank, rp_diff3Items);

        //button
        TextView button2 = customizeTextView(getString(R.string.LOCALIZE_DIFF_REPORT_ERROR), 18, 0, Gravity.CENTER, Color.BLACK);
        // The report trigger is a styled TextView, not a Button, but it is wired to the same
        // listener through BTN_ID_REPORT.
        button2.setBackgroundResource(R.drawable.button_ltgray);
        button2.setPadding(48, 16, 48, 16);
        button2.setId(BTN_ID_REPORT);
        button2.setOnClickListener(listener);
        RelativeLayout.LayoutParams rp_rt = diffLayer.generateNewLayout(0, 0, WRAP_CONTENT, WRAP_CONTENT, true);
        rp_rt.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rp_rt.addRule(RelativeLayout.BELOW, diff3ItemsId);
        diffLayer.addView(button2, rp_rt);

        // A grey strip spanning from the rank text's top to the report button's bottom. It is
        // added after both, so the two bringToFront calls are needed to keep them drawn above it.
        ImageView t1 = new ImageView(getContext());
        t1.setBackgroundColor(Color.parseColor("#F0F0F0"));
        RelativeLayout.LayoutParams rp_he1 = diffLayer.generateNewLayout(0, 0, MATCH_PARENT, WRAP_CONTENT, true);
        rp_he1.addRule(RelativeLayout.ALIGN_TOP, diff3ItemsId);
        rp_he1.addRule(RelativeLayout.ALIGN_BOTTOM, BTN_ID_REPORT);
        diffLayer.addView(t1, rp_he1);
        diffRank.bringToFront();
        button2.bringToFront();

        // A second grey strip, 48 high, extends the grey area below the report button.
        ImageView t2 = new ImageView(getContext());
        t2.setBackgroundColor(Color.parseColor("#F0F0F0"));
        RelativeLayout.LayoutParams rp_he2 = diffLayer.generateNewLayout(0, 0, MATCH_PARENT, 48, true);
        rp_he2.addRule(RelativeLayout.BELOW, BTN_ID_REPORT);
        diffLayer.addView(t2, rp_he2);
        rp_bl = diffLayer.generateNewLayout(0, 0, MATCH_PARENT, MATCH_PARENT, false);
        backgroundLayer.addView(diffLayer, rp_bl);
        diffLayer.setVisibility(View.GONE);

        // Builds the overlay now if absent, so the report click case rarely has to build it.
        if(reportLayer == null)
            layoutReportLayer();
    }
    /**
     * Builds a translucent full-screen overlay holding a centred options box. It returns true from
     * onTouch, so it consumes every touch and the panels beneath cannot react while it is shown.
     * Option tops are 0, then one, two and three times bottomBtnHeight+50; with 200 that gives 0,
     * 250, 500 and 750. Cancel is pinned to the box bottom.
     */
    private void layoutReportLayer(){
        reportLayer = new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS);
        reportLayer.setBackgroundColor(Color.parseColor("#A0000000"));
        reportLayer.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Id 49 is the options box's own id and must stay unique among the overlay's children.
        Layer r = new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS);
        r.setId(49);
        r.setBackgroundResource(R.drawable.option_bg_202505);
        r.setPadding(48,48,48,48);

        Button b1 = customizeButton(BTN_ID_OPTION_1, getString(R.string.LOCALIZE_DIFF_REPORT_OPTION_1), R.drawable.button_c_202505, listener, mainColor, 18);
        RelativeLayout.LayoutParams rp_b1 = r.generateNewLayout(0, 0, MATCH_PARENT, bottomBtnHeight, true);
        rp_b1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        r.addView(b1, rp_b1);

        Button b2 = customizeButton(BTN_ID_OPTION_2, getString(R.string.LOCALIZE_DIFF_REPORT_OPTION_2), R.drawable.button_c_202505, listener, mainColor, 18);
        RelativeLayout.LayoutParams rp_b2 = r.generateNewLayout(0, bottomBtnHeight+50, MATCH_PARENT, bottomBtnHeight, true);
        rp_b2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        r.addView(b2, rp_b2);

        Button b3 = customizeButton(BTN_ID_OPTION_3, getString(R.string.LOCALIZE_DIFF_REPORT_OPTION_3), R.drawable.button_c_202505, listener, mainColor, 18);
        RelativeLayout.LayoutParams rp_b3 = r.generateNewLayout(0, (bottomBtnHeight+50)*2, MATCH_PARENT, bottomBtnHeight, true);
        rp_b3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        r.addView(b3, rp_b3);

        Button b4 = customizeButton(BTN_ID_OPTION_4, getString(R.string.LOCALIZE_DIFF_REPORT_OPTION_4), R.drawable.button_c_202505, listener, mainColor, 18);
        RelativeLayout.LayoutParams rp_b4 = r.generateNewLayout(0, (bottomBtnHeight+50)*3, MATCH_PARENT, bottomBtnHeight, true);
        rp_b4.addRule(RelativeLayout.CENTER_HORIZONTAL);
        r.addView(b4, rp_b4);

        Button bc = customizeButton(BTN_ID_CANCEL, getString(R.string.LOCALIZE_DIFF_REPORT_OPTION_CANCEL), R.drawable.button_c_g_202505, listener, Color.BLACK, 18);
        RelativeLayout.LayoutParams rp_bc = r.generateNewLayout(0, 0, MATCH_PARENT, bottomBtnHeight, true);
        rp_bc.addRule(RelativeLayout.CENTER_HORIZONTAL);
        rp_bc.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        r.addView(bc, rp_bc);

        // The 900 by 1500 options box is centred in the overlay.
        RelativeLayout.LayoutParams rp_r2 = diffLayer.generateNewLayout(0, 0, 900, 1500, true);
        rp_r2.addRule(RelativeLayout.CENTER_IN_PARENT);
        reportLayer.addView(r, rp_r2);
        RelativeLayout.LayoutParams rp_r1 = reportLayer.generateNewLayout(0, 0, MATCH_PARENT, MATCH_PARENT, false);
        backgroundLayer.addView(reportLayer, rp_r1);
        reportLayer.setVisibility(View.GONE);
    }
    /**
     * Opens the tag's "url" query value in a Custom Tab with no start or exit animation. An empty
     * value opens nothing.
     */
    private void openUrlWithCustomTab(Uri uri){
        Bundle bundle = new Bundle();
        bundle.putString("Action", "tab");
        String link = parseUrl(uri);
        if(link!=null && !link.isEmpty()) {
            Uri muri = Uri.parse(link);
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setExitAnimations(getActivity(), 0, 0);
            builder.setInstantAppsEnabled(false);
            builder.setStartAnimations(getActivity(), 0, 0);
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(getActivity(), muri);
        }
    }
    /**
     * Opens the tag's "url" query value with an external VIEW intent in a new task.
     * resolveActivity skips the launch when no installed app can handle it, avoiding an
     * ActivityNotFoundException.
     */
    private void openUrlWithBrowser(Uri uri){
        Bundle bundle = new Bundle();
        bundle.putString("Action", "browser");
        String link = parseUrl(uri);
        if(link!=null && !link.isEmpty()){
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                startActivity(intent);
            }
        }
    }

    /**
     * Returns the decoded "url" query parameter of the action URI. It returns "" when the
     * parameter is absent or empty, which both callers treat as nothing to open.
     */
    private String parseUrl(Uri uri){
        if(uri.getQueryParameter("url")!=null && !uri.getQueryParameter("url").isEmpty())
            return uri.getQueryParameter("url");
        return "";
    }

    /**
     * Runs a banner tap action. Only URIs whose scheme starts with the prefix tested below
     * (ignoring case) are handled. Their "action" query value picks browser or tab, and any other
     * value does nothing.
     */
    private void handleAction(String url){
        Uri uri = Uri.parse(url);
        if(uri!=null && uri.getScheme()!= null && uri.getScheme().toLowerCase().startsWith("sogigo")){
            String action = uri.getQueryParameter("action");
            if(action!=null) {
                switch (action) {
                    case "browser":
                        openUrlWithBrowser(uri);
                        break;
                    case "tab":
                        openUrlWithCustomTab(uri);
                        break;
                }
            }
        }
    }
    /**
     * Single click handler for every generated button, dispatched by view id.
     */
    private  View.OnClickListener listener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {

            switch(v.getId()){
                // Logs an analytics event, hides the error and license panels, shows loading, and
                // then fetches on a new thread. The result panel must exist before the fetch
                // returns, because MSG_SUCCESS uses listView and diffLayer. That is why it is
                // built here on the first press and only hidden on later presses. Each press
                // starts a new thread.
                case BTN_ID_START:
                    Bundle bundle = new Bundle();
                    bundle.putString("Action", "驗機");
                    ((AnalyticsApp)getActivity().getApplication()).getFirebaseAnalytics().logEvent("FeaturesRanking", bundle);
                    errorLayer.setVisibility(View.GONE);
                    licenseLayer.setVisibility(View.GONE);
                    loadingLayer.setVisibility(View.VISIBLE);
                    if(diffLayer == null)
                        buildDiffLayer();
                    else
                        diffLayer.setVisibility(View.GONE);
                    //do start
                    new Thread(new DiffRunnable(getActivity())).start();
                    break;
                // Closes the overlay without sending anything.
                case BTN_ID_CANCEL:
                    reportLayer.setVisibility(View.GONE);
                    break;
                // Builds the overlay if it is still missing, then shows it over the result panel.
                case BTN_ID_REPORT:
                    if(reportLayer == null)
                        layoutReportLayer();
                    reportLayer.setVisibility(View.VISIBLE);
                    break;
                // Options 1 to 3 send a report tagged with the option number in the background.
                // The overlay closes at once, without waiting for the server.
                case BTN_ID_OPTION_1:
                    new Thread(new ReportRunnable(getActivity(), 1)).start();
                    reportLayer.setVisibility(View.GONE);
                    break;
                case BTN_ID_OPTION_2:
                    new Thread(new ReportRunnable(getActivity(), 2)).start();
                    reportLayer.setVisibility(View.GONE);
                    break;
                case BTN_ID_OPTION_3:
                    new Thread(new ReportRunnable(getActivity(), 3)).start();
                    reportLayer.setVisibility(View.GONE);
                    break;
                // Option 4 sends no report; it opens a chooser for a mail app. ACTION_SENDTO with
                // mailto data limits the choices to mail apps, and the subject and body come from
                // localized strings.
                case BTN_ID_OPTION_4:
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.LOCALIZE_ABOUT_CONTACT_MAIL_SUBJECT));
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getActivity().getString(R.string.LOCALIZE_ABOUT_CONTACT_MAIL_CONTENT));
                    emailIntent.setData(Uri.parse("mailto:support@mail.example"));
                    getActivity().startActivity(Intent.createChooser(emailIntent, getActivity().getString(R.string.LOCALIZE_ABOUT_CHOOSE_MAILSW)));
                    reportLayer.setVisibility(View.GONE);
                    break;
            }
        }
    };
    /**
     * Receives worker-thread results and applies them on the thread that created the fragment.
     * Success and report-done messages are dropped while the fragment is detached, because both
     * need its Activity.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(getActivity() == null && (msg.what == MSG_SUCCESS || msg.what == MSG_REPORT_DONE))
                return;
            switch(msg.what){
                case MSG_SUCCESS:
                    // DiffRunnable sends this code only with a non-null DiffItem in obj.
                    DiffItem diffItem = (DiffItem) msg.obj;
                    DiffAdapter diffAdapter = new DiffAdapter(getActivity(), diffItem);
                    listView.setAdapter(diffAdapter);
                    loadingLayer.setVisibility(View.GONE);
                    diffLayer.setVisibility(View.VISIBLE);
                    if(diffItem!=null){
                        // Shows the overall probability and animates the bar from 0 to it over 1.5
                        // s. For example, 72 shows "72%" with the gradient bar, and 8 shows the
                        // red bar.
                        diffPercentage.setText(diffItem.getSummary().getProb()+"%");
                        diffRank.setText(getRank(diffItem.getSummary().getRank()));
                        ProgressBarAnimation anim = new ProgressBarAnimation(diffProgressBar, 0, diffItem.getSummary().getProb());
                        anim.setDuration(1500);
                        diffProgressBar.startAnimation(anim);
                    }
                    break;
                // Sent for any failed fetch: missing device info, request error or unparseable
                // reply. All three end on the error panel with its retry button.
                case MSG_NO_NETWORK:
                    loadingLayer.setVisibility(View.GONE);
                    diffLayer.setVisibility(View.GONE);
                    errorLayer.setVisibility(View.VISIBLE);
                    break;
                case MSG_REPORT_DONE:
                    showDoneDialog();
                    break;
                // Sent by addDone after the last banner download finishes.
                case MSG_SHOW_IMAGE:
                    showImage();
                    break;
            }
        }
    };
    /**
     * Animates a progress bar linearly from one value to another; it is used for the overall bar
     * and each list row. Halfway from 0 to 80, the value is 40. The drawable depends only on the
     * target: gradient above 10, red at 10 or below, the same threshold as the row percentage
     * colour.
     */
    public class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float from;
        private float to;
        public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }
        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            float value = from + (to - from) * interpolatedTime;
            if(to>10){
                Drawable d = getResources().getDrawable(R.drawable.gradient_progress);
                progressBar.setProgressDrawable(d);
            }
            else {
                Drawable d = getResources().getDrawable(R.drawable.progress_red);
                progressBar.setProgressDrawable(d);
            }

            // The cast truncates, so 39.9 shows as 39; the bar reaches the target exactly only at
            // interpolatedTime 1.
            progressBar.setProgress((int) value);
        }

    }

    /**
     * Shows a plain confirmation after a report is sent; OK just dismisses it.
     */
    private void showDoneDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.LOCALIZE_DIFF_REPORT_DONE);
        builder.setPositiveButton(R.string.LOCALIZE_COMMON_OK, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Caches a header row's icon, title and value views in the row's tag, so rebinding a recycled
     * header needs no lookups.
     */
    class TitleViewHolder{
        ImageView iconView;
        TextView titleText;
        TextView valueText;

        public TitleViewHolder(TitleLayer titleLayer) {
            titleText = titleLayer.titleText;
            ImageView barView = titleLayer.barView;
            iconView = titleLayer.iconView;
            TextView itemLabel = titleLayer.itemLabel;
            valueText = titleLayer.valueText;
            TextView similarityLabel = titleLayer.similarityLabel;
        }
    }
    /**
     * Caches a detail row's views in the row's tag, so buildDetail can rebind a recycled row
     * directly.
     */
    class DetailViewHolder{
        TextView titleText;
        TextView typeText;
        TextView percentText;
        ProgressBar progressBar;
        public DetailViewHolder(ResultLayer resultLayer) {
            progressBar = resultLayer.progressBar;
            titleText = resultLayer.titleText;
            typeText = resultLayer.typeText;
            percentText = resultLayer.percentText;
        }
    }
    /**
     * Flattens the DiffItem into one list: a header, then build rows, a header, display rows, a
     * header, and sensor rows. With 4 build and 2 display items, positions 0, 5 and 8 are headers,
     * 1 to 4 are build rows, 6 and 7 are display rows, and sensor rows start at 9. getCount adds 3
     * to getDiffDetailSize for the three headers.
     */
    class DiffAdapter extends BaseAdapter{
        public static final int ITEM_TITLE = 0;
        public static final int ITEM_DETAIL = 1;
        private DiffItem diffItem;
        private Context context;

        DiffAdapter(Context context, DiffItem diffItem){
            Log.e("debug", "(diffItem == null):"+(diffItem == null));
            Log.e("debug", "diffItem.getDiffDetailSize():"+diffItem.getDiffDetailSize());
            this.context = context;
            this.diffItem = diffItem;
        }


        @Override
        public int getCount() {
            // A null item or a detail size of 0 gives an empty list, with no headers either.
            if(diffItem!=null && diffItem.getDiffDetailSize()!=0) {
                return diffItem.getDiffDetailSize()+3;
            }
            else
                return 0;
        }

        /**
         * No item objects or ids are exposed; getView reads straight from diffItem by position.
         */
        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }
        /**
         * Two view types let the ListView recycle headers only into headers and details only into
         * details, which getView relies on when it casts the recycled tag.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Header positions are 0, build+1 and build+display+2, matching the offsets buildDetail
         * subtracts.
         */
        @Override
        public int getItemViewType(int position) {
            if(position == 0)
                return ITEM_TITLE;
            else if(position == diffItem.getBuild().size()+1)
                return ITEM_TITLE;
            else if(position == diffItem.getBuild().size()+diffItem.getDisplay().size()+2)
                return ITEM_TITLE;
            else
                return ITEM_DETAIL;
        }

        /**
         * Maps a type string to a localized name; an unmatched or null string gives the
         * unknown-sensor text. buildDetail applies it to every row's type, whatever the section.
         */
        private String getSensorName(String name){
            if(name!=null){
                switch(name){
                    case "PROXIMITY":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_PROXIMITY);
                    case "HEART BEAT":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_HEART_BEAT);
                    case "STATIONARY DETECT":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_STATIONARY_DETECT);
                    case "HEART_RATE":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_HEART_RATE);
                    case "TEMPERATURE":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_TEMPERATURE);
                    case "GYROSCOPE":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_GYROSCOPE);
                    case "ROTATION VECTOR":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_ROTATION_VECTOR);
                    case "RELATIVE HUMIDITY":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_RELATIVE_HUMIDITY);
                    case "LOW LATENCY OFFBODY DETECT":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_LOW_LATENCY_OFFBODY_DETECT);
                    case "PRESSURE":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_PRESSURE);
                    case "ACCELEROMETER":
                        return  getString(R.string.LOCALIZE_DIFF_SENSOR_ACCELEROMETER);
                    case "SIGNIFICANT MOTION":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_SIGNIFICANT_MOTION);
                    case "STEP COUNTER":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_STEP_COUNTER);
                    case "LINEAR ACCELERATION":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_LINEAR_ACCELERATION);
                    case "POSE 6DOF":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_POSE_6DOF);
                    case "LIGHT":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_LIGHT);
                    case "GEOMAGNETIC ROTATION VECTOR":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_GEOMAGNETIC_ROTATION_VECTOR);
                    case "MOTION DETECT":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_MOTION_DETECT);
                    case "MAGNETIC FIELD UNCALIBRATED":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_MAGNETIC_FIELD_UNCALIBRATED);
                    case "ACCELEROMETER UNCALIBRATED":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_ACCELEROMETER_UNCALIBRATED);
                    case "ORIENTATION":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_ORIENTATION);
                    case "MAGNETIC FIELD":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_MAGNETIC_FIELD);
                    case "GRAVITY":
                        return getString(R.string.LOCALIZE_DIFF_SENSOR_GRAVITY);
                    case "STEP DETECTOR":
                        return  getString(R.string.LOCALIZE_DIFF_SENSOR_STEP_DETECTOR);
                    case "AMBIENT TEMPERATURE":
                        return  getString(R.string.LOCALIZE_DIFF_SENSOR_AMBIENT_TEMPERATURE);
                    case "GAME ROTATION VECTOR":
                        return  getString(R.string.LOCALIZE_DIFF_SENSOR_GAME_ROTATION_VECTOR);
                    case "GYROSCOPE UNCALIBRATED":
                        return  getString(R.string.LOCALIZE_DIFF_SENSOR_GYROSCOPE_UNCALIBRATED);
                }
            }
            return getString(R.string.LOCALIZE_DIFF_SENSOR_UNKNOWN);
        }

        /**
         * Binds a section header by position. The system header at position 0 is set before the
         * null check, so it shows even when a list is missing. The display and sensor headers need
         * all three lists present.
         */
        private void buildTitle(int position, TitleViewHolder holder){
            if(position == 0) {
                holder.iconView.setImageBitmap(Util.readBitMap(context, R.drawable.diff_system));
                holder.titleText.setText(getString(R.string.LOCALIZE_DIFF_TITLE_SYSTEM));
                holder.valueText.setVisibility(View.GONE);
            }
            if(diffItem.getBuild()==null || diffItem.getDisplay()==null ||diffItem.getSensor()==null)
                return;
            if(position == diffItem.getBuild().size()+1) {
                holder.iconView.setImageBitmap(Util.readBitMap(context, R.drawable.diff_display));
                holder.titleText.setText(getString(R.string.LOCALIZE_DIFF_TITLE_DISPLAY));
                holder.valueText.setVisibility(View.GONE);
            }

            if(position == diffItem.getBuild().size()+diffItem.getDisplay().size()+2) {
                holder.iconView.setImageBitmap(Util.readBitMap(context, R.drawable.diff_sensor));
                holder.titleText.setText(getString(R.string.LOCALIZE_DIFF_TITLE_SENSOR));
            }
        }
        /**
         * Binds a detail row by turning its position into an index in the right list. Build rows
         * use position-1, display rows use position-build-2, and sensor rows use
         * position-build-display-3. With 4 build and 2 display items, position 7 is display index
         * 1 and position 9 is sensor index 0. If any list is null, the row is left as it was.
         */
        private void buildDetail(int position, DetailViewHolder holder){
            Log.e("debug", "position:"+position);
            if(diffItem.getBuild()==null || diffItem.getDisplay()==null ||diffItem.getSensor()==null)
            return;
            DiffDetail dd = null;

            if(position < diffItem.getBuild().size()+1) {
                dd = diffItem.getBuild().get(position - 1);
            }

            if(position > diffItem.getBuild().size()+1 && position < diffItem.getBuild().size()+diffItem.getDisplay().size()+2+1) {
                dd = diffItem.getDisplay().get(position - diffItem.getBuild().size()-2);
            }

            if(position > diffItem.getBuild().size()+diffItem.getDisplay().size()+2) {
                dd = diffItem.getSensor().get(position - diffItem.getBuild().size() - diffItem.getDisplay().size() - 3);
            }
            if(dd!=null){
                holder.titleText.setText(getTitleName(dd.getName()));
                holder.percentText.setText(dd.getProb()+"%");

                // Probabilities above 10 get blue text; 10 and below, red.
                if(dd.getProb()>10) {
                    holder.percentText.setTextColor(0xff446d8c);
                }
                else {
                    holder.percentText.setTextColor(Color.RED);
                }

                // The type line is hidden when the detail has no type, so the row shows only its
                // name.
                if(dd.getType()==null || dd.getType().isEmpty()) {
                    holder.typeText.setVisibility(View.GONE);
                }
                else {
                    holder.typeText.setVisibility(View.VISIBLE);
                    holder.typeText.setText(getSensorName(dd.getType()));
                }
                // The animated flag is stored on the DiffDetail itself, so a bar animates only the
                // first time its row is bound. Later binds after scrolling show the final value
                // with the same drawable rule. A new fetch parses fresh objects, so their bars
                // animate again.
                if(!dd.isAnimation()) {
                    // A recycled row may still carry another row's animation, so it is reset to 0
                    // and cleared before the new animation starts.
                    holder.progressBar.setProgress(0);
                    holder.progressBar.clearAnimation();
                    Animation anim = new ProgressBarAnimation(holder.progressBar, 0, dd.getProb());
                    anim.setDuration(1500);
                    holder.progressBar.startAnimation(anim);
                    dd.setAnimation(true);
                }
                else {
                    holder.progressBar.setProgress(dd.getProb());
                    if(dd.getProb()>10) {
                        Drawable d = getResources().getDrawable(R.drawable.gradient_progress);
                        holder.progressBar.setProgressDrawable(d);
                    }
                    else {
                        Drawable d = getResources().getDrawable(R.drawable.progress_red);
                        holder.progressBar.setProgressDrawable(d);
                    }

                }

            }

        }

        /**
         * Creates a row and its holder on first use, stored in the view tag; recycled rows are
         * rebound through that tag. Both branches choose header or detail with getItemViewType, so
         * the cast matches the recycled row's holder.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                int type = getItemViewType(position);
                if(type==ITEM_TITLE) {
                    TitleLayer titleLayer = new TitleLayer(context, MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS);
                    convertView = titleLayer;
                    TitleViewHolder holder = new TitleViewHolder(titleLayer);
                    buildTitle(position, holder);
                    convertView.setTag(holder);
                }
                else if(type==ITEM_DETAIL) {
                    ResultLayer resultLayer = new ResultLayer(context, MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS);
                    convertView = resultLayer;
                    DetailViewHolder holder = new DetailViewHolder(resultLayer);
                    buildDetail(position, holder);
                    convertView.setTag(holder);
                }
            }
            else {
                int type = getItemViewType(position);
                if(type==ITEM_TITLE) {
                    buildTitle(position, (TitleViewHolder)convertView.getTag());
                }
                else if(type==ITEM_DETAIL) {
                    buildDetail(position, (DetailViewHolder)convertView.getTag());
                }
            }


            return convertView;
        }
    }
    /**
     * Header row: a tinted bar 100 high, an icon at the left and a bold section title, with "item"
     * and "similarity" column labels below.
     */
    class TitleLayer extends Layer {
        ImageView iconView;
        TextView titleText;
        TextView valueText;
        ImageView barView;
        TextView itemLabel;
        TextView similarityLabel;

        public TitleLayer(Context context, int width, int height) {
            super(context, width, height);
            iconView = new ImageView(context);
            barView = new ImageView(context);
            barView.setBackgroundColor(Color.parseColor("#EBF0F3"));
            addLayer(barView, 0, 0, MATCH_PARENT, 100);
            addLayer(iconView, 50, 20, 60, 60);
            titleText = customizeTextView("", 18, 0, Gravity.START|Gravity.CENTER_VERTICAL, 0xff446d8c);
            titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
            addLayer(titleText, 120, 0, MATCH_PARENT, 100);
            itemLabel = customizeTextView(getString(R.string.LOCALIZE_DIFF_ITEM), 16, 0, Gravity.START|Gravity.CENTER_VERTICAL, 0xff446d8c);
            valueText = customizeTextView("", 16, 0, Gravity.START|Gravity.CENTER_VERTICAL, 0xff446d8c);
            similarityLabel = customizeTextView(getString(R.string.LOCALIZE_DIFF_SIMILARITY), 16, 0, Gravity.START|Gravity.CENTER_VERTICAL, 0xff446d8c);
            addLayer(itemLabel, 50, 100, 350, 80);
            addLayer(similarityLabel, 700, 100, 200, 80);

        }
    }
    /**
     * Detail row: name with the type below it on the left, and a progress bar (max 100) and
     * percentage on the right, both centred vertically.
     */
    class ResultLayer extends Layer {
        TextView titleText;
        TextView typeText;
        TextView percentText;
        ProgressBar progressBar;
        public ResultLayer(Context context, int width, int height) {
            super(context, width, height);
            titleText = customizeTextView("", 16, 0, Gravity.START|Gravity.CENTER_VERTICAL, 0xff446d8c);
            typeText = customizeTextView("", 12, 0, Gravity.START|Gravity.CENTER_VERTICAL, Color.GRAY);
            RelativeLayout.LayoutParams rp_title = generateNewLayout(50, 0, 600, WRAP_CONTENT, true);
            // Id 9527 anchors the type line BELOW the title and needs to be unique only within
            // this row.
            titleText.setId(9527);
            addView(titleText, rp_title);
            RelativeLayout.LayoutParams rp_type = generateNewLayout(50, 0, 600, WRAP_CONTENT, true);
            rp_type.addRule(RelativeLayout.BELOW, titleText.getId());
            addView(typeText, rp_type);
            progressBar =new ProgressBar(context, null,android.R.attr.progressBarStyleHorizontal);
            Drawable drawable = getResources().getDrawable(R.drawable.gradient_progress);
            progressBar.setProgressDrawable(drawable);
            progressBar.setMax(100);
            progressBar.setProgress(0);
            RelativeLayout.LayoutParams rp_progress = generateNewLayout(700, 0, 200, 15, true);
            rp_progress.addRule(RelativeLayout.CENTER_VERTICAL);
            addView(progressBar, rp_progress);
            percentText = customizeTextView("", 16, 0, Gravity.START|Gravity.CENTER_VERTICAL, 0xff446d8c);
            RelativeLayout.LayoutParams rp_percentage = generateNewLayout(930, 0, 120, 80, true);
            rp_percentage.addRule(RelativeLayout.CENTER_VERTICAL);
            addView(percentText, rp_percentage);
        }

    }
    /**
     * Background task that sends a report for one chosen option.
     */
    class ReportRunnable implements Runnable{
        private Context context;
        private int option;
        public ReportRunnable(Context context, int option){
            this.context = context;
            this.option = option;
        }
        @Override
        public void run() {
            try {
                JSONObject deviceInfo = DeviceInfoUtil.getDeviceInfo(context);

                if(deviceInfo!=null) {
                    // accumulate adds OPTION to the device info; if that key already existed,
                    // org.json would turn it into an array.
                    deviceInfo.accumulate("OPTION", option);
                    RESTHelper restHelper = new RESTHelper(context);
                    restHelper.deviceDiffReport(deviceInfo);
                    // The done dialog appears only when device info was available and
                    // deviceDiffReport returned without throwing. Otherwise the failure is only
                    // printed and the user sees nothing.
                    handler.sendEmptyMessage(MSG_REPORT_DONE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    }
    /**
     * Background fetch of the comparison result. Every path ends in exactly one message to
     * handler: MSG_SUCCESS with the parsed item, or MSG_NO_NETWORK.
     */
    class DiffRunnable implements Runnable{
        private Context context;

        public DiffRunnable(Context context){
            this.context = context;
        }
        @Override
        public void run() {
            DiffItem diffItem = null;
            try {

                JSONObject deviceInfo = DeviceInfoUtil.getDeviceInfo(context);

                if(deviceInfo!=null) {
                    RESTHelper restHelper = new RESTHelper(context);
                    String response = restHelper.getDeviceDiff(deviceInfo);
                    Log.e("debug", "response:"+response);
                    Gson gson = new Gson();
                    // A null or empty response makes Gson return null, so it is reported as
                    // MSG_NO_NETWORK, as are malformed JSON and request exceptions.
                    diffItem = gson.fromJson(response, new TypeToken<DiffItem>() {}.getType());

                }
            }catch (Exception e){
                e.printStackTrace();
            }
            if(diffItem!=null) {
                Message message = new Message();
                message.what = MSG_SUCCESS;
                message.obj = diffItem;
                handler.sendMessage(message);
            }
            else
                handler.sendEmptyMessage(MSG_NO_NETWORK);
        }
    }
}
