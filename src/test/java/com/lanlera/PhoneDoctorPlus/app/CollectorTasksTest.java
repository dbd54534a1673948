/*
 * Tests two collectors by checking the map each hands to its ExecuteCallback. CpuUsageTask is
 * tested by feeding top's output lines straight into its private processData through reflection,
 * with no top process running. NetworkUsageTask is tested by running it against an installed
 * package whose uid gets traffic figures from the UidTraffic shadow. Result stores the map and
 * opens a latch; only the network test waits on that latch, because processData delivers its
 * result before the reflective call returns.
 */
package com.lanlera.PhoneDoctorPlus.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The two collectors nothing calls yet, CPU usage from top's rows and traffic per package. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CollectorTasksTest.UidTraffic.class)
public class CollectorTasksTest {

    /** Per-uid traffic as the kernel would count it (Robolectric has none). */
    @Implements(TrafficStats.class)
    public static class UidTraffic extends ShadowTrafficStats {
        @Implementation
        protected static long getUidRxBytes(int uid) {
            // Only uid 10077 has traffic: 3L << 20 = 3,145,728 bytes received; every other uid
            // reports UNSUPPORTED, as the platform does when it has no figure.
            return uid == 10077 ? 3L << 20 : TrafficStats.UNSUPPORTED;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            // 1L << 19 = 524,288 bytes sent, so this uid's total is 3,670,016 bytes, the 3.5
            // expected below.
            return uid == 10077 ? 1L << 19 : TrafficStats.UNSUPPORTED;
        }
    }

    /** Records what a collector hands back. */
    private static class Result implements ExecuteCallback {
        /**
         * Counted down once per onSuccess, so a second result would go unnoticed.
         */
        final CountDownLatch done = new CountDownLatch(1);
        Map<?, ?> map;

        @Override
        public void onSuccess(CollectionType type, Object object) {
            // A collector handing back anything but a Map fails here with a ClassCastException
            // inside the callback.
            map = (Map<?, ?>) object;
            done.countDown();
        }

        @Override
        public void onProgressUpdate(CollectionType type, Object object) {
        }
    }

    /** Feeds top's output lines to the task's parser, as its own read of top does. */
    private static void processTopRows(CpuUsageTask task, java.util.List<String> rows) throws Exception {
        // Looks the parser up by name and its single List parameter, so renaming it or changing
        // its signature makes these tests throw NoSuchMethodException.
        Method processData = CpuUsageTask.class.getDeclaredMethod("processData", java.util.List.class);
        processData.setAccessible(true);
        // An exception inside processData arrives wrapped in InvocationTargetException and fails
        // the test.
        processData.invoke(task, rows);
    }

    @Test
    public void cpuUsageMapsTopRowsToPercentByProcessName() throws Exception {
        Result result = new Result();
        CpuUsageTask task = new CpuUsageTask(3, result);
        // Only rows after the PID header line count, and the name comes from the last column: the
        // kworker row has no PCY field, so a fixed column index would read the wrong field.
        processTopRows(task, Arrays.asList(
                "User 12%, System 4%, IOW 0%, IRQ 0%",
                "User 40 + Nice 0 + Sys 14 + Idle 280 + IOW 0 + IRQ 0 + SIRQ 0 = 334",
                "",
                "PID PR  CPU% S  #THR     VSS     RSS PCY UID      Name",
                "2301  1  11% S    42 1502332K  98304K  fg u0_a77   com.example.game",
                "812   0   3% S    88 1730120K 120012K  fg system   system_server",
                "77    2   0% S     1      0K      0K     root     kworker/2:1"));
        // The values are the CPU% figures as Integers without the percent sign, keyed by the Name
        // column.
        Map<String, Integer> expected = new HashMap<>();
        expected.put("com.example.game", 11);
        expected.put("system_server", 3);
        expected.put("kworker/2:1", 0);
        assertEquals(expected, result.map);
        // The test expects the task to report FINISHED after processData alone, with no execute
        // call.
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }

    @Test
    public void cpuUsageSkipsABlankLineAfterTheRows() throws Exception {
        Result result = new Result();
        CpuUsageTask task = new CpuUsageTask(3, result);
        // The trailing empty string must end the rows without adding an entry.
        processTopRows(task, Arrays.asList(
                "PID PR  CPU% S  #THR     VSS     RSS PCY UID      Name",
                "2301  1  11% S    42 1502332K  98304K  fg u0_a77   com.example.game",
                ""));
        Map<String, Integer> expected = new HashMap<>();
        expected.put("com.example.game", 11);
        assertEquals(expected, result.map);
    }

    @Test
    public void networkUsageSumsAPackagesTrafficInMegabytes() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.video";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // The collector maps package names to this uid through the package manager, which is what
        // ties the package to the shadow's traffic figures.
        info.applicationInfo.uid = 10077;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info);

        Result result = new Result();
        // com.example.gone is never installed, so it must be left out of the result rather than
        // reported as zero.
        NetworkUsageTask task = new NetworkUsageTask(RuntimeEnvironment.getApplication(), result,
                Arrays.asList("com.example.video", "com.example.gone"));
        task.execute();
        // The wait's outcome is not checked: on a timeout the map stays null and the assertEquals
        // below fails.
        result.done.await(10, TimeUnit.SECONDS);
        Map<String, Object> expected = new HashMap<>();
        // 3,670,016 / 1,048,576 = 3.5, and it must be a Float: a Double 3.5 would not equal it.
        expected.put("com.example.video", 3.5f);
        assertEquals(expected, result.map);
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }
}
