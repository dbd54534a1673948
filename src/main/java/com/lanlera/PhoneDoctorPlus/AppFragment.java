/*
 * Shows a ViewPager whose pages are an app-list view and, below Android O only, a process-list
 * view. The inner adapter creates each page when the pager asks for it and stores it in infoViews
 * by position. Resume, destroy and activity-result callbacks are forwarded to every stored page,
 * and while the fragment's menu is visible, focus goes to the page at currentPosition. After the
 * first layout, two custom tab buttons are laid over the sliding tab strip when the process page
 * exists, and every page is told the pager's size. The "action" argument from newInstance can open
 * the process page at once.
 */
package com.lanlera.PhoneDoctorPlus;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.base.view.Layer;
import com.base.view.SlidingTabLayout;
import com.lanlera.PhoneDoctorPlus.app.AppListView;
import com.lanlera.PhoneDoctorPlus.app.IFragmentCallback;
import com.lanlera.PhoneDoctorPlus.app.ProcessListView;

import java.util.HashMap;
import java.util.Map;

public class AppFragment extends Fragment {
    public static final String TAG = "AppFragment";
    private AppListView applistView;
    /**
     * Index of the selected pager page, updated in onPageSelected and used as the key into
     * infoViews.
     */
    private int currentPosition = 0;
    private View view;
    private ViewPager.OnPageChangeListener viewPagerPageChangeListener;
    private RelativeLayout tabLayout;
    private Layer tabLayer;
    private Button buttonTabApp;
    private Button buttonTabProcess;
    private ViewPager viewPager;
    private SlidingTabLayout slidingTabLayout;
    /**
     * Last value passed to setMenuVisibility; setViewFocus does nothing while it is false.
     */
    private boolean isFocus=false;
    private String action;
    /**
     * Set in onCreate to true only below Android O; it decides whether the process page, its tabs
     * and the kill-process shortcut exist.
     */
    private boolean needShowProcess=true;
    private ProcessListView memoryListView;
    /**
     * Pages keyed by pager position, filled by instantiateItem; null until the first onCreateView,
     * which setMenuVisibility has to allow for.
     */
    private Map<Integer, IFragmentCallback> infoViews;

