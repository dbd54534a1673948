/*
 * Drives the app's background services under Robolectric and checks what each leaves behind: a
 * notification, rows in the APP_CONFIG table of phonedoctor.db, tags held by OneSignal, or a
 * record received by the ServiceStandIn server. Each test gets a fresh server, and setUp points
 * the app at it through the pdp.service system property, which tearDown clears. Battery state
 * reaches the services as sticky ACTION_BATTERY_CHANGED broadcasts built by battery. Shell output
 * comes from the ShadowShell queue. The main looper is idled by hand after each event so that
 * queued callbacks run.
 */
package com.lanlera.PhoneDoctorPlus.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;

import com.lanlera.PhoneDoctorPlus.AnalyticsApp;
import com.lanlera.PhoneDoctorPlus.RecordRunnable;
import com.lanlera.PhoneDoctorPlus.receiver.RefreshReceiver;
import com.lanlera.PhoneDoctorPlus.stub.ServiceStandIn;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The background services, started as the app starts them. The app's package is instrumented so that its
 * clock is Robolectric's and the shell command can be given fixed output.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.lanlera.PhoneDoctorPlus"}, shadows = {ServicesTest.ShadowShell.class})
public class ServicesTest {
    private Application app;
    private ServiceStandIn server;

    /** Util.runShellCmd answering from a queue of outputs. */
    @Implements(Util.class)
    public static class ShadowShell {
        /**
         * Static, so it is shared by every test and by whatever thread calls runShellCmd; setUp
         * empties it so that no test sees another's leftover outputs.
         */
        static final Deque<String> outputs = new ArrayDeque<>();

        @Implementation
        protected static synchronized String runShellCmd(String cmd) {
            // poll hands the outputs out once each, in the order they were added; an empty queue
            // answers with an empty string instead of failing.
            return outputs.isEmpty() ? "" : outputs.poll();
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        server = ServiceStandIn.start(0);
        // The property is set before any service is built, so every request in a test goes to this
        // test's server.
        System.setProperty("pdp.service", server.baseUrl());
        ShadowShell.outputs.clear();
        // Reset so that getTags starts out null and the push-profile test's wait ends only on its
        // own result.
        OneSignal.reset();
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("pdp.service");
    }

