package com.lanlera.PhoneDoctorPlus;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen, opened by LoadActivity: a row of tabs over a pager of pages (checkup, overviews, battery, apps,
 * member web page, validation, about). A running test switches the swipe off so the page stays put.
 */
public class MainActivity extends FragmentActivity {
    /** The display size; set in onCreate before any page builds its views, which size their Layers by it. */
    public static int WIDTH_PIXELS, HEIGHT_PIXELS;
    /** Set by SogigoLoginActivity after a sign-in; WebFragment reloads and clears it. */
    public static boolean isFromLoginActivity = false;
    /** Set by the activity page when it hands a next URL to the web page; WebFragment loads it and clears it. */
    public static boolean isFromActivityTree = false;

    public static final String PAGE_ONGOING = "ONGOING";
    public static final String PAGE_OVERVIEW = "OVERVIEW";
    public static final String PAGE_OVERVIEW2 = "OVERVIEW2";
    public static final String PAGE_BATTERY = "BATTERY";
    public static final String PAGE_APPS = "APPS";
    public static final String PAGE_WEB = "WEB";
    public static final String PAGE_DIFF = "DIFF";
    public static final String PAGE_ABOUT = "ABOUT";

    /** The tab bar is 100 of the 1920 design rows: the pages leave that much room (HEIGHT_PIXELS - 100). */
    private static final int TAB_BAR_DESIGN_HEIGHT = 100;
    private static final int TAB_COLOR = 0xFFB0C4DE;
    private static final int TAB_SELECTED_COLOR = Color.WHITE;
    private static final int TAB_DISABLED_COLOR = 0xFF6F819A;

    private interface PageFactory {
        Fragment create();
    }

    private static final class Page {
        final String name;
        final int titleId;
        final PageFactory factory;

        Page(String name, int titleId, PageFactory factory) {
            this.name = name;
            this.titleId = titleId;
            this.factory = factory;
        }
    }

    private final List<Page> pages = new ArrayList<>();
    private SwipeViewPager viewPager;
    private HorizontalScrollView tabScroll;
    private LinearLayout tabs;
    private boolean isSwipeEnabled = true;

    /**
     * The pages in tab order, one line each. The intent's action (ACTION_KILL_PROCESS_CLICK or
     * ACTION_CLEAN_CACHE_CLICK from a notification) goes to the apps page.
     */
    private void addPages(final String action) {
        addPage(PAGE_ONGOING, R.string.LOCALIZE_PAGETITLE_ONGOING, () -> new Ongoing());
        addPage(PAGE_OVERVIEW, R.string.LOCALIZE_PAGETITLE_OVERVIEW, () -> new Overview());
        addPage(PAGE_OVERVIEW2, R.string.LOCALIZE_PAGETITLE_OVERVIEW2, () -> new Overview2());
        addPage(PAGE_BATTERY, R.string.LOCALIZE_PAGETITLE_BATTERY, () -> new Battery());
        addPage(PAGE_APPS, R.string.LOCALIZE_PAGETITLE_APPS, () -> AppFragment.newInstance(action));
        addPage(PAGE_WEB, R.string.LOCALIZE_PAGETITLE_WEB, () -> new WebFragment());
        addPage(PAGE_DIFF, R.string.LOCALIZE_PAGETITLE_DIFF, () -> new DiffFragment());
        addPage(PAGE_ABOUT, R.string.LOCALIZE_PAGETITLE_ABOUT, () -> new About());
    }

