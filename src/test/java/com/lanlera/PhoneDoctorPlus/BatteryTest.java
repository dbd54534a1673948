/*
 * Drives the Battery fragment of MainActivity through its discharge test, charge test, last-report
 * view and overheat switch. Battery state is fed in as sticky ACTION_BATTERY_CHANGED broadcasts
 * and time is moved with the main looper. Results are read back from the fragment's
 * SharedPreferences, from private fields by reflection, and from the upload records ServiceStandIn
 * collects. setUp points the app at the server through the pdp.service property, resets the static
 * Battery.isRunning flag and fixes the clock; tearDown clears the property and stops the server.
 * openBatteryPage must run first in each test, because click, field and the overheat test read the
 * battery field it sets.
 */
package com.lanlera.PhoneDoctorPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.iielse.switchbutton.SwitchView;
import com.lanlera.PhoneDoctorPlus.Service.MonitorBatteryTemperature;
import com.lanlera.PhoneDoctorPlus.stub.ServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * The Battery page in the main screen's pager. The app's package is instrumented so that its
 * System.currentTimeMillis follows Robolectric's clock, which the tests move on with the main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", instrumentedPackages = {"com.lanlera.PhoneDoctorPlus"})
public class BatteryTest {
    // Plug sources and statuses from BatteryManager, fed into the broadcast extras.
    private static final int AC = BatteryManager.BATTERY_PLUGGED_AC;
    private static final int USB = BatteryManager.BATTERY_PLUGGED_USB;
    private static final int CHARGING = BatteryManager.BATTERY_STATUS_CHARGING;
    private static final int DISCHARGING = BatteryManager.BATTERY_STATUS_DISCHARGING;
    // Battery's button ids
    private static final int START_CONSUME = 1, CHECK_CONSUME = 2, FINISH = 5, START_CHARGE = 6, CHECK_CHARGE = 7, CHARGE_RETRY = 9;

