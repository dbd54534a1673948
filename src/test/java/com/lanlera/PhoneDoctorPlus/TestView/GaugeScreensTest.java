/*
 * Tests the single-sensor countdown screens by registering a shadow sensor and pushing readings to
 * the ShadowSensorManager's listeners. One exam config, keyed by item id, sets the fail thresholds
 * for humidity (33), pressure (34) and temperature (32) and the pass threshold for light (45).
 * gauge runs each screen twice. First, steady readings must let it finish by itself with 100. Then
 * alternating steady and jumped readings run until its isPass field turns false, after which the
 * fail button must report 0. Other tests cover the fail button on plain readings, a missing sensor
 * and the step detector.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.examConfig;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.idle;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.score;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.lanlera.PhoneDoctorPlus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** The countdown screens on a single sensor: humidity, barometer, temperature, light, steps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GaugeScreensTest {

    /**
     * Shadow of the application's SensorManager; sensors are added and events are sent through it.
     */
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Unlike the other screen tests, this config is a JSON object keyed by item id rather than
        // an array of items carrying ITEM_ID.
        examConfig("{\"33\":{\"FAIL_THRESHOLD\":10.0},\"34\":{\"FAIL_THRESHOLD\":5.0},"
                + "\"32\":{\"FAIL_THRESHOLD\":5.0},\"45\":{\"PASS_THRESHOLD\":100}}");
    }

    private Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float value) {
        // Each event carries a single value, as the first element of values.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{value}).build());
    }

    /** Feeds the same reading every 200 ms until the screen ends by itself. */
    private void feedUntilFinished(Activity screen, Sensor sensor, float value, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        // Leaves as soon as the screen is finishing or maxMs has passed; a screen that never
        // finishes simply leaves the loop at the deadline.
        while (!screen.isFinishing() && System.currentTimeMillis() < end) {
            send(sensor, value);
            idle(200);
        }
    }

    /** A steady gauge ends early with 100; a jump beyond FAIL_THRESHOLD makes the fail button report 0. */
    private void gauge(Class<? extends Activity> screenClass, int itemId, int type, float steady, float jump) {
        Sensor sensor = addSensor(type);
        // The sensor is added before start.
        Activity ok = start(screenClass, itemId, false);
        feedUntilFinished(ok, sensor, steady, 16000);
        assertEquals(100, score(ok, itemId));

        // readings are judged only after the first ticks: a reading and a jump, until they are
        Activity bad = start(screenClass, itemId, false);
        long end = System.currentTimeMillis() + 8000;
        // isPass is read by reflection, and the loop ends once it is false or after 8000 ms. Each
        // round sends a reading and then that reading plus the jump: for humidity, 45 then 75, a
        // change of 30 against a FAIL_THRESHOLD of 10.
        while (ReflectionHelpers.<Boolean>getField(bad, "isPass") && System.currentTimeMillis() < end) {
            send(sensor, steady);
            send(sensor, steady + jump);
            idle(200);
        }
        // Fail is pressed whether or not isPass flipped, and after a short idle the score must be
        // 0.
        bad.findViewById(R.id.failBtn).performClick();
        idle(100);
        assertEquals(0, score(bad, itemId));
    }

    @Test
    public void humidityPassesOnSteadyReadingsAndFailsOnAJump() {
        // From 45 to 75 percent, a jump of 30 against the threshold of 10 set for item 33.
        gauge(TestView_Humidity.class, 33, Sensor.TYPE_RELATIVE_HUMIDITY, 45f, 30f);
    }

    @Test
    public void theFailButtonScoresZeroOnSteadyHumidityAndPressureReadings() {
        // A single steady reading, then the fail button: each screen must score 0 even without a
        // jump.
        Sensor humidity = addSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        Activity wet = start(TestView_Humidity.class, 33, false);
        send(humidity, 45f);
        wet.findViewById(R.id.failBtn).performClick();
        idle(100);
        assertEquals(0, score(wet, 33));

        Sensor pressure = addSensor(Sensor.TYPE_PRESSURE);
        Activity air = start(TestView_Pressure.class, 34, false);
        send(pressure, 1013f);
        air.findViewById(R.id.failBtn).performClick();
        idle(100);
        assertEquals(0, score(air, 34));
    }

    @Test
    public void humidityWithoutASensorReportsZeroFromItsDialog() {
        // No humidity sensor is added; the latest alert dialog's positive button must report 0.
        Activity none = start(TestView_Humidity.class, 33, false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(0, score(none, 33));
    }

    @Test
    public void pressurePassesOnSteadyReadingsAndFailsOnAJump() {
        // From 1013 to 1053, a jump of 40 against the threshold of 5 for item 34.
        gauge(TestView_Pressure.class, 34, Sensor.TYPE_PRESSURE, 1013f, 40f);
    }

    @Test
    public void temperaturePassesOnSteadyReadingsAndFailsOnAJump() {
        // From 24 to 44, a jump of 20 against the threshold of 5 for item 32.
        gauge(TestView_Temperature.class, 32, Sensor.TYPE_AMBIENT_TEMPERATURE, 24f, 20f);
    }

    @Test
    public void temperatureFailButtonBeforeAnyReadingReportsZero() {
        addSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        Activity quit = start(TestView_Temperature.class, 32, false);
        // Fail is pressed before any event is sent.
        quit.findViewById(R.id.failBtn).performClick();
        idle(100);
        assertEquals(0, score(quit, 32));
    }

    @Test
    public void lightPassesOnBrightReadingsAndFailsInTheDark() {
        Sensor light = addSensor(Sensor.TYPE_LIGHT);
        Activity bright = start(TestView_Light.class, 45, false);
        // 2000 lies above and 20 below item 45's PASS_THRESHOLD of 100; the dark run is fed for
        // only 1500 ms before fail is pressed.
        feedUntilFinished(bright, light, 2000f, 8000);
        assertEquals(100, score(bright, 45));

        Activity dark = start(TestView_Light.class, 45, false);
        feedUntilFinished(dark, light, 20f, 1500);
        dark.findViewById(R.id.failBtn).performClick();
        idle(100);
        assertEquals(0, score(dark, 45));
    }

    @Test
    public void stepCounterPassesOnFiveDetectedSteps() {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Both step features are declared, but only the detector sensor is registered and fed. One
        // event goes out every 200 ms, so 8000 ms allows about 40, well over five.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR, true);
        Sensor detector = addSensor(Sensor.TYPE_STEP_DETECTOR);
        Activity walk = start(TestView_StepCounter.class, 35, false);
        feedUntilFinished(walk, detector, 1f, 8000);
        assertEquals(100, score(walk, 35));
    }
}
