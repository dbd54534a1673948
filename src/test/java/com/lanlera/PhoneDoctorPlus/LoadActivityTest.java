/*
 * Runs LoadActivity against a local HTTP service and checks what it leaves behind. That means the
 * exam config in Constants.examConfig, item support flags in CHECKUP_INFO and keys in app_config
 * of phonedoctor.db, the device_update upload, and a single start of MainActivity. The work runs
 * off the main thread, so the tests poll the activity's two private done flags in real time, then
 * idle the main looper to run the messages they posted. The service address comes from the
 * pdp.service property. setUp clears the static examConfig, and tearDown clears the property and
 * stops whichever server the test started.
 */
package com.lanlera.PhoneDoctorPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.lanlera.PhoneDoctorPlus.stub.ServiceStandIn;
import com.lanlera.PhoneDoctorPlus.util.Constants;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The splash loads the config from the service, fills the checkup catalogue and opens the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LoadActivityTest {
    private ServiceStandIn standIn;
    private HttpServer refusing;

    @Before
    public void setUp() {
        // examConfig is static, so without this one test's config could satisfy another test's
        // check.
        Constants.examConfig = null;
    }

    @After
    public void tearDown() {
        System.clearProperty("pdp.service");
        if (standIn != null) standIn.stop();
        if (refusing != null) refusing.stop(0);
    }

    @Test
    public void withTheServiceTheSplashFillsTheConfigAndTheCatalogueAndOpensTheMainScreenOnce() throws Exception {
        standIn = ServiceStandIn.start(0);
        System.setProperty("pdp.service", standIn.baseUrl());
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the first layout starts the work

        // both workers finish before the main thread reads their messages
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && !(flag(load, "isGetExamConfigOk") && flag(load, "isGetCapabilityOk")); Thread.sleep(50)) {
        }
        // The pause lets messages posted after the flags were set reach the queue before idle runs
        // them.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(load).getNextStartedActivity();
        assertNotNull("MainActivity opened", main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(load.isFinishing());
        // A null here shows MainActivity was started only once, although two workers finished.
        assertNull("opened once", shadowOf(load).getNextStartedActivity());

        // The assertion message is the config itself, so a failure shows what actually arrived.
        assertTrue(Constants.examConfig, Constants.examConfig.contains("PASS_THRESHOLD"));
        // this model's capability has no gyroscope and there is none on the phone: both gyro items are hidden
        assertEquals(0, support(load, 8));
        assertEquals(0, support(load, 508));
        assertEquals(1, support(load, 45));
        assertEquals(1, support(load, 36));

        // the device registration reached the service and is noted; the unlock check refused
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
                && !"1".equals(config(load, "IS_UPLOADED")); Thread.sleep(50)) {
        }
        // The registration flag is written after the service answers, so it is polled for up to 10
        // s before the check.
        assertEquals("1", config(load, "IS_UPLOADED"));
        assertEquals("0", config(load, "IS_TWM_UNLOCKED"));
    }

    @Test
    public void theDeviceUpdateSendsTheFreeSpaceAsFreeSize() throws Exception {
        // internal storage: 32 GiB, 1536 MiB free
        int mib = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        // mib is the number of blocks in one MiB. The stats give 32 GiB in total with 1536 MiB
        // free and 1536 MiB available, all as block counts.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 32 * 1024 * mib, 1536 * mib, 1536 * mib);
        standIn = ServiceStandIn.start(0);
        System.setProperty("pdp.service", standIn.baseUrl());
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle(); // the first layout starts the work

        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && !(flag(load, "isGetExamConfigOk") && flag(load, "isGetCapabilityOk")
                && !standIn.records("device_update").isEmpty()); Thread.sleep(50)) {
        }
        // The extra field is a pipe-delimited string, and the free space appears as 1536, in MiB.
        String extra = String.valueOf(((java.util.Map<?, ?>) standIn.records("device_update").get(0)).get("extra"));
        assertTrue(extra, extra.contains("|FREE_SIZE:1536|"));
    }

    @Test
    public void aRefusedExamConfigStillOpensTheMainScreenAndTheSensorsAloneDecide() throws Exception {
        // A plain server on a free local port answers every path with status 200 and RESULT_CODE
        // -1, so the refusal lies in the body, not in the HTTP status.
        refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"RESULT_CODE\":-1,\"STAT_ID\":\"API_KEY_EXPIRED\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        refusing.start();
        System.setProperty("pdp.service", "http://127.0.0.1:" + refusing.getAddress().getPort());
        LoadActivity load = Robolectric.buildActivity(LoadActivity.class).setup().get();

        shadowOf(Looper.getMainLooper()).idle();
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end
                && !(flag(load, "isGetExamConfigOk") && flag(load, "isGetCapabilityOk")); Thread.sleep(50)) {
        }
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        Intent main = shadowOf(load).getNextStartedActivity();
        assertNotNull("MainActivity opened", main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The refusal leaves examConfig at the null that setUp gave it.
        assertNull(Constants.examConfig);
        // no capability and no light sensor: the light test (45) is hidden, the front mic (36) is not
        assertEquals(0, support(load, 45));
        assertEquals(1, support(load, 36));
    }

    /**
     * Reads one of the activity's private boolean flags by name.
     */
    private static boolean flag(LoadActivity load, String name) {
        return ReflectionHelpers.<Boolean>getField(load, name);
    }

    /**
     * Returns the value stored under key in app_config, or null when there is no such row.
     */
    private static String config(LoadActivity load, String key) {
        Cursor c = FriendDbHelper.rawQuery(load, "phonedoctor.db", "SELECT value FROM app_config WHERE key=?", new String[]{key});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Returns item_support for one item; a missing row fails the test instead of yielding a
     * default.
     */
    private static int support(LoadActivity load, int itemId) {
        Cursor c = FriendDbHelper.rawQuery(load, "phonedoctor.db",
                "SELECT item_support FROM CHECKUP_INFO WHERE item_id=?", new String[]{Integer.toString(itemId)});
        try {
            assertTrue("row " + itemId, c.moveToFirst());
            return c.getInt(0);
        } finally {
            c.close();
        }
    }
}
