package com.lanlera.PhoneDoctorPlus.TestView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.lanlera.PhoneDoctorPlus.util.Constants;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Starts a test screen the way the checkup runner does and reads the result it hands back. */
public final class ScreenRun {
    private ScreenRun() {
    }

    /** The exam config as LoadActivity stores it (the EXAM_CONFIG reply): one object per item. */
    static void examConfig(String itemsJson) {
        Constants.examConfig = itemsJson;
    }

    public static <T extends Activity> T start(Class<T> screen, int itemId, boolean oneClick) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("itemId", itemId);
        if (oneClick)
            intent.putExtra("isOneClickTesting", true);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(0);
        return activity;
    }

    /** Lets the main looper catch up with the given stretch of time, in real time too (the screens tick on threads). */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (ms > 0)
                sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the looper (and real time) until the screen finishes, at most maxMs. */
    static void untilFinished(Activity activity, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
        }
    }

    /** The SCORE the screen returned, after checking RESULT_OK and its ITEM_ID. */
    public static int score(Activity activity, int itemId) {
        assertTrue("screen still open", activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(itemId, data.getIntExtra("ITEM_ID", -1));
        return data.getIntExtra("SCORE", -1);
    }

    /** Fails unless the screen's progress bar lies within the screen's width. */
    public static void progressBarOnScreen(Activity screen) {
        View bar = ReflectionHelpers.getField(screen, "progressLayout");
        idle(0);
        assertTrue("progress bar at " + bar.getLeft() + ".." + bar.getRight(),
                bar.getLeft() >= 0 && bar.getRight() <= ((View) bar.getParent()).getWidth());
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
