/*
 * Runs the device-information screens (Bluetooth, GPS, KNOX, root, memory, spec, headset jack,
 * power button, vibrator and Wi-Fi) under Robolectric. Shadow state is set before start, and
 * broadcasts, location fixes or sensor events are sent while each screen runs. setUp applies one
 * exam config holding the memory speed threshold (item 12) and the vibration threshold (item 17).
 * waitForStep polls the screen's step and row reads its itemText rows. tearDown stops the Wi-Fi
 * test's ServiceStandIn and clears the pdp.service property that test sets.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.examConfig;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.idle;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.score;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.start;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.untilFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.lanlera.PhoneDoctorPlus.AnalyticsApp;
import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.stub.ServiceStandIn;
import com.lanlera.PhoneDoctorPlus.util.PlayIntegrityHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;

/** Table screens that read the device (radios, location, system facts) and the GPS screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class InfoScreensTest {

    private Context app;
    /**
     * Set only by the Wi-Fi pass test; tearDown stops it when present.
     */
    private ServiceStandIn server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Item 12's speed threshold of 0 and item 17's vibration threshold of 2.0 apply to every
        // test in the class.
        examConfig("[{\"ITEM_ID\":12,\"SPEED_PASS_THRESHOLD\":0},{\"ITEM_ID\":17,\"VIB_PASS_THRESHOLD\":2.0}]");
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so no later test finds a stopped server through
        // pdp.service.
        if (server != null)
            server.stop();
        System.clearProperty("pdp.service");
    }

    private void feature(String name) {
        shadowOf(app.getPackageManager()).setSystemFeature(name, true);
    }

    private static void waitForStep(TestView screen, int step, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        // Polls every 50 ms until the screen reaches the step or maxMs passes. On timeout it
        // returns silently and leaves the next assertion to fail.
        while (screen.step < step && System.currentTimeMillis() < end)
            idle(50);
    }

    private static String row(TestView screen, int i) {
        return screen.itemText[i].getText().toString();
    }

    // ---------------------------------------------------------------- Bluetooth (24)

    @Test
    public void bluetoothPassesWhenTheRadioIsOnAndADiscoveryRuns() {
        feature(PackageManager.FEATURE_BLUETOOTH);
        // Both runtime Bluetooth permissions are granted before start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        adapter.setName("Pixel BT");

        TestView_Bluetooth on = start(TestView_Bluetooth.class, 24, true);
        // Discovery is checked only once the screen has reached step 3.
        waitForStep(on, 3, 10000);
        assertTrue(adapter.isDiscovering());
        // One device is found and then discovery ends, so row 2 must read 1 and row 1 must show
        // the adapter name set above.
        BluetoothDevice headset = adapter.getRemoteDevice("00:11:22:33:44:55");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, headset));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        untilFinished(on, 10000);
        assertEquals(100, score(on, 24));
        assertTrue(row(on, 1).endsWith(": Pixel BT"));
        assertTrue(row(on, 2).endsWith(": 1"));
    }

    @Test
    public void bluetoothWaitsForTheRadioAndFailsWhenItStaysOff() {
        feature(PackageManager.FEATURE_BLUETOOTH);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

        TestView_Bluetooth off = start(TestView_Bluetooth.class, 24, true);
        idle(100);
        assertEquals(View.VISIBLE, off.warnMsgText.getVisibility());
        assertFalse(off.nextBtn.isEnabled());
        // Moves the main looper clock 11 s ahead, so the wait for the radio runs out without real
        // time passing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        untilFinished(off, 10000);
        assertEquals(0, score(off, 24));
    }

    // ---------------------------------------------------------------- GPS (19)

    private TestView_GPS gpsRun(float accuracy) {
        // Grants fine location and enables the GPS provider before start. It then sends one fix
        // and advances the main looper 2 s so the screen handles it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        TestView_GPS screen = start(TestView_GPS.class, 19, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.03);
        fix.setLongitude(121.56);
        fix.setAltitude(12.34);
        fix.setSpeed(1.25f);
        // Only the accuracy differs between runs: 20 m must give the good signal and 100, and 500
        // m the not-good signal and 0.
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return screen;
    }

    @Test
    public void gpsPassesOnAPreciseFixAndFailsOnAVagueOne() {
        TestView_GPS good = gpsRun(20f);
        assertEquals(100, score(good, 19));
        assertEquals(app.getString(R.string.LOCALIZE_GPSTEST_SIGNAL_GOOD), good.gpsSignalText.getText().toString());
        // Altitude 12.34 is shown with one decimal, 12.3, followed by the height unit.
        assertEquals("12.3" + app.getString(R.string.LOCALIZE_GPSTEST_HEIGHT_UNIT), good.gpsAltiText.getText().toString());

        TestView_GPS vague = gpsRun(500f);
        assertEquals(0, score(vague, 19));
        assertEquals(app.getString(R.string.LOCALIZE_GPSTEST_SIGNAL_NOTGOOD), vague.gpsSignalText.getText().toString());
    }

    // ---------------------------------------------------------------- KNOX (72), Root (48), Memory (12)

    @Test
    public void knoxPassesWithAnIntactOrUnreadableBitAndFailsWhenTripped() {
        // With no warranty_bit property, row 0 shows no data and the run still passes.
        TestView_KNOX unknown = start(TestView_KNOX.class, 72, true);
        untilFinished(unknown, 10000);
        assertEquals(100, score(unknown, 72));
        assertTrue(row(unknown, 0).endsWith(app.getString(R.string.LOCALIZE_COMMON_TEST_NO_DATA)));

        // Setting ro.boot.warranty_bit to 1 must turn row 0 abnormal and the score to 0.
        ShadowSystemProperties.override("ro.boot.warranty_bit", "1");
        TestView_KNOX tripped = start(TestView_KNOX.class, 72, true);
        untilFinished(tripped, 10000);
        assertEquals(0, score(tripped, 72));
        assertTrue(row(tripped, 0).endsWith(app.getString(R.string.LOCALIZE_COMMON_TEST_ABNORMAL)));
    }

    @Test
    public void rootPassesWithoutAVerdictAndFailsOnAFailedIntegrityVerdict() {
        // DEVICE_PASS is static and shared across tests; null means no verdict and false a failed
        // one. The finally block puts it back to null whatever the asserts do.
        try {
            PlayIntegrityHelper.DEVICE_PASS = null;
            TestView_Root unknown = start(TestView_Root.class, 48, true);
            untilFinished(unknown, 12000);
            assertEquals(100, score(unknown, 48));
            assertTrue(row(unknown, 1).endsWith(app.getString(R.string.LOCALIZE_COMMON_TEST_NO_DATA)));

            PlayIntegrityHelper.DEVICE_PASS = false;
            TestView_Root failed = start(TestView_Root.class, 48, true);
            untilFinished(failed, 12000);
            assertEquals(0, score(failed, 48));
        } finally {
            PlayIntegrityHelper.DEVICE_PASS = null;
        }
    }

    @Test
    public void memoryMeasuresItsCopySpeedAndPassesAboveTheThreshold() {
        // The memory run may take up to 30 s. Row 1 must end with a MB/s speed, and the row text
        // serves as the assert message if it does not.
        TestView_Memory mem = start(TestView_Memory.class, 12, true);
        untilFinished(mem, 30000);
        assertEquals(100, score(mem, 12));
        assertTrue(row(mem, 1), row(mem, 1).endsWith(" MB/s"));
    }

    @Test
    @Config(application = AnalyticsApp.class)
    public void specListsTheSystemFactsAndAlwaysPasses() {
        // Runs under AnalyticsApp rather than the class's plain Application; row 2 must end with
        // the build's release version string.
        TestView_SPEC spec = start(TestView_SPEC.class, 13, true);
        untilFinished(spec, 15000);
        assertEquals(100, score(spec, 13));
        assertTrue(row(spec, 2), row(spec, 2).endsWith(Build.VERSION.RELEASE));
    }

    // ---------------------------------------------------------------- PhoneJack (6), PowerBtn (30), Vibrator (17)

    @Test
    public void headsetJackPassesOnAPlugThenAnUnplug() {
        TestView_PhoneJack jack = start(TestView_PhoneJack.class, 6, true);
        // Each broadcast is sent only after the screen reaches the step that expects it: the plug
        // (state 1) at step 1 and the unplug (state 0) at step 2.
        waitForStep(jack, 1, 8000);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        waitForStep(jack, 2, 8000);
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        untilFinished(jack, 10000);
        assertEquals(100, score(jack, 6));
    }

    @Test
    public void powerButtonPassesOnAScreenOff() {
        TestView_PowerBtn power = start(TestView_PowerBtn.class, 30, true);
        waitForStep(power, 1, 8000);
        // The screen-off broadcast is sent only once step 1 is reached.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        untilFinished(power, 10000);
        assertEquals(100, score(power, 30));
    }

    @Test
    public void powerButtonScreenLeavesOnTheBackKey() {
        TestView_PowerBtn power = start(TestView_PowerBtn.class, 30, false);
        // Back arrives as a down and then an up event; the score is read right after, with no
        // idle.
        power.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        power.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(0, score(power, 30));
    }

    @Test
    public void vibratorPassesWhenTheMotionSensorShakesOnlyDuringTheBuzz() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        TestView_Vibrator vib = start(TestView_Vibrator.class, 17, true);
        long end = System.currentTimeMillis() + 20000;
        for (int loop = 1; !vib.isFinishing() && System.currentTimeMillis() < end; loop++) {
            // still in the first half of a round's recording, shaking harder and harder in the second
            int k = ReflectionHelpers.getField(vib, "valueNum");
            float z = 9.8f + (k % 2 == 0 ? 0f : k * k * 1e-4f);
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc).setValues(new float[]{0f, 0f, z}).build());
            // Sends an event about every 4 ms and calls idle(0) every 10 events, so the screen's
            // queued work runs between bursts.
            ScreenRun.sleep(4);
            if (loop % 10 == 0)
                idle(0);
        }
        assertEquals(100, score(vib, 17));
    }

    @Test
    public void vibratorMissingReportsZeroFromItsDialog() {
        // With no vibrator reported, 1500 ms is allowed before the latest alert dialog's positive
        // button is pressed.
        shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
        TestView_Vibrator vib = start(TestView_Vibrator.class, 17, true);
        idle(1500);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(0, score(vib, 17));
    }

    // ---------------------------------------------------------------- WiFi (22)

    @Test
    public void wifiFinishReportsThePassOfAConnectedRun() throws Exception {
        feature(PackageManager.FEATURE_WIFI);
        server = ServiceStandIn.start(0);
        // The server's baseUrl reaches the screen through the pdp.service system property, which
        // tearDown clears.
        System.setProperty("pdp.service", server.baseUrl());
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // mIpAddress is set by reflection to an InetAddress; row 1 must later end with the same
        // address.
        ReflectionHelpers.setField(info, "mIpAddress", InetAddress.getByName("192.168.1.23"));
        shadowOf(wm).setConnectionInfo(info);

        TestView_WiFi wifi = start(TestView_WiFi.class, 22, false);
        idle(1200);
        assertEquals(View.GONE, wifi.warnMsgText.getVisibility());
        wifi.nextBtn.performClick();
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 s for the finish button to appear, then 500 ms more before reading row 1
        // and pressing finish.
        while (wifi.finishBtn.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end)
            idle(100);
        idle(500);
        assertTrue(row(wifi, 1).endsWith(": 192.168.1.23"));
        wifi.finishBtn.performClick();
        assertEquals(100, score(wifi, 22));
    }

    @Test
    public void wifiKeepsNextDisabledWhileTheRadioIsOff() {
        feature(PackageManager.FEATURE_WIFI);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(false);
        TestView_WiFi wifi = start(TestView_WiFi.class, 22, false);
        idle(1200);
        // With the radio off the warning shows and next is disabled; enabling the radio and idling
        // 1200 ms must restore next to full alpha 1.
        assertEquals(View.VISIBLE, wifi.warnMsgText.getVisibility());
        assertFalse(wifi.nextBtn.isEnabled());
        wm.setWifiEnabled(true);
        idle(1200);
        assertEquals(1f, wifi.nextBtn.getAlpha(), 0f);
        // Backing out before any run must score 0.
        wifi.onBackPressed();
        assertEquals(0, score(wifi, 22));
    }
}
