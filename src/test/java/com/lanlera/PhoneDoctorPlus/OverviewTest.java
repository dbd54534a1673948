/*
 * Checks the first overview page's grid of blocks inside MainActivity, reusing Overview2Test's
 * static helpers to seed checkup rows and open the page by its tab. Views are found by walking the
 * fragment's view tree depth first and matching a text prefix, or by a block's position among the
 * root's children. Tapping a block opens a tip panel in the same tree. The tests cover the
 * hardware summary, the battery tip with and without a stored rank, the mobile-counter reset
 * dialog and the report button.
 */
package com.lanlera.PhoneDoctorPlus;

import static com.lanlera.PhoneDoctorPlus.Overview2Test.item;
import static com.lanlera.PhoneDoctorPlus.Overview2Test.openPage;
import static com.lanlera.PhoneDoctorPlus.Overview2Test.page;
import static com.lanlera.PhoneDoctorPlus.Overview2Test.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The Overview page's block grid as MainActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class OverviewTest {

    /**
     * Walks the tree depth first, adding each parent before its children, so lists come out in
     * layout order.
     */
    private static void collect(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The page's views, in drawing order. */
    private static List<View> views(MainActivity main) {
        List<View> all = new ArrayList<>();
        collect(page(main, Overview.class).getView(), all);
        return all;
    }

    private static TextView textStartingWith(MainActivity main, String prefix) {
        for (View v : views(main)) {
            // Returns the first TextView in that order whose text begins with the prefix. A
            // missing text fails the test.
            if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix))
                return (TextView) v;
        }
        throw new AssertionError("no text " + prefix);
    }

    /** The n-th block of the grid: hardware test, battery, storage, CPU/memory, network. */
    private static View block(MainActivity main, int n) {
        // A direct child of the fragment's root view, by index. Tips count as children too, which
        // is why the network tip is reached at index 6.
        return ((ViewGroup) page(main, Overview.class).getView()).getChildAt(n);
    }

    private static String value(Context c, String key) {
        // The key is spliced into the SQL. The result of moveToFirst is not checked, so the key
        // must exist in APP_CONFIG.
        Cursor cursor = FriendDbHelper.rawQuery(c, "phonedoctor.db", "SELECT VALUE FROM APP_CONFIG WHERE KEY='" + key + "'", null);
        cursor.moveToFirst();
        String v = cursor.getString(0);
        cursor.close();
        return v;
    }

    @Test
    public void summaryShowsCountsAndStarFromCheckupRows() {
        Context c = RuntimeEnvironment.getApplication();
        item(c, 0, 1, 100); // group 0
        item(c, 7, 1, 100); // group 1
        item(c, 5, 1, 100); // group 3
        MainActivity main = openPage(R.string.LOCALIZE_PAGETITLE_OVERVIEW);

        String fail = c.getString(R.string.LOCALIZE_OVERVIEW_TEST_TIP_FAIL);
        String pass = c.getString(R.string.LOCALIZE_OVERVIEW_TEST_TIP_PASS);
        // One item passes in each of three groups, so the line reads fail 0 and pass 3, with the
        // two counts joined by two tab characters.
        assertEquals(fail + ":0\t\t" + pass + ":3", textStartingWith(main, fail + ":").getText().toString());
        textStartingWith(main, c.getString(R.string.LOCALIZE_OVERVIEW_TEST_PASSED_0));
        // The star is the second child of the first child of the hardware block.
        ImageView star = (ImageView) ((ViewGroup) ((ViewGroup) block(main, 0)).getChildAt(0)).getChildAt(1);
        Bitmap shown = ((BitmapDrawable) star.getDrawable()).getBitmap();
        // Bitmaps are compared pixel by pixel with sameAs against the decoded star resources.
        assertTrue(shown.sameAs(Util.readBitMap(c, R.drawable.overview_star_3))); // passed so far, not all tested
        assertFalse(shown.sameAs(Util.readBitMap(c, R.drawable.overview_star_5)));
    }

    @Test
    public void tapOnBatteryBlockShowsStickyBatteryTemperature() {
        Context c = RuntimeEnvironment.getApplication();
        c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("present", true)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 305).putExtra(BatteryManager.EXTRA_LEVEL, 57));
        MainActivity main = openPage(R.string.LOCALIZE_PAGETITLE_OVERVIEW);

        block(main, 1).performClick();
        String temp = c.getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_TEMP) + " : ";
        // The temperature extra is in tenths of a degree, so 305 shows as "30.5°C" after the label
        // and " : ".
        assertEquals(temp + "30.5\u00B0C", textStartingWith(main, temp).getText().toString());
        // no battery diagnosis stored yet: the panel offers it
        assertEquals(View.VISIBLE, textStartingWith(main, c.getString(R.string.LOCALIZE_OVERVIEW_GO_TO_DIAGNOSING_BATTERY)).getVisibility());
    }

    @Test
    public void batteryTipWithAStoredRankHidesTheDiagnosisButton() {
        Context c = RuntimeEnvironment.getApplication();
        // A stored battery rank under "Battery_health" counts as a finished diagnosis for the tip
        // panel.
        c.getSharedPreferences("Battery_health", Context.MODE_PRIVATE).edit().putString("KEY_LAST_CONSUME_RESULT", "A").commit();
        MainActivity main = openPage(R.string.LOCALIZE_PAGETITLE_OVERVIEW);

        block(main, 1).performClick();
        // a diagnosis is stored: the panel shows its stars, not the offer
        assertEquals(View.GONE, textStartingWith(main, c.getString(R.string.LOCALIZE_OVERVIEW_GO_TO_DIAGNOSING_BATTERY)).getVisibility());
    }

    @Test
    public void resetWritesZeroedMobileCounters() {
        Context c = RuntimeEnvironment.getApplication();
        // Each of the three counters is set to 5242880 bytes, which is 5 MiB. The Wi-Fi upload
        // counter is set too, so the test can show that the reset leaves it unchanged.
        sql(c, "UPDATE APP_CONFIG SET VALUE=5242880 WHERE KEY IN ('MOBILE_UPLOAD_CUMSIZE', 'MOBILE_DOWNLOAD_CUMSIZE', 'WIFI_UPLOAD_CUMSIZE')");
        sql(c, "UPDATE APP_CONFIG SET VALUE='2020-08-11 10:00:00' WHERE KEY='MOBILE_SIZE_RESET_DATE'");
        MainActivity main = openPage(R.string.LOCALIZE_PAGETITLE_OVERVIEW);
        assertEquals("10 MB", textStartingWith(main, "10 MB").getText().toString());

        block(main, 4).performClick();
        String up = c.getString(R.string.LOCALIZE_OVERVIEW_NETWORK_USAGE_UPLOAD);
        // The separator after the label is the full-width colon character, not an ASCII colon.
        assertEquals(up + "：5 MB", textStartingWith(main, up).getText().toString());
        ViewGroup networkTip = (ViewGroup) block(main, 6);
        // The reset icon is the last child of the network tip, found by position.
        networkTip.getChildAt(networkTip.getChildCount() - 1).performClick(); // the reset icon
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is drained after the positive button, so the writes and the redraw run before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("0", value(c, "MOBILE_UPLOAD_CUMSIZE"));
        assertEquals("0", value(c, "MOBILE_DOWNLOAD_CUMSIZE"));
        assertEquals("5242880", value(c, "WIFI_UPLOAD_CUMSIZE"));
        // The reset date is replaced by a new value, so it no longer starts with the seeded year.
        assertFalse(value(c, "MOBILE_SIZE_RESET_DATE").startsWith("2020"));
        assertEquals(up + "：0 MB", textStartingWith(main, up).getText().toString());
    }

    @Test
    public void viewReportButtonOpensReport() {
        MainActivity main = openPage(R.string.LOCALIZE_PAGETITLE_OVERVIEW);
        textStartingWith(main, main.getString(R.string.LOCALIZE_OVERVIEW_VIEW_REPORT)).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), started.getComponent().getClassName());
    }
}
