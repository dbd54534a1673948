/*
 * Checks ReportActivity against seeded checkup rows. It covers the model line built from a stored
 * market name and the device capacity, the order and icons of the result rows, and the share
 * button's chooser with the JPEG it sends. setUp adds the is_adv column and replaces all rows with
 * three items: one passed, one with a partial score and one untested. It also stores the market
 * name in the default preferences. Private views of the activity are read by reflection.
 */
package com.lanlera.PhoneDoctorPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The checkup report and its shared image. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ReportActivityTest {
    private static final String DB = "phonedoctor.db";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the column LoadActivity.checkVersion adds to the asset database
        sql("ALTER TABLE CHECKUP_INFO ADD COLUMN is_adv INTEGER default 0");
        sql("DELETE FROM CHECKUP_INFO");
        item(0, "LOCALIZE_CHECKUP_ITEM_MULTITOUCH", 1, 100);
        // Tested with score 50: the report lists this row first, with the failure icon.
        item(1, "LOCALIZE_CHECKUP_ITEM_DEADZONE", 1, 50);
        // item_result -1 leaves the item untested, and the report shows it last, with the unknown
        // icon.
        item(2, "LOCALIZE_CHECKUP_ITEM_DEADPIXEL", -1, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_MARKET_NAME", "Pixel Test").commit();
    }

    @Test
    public void reportListsFailedPassedAndUntestedItemsWithTheModel() {
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        TextView model = (TextView) get(report, "modelTv");
        // The model line is the market name, a space, the capacity from Util.getCapacity and then
        // "GB".
        assertEquals("Pixel Test " + Util.getCapacity() + "GB", model.getText().toString());

        List<ReportActivity.ResultLayer> rows = new ArrayList<>();
        ViewGroup layer = (ViewGroup) model.getParent();
        // Result rows share their parent with the model text and other views, so only ResultLayer
        // children are collected.
        for (int i = 0; i < layer.getChildCount(); i++) {
            if (layer.getChildAt(i) instanceof ReportActivity.ResultLayer) {
                rows.add((ReportActivity.ResultLayer) layer.getChildAt(i));
            }
        }
        assertEquals(3, rows.size());
        assertRow(rows.get(0), R.string.LOCALIZE_CHECKUP_ITEM_DEADZONE, R.drawable.ic_fail);
        assertRow(rows.get(1), R.string.LOCALIZE_CHECKUP_ITEM_MULTITOUCH, R.drawable.ic_pass);
        assertRow(rows.get(2), R.string.LOCALIZE_CHECKUP_ITEM_DEADPIXEL, R.drawable.ic_unknown);
    }

    @Test
    public void shareSendsTheReportImageThroughAChooser() {
        // Write storage permission is granted before the share click, which saves the report
        // image.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // enough rows to reach below the screen's height
        for (int id = 100; id < 145; id++) {
            item(id, "LOCALIZE_CHECKUP_ITEM_MULTITOUCH", 1, 100);
        }
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup layer = (ViewGroup) ((View) get(report, "modelTv")).getParent();
        View share = null;
        // The share button is taken to be the first ImageView in the layer with a click listener.
        // If none is found, share stays null and the click below throws.
        for (int i = 0; i < layer.getChildCount() && share == null; i++) {
            if (layer.getChildAt(i) instanceof ImageView && layer.getChildAt(i).hasOnClickListeners()) {
                share = layer.getChildAt(i);
            }
        }
        share.performClick();

        Intent chooser = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in its EXTRA_INTENT extra.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpg", send.getType());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull(image);
        assertTrue(image.toString().endsWith("picture.jpg"));
        // the shared copy holds every row: none lies below its bottom edge
        ViewGroup shared = (ViewGroup) get(report, "sharedLayer");
        // The screen is 640dp at xxhdpi, 640 × 3 = 1920 px. A taller shared layer shows the copy
        // was laid out to its full content height.
        assertTrue(shared.getHeight() > 1920);
        for (int i = 0; i < shared.getChildCount(); i++) {
            assertTrue(shared.getChildAt(i).getBottom() <= shared.getHeight());
        }
    }

    private void assertRow(ReportActivity.ResultLayer row, int nameId, int iconId) {
        assertEquals(app.getString(nameId), row.text.getText().toString());
        // The icon is compared by pixels with the decoded drawable resource.
        Bitmap icon = ((BitmapDrawable) row.icon.getDrawable()).getBitmap();
        assertTrue(icon.sameAs(Util.readBitMap(app, iconId)));
    }

    private static Object get(Object target, String name) {
        try {
            // Only fields declared on the object's own runtime class are found, not inherited
            // ones. A wrong name fails the test with an AssertionError.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void item(int id, String name, int result, int score) {
        // Every row is in group 0 with picture 'x' and is not advanced. Only id, name, result and
        // score vary.
        sql("INSERT INTO CHECKUP_INFO (item_id, item_name, item_group, item_pic, item_result, item_score, item_date, item_times,"
                + " item_enabled, item_support, is_adv) VALUES (" + id + ", '" + name + "', 0, 'x', " + result + ", " + score
                + ", datetime(CURRENT_TIMESTAMP,'localtime'), 0, 1, 1, 0)");
    }

    private void sql(String sql) {
        FriendDbHelper.execSQL(app, DB, sql);
    }
}
