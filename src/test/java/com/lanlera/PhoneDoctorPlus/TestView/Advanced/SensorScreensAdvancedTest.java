/*
 * Drives the advanced compass, gyroscope, accelerometer, GPS and NFC screens through Robolectric
 * shadows instead of hardware. Sensors are registered on the shadow SensorManager before a screen
 * starts so it can find them, and readings reach only the listeners the screen has registered.
 * stillRun bundles the start, the notice's OK and a flat-lying accelerometer feed; finishWhenShown
 * waits for the result's Finish text, presses it and returns the score. GPS fixes and NFC tags are
 * fed the same way, through simulated locations and onNewIntent. Constants.examConfig is static,
 * set in setUp and cleared in tearDown.
 */
package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.clickText;
import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.idle;
import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.score;
import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.start;
import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.until;
import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.untilFinished;
import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The advanced sensor screens (compass 510, accelerometer 507, gyroscope 508), GPS (519) and NFC (549). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SensorScreensAdvancedTest {

    private Context app;
    /**
     * The shadow of the application's SensorManager; sensors added to it are the ones the screens
     * find when they ask for a sensor type.
     */
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Each sensor item gets the same SAFE_RANGE and PASS_TIMES, keyed by its item id.
        Constants.examConfig = "{\"507\":{\"SAFE_RANGE\":0.5,\"PASS_TIMES\":3},\"508\":{\"SAFE_RANGE\":0.5,\"PASS_TIMES\":3},"
                + "\"510\":{\"SAFE_RANGE\":0.5,\"PASS_TIMES\":3}}";
    }

    @After
    public void tearDown() {
        Constants.examConfig = null;
    }

    private Sensor sensor(int type) {
        // Creates a fresh sensor of the type and registers it, returning it so readings can later
        // be sent for exactly this sensor.
        Sensor s = ShadowSensor.newInstance(type);
        sensors.addSensor(s);
        return s;
    }

    private void send(Sensor s, float... values) {
        // Delivered at once to every listener registered at that moment; a reading sent before the
        // screen registers reaches nobody.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s).setValues(values).build());
    }

    private static String text(Activity a, String field) {
        // Reads a private TextView field of the screen by name and returns its text.
        return ReflectionHelpers.<TextView>getField(a, field).getText().toString();
    }

    /** Presses the notice's OK, lays the phone still (accelerometer z 9.8, four times) with one reading of the sensor under test. */
    private <T extends Activity> T stillRun(Class<T> screen, int itemId, Sensor tested, float... reading) {
        // The accelerometer is registered before start so the screen finds it; the tested sensor,
        // passed as an argument, was already created by the caller for the same reason.
        Sensor accel = sensor(Sensor.TYPE_ACCELEROMETER);
        T a = start(screen, itemId, false);
        clickText(a, R.string.LOCALIZE_SENSOR_NOTICE_OK);
        // Four identical readings of 0, 0, 9.8, with x and y at zero and gravity on z, as for a
        // phone lying flat.
        for (int i = 0; i < 4; i++)
            send(accel, 0f, 0f, 9.8f);
        // Exactly one reading of the tested sensor follows; with null none is sent.
        if (tested != null)
            send(tested, reading);
        return a;
    }

    private static int finishWhenShown(Activity a, int itemId) {
        final String finish = a.getString(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FINISH);
        // The result appears asynchronously, so this polls the decor view for the Finish text for
        // up to 15000 before clicking.
        until("the result", () -> withText(a.getWindow().getDecorView(), finish) != null, 15000);
        // The view is looked up again here, since the poll only checks that it exists.
        withText(a.getWindow().getDecorView(), finish).performClick();
        return score(a, itemId);
    }

    @Test
    public void compassPassesWhenThePhoneLiesStillAndShowsTheField() {
        // The magnetic sensor is created as an argument, before stillRun starts the screen; its
        // reading 1, 2, 3 is shown one value per line.
        TestView_CompassAdvanced a = stillRun(TestView_CompassAdvanced.class, 510, sensor(Sensor.TYPE_MAGNETIC_FIELD), 1f, 2f, 3f);
        assertEquals("1\n2\n3", text(a, "valueTv"));
        assertEquals(100, finishWhenShown(a, 510));
        assertNotNull(withText(a.getWindow().getDecorView(), a.getString(R.string.LOCALIZE_SENSOR_SUCCESS)));
    }

    @Test
    public void gyroscopePassesWhenThePhoneLiesStill() {
        TestView_GyroAdvanced a = stillRun(TestView_GyroAdvanced.class, 508, sensor(Sensor.TYPE_GYROSCOPE), 0.1f, 0.2f, 0.3f);
        assertEquals("0.1\n0.2\n0.3", text(a, "valueTv"));
        assertEquals(100, finishWhenShown(a, 508));
    }

    @Test
    public void gyroscopeFailsWhenStillWithNoGyroscopeData() {
        // The gyroscope is registered so the screen starts normally, but stillRun gets null and
        // sends no gyroscope reading, so the score is 0 with the no-data message.
        sensor(Sensor.TYPE_GYROSCOPE); // present but silent
        TestView_GyroAdvanced a = stillRun(TestView_GyroAdvanced.class, 508, null);
        assertEquals(0, finishWhenShown(a, 508));
        assertNotNull(withText(a.getWindow().getDecorView(), a.getString(R.string.LOCALIZE_SENSOR_NO_DATA)));
    }

    @Test
    public void accelerometerPassesWhenStillAndFailsWithNoData() {
        // With null, the four still accelerometer readings are the only data, and they pass the
        // accelerometer item.
        TestView_DirectionAdvanced still = stillRun(TestView_DirectionAdvanced.class, 507, null);
        assertEquals(100, finishWhenShown(still, 507));

        // A second accelerometer for a fresh screen that gets no readings at all; OK is pressed
        // but nothing is sent, so it scores 0 and shows the no-data message.
        sensor(Sensor.TYPE_ACCELEROMETER);
        TestView_DirectionAdvanced silent = start(TestView_DirectionAdvanced.class, 507, false);
        clickText(silent, R.string.LOCALIZE_SENSOR_NOTICE_OK);
        assertEquals(0, finishWhenShown(silent, 507));
        assertNotNull(withText(silent.getWindow().getDecorView(), silent.getString(R.string.LOCALIZE_SENSOR_NO_DATA)));
    }

    // ---------------------------------------------------------------- GPS (519)

    private TestView_GpsAdvanced gpsScreen() {
        // The permission and an enabled GPS provider are set before start, so both are in place
        // when the screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return start(TestView_GpsAdvanced.class, 519, false);
    }

    private void fix(float accuracy) {
        // A fix at 25.0, 121.5 with the given accuracy, stamped with the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(25.0);
        fix.setLongitude(121.5);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        // Delivered to the location listeners registered with the shadow LocationManager; idle(0)
        // follows before the caller reads the views.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle(0);
    }

    @Test
    public void gpsPassesOnAPreciseFix() {
        TestView_GpsAdvanced a = gpsScreen();
        fix(20f);
        // The latitude is shown as the text of the double, "25.0".
        assertEquals("25.0", text(a, "latitudeTv"));
        assertEquals(a.getString(R.string.LOCALIZE_GPSADVTEST_SUCCESS), text(a, "commentsTv"));
        // After a precise fix the view with id 1 ends the test with a score of 100.
        a.findViewById(1).performClick();
        assertEquals(100, score(a, 519));
    }

    @Test
    public void gpsFailsOnAnAccuracyOfZeroAndOnAVagueFix() {
        TestView_GpsAdvanced zero = gpsScreen();
        fix(0f);  // no accuracy: a signal error, not a pass
        assertEquals(zero.getString(R.string.LOCALIZE_GPSADVTEST_FAILED), text(zero, "commentsTv"));
        // Leaving with back after the failed fix scores 0.
        zero.onBackPressed();
        assertEquals(0, score(zero, 519));

        TestView_GpsAdvanced vague = gpsScreen();
        // An accuracy of 500 makes failedTv visible, and the view with id 1 then ends the test
        // with a score of 0.
        fix(500f);
        assertEquals(View.VISIBLE, ReflectionHelpers.<View>getField(vague, "failedTv").getVisibility());
        vague.findViewById(1).performClick();
        assertEquals(0, score(vague, 519));
    }

    // ---------------------------------------------------------------- NFC (549)

    private TestView_NfcAdvanced nfcScreen() {
        // NFC is switched on at three levels before the screen starts: the system feature, the
        // adapter hardware and the adapter's enabled state.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        return start(TestView_NfcAdvanced.class, 549, false);
    }

    @Test
    public void nfcPassesOnATagWithAnIdAndFailsOnGiveUpWithoutOne() {
        TestView_NfcAdvanced a = nfcScreen();
        // Tag.createMockTag is a hidden static method, called reflectively with id bytes 0x2A
        // 0x05, no technologies, no extras and a service handle of 0.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{0x2A, 0x05}), ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(Bundle[].class, new Bundle[0]), ClassParameter.from(long.class, 0L));
        // The tag arrives as a TAG_DISCOVERED intent handed straight to onNewIntent.
        a.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        idle(0);
        // The serial line is the label followed by the id bytes in lowercase hex: 0x2A, 0x05 gives
        // "2a05".
        assertNotNull(withText(a.getWindow().getDecorView(), a.getString(R.string.LOCALIZE_NFC_ADV_TAG_SERIAL) + "2a05"));
        clickText(a, R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FINISH);
        assertEquals(100, score(a, 549));

        TestView_NfcAdvanced none = nfcScreen();
        // A screen that never saw a tag is failed with its fail button.
        none.findViewById(R.id.failBtn).performClick();
        assertEquals(0, score(none, 549));
    }

    @Test
    public void nfcTimerEndsWhenTheResultIsClosedWithOk() throws InterruptedException {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // Built with an ActivityController rather than start, so the test can later drive pause,
        // stop and destroy; only itemId is put in the intent.
        ActivityController<TestView_NfcAdvanced> screen = Robolectric.buildActivity(TestView_NfcAdvanced.class,
                new Intent(app, TestView_NfcAdvanced.class).putExtra("itemId", 549)).setup();
        idle(0);
        TestView_NfcAdvanced a = screen.get();
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
                ClassParameter.from(byte[].class, new byte[]{0x2A, 0x05}), ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(Bundle[].class, new Bundle[0]), ClassParameter.from(long.class, 0L));
        a.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
        idle(0);
        clickText(a, R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_FINISH);
        assertEquals(100, score(a, 549));
        // After the result, the lifecycle is run down to destroy; the screen's timer thread must
        // then end within the 3000 ms join.
        screen.pause().stop().destroy();
        // timerThread is read from the screen's private field.
        Thread timer = ReflectionHelpers.getField(a, "timerThread");
        timer.join(3000);
        assertFalse(timer.isAlive());
    }
}