    private void addPage(String name, int titleId, PageFactory factory) {
        pages.add(new Page(name, titleId, factory));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        WIDTH_PIXELS = getResources().getDisplayMetrics().widthPixels;
        HEIGHT_PIXELS = getResources().getDisplayMetrics().heightPixels;
        super.onCreate(savedInstanceState);
        Log.d("MainActivity", "onCreate " + WIDTH_PIXELS + "x" + HEIGHT_PIXELS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main_activity);

        addPages(getIntent().getAction());

        tabScroll = findViewById(R.id.main_tab_scroll);
        ViewGroup.LayoutParams scrollParams = tabScroll.getLayoutParams();
        scrollParams.height = HEIGHT_PIXELS * TAB_BAR_DESIGN_HEIGHT / 1920;
        tabScroll.setLayoutParams(scrollParams);
        tabs = findViewById(R.id.main_tabs);

        viewPager = findViewById(R.id.main_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position).factory.create();
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(pages.get(position).titleId);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTabs();
            }
        });
        buildTabs();
    }

    private void buildTabs() {
        tabs.removeAllViews();
        int minWidth = WIDTH_PIXELS / 4;
        for (int i = 0; i < pages.size(); i++) {
            final int position = i;
            TextView tab = new TextView(this);
            tab.setText(getString(pages.get(i).titleId));
            tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            tab.setTypeface(null, Typeface.BOLD);
            tab.setGravity(Gravity.CENTER);
            tab.setMinWidth(minWidth);
            tab.setPadding(WIDTH_PIXELS / 40, 0, WIDTH_PIXELS / 40, 0);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position, false);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
        }
        updateTabs();
    }

    /**
     * The current tab is white, underlined and scrolled into the middle of the row; while the swipe is off every tab is
     * dimmed and ignores taps.
     */
    private void updateTabs() {
        int current = viewPager.getCurrentItem();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            TextView tab = (TextView) tabs.getChildAt(i);
            tab.setEnabled(isSwipeEnabled);
            tab.setSelected(i == current);
            tab.setTextColor(!isSwipeEnabled ? TAB_DISABLED_COLOR : (i == current ? TAB_SELECTED_COLOR : TAB_COLOR));
            tab.setPaintFlags(i == current ? tab.getPaintFlags() | android.graphics.Paint.UNDERLINE_TEXT_FLAG
                    : tab.getPaintFlags() & ~android.graphics.Paint.UNDERLINE_TEXT_FLAG);
        }
        View selected = tabs.getChildAt(current);
        if (selected != null) {
            tabScroll.scrollTo(Math.max(0, selected.getLeft() - (tabScroll.getWidth() - selected.getWidth()) / 2), 0);
        }
    }

    private int indexOf(String name) {
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private void moveToPage(String name) {
        int index = indexOf(name);
        if (index >= 0) {
            viewPager.setCurrentItem(index, false);
        }
    }

    public void moveToBatteryPage() {
        moveToPage(PAGE_BATTERY);
    }

    public void moveToTestPage() {
        moveToPage(PAGE_ONGOING);
    }

    public void moveToWebFragmentPage() {
        moveToPage(PAGE_WEB);
    }

    /** A test page switches the swipe (and the tabs) off while it runs, and on again when it ends. */
    public void setPagerSwipeEnable(boolean enable) {
        isSwipeEnabled = enable;
        viewPager.setSwipeEnabled(enable);
        updateTabs();
    }

    /**
     * A test screen's result, handed on by the checkup page after it stored the score: ITEM_ID, SCORE and, from
     * the audio tests, RESULT (one digit a tone). It is logged with the analytics, as the score is.
     */
    public void updateCheckupData(Intent data) {
        if (data == null || data.getExtras() == null) {
            return;
        }
        Bundle extras = data.getExtras();
        int itemId = extras.getInt("ITEM_ID", -1);
        int score = extras.getInt("SCORE", -1);
        Object detail = extras.get("RESULT");
        Log.d("MainActivity", "updateCheckupData item " + itemId + " score " + score + " result " + detail);
        if (itemId != -1 && detail != null) {
            Bundle bundle = new Bundle();
            bundle.putString("Action", Integer.toString(itemId));
            bundle.putString("Label", String.valueOf(detail));
            FirebaseAnalytics.getInstance(this).logEvent("Checkup_Result", bundle);
        }
    }

    /** The pager of the main screen; its swipe can be switched off while a test runs. */
    public static class SwipeViewPager extends ViewPager {
        private boolean swipeEnabled = true;

        public SwipeViewPager(Context context) {
            super(context);
        }

        public SwipeViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public void setSwipeEnabled(boolean enabled) {
            swipeEnabled = enabled;
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return swipeEnabled && super.onInterceptTouchEvent(ev);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return swipeEnabled && super.onTouchEvent(ev);
        }
    }
}
