/*
 * Checks the second overview page: its summary counts, hardware star and battery rank, and the six
 * tiles that each open a dialog fragment with figures. Robolectric shadows supply storage stats, a
 * sticky battery broadcast, a process list and traffic counters. Preferences, the APP_CONFIG table
 * and Util's raw-data store supply the rest before the page opens. The static helpers are also
 * imported by OverviewTest. loaded fills the checkup table from the checkup.conf asset when it is
 * empty, openPage opens MainActivity and clicks the tab whose text matches a title, and page finds
 * the page's fragment.
 */
package com.lanlera.PhoneDoctorPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.lanlera.PhoneDoctorPlus.util.Constants;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTrafficStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/** The Overview2 page as MainActivity hosts it, its summary and the dialogs of its six tiles. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Overview2Test {

    /**
     * Number of ShadowStatFs blocks in one MiB. For example, 1536 * MIB_BLOCKS blocks register 1.5
     * GiB.
     */
    private static final int MIB_BLOCKS = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;

    /**
     * The database as LoadActivity leaves it: the asset, the is_adv column and a row for each item
     * of checkup.conf, not tested yet.
     */
    static void loaded(Context c) {
        // SELECT * is used only to learn whether the is_adv column exists and how many rows there
        // are.
        Cursor rows = FriendDbHelper.rawQuery(c, "phonedoctor.db", "SELECT * FROM CHECKUP_INFO", null);
        boolean hasAdv = rows.getColumnIndex("is_adv") >= 0;
        int count = rows.getCount();
        rows.close();
        // The column is added only when missing. item() calls loaded() on every use, and a second
        // ALTER TABLE would fail on the duplicate column.
        if (!hasAdv)
            sql(c, "ALTER TABLE CHECKUP_INFO ADD COLUMN is_adv INTEGER default 0");
        // Rows that already exist mean the table is loaded. Returning here keeps results written
        // by earlier item() calls and avoids inserting duplicate rows.
        if (count > 0)
            return;
        try (BufferedReader conf = new BufferedReader(new InputStreamReader(c.getAssets().open("checkup.conf")))) {
            for (String line; (line = conf.readLine()) != null; ) {
                String[] f = line.split(",");
                // Comment lines and lines without exactly five comma fields are skipped.
                if (f.length == 5 && !line.startsWith("#"))
                    sql(c, String.format(Locale.US, "INSERT INTO CHECKUP_INFO VALUES (%s,'%s',%s,'%s',-1,0,datetime(CURRENT_TIMESTAMP,'localtime'),0,1,1,%s)",
                            f[0], f[2], f[1], f[3], f[4]));
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the main screen (after the splash) and taps the tab of the page, as a person would. */
    static MainActivity openPage(int titleId) {
        // The table is loaded before the activity is built, so the page reads populated rows when
        // it first draws.
        loaded(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = main.findViewById(R.id.main_tabs);
        String title = main.getString(titleId);
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // The matching tab is clicked, and an empty match leaves the activity on its default
            // page.
            if (((TextView) tabs.getChildAt(i)).getText().toString().equals(title))
                tabs.getChildAt(i).performClick();
        }
        // Draining the looper lets the page switch and the fragment's setup run before the caller
        // inspects views.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The page fragment of the given type that the pager holds. */
    static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f))
                return type.cast(f);
        }
        // Reached when the fragment manager holds no fragment of that type, for example when the
        // page was never created.
        throw new AssertionError("no page " + type.getSimpleName());
    }

    static void sql(Context c, String sql) {
        FriendDbHelper.execSQL(c, "phonedoctor.db", sql);
    }

    /** A test's result for an item, as a checkup run stores it. */
    static void item(Context c, int id, int result, int score) {
        loaded(c);
        // result 1 means tested. Score 100 then counts as a pass and score 0 as a failure, as the
        // summary test reads them.
        sql(c, "UPDATE CHECKUP_INFO SET item_result=" + result + ", item_score=" + score + " WHERE item_id=" + id);
    }

    static void assertStar(int starId, ImageView iv) {
        // Drawables loaded from one resource share a constant state, so this tells which star
        // resource the view shows without comparing pixels.
        assertSame(iv.getContext().getDrawable(starId).getConstantState(), iv.getDrawable().getConstantState());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a tile and returns the content of the dialog it opened. */
    private static View tap(MainActivity main, int tileId, String tag) {
        main.findViewById(tileId).performClick();
        // Idling runs the dialog fragment's pending commit. The tag must match the one the page
        // uses when it shows the dialog, or the lookup returns null.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        return dialog.getView();
    }

    @Test
    public void summaryShowsCountsStarAndBatteryRankAndRefreshes() {
        Context c = RuntimeEnvironment.getApplication();
        item(c, 0, 1, 100); // group 0
        item(c, 7, 1, 100); // group 1
        item(c, 8, 1, 0);
        c.getSharedPreferences("Battery_health", Context.MODE_PRIVATE).edit().putString("KEY_LAST_CONSUME_RESULT", "B").commit();

        MainActivity main = openPage(R.string.LOCALIZE_PAGETITLE_OVERVIEW2);
        // Items 0 and 7 have score 100 and item 8 has score 0, which gives 2 passes and 1 failure.
        // One failure yields star 0 and the failed_0 comment.
        assertEquals("2", text(main.getWindow().getDecorView(), R.id.tvHardStatusPass));
        assertEquals("1", text(main.getWindow().getDecorView(), R.id.tvHardStatusFail));
        assertStar(R.drawable.overview_star_0, main.findViewById(R.id.hwRankIv));
        assertEquals(main.getString(R.string.LOCALIZE_OVERVIEW_TEST_FAILED_0), text(main.getWindow().getDecorView(), R.id.hwCommentTv));
        assertEquals(main.getString(R.string.LOCALIZE_BATTERY_CONSUME_REPORT_HEALTH_FAST), text(main.getWindow().getDecorView(), R.id.batteryHealthTv));

        // The failed item passes on a retest: the next 5 s refresh shows three stars (not all tested).
        sql(c, "UPDATE CHECKUP_INFO SET item_score=100 WHERE item_id=8");
        // Moving the clock 5 s forward fires the page's periodic refresh. Item 8 now passes, which
        // gives 3 passes and 0 failures.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("3", text(main.getWindow().getDecorView(), R.id.tvHardStatusPass));
        assertEquals("0", text(main.getWindow().getDecorView(), R.id.tvHardStatusFail));
        assertStar(R.drawable.overview_star_3, main.findViewById(R.id.hwRankIv));
    }

    @Test
    public void eachTileOpensItsDialogWithItsFigures() {
        Context c = RuntimeEnvironment.getApplication();
        // internal storage: 32 GiB, 1536 MiB free
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 32 * 1024 * MIB_BLOCKS, 1536 * MIB_BLOCKS, 1536 * MIB_BLOCKS);
        // a removable SD card: 512 MiB, 300 MiB free
        File card = c.getExternalFilesDirs(null)[0];
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(card, 512 * MIB_BLOCKS, 300 * MIB_BLOCKS, 300 * MIB_BLOCKS);
        // The temperature extra is in tenths of a degree, so 312 shows as "31.2 °C". The voltage
        // of 4200 is shown as "4200mV".
        c.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 312)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4200).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion").putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE));
        c.getSharedPreferences("Battery_health", Context.MODE_PRIVATE).edit().putString("KEY_LAST_CONSUME_RESULT", "a").commit();
        // The CPU model, core count, architecture and frequency come from Util's stored raw data,
        // not from the shadowed system.
        Util.saveRawData(Constants.KEY_CPU_MODEL, "Tensor");
        Util.saveRawData(Constants.KEY_CPU_CORE, "8");
        Util.saveRawData(Constants.KEY_CPU_ARCH, "arm64-v8a");
        Util.saveRawData(Constants.KEY_CPU_FREQ, "2.85 GHz");
        ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo();
        proc.processName = "p";
        // The same info object is listed three times, and the memory dialog's process count reads
        // "3".
        shadowOf((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(proc, proc, proc));
        // Only the date part of this stored reset time appears in the network dialog, as
        // "2020-08-11".
        sql(c, "UPDATE APP_CONFIG SET VALUE='2020-08-11 10:00:00' WHERE KEY='MOBILE_SIZE_RESET_DATE'");
        // 3 MiB went over the mobile network, 40 MiB more over Wi-Fi
        ShadowTrafficStats.setMobileTxBytes(1024 * 1024);
        ShadowTrafficStats.setMobileRxBytes(2 * 1024 * 1024);
        ShadowTrafficStats.setTotalTxBytes(11 * 1024 * 1024);
        ShadowTrafficStats.setTotalRxBytes(32 * 1024 * 1024);

        MainActivity main = openPage(R.string.LOCALIZE_PAGETITLE_OVERVIEW2);
        // The expected text is built with the same formatter, so the test does not hard-code its
        // rounding. 1 MiB sent plus 2 MiB received gives 3 MiB of mobile data.
        assertEquals(Util.formatDataSize(3 * 1024 * 1024), text(main.getWindow().getDecorView(), R.id.moblieDataUsageTv));
        // 1536 MiB appears here as "1.5 GB", while the hard-disk dialog below shows the same free
        // space with two decimals, "1.50 GB".
        assertEquals("1.5 GB", text(main.getWindow().getDecorView(), R.id.internalRemainingTv));
        assertEquals("300 MB", text(main.getWindow().getDecorView(), R.id.externalRemainingTv));

        View hdd = tap(main, R.id.conHdd, "hddDialogFragment");
        assertEquals("32.0 GB", text(hdd, R.id.hddTotalTv));
        assertEquals("1.50 GB", text(hdd, R.id.hddFreeTv));
        assertStar(R.drawable.overview_star_3, hdd.findViewById(R.id.hddRankIv));

        View sd = tap(main, R.id.conSd, "SdDialogFragment");
        assertEquals("512 MB", text(sd, R.id.sdTotalTv));
        assertEquals("300 MB", text(sd, R.id.sdFreeTv));
        assertStar(R.drawable.overview_star_1, sd.findViewById(R.id.sdRankIv));

        View battery = tap(main, R.id.conBattery, "batteryDialogFragment");
        assertEquals("Li-ion", text(battery, R.id.batteryTechTv));
        assertEquals("31.2 °C", text(battery, R.id.batteryTempTv));
        assertEquals("4200mV", text(battery, R.id.batteryVoltTv));
        assertEquals(main.getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_PLUG_AC), text(battery, R.id.batteryPlugTv));
        assertEquals(main.getString(R.string.LOCALIZE_OVERVIEW_BATTERY_TIP_HEALTH_OVERVOLT), text(battery, R.id.batteryHealTv));
        assertStar(R.drawable.overview_star_5, battery.findViewById(R.id.batterRankIv));

        View cpu = tap(main, R.id.conCpu, "cpuDialogFragment");
        assertEquals(main.getString(R.string.LOCALIZE_CPUTEST_ITEM01) + " : Tensor", text(cpu, R.id.cpuModelTv));
        assertEquals(main.getString(R.string.LOCALIZE_CPUTEST_ITEM04) + " : 2.85 GHz", text(cpu, R.id.cpuFreqTv));
        assertStar(R.drawable.overview_star_5, cpu.findViewById(R.id.cpuRankIv));

        View mem = tap(main, R.id.conMem, "memDialogfragment");
        long[] info = Util.getMemInfo();
        // The expectation is computed from Util.getMemInfo. It is "--" when that returns null;
        // otherwise the first value divided by 1024, for example 8388608 / 1024 = "8192 MB".
        assertEquals(info == null ? "--" : info[0] / 1024 + " MB", text(mem, R.id.memTotalTv));
        assertEquals("3", text(mem, R.id.processCntTv));

        View net = tap(main, R.id.conNet, "netDialogFragment");
        assertEquals("2020-08-11", text(net, R.id.netSinceTv));
    }
}