    // The application under Robolectric, holding the preferences and the started services the
    // tests check.
    private Application app;
    private ServiceStandIn server;
    private Battery battery;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Overview2Test.loaded(app);
        server = ServiceStandIn.start(0);
        System.setProperty("pdp.service", server.baseUrl());
        // isRunning is static and outlives each test, so it is reset before every run.
        Battery.isRunning = false;
        // A fixed wall clock makes the stored dates and timings the same on every run.
        SystemClock.setCurrentTimeMillis(1_700_000_000_000L);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("pdp.service");
    }

    @Test
    public void dischargeTestNeedsRangeAndNoChargerThenStoresTheServiceRank() throws Exception {
        openBatteryPage(50, 0, DISCHARGING);
        click(START_CONSUME);
        // At 50 % the discharge test is refused as out of range; 80 % on AC is in range but is
        // refused because of the charger.
        assertDialog(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_BATTERY_NOT_IN_RANGE);
        battery(80, AC, CHARGING);
        click(START_CONSUME);
        assertDialog(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_REMOVE_CHARGER);

        battery(80, 0, DISCHARGING);
        click(START_CONSUME);
        assertTrue(Battery.isRunning);
        assertEquals(View.VISIBLE, this.<View>field("batteryConsumeDiagLayer").getVisibility());
        // Levels fall 80, 78, 75, 72 while the looper moves 100, 200 and then 301 s, so the last
        // step passes the 600 s end at 601 s.
        battery(78, 0, DISCHARGING);
        idleFor(100);
        battery(75, 0, DISCHARGING);
        idleFor(200);
        // After 100 + 200 = 300 s of the 600 s test, the progress reads 50 %.
        assertEquals("50%", this.<TextView>field("diagnosticPercentageTv").getText().toString());
        battery(72, 0, DISCHARGING);
        idleFor(301);
        assertFalse(Battery.isRunning);

        // 6 % in the 600 s test is 36 % an hour: rank D in the stand-in's table
        SharedPreferences prefs = app.getSharedPreferences(Battery.SHARED_PREF_NAME_BATTERY, Context.MODE_PRIVATE);
        // The rank arrives from the service off the main thread, so the loop sleeps in real time
        // and drains the looper until a result is stored, for at most 100 rounds of 100 ms.
        for (int i = 0; i < 100 && prefs.getString(Battery.KEY_LAST_CONSUME_RESULT, "").isEmpty(); i++) {
            Thread.sleep(100);
            idle();
        }
        // A further pause and idle let any work posted after the save run before the report views
        // are checked.
        Thread.sleep(200);
        idle();
        assertEquals("D", prefs.getString(Battery.KEY_LAST_CONSUME_RESULT, ""));
        assertEquals("75% - 72%", prefs.getString(Battery.KEY_LAST_CONSUME_PERCENT_TO, ""));
        assertEquals(View.VISIBLE, this.<View>field("batteryConsumeReportLayer").getVisibility());
        assertEquals(app.getString(R.string.LOCALIZE_BATTERY_CONSUME_REPORT_HEALTH_FAST),
                this.<TextView>field("batteryConsumeStateTv").getText().toString());
    }

    @Test
    public void chargeTestRatesTheTimeOfOnePercentOnAcAndRefusesUsb() throws Exception {
        openBatteryPage(50, USB, CHARGING);
        click(START_CHARGE);
        assertDialog(R.string.LOCALIZE_BATTERY_CHARGE_DIAGNOSING_PLEASE_CONNECT_AC);

        battery(50, AC, CHARGING);
        click(START_CHARGE);
        assertTrue(Battery.isRunning);
        battery(52, AC, CHARGING); // two percent at once ends the test as fast
        // Result 1 is the fast rank; the notes below map 2 to NORMAL and 3 to SLOW.
        assertEquals(1, chargeResult());
        assertEquals("50% - 52%", chargePercentTo());

        // the early end must leave no 5-minute timer behind to end a later run as failed
        click(CHARGE_RETRY);
        // From 53, one percent more after 60 s rates NORMAL, and the upload records that 60 s as
        // its period.
        chargeOnePercentIn(53, 60);
        assertEquals(2, chargeResult()); // NORMAL
        assertEquals(app.getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_HEALTH_NORMAL),
                this.<TextView>field("batteryChargeStateTv").getText().toString());
        // Waits for the first battery_charge upload, which should carry the 60 s of this run.
        List<Object> uploads = waitForRecords("battery_charge", 1);
        assertEquals(60, ((Number) ((Map<?, ?>) uploads.get(0)).get("period")).intValue());
        click(CHARGE_RETRY);
        // 10 s for one percent rates FAST; 240 s rates SLOW.
        chargeOnePercentIn(55, 10);
        assertEquals(1, chargeResult()); // FAST
        click(CHARGE_RETRY);
        chargeOnePercentIn(57, 240);
        assertEquals(3, chargeResult()); // SLOW
        // The range starts at 56, the level this retry began from, and ends at 58, while the
        // rating used the 240 s between 57 and 58.
        assertEquals("56% - 58%", chargePercentTo());
    }

    @Test
    public void aDischargeRunAfterAChargeRunUploadsOnlyItsOwnSamples() throws Exception {
        openBatteryPage(50, AC, CHARGING);
        click(START_CHARGE);
        assertTrue(Battery.isRunning);
        idleFor(30); // the charge timer takes a sample every 10 s, tagged 50 %
        battery(52, AC, CHARGING);
        // Two percent at once ends the charge run here as well.
        assertFalse(Battery.isRunning);
        click(FINISH);

        battery(80, 0, DISCHARGING);
        click(START_CONSUME);
        assertTrue(Battery.isRunning);
        battery(78, 0, DISCHARGING);
        // 601 s passes the discharge test's 600 s, which leads to the battery_health upload.
        idleFor(601);
        // Takes the first battery_health upload, the one sent by this discharge run.
        Map<?, ?> upload = (Map<?, ?>) waitForRecords("battery_health", 1).get(0);
        List<?> voltage = (List<?>) upload.get("BATTERY_VOLTAGE");
        assertFalse(voltage.isEmpty());
        // Every voltage sample must begin with 7 or 8, the levels of this run (80 and 78). A
        // sample beginning with 5 would come from the earlier charge run at 50 %.
        for (Object sample : voltage) {
            assertTrue(String.valueOf(sample), String.valueOf(sample).startsWith("8") || String.valueOf(sample).startsWith("7"));
        }
    }

    @Test
    public void lastReportShowsTheStoredResults() {
        openBatteryPage(80, 0, DISCHARGING);
        click(CHECK_CONSUME);
        // With nothing stored, the consume report shows only the no-record dialog.
        assertDialog(R.string.LOCALIZE_BATTERY_CONSUME_DIAGNOSING_NO_RECORD);

        // Results are written straight into the preferences the report screens read. Charge result
        // 3 is the slow rank, and a charge time of 200 s shows as 3 min 20s.
        app.getSharedPreferences(Battery.SHARED_PREF_NAME_BATTERY, Context.MODE_PRIVATE).edit()
                .putString(Battery.KEY_LAST_TEST_DATE, "2024-01-01").putString(Battery.KEY_LAST_CONSUME_RESULT, "A")
                .putString(Battery.KEY_LAST_CONSUME_PERCENT_TO, "85% - 84%")
                .putString(Battery.KEY_LAST_CHARGE_TEST_DATE, "2024-01-02").putInt(Battery.KEY_LAST_CHARGE_RESULT, 3)
                .putString(Battery.KEY_LAST_CHARGE_PERCENT_TO, "60% - 61%").putInt(Battery.KEY_LAST_CHARGE_TIME, 200).commit();
        click(CHECK_CONSUME);
        idle();
        // The stored consume rank A is shown as the normal health text, with the stored range
        // beside it.
        assertEquals(app.getString(R.string.LOCALIZE_BATTERY_CONSUME_REPORT_HEALTH_NORMAL),
                this.<TextView>field("batteryConsumeStateTv").getText().toString());
        assertEquals("85% - 84%", this.<TextView>field("batteryConsumePercentTv").getText().toString());
        // FINISH is clicked between the two reports before the charge report is opened.
        click(FINISH);
        click(CHECK_CHARGE);
        assertEquals(app.getString(R.string.LOCALIZE_BATTERY_CHARGE_REPORT_HEALTH_SLOW),
                this.<TextView>field("batteryChargeStateTv").getText().toString());
        assertEquals("60% - 61%", this.<TextView>field("batteryChargePercentTv").getText().toString());
        assertEquals("3 min 20s", this.<TextView>field("batteryChargeTimeTv").getText().toString());
    }

    @Test
    public void overheatSwitchStartsTheTemperatureMonitor() {
        openBatteryPage(80, 0, DISCHARGING);
        // The switch is looked up by its numeric id in the fragment's view.
        SwitchView overheat = battery.getView().findViewById(49);
        overheat.performClick();
        // One click stores the setting, read back through AnalyticsApp, and starts the temperature
        // monitor with the enable action.
        assertTrue(AnalyticsApp.isNotifyOverHeat(app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MonitorBatteryTemperature.class.getName(), started.getComponent().getClassName());
        assertEquals(MonitorBatteryTemperature.ACTION_NOTIFY_OVERHEAT_ENABLE, started.getAction());
    }

    // ------------------------------------------------------------------ helpers

    private void openBatteryPage(int level, int plugged, int status) {
        // The state is broadcast before the activity is built, so the page finds it when it is
        // created.
        battery(level, plugged, status);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.moveToBatteryPage();
        idle();
        // The Battery fragment is picked out of the activity's fragments by type; if there were
        // several, the last one would win.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof Battery) {
                battery = (Battery) f;
            }
        }
        assertNotNull(battery);
        // The start button's presence shows the page's views were built before any click.
        assertNotNull(battery.getView().findViewById(START_CONSUME));
    }

    private void battery(int level, int plugged, int status) {
        // Describes a present battery at level out of 100 with the given plug source and status.
        // Temperature and voltage are fixed, so only level, plug and status vary between calls.
        Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
        intent.putExtra(BatteryManager.EXTRA_PRESENT, true);
        intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
        intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
        intent.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        intent.putExtra(BatteryManager.EXTRA_STATUS, status);
        intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, 310);
        intent.putExtra(BatteryManager.EXTRA_VOLTAGE, 4000);
        // Sticky, so the state also reaches receivers that register after the send.
        app.sendStickyBroadcast(intent);
        idle();
    }

    /** From the running charge test's baseline: a warm-up step to `from`, then one percent more after `seconds`. */
    private void chargeOnePercentIn(int from, int seconds) {
        battery(from, AC, CHARGING);
        idleFor(seconds);
        battery(from + 1, AC, CHARGING);
    }

    // -1 when no charge result has been stored.
    private int chargeResult() {
        return app.getSharedPreferences(Battery.SHARED_PREF_NAME_BATTERY, Context.MODE_PRIVATE)
                .getInt(Battery.KEY_LAST_CHARGE_RESULT, -1);
    }

    private String chargePercentTo() {
        return app.getSharedPreferences(Battery.SHARED_PREF_NAME_BATTERY, Context.MODE_PRIVATE)
                .getString(Battery.KEY_LAST_CHARGE_PERCENT_TO, "");
    }

    // Polls the server's records of one kind in real time, for up to 100 rounds of 100 ms, then
    // returns what it has, even if there are fewer than count.
    private List<Object> waitForRecords(String kind, int count) throws InterruptedException {
        for (int i = 0; i < 100 && server.records(kind).size() < count; i++) {
            Thread.sleep(100);
        }
        return server.records(kind);
    }

    private void click(int id) {
        battery.getView().findViewById(id).performClick();
        idle();
    }

    // Checks the latest dialog's message, then dismisses it with its positive button so the next
    // click reaches the page.
    private void assertDialog(int messageId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(app.getString(messageId), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @SuppressWarnings("unchecked")
    private <T> T field(String name) {
        try {
            java.lang.reflect.Field f = Battery.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(battery);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // Runs every task already due on the main looper without moving the clock.
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Moves the main looper's clock by whole seconds and runs the timers that fall due, which is
    // how the tests let test time pass.
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