    @Test
    public void overheatMonitorNotifiesAtSixtyDegrees() {
        AnalyticsApp.setNotifyOverheat(app, true);
        // EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 600 is 60.0 °C.
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 600);
        // Robolectric only records the service that the receiver starts, so the test takes the
        // captured intent and builds the service itself.
        new RefreshReceiver().onReceive(app, new Intent(MonitorBatteryTemperature.ACTION_NOTIFY_OVERHEAT_ENABLE));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MonitorBatteryTemperature.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(MonitorBatteryTemperature.class, started).create().startCommand(0, 1);
        idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(nm).getNotification(1);
        assertNotNull(shown);
        // from API 26 a notification shows only in an existing channel
        assertNotNull(nm.getNotificationChannel(shown.getChannelId()));
        // Cooling to 45.0 °C is expected to take notification 1 away.
        battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING, 450);
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void batteryMonitorStoresTheConsumptionRate() {
        // started again before any rate was measured: the stored -1 is no sample
        FriendDbHelper.execSQL(app, "phonedoctor.db", "INSERT INTO APP_CONFIG VALUES (NULL, 'POWER_CONSUMPTION_RATE', -1)");
        Robolectric.buildService(monitor_battery.class).create().startCommand(0, 1);
        // The same 63 % reading is sent twice before the clock moves.
        battery(63, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
        battery(63, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
        // Advances Robolectric's clock by 1200 s; the app's instrumented package reads that clock,
        // so the drop to 60 % is measured over exactly that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1200));
        battery(60, BatteryManager.BATTERY_STATUS_DISCHARGING, 300);
        // 1200 s for 3 % is 400 s a percent
        assertEquals("400", config("POWER_CONSUMPTION_RATE"));
    }

    @Test
    public void networkMonitorAddsTheTrafficBetweenTwoReadings() throws Exception {
        // First reading: wlan0 received 5000 and sent 3000, rmnet0 received 7000 and sent 2000.
        ShadowShell.outputs.add(netDev(5000, 3000, 7000, 2000));
        // Second reading: 6500/3400 and 9000/2600, so the expected sums are the differences 1500,
        // 400, 2000 and 600.
        ShadowShell.outputs.add(netDev(6500, 3400, 9000, 2600));
        monitor_network service = Robolectric.buildService(monitor_network.class).create().startCommand(0, 1).get();
        // Polls the database with real sleeps, at most 100 times 100 ms, until the first reading's
        // mobile download value, 7000, is stored; a timeout falls through to the asserts below.
        for (int i = 0; i < 100 && !"7000".equals(config("MOBILE_DOWNLOAD_LAST_VALUE")); i++) {
            Thread.sleep(100);
        }
        service.foregroundListener.onBecameForeground(); // the next reading comes at once
        // Waiting for 2600, the second reading's mobile upload, lets the second reading be handled
        // before the sums are checked.
        for (int i = 0; i < 100 && !"2600".equals(config("MOBILE_UPLOAD_LAST_VALUE")); i++) {
            Thread.sleep(100);
        }
        assertEquals("1500", config("WIFI_DOWNLOAD_CUMSIZE"));
        assertEquals("400", config("WIFI_UPLOAD_CUMSIZE"));
        assertEquals("2000", config("MOBILE_DOWNLOAD_CUMSIZE"));
        assertEquals("600", config("MOBILE_UPLOAD_CUMSIZE"));
    }

    @Test
    public void pushProfileGetsTheBrandAndTheMarketName() throws Exception {
        Robolectric.buildService(UpdateNotificationInfoService.class,
                new Intent(UpdateNotificationInfoService.ACTION_NOTIFY_UPDATE_DEVICE)).create().startCommand(0, 1);
        // Waits with real sleeps, up to about 10 s, for OneSignal to hold tags.
        for (int i = 0; i < 100 && OneSignal.getTags() == null; i++) {
            Thread.sleep(100);
        }
        JSONObject tags = OneSignal.getTags();
        assertNotNull(tags);
        assertEquals(Build.MANUFACTURER, tags.getString("Brand"));
        assertEquals("Robolectric Virtual Phone", tags.getString("MarketName"));
    }

    @Test
    public void deviceInfoIsUploaded() {
        // run is called on the test thread with no wait afterwards, so the upload must have
        // finished by the time it returns; exactly one android_info record is expected.
        new RecordRunnable(app).run();
        assertEquals(1, server.records("android_info").size());
    }

    // One sticky reading: level out of a scale of 100, unplugged, 4000 mV. Because it is sticky, a
    // receiver registered later still gets the last reading. The idle makes receivers handle it
    // before the caller goes on.
    private void battery(int level, int status, int temperature) {
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_PRESENT, true);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, 0);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature);
        intent.putExtra(BatteryManager.EXTRA_VOLTAGE, 4000);
        app.sendStickyBroadcast(intent);
        idle();
    }

    // Reads one APP_CONFIG value as a string; it is null when the key has no row or the query
    // gives no cursor, and the cursor is closed in every case.
    private String config(String key) {
        Cursor c = FriendDbHelper.rawQuery(app, "phonedoctor.db", "SELECT VALUE FROM APP_CONFIG WHERE KEY=?", new String[]{key});
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) c.close();
        }
    }

    /** /proc/net/dev with the loopback, a Wi-Fi and a mobile interface (received and sent bytes). */
    private static String netDev(long wifiRx, long wifiTx, long mobileRx, long mobileTx) {
        // Follows the /proc/net/dev layout: two header lines, then for each interface the received
        // bytes first and the sent bytes ninth, after eight receive counters. The expected totals
        // count only wlan0 and rmnet0, so the loopback's 999 must not be added.
        return "Inter-|   Receive                                                |  Transmit\n"
                + " face |bytes    packets errs drop fifo frame compressed multicast|bytes    packets errs drop fifo colls carrier compressed\n"
                + "    lo: 999 9 0 0 0 0 0 0 999 9 0 0 0 0 0 0\n"
                + "  wlan0: " + wifiRx + " 10 0 0 0 0 0 0 " + wifiTx + " 10 0 0 0 0 0 0\n"
                + " rmnet0: " + mobileRx + " 10 0 0 0 0 0 0 " + mobileTx + " 10 0 0 0 0 0 0\n";
    }

    private static void idle() {
        // Runs only the tasks due now and does not move the clock, unlike idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
