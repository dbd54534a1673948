/*
 * Drives the proximity, gyroscope, compass, touch-grid, ball and fingerprint screens under
 * Robolectric. It feeds them shadow sensor events, synthetic touches or fingerprint callbacks,
 * then reads the score each screen hands back through ScreenRun. Each test registers the sensors
 * it needs on the shadow sensor manager that setUp looks up, then starts a screen in one-click
 * mode. The passing case waits for the screen to finish by itself. The failing case presses the
 * fail button after the input has been handled, waits out the screen's time limit, or dismisses
 * its miss dialogs. Most tests run a passing and a failing screen one after another against the
 * same registered sensors.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.examConfig;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.idle;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.score;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.start;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.untilFinished;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.fingerprint.FingerprintManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanlera.PhoneDoctorPlus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

/** The hands-on screens driven by sensor events and touches: proximity, gyroscope, compass, touch grid, ball. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SensorScreensTest {

    /**
     * Looked up afresh for each test; events sent through it go to every listener the screen
     * registered with the sensor manager.
     */
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        Context app = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Item 9 gets a threshold of 5, which lies between the near reading 0 and the far reading
        // 8 sent by the proximity test. Item 1 gets an 80 dp block size. A test that needs another
        // config overwrites this static value before starting its screen.
        examConfig("[{\"ITEM_ID\":9,\"PASS_THRESHOLD\":5},{\"ITEM_ID\":1,\"DP_BLOCK_SIZE\":80}]");
    }

    /**
     * Declares the feature and registers a new shadow sensor of the type, so both a feature query
     * and a sensor lookup find it. The sensor is returned so later events can name it as their
     * source.
     */
    private Sensor addSensor(String feature, int type) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(feature, true);
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        // Hands one reading straight to the registered listeners, with the values in the sensor's
        // own axis order.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }

    @Test
    public void approachPassesOnANearReadingAndFailsOnAFarOne() {
        Sensor prox = addSensor(PackageManager.FEATURE_SENSOR_PROXIMITY, Sensor.TYPE_PROXIMITY);
        TestView_Approach near = start(TestView_Approach.class, 9, true);
        // A reading of 0 is the near case; the screen is then left up to 8 s to finish on its own
        // with 100.
        send(prox, 0f);
        untilFinished(near, 8000);
        assertEquals(100, score(near, 9));

        TestView_Approach far = start(TestView_Approach.class, 9, true);
        // The far reading leaves the screen open, so after 300 ms to take it in, the fail button
        // ends it with 0.
        send(prox, 8f);
        idle(300);
        far.findViewById(R.id.failBtn).performClick();
        assertEquals(0, score(far, 9));
    }

    @Test
    public void gyroPassesAfterThreeFastTurns() {
        Sensor gyro = addSensor(PackageManager.FEATURE_SENSOR_GYROSCOPE, Sensor.TYPE_GYROSCOPE);
        TestView_Gyro slow = start(TestView_Gyro.class, 8, true);
        send(gyro, 4f, 0f, 0f);
        send(gyro, 0f, -4f, 0f);
        // The slow run's third reading spreads its turn over all three axes at 2 each. The fast
        // run below differs only in its third reading, a turn of 3 about z alone, and only the
        // fast run passes.
        send(gyro, 2f, 2f, 2f);
        idle(300);
        slow.findViewById(R.id.failBtn).performClick();
        assertEquals(0, score(slow, 8));

        TestView_Gyro fast = start(TestView_Gyro.class, 8, true);
        send(gyro, 4f, 0f, 0f);
        send(gyro, 0f, -4f, 0f);
        send(gyro, 0f, 0f, 3f);
        untilFinished(fast, 8000);
        assertEquals(100, score(fast, 8));
    }

    /** Device lying flat, heading {@code deg} degrees east of north. */
    private void face(Sensor accel, Sensor mag, double deg) {
        // Gravity of 9.81 along z is sent before the field each time. Worked numbers: deg 0 gives
        // a field of (0, 20, -40), and deg 90 gives about (-20, 0, -40).
        double r = Math.toRadians(deg);
        send(accel, 0f, 0f, 9.81f);
        send(mag, (float) (-20 * Math.sin(r)), (float) (20 * Math.cos(r)), -40f);
    }

    @Test
    public void compassPassesOnceEverySectorWasFacedAndTimesOutOtherwise() {
        Sensor accel = addSensor(PackageManager.FEATURE_SENSOR_COMPASS, Sensor.TYPE_ACCELEROMETER);
        Sensor mag = addSensor(PackageManager.FEATURE_SENSOR_COMPASS, Sensor.TYPE_MAGNETIC_FIELD);

        TestView_Compass half = start(TestView_Compass.class, 10, true);
        // The half run holds heading 10 for 200 readings, then sweeps only 10 to 149 degrees at
        // five readings a degree, so most of the circle is never faced. untilFinished waits up to
        // 20 s for the screen to time out with 0.
        for (int i = 0; i < 200; i++)
            face(accel, mag, 10);
        for (double deg = 10; deg < 150; deg += 1)
            for (int i = 0; i < 5; i++)
                face(accel, mag, deg);
        untilFinished(half, 20000);
        assertEquals(0, score(half, 10));

        TestView_Compass full = start(TestView_Compass.class, 10, true);
        // The full run sweeps up to 800 degrees, more than two full turns, and stops as soon as
        // the screen is finishing. score asserts that it finished, so a sweep that ends with the
        // screen still open fails the test.
        for (double deg = 0; deg < 800 && !full.isFinishing(); deg += 1)
            for (int i = 0; i < 5; i++)
                face(accel, mag, deg);
        assertEquals(100, score(full, 10));
    }

    /** One finger dragged over the touch grid, visiting every 10 px point the filter lets through. */
    private void wipe(TestView_DeadZone screen, boolean skipLastBlock) {
        // The grid geometry is read from the screen's private fields after layout, so the wipe
        // follows whatever block size the config produced.
        RelativeLayout grid = screen.findViewById(R.id.totalLayout);
        int w = grid.getWidth(), h = grid.getHeight();
        int bw = ReflectionHelpers.getField(screen, "blockWidth");
        int bh = ReflectionHelpers.getField(screen, "blockHeight");
        int perRow = ReflectionHelpers.getField(screen, "blockPerRow");
        int cells = ReflectionHelpers.getField(screen, "blockCnt");
        // lastX and lastY are the top-left corner of the last block: the right-most column, and
        // the bottom of cells / perRow rows. For example, sideMargin 20, perRow 5 and bw 200 give
        // lastX = 20 + 4 * 200 = 820.
        int lastX = ReflectionHelpers.<Integer>getField(screen, "sideMargin") + (perRow - 1) * bw;
        int lastY = ReflectionHelpers.<Integer>getField(screen, "upMargin") + (cells / perRow - 1) * bh;
        long t = 0;
        // The first point sent is ACTION_DOWN and every later one is ACTION_MOVE, with event times
        // counting up by one, so the grid sees a single unbroken drag.
        int action = MotionEvent.ACTION_DOWN;
        for (int y = 5; y < h; y += 10) {
            for (int x = 5; x < w; x += 10) {
                // Points inside the last block are never sent, so the drag jumps over it and
                // leaves that block untouched.
                if (skipLastBlock && x >= lastX && x < lastX + bw && y >= lastY && y < lastY + bh)
                    continue;
                MotionEvent e = MotionEvent.obtain(0, t++, action, x, y, 0);
                grid.dispatchTouchEvent(e);
                e.recycle();
                action = MotionEvent.ACTION_MOVE;
            }
        }
        // The closing ACTION_UP at (5, 5) ends the gesture.
        MotionEvent up = MotionEvent.obtain(0, t, MotionEvent.ACTION_UP, 5, 5, 0);
        grid.dispatchTouchEvent(up);
        up.recycle();
    }

    @Test
    public void deadZonePassesWhenEveryBlockIsWiped() {
        // With everything but the last block wiped the screen is not passed, so it is ended
        // through its fail button and must score 0.
        TestView_DeadZone most = start(TestView_DeadZone.class, 1, true);
        wipe(most, true);
        idle(300);
        most.findViewById(R.id.failBtn).performClick();
        assertEquals(0, score(most, 1));

        TestView_DeadZone all = start(TestView_DeadZone.class, 1, true);
        wipe(all, false);
        untilFinished(all, 8000);
        assertEquals(100, score(all, 1));
    }

    @Test
    public void deadZoneUsesTheDefaultBlockSizeWhenTheConfigGivesZero() {
        // A block size of 0 replaces the setUp config, and only item 1 is left in it. The screen
        // must still build a grid that a full wipe clears to 100.
        examConfig("[{\"ITEM_ID\":1,\"DP_BLOCK_SIZE\":0}]");
        TestView_DeadZone screen = start(TestView_DeadZone.class, 1, true);
        wipe(screen, false);
        untilFinished(screen, 8000);
        assertEquals(100, score(screen, 1));
    }

    @Test
    public void directionPassesWhenTheBallIsRolledOverEveryHole() {
        // Added without declaring a feature, unlike addSensor.
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        sensors.addSensor(gravity);
        TestView_Direction screen = start(TestView_Direction.class, 7, true);
        // Row 0 of coreCoord is compared with the ball's left margin and row 1 with its top
        // margin, so they hold the holes' x and y positions.
        int[][] holes = ReflectionHelpers.getField(screen, "coreCoord");
        boolean[] touched = ReflectionHelpers.getField(screen, "isTouched");
        ImageView ball = ReflectionHelpers.getField(screen, "ballImg");
        for (int hole = 0; hole < holes[0].length; hole++) {
            // Up to 2000 readings per hole. The loop stops as soon as the screen marks the hole
            // touched.
            for (int n = 0; n < 2000 && !touched[hole]; n++) {
                RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ball.getLayoutParams();
                // The wanted speed is a sixth of the remaining distance, clamped to [-4, 4]. A
                // hole 60 px to the right gives 10, clamped to 4; a hole 12 px away gives 2.
                float vx = Math.max(-4, Math.min(4, (holes[0][hole] - p.leftMargin) / 6f));
                float vy = Math.max(-4, Math.min(4, (holes[1][hole] - p.topMargin) / 6f));
                // The current speed is read back each time so the reading asks only for the change
                // still needed. With speedX 1 and a target of 4, the x value is -(4 - 1) / 0.03 =
                // -100.
                float speedX = ReflectionHelpers.getField(screen, "speedX");
                float speedY = ReflectionHelpers.getField(screen, "speedY");
                // the ball's speed grows by -x*0.03 and y*0.03 per reading
                send(gravity, -(vx - speedX) / 0.03f, (vy - speedY) / 0.03f, 9.81f);
            }
            assertEquals("hole " + hole, true, touched[hole]);
        }
        untilFinished(screen, 8000);
        assertEquals(100, score(screen, 7));
    }

    @Test
    public void fingerprintPassesOnAMatchAndFailsAfterThreeMisses() {
        Context app = RuntimeEnvironment.getApplication();
        // The permission, a secure keyguard, detected hardware and one enrolled fingerprint are
        // all in place before either screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        ShadowFingerprintManager reader = Shadow.extract(app.getSystemService(FingerprintManager.class));
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);

        TestView_Fingerprint match = start(TestView_Fingerprint.class, 52, true);
        // A match lets the screen finish by itself within 8 s with 100.
        reader.authenticationSucceeds();
        untilFinished(match, 8000);
        assertEquals(100, score(match, 52));

        TestView_Fingerprint miss = start(TestView_Fingerprint.class, 52, true);
        // Each miss raises a dialog whose positive button is pressed. After the third, the screen
        // must already be finishing, since score checks isFinishing without any further wait.
        for (int i = 0; i < 3; i++) {
            reader.authenticationFails();
            idle(0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(0);
        }
        assertEquals(0, score(miss, 52));
    }
}
