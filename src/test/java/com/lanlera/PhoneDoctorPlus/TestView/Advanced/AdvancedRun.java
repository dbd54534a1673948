package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlera.PhoneDoctorPlus.TestView.ScreenRun;

/** Starts an advanced test screen the way the checkup runner does, and reads the result it hands back. */
final class AdvancedRun {
    private AdvancedRun() {
    }

    static <T extends Activity> T start(Class<T> screen, int itemId, boolean oneClick) {
        return ScreenRun.start(screen, itemId, oneClick);
    }

    static void idle(long ms) {
        ScreenRun.idle(ms);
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

    static int score(Activity activity, int itemId) {
        return ScreenRun.score(activity, itemId);
    }

    static void sleep(long ms) {
        ScreenRun.sleep(ms);
    }
}
