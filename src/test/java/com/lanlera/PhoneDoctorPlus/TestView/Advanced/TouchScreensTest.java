/*
 * Drives two touch screens with synthetic MotionEvents. For the dead-zone screen the tests read
 * its private layout fields (margins, block size, blocks per row, last row) to place a finger on
 * the middle of each cell. They trace the outer ring built by ring and dispatch the events through
 * totalLayout. For the colour screen, tap builds one- or two-pointer down events on touchDetecImg,
 * and runColours steps through the five colours and reads the score. Results are checked by score
 * and by the drawables and texts the screens leave behind.
 */
package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.idle;
import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.score;
import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.start;
import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.untilFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The touch screens: the dead-zone ring trace (502) and the colour dead-pixel check (89). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TouchScreensTest {

    private static int field(Object o, String name) {
        // Unboxes a private Integer field read by reflection.
        return ReflectionHelpers.<Integer>getField(o, name);
    }

    /** The outer ring in the order it must be traced: down the right side, left along the bottom, up the left, right along the top. */
    private static List<int[]> ring(int columns, int rows) {
        // Each border cell once, starting at the top-right corner: for 8 columns and 3 rows that
        // is 3 + 7 + 2 + 6 = 18 cells, ending at (0, 6) next to the start; with fewer than two
        // rows or columns cells repeat.
        List<int[]> cells = new ArrayList<>();
        for (int r = 0; r < rows; r++) cells.add(new int[]{r, columns - 1});
        for (int c = columns - 2; c >= 0; c--) cells.add(new int[]{rows - 1, c});
        for (int r = rows - 2; r >= 0; r--) cells.add(new int[]{r, 0});
        for (int c = 1; c < columns - 1; c++) cells.add(new int[]{0, c});
        return cells;
    }

    /** A finger on the middle of a cell, through the screen's own views (the buttons lie over the blocks). */
    private static void touch(TestView_DeadZoneAdvanced screen, int action, int row, int column) {
        View pad = screen.findViewById(R.id.totalLayout);
        // The middle of the cell: with sideMargin 10 and blockWidth 60, column 2 lands at 10 + 120
        // + 30 = 160; y is built the same way from upMargin and blockHeight.
        float x = field(screen, "sideMargin") + column * field(screen, "blockWidth") + field(screen, "blockWidth") / 2f;
        float y = field(screen, "upMargin") + row * field(screen, "blockHeight") + field(screen, "blockHeight") / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        // Dispatched from totalLayout downward, so whichever child lies under that point gets it
        // through normal dispatch.
        pad.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void deadZonePassesWhenTheRingIsTracedInOneStrokeOnAnEightColumnScreen() {
        TestView_DeadZoneAdvanced screen = start(TestView_DeadZoneAdvanced.class, 502, true);
        int columns = field(screen, "blockPerRow");
        int rows = field(screen, "maxRow") + 1;
        // The 480x800 dp qualifier gives eight blocks per row; the row count is maxRow plus one.
        assertEquals(8, columns);
        List<int[]> path = ring(columns, rows);
        // One stroke: DOWN on the first cell, MOVE for the rest and no UP.
        for (int i = 0; i < path.size(); i++)
            touch(screen, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, path.get(i)[0], path.get(i)[1]);
        untilFinished(screen, 3000);
        assertEquals(100, score(screen, 502));
    }

    @Test
    public void deadZoneResetsTheRingWhenTheFingerLiftsAndFailsOnGiveUp() {
        TestView_DeadZoneAdvanced screen = start(TestView_DeadZoneAdvanced.class, 502, true);
        int columns = field(screen, "blockPerRow");
        ImageView[] blocks = ReflectionHelpers.getField(screen, "blockImg");
        List<int[]> path = ring(columns, field(screen, "maxRow") + 1);
        // The first four cells are the top four of the right column, starting at (0, columns-1).
        for (int i = 0; i < 4; i++)
            touch(screen, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, path.get(i)[0], path.get(i)[1]);
        // blockImg is indexed row by row, so index columns-1 is the ring's first cell; a traced
        // block is hidden.
        assertEquals(View.GONE, blocks[columns - 1].getVisibility());
        // Lifting the finger resets the ring, so the traced block shows again.
        touch(screen, MotionEvent.ACTION_UP, path.get(3)[0], path.get(3)[1]);
        assertEquals(View.VISIBLE, blocks[columns - 1].getVisibility());
        screen.findViewById(R.id.failBtn).performClick();
        assertEquals(0, score(screen, 502));
    }

    // ---------------------------------------------------------------- screen display (89)

    private static void tap(TestView_ScreenDisplay screen, float... xy) {
        // Two floats per pointer; an odd last value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // One pointer gives a plain DOWN; more give POINTER_DOWN with pointer index 1 shifted into
        // the action, 5 | (1 << 8) = 261.
        int action = n == 1 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
        ReflectionHelpers.<View>getField(screen, "touchDetecImg").dispatchTouchEvent(e);
        e.recycle();
    }

    private static int rowImage(TestView_ScreenDisplay screen, int row) {
        ImageView[] rows = ReflectionHelpers.getField(screen, "scoreImg");
        // The shadow drawable keeps the resource it was created from, which tells the passed and
        // failed images apart.
        return shadowOf(rows[row].getDrawable()).getCreatedFromResId();
    }

    /** Five two-finger taps: one per colour (black, white, gray, red, green); then the Finish button. */
    private static int runColours(TestView_ScreenDisplay screen) {
        // Each tap puts two fingers at (5, 5) and (300, 300).
        for (int colour = 0; colour < 5; colour++)
            tap(screen, 5, 5, 300, 300);
        idle(0);
        View finish = ReflectionHelpers.getField(screen, "finishBtn");
        // Finish must be visible after the five taps.
        assertEquals(View.VISIBLE, finish.getVisibility());
        finish.performClick();
        return score(screen, 89);
    }

    @Test
    public void screenDisplayPassesWithNoMarkedBlockAndFailsWhenOneStaysMarked() {
        // BLOCK_PER_ROW is set to 10 for item 89.
        Constants.examConfig = "{\"89\":{\"BLOCK_PER_ROW\":10}}";
        TestView_ScreenDisplay clean = start(TestView_ScreenDisplay.class, 89, true);
        assertEquals(100, runColours(clean));
        for (int row = 0; row < 5; row++)
            assertEquals(R.drawable.checkup_passed_item, rowImage(clean, row));

        TestView_ScreenDisplay marked = start(TestView_ScreenDisplay.class, 89, true);
        tap(marked, 150, 400);  // a spot on the black screen
        assertEquals(0, runColours(marked));
        // The mark made on black fails only row 0; row 1 still passes.
        assertEquals(R.drawable.checkup_failed_item, rowImage(marked, 0));
        assertEquals(R.drawable.checkup_passed_item, rowImage(marked, 1));
        TextView head = ReflectionHelpers.getField(marked, "tableHeadText");
        // The head text is the table label, a full-width colon and the marked share, 1% for the
        // single mark.
        assertEquals(marked.getString(R.string.LOCALIZE_SCREENDISPLAY_TABLEHEAD) + "：1%", head.getText().toString());
        assertTrue("the result table is readable", head.getTextSize() > 0);
        // The static config is cleared here since this class has no tearDown.
        Constants.examConfig = null;
    }
}
