/*
 * Runs the Home-button, call/SIM, cellular-data and dead-pixel screens under Robolectric and
 * checks the score and row texts each one hands back. It also checks how the audio base class
 * takes in an audio standard. Device state is prepared through shadows before each screen starts.
 * The cellular lookup is answered by a small HTTP server on the loopback address, whose URL
 * reaches the app through the pdp.service system property; tearDown stops the server and clears
 * the property. Screens that move through steps are followed by polling their step counter while
 * idling the main looper. Touches are built as multi-pointer MotionEvents.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.examConfig;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.idle;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.score;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.start;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.untilFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.entity.VolumeRule;
import com.lanlera.PhoneDoctorPlus.util.Constants;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Screens on the table base: Home button, call/SIM, mobile data, dead pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TableScreensTest {

    private Context app;
    /**
     * Set by serve and stopped in tearDown. A test that serves twice stops the first server
     * itself, because serve overwrites this field.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Item 2, the dead-pixel screen, is given two fake dots, matching the dot indexes 0 and 1
        // that findDots taps.
        examConfig("[{\"ITEM_ID\":2,\"FAKE_NUMBER\":2}]");
    }

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
        System.clearProperty("pdp.service");
    }

    /**
     * Polls the public step counter in 50 ms idles. On timeout it returns quietly, and the
     * assertions that follow report the failure.
     */
    private static void waitForStep(TestView screen, int step, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (screen.step < step && System.currentTimeMillis() < end)
            idle(50);
    }

    @Test
    public void homeButtonPassesOnAHomePressInTheWindowAndFailsWithout() {
        TestView_HomeBtn pressed = start(TestView_HomeBtn.class, 27, true);
        // The progress bar is checked only once step 1 has been reached.
        waitForStep(pressed, 1, 4000);
        ScreenRun.progressBarOnScreen(pressed);
        // The system reports a Home press as an ACTION_CLOSE_SYSTEM_DIALOGS broadcast with reason
        // homekey, and the screen gets the same broadcast here.
        app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        untilFinished(pressed, 8000);
        assertEquals(100, score(pressed, 27));

        // a tile start: the user taps play, presses nothing, then taps finish
        TestView_HomeBtn idle = start(TestView_HomeBtn.class, 27, false);
        // Without one-click mode the screen waits for nextBtn. A non-zero text size in row 0 shows
        // the table was drawn before any step runs.
        assertTrue("row text is drawn", idle.itemText[0].getTextSize() > 0);
        idle.nextBtn.performClick();
        // The finish button only becomes visible once the screen's press window is over, so the
        // loop waits up to 16 s of real time for it.
        long end = System.currentTimeMillis() + 16000;
        while (idle.finishBtn.getVisibility() != View.VISIBLE && System.currentTimeMillis() < end)
            idle(100);
        assertEquals(View.VISIBLE, idle.finishBtn.getVisibility());
        idle.finishBtn.performClick();
        assertEquals(0, score(idle, 27));
    }

    /**
     * Sets the SIM state together with the carrier code, name and LTE network type that the screen
     * reads, then gives the screen up to 20 s to finish. The caller checks the score.
     */
    private TestView_Call callRun(int simState) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(simState);
        shadowOf(tm).setNetworkOperator("46692");
        shadowOf(tm).setNetworkOperatorName("CHT");
        shadowOf(tm).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        TestView_Call screen = start(TestView_Call.class, 5, true);
        untilFinished(screen, 20000);
        return screen;
    }

    @Test
    public void callPassesWithAReadySimAndLooksUpTheCarrier() {
        // The telephony feature and the phone-state permission are set once and hold for both runs
        // below.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);

        TestView_Call ready = callRun(TelephonyManager.SIM_STATE_READY);
        assertEquals(100, score(ready, 5));
        // Rows 0 to 2 show the operator name, the full carrier name looked up from the operator
        // code, and the network type.
        assertTrue(ready.itemText[0].getText().toString().endsWith(": CHT"));
        assertTrue(ready.itemText[1].getText().toString().endsWith(": Chunghwa Telecom"));
        assertTrue(ready.itemText[2].getText().toString().endsWith(": LTE"));
        // The screen stores phone_MNC in PHONE_INFO; from operator code 46692 the stored value is
        // the digits after the first three, 92.
        Cursor c = FriendDbHelper.rawQuery(app, "phonedoctor.db", "SELECT VALUE FROM PHONE_INFO WHERE KEY=?", new String[]{"phone_MNC"});
        c.moveToFirst();
        assertEquals("92", c.getString(0));
        c.close();

        TestView_Call absent = callRun(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(0, score(absent, 5));
        // With the SIM absent the screen scores 0 and shows - in place of the operator name.
        assertTrue(absent.itemText[0].getText().toString().endsWith(": -"));
    }

    /**
     * Binding port 0 lets the system pick a free port, which is read back through getAddress. Only
     * paths under /ip/ are answered, each after delayMs, with status 200 and the body in UTF-8;
     * the byte length goes out as the content length.
     */
    private void serve(final String body, long delayMs) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ip/", exchange -> {
            ScreenRun.sleep(delayMs);
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, b.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(b);
            }
        });
        server.start();
        // Points the app at this server until tearDown clears the property.
        System.setProperty("pdp.service", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private TestView_Cellular cellularRun() {
        TestView_Cellular screen = start(TestView_Cellular.class, 20, true);
        untilFinished(screen, 20000);
        return screen;
    }

    @Test
    public void cellularPassesWhenThePublicAddressLookupAnswersAnIPv4() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_GSM, true);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);

        // a lookup slower than the one-second step still passes
        serve("203.0.113.7\n", 2500);
        // The 2.5 s delay outlasts the screen's one-second step. The address still arrives within
        // the 20 s that cellularRun allows, and the screen passes with it shown in row 1.
        TestView_Cellular ok = cellularRun();
        assertEquals(100, score(ok, 20));
        assertTrue(ok.itemText[1].getText().toString().endsWith(": 203.0.113.7"));
        // Stopped here because the next serve overwrites the field, and tearDown only stops the
        // server it finds there.
        server.stop(0);

        // An HTML body is not an IPv4 address, so the screen scores 0 and shows - as the address.
        serve("<html>blocked</html>", 0);
        TestView_Cellular blocked = cellularRun();
        assertEquals(0, score(blocked, 20));
        assertTrue(blocked.itemText[1].getText().toString().endsWith(": -"));
    }

    /**
     * Builds a single event with one pointer per point, pointer ids 0, 1 and so on in order, at
     * time 0 and precision 1. The event is dispatched straight to the view and then recycled.
     */
    private static void touch(View target, int action, float[]... points) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        MotionEvent e = MotionEvent.obtain(0, 0, action, points.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        target.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Taps the given fake dots of the current screen, then ends it with a two-finger tap. */
    private static void findDots(TestView_DeadPixal screen, int... dots) {
        FrameLayout total = screen.findViewById(R.id.totalLayout);
        int[][] pos = ReflectionHelpers.getField(screen, "fakePixalPos");
        ImageView[] fake = ReflectionHelpers.getField(screen, "fakePixal");
        // Every fake dot must have a non-zero layout width; a dot that was never sized could not
        // be found.
        for (ImageView dot : fake)
            assertTrue("dot is drawn", dot.getLayoutParams().width > 0);
        for (int d : dots) {
            // Each tap lands one pixel right of and below the dot's stored position.
            float[] p = {pos[0][d] + 1, pos[1][d] + 1};
            touch(total, MotionEvent.ACTION_DOWN, p);
            touch(total, MotionEvent.ACTION_UP, p);
        }
        float[] a = {3, 3}, b = {10, 3};
        touch(total, MotionEvent.ACTION_DOWN, a);
        // Or-ing pointer index 1 into the action's index bits makes this a second finger coming
        // down beside the first at (10, 3). No up events follow.
        touch(total, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), a, b);
    }

    /**
     * Reads the private step field through reflection for up to 5 s. It then idles 100 ms more,
     * giving the new screen time to draw its dots before they are read.
     */
    private static void waitForDeadPixelStep(TestView_DeadPixal screen, int step) {
        long end = System.currentTimeMillis() + 5000;
        while (ReflectionHelpers.<Integer>getField(screen, "step") < step && System.currentTimeMillis() < end)
            idle(50);
        idle(100);
    }

    @Test
    public void deadPixelPassesWhenEveryDotIsFoundOnBothScreens() {
        // Both dots are found on both screens, in either order, and the screen finishes with 100.
        TestView_DeadPixal all = start(TestView_DeadPixal.class, 2, true);
        waitForDeadPixelStep(all, 0);
        findDots(all, 0, 1);
        waitForDeadPixelStep(all, 1);
        findDots(all, 1, 0);
        untilFinished(all, 8000);
        assertEquals(100, score(all, 2));

        TestView_DeadPixal missed = start(TestView_DeadPixal.class, 2, true);
        waitForDeadPixelStep(missed, 0);
        findDots(missed, 0, 1);
        waitForDeadPixelStep(missed, 1);
        // The second screen gets only dot 1, so the run ends with 0.
        findDots(missed, 1);
        untilFinished(missed, 8000);
        assertEquals(0, score(missed, 2));
    }

    /** The smallest screen on the audio base: one row, as the advanced audio screens set it up. */
    public static class AudioScreen extends TestView2 {
        @Override
        protected void setupTestItem() {
            // One row under item 55. drawTable on layout gives itemText[0] the text size checked
            // below, and the empty step and finish hooks keep the screen idle.
            __ITEM_NUM = 1;
            __ITEM_ID = 55;
            tableHead = "audio";
            contentLine = new String[]{"row"};
        }

        @Override
        protected void onGlobalLayout() {
            drawTable();
        }

        @Override
        protected void nextStepAction() {
        }

        @Override
        protected void finishTest() {
        }
    }

    /**
     * Builds one speaker or receiver rule with the same level at 0.4, 0.6, 0.8 and 1. For example,
     * dual(70) gives a Dual object whose four levels each hold COUNT 9, MEAN 70 and SD 2.5.
     */
    private static String dual(int mean) {
        String level = "{\"COUNT\":9,\"MEAN\":" + mean + ",\"SD\":2.5}";
        return "{\"Dual\":{\"0.4\":" + level + ",\"0.6\":" + level + ",\"0.8\":" + level + ",\"1\":" + level + "}}";
    }

    @Test
    public void audioStandardFromTheServerIsKeptAndAnEmptyOneFallsBackToTheBundledRules() {
        // Built directly rather than through start, since this screen reads no item extras.
        AudioScreen screen = Robolectric.buildActivity(AudioScreen.class).setup().get();
        idle(0);
        assertTrue("row text is drawn", screen.itemText[0].getTextSize() > 0);
        // The same mic rule, speaker mean 70 and receiver mean 50, is used for both the back and
        // the front mic.
        String mic = "{\"speaker\":" + dual(70) + ",\"receiver\":" + dual(50) + "}";
        screen.handleAudioStandard("{\"backmic\":" + mic + ",\"frontmic\":" + mic + "}");
        assertTrue(screen.isAllRuleNotNull());
        // The 0.4 level is read back through getFortyPer, so the served mean of 70 must reach it
        // unchanged.
        VolumeRule served = Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer();
        assertEquals(70, served.getMean());

        // An empty object carries no rules. The bundled rules take over: all are still set,
        // positive, and no longer the served 70.
        screen.handleAudioStandard("{}");
        assertTrue(screen.isAllRuleNotNull());
        VolumeRule bundled = Constants.audioStandard.getFrontMicRule().getReceiverRule().getHundredPer();
        assertTrue(bundled.getMean() > 0 && bundled.getSd() > 0);
        assertTrue(Constants.audioStandard.getBackMicRule().getSpeakerRule().getFortyPer().getMean() != 70);
    }
}