    /**
     * Reads the sizes of view and slidingTabLayout, so it only gives correct results after layout;
     * it is called from the one-shot global-layout listener.
     */
    private void customTab(){
        // One fiftieth of the fragment width, e.g. 1080 px gives 21 px, used as the tab layer's
        // top margin.
        int margin = view.getWidth() / 50;
        int width = view.getWidth();
        int height = slidingTabLayout.getHeight();
        tabLayer = new Layer(getActivity(), MainActivity.WIDTH_PIXELS, MainActivity.HEIGHT_PIXELS - 100);
        buttonTabApp = customizeButton(0, getActivity().getString(R.string.LOCALIZE_APP_INFO_TAB_CACHE),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Moving the pager fires onPageSelected, which updates the selected state
                        // of both buttons.
                        viewPager.setCurrentItem(0);
                    }
                });
        buttonTabApp.setBackgroundResource(R.drawable.button_app_tab);
        buttonTabApp.setTextColor(getResources().getColorStateList(R.color.tab_text_color));
        // The pager starts on page 0, so the app tab starts selected; onPageSelected swaps the two
        // states later.
        buttonTabApp.setSelected(true);
        tabLayer.addLayer(buttonTabApp, 100, 10, 390, 100);

        buttonTabProcess = customizeButton(0, getActivity().getString(R.string.LOCALIZE_APP_INFO_TAB_PROCESS),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(1);
                    }
                });
        buttonTabProcess.setBackgroundResource(R.drawable.button_app_tab);
        buttonTabProcess.setTextColor(getResources().getColorStateList(R.color.tab_text_color));
        tabLayer.addLayer(buttonTabProcess, 590, 10, 390, 100);

        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height);
        param.topMargin = margin;
        // INVISIBLE rather than GONE keeps the strip's height in the layout, and that height is
        // copied for the button layer and sent to the pages in setViewSize.
        slidingTabLayout.setVisibility(View.INVISIBLE);
        if(needShowProcess) {
            tabLayout.addView(tabLayer, param);
            slidingTabLayout.setVisibility(View.INVISIBLE);
        }else{
            slidingTabLayout.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The action is read back in onCreateView, where only "ACTION_KILL_PROCESS_CLICK" has an
     * effect.
     */
    public static AppFragment newInstance(String action){
        AppFragment appFragment = new AppFragment();
        Bundle bundle = new Bundle();
        bundle.putString("action", action);
        appFragment.setArguments(bundle);
        return appFragment;
    }
    /**
     * Every stored page gets focus true if its key equals currentPosition and false otherwise, but
     * only while the fragment itself is focused.
     */
    private void setViewFocus(){
        if(isFocus){
            for(Integer position: infoViews.keySet()) {
                infoViews.get(position).setIsFocus(position == currentPosition);
            }
        }
    }
    /**
     * The id is set only when positive, and a null transformation method shows the text in the
     * case given rather than the theme's default.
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
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        button.setTransformationMethod(null);
        return button;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to all stored pages, whatever the request code.
        for(IFragmentCallback infoView: infoViews.values()){
            infoView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 26 and later getCount returns 1 and the tab strip is hidden.
        needShowProcess = (Build.VERSION.SDK_INT<Build.VERSION_CODES.O);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new map for each view creation, so pages from an earlier view hierarchy are not kept;
        // the adapter refills it.
        infoViews = new HashMap<>();

        view = inflater.inflate(R.layout.app_parent, container, false);

        viewPagerPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
            @Override
            public void onPageScrolled(int currentPosition, float offset, int offsetValue) {
            }
            @Override
            public void onPageSelected(int position) {
                // Stored first so setViewFocus and the button checks below see the new page.
                currentPosition = position;
                setViewFocus();

                if(currentPosition==0){
                    // The buttons are null until customTab has run after the first layout.
                    if(buttonTabApp!=null&&buttonTabProcess!=null){
                        buttonTabApp.setSelected(true);
                        buttonTabProcess.setSelected(false);
                    }
                }
                if(currentPosition==1){
                    if(buttonTabApp!=null&&buttonTabProcess!=null) {
                        buttonTabApp.setSelected(false);
                        buttonTabProcess.setSelected(true);
                    }
                }
            }
        };
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.setAdapter(new AppPageAdapter());
        slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);

        slidingTabLayout.setOnPageChangeListener(viewPagerPageChangeListener);
        if(needShowProcess) {
            // The strip is tied to the pager only when there are two pages; with one it is hidden.
            slidingTabLayout.setViewPager(viewPager);
        }else{
            slidingTabLayout.setVisibility(View.GONE);
        }
        tabLayout= (RelativeLayout) view.findViewById(R.id.tab_layout);

        ViewTreeObserver vto = viewPager.getViewTreeObserver();
        // Waits for the first layout so the heights and widths read below are not zero.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed at once so the tabs are built and the sizes sent only once per view.
                viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                setViewFocus();
                if(needShowProcess)
                    customTab();

                for(IFragmentCallback infoView: infoViews.values()){
                    // Each page gets the pager height, the tab strip height (0 without tabs) and
                    // the pager width.
                    infoView.setViewSize(viewPager.getHeight(),
                            (needShowProcess?slidingTabLayout.getHeight():0),
                            viewPager.getWidth());
                }
            }
        });

        // Page 1 exists only when needShowProcess is true, so the shortcut is checked against it.
        if(getArguments()!=null&&getArguments().getString("action")!=null && needShowProcess
                && getArguments().getString("action").equals("ACTION_KILL_PROCESS_CLICK")){
            viewPager.setCurrentItem(1);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for(IFragmentCallback infoView: infoViews.values()){
            infoView.onDestroy();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        for(IFragmentCallback infoView: infoViews.values()){
            infoView.onResume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    /**
     * Serves as the fragment's shown/hidden signal: when shown, only the current page is focused;
     * when hidden, every page loses focus. The flag is stored before the null check so a call
     * before onCreateView still takes effect later through setViewFocus.
     */
    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);

        isFocus=visible;
        if(infoViews==null)return;

        if(visible) {
            if (infoViews.get(currentPosition) != null) {
                infoViews.get(currentPosition).setIsFocus(visible);
            }
        }else{
            for(IFragmentCallback infoView: infoViews.values()){
                infoView.setIsFocus(visible);
            }
        }
    }
    public class AppPageAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Two pages with the process list, otherwise only the app list.
            return needShowProcess?2:1;
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getActivity().getText(R.string.LOCALIZE_APP_INFO_TAB_CACHE);
                case 1:
                    return getActivity().getText(R.string.LOCALIZE_APP_INFO_TAB_PROCESS);
                default:
                    return "";
            }
        }
        /**
         * Each call makes a fresh page and replaces the map entry for that position; positions
         * other than 0 and 1 give null.
         */
        @Override public Object instantiateItem(ViewGroup view, int position) {

            switch (position) {
                case 0:
                    applistView = new AppListView(AppFragment.this);
                    view.addView(applistView);
                    infoViews.put(position, applistView);
                    return applistView;
                case 1:
                    memoryListView = new ProcessListView(AppFragment.this);
                    view.addView(memoryListView);
                    infoViews.put(position, memoryListView);
                    return memoryListView;
                default:
                    return null;
            }
        }
    }
}
