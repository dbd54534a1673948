/*
 * Exercises Util and HomeWatcher under Robolectric: reading one item's settings out of the shared
 * Constants.examConfig text, permission checks that answer through a TedPermission
 * PermissionListener, size formatting, and telling Home presses from recent-apps presses through
 * ACTION_CLOSE_SYSTEM_DIALOGS broadcasts. Constants.examConfig is static, so clearExamConfig
 * resets it after each test. The permission test depends on the order of steps: the request is
 * made first, then a pause and resume of the activity stand for the system dialog closing, and
 * only then does the listener hear the result.
 */
package com.lanlera.PhoneDoctorPlus.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.gun0912.tedpermission.PermissionListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilTest {

    @After
    public void clearExamConfig() {
        // Reset after every test, so a config set by one test cannot leak into another test's
        // lookups.
        Constants.examConfig = "";
    }

    @Test
    public void examConfigPicksTheItemsObjectAndFailsForAnUnknownItem() throws Exception {
        // The array form: the object whose ITEM_ID matches the requested id is returned.
        Constants.examConfig = "[{\"ITEM_ID\":9,\"PASS_THRESHOLD\":5},{\"ITEM_ID\":17,\"VIB_PASS_THRESHOLD\":1.5}]";
        assertEquals(1.5, Util.getExamConfig(17).getDouble("VIB_PASS_THRESHOLD"), 1e-9);
        // The lookup also accepts an object keyed by the item id written as text.
        Constants.examConfig = "{\"9\":{\"PASS_THRESHOLD\":3},\"12\":{\"SPEED_PASS_THRESHOLD\":80}}";
        assertEquals(80, Util.getExamConfig(12).getInt("SPEED_PASS_THRESHOLD"));

        // An id that is not in the config, or an empty config, throws a RuntimeException instead
        // of returning null.
        assertThrows(RuntimeException.class, () -> Util.getExamConfig(45));
        Constants.examConfig = "";
        assertThrows(RuntimeException.class, () -> Util.getExamConfig(9));
    }

    /** Records what the listener heard. */
    private static class Heard implements PermissionListener {
        /**
         * Counting calls, rather than setting a flag, shows a repeated grant report; denied stays
         * null until a denial arrives.
         */
        int granted;
        List<String> denied;

        @Override
        public void onPermissionGranted() {
            granted++;
        }

        @Override
        public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            denied = deniedPermissions;
        }
    }

    @Test
    public void heldPermissionsAreReportedGrantedAtOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // Every permission asked for is already held, so checkPermissions reports a grant at once,
        // even though it is given the Application rather than an Activity.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Heard heard = new Heard();
        Util.checkPermissions(app, Collections.singletonList(Manifest.permission.RECORD_AUDIO), heard);
        assertEquals(1, heard.granted);
        assertNull(heard.denied);
    }

    @Test
    public void missingPermissionsAreAskedForThenReportedWhenTheScreenResumes() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();

        Heard refused = new Heard();
        List<String> asked = java.util.Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        Util.checkPermissions(activity, asked, refused);
        // Only the missing CAMERA is requested; RECORD_AUDIO, already held, is left out of the
        // request.
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing is reported while the request is still open.
        assertNull(refused.denied);
        controller.pause().resume(); // the system's permission dialog closes, the user refused
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA), refused.denied);
        assertEquals(0, refused.granted);

        Heard allowed = new Heard();
        // A second request on the same activity; CAMERA is granted before the next resume, so this
        // listener hears a grant.
        Util.checkPermissions(activity, asked, allowed);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        assertEquals(1, allowed.granted);
        assertNull(allowed.denied);
        assertEquals(0, refused.granted); // the first request was reported once only
    }

    @Test
    public void sizesPrintInBinaryUnitsWithTwoDecimals() {
        // Sizes below 1024 print as whole bytes with no decimals.
        assertEquals("0 B", Util.formatFileSize(0));
        assertEquals("1023 B", Util.formatFileSize(1023));
        // 1536 / 1024 = 1.5, printed with two decimals as 1.50 KB.
        assertEquals("1.50 KB", Util.formatFileSize(1536));
        // (long)(12.345 × 1048576) is 12944670 bytes, which is 12.3449993 MB and would print as
        // 12.34; the added byte gives 12.3450003 MB, which rounds to 12.35.
        assertEquals("12.35 MB", Util.formatFileSize((long) (12.345 * 1024 * 1024) + 1));
        // formatDataSize uses the same 1024 steps: 3 × 1024³ bytes prints as 3.00 GB.
        assertEquals("3.00 GB", Util.formatDataSize(3L * 1024 * 1024 * 1024));
        // round keeps one decimal place, so 45.67 becomes 45.7.
        assertEquals(45.7f, Util.round(0.4567f * 100, 1), 0f);
        // 52429 / 1048576 is 0.0500002 MB; an exact match with 0.05f means the quotient is
        // rounded, not returned as it stands.
        assertEquals(0.05f, Util.formatFileSizeToMB(52429), 0f);
    }

    @Test
    public void homeWatcherTellsHomeFromLongHome() {
        // presses[0] counts Home presses and presses[1] counts long Home presses, so the expected
        // {1, 1} means one of each.
        final int[] presses = new int[2];
        HomeWatcher watcher = new HomeWatcher(RuntimeEnvironment.getApplication());
        watcher.setOnHomePressedListener(new HomeWatcher.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                presses[0]++;
            }

            @Override
            public void onHomeLongPressed() {
                presses[1]++;
            }
        });
        watcher.startWatch();
        send("homekey");
        // The reason "recentapps" counts as a long Home press.
        send("recentapps");
        watcher.stopWatch();
        // Sent after stopWatch; the expected {1, 1} shows that this press was not counted.
        send("homekey");
        assertArrayEquals(new int[]{1, 1}, presses);
    }

    private static void send(String reason) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        // In Robolectric the broadcast runs through the main looper, so idling it delivers the
        // broadcast to the receiver before the next step.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
