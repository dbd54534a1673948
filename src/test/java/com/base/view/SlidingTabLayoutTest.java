/*
 * Runs SlidingTabLayout in a real Activity next to a two-page ViewPager. The tab strip is built
 * from the adapter's page titles, and a click on a tab must move the pager, reach the page-change
 * listener that was given to the tab layout, and mark that tab selected.
 */
package com.base.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlidingTabLayoutTest {

    @Test
    public void tappingSecondTabSelectsPageOneAndTellsTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        SlidingTabLayout tabs = new SlidingTabLayout(activity,
                Robolectric.buildAttributeSet().build());
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        root.addView(tabs, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 600));
        // Both views sit in the activity's window before the adapter and tabs are wired, so they
        // can be measured and laid out when the main looper runs.
        activity.setContentView(root);
        pager.setAdapter(new TwoPages());

        final List<Integer> heard = new ArrayList<>();
        // The listener goes to the tab layout, not the pager, and is set before setViewPager; the
        // test checks that page selections are passed on to it.
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                heard.add(position);
            }
        });
        tabs.setViewPager(pager);
        // Robolectric's main looper runs posted work only when idled; this flushes layout and
        // anything setViewPager queued before the strip is read.
        shadowOf(Looper.getMainLooper()).idle();

        // The tab layout's first child is the strip, holding one TextView per page, labelled from
        // getPageTitle.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        assertEquals(2, strip.getChildCount());
        TextView second = (TextView) strip.getChildAt(1);
        assertEquals("Process", second.getText().toString());

        // performClick returns true only if a click listener was attached, so this also proves the
        // tab has one.
        assertTrue(second.performClick());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, pager.getCurrentItem());
        // The last recorded position is checked, so selections heard earlier during setup do not
        // matter.
        assertEquals(1, (int) heard.get(heard.size() - 1));
        assertTrue(second.isSelected());
    }

    /**
     * Minimal adapter: each page is a bare TextView that also serves as its key object, which is
     * why isViewFromObject compares by identity.
     */
    private static class TwoPages extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            TextView page = new TextView(container.getContext());
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Apps" : "Process";
        }
    }
}
