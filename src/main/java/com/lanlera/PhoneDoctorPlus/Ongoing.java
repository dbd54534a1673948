/*
 * Shows the device checkup screen as a fragment with a general and an advanced section, each
 * offering a one-touch run page and a result grid page, plus a slide-in drawer and a login notice
 * overlay. Checkup rows are read once from the local database by queryCheckup, split by their
 * advanced flag, and queued in the order of Constants.ONE_TOUCH_SORT; the whole view tree is built
 * in a global layout pass after the first onStart. A one-touch run starts a worker thread that
 * takes item ids from the head of a queue, launches the matching test activity and blocks in
 * waiting() until onActivityResult records the score and clears isPause. The worker and the UI
 * thread share the static isRunning flag, curStep and the queues; removing, requeueing and curStep
 * updates happen under the fragment's lock, and testingThread marks which worker is current so a
 * stopped one exits. Results are written to the database, patched into the in-memory lists and
 * redrawn in the result grids.
 */
package com.lanlera.PhoneDoctorPlus;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.base.view.Layer;
import com.base.view.ProgressBarAnimation;
import com.gun0912.tedpermission.PermissionListener;
import com.lanlera.PhoneDoctorPlus.TestView.Advanced.TestView_CellularSpeed;
import com.lanlera.PhoneDoctorPlus.TestView.Advanced.TestView_CompassAdvanced;
import com.lanlera.PhoneDoctorPlus.TestView.Advanced.TestView_DeadZoneAdvanced;
import com.lanlera.PhoneDoctorPlus.TestView.Advanced.TestView_DirectionAdvanced;
import com.lanlera.PhoneDoctorPlus.TestView.Advanced.TestView_GpsAdvanced;
import com.lanlera.PhoneDoctorPlus.TestView.Advanced.TestView_GyroAdvanced;
import com.lanlera.PhoneDoctorPlus.TestView.Advanced.TestView_MicAdvanced;
import com.lanlera.PhoneDoctorPlus.TestView.Advanced.TestView_NfcAdvanced;
import com.lanlera.PhoneDoctorPlus.TestView.Advanced.TestView_ReceiverAdvanced;
import com.lanlera.PhoneDoctorPlus.TestView.Advanced.TestView_ScreenDisplay;
import com.lanlera.PhoneDoctorPlus.TestView.Advanced.TestView_SpeakerAdvanced;
import com.lanlera.PhoneDoctorPlus.TestView.Advanced.TestView_WifiSpeed;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Approach;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_BCamera;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Bluetooth;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_CPU;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Call;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Camera;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Cellular;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Compass;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_DeadPixal;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_DeadZone;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Direction;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Earphone;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Fingerprint;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Flash;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_GPS;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Gyro;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_HDD;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_HomeBtn;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Humidity;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_KNOX;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Light;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Memory;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Mic;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Multitouch;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_NFC;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_PhoneJack;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_PowerBtn;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Pressure;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Receiver;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Root;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_SPEC;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Speaker;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_SpenDeadZone;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_StepCounter;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Temperature;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_USB;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Vibrator;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_VolBtn;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_WiFi;
import com.lanlera.PhoneDoctorPlus.sogigo.SogigoLoginActivity;
import com.lanlera.PhoneDoctorPlus.sogigo.SogigoRegisterActivity;
import com.lanlera.PhoneDoctorPlus.util.Checkup;
import com.lanlera.PhoneDoctorPlus.util.Constants;
import com.lanlera.PhoneDoctorPlus.util.FoldHelper;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Ongoing extends Fragment {
    /**
     * Drawer entry ids double as view ids on the drawer labels, which drawerClickListener switches
     * on; the repair, insurance and activity tree text ids are also sent as the DRAWER_ID extra to
     * the web view activity.
     */
    public static final int DRAWER_ID_TEXT_ACTIVITY_FROM_REPORT = 7;
    public static final int DRAWER_ID_TEXT_ACTIVITY_FROM_ONGOING = 9;
    public static final int DRAWER_ID_TEXT_INSURANCE = 5;
    public static final int DRAWER_ID_TEXT_REPAIR = 2;
    /**
     * Ids set with setId on the page controls. onClickListener switches on a view's current id, so
     * reassigning an id changes what a tap does, as when a finished run turns the start button
     * into RETRY_ONE_TOUCH. The eight values 1, 3, 5, 6, 7, 8, 9 and 10 are distinct, so each
     * reaches exactly one case.
     */
    private static final int NEXT_BTN_ADV_ID = 8;
    private static final int NEXT_BTN_ID = 3;
    private static final int PAUSE_BTN_ADV_ID = 9;
    private static final int PAUSE_BTN_ID = 5;
    /**
     * Request code for the activity tree page; a RESULT_OK return makes onActivityResult move the
     * host to its web page.
     */
    public static final int REQUEST_ACTIVITY_TREE_NEXT = 4661;
    private static final int RETRY_ONE_TOUCH = 6;
    private static final int RETRY_ONE_TOUCH_ADV = 10;
    private static final int START_BTN_ADV_ID = 7;
    private static final int START_BTN_ID = 1;
    /**
     * Screen size in pixels from the display metrics, refreshed by genOneTouch and genOneTouchAdv;
     * HEIGHT_PIXELS is handed to each TestItemAdapter.
     */
    protected int HEIGHT_PIXELS;
    protected int WIDTH_PIXELS;
    /**
     * Adapters of the general and advanced one-touch lists; the retry cases replace them with
     * fresh ones, so marks from the previous run disappear.
     */
    private TestItemAdapter adapter;
    private TestItemAdapter adapterAdv;
    private ImageView backgroundImage;
    private Layer backgroundLayer;
    private Checkup[] checkupAdvList;
    /**
     * Checkups of each section, split from allCheckups by their advanced flag. The adapters,
     * result grids and updateTestItem all read these arrays, and null means no query has succeeded
     * yet.
     */
    private Checkup[] checkupList;
    private FrameLayout containerLayout;
    /**
     * Progress of the running section in percent, 0 to 100, written only under the fragment lock
     * by setProgressValue and addProgress and read on the UI thread by updateProgress.
     */
    private int curProgressValue;
    /**
     * Measured size of the fragment's view, 0 until the first global layout pass; a pass where
     * both width and height differ from these values builds the page layers.
     */
    private int Height;
    private Layer drawerLayer;
    private ExpandableListView listView;
    private ExpandableListView listViewAdv;
    /**
     * Full-screen sign-in overlay, created hidden by drawLoginNotice and shown when an advanced
     * feature is used without a stored token.
     */
    private Layer loginNoticeLayer;

    private Button nextBtn;
    private Button nextBtnAdv;
    protected Layer oneTouchAdvLayer;
    protected Layer oneTouchLayer;
    private int Width;
    private TextView tvActivituy;
    private TextView tvInsurance;
    private TextView tvRepair;
    private TextView tvReport;
    /**
     * singleItemLayout and singleItemAdvLayout are the result pages of each section;
     * singleItemLayer and singleItemAdvLayer are the scrolled contents that the layoutResultGrid
     * methods clear and refill.
     */
    private Layer singleItemAdvLayer;
    private Layer singleItemAdvLayout;
    private Layer singleItemLayer;
    private Layer singleItemLayout;
    /**
     * Queues of item ids still to run in each section, in ONE_TOUCH_SORT order. The worker removes
     * from the head, stopProcess puts an interrupted item back at the head, and queryCheckup and
     * the retry cases refill them.
     */
    private List<Integer> testedAdvElements;
    private List<Integer> testedElements;

    /**
     * Every enabled and supported checkup row, loaded once. Later queryCheckup calls reuse it
     * instead of querying again, so new scores reach it only through the same Checkup objects that
     * updateTestItem edits.
     */
    Checkup[] allCheckups = null;

    /**
     * Hold the percentage label and the pause button, shown in place of the start button while a
     * run is active.
     */
    private LinearLayout runningLayout;
    private LinearLayout runningLayoutAdv;

    private ProgressBar progressBar;
    private ProgressBar progressBarAdv;

    /**
     * Percentage labels that updateProgress writes for the section whose run is active.
     */
    private TextView percentageTv;
    private TextView percentageTvAdv;

    private ImageView startImagBtn;
    private ImageView startImagBtnAdv;

    private ImageView pauseBtn;
    private ImageView pauseBtnAdv;

    /**
     * Identity of the current worker thread. Each worker loop keeps going only while
     * Thread.currentThread() equals it, so setting it to null or to a newer thread retires the old
     * worker.
     */
    private volatile Thread testingThread;
    private int checkupAdvNum = 0;


    private RelativeLayout totalLayout;
    /**
     * Root view inflated once and handed back again by onCreateView while isAlived is true.
     */
    private View view;
    private Layer shadowLayer;
    /**
     * isPause is the flag waiting() polls while a test activity is open, set by the worker and
     * cleared by onActivityResult or stopProcess. isAlived, set after the first onStart, makes
     * later onCreateView and onStart calls reuse the built view.
     */
    private boolean isPause, isAlived = false;
    private MainActivity activity;
    private Fragment mFragment;
    /**
     * Maps an item id to the test activity class launched for it during a one-touch run; filled by
     * genMapping in onCreate.
     */
    private SparseArray<Object> map;
    /**
     * Sizes given in units of the ORI_WIDTH by ORI_HEIGHT frame used for positions. PROGRESS_MAX
     * is 1000, so a percentage is shown at tenfold resolution: 37 percent is progress 370.
     */
    private final int PROGRESS_HEIGHT = 500;
    private final int TEST_ITEM_HEIGHT = 1000;
    private final int PROGRESS_MAX = 1000;
    private final int IMAGE_BTN_HEIGHT = 200;
    private final int TEST_ITEM_PADDING = 30;
    private final int TEST_ITEM_TEXT_HEIGHT = 120;

    /**
     * Reference frame for the layout numbers passed to Layer methods; the two section tabs, at x
     * 150 and 615 and 465 wide each, end exactly at 1080.
     */
    protected final int ORI_WIDTH = 1080;
    protected final int ORI_HEIGHT = 1920;
    protected final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    protected final int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

    protected final int TITLE_BAR_HEIGHT = 120;
    private final int DRAWER_ID_TEXT_REPORT = 1;
    private final int DRAWER_ID_IMAGE_REPORT = 3;
    private final int DRAWER_ID_IMAGE_REPAIR = 4;
    private final int DRAWER_ID_IMAGE_INSURANCE = 6;
    private final int DRAWER_ID_IMAGE_ACTIVITY = 8;
    protected float VERY_BIG_TEXT_SIZE = 24;
    protected float SMALL_BIG_TEXT_SIZE = 22;
    protected float BIG_TEXT_SIZE = 20;
    protected float TEXT_SIZE = 16;
    protected float NORMAL_TEXT_SIZE = 16;
    protected float EDITTEXT_TEXT_SIZE = 16;
    protected float BUTTON_TEXT_SIZE = 16;
    /**
     * Evaluates to 1920 - 250 = 1670.
     */
    protected final int BUTTON_HEIGHT_POS = ORI_HEIGHT - 250;

    /**
     * examCount is the queue length when a section's items were last queued, and testCount the
     * number of results recorded since; together they size each progress step in setTestResult and
     * the resume value in progressFor.
     */
    private int examCount = 0, testCount = 0;
    private int examAdvCount = 0, testAdvCount = 0;
    /**
     * isCurrentAdv tells which section is on screen and picks the controls that onPauseClick and
     * stopProcess reset; isRunAdv tells which section the active run belongs to and picks the
     * counters, adapter and progress bar used for it.
     */
    private boolean isCurrentAdv = false;
    private boolean isRunAdv = false;
    /**
     * True only for a zh-TW locale; together with an enabled repair config it adds the repair
     * entry to the drawer.
     */
    private boolean isChinese = false;
    /**
     * Read first by every tap handler, so a tap while the drawer is open only closes it; the
     * drawer animations also read it to give way to each other.
     */
    private boolean isDrawerOpen = false;

    /**
     * On a foldable model that is not on its outer screen, queryCheckup leaves out items 9 and 45.
     */
    private boolean isFold = false;
    private boolean isOutsideScreen = false;

    /**
     * Bottom button height in frame units; the icon beside each bottom button is inset (200 - 80)
     * / 2 = 60 units from the bottom so it sits centred in the 200-unit button.
     */
    private int BOTTOM_BTN_HEIGHT = 200;
    private int ONETOUCH_PADDING_TOP = 30;

    /**
     * Handles drawer taps by view id. Only the text labels carry ids 1, 2, 5 and 9; the icons
     * carry 3, 4, 6 and 8 and fall to the default branch, so tapping an icon does nothing. Each
     * handled case logs an analytics event and closes the drawer before leaving the page.
     */
    private View.OnClickListener drawerClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            Bundle bundle = new Bundle();
            switch (view.getId()) {
                default:
                    return;
                // The report opens under REQUEST_REPORT_ACTIVITY_TREE_NEXT, so when it finishes
                // with RESULT_OK onActivityResult moves the host to its web page.
                case 1: {
                    bundle.putString("Action", "click report");
                    ((AnalyticsApp) activity.getApplication()).getFirebaseAnalytics()
                            .logEvent("Ongoing", bundle);
                    closeDrawer();
                    Intent reportIntent = new Intent(getActivity(), ReportActivity.class);
                    startActivityForResult(reportIntent, REQUEST_REPORT_ACTIVITY_TREE_NEXT);
                    return;
                }
                // Repair and insurance both open the web view activity, told apart by the
                // DRAWER_ID extra, and expect no result back.
                case 2: {
                    bundle.putString("Action", "click repair");
                    ((AnalyticsApp) activity.getApplication()).getFirebaseAnalytics().logEvent("Ongoing", bundle);
                    closeDrawer();
                    Intent repairIntent = new Intent(getActivity(), RepairWebViewActivity.class);
                    repairIntent.putExtra("DRAWER_ID", DRAWER_ID_TEXT_REPAIR);
                    startActivity(repairIntent);
                    return;
                }
                case 5: {
                    bundle.putString("Action", "click insurance");
                    ((AnalyticsApp) activity.getApplication()).getFirebaseAnalytics().logEvent("Ongoing", bundle);
                    closeDrawer();
                    Intent insuranceIntent = new Intent(getActivity(), RepairWebViewActivity.class);
                    insuranceIntent.putExtra("DRAWER_ID", DRAWER_ID_TEXT_INSURANCE);
                    startActivity(insuranceIntent);
                    return;
                }
                case 9: {
                    bundle.putString("Action", "click activity tree");
                    ((AnalyticsApp) activity.getApplication()).getFirebaseAnalytics().logEvent("Ongoing", bundle);
                    closeDrawer();
                    Intent activityTreeIntent = new Intent(getActivity(), RepairWebViewActivity.class);
                    activityTreeIntent.putExtra("DRAWER_ID", DRAWER_ID_TEXT_ACTIVITY_FROM_ONGOING);
                    startActivityForResult(activityTreeIntent, REQUEST_ACTIVITY_TREE_NEXT);
                }
            }
            return;
        }
    };
    /**
     * Handles the page controls. While the drawer is open any tap only closes it. Otherwise the
     * branch is chosen by the tapped view's id at that moment, which the code reassigns as a run
     * moves between start, running and finished.
     */
    @SuppressLint("WrongConstant")
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (isDrawerOpen == true) {
                closeDrawer();
            } else {
                switch (view.getId()) {
                    default: {
                        return;
                    }
                    case START_BTN_ID: {
                        // The analytics events below are logged right after the check is asked
                        // for, whatever the permission outcome turns out to be.
                        checkTestPermission(false);
                        Bundle bundle = new Bundle();
                        bundle.putString("Action", "one touch test");
                        ((AnalyticsApp) activity.getApplication()).getFirebaseAnalytics().logEvent("Ongoing", bundle);
                        Bundle rankingBundle = new Bundle();
                        rankingBundle.putString("Action", "一鍵檢測-一般");
                        ((AnalyticsApp) activity.getApplication()).getFirebaseAnalytics().logEvent("FeaturesRanking", rankingBundle);
                        return;
                    }
                    // Either pause button stops the run; onPauseClick then resets the controls of
                    // the section on screen.
                    case PAUSE_BTN_ID:
                    case PAUSE_BTN_ADV_ID:
                    {
                        onPauseClick();
                        return;
                    }
                    case START_BTN_ADV_ID: {
                        checkTestPermission(true);
                        Bundle bundle = new Bundle();
                        bundle.putString("Action", "one touch test");
                        ((AnalyticsApp) activity.getApplication()).getFirebaseAnalytics().logEvent("Ongoing", bundle);
                        Bundle rankingBundle = new Bundle();
                        rankingBundle.putString("Action", "一鍵檢測-專業");
                        ((AnalyticsApp) activity.getApplication()).getFirebaseAnalytics().logEvent("FeaturesRanking", rankingBundle);
                        return;
                    }
                    // Reached from the general start button once a finished run has switched its
                    // id, and from the bottom button of the general result page. It shows the
                    // one-touch page with an empty bar, a fresh adapter and a queue rebuilt from
                    // checkupList, then gives the start button back START_BTN_ID; it does not
                    // start a run, a second tap does.
                    case RETRY_ONE_TOUCH: {
                        singleItemLayout.setVisibility(View.GONE);
                        oneTouchLayer.setVisibility(View.VISIBLE);
                        singleItemAdvLayout.setVisibility(View.GONE);
                        oneTouchAdvLayer.setVisibility(View.GONE);
                        progressBar.setProgress(0);
                        setProgressValue(0);
                        setProgressBarDrawable(R.drawable.progressbar_onboarding_stay, progressBar);
                        adapter = new TestItemAdapter(getActivity(), checkupList, ORI_WIDTH, HEIGHT_PIXELS, listView);
                        listView.setAdapter(adapter);

                        testedElements = new ArrayList<>();
                        List<Integer> itemIds = new ArrayList<>();
                        for (Checkup checkup : checkupList) {
                            itemIds.add(checkup.itemId);
                        }

                        // The queue follows ONE_TOUCH_SORT, not checkupList: with a sort order of
                        // ids 5, 2, 9 and a list holding 9 and 5, the queue is 5 then 9. Listed
                        // ids missing from the sort order are never queued.
                        for (int i = 0; i < Constants.ONE_TOUCH_SORT.length; i++)
                            if (itemIds.contains(Constants.ONE_TOUCH_SORT[i])) {
                                testedElements.add(Constants.ONE_TOUCH_SORT[i]);
                            }
                        examCount = testedElements.size();
                        testCount = 0;
                        nextBtn.setText(R.string.LOCALIZE_COMMON_TEST_SKIP);
                        nextBtn.setId(NEXT_BTN_ID);
                        singleItemLayout.setVisibility(View.GONE);
                        oneTouchLayer.setVisibility(View.VISIBLE);
                        startImagBtn.setId(START_BTN_ID);
                        return;
                    }
                    // Same reset for the advanced page. The next button gets NEXT_BTN_ID rather
                    // than NEXT_BTN_ADV_ID, and both ids share one case below, so its behaviour is
                    // the same either way.
                    case RETRY_ONE_TOUCH_ADV: {
                        singleItemAdvLayout.setVisibility(View.GONE);
                        oneTouchAdvLayer.setVisibility(View.VISIBLE);
                        progressBarAdv.setProgress(0);
                        setProgressValue(0);
                        setProgressBarDrawable(R.drawable.progressbar_onboarding_stay, progressBarAdv);
                        adapterAdv = new TestItemAdapter(getActivity(), checkupAdvList, ORI_WIDTH, HEIGHT_PIXELS, listViewAdv);
                        adapterAdv.setAdv(true);
                        listViewAdv.setAdapter(adapterAdv);
                        testedAdvElements = new ArrayList<>();
                        List<Integer> itemAdvIds = new ArrayList<>();
                        for (Checkup checkup : checkupAdvList) {
                            itemAdvIds.add(checkup.itemId);
                        }

                        for (int i = 0; i < Constants.ONE_TOUCH_SORT.length; i++)
                            if (itemAdvIds.contains(Constants.ONE_TOUCH_SORT[i])) {
                                testedAdvElements.add(Constants.ONE_TOUCH_SORT[i]);
                            }
                        examAdvCount = testedAdvElements.size();
                        testAdvCount = 0;
                        nextBtnAdv.setText(R.string.LOCALIZE_COMMON_TEST_SKIP);
                        nextBtnAdv.setId(NEXT_BTN_ID);
                        singleItemAdvLayout.setVisibility(View.GONE);
                        oneTouchAdvLayer.setVisibility(View.VISIBLE);
                        singleItemLayout.setVisibility(View.GONE);
                        oneTouchLayer.setVisibility(View.GONE);
                        startImagBtnAdv.setId(START_BTN_ADV_ID);
                        return;
                    }
                    // The button labelled skip only switches to the result grid of the section on
                    // screen; it leaves the queue and the run state untouched.
                    case NEXT_BTN_ID:
                    case NEXT_BTN_ADV_ID: {
                        if (isCurrentAdv == false) {
                            singleItemLayout.setVisibility(View.VISIBLE);
                            oneTouchLayer.setVisibility(View.GONE);
                            singleItemAdvLayout.setVisibility(View.GONE);
                            oneTouchAdvLayer.setVisibility(View.GONE);
                        } else {
                            singleItemAdvLayout.setVisibility(View.VISIBLE);
                            oneTouchAdvLayer.setVisibility(View.GONE);
                            singleItemLayout.setVisibility(View.GONE);
                            oneTouchLayer.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    };
    /**
     * Request codes routed in onActivityResult; TestResultGrid uses the literal 4657, which equals
     * REQUEST_SINGLE_TEST.
     */
    private final int REQUEST_SINGLE_TEST = 4657;
    private final int REQUEST_ONE_TOUCH_TEST = 4658;
    private final int REQUEST_SOGIGO_LOGIN = 4659;
    private final int REQUEST_SOGIGO_REGISTER = 4660;
    private final int REQUEST_REPORT_ACTIVITY_TREE_NEXT = 4662;

    /**
     * Posted to the UI thread. It picks the bar of the running section, or from isCurrentAdv when
     * no run is active, at the moment it runs.
     */
    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            if ((isRunning ? isRunAdv : isCurrentAdv) == false) {
                percentageTv.setText(curProgressValue + "%");
                // The bar's maximum is PROGRESS_MAX, 1000, so the percentage is scaled by 10: 37
                // percent animates from the bar's current progress to 370 over one second.
                int endValue = (int) 10 * curProgressValue;
                Animation animation = new ProgressBarAnimation(progressBar, progressBar.getProgress(), endValue);
                animation.setDuration(1000);
                progressBar.startAnimation(animation);
            } else {
                percentageTvAdv.setText(curProgressValue + "%");
                int endValue = (int) 10 * curProgressValue;
                Animation animation = new ProgressBarAnimation(progressBarAdv, progressBarAdv.getProgress(), endValue);
                animation.setDuration(1000);
                progressBarAdv.startAnimation(animation);
            }
        }
    };

    /**
     * Adds one step to the percentage, synchronized with setProgressValue. Steps arriving after
     * the run has stopped are dropped, and the sum is capped at 100 so the label never shows more
     * than 100 percent.
     */
    private synchronized void addProgress(int tick) {
        if (!isRunning) return;
        curProgressValue += tick;
        if (curProgressValue >= 100)
            curProgressValue = 100;
        activity.runOnUiThread(updateProgress);
    }

    /**
     * Launches one test activity for the worker. The launch happens in the waitingEnd callback of
     * Util.checkForeground and is posted to the UI thread under REQUEST_ONE_TOUCH_TEST, so the
     * result comes back through onActivityResult to showResult and then releases waiting().
     */
    private void changeActivity(final Class<?> cls, final int itemId) {
        Util.checkForeground(new Util.IRunCallback() {
            @Override
            public void waitingEnd() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent mIntent = new Intent(activity, cls);
                        mIntent.putExtra("itemId", itemId);
                        mIntent.putExtra("isOneClickTesting", true);
                        startActivityForResult(mIntent, REQUEST_ONE_TOUCH_TEST);
                    }
                });
            }

            @Override
            public void waitingInterval() {
                if (activity == null || activity.isFinishing())
                    return;
            }
        });
    }

    /**
     * Slides the drawer off to the left and fades the shadow. isDrawerOpen is cleared first, so
     * the opening animation's update listener, which checks it, stops raising the shadow, while
     * this animation's listeners give way in turn if the drawer is reopened before they finish.
     */
    private void closeDrawer() {
        isDrawerOpen = false;
        if (Build.VERSION.SDK_INT >= 19) {
            drawerLayer.animate().translationX(backgroundLayer.calW(-ORI_WIDTH))
                    .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animation) {
                            if (isDrawerOpen == true) {
                                return;
                            }
                            // The animator's fraction runs from 0 to 1, so the shadow fades from
                            // 0.59 to 0; halfway it is (1 - 0.5) * 0.59 = 0.295.
                            shadowLayer.setAlpha((1.0F - (Float) animation.getAnimatedValue()) * 0.59F);
                        }
                    })
                    .setListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            Log.e("debug", "onAnimationEnd");
                            if (isDrawerOpen == true) {
                                return;
                            }
                            // Hiding the shadow at the end takes it out of drawing until the
                            // drawer is opened again.
                            shadowLayer.setVisibility(View.GONE);
                        }
                    });
        } else {
            // Below API 19 a plain 100 ms ObjectAnimator is used, and the shadow is set once to 1
            // - 0.59 = 0.41 rather than faded.
            ObjectAnimator animator = ObjectAnimator.ofFloat(drawerLayer, View.TRANSLATION_X, new float[]{backgroundLayer
                    .calW(-ORI_WIDTH)}).setDuration(100L);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (isDrawerOpen == true) {
                        return;
                    }
                    shadowLayer.setAlpha(1.0F - 0.59F);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    Log.e("debug", "onAnimationEnd");
                    if (isDrawerOpen == true) {
                        return;
                    }
                    shadowLayer.setVisibility(View.GONE);
                }
            });
            animator.start();
        }
    }

    /**
     * Builds the sign-in notice, hidden, on top of backgroundLayer. The empty click listener makes
     * the transparent full-size overlay take every tap, so the page below cannot be used while it
     * shows. Its two actions open the sign-in or registration activity under request codes whose
     * results trigger sendUpdateBroadcast in onActivityResult, and hide the notice.
     */
    private void drawLoginNotice() {
        loginNoticeLayer = new Layer(getActivity(), Width, Height);
        loginNoticeLayer.setBackgroundColor(Color.TRANSPARENT);
        loginNoticeLayer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
        // Borrows oneTouchLayer to make the layout params, so this must run after genOneTouch, as
        // onGlobalLayout orders it.
        RelativeLayout.LayoutParams layoutParams = oneTouchLayer.generateNewLayout(0, 0, MATCH_PARENT, MATCH_PARENT, false);
        backgroundLayer.addView(loginNoticeLayer, layoutParams);
        Layer cardLayer = new Layer(getActivity(), Width, Height);
        cardLayer.setBackgroundResource(R.drawable.gps_info_block);
        // The card starts at y 500 and is 800 units tall for members, 700 otherwise.
        loginNoticeLayer.addLayer(cardLayer, 100, 500, 880, Constants.is_member ? 800 : 700);
        TextView titleTv = customizeTextView(getString(R.string.LOCALIZE_CHECKVIEW_ALERT_PROFESSIONAL_TITLE),
                TEXT_SIZE, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
        loginNoticeLayer.addLayer(titleTv, 200, 600, 680, WRAP_CONTENT);
        Button signInBtn = customizeButton(1, getString(R.string.LOCALIZE_CHECKVIEW_ALERT_PROFESSIONAL_SIGN_IN),
                new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent loginIntent = new Intent(getActivity(), SogigoLoginActivity.class);
                        startActivityForResult(loginIntent, REQUEST_SOGIGO_LOGIN);
                        loginNoticeLayer.setVisibility(View.GONE);
                    }
                });
        ImageView closeBtn = new ImageView(getActivity());
        closeBtn.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.ic_close));
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                loginNoticeLayer.setVisibility(View.GONE);
            }
        });
        loginNoticeLayer.addSquareLayer(closeBtn, 880, 540, 60);
        signInBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
        signInBtn.setTextColor(Color.WHITE);
        signInBtn.setBackgroundResource(R.drawable.button_battery_fill);
        loginNoticeLayer.addLayer(signInBtn, 290, 900, 500, 120);
        TextView signUpTv = customizeTextView(getString(R.string.LOCALIZE_CHECKVIEW_ALERT_PROFESSIONAL_SIGN_UP),
                TEXT_SIZE, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
        signUpTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent registerIntent = new Intent(getActivity(), SogigoRegisterActivity.class);
                startActivityForResult(registerIntent, REQUEST_SOGIGO_REGISTER);
                loginNoticeLayer.setVisibility(View.GONE);
            }
        });
        loginNoticeLayer.addLayer(signUpTv, 200, 1100, 680, WRAP_CONTENT);
        loginNoticeLayer.setVisibility(View.GONE);
        return;
    }

    /**
     * Builds the general result page: a scrolling grid of result cells, a bottom button with id
     * RETRY_ONE_TOUCH that returns to the one-touch page through onClickListener, and the two
     * section tabs with general selected. singleItemLayer must exist before layoutResultGrid,
     * which clears and fills it.
     */
    private void genBtn() {
        singleItemLayout = new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS - 100);
        RelativeLayout.LayoutParams layoutParams = singleItemLayout.generateNewLayout(0, 0, MATCH_PARENT, MATCH_PARENT, false);
        backgroundLayer.addView(singleItemLayout, layoutParams);
        singleItemLayer = new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS - 100);

        FrameLayout.LayoutParams wrapParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(singleItemLayer);

        layoutResultGrid();

        // The scroll area starts at y 160 and is 1920 - 120 - 200 = 1600 units tall, ending above
        // the bottom button.
        singleItemLayout.addLayer(scrollView, 0, 160, MATCH_PARENT, (int) (ORI_HEIGHT - TITLE_BAR_HEIGHT - BOTTOM_BTN_HEIGHT));

        Button oneBottomButton = customizeButton(RETRY_ONE_TOUCH, getString(R.string.LOCALIZE_ONETOUCH_START), onClickListener);
        oneBottomButton.setBackgroundResource(R.drawable.button_202505);
        oneBottomButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        oneBottomButton.setTextColor(mainColor);
        RelativeLayout.LayoutParams oneBottomParam = singleItemLayout.generateNewLayout(0, 0, MATCH_PARENT, BOTTOM_BTN_HEIGHT, true);
        oneBottomParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        oneBottomParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        singleItemLayout.addView(oneBottomButton, oneBottomParam);

        // 置中起始按鈕
        TextPaint paint = oneBottomButton.getPaint();
        String str = oneBottomButton.getText().toString();
        // Measures the label's width as one line so the icon can sit just left of the centred
        // text.
        float textWidth = new StaticLayout(str, paint, Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false).getLineWidth(0);
        ImageView icon = new ImageView(requireContext());
        icon.setImageResource(R.drawable.one_click);
        icon.setImageTintList(ColorStateList.valueOf(mainColor));
        RelativeLayout.LayoutParams playParams = singleItemLayout.generateNewLayout(0, 0, 80, 80, true);
        playParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        playParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        // The left margin is half the width left beside the text, less 160: for a text width of
        // 300 it is (1080 - 300) / 2 - 160 = 230. The bottom margin of 60 centres the 80-unit icon
        // in the 200-unit button.
        playParams.setMargins(singleItemLayout.calW((int) ((ORI_WIDTH - textWidth) / 2f - 160)), 0, 0, singleItemLayout.calH((BOTTOM_BTN_HEIGHT - 80) / 2));
        singleItemLayout.addView(icon, playParams);

        // 偵測項目分類按鈕框
        TextView leftText = customizeTextView(getString(R.string.LOCALIZE_ONGOING_GENERAL_TEST),
                18, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
        leftText.setBackgroundResource(R.drawable.test_item_selected);
        leftText.setTypeface(leftText.getTypeface(), Typeface.BOLD);
        setTvResizeAndOneLine(leftText);
        singleItemLayout.addLayer(leftText, 150, TEST_ITEM_PADDING, 465, 110);
        TextView rightText = customizeTextView(getString(R.string.LOCALIZE_ONGOING_ADVANCED_TEST),
                18, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
        rightText.setBackgroundResource(R.drawable.test_item);
        rightText.setTypeface(rightText.getTypeface(), Typeface.BOLD);
        // Switches to the advanced result page. Without a stored token the login notice appears,
        // but only while Constants.isShowLogin is still false, and the first showing sets it to
        // true.
        rightText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isDrawerOpen == true) {
                    closeDrawer();
                } else {
                    isCurrentAdv = true;
                    singleItemLayout.setVisibility(View.GONE);
                    singleItemAdvLayout.setVisibility(View.VISIBLE);
                    oneTouchAdvLayer.setVisibility(View.GONE);
                    oneTouchLayer.setVisibility(View.GONE);
                    // if the member is not login, he can't do the advanced checkup
                    if (SogigoLoginActivity.getSogigoToken(getActivity()).isEmpty() &&
                            Constants.isShowLogin == false) {
                        loginNoticeLayer.setVisibility(View.VISIBLE);
                        loginNoticeLayer.bringToFront();
                        Constants.isShowLogin = true;
                    }
                }
                return;
            }
        });
        setTvResizeAndOneLine(rightText);
        singleItemLayout.addLayer(rightText, 150 + 465, TEST_ITEM_PADDING, 465, 110);
    }
    /**
     * Main theme colour, read in onCreate, which runs before the layout pass that builds the
     * buttons and icons tinted with it.
     */
    private int mainColor;


    /**
     * Builds the advanced result page the same way, over the advanced background with a white
     * strip 140 units tall behind the tabs. Only the general tab gets a listener; it switches back
     * to the general result page and sets isCurrentAdv to false.
     */
    private void genBtnAdv() {
        singleItemAdvLayout = new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS - 100);
        singleItemAdvLayout.setBackgroundResource(R.drawable.advanced_background);
        RelativeLayout.LayoutParams layoutParams = singleItemAdvLayout.generateNewLayout(0, 0, MATCH_PARENT, MATCH_PARENT, false);
        backgroundLayer.addView(singleItemAdvLayout, layoutParams);
        singleItemAdvLayer = new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS - 100);

        FrameLayout.LayoutParams wrapParams = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        ScrollView scrollView = new ScrollView(getActivity());
        scrollView.addView(singleItemAdvLayer);

        layoutResultGridAdv();

        singleItemAdvLayout.addLayer(scrollView, 0, 160, MATCH_PARENT, (int) (ORI_HEIGHT - TITLE_BAR_HEIGHT - BOTTOM_BTN_HEIGHT));

        Button oneBottomButton = customizeButton(RETRY_ONE_TOUCH_ADV, getString(R.string.LOCALIZE_ONETOUCH_START), onClickListener);
        oneBottomButton.setBackgroundResource(R.drawable.button_202505);
        oneBottomButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        oneBottomButton.setTextColor(mainColor);
        RelativeLayout.LayoutParams oneBottomParam = singleItemAdvLayout.generateNewLayout(0, BUTTON_HEIGHT_POS, MATCH_PARENT, BOTTOM_BTN_HEIGHT, true);
        oneBottomParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        oneBottomParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        singleItemAdvLayout.addView(oneBottomButton, oneBottomParam);

        // 置中起始按鈕
        TextPaint paint = oneBottomButton.getPaint();
        String str = oneBottomButton.getText().toString();
        float textWidth = new StaticLayout(str, paint, Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false).getLineWidth(0);
        ImageView icon = new ImageView(requireContext());
        icon.setImageResource(R.drawable.one_click);
        icon.setImageTintList(ColorStateList.valueOf(mainColor));
        RelativeLayout.LayoutParams playParams = singleItemAdvLayout.generateNewLayout(0, 0, 80, 80, true);
        playParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        playParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        playParams.setMargins(singleItemAdvLayout.calW((int) ((ORI_WIDTH - textWidth) / 2f - 160)), 0, 0, singleItemAdvLayout.calH((BOTTOM_BTN_HEIGHT - 80) / 2));
        singleItemAdvLayout.addView(icon, playParams);

        ImageView layItem = new ImageView(getContext());
        layItem.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams layItemParam = singleItemAdvLayout.generateNewLayout(0, 0, MATCH_PARENT, 140, true);
        singleItemAdvLayout.addView(layItem, layItemParam);
        // 偵測項目分類按鈕框
        TextView leftText = customizeTextView(getString(R.string.LOCALIZE_ONGOING_GENERAL_TEST),
                18, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
        leftText.setBackgroundResource(R.drawable.test_item);
        leftText.setTypeface(leftText.getTypeface(), Typeface.BOLD);
        setTvResizeAndOneLine(leftText);
        singleItemAdvLayout.addLayer(leftText, 150, TEST_ITEM_PADDING, 465, 110);

        leftText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (!isDrawerOpen) {
                    isCurrentAdv = false;
                    singleItemLayout.setVisibility(View.VISIBLE);
                    singleItemAdvLayout.setVisibility(View.GONE);
                    oneTouchAdvLayer.setVisibility(View.GONE);
                    oneTouchLayer.setVisibility(View.GONE);
                } else {
                    closeDrawer();
                }
            }
        });
        TextView rightText = customizeTextView(getString(R.string.LOCALIZE_ONGOING_ADVANCED_TEST),
                18, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
        rightText.setBackgroundResource(R.drawable.test_item_selected);
        rightText.setTypeface(rightText.getTypeface(), Typeface.BOLD);
        setTvResizeAndOneLine(rightText);
        singleItemAdvLayout.addLayer(rightText, 150 + 465, TEST_ITEM_PADDING, 465, 110);
    }

    /**
     * Builds the drawer: a black shadow layer starting fully transparent, a drawer layer holding a
     * 500-unit menu and a 580-unit close area that together fill the 1080-unit width, and the
     * drawer button. The menu holds the report entry and, for zh-TW with repair enabled, the
     * repair entry.
     */
    @SuppressLint("WrongConstant")
    private void genDrawer() {
        shadowLayer = new Layer(getActivity(), Width, Height);
        drawerLayer = new Layer(getActivity(), Width, Height);
        Layer menuLayer = new Layer(getActivity(), Width, Height);
        RelativeLayout closeArea = new Layer(getActivity(), Width, Height);

        menuLayer.setOnClickListener(drawerClickListener);
        closeArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isDrawerOpen == true) {
                    closeDrawer();
                }
            }
        });
        shadowLayer.setBackgroundColor(Color.BLACK);
        shadowLayer.setAlpha(0.0f);
        drawerLayer.setBackgroundColor(Color.TRANSPARENT);
        drawerLayer.addLayer(menuLayer, 0, 0, 500, MATCH_PARENT);
        drawerLayer.addLayer(closeArea, 500, 0, 580, MATCH_PARENT);

        ImageView reportIcon = new ImageView(getActivity());
        reportIcon.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.ic_drawer_report));
        reportIcon.setId(DRAWER_ID_IMAGE_REPORT);
        menuLayer.addLayer(reportIcon, 50, 210, 70, 100);

        tvReport = customizeTextView(getString(R.string.LOCALIZE_CHECKUP_REPORT_TITLE), TEXT_SIZE, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
        tvReport.setId(DRAWER_ID_TEXT_REPORT);
        tvReport.setOnClickListener(drawerClickListener);
        menuLayer.addLayer(tvReport, 180, 210, WRAP_CONTENT, 100);

        boolean isRepair = Constants.repairConfig != null && Constants.repairConfig.isEnabled();
        boolean isInsurance = Constants.insuranceConfig != null && Constants.insuranceConfig.isEnabled();

        if (isRepair && isChinese) {
            ImageView repairIcon = new ImageView(getActivity());
            repairIcon.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.ic_drawer_repair));
            repairIcon.setId(DRAWER_ID_IMAGE_REPAIR);
            menuLayer.addLayer(repairIcon, 50, 410, 70, 100);

            tvRepair = customizeTextView(getString(R.string.LOCALIZE_ONGOING_DRAWER_REPAIR), TEXT_SIZE, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
            tvRepair.setId(DRAWER_ID_TEXT_REPAIR);
            tvRepair.setOnClickListener(drawerClickListener);
            menuLayer.addLayer(tvRepair, 180, 410, WRAP_CONTENT, 100);
        }

        ImageView drawerBtn = new ImageView(getActivity());
        drawerBtn.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.btn_report));
        drawerBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isDrawerOpen == true) {
                    closeDrawer();
                } else if (isRunning == false) {
                    if (isCurrentAdv == true) {
                        menuLayer.setBackgroundResource(R.drawable.drawer_bg_adv);
                        if ((ImageView) menuLayer.findViewById(DRAWER_ID_IMAGE_REPORT) != null)
                            ((ImageView) menuLayer.findViewById(DRAWER_ID_IMAGE_REPORT)).setColorFilter(Color.WHITE);
                        if ((ImageView) menuLayer.findViewById(DRAWER_ID_IMAGE_INSURANCE) != null)
                            ((ImageView) menuLayer.findViewById(DRAWER_ID_IMAGE_INSURANCE)).setColorFilter(Color.WHITE);
                        if ((ImageView) menuLayer.findViewById(DRAWER_ID_IMAGE_REPAIR) != null)
                            ((ImageView) menuLayer.findViewById(DRAWER_ID_IMAGE_REPAIR)).setColorFilter(Color.WHITE);
                        if ((TextView) menuLayer.findViewById(DRAWER_ID_TEXT_REPAIR) != null)
                            ((TextView) menuLayer.findViewById(DRAWER_ID_TEXT_REPAIR)).setTextColor(Color.WHITE);
                        if ((TextView) menuLayer.findViewById(DRAWER_ID_TEXT_REPORT) != null)
                            ((TextView) menuLayer.findViewById(DRAWER_ID_TEXT_REPORT)).setTextColor(Color.WHITE);
                        if ((TextView) menuLayer.findViewById(DRAWER_ID_TEXT_INSURANCE) != null)
                            ((TextView) menuLayer.findViewById(DRAWER_ID_TEXT_INSURANCE)).setTextColor(Color.WHITE);
                        if ((ImageView) menuLayer.findViewById(DRAWER_ID_IMAGE_ACTIVITY) != null)
                            ((ImageView) menuLayer.findViewById(DRAWER_ID_IMAGE_ACTIVITY)).setColorFilter(Color.WHITE);
                        if ((TextView) menuLayer.findViewById(DRAWER_ID_TEXT_ACTIVITY_FROM_ONGOING) != null)
                            ((TextView) menuLayer.findViewById(DRAWER_ID_TEXT_ACTIVITY_FROM_ONGOING)).setTextColor(Color.WHITE);
                    } else {
                        menuLayer.setBackgroundResource(R.drawable.drawer_bg_general);
                        if ((ImageView) menuLayer.findViewById(DRAWER_ID_IMAGE_REPORT) != null)
                            ((ImageView) menuLayer.findViewById(DRAWER_ID_IMAGE_REPORT)).setColorFilter(Color.BLACK);
                        if ((ImageView) menuLayer.findViewById(DRAWER_ID_IMAGE_INSURANCE) != null)
                            ((ImageView) menuLayer.findViewById(DRAWER_ID_IMAGE_INSURANCE)).setColorFilter(Color.BLACK);
                        if ((ImageView) menuLayer.findViewById(DRAWER_ID_IMAGE_REPAIR) != null)
                            ((ImageView) menuLayer.findViewById(DRAWER_ID_IMAGE_REPAIR)).setColorFilter(Color.BLACK);
                        if ((TextView) menuLayer.findViewById(DRAWER_ID_TEXT_REPAIR) != null)
                            ((TextView) menuLayer.findViewById(DRAWER_ID_TEXT_REPAIR)).setTextColor(Color.BLACK);
                        if ((TextView) menuLayer.findViewById(DRAWER_ID_TEXT_REPORT) != null)
                            ((TextView) menuLayer.findViewById(DRAWER_ID_TEXT_REPORT)).setTextColor(Color.BLACK);
                        if ((TextView) menuLayer.findViewById(DRAWER_ID_TEXT_INSURANCE) != null)
                            ((TextView) menuLayer.findViewById(DRAWER_ID_TEXT_INSURANCE)).setTextColor(Color.BLACK);
                        if ((ImageView) menuLayer.findViewById(DRAWER_ID_IMAGE_ACTIVITY) != null)
                            ((ImageView) menuLayer.findViewById(DRAWER_ID_IMAGE_ACTIVITY)).setColorFilter(Color.BLACK);
                        if ((TextView) menuLayer.findViewById(DRAWER_ID_TEXT_ACTIVITY_FROM_ONGOING) != null)
                            ((TextView) menuLayer.findViewById(DRAWER_ID_TEXT_ACTIVITY_FROM_ONGOING)).setTextColor(Color.BLACK);
                    }
                    shadowLayer.setVisibility(View.VISIBLE);
                    shadowLayer.setAlpha(0.0f);
                    isDrawerOpen = true;
                    // isDrawerOpen is set before the animation, so its update listener raises the
                    // shadow from 0 to 0.59 with the animated fraction until a close started
                    // midway takes over.
                    if (Build.VERSION.SDK_INT >= 19) {
                        drawerLayer.animate().translationX(backgroundLayer.calW(ORI_WIDTH))
                                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        if (isDrawerOpen == true) {
                                            shadowLayer.setAlpha(0.59F * (Float) animation.getAnimatedValue());
                                        }
                                    }
                                });
                    } else {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(drawerLayer, View.TRANSLATION_X, new float[]{backgroundLayer
                                .calW(ORI_WIDTH)}).setDuration(100L);
                        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            public void onAnimationUpdate(ValueAnimator animation) {
                                if (isDrawerOpen == true) {
                                    shadowLayer.setAlpha(0.59F);
                                }
                            }
                        });
                        animator.start();
                    }
                }
            }
        });
        // Added in this order so the shadow covers the pages, the drawer covers the shadow, and
        // the button, added last, stays on top of both. The drawer starts at x -1080, fully left
        // of the screen, and opening slides it in by the frame width.
        backgroundLayer.addLayer(shadowLayer, 0, 0, MATCH_PARENT, MATCH_PARENT);
        backgroundLayer.addLayer(drawerLayer, -ORI_WIDTH, 0, ORI_WIDTH, MATCH_PARENT);
        backgroundLayer.addLayer(drawerBtn, 50, 50, 65, 65);
    }

    /**
     * Lists which items a one-touch run can launch. The worker checks indexOfKey, so a queued id
     * without an entry here is removed from the queue with no activity and no result, adding
     * nothing to the progress. Ids 36 and 37 both map to TestView_Mic, and 59 and 60 both to
     * TestView_MicAdvanced.
     */
    private SparseArray<Object> genMapping() {
        SparseArray<Object> mapping = new SparseArray<Object>();

        mapping.put(0, TestView_Multitouch.class);
        mapping.put(1, TestView_DeadZone.class);
        mapping.put(2, TestView_DeadPixal.class);
        mapping.put(3, TestView_Earphone.class);
        mapping.put(4, TestView_Speaker.class);
        mapping.put(5, TestView_Call.class);
        mapping.put(6, TestView_PhoneJack.class);
        mapping.put(7, TestView_Direction.class);
        mapping.put(8, TestView_Gyro.class);
        mapping.put(9, TestView_Approach.class);
        mapping.put(10, TestView_Compass.class);
        mapping.put(11, TestView_HDD.class);
        mapping.put(12, TestView_Memory.class);
        mapping.put(13, TestView_SPEC.class);
        mapping.put(14, TestView_CPU.class);
        mapping.put(15, TestView_Camera.class);
        mapping.put(16, TestView_BCamera.class);
        mapping.put(17, TestView_Vibrator.class);
        mapping.put(18, TestView_Flash.class);
        mapping.put(19, TestView_GPS.class);
        mapping.put(20, TestView_Cellular.class);
        mapping.put(22, TestView_WiFi.class);
        mapping.put(24, TestView_Bluetooth.class);
        mapping.put(27, TestView_HomeBtn.class);
        mapping.put(29, TestView_VolBtn.class);
        mapping.put(30, TestView_PowerBtn.class);
        mapping.put(31, TestView_Receiver.class);
        mapping.put(32, TestView_Temperature.class);
        mapping.put(33, TestView_Humidity.class);
        mapping.put(34, TestView_Pressure.class);
        mapping.put(35, TestView_StepCounter.class);
        mapping.put(36, TestView_Mic.class);
        mapping.put(37, TestView_Mic.class);
        mapping.put(38, TestView_USB.class);
        mapping.put(45, TestView_Light.class);
        mapping.put(48, TestView_Root.class);
        mapping.put(49, TestView_NFC.class);
        mapping.put(52, TestView_Fingerprint.class);
        mapping.put(71, TestView_SpenDeadZone.class);
        mapping.put(72, TestView_KNOX.class);
        mapping.put(549, TestView_NfcAdvanced.class);
        mapping.put(502, TestView_DeadZoneAdvanced.class);
        mapping.put(519, TestView_GpsAdvanced.class);
        mapping.put(89, TestView_ScreenDisplay.class);
        mapping.put(55, TestView_SpeakerAdvanced.class);
        mapping.put(56, TestView_ReceiverAdvanced.class);
        mapping.put(59, TestView_MicAdvanced.class);
        mapping.put(60, TestView_MicAdvanced.class);
        mapping.put(507, TestView_DirectionAdvanced.class);
        mapping.put(508, TestView_GyroAdvanced.class); // Gyroscope
        mapping.put(510, TestView_CompassAdvanced.class);
        mapping.put(520, TestView_CellularSpeed.class); // CellularSpeed
        mapping.put(522, TestView_WifiSpeed.class); // WifiSpeed
        return mapping;
    }

    /**
     * Builds the general one-touch page: tabs, progress bar, start button, hidden running
     * controls, item list and bottom button. Its advanced tab shows the advanced one-touch page
     * and, as on the result page, the login notice once without a token. The adapter is built from
     * checkupList, so queryCheckup must have run first.
     */
    private void genOneTouch() {
        WIDTH_PIXELS = getResources().getDisplayMetrics().widthPixels;
        HEIGHT_PIXELS = getResources().getDisplayMetrics().heightPixels;
        oneTouchLayer = new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS - 100);
        RelativeLayout.LayoutParams layoutParams = oneTouchLayer.generateNewLayout(0, 0, MATCH_PARENT, MATCH_PARENT, false);
        backgroundLayer.addView(oneTouchLayer, layoutParams);

        // 偵測項目分類按鈕框
        TextView leftText = customizeTextView(getString(R.string.LOCALIZE_ONGOING_GENERAL_TEST),
                18, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
        // Id 16 lets the progress bar below be placed with RelativeLayout.BELOW.
        leftText.setId(16);
        leftText.setBackgroundResource(R.drawable.test_item_selected);
        leftText.setTypeface(leftText.getTypeface(), Typeface.BOLD);
        setTvResizeAndOneLine(leftText);
        oneTouchLayer.addLayer(leftText, 150, TEST_ITEM_PADDING, 465, 110);

        TextView rightText = customizeTextView(getString(R.string.LOCALIZE_ONGOING_ADVANCED_TEST),
                18, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
        rightText.setBackgroundResource(R.drawable.test_item);
        rightText.setTypeface(rightText.getTypeface(), Typeface.BOLD);
        rightText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isDrawerOpen == true) {
                    closeDrawer();
                } else {
                    isCurrentAdv = true;
                    singleItemLayout.setVisibility(View.GONE);
                    singleItemAdvLayout.setVisibility(View.GONE);
                    oneTouchLayer.setVisibility(View.GONE);
                    oneTouchAdvLayer.setVisibility(View.VISIBLE);
                    // if the member is not login, he can't do the advanced checkup
                    if (SogigoLoginActivity.getSogigoToken(getActivity()).isEmpty() &&
                            Constants.isShowLogin == false) {
                        loginNoticeLayer.setVisibility(View.VISIBLE);
                        loginNoticeLayer.bringToFront();
                        Constants.isShowLogin = true;
                    }
                }
                return;
            }
        });
        setTvResizeAndOneLine(rightText);
        oneTouchLayer.addLayer(rightText, 150 + 465, TEST_ITEM_PADDING, 465, 110);

        // 進度條
        progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setRotation(270);
        progressBar.setMax(PROGRESS_MAX);
        progressBar.setProgress(0);
        setProgressBarDrawable(R.drawable.progressbar_onboarding_stay, progressBar);
        RelativeLayout.LayoutParams progressParam1 = oneTouchLayer.generateNewLayout(0, 0, MATCH_PARENT, PROGRESS_HEIGHT, true);
        progressParam1.addRule(RelativeLayout.BELOW, 16);
        oneTouchLayer.addView(progressBar, progressParam1);

        // 執行/暫停按鈕
        startImagBtn = new ImageView(getActivity());
        startImagBtn.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.icon_play));
        startImagBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        startImagBtn.setId(START_BTN_ID);
        startImagBtn.setOnClickListener(onClickListener);
        startImagBtn.setColorFilter(getResources().getColor(R.color.colorMain));
        // The start button sits at y 30 + 270 = 300; the advanced page reaches the same 300 as 30
        // + 120 + 250 - 100.
        oneTouchLayer.addLayer(startImagBtn, 0, ONETOUCH_PADDING_TOP + 270, MATCH_PARENT, IMAGE_BTN_HEIGHT);

        // The running controls overlap the start button's area, from y 197 to 597; onStartClick
        // shows them and hides the start button, and onPauseClick or the end of a run swaps them
        // back.
        runningLayout = new LinearLayout(getActivity());
        runningLayout.setOrientation(LinearLayout.VERTICAL);
        oneTouchLayer.addLayer(runningLayout, 0, 197, MATCH_PARENT, 400);

        pauseBtn = new ImageView(getActivity());
        pauseBtn.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.icon_stop));
        pauseBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pauseBtn.setId(PAUSE_BTN_ID);
        pauseBtn.setOnClickListener(onClickListener);
        percentageTv = customizeTextView("0%", 46, Color.TRANSPARENT, Gravity.CENTER,
                Color.BLACK);
        // Both children get height 0 with weight 1, so each takes half of the 400 units.
        LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0);
        imgLayoutParams.weight = 1;
        runningLayout.addView(percentageTv, imgLayoutParams);
        runningLayout.addView(pauseBtn, imgLayoutParams);
        runningLayout.setVisibility(View.GONE);

        // 測試項目框
        LinearLayout itemLayout = new LinearLayout(getActivity());
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        // The item list starts at y 30 + 620 = 650, the same as the advanced page's 30 + 120 +
        // 500.
        oneTouchLayer.addLayer(itemLayout, 0, ONETOUCH_PADDING_TOP + 620, MATCH_PARENT, TEST_ITEM_HEIGHT);

        nextBtn = customizeButton(NEXT_BTN_ID, activity.getString(R.string.LOCALIZE_COMMON_TEST_SKIP), onClickListener);
        nextBtn.setTag(START_BTN_ID);
        nextBtn.setBackgroundResource(R.drawable.button_202505);
        nextBtn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        nextBtn.setTextColor(mainColor);
        RelativeLayout.LayoutParams nextBtnParam = oneTouchLayer.generateNewLayout(0, 0, MATCH_PARENT, BOTTOM_BTN_HEIGHT, true);
        nextBtnParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        nextBtnParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        oneTouchLayer.addView(nextBtn, nextBtnParam);


        // 置中一鍵檢測按鈕
        TextPaint paint = nextBtn.getPaint();
        String str = nextBtn.getText().toString();
        float textWidth = new StaticLayout(str, paint, Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false).getLineWidth(0);
        ImageView icon = new ImageView(requireContext());
        icon.setImageResource(R.drawable.one_click_list);
        icon.setImageTintList(ColorStateList.valueOf(mainColor));
        RelativeLayout.LayoutParams playParams = oneTouchLayer.generateNewLayout(0, 0, 80, 80, true);
        playParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        playParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        playParams.setMargins(oneTouchLayer.calW((int) ((ORI_WIDTH - textWidth) / 2f - 160)), 0, 0, oneTouchLayer.calH((BOTTOM_BTN_HEIGHT - 80) / 2));
        oneTouchLayer.addView(icon, playParams);

        listView = new ExpandableListView(getActivity());
        adapter = new TestItemAdapter(getActivity(), checkupList, ORI_WIDTH, HEIGHT_PIXELS, listView);
        listView.setAdapter(adapter);
        listView.setGroupIndicator(null);
        listView.setDividerHeight(0);

        final ViewGroup.LayoutParams listViewLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        itemLayout.addView(listView, listViewLp);

        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the advanced one-touch page like genOneTouch, from checkupAdvList and its own
     * controls, and hides it so the general page shows first. Its general tab sets isCurrentAdv to
     * false and returns to the general one-touch page.
     */
    private void genOneTouchAdv() {
        WIDTH_PIXELS = getResources().getDisplayMetrics().widthPixels;
        HEIGHT_PIXELS = getResources().getDisplayMetrics().heightPixels;
        oneTouchAdvLayer = new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS - 100);
        RelativeLayout.LayoutParams layoutParams = oneTouchAdvLayer.generateNewLayout(0, 0, MATCH_PARENT, MATCH_PARENT, false);
        backgroundLayer.addView(oneTouchAdvLayer, layoutParams);

        ImageView layItem = new ImageView(getContext());
        layItem.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams layItemParam = oneTouchAdvLayer.generateNewLayout(0, 0, MATCH_PARENT, 140, true);
        oneTouchAdvLayer.addView(layItem, layItemParam);

        // 偵測項目分類按鈕框
        TextView leftText = customizeTextView(getString(R.string.LOCALIZE_ONGOING_GENERAL_TEST),
                18, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
        // Id 32 anchors the advanced progress bar below this tab.
        leftText.setId(32);
        leftText.setBackgroundResource(R.drawable.test_item);
        leftText.setTypeface(leftText.getTypeface(), Typeface.BOLD);
        setTvResizeAndOneLine(leftText);
        oneTouchAdvLayer.addLayer(leftText, 150, TEST_ITEM_PADDING, 465, 110);

        leftText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (isDrawerOpen == false) {
                    isCurrentAdv = false;
                    singleItemLayout.setVisibility(View.GONE);
                    singleItemAdvLayout.setVisibility(View.GONE);
                    oneTouchLayer.setVisibility(View.VISIBLE);
                    oneTouchAdvLayer.setVisibility(View.GONE);
                } else {
                    closeDrawer();
                }
            }
        });
        TextView rightText = customizeTextView(getString(R.string.LOCALIZE_ONGOING_ADVANCED_TEST),
                18, Color.TRANSPARENT, Gravity.CENTER, Color.BLACK);
        rightText.setBackgroundResource(R.drawable.test_item_selected);
        setTvResizeAndOneLine(rightText);
        oneTouchAdvLayer.addLayer(rightText, 150 + 465, TEST_ITEM_PADDING, 465, 110);

        // 進度條
        progressBarAdv = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progressBarAdv.setRotation(270);
        progressBarAdv.setMax(PROGRESS_MAX);
        progressBarAdv.setProgress(0);
        setProgressBarDrawable(R.drawable.progressbar_onboarding_stay, progressBarAdv);
        RelativeLayout.LayoutParams progressParam1 = oneTouchAdvLayer.generateNewLayout(0, 0, MATCH_PARENT, PROGRESS_HEIGHT, true);
        progressParam1.addRule(RelativeLayout.BELOW, 32);

        oneTouchAdvLayer.addView(progressBarAdv, progressParam1);

        // 執行/暫停按鈕
        startImagBtnAdv = new ImageView(getActivity());
        startImagBtnAdv.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.icon_play));
        startImagBtnAdv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        startImagBtnAdv.setId(START_BTN_ADV_ID);
        startImagBtnAdv.setOnClickListener(onClickListener);
        startImagBtnAdv.setColorFilter(getResources().getColor(R.color.colorMain));
        oneTouchAdvLayer.addLayer(startImagBtnAdv, 0, (int) (ONETOUCH_PADDING_TOP + TITLE_BAR_HEIGHT + 250 - 100f), MATCH_PARENT, IMAGE_BTN_HEIGHT);

        runningLayoutAdv = new LinearLayout(getActivity());
        runningLayoutAdv.setOrientation(LinearLayout.VERTICAL);
        oneTouchAdvLayer.addLayer(runningLayoutAdv, 0, 197, MATCH_PARENT, 400);

        pauseBtnAdv = new ImageView(getActivity());
        pauseBtnAdv.setImageBitmap(Util.readBitMap(getActivity(), R.drawable.icon_stop));
        pauseBtnAdv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pauseBtnAdv.setId(PAUSE_BTN_ADV_ID);
        pauseBtnAdv.setOnClickListener(onClickListener);
        percentageTvAdv = customizeTextView("0%", 46, Color.TRANSPARENT, Gravity.CENTER,
                Color.WHITE);
        LinearLayout.LayoutParams imgLayoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0);
        imgLayoutParams.weight = (float) 1;
        runningLayoutAdv.addView(percentageTvAdv, imgLayoutParams);
        runningLayoutAdv.addView(pauseBtnAdv, imgLayoutParams);
        runningLayoutAdv.setVisibility(View.GONE);

        // 測試項目框
        LinearLayout itemLayout = new LinearLayout(getActivity());
        itemLayout.setOrientation(LinearLayout.VERTICAL);
        oneTouchAdvLayer.addLayer(itemLayout, 0, ONETOUCH_PADDING_TOP + TITLE_BAR_HEIGHT + PROGRESS_HEIGHT, MATCH_PARENT, TEST_ITEM_HEIGHT);

        nextBtnAdv = customizeButton(NEXT_BTN_ADV_ID, activity.getString(R.string.LOCALIZE_COMMON_TEST_SKIP), onClickListener);
        nextBtnAdv.setTag(START_BTN_ADV_ID);
        nextBtnAdv.setBackgroundResource(R.drawable.button_202505);
        nextBtnAdv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        nextBtnAdv.setTextColor(mainColor);
        RelativeLayout.LayoutParams nextBtnParam = oneTouchAdvLayer.generateNewLayout(0, 0, MATCH_PARENT, BOTTOM_BTN_HEIGHT, true);
        nextBtnParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        nextBtnParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        oneTouchAdvLayer.addView(nextBtnAdv, nextBtnParam);

        // 置中一鍵檢測按鈕
        TextPaint paint = nextBtnAdv.getPaint();
        String str = nextBtnAdv.getText().toString();
        float textWidth = new StaticLayout(str, paint, Integer.MAX_VALUE, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false).getLineWidth(0);
        ImageView icon = new ImageView(requireContext());
        icon.setImageResource(R.drawable.one_click_list);
        icon.setImageTintList(ColorStateList.valueOf(mainColor));
        RelativeLayout.LayoutParams playParams = oneTouchAdvLayer.generateNewLayout(0, 0, 80, 80, true);
        playParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        playParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        playParams.setMargins(oneTouchAdvLayer.calW((int) ((ORI_WIDTH - textWidth) / 2f - 160)), 0, 0, oneTouchAdvLayer.calH((BOTTOM_BTN_HEIGHT - 80) / 2));
        oneTouchAdvLayer.addView(icon, playParams);

        listViewAdv = new ExpandableListView(getActivity());
        adapterAdv = new TestItemAdapter(getActivity(), checkupAdvList, ORI_WIDTH, HEIGHT_PIXELS, listViewAdv);
        adapterAdv.setAdv(true);
        listViewAdv.setAdapter(adapterAdv);
        listViewAdv.setGroupIndicator(null);
        listViewAdv.setDividerHeight(0);

        final ViewGroup.LayoutParams listViewLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        itemLayout.addView(listViewAdv, listViewLp);

        adapterAdv.notifyDataSetChanged();
        oneTouchAdvLayer.setVisibility(View.GONE);

        oneTouchAdvLayer.setBackgroundResource(R.drawable.advanced_background);
    }

    /**
     * Rebuilds the general result grid from checkupList: failed items (score 0) first, then
     * untested items (result -1) and those with any other score, then passed items (score 100).
     * Cells go three to a row, 320 wide with 30 between, on rows 440 units apart.
     */
    private void layoutResultGrid() {
        singleItemLayer.removeAllViews();

        List<Checkup> good_list = new ArrayList<>();
        List<Checkup> bad_list = new ArrayList<>();
        List<Checkup> skip_list = new ArrayList<>();

        for (int i = 0; i < checkupList.length; i++) {
            if (checkupList[i].itemResult == -1) {
                skip_list.add(checkupList[i]);
            } else if (checkupList[i].itemScore == 0) {
                bad_list.add(checkupList[i]);
            } else if (checkupList[i].itemScore == 100) {
                good_list.add(checkupList[i]);
            } else {
                skip_list.add(checkupList[i]);
            }
        }

        List<Checkup> displayList = new ArrayList<>();
        displayList.addAll(bad_list);
        displayList.addAll(skip_list);
        displayList.addAll(good_list);

        int index = 0;
        for (Checkup temp : displayList) {
            TestResultGrid resultGrid = new TestResultGrid(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS - 100, 320, temp, false);
            // For index 4 the column is 4 % 3 = 1 and the row 4 / 3 = 1, so the cell lands at x 30
            // + 350 = 380, y 440.
            singleItemLayer.addLayer(resultGrid, TEST_ITEM_PADDING + (index % 3) * (320 + 30), (index / 3) * (320 + 120), 320, 320 + 120);
            index++;
        }
    }

    /**
     * Same grid for checkupAdvList; its cells are built with isAdv true, which changes their image
     * names, label colour and tap check.
     */
    private void layoutResultGridAdv() {
        singleItemAdvLayer.removeAllViews();

        List<Checkup> good_list = new ArrayList<>();
        List<Checkup> bad_list = new ArrayList<>();
        List<Checkup> skip_list = new ArrayList<>();

        for (int i = 0; i < checkupAdvList.length; i++) {
            if (checkupAdvList[i].itemResult == -1) {
                skip_list.add(checkupAdvList[i]);
            } else if (checkupAdvList[i].itemScore == 0) {
                bad_list.add(checkupAdvList[i]);
            } else if (checkupAdvList[i].itemScore == 100) {
                good_list.add(checkupAdvList[i]);
            } else {
                skip_list.add(checkupAdvList[i]);
            }
        }

        List<Checkup> displayList = new ArrayList<>();
        displayList.addAll(bad_list);
        displayList.addAll(skip_list);
        displayList.addAll(good_list);

        int index = 0;
        for (Checkup temp : displayList) {
            TestResultGrid resultGrid = new TestResultGrid(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS - 100, 320, temp, true);
            singleItemAdvLayer.addLayer(resultGrid, TEST_ITEM_PADDING + (index % 3) * (320 + 30), (index / 3) * (320 + 120), 320, 320 + 120);
            index++;
        }
    }

    /**
     * Stops the run and returns the section on screen to idle: start button back, next button
     * relabelled and enabled, idle bar drawable, paging re-enabled and the keep-screen-on flag
     * cleared. A later start resumes from the interrupted item, which stopProcess requeued.
     */
    private void onPauseClick() {
        stopProcess();
        if (!isCurrentAdv) {
            runningLayout.setVisibility(View.GONE);
            startImagBtn.setVisibility(View.VISIBLE);
            nextBtn.setText(R.string.LOCALIZE_COMMON_TEST_SKIP);
            nextBtn.setId(NEXT_BTN_ID);
            nextBtn.setEnabled(true);
            setProgressBarDrawable(R.drawable.progressbar_onboarding_stay, progressBar);
        } else {
            runningLayoutAdv.setVisibility(View.GONE);
            startImagBtnAdv.setVisibility(View.VISIBLE);
            nextBtnAdv.setText(R.string.LOCALIZE_COMMON_TEST_SKIP);
            nextBtnAdv.setId(NEXT_BTN_ID);
            nextBtnAdv.setEnabled(true);
            setProgressBarDrawable(R.drawable.progressbar_onboarding_stay, progressBarAdv);
        }

        activity.setPagerSwipeEnable(true);
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Starts a general run in the waitingEnd callback of Util.checkForeground, doing all the work
     * on the UI thread. isRunning guards against a second start, and isRunAdv is cleared so
     * progress and results go to the general counters. The controls switch to running before the
     * worker starts.
     */
    private void onStartClick() {

        Util.checkForeground(new Util.IRunCallback() {
            @Override
            public void waitingEnd() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isRunning) return;
                        isRunning = true;
                        isRunAdv = false;
                        // If a worker handle is still set, the UI thread sleeps 1.2 s first; the
                        // old worker, no longer equal to testingThread once it is replaced, leaves
                        // its loop at its next check.
                        if (testingThread != null) {
                            try {
                                Thread.sleep(1200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        runningLayout.setVisibility(View.VISIBLE);
                        startImagBtn.setVisibility(View.GONE);
                        nextBtn.setText(R.string.LOCALIZE_ONETOUCH_PROCESSING);
                        nextBtn.setEnabled(false);
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        activity.setPagerSwipeEnable(false);

                        // The worker is stored in testingThread before it starts, so its loop
                        // condition holds from its first check.
                        testingThread = new Thread(normalRunnable);
                        testingThread.start();
                    }
                });
            }

            @Override
            public void waitingInterval() {
            }
        });

    }

    /**
     * Starts an advanced run at once on the calling thread, without the foreground wait; unlike
     * onStartClick it starts the worker before switching the controls.
     */
    private void onStartClickAdv() {
        if (isRunning) return;
        isRunning = true;
        isRunAdv = true;

        if (testingThread != null) {
            try {
                Thread.sleep(1200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        testingThread = new Thread(advRunnable);
        testingThread.start();

        runningLayoutAdv.setVisibility(View.VISIBLE);
        startImagBtnAdv.setVisibility(View.GONE);
        nextBtnAdv.setText(R.string.LOCALIZE_ONETOUCH_PROCESSING);
        nextBtnAdv.setEnabled(false);
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        activity.setPagerSwipeEnable(false);
    }

    /**
     * Id of the item the worker is on, -1 once its result is recorded or a stop has requeued it,
     * and 0 once a run finishes. The worker writes it, and showResult and stopProcess read and
     * clear it on the UI thread, all under the fragment's lock.
     */
    private int curStep = 0;
    private boolean isCurResultSuccess = false;

    /**
     * General run worker. It switches the bar to the running drawable, resetting it only for a
     * fresh run, and sets the percentage for items already done, so a resumed run starts where it
     * stopped. Each pass takes the next id under the lock, marks it current in the list, launches
     * its test and blocks in waiting() until a result arrives or the run stops, then pauses 1.5 s.
     */
    private Runnable normalRunnable = new Runnable() {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProgressBarDrawable(R.drawable.progressbar_onboarding_running, progressBar);
                    if (testCount == 0)
                        progressBar.setProgress(0);
                }
            });
            // Resuming after 2 of 5 items gives progressFor(2, 5) = 40.
            setProgressValue(progressFor(testCount, examCount));

            while (testedElements.size() > 0 && isRunning && Thread.currentThread() == testingThread) {
                final int tempStep;
                synchronized (Ongoing.this) {
                    // The loop condition is read outside the lock, so it is checked again inside
                    // it before removing; otherwise a stopProcess in between could let this worker
                    // take an item after the stop.
                    if (testedElements.isEmpty() || !isRunning || Thread.currentThread() != testingThread)
                        break;
                    curStep = testedElements.remove(0);
                    tempStep = curStep;
                }
                // Once the fragment is detached the item has already been removed, so the loop
                // keeps draining the queue without launching anything.
                if (activity == null)
                    continue;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setCurrentStep(tempStep);
                    }
                });

                if (map.indexOfKey(tempStep) >= 0) {
                    changeActivity((Class<?>) map.get(tempStep), tempStep);
                    waiting();
                }

                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A stopped, detached or replaced worker leaves without touching the UI; for a stop,
            // onPauseClick has already reset the controls.
            if (activity == null || !isRunning || Thread.currentThread() != testingThread)
                return;

            // Runs once the queue is empty; a stop (isRunning cleared) leaves the run paused. It
            // returns the controls to idle on the UI thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProgressValue(100);
                    nextBtn.setTag(NEXT_BTN_ID);
                    nextBtn.setId(NEXT_BTN_ID);
                    nextBtn.setText(R.string.LOCALIZE_COMMON_TEST_SKIP);
                    nextBtn.setEnabled(true);
                    activity.setPagerSwipeEnable(true);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    startImagBtn.setVisibility(View.VISIBLE);
                    runningLayout.setVisibility(View.GONE);
                    isRunning = false;

                    curStep = 0;
                    testingThread = null;
                    // After a full run the start button takes the RETRY_ONE_TOUCH id, so its next
                    // tap rebuilds the queue instead of starting at once; tapping the report label
                    // then opens the report through drawerClickListener.
                    startImagBtn.setId(RETRY_ONE_TOUCH);
                    setProgressBarDrawable(R.drawable.progressbar_onboarding_stay, progressBar);
                    tvReport.performClick();
                }
            });
        }
    };


    /**
     * Advanced run worker: the same loop as normalRunnable over testedAdvElements, adapterAdv and
     * the advanced controls, leaving the start button with RETRY_ONE_TOUCH_ADV at the end.
     */
    private Runnable advRunnable = new Runnable() {
        @Override
        public void run() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProgressBarDrawable(R.drawable.progressbar_onboarding_running, progressBarAdv);
                    if (testAdvCount == 0)
                        progressBarAdv.setProgress(0);
                }
            });
            setProgressValue(progressFor(testAdvCount, examAdvCount));

            while (testedAdvElements.size() > 0 && isRunning && Thread.currentThread() == testingThread) {
                final int tempStep;
                synchronized (Ongoing.this) {
                    if (testedAdvElements.isEmpty() || !isRunning || Thread.currentThread() != testingThread)
                        break;
                    curStep = testedAdvElements.remove(0);
                    tempStep = curStep;
                }

                if (activity == null)
                    continue;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapterAdv.setCurrentStep(tempStep);
                    }
                });

                if (map.indexOfKey(tempStep) >= 0) {
                    changeActivity((Class<?>) map.get(tempStep), tempStep);
                    waiting();
                }

                try {
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (activity == null || !isRunning || Thread.currentThread() != testingThread)
                return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProgressValue(100);
                    nextBtnAdv.setTag(NEXT_BTN_ID);
                    nextBtnAdv.setId(NEXT_BTN_ID);
                    nextBtnAdv.setText(R.string.LOCALIZE_COMMON_TEST_SKIP);
                    nextBtnAdv.setEnabled(true);
                    activity.setPagerSwipeEnable(true);
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    startImagBtnAdv.setVisibility(View.VISIBLE);
                    runningLayoutAdv.setVisibility(View.GONE);
                    isRunning = false;

                    curStep = 0;
                    testingThread = null;
                    startImagBtnAdv.setId(RETRY_ONE_TOUCH_ADV);
                    setProgressBarDrawable(R.drawable.progressbar_onboarding_stay, progressBarAdv);
                    tvReport.performClick();
                }
            });

        }
    };

    /**
     * Loads the checkups the first time, then on every call splits them by section and rebuilds
     * both queues. If the query fails or finds no rows, it returns before any list is touched,
     * leaving allCheckups null so the next call queries again. All four counters are reset, so a
     * call starts the counting over.
     */
    private void queryCheckup() {
        if (allCheckups == null) {
            Cursor cursor = null;
            try {
                cursor = FriendDbHelper.rawQuery(getActivity(), "phonedoctor.db",
                        "SELECT item_id, item_group, item_name, item_pic, item_result, item_score, strftime('%Y/%m/%d ', item_date), is_adv FROM checkup_info WHERE item_enabled=1 AND item_support=1 ORDER BY item_group, item_id ASC",
                        null);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                // a failed query is handled below by the null cursor check
            } finally {

                if (cursor == null)
                    return;
                if (cursor.getCount() == 0) {
                    cursor.close();
                    return;
                }
                // Rows come ordered by group and then id, each stored at its cursor position;
                // columns are read in the order of the SELECT list, the seventh being item_date
                // formatted by strftime.
                allCheckups = new Checkup[cursor.getCount()];
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    allCheckups[cursor.getPosition()] = new Checkup(cursor.getInt(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3),
                            cursor.getInt(4), cursor.getInt(5), cursor.getString(6), cursor.getInt(7));
                }
                cursor.close();
            }
        }

        testedElements = new ArrayList<Integer>();
        testedAdvElements = new ArrayList<Integer>();

        List<Checkup> normalList = new ArrayList<>();
        List<Checkup> advList = new ArrayList<>();

        List<Integer> itemNormalIds = new ArrayList<>();
        List<Integer> itemAdvIds = new ArrayList<>();

        for (Checkup checkup : allCheckups) {
            // In that case items 9 and 45 are left out of both sections and both queues.
            if(isFold && !isOutsideScreen){
                if(checkup.itemId == 9 || checkup.itemId == 45){
                    continue;
                }
            }
            if (checkup.isAdv) {
                itemAdvIds.add(checkup.itemId);
                advList.add(checkup);
            } else {
                itemNormalIds.add(checkup.itemId);
                normalList.add(checkup);
            }
        }

        // The section arrays hold the same Checkup objects as allCheckups, so scores patched into
        // them by updateTestItem survive a later call to this method.
        checkupList = normalList.toArray(new Checkup[normalList.size()]);
        checkupAdvList = advList.toArray(new Checkup[advList.size()]);

        for (int i = 0; i < Constants.ONE_TOUCH_SORT.length; i++) {
            if (itemNormalIds.contains(Constants.ONE_TOUCH_SORT[i])) {
                testedElements.add(Constants.ONE_TOUCH_SORT[i]);
            }
        }

        for (int i = 0; i < Constants.ONE_TOUCH_SORT.length; i++) {
            if (itemAdvIds.contains(Constants.ONE_TOUCH_SORT[i])) {
                testedAdvElements.add(Constants.ONE_TOUCH_SORT[i]);
            }
        }

        examCount = testedElements.size();
        testCount = 0;
        examAdvCount = testedAdvElements.size();
        testAdvCount = 0;
    }

    /**
     * Announces changed test items with the ACTION_UPDATE_TEST_ITEM action through
     * LocalBroadcastManager, so only receivers in this process get it.
     */
    private void sendUpdateBroadcast() {
        Intent intent = new Intent("ACTION_UPDATE_TEST_ITEM");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Uses the theme-aware getDrawable from API 21 on and the older overload before it.
     */
    @SuppressWarnings("deprecation")
    private void setProgressBarDrawable(int id, ProgressBar progressBar) {
        Drawable drawable;
        if (Build.VERSION.SDK_INT >= 21) {
            drawable = getResources().getDrawable(id, activity.getTheme());
        } else {
            drawable = getResources().getDrawable(id);
        }

        progressBar.setProgressDrawable(drawable);
    }


    /**
     * Sets the percentage outright and posts the redraw; unlike addProgress it works whether or
     * not a run is active, as the retry cases need when they zero the bar.
     */
    private synchronized void setProgressValue(int value) {
        curProgressValue = value;
        activity.runOnUiThread(updateProgress);
    }

    /**
     * Percentage reached after done results out of count, by the same steps as setTestResult.
     */
    private int progressFor(int done, int count) {
        int value = 0;
        // Repeats the step of setTestResult for each done item. For count 3 each step is 100 / 3 =
        // 33 and 100 % 3 = 1 adds no extra, so 2 done items give 66; for count 7 the first step is
        // 15 and the rest 14. With done 0 the loop never runs, so a count of 0 is never divided
        // by.
        for (int i = 1; i <= done; i++)
            value += (100 / count) + ((i >= (100 % count)) ? 0 : 1);
        return Math.min(value, 100);
    }

    /**
     * Counts one finished item in the running section, advances the progress bar and marks the
     * item pass or fail in its list. It does nothing once the run has stopped.
     */
    private void setTestResult(final Boolean passResult, final int curStep) {
        if (!isRunning)
            return;

        if (!isRunAdv) {
            testCount++;
        } else {
            testAdvCount++;
        }

        if (isRunAdv == false) {
            // The step is 100 / examCount, plus 1 while the count is below 100 % examCount. With 7
            // items, 100 % 7 = 2, so the first result adds 15 and the other six 14, summing to 99;
            // with 5 items each adds 20 and the sum is 100. The worker sets 100 when the queue
            // empties.
            addProgress((100 / examCount) + ((testCount >= (100 % examCount)) ? 0 : 1));
        } else {
            addProgress((100 / examAdvCount) + ((testAdvCount >= (100 % examAdvCount)) ? 0 : 1));
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isRunAdv == false) {
                    adapter.setResult(curStep, passResult);
                    adapter.notifyDataSetChanged();
                    // From the third result on, the list scrolls by one row of 120 - 5 = 115 units
                    // per result so the newer rows stay in view.
                    if (testCount > 2)
                        listView.smoothScrollBy(oneTouchLayer.calH(TEST_ITEM_TEXT_HEIGHT - 5), 100);
                } else {
                    adapterAdv.setResult(curStep, passResult);
                    adapterAdv.notifyDataSetChanged();
                    if (testAdvCount > 2)
                        listViewAdv.smoothScrollBy(oneTouchAdvLayer.calH(TEST_ITEM_TEXT_HEIGHT - 5), 100);
                }
            }
        });
    }

    /**
     * Makes a tab label bold and one line, its text autosizing uniformly between 1 and 18 sp in 1
     * sp steps, so long translations shrink instead of wrapping.
     */
    private static void setTvResizeAndOneLine(TextView tv) {
        tv.setTypeface(tv.getTypeface(), Typeface.BOLD);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tv, 1, 18, 1, TypedValue.COMPLEX_UNIT_SP);
        tv.setMaxLines(1);
    }

    /**
     * Explains that a permission was refused and offers the app details settings page; tapping
     * outside does not dismiss it, only its two buttons do.
     */
    private void showPermitPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.LOCALIZE_CANNOT_GRANTED_PERMISSION);
        builder.setPositiveButton(R.string.LOCALIZE_COMMON_GO_TO_SETTING, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + "com.lanlera.PhoneDoctorPlus2"));
                startActivity(intent);
            }
        });
        builder.setNegativeButton(R.string.LOCALIZE_CHECKUP_RESET_ALERT_NO, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Records the returned result for the item the worker is on, then sets curStep to -1 under the
     * same lock, so a stopProcess that follows does not put an item that already has a result back
     * on the queue.
     */
    private void showResult(final Boolean result) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        synchronized (Ongoing.this) {
            setTestResult(result, curStep);
            curStep = -1;
        }
    }

    /**
     * Whether a run is active, shared by every instance as a static field. The start methods set
     * it; the end of a run, stopProcess and onDestroy clear it, and the workers, waiting(),
     * addProgress and setTestResult stop acting once it is false.
     */
    public static boolean isRunning;

    /**
     * Does nothing while the host is finishing. Otherwise it marks no item as current in the list
     * and ends the run: clearing isRunning stops the worker loop, and clearing isPause releases
     * waiting(). Nulling testingThread retires that worker even when a new start comes before it
     * wakes.
     */
    private void stopProcess() {
        if (activity.isFinishing())
            return;
        if (isCurrentAdv == false) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setCurrentStep(-1);
                    adapter.notifyDataSetChanged();
                }
            });
            synchronized (Ongoing.this) {
                // An item taken but not finished goes back at the head: with curStep 4 and a queue
                // of 7 and 2, the queue becomes 4, 7, 2, so a resumed run retests it first.
                if (curStep != -1)
                    testedElements.add(0, curStep);
                curStep = -1;


                isRunning = false;
                isPause = false;
                testingThread = null;
            }
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapterAdv.setCurrentStep(-1);
                    adapterAdv.notifyDataSetChanged();
                }
            });
            synchronized (Ongoing.this) {
                if (curStep != -1)
                    testedAdvElements.add(0, curStep);
                curStep = -1;
                isRunning = false;
                isPause = false;
                testingThread = null;
            }
        }
    }

    /**
     * Applies one test's result. On RESULT_OK it writes the database, passes the data to the host,
     * broadcasts the change and patches the matching Checkup in whichever section holds the id,
     * marking it tested. Both grids are then rebuilt, so the cell moves to its new group.
     */
    private void updateTestItem(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            Bundle bundle = data.getExtras();
            int tempId = bundle.getInt("ITEM_ID", -1);
            int tempScore = bundle.getInt("SCORE", -1);
            // Both extras must be present; a -1 from either skips all writes and redraws.
            if (tempId != -1 && tempScore != -1) {
                writeScoreToDB(data);
                activity.updateCheckupData(data);
                sendUpdateBroadcast();
                if (checkupList != null) {
                    for (int i = 0; i < checkupList.length; i++) {
                        if (checkupList[i].itemId == tempId) {
                            checkupList[i].itemScore = tempScore;
                            checkupList[i].itemResult = 1;
                            break;
                        }
                    }
                } else {
                    // A null list means allCheckups was never loaded, so this query reads the
                    // score writeScoreToDB has just stored.
                    queryCheckup();
                }

                if (checkupAdvList != null) {
                    for (int i = 0; i < checkupAdvList.length; i++) {
                        if (checkupAdvList[i].itemId == tempId) {
                            checkupAdvList[i].itemScore = tempScore;
                            checkupAdvList[i].itemResult = 1;
                            break;
                        }
                    }
                } else {
                    queryCheckup();
                }

                layoutResultGrid();
                layoutResultGridAdv();
            }
        }
    }

    /**
     * Blocks the worker, polling every 500 ms, while isPause is set, the run is active and this
     * thread is still the current worker. onActivityResult clears isPause after recording a
     * one-touch result, and stopProcess or onDestroy end the wait through the other conditions.
     */
    private void waiting() {
        isPause = true;
        while (isPause && isRunning && Thread.currentThread() == testingThread)
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

    }

    /**
     * Stores a score: the checkup_info row gets the score, the local current time, a result of 1
     * and its run count raised by one, and a new row is appended to the history table. Missing
     * extras read as -1 and skip both writes and the analytics event.
     */
    private void writeScoreToDB(Intent data) {
        Bundle bundle = data.getExtras();
        int score = 0;
        int itemId = -1;
        String sqlStr = "";
        if (bundle != null) {
            score = bundle.getInt("SCORE", -1);
            itemId = bundle.getInt("ITEM_ID", -1);
        }

        if (itemId != -1 && score != -1) {
            sqlStr = "UPDATE CHECKUP_INFO SET item_score=" + Integer.toString(score) + ", item_date=datetime(CURRENT_TIMESTAMP,'localtime'), item_result=1, item_times=item_times+1 WHERE item_id="
                    + Integer.toString(itemId);
            FriendDbHelper.execSQL(getActivity(), "phonedoctor.db", sqlStr);
            sqlStr = "INSERT INTO PHONE_CHECK_HISTORY VALUES (NULL, datetime(CURRENT_TIMESTAMP,'localtime'), "
                    + Integer.toString(itemId) + ", " + Integer.toString(score) + ")";
            FriendDbHelper.execSQL(getActivity(), "phonedoctor.db", sqlStr);

            Bundle bde = new Bundle();
            bde.putString("Action", Integer.toString(itemId));
            bde.putString("Label", Integer.toString(score));
            ((AnalyticsApp) activity.getApplication()).getFirebaseAnalytics().logEvent("Checkup_Score", bde);
        }
    }

    /**
     * Advanced runs need a stored sign-in token; without one the login notice is shown every time,
     * unlike the tab switch, which shows it once. Otherwise the permissions the tests use are
     * requested, adding the Bluetooth and high-rate sensor ones from API 31 and external storage
     * up to API 28; the granted callback starts the run and the denied one shows the settings
     * dialog.
     */
    protected void checkTestPermission(final boolean isAdv) {
        // if the member is not login, he can't do the advanced checkup
        if (isAdv && SogigoLoginActivity.getSogigoToken(getActivity()).isEmpty()) {
            loginNoticeLayer.setVisibility(View.VISIBLE);
            loginNoticeLayer.bringToFront();
            return;
        }

        List<String> requirePermissionList = new ArrayList<>();
        requirePermissionList.add(Manifest.permission.RECORD_AUDIO);
        requirePermissionList.add(Manifest.permission.READ_PHONE_STATE);
        requirePermissionList.add(Manifest.permission.CAMERA);
        requirePermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);

        // only add Bluetooth permission if exist
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            requirePermissionList.add(Manifest.permission.BLUETOOTH_SCAN); // Android 12
            requirePermissionList.add(Manifest.permission.BLUETOOTH_CONNECT); // Android 12
            requirePermissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE); // Android 12

            requirePermissionList.add(Manifest.permission.HIGH_SAMPLING_RATE_SENSORS);
        }

        // only add storage permission on Android 9 and below
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            requirePermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        Util.checkPermissions(getActivity(), requirePermissionList, new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                if (isAdv) {
                    onStartClickAdv();
                } else {
                    onStartClick();
                }
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                showPermitPermissionDialog();
            }
        });
    }

    /**
     * Creates a styled button. An id of 0 or less is not set, and a null transformation method
     * shows the text in its own case instead of the default capitals.
     */
    protected Button customizeButton(int id, String text, View.OnClickListener listener) {
        Button button = new Button(getActivity());
        if (listener != null) {
            button.setOnClickListener(listener);
        }
        button.setBackgroundResource(R.drawable.button);
        button.setPadding(0, 0, 0, 0);
        button.setTextColor(getResources().getColorStateList(R.color.button_text_color));
        if (id > 0) {
            button.setId(id);
        }
        button.setText(text);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, BUTTON_TEXT_SIZE);
        button.setTransformationMethod(null);
        return button;
    }

    protected TextView customizeTextView(int textId, float size, int color, int gravity,
                                         int textColor) {
        TextView textView = new TextView(getActivity());
        textView.setText(textId);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        textView.setBackgroundColor(color);
        textView.setGravity(gravity);
        textView.setTextColor(textColor);
        return textView;
    }

    protected TextView customizeTextView(String text, float size, int color, int gravity,
                                         int textColor) {
        TextView textView = new TextView(getActivity());
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        textView.setBackgroundColor(color);
        textView.setGravity(gravity);
        textView.setTextColor(textColor);
        return textView;
    }

    /**
     * Routes returning activities by request code. If either section list is still null it only
     * reloads them and drops this result. For a one-touch test a score of 100 is a pass and
     * anything else, including a missing score (-1) or no data (0), a fail; the result is recorded
     * before isPause is cleared, so the worker moves on only after it.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Ongoing", "onActivityResult");

        if (checkupAdvList == null || checkupList == null) {
            queryCheckup();
        } else {
            if (requestCode == REQUEST_SINGLE_TEST) {
                updateTestItem(resultCode, data);
            } else if (requestCode == REQUEST_ONE_TOUCH_TEST) {
                updateTestItem(resultCode, data);
                int score = data != null ? data.getIntExtra("SCORE", -1) : 0;
                showResult(score == 100);
                isPause = false;
            } else if (requestCode == REQUEST_SOGIGO_LOGIN || requestCode == REQUEST_SOGIGO_REGISTER) {
                // The status of sogigo login may be changed, so we update the test item at this time
                sendUpdateBroadcast();
            } else if (requestCode == REQUEST_ACTIVITY_TREE_NEXT || requestCode == REQUEST_REPORT_ACTIVITY_TREE_NEXT) {
                if (resultCode == Activity.RESULT_OK) {
                    activity.moveToWebFragmentPage();
                }
            }
        }
    }

    /**
     * activity is set only when the host is MainActivity; the workers test it for null because
     * onDetach clears it.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            activity = ((MainActivity) context);
        }
    }

    /**
     * Builds the item-to-activity map, sets isChinese for zh-TW and reads the main colour before
     * any page is built.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("Ongoing", "onCreate");

        map = genMapping();

        Locale locale = Util.getCurrentLocale(getActivity());
        if (locale != null) {
            String country = locale.getCountry();
            String language = locale.getLanguage();
            if (country.equalsIgnoreCase("tw") && language.equalsIgnoreCase("zh")) {
                isChinese = true;
            }
        }

        mainColor = ContextCompat.getColor(requireContext(), R.color.colorMain);
    }

    /**
     * Once the fragment has started, a new view request returns the view already built, with its
     * layers and run state.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("Ongoing", "onCreateView");
        if ((isAlived) && (view != null)) {
            Log.d("Ongoing", "onCreateView: isAlived");
            return view;
        }
        view = inflater.inflate(R.layout.tab_ongoing, container, false);
        totalLayout = (RelativeLayout) view.findViewById(R.id.totalLayout);
        containerLayout = (FrameLayout) view.findViewById(R.id.containerLayout);
        return view;
    }

    /**
     * Clearing isRunning ends any worker loop and any wait in waiting().
     */
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        Log.d("Ongoing", "onDestroy");
        if (mFragment != null) {
            mFragment = null;
        }
    }

    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    public void onPause() {
        super.onPause();
        Log.d("Ongoing", "onPause");
    }

    public void onResume() {
        super.onResume();
        Log.d("Ongoing", "onResume");
    }

    /**
     * On the first start it registers a global layout listener that builds every page once the
     * view has a size, then marks the fragment alive so later starts skip this. The listener stays
     * registered, so a later layout pass where both width and height change builds another full
     * set on a new backgroundLayer.
     */
    public void onStart() {
        super.onStart();
        Log.d("Ongoing", "onStart");
        if ((isAlived) && (view != null)) {
            Log.d("Ongoing", "onStart: isAlived");
            return;
        }

        totalLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Both dimensions must differ from the stored ones: the first pass, from 0 by 0,
                // qualifies, while a pass where only the height changes does not.
                if (Width != view.getWidth() && Height != view.getHeight()) {
                    Width = view.getWidth();
                    Height = view.getHeight();
                    isFold = FoldHelper.isFold(Build.MODEL);
                    if(isFold){
                        isOutsideScreen = FoldHelper.isOutsideScreen(getActivity());
                    }
                    backgroundLayer = new Layer(getActivity(), Width, Height);
                    RelativeLayout.LayoutParams layoutParams = backgroundLayer.generateNewLayout(0, 0, MATCH_PARENT, MATCH_PARENT, false);
                    totalLayout.addView(backgroundLayer, layoutParams);

                    // Order matters: queryCheckup fills the lists that the adapters and grids
                    // read, genOneTouch creates oneTouchLayer, which drawLoginNotice borrows, and
                    // the drawer and notice, added last, are drawn above the pages. Hiding the
                    // result pages leaves the general one-touch page showing.
                    queryCheckup();
                    genBtn();
                    genBtnAdv();
                    genOneTouch();
                    genOneTouchAdv();

                    singleItemLayout.setVisibility(View.GONE);
                    singleItemAdvLayout.setVisibility(View.GONE);

                    genDrawer();
                    drawLoginNotice();
                }
            }
        });

        isAlived = true;
        ((AnalyticsApp) activity.getApplication()).getFirebaseAnalytics().setCurrentScreen(getActivity(), "Ongoing", null);
    }

    /**
     * One result cell: the item's picture, a pass or fail overlay, and its name below. The view id
     * is 100000 plus the item id, which onClick maps back to a test activity and an itemId extra.
     */
    class TestResultGrid extends Layer implements View.OnClickListener, View.OnLongClickListener {
        private boolean isAdv;

        public TestResultGrid(Context context, int width, int height, int size, Checkup checkup, boolean isAdv) {
            super(context, width, height);
            // Drawable and string resources are looked up by name under the package prefix written
            // in these strings; getIdentifier returns 0 when no such name exists.
            int id = getResources()
                    .getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/" + checkup.itemImgName, null, null);

            this.isAdv = isAdv;
            ImageView imgView = new ImageView(context);

            boolean hasCorrectImg = true;

            Bitmap bitmap = Util.readBitMap(getActivity(), id);

            if (bitmap == null) {
                Log.d("TAG", "TestResultGrid: " + checkup.itemImgName);
                hasCorrectImg = false;

                // Falls back to a picture named checkup_test followed by the part after btn_, so a
                // name btn_x gives checkup_testx. The name must contain btn_, or index 1 of the
                // split does not exist.
                String name = checkup.itemImgName.split("btn_")[1];

                int checkupId = getResources()
                        .getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/" + "checkup_test" + name, null, null);

                bitmap = Util.readBitMap(getActivity(), checkupId);

            }

            imgView.setImageBitmap(bitmap);

            imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The overlay covers the top half of the cell: for size 320 it is 160 tall.
            int imgHeight = (int) (size / 2.0f);
            addLayer(imgView, 0, 0, size, size);

            ImageView result = new ImageView(context);
            boolean isPass = (checkup.itemScore == 100);
            // Untested items (result -1) keep the plain picture. Fallback pictures are tinted with
            // one of two colours and get the pass or fail overlay; regular pictures are swapped
            // for a variant ending in _pass or _abnormal, advanced names first cut before _pro, so
            // y_pro becomes y_pass for a passed item.
            if (checkup.itemResult != -1) {
                if (hasCorrectImg == false) {
                    Bitmap resultImg = Util.readBitMap(context, isPass ? R.drawable.checkup_test_pass : R.drawable.checkup_test_failed);
                    Drawable temp = imgView.getDrawable();
                    if (isPass) {
                        imgView.setColorFilter(Color.parseColor("#00B3E3"));
                    } else {
                        imgView.setColorFilter(Color.parseColor("#FFB546"));
                    }
                    imgView.setImageDrawable(temp);
                    result.setImageBitmap(resultImg);
                } else {
                    String result_mark = isPass ? "_pass" : "_abnormal";
                    String pic_name = isAdv ? checkup.itemImgName.split("_pro")[0] : checkup.itemImgName;
                    imgView.setImageBitmap(Util.readBitMap(getActivity(), getResources().getIdentifier("com.lanlera.PhoneDoctorPlus2:drawable/" + pic_name + result_mark, null, null)));
                }
            }
            result.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addLayer(result, 0, 0, size, imgHeight);

            TextView nameTv = customizeTextView(Ongoing.this.getString(getResources()
                    .getIdentifier("com.lanlera.PhoneDoctorPlus2:string/" + checkup.itemName, null, null)
            ), 12, Color.TRANSPARENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0xFF446D8C);

            nameTv.setEllipsize(TextUtils.TruncateAt.END);
            if (isAdv) {
                nameTv.setTextColor(Color.WHITE);
            }
            // The label starts 30 units below the picture and is white on advanced cells.
            addLayer(nameTv, 0, size + 30, MATCH_PARENT, 120);

            setId(100000 + checkup.itemId);
            setOnClickListener(this);
        }

        /**
         * Opens the tapped cell's test as a single test. An open drawer is only closed, and an
         * advanced cell without a stored token shows the login notice unless Constants.showLog is
         * set. The result returns under 4657, REQUEST_SINGLE_TEST, to updateTestItem; ids without
         * a case open TestView_CPU.
         */
        public void onClick(View view) {
            if (isDrawerOpen == true) {
                closeDrawer();
            } else if ((!Constants.showLog) && (isAdv) && SogigoLoginActivity.getSogigoToken(getActivity()).isEmpty()) {
                loginNoticeLayer.setVisibility(View.VISIBLE);
                loginNoticeLayer.bringToFront();
            } else {
                Intent intent = new Intent();
                switch (view.getId()) {
                    case 100000: // Multitouch
                        intent.setClass(Ongoing.this.getActivity(), TestView_Multitouch.class);
                        break;
                    case 100036:
                    case 100037:
                        intent.setClass(Ongoing.this.getActivity(), TestView_Mic.class);
                        break;
                    case 100027: // HomeBtn
                        intent.setClass(Ongoing.this.getActivity(), TestView_HomeBtn.class);
                        break;
                    case 100029: // VolBtn
                        intent.setClass(Ongoing.this.getActivity(), TestView_VolBtn.class);
                        break;
                    case 100030: // PowerBtn
                        intent.setClass(Ongoing.this.getActivity(), TestView_PowerBtn.class);
                        break;
                    case 100024: // Bluetooth
                        intent.setClass(Ongoing.this.getActivity(), TestView_Bluetooth.class);
                        break;
                    case 100015: // Camera
                        intent.setClass(Ongoing.this.getActivity(), TestView_Camera.class);
                        break;
                    case 100016: // BCamera
                        intent.setClass(Ongoing.this.getActivity(), TestView_BCamera.class);
                        break;
                    case 100055:
                        intent.setClass(Ongoing.this.getActivity(), TestView_SpeakerAdvanced.class);
                        break;
                    case 100056:
                        intent.setClass(Ongoing.this.getActivity(), TestView_ReceiverAdvanced.class);
                        break;
                    case 100059:
                        intent.setClass(Ongoing.this.getActivity(), TestView_MicAdvanced.class);
                        break;
                    case 100060:
                        intent.setClass(Ongoing.this.getActivity(), TestView_MicAdvanced.class);
                        break;
                    case 100019: // GPS
                        intent.setClass(Ongoing.this.getActivity(), TestView_GPS.class);
                        break;
                    case 100519: // GPS Advanced
                        intent.setClass(Ongoing.this.getActivity(), TestView_GpsAdvanced.class);
                        break;
                    case 100049: // NFC
                        intent.setClass(Ongoing.this.getActivity(), TestView_NFC.class);
                        break;
                    case 100549: // NFC Advanced
                        intent.setClass(Ongoing.this.getActivity(), TestView_NfcAdvanced.class);
                        break;
                    case 100520: // CellularSpeed
                        intent.setClass(Ongoing.this.getActivity(), TestView_CellularSpeed.class);
                        break;
                    case 100022: // WiFi
                        intent.setClass(Ongoing.this.getActivity(), TestView_WiFi.class);
                        break;
                    case 100522: // WifiSpeed
                        intent.setClass(Ongoing.this.getActivity(), TestView_WifiSpeed.class);
                        break;
                    case 100048: // Root
                        intent.setClass(Ongoing.this.getActivity(), TestView_Root.class);
                        break;
                    case 100072: // KNOX
                        intent.setClass(Ongoing.this.getActivity(), TestView_KNOX.class);
                        break;
                    case 100507:
                        intent.setClass(Ongoing.this.getActivity(), TestView_DirectionAdvanced.class);
                        break;
                    case 100508: // Gyroscope
                        intent.setClass(Ongoing.this.getActivity(), TestView_GyroAdvanced.class);
                        break;
                    case 100510:
                        intent.setClass(Ongoing.this.getActivity(), TestView_CompassAdvanced.class);
                        break;
                    case 100502: // DeadZone
                        intent.setClass(Ongoing.this.getActivity(), TestView_DeadZoneAdvanced.class);
                        break;
                    case 100001: // DeadZone
                        intent.setClass(Ongoing.this.getActivity(), TestView_DeadZone.class);
                        break;
                    case 101001: // DeadZone
                        intent.setClass(Ongoing.this.getActivity(), TestView_DeadZone.class);
                        break;
                    case 100031: // 聽筒
                        intent.setClass(Ongoing.this.getActivity(), TestView_Receiver.class);
                        break;
                    case 100089: // Screen Display
                        intent.setClass(Ongoing.this.getActivity(), TestView_ScreenDisplay.class);
                        break;
                    case 100002: // DeadPixal
                        intent.setClass(Ongoing.this.getActivity(), TestView_DeadPixal.class);
                        break;
                    case 100003: // Earphone
                        intent.setClass(Ongoing.this.getActivity(), TestView_Earphone.class);
                        break;
                    case 100071: // Spen
                        intent.setClass(Ongoing.this.getActivity(), TestView_SpenDeadZone.class);
                        break;
                    case 100004: // Speaker
                        intent.setClass(Ongoing.this.getActivity(), TestView_Speaker.class);
                        break;
                    case 100005: // Call
                        intent.setClass(Ongoing.this.getActivity(), TestView_Call.class);
                        break;
                    case 100006: // PhoneJack
                        intent.setClass(Ongoing.this.getActivity(), TestView_PhoneJack.class);
                        break;
                    case 100007: // Direction
                        intent.setClass(Ongoing.this.getActivity(), TestView_Direction.class);
                        break;
                    case 100008: // Gyro
                        intent.setClass(Ongoing.this.getActivity(), TestView_Gyro.class);
                        break;
                    case 100009: // Approach
                        intent.setClass(Ongoing.this.getActivity(), TestView_Approach.class);
                        break;
                    case 100010: // Compass
                        intent.setClass(Ongoing.this.getActivity(), TestView_Compass.class);
                        break;
                    case 100011: // HDD
                        intent.setClass(Ongoing.this.getActivity(), TestView_HDD.class);
                        break;
                    case 100012: // Memory
                        intent.setClass(Ongoing.this.getActivity(), TestView_Memory.class);
                        break;
                    case 100013: //FUll Spec;
                        intent.setClass(Ongoing.this.getActivity(), TestView_SPEC.class);
                        break;
                    case 100014: //CPU
                        intent.setClass(Ongoing.this.getActivity(), TestView_CPU.class);
                        break;
                    case 100017: // Vibrator
                        intent.setClass(Ongoing.this.getActivity(), TestView_Vibrator.class);
                        break;
                    case 100018: // Flash
                        intent.setClass(Ongoing.this.getActivity(), TestView_Flash.class);
                        break;
                    case 100020: // Cellular
                        intent.setClass(Ongoing.this.getActivity(), TestView_Cellular.class);
                        break;
                    case 100032: // Temperature
                        intent.setClass(Ongoing.this.getActivity(), TestView_Temperature.class);
                        break;
                    case 100033: // Humidity
                        intent.setClass(Ongoing.this.getActivity(), TestView_Humidity.class);
                        break;
                    case 100034: // Pressure
                        intent.setClass(Ongoing.this.getActivity(), TestView_Pressure.class);
                        break;
                    case 100035: // StepCounter
                        intent.setClass(Ongoing.this.getActivity(), TestView_StepCounter.class);
                        break;
                    case 100038: // USB
                        intent.setClass(Ongoing.this.getActivity(), TestView_USB.class);
                        break;
                    case 100045: // Light
                        intent.setClass(Ongoing.this.getActivity(), TestView_Light.class);
                        break;
                    case 100052: // Fingerprint
                        intent.setClass(Ongoing.this.getActivity(), TestView_Fingerprint.class);
                        break;
                    default:
                        intent.setClass(Ongoing.this.getActivity(), TestView_CPU.class);
                        break;
                }

                // The itemId extra is the view id less 100000: 100519 gives 519, and 101001 gives
                // 1001.
                intent.putExtra("itemId", view.getId() - 100000);
                Ongoing.this.startActivityForResult(intent, 4657);
                activity.overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
            }
        }

        /**
         * Consumes the long press by returning true, with no other effect.
         */
        public boolean onLongClick(View view) {
            switch (view.getId()) {
                default:
            }
            return true;
        }
    }
}
