/*
 * Drives the checkup page fragment inside MainActivity under Robolectric. It seeds the checkup
 * table with three items and reads the fragment's private fields by reflection to press its
 * buttons and inspect its state. Each test opens the activity and starts a run or taps a tile. It
 * then polls for the next started activity while draining the main looper, because the one-touch
 * run advances on a worker thread. Results go back through the activity's result path and are
 * checked in the database rows and in the adapter's row tags. The static running flag outlives a
 * single test, so teardown pauses any live run and clears it.
 */
package com.lanlera.PhoneDoctorPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanlera.PhoneDoctorPlus.TestView.Advanced.TestView_SpeakerAdvanced;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Call;
import com.lanlera.PhoneDoctorPlus.TestView.TestView_Memory;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The checkup page: one-touch runs, pause, the results grid and the drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class OngoingTest {
    private static final String DB = "phonedoctor.db";
    private Application app;
    private MainActivity main;
    /**
     * Set by open(); it stays null in a test that never opens the page, which tearDown checks
     * before it clicks pause.
     */
    private Ongoing ongoing;

    @Before
    public void setUp() {
        // The permissions are granted before any screen opens, so the page and the test screens it
        // starts find them already held.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.HIGH_SAMPLING_RATE_SENSORS);
        // the column LoadActivity.checkVersion adds to the asset database
        sql("ALTER TABLE CHECKUP_INFO ADD COLUMN is_adv INTEGER default 0");
        // The tables are emptied so that each test sees only the items seeded below. With the
        // history table empty too, the single-row history query in the first test reads the row
        // its own run wrote.
        sql("DELETE FROM CHECKUP_INFO");
        sql("DELETE FROM PHONE_CHECK_HISTORY");
        // Call and memory are the first two items of Constants.ONE_TOUCH_SORT; the advanced speaker test needs a member.
        item(5, 3, "LOCALIZE_CHECKUP_ITEM_CALL", "checkup_btn_call", 0);
        // Arguments are id, group, name key, picture key and the advanced flag. Memory is in group
        // 2 and id 12, so it is the second screen the one-touch run opens.
        item(12, 2, "LOCALIZE_CHECKUP_ITEM_MEMORY", "checkup_btn_memory", 0);
        // Only this row has the advanced flag set to 1, which makes it the one item the advanced
        // run starts.
        item(55, 0, "LOCALIZE_CHECKUP_ITEM_SPEAKER_ADV", "checkup_btn_speaker_pro", 1);
    }

    @After
    public void tearDown() {
        // a run still going is paused, so that its worker retires before the next test starts one
        if (Ongoing.isRunning && ongoing != null) {
            ((View) get("pauseBtn")).performClick();
        }
        // The flag is static, so it survives into the next test in the same JVM. It is reset even
        // when no fragment was opened, so the next open starts idle.
        Ongoing.isRunning = false;
    }

    @Test
    public void oneTouchRunStartsEachQueuedScreenAndStoresItsScore() throws Exception {
        open();
        ((View) get("startImagBtn")).performClick();
        // The call item (id 5) is first in the run order, so it is the first screen started. The
        // intent carries its id and the one-click flag.
        Intent first = waitForStarted();
        assertEquals(TestView_Call.class.getName(), first.getComponent().getClassName());
        assertEquals(5, first.getIntExtra("itemId", -1));
        assertTrue(first.getBooleanExtra("isOneClickTesting", false));
        // the item list, in run order, marks the item under test
        ViewGroup row = (ViewGroup) ((TestItemAdapter) get("adapter")).getGroupView(0, false, null, null);
        // Child 1 of a group row is the item name and child 2 is the state indicator, whose tag
        // holds the adapter's state constant.
        assertEquals(app.getString(R.string.LOCALIZE_CHECKUP_ITEM_CALL), ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals(TestItemAdapter.STATE_RUNNING, row.getChildAt(2).getTag());

        // This returns a result as the call screen would, with ITEM_ID and SCORE extras. Score 100
        // is then stored with item_result 1, so the query below reads "100 1".
        shadowOf(main).receiveResult(first, Activity.RESULT_OK, new Intent().putExtra("ITEM_ID", 5).putExtra("SCORE", 100));
        idle();
        assertEquals("100 1", query("SELECT item_score || ' ' || item_result FROM CHECKUP_INFO WHERE item_id=5"));
        assertEquals("5 100", query("SELECT item_id || ' ' || item_score FROM PHONE_CHECK_HISTORY"));
        // The row view is built again rather than reusing the earlier one, so the tag reflects the
        // adapter's state after the result.
        row = (ViewGroup) ((TestItemAdapter) get("adapter")).getGroupView(0, false, null, null);
        assertEquals(TestItemAdapter.STATE_PASS, row.getChildAt(2).getTag());

        // After the stored result the worker moves on to the second queued item, memory with id
        // 12.
        Intent next = waitForStarted();
        assertEquals(TestView_Memory.class.getName(), next.getComponent().getClassName());
        assertEquals(12, next.getIntExtra("itemId", -1));
    }

    @Test
    public void advancedRunNeedsAMemberToken() throws Exception {
        open();
        View play = (View) get("startImagBtnAdv");
        play.performClick();
        idle();
        // With no KEY_TOKEN in the "sogigo" preferences, the click only shows the login notice,
        // and no activity is started.
        assertEquals(View.VISIBLE, ((View) get("loginNoticeLayer")).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());

        // commit() writes synchronously, so the next click already sees the token.
        app.getSharedPreferences("sogigo", Context.MODE_PRIVATE).edit().putString("KEY_TOKEN", "token").commit();
        play.performClick();
        Intent started = waitForStarted();
        assertEquals(TestView_SpeakerAdvanced.class.getName(), started.getComponent().getClassName());
        assertEquals(55, started.getIntExtra("itemId", -1));
    }

    @Test
    public void pauseKeepsTheCurrentItemQueuedAndTheRunResumable() throws Exception {
        open();
        View play = (View) get("startImagBtn");
        play.performClick();
        waitForStarted();

        ((View) get("pauseBtn")).performClick();
        // the worker ends its loop after its 1.5 s pause
        for (int i = 0; i < 40; i++) {
            // This waits 40 × 100 ms = 4 s, well past the worker's 1.5 s pause. Each step idles
            // the main looper so UI updates posted by the worker run.
            Thread.sleep(100);
            idle();
        }
        // The head of the queue is still id 5, because the interrupted call item was not completed
        // and stays queued.
        assertEquals(5, (int) ((List<Integer>) get("testedElements")).get(0));
        assertNull("a pause opens no report", shadowOf(main).getNextStartedActivity());
        assertEquals(View.GONE, ((View) get("runningLayout")).getVisibility());

        // Play again restarts from the queue head, so the call screen opens a second time with id
        // 5.
        play.performClick();
        Intent again = waitForStarted();
        assertEquals(TestView_Call.class.getName(), again.getComponent().getClassName());
        assertEquals(5, again.getIntExtra("itemId", -1));
    }

    @Test
    public void pauseRightAfterAResultResumesWithTheNextItemAtItsPercentage() throws Exception {
        open();
        View play = (View) get("startImagBtn");
        play.performClick();
        Intent call = waitForStarted();
        shadowOf(main).receiveResult(call, Activity.RESULT_OK, new Intent().putExtra("ITEM_ID", 5).putExtra("SCORE", 100));
        idle();
        // paused in the worker's 1.5 s pause after the call test's result: the call test is done
        ((View) get("pauseBtn")).performClick();
        // This waits 20 × 100 ms = 2 s, enough for the 1.5 s pause to end and the worker to leave
        // its loop.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            idle();
        }
        // Id 5 is finished, so the memory item (12) is now at the front of the queue.
        assertEquals(12, (int) ((List<Integer>) get("testedElements")).get(0));

        play.performClick();
        assertEquals(TestView_Memory.class.getName(), waitForStarted().getComponent().getClassName());
        // one of the two general items is done
        assertEquals("50%", ((TextView) get("percentageTv")).getText().toString());
    }

    @Test
    public void playRightAfterPauseRunsOneWorker() throws Exception {
        open();
        View play = (View) get("startImagBtn");
        play.performClick();
        waitForStarted();
        ((View) get("pauseBtn")).performClick();
        // Play comes right after pause, while the first worker may still be inside its 1.5 s wait.
        play.performClick();
        Intent call = waitForStarted();
        assertEquals(TestView_Call.class.getName(), call.getComponent().getClassName());
        shadowOf(main).receiveResult(call, Activity.RESULT_OK, new Intent().putExtra("ITEM_ID", 5).putExtra("SCORE", 100));
        assertEquals(TestView_Memory.class.getName(), waitForStarted().getComponent().getClassName());
        // the paused worker must not go on beside the new one: no second screen, no early report
        for (int i = 0; i < 30; i++) {
            // This waits 30 × 100 ms = 3 s, so a second worker, if one were running, would have
            // time to start a screen or the report.
            Thread.sleep(100);
            idle();
        }
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void gridTileStartsItsTestAndTheResultRedrawsTheGrid() throws Exception {
        open();
        ((View) get("nextBtn")).performClick();
        ViewGroup grid = (ViewGroup) get("singleItemLayer");
        assertEquals(View.VISIBLE, ((View) get("singleItemLayout")).getVisibility());
        // Tile ids are 100000 plus the item id, so 100012 is the memory item and 100005 is the
        // call item.
        assertEquals(100012, grid.getChildAt(0).getId());

        grid.findViewById(100005).performClick();
        // The intent is read at once, without polling, because a tile starts its screen directly
        // and not through the run's worker.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TestView_Call.class.getName(), started.getComponent().getClassName());
        assertEquals(5, started.getIntExtra("itemId", -1));

        // Score 0 is still stored with item_result 1, which the query below reads as "0 1". The
        // item is tested, but its score marks a failure.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("ITEM_ID", 5).putExtra("SCORE", 0));
        idle();
        // failed items come first
        assertEquals(100005, grid.getChildAt(0).getId());
        assertEquals("0 1", query("SELECT item_score || ' ' || item_result FROM CHECKUP_INFO WHERE item_id=5"));
    }

    @Test
    public void drawerReportEntryOpensTheReport() throws Exception {
        open();
        ((View) get("tvReport")).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), started.getComponent().getClassName());
    }

    /**
     * setup() takes the activity through create, start and resume, and then the looper is drained.
     * The method then waits until the fragment's tvReport field is filled, so later get() calls
     * don't read views that are not yet bound.
     */
    private void open() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof Ongoing) {
                ongoing = (Ongoing) fragment;
            }
        }
        assertNotNull("the checkup page", ongoing);
        waitFor(() -> get("tvReport") != null);
    }

    private Intent waitForStarted() throws Exception {
        Intent[] started = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled. This matters because
        // getNextStartedActivity removes the intent from the queue, so a second call would not
        // return it.
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        return started[0];
    }

    private void waitFor(BooleanSupplier condition) throws Exception {
        boolean met = false;
        // The condition is checked before each sleep, for at most 200 checks 50 ms apart, about 10
        // s in all. Idling on each pass lets main-thread work posted by the worker run; if the
        // condition is never met, the assertion below fails.
        for (int i = 0; i < 200 && !(met = condition.getAsBoolean()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(met);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Object get(String name) {
        try {
            // Only fields declared on Ongoing itself are found, not inherited ones. A wrong name
            // becomes an AssertionError that fails the test.
            Field field = Ongoing.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(ongoing);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void item(int id, int group, String name, String pic, int adv) {
        // The row is built by string concatenation, with name and picture quoted. item_result -1
        // and score 0 mark the item as untested, and item_enabled and item_support are both 1.
        sql("INSERT INTO CHECKUP_INFO (item_id, item_name, item_group, item_pic, item_result, item_score, item_date, item_times,"
                + " item_enabled, item_support, is_adv) VALUES (" + id + ", '" + name + "', " + group + ", '" + pic
                + "', -1, 0, datetime(CURRENT_TIMESTAMP,'localtime'), 0, 1, 1, " + adv + ")");
    }

    private void sql(String sql) {
        FriendDbHelper.execSQL(app, DB, sql);
    }

    private String query(String sql) {
        Cursor c = FriendDbHelper.rawQuery(app, DB, sql, null);
        try {
            // Returns the first column of the first row, or null when the query matches nothing.
            // The cursor is closed in every case.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
