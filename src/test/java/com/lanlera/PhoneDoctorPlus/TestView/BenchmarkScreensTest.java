/*
 * Drives the CPU benchmark and storage speed screens under Robolectric and checks both the score
 * each screen reports and the values it leaves behind. Raw CPU facts are saved first. ScreenRun
 * then applies a per-item exam config, starts the screen, waits for it to finish and reads the
 * score. phoneInfo reads back what the screen stored in the PHONE_INFO table. The CPU test runs
 * the same screen twice, against a low and then a very high pass threshold, so the measured
 * benchmark alone decides the score.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.examConfig;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.score;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.start;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.untilFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import com.lanlera.PhoneDoctorPlus.AnalyticsApp;
import com.lanlera.PhoneDoctorPlus.util.Constants;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/** CPU benchmark and storage speed screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BenchmarkScreensTest {

    /**
     * Returns the VALUE column of the first PHONE_INFO row for the key in phonedoctor.db and
     * closes the cursor before returning. The first row is read unconditionally, so callers only
     * ask for keys the screen has already stored.
     */
    private static String phoneInfo(String key) {
        Cursor c = FriendDbHelper.rawQuery(RuntimeEnvironment.getApplication(), "phonedoctor.db",
                "SELECT VALUE FROM PHONE_INFO WHERE KEY=?", new String[]{key});
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Test
    @Config(application = AnalyticsApp.class)
    public void cpuShowsTheChipAndPassesWhenTheBenchmarkReachesTheThreshold() {
        // These four raw values are what rows 0 to 3 must end with, each after ": ".
        Util.saveRawData(Constants.KEY_CPU_MODEL, "Tensor G3");
        Util.saveRawData(Constants.KEY_CPU_ARCH, "arm64-v8a");
        Util.saveRawData(Constants.KEY_CPU_CORE, "9");
        Util.saveRawData(Constants.KEY_CPU_FREQ, "2.91 GHz");

        examConfig("[{\"ITEM_ID\":14,\"SCORE_PASS_THRESHOLD\":1}]");
        TestView_CPU fast = start(TestView_CPU.class, 14, true);
        untilFinished(fast, 90000);
        assertEquals(100, score(fast, 14));
        assertTrue(fast.itemText[0].getText().toString().endsWith(": Tensor G3"));
        assertTrue(fast.itemText[1].getText().toString().endsWith(": 9"));
        assertTrue(fast.itemText[2].getText().toString().endsWith(": arm64-v8a"));
        assertTrue(fast.itemText[3].getText().toString().endsWith(": 2.91 GHz"));
        // The benchmark the screen stored must be positive and must be exactly the number shown in
        // row 4.
        int benchmark = Integer.parseInt(phoneInfo("phone_cpuScore"));
        assertTrue(benchmark > 0);
        assertTrue(fast.itemText[4].getText().toString().endsWith(": " + benchmark));

        // Integer.MAX_VALUE / 2 is 1073741823, a threshold the measured benchmark does not reach
        // here, so the second run must score 0.
        examConfig("[{\"ITEM_ID\":14,\"SCORE_PASS_THRESHOLD\":" + Integer.MAX_VALUE / 2 + "}]");
        TestView_CPU slow = start(TestView_CPU.class, 14, true);
        untilFinished(slow, 90000);
        assertEquals(0, score(slow, 14));
    }

    @Test
    public void storageWithoutRoomForTheSpeedFilesScoresTheNoSpaceMark() {
        // 4 KiB blocks: 16 GiB in all, 100 MiB free
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 4 * 1024 * 1024, 25600, 25600);
        // Both speed thresholds are set, yet with only 100 MiB free the screen must score 40 and
        // show the no-space text in row 2.
        examConfig("[{\"ITEM_ID\":11,\"WRITE_PASS_THRESHOLD\":10,\"READ_PASS_THRESHOLD\":10}]");
        TestView_HDD screen = start(TestView_HDD.class, 11, true);
        untilFinished(screen, 15000);
        assertEquals(40, score(screen, 11));
        assertTrue(screen.itemText[2].getText().toString().endsWith(": " + screen.getString(com.lanlera.PhoneDoctorPlus.R.string.LOCALIZE_HDDTEST_NOSPACE)));
        // The sizes are stored as strings; with the stats above the screen records 16300 as the
        // disk size and 100 as the free size.
        assertEquals("16300", phoneInfo("phone_diskSize"));
        assertEquals("100", phoneInfo("phone_freeSize"));
    }
}
