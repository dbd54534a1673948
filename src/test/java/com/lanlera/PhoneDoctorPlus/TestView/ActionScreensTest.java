/*
 * Starts countdown test screens through ScreenRun and feeds them simulated input: multitouch
 * events, an NFC tag intent, charger broadcasts, volume keys, and stylus hover and touch. It then
 * reads the score each screen reports for its item id. The tests expect 100 for a pass and 0 for a
 * fail. Screens are steered by reading their private fields with ReflectionHelpers (circle
 * positions, target blocks, step, hint text), so renaming those fields breaks these tests. Time
 * passes through ScreenRun.idle, and waits end when a field reaches a value or when the screen
 * finishes.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.idle;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.score;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.start;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.untilFinished;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlera.PhoneDoctorPlus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

/** The countdown screens driven by the user's hands: touches, keys, a tag, a charger cable. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActionScreensTest {

    /**
     * JUnit makes a new instance for each test, so this is read once per test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private void feature(String name, boolean on) {
        // Sets what hasSystemFeature answers for name, so each test chooses whether the screen
        // sees the hardware.
        shadowOf(app.getPackageManager()).setSystemFeature(name, on);
    }

    private static void clickDialog(int which) {
        // Takes the most recently shown dialog and presses the button given by which, e.g.
        // BUTTON_POSITIVE, then idles 100 ms so its handler runs; with no dialog shown this
        // throws.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(which).performClick();
        idle(100);
    }

    private static void waitForField(Activity screen, String field, int value, long maxMs) {
        // Idles in 50 ms steps until the int field reaches value or maxMs of wall-clock time has
        // passed. It never fails on a timeout and leaves that to the asserts that follow.
        long end = System.currentTimeMillis() + maxMs;
        while (ReflectionHelpers.<Integer>getField(screen, field) < value && System.currentTimeMillis() < end)
            idle(50);
    }

    // ---------------------------------------------------------------- Multitouch (0)

    /** Touches the centres of the first n circles at once. */
    private static void touchCircles(TestView_Multitouch screen, int n) {
        // Row 0 holds x positions and row 1 y positions, each the top-left corner of a circle
        // imgWidth wide.
        int[][] coord = ReflectionHelpers.getField(screen, "coreCoord");
        int w = ReflectionHelpers.getField(screen, "imgWidth");
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Half the width is added to reach the centre: x 100 with width 80 is touched at 140.
            coords[i].x = coord[0][i] + w / 2f;
            coords[i].y = coord[1][i] + w / 2f;
        }
        // One pointer is a plain ACTION_DOWN. With more, ACTION_POINTER_DOWN carries the newest
        // pointer's index in its upper bits: n = 4 puts 3 there. All n pointers travel in this one
        // event.
        int action = n == 1 ? MotionEvent.ACTION_DOWN
                : MotionEvent.ACTION_POINTER_DOWN | ((n - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        MotionEvent e = MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        ImageView touchArea = ReflectionHelpers.getField(screen, "touchDetecImg");
        // Dispatched straight to the touch image, not through the window.
        touchArea.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void multitouchPassesWhenAllFourCirclesAreHeldAtOnce() {
        feature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
        TestView_Multitouch screen = start(TestView_Multitouch.class, 0, false);
        idle(200);
        // Two circles are expected to move step to 1; then all four at once finish the screen.
        touchCircles(screen, 2);
        waitForField(screen, "step", 1, 4000);
        idle(200);
        touchCircles(screen, 4);
        untilFinished(screen, 4000);
        assertEquals(100, score(screen, 0));
    }

    @Test
    public void multitouchWithoutTheFeatureReportsZeroFromItsDialog() {
        feature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, false);
        TestView_Multitouch screen = start(TestView_Multitouch.class, 0, false);
        // Without the multitouch feature the screen is expected to show a dialog, and its positive
        // button ends the test with 0.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, score(screen, 0));
    }

    // ---------------------------------------------------------------- NFC (49)

    @Test
    public void nfcPassesWhenATagIsRead() {
        feature(PackageManager.FEATURE_NFC, true);
        // The feature flag, the adapter's hardware and its enabled state are all set, so
        // getDefaultAdapter returns an enabled adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        TestView_NFC screen = start(TestView_NFC.class, 49, false);
        idle(300);
        // The tag is delivered straight to onNewIntent, in the same form a tag-discovered intent
        // has.
        screen.onNewIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
        untilFinished(screen, 4000);
        assertEquals(100, score(screen, 49));
    }

    // ---------------------------------------------------------------- USB (38)

    private void battery(int plugged) {
        // Only the plugged and status extras are sent: 0 means unplugged and discharging, and any
        // other value means charging.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, plugged == 0 ? BatteryManager.BATTERY_STATUS_DISCHARGING : BatteryManager.BATTERY_STATUS_CHARGING));
        idle(100);
    }

    @Test
    public void usbPassesOnAnUnplugAndAReplugAndFailsOnTheFailButton() {
        // The screen starts while USB is plugged in. The unplug should switch the hint to the
        // plug-connector text, and plugging in again passes.
        battery(BatteryManager.BATTERY_PLUGGED_USB);
        TestView_USB cable = start(TestView_USB.class, 38, false);
        idle(200);
        battery(0);
        TextView hint = ReflectionHelpers.getField(cable, "directionsText");
        assertEquals(app.getString(R.string.LOCALIZE_COMMON_TEST_PLUG_CONNECTOR), hint.getText().toString());
        battery(BatteryManager.BATTERY_PLUGGED_USB);
        untilFinished(cable, 4000);
        assertEquals(100, score(cable, 38));

        // The sticky state is still plugged in from the first run, and no cable change follows;
        // the fail button scores it 0.
        TestView_USB idleRun = start(TestView_USB.class, 38, false);
        idle(200);
        idleRun.findViewById(R.id.failBtn).performClick();
        assertEquals(0, score(idleRun, 38));
    }

    // ---------------------------------------------------------------- VolBtn (29)

    @Test
    public void volumeKeysPassInTurnAndTheWrongKeyDoesNot() {
        TestView_VolBtn keys = start(TestView_VolBtn.class, 29, false);
        idle(200);
        // Volume up first should move step to 1 and the hint to the volume-down text; volume down
        // then finishes the screen.
        keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        waitForField(keys, "step", 1, 4000);
        idle(100);
        TextView hint = ReflectionHelpers.getField(keys, "directionsText");
        assertEquals(app.getString(R.string.LOCALIZE_VOLBTN_HINT_DOWN), hint.getText().toString());
        keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        untilFinished(keys, 4000);
        assertEquals(100, score(keys, 29));

        TestView_VolBtn wrong = start(TestView_VolBtn.class, 29, false);
        idle(200);
        // Pressing down first must leave step at 0 even after 1.5 s, so the order of the keys
        // matters.
        wrong.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        idle(1500);
        assertEquals(0, (int) ReflectionHelpers.<Integer>getField(wrong, "step"));
        wrong.findViewById(R.id.failBtn).performClick();
        assertEquals(0, score(wrong, 29));
    }

    // ---------------------------------------------------------------- S Pen dead zone (71)

    /** A stylus event at the centre of every target block (the diagonals and the border). */
    private static void penOverTargets(TestView_SpenDeadZone screen, int action) {
        // detectBlockSet holds indices into blockImg.
        java.util.Set<Integer> targets = ReflectionHelpers.getField(screen, "detectBlockSet");
        ImageView[] blocks = ReflectionHelpers.getField(screen, "blockImg");
        ImageView pad = ReflectionHelpers.getField(screen, "touchDetecImg");
        for (int b : targets) {
            android.widget.RelativeLayout.LayoutParams lp = (android.widget.RelativeLayout.LayoutParams) blocks[b].getLayoutParams();
            MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties()};
            props[0].toolType = MotionEvent.TOOL_TYPE_STYLUS;
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
            // The centre comes from the block's RelativeLayout margins and size: leftMargin 40 and
            // width 20 give x 50.
            coords[0].x = lp.leftMargin + lp.width / 2f;
            coords[0].y = lp.topMargin + lp.height / 2f;
            coords[0].pressure = 0.5f;
            // Each target gets its own single-pointer event from the stylus tool type and source,
            // at pressure 0.5.
            MotionEvent e = MotionEvent.obtain(0, 0, action, 1, props, coords, 0, 0, 1, 1, 0, 0,
                    android.view.InputDevice.SOURCE_STYLUS, 0);
            // Hover events are not touch events, so they go through dispatchGenericMotionEvent.
            if (action == MotionEvent.ACTION_HOVER_MOVE)
                pad.dispatchGenericMotionEvent(e);
            else
                pad.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    @Test
    public void spenPassesWhenEveryTargetIsHoveredThenTouched() {
        TestView_SpenDeadZone pen = start(TestView_SpenDeadZone.class, 71, false);
        // Hovering over every target should move step to 1; touching them all afterwards finishes
        // the screen with 100.
        penOverTargets(pen, MotionEvent.ACTION_HOVER_MOVE);
        waitForField(pen, "step", 1, 4000);
        idle(100);
        penOverTargets(pen, MotionEvent.ACTION_DOWN);
        untilFinished(pen, 4000);
        assertEquals(100, score(pen, 71));
    }
}
