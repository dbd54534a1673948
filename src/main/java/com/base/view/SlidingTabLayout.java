/*
 * Builds one bold, centred tab per adapter page in a scrolling row and keeps that row in step with
 * a ViewPager. setViewPager rebuilds the tabs and attaches internalListener to the pager. That
 * listener moves the strip's indicator and scrolls the row so the current tab sits in the middle.
 * It also forwards each callback to the listener given to setOnPageChangeListener. TabStrip only
 * stores where the indicator goes and draws it there.
 */
package com.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A strip of tabs, one per page of a ViewPager, titled by the adapter's getPageTitle.
 * Tapping a tab selects its page; an indicator under the tabs follows the pager.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final int INDICATOR_DP = 3;
    private static final int TAB_PADDING_DP = 16;
    private static final int SELECTED_COLOR = 0xFF2196F3;

    /**
     * The only child of the scroll view, holding the tabs in page order.
     */
    private final TabStrip tabStrip;
    private ViewPager viewPager;
    /**
     * Hears the pager's events only through internalListener, after this layout has handled them.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setHorizontalScrollBarEnabled(false);
        // Stretches the strip to the scroll view's width, so weighted tabs fill it when they fit.
        setFillViewport(true);
        tabStrip = new TabStrip(context);
        addView(tabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The listener hears the pager's page changes through this layout. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        tabStrip.removeAllViews();
        // Detaches the listener from the previous pager so it stops driving this strip. Tabs are
        // removed first, so passing null leaves an empty strip.
        if (viewPager != null) viewPager.removeOnPageChangeListener(internalListener);
        viewPager = pager;
        if (pager == null) return;
        pager.addOnPageChangeListener(internalListener);
        PagerAdapter adapter = pager.getAdapter();
        // A pager with no adapter gets no tabs but still has the listener attached.
        int count = adapter == null ? 0 : adapter.getCount();
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = createTab(adapter.getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the field at click time, so a tap acts on whichever pager is set now.
                    viewPager.setCurrentItem(position);
                }
            });
            // Zero width with weight 1 gives every tab an equal share of the strip's width.
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        // Shows the pager's current page straight away instead of waiting for a scroll event.
        tabStrip.select(pager.getCurrentItem());
        tabStrip.moveIndicator(pager.getCurrentItem(), 0f);
    }

    private TextView createTab(CharSequence title) {
        TextView tab = new TextView(getContext());
        int pad = dp(TAB_PADDING_DP);
        tab.setPadding(pad, pad / 2, pad, pad / 2);
        tab.setGravity(Gravity.CENTER);
        tab.setText(title == null ? "" : title);
        tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tab.setTypeface(Typeface.DEFAULT_BOLD);
        tab.setAllCaps(true);
        tab.setClickable(true);
        return tab;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel; for example, 3 dp at density 1.5 is 4.5 plus 0.5, giving 5.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    private void scrollToTab(int position, float offset) {
        View tab = tabStrip.getChildAt(position);
        if (tab == null) return;
        // Example: a tab at left 600 and 200 wide in a 1000-wide row scrolls to 600 minus 400,
        // which is 200, centring the tab. Results below zero are clamped to 0.
        int x = tab.getLeft() + (int) (offset * tab.getWidth());
        scrollTo(Math.max(0, x - (getWidth() - tab.getWidth()) / 2), 0);
    }

    private final ViewPager.OnPageChangeListener internalListener = new ViewPager.OnPageChangeListener() {
        // Last scroll state the pager reported; its initial 0 equals SCROLL_STATE_IDLE.
        private int state;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabStrip.moveIndicator(position, positionOffset);
            scrollToTab(position, positionOffset);
            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            tabStrip.select(position);
            // During a drag or settle, onPageScrolled already moves the indicator, so it jumps
            // straight to the tab only for a selection made while the pager is idle.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.moveIndicator(position, 0f);
                scrollToTab(position, 0f);
            }
            if (pageChangeListener != null) pageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int newState) {
            state = newState;
            if (pageChangeListener != null) pageChangeListener.onPageScrollStateChanged(newState);
        }
    };

    /** The row of tabs, drawing the selection indicator under the current tab. */
    private class TabStrip extends LinearLayout {
        private final Paint indicatorPaint = new Paint();
        private int indicatorAt;
        private float offset;

        TabStrip(Context context) {
            super(context);
            setOrientation(HORIZONTAL);
            // LinearLayout skips onDraw by default; turning this off lets the indicator be drawn.
            setWillNotDraw(false);
            indicatorPaint.setColor(SELECTED_COLOR);
        }

        /** Marks the tab of the selected page. */
        void select(int position) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.setSelected(i == position);
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(i == position ? SELECTED_COLOR : Color.GRAY);
                }
            }
        }

        /** Places the indicator under a tab, part way to the next one while the pager scrolls. */
        void moveIndicator(int position, float positionOffset) {
            // The position is the page whose left part is showing, and the offset is the fraction
            // of the way toward the next page.
            indicatorAt = position;
            offset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            View tab = getChildAt(indicatorAt);
            if (tab == null) return;
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(indicatorAt + 1);
            // Example: tab 0 spans 0 to 300 and tab 1 spans 300 to 600; an offset of 0.5 draws the
            // indicator from 150 to 450.
            if (offset > 0f && next != null) {
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            // A bar 3 dp tall along the strip's bottom edge.
            canvas.drawRect(left, getHeight() - dp(INDICATOR_DP), right, getHeight(), indicatorPaint);
        }
    }
}
