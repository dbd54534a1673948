package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Starts an advanced test screen the way the checkup runner does, and reads the result it hands back. */
final class AdvancedRun {
    private AdvancedRun() {
    }

    static <T extends Activity> T start(Class<T> screen, int itemId, boolean oneClick) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        intent.putExtra("itemId", itemId);
        intent.putExtra("isOneClickTesting", oneClick);
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle(0);
        return activity;
    }

    /** Runs the main looper along with real time (the screens tick on threads of their own). */
    static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (ms > 0)
                sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    interface Condition {
        boolean met();
    }

    /** Idles until the condition holds, at most maxMs; fails the test when it never does. */
    static void until(String what, Condition condition, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (!condition.met()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(50);
        }
    }

    static boolean shown(Activity activity, int id) {
        View v = activity.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** The shown view holding exactly this text (a button, a label), or null. */
    static View withText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString()))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    static void clickText(Activity activity, int resId) {
        View v = withText(activity.getWindow().getDecorView(), activity.getString(resId));
        assertTrue("no shown view with " + activity.getResources().getResourceEntryName(resId), v != null);
        v.performClick();
        idle(0);
    }

    static void untilFinished(final Activity activity, long maxMs) {
        until("the screen to finish", activity::isFinishing, maxMs);
    }

    /** The SCORE the screen returned, after checking RESULT_OK and its ITEM_ID. */
    static int score(Activity activity, int itemId) {
        assertTrue("screen still open", activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(itemId, data.getIntExtra("ITEM_ID", -1));
        return data.getIntExtra("SCORE", -1);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
