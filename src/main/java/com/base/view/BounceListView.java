/*
 * Lets the list scroll up to 60 dp past either end, with over-scroll switched on for every list.
 */
package com.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A ListView that overscrolls a little past its ends and springs back. */
public class BounceListView extends ListView {
    private static final int MAX_OVERSCROLL_DP = 60;
    private int maxOverScroll;

    public BounceListView(Context context) {
        this(context, null);
    }

    public BounceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 60 dp in pixels; for example, a density of 2.75 gives 165.
        maxOverScroll = (int) (MAX_OVERSCROLL_DP * context.getResources().getDisplayMetrics().density);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // Replaces only the vertical limit; the horizontal limit passes through unchanged.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScroll, isTouchEvent);
    }
}
