/*
 * Builds MainActivity under Robolectric, after writing two catalogue rows into phonedoctor.db. It
 * checks that the pager holds eight pages with their titles in order and that the move methods
 * select pages 3, 5 and 0. It also checks that the tabs are disabled while swiping is off, and
 * that a tab click selects its page once swiping is on again. The screen qualifiers fix the
 * display size that lands in the static WIDTH_PIXELS and HEIGHT_PIXELS.
 */
package com.lanlera.PhoneDoctorPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The main screen's pager holds the pages, and the moves select them; a locked pager ignores its tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MainActivityTest {

    @Test
    public void thePagerHoldsThePagesAndTheMovesSelectThem() {
        // the catalogue LoadActivity leaves behind: the is_adv column, a general and an advanced item
        Context app = RuntimeEnvironment.getApplication();
        // The column is added before the inserts because each row lists eleven values, the last
        // being is_adv: 0 for item 5 and 1 for item 55.
        FriendDbHelper.execSQL(app, "phonedoctor.db", "ALTER TABLE CHECKUP_INFO ADD COLUMN is_adv INTEGER default 0");
        FriendDbHelper.execSQL(app, "phonedoctor.db", "INSERT INTO CHECKUP_INFO VALUES (5, 'LOCALIZE_CHECKUP_ITEM_CALL', 3, 'checkup_btn_call', -1, 0, datetime(CURRENT_TIMESTAMP,'localtime'), 0, 1, 1, 0)");
        FriendDbHelper.execSQL(app, "phonedoctor.db", "INSERT INTO CHECKUP_INFO VALUES (55, 'LOCALIZE_CHECKUP_ITEM_SPEAKER_ADV', 0, 'checkup_btn_speaker_pro', -1, 0, datetime(CURRENT_TIMESTAMP,'localtime'), 0, 1, 1, 1)");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // 360 x 640 dp at xxhdpi (3x) gives 1080 x 1920 pixels.
        assertEquals(1080, MainActivity.WIDTH_PIXELS);
        assertEquals(1920, MainActivity.HEIGHT_PIXELS);
        ViewPager pager = main.findViewById(R.id.main_pager);
        ViewGroup tabs = main.findViewById(R.id.main_tabs);
        String[] titles = {main.getString(R.string.LOCALIZE_PAGETITLE_ONGOING), main.getString(R.string.LOCALIZE_PAGETITLE_OVERVIEW),
                main.getString(R.string.LOCALIZE_PAGETITLE_OVERVIEW2), main.getString(R.string.LOCALIZE_PAGETITLE_BATTERY),
                main.getString(R.string.LOCALIZE_PAGETITLE_APPS), main.getString(R.string.LOCALIZE_PAGETITLE_WEB),
                main.getString(R.string.LOCALIZE_PAGETITLE_DIFF), main.getString(R.string.LOCALIZE_PAGETITLE_ABOUT)};
        assertEquals(titles.length, pager.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            // Each page's title must match, in this order, the localized title resource listed
            // above.
            assertEquals(titles[i], pager.getAdapter().getPageTitle(i).toString());
        }

        // Idling after the move lets the pager settle on the battery page at index 3.
        main.moveToBatteryPage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, pager.getCurrentItem());
        main.moveToWebFragmentPage();
        assertEquals(5, pager.getCurrentItem());
        main.moveToTestPage();
        assertEquals(0, pager.getCurrentItem());

        main.setPagerSwipeEnable(false);
        // The About tab is the eighth child, matching the last page; disabling swipe disables the
        // tab as well.
        View aboutTab = tabs.getChildAt(7);
        assertFalse(aboutTab.isEnabled());
        main.setPagerSwipeEnable(true);
        // With swipe enabled again, the click selects page 7 and marks the tab selected.
        aboutTab.performClick();
        assertEquals(7, pager.getCurrentItem());
        assertTrue(aboutTab.isSelected());
    }
}
