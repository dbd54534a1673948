/*
 * Checks AgreeActivity's consent gate. The agree button stays disabled until the privacy label is
 * tapped into the ticked state. Tapping the button then stores KEY_IS_AGREE_PRIVACY as true in the
 * default shared preferences, starts LoadActivity and finishes. A later start with the flag stored
 * goes straight on to LoadActivity.
 */
package com.lanlera.PhoneDoctorPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The consent gate. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AgreeActivityTest {

    @Test
    public void agreeWaitsForTheTickStoresTheConsentAndIsSkippedOnTheNextStart() {
        AgreeActivity agree = Robolectric.buildActivity(AgreeActivity.class).setup().get();
        // The agree button is looked up by the plain view id 1.
        Button agreeBtn = agree.findViewById(1);
        TextView label = findText(agree.getWindow().getDecorView(), agree.getString(R.string.LOCALIZE_PRIVACY_CHECK_BOX));
        assertFalse(agreeBtn.isEnabled());
        // Each tap on the label toggles the tick, so three taps leave it ticked and the button
        // enabled.
        label.performClick();
        assertTrue(agreeBtn.isEnabled());
        label.performClick();
        assertFalse(agreeBtn.isEnabled());
        label.performClick();

        agreeBtn.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(agree).getBoolean("KEY_IS_AGREE_PRIVACY", false));
        assertEquals(LoadActivity.class.getName(), shadowOf(agree).getNextStartedActivity().getComponent().getClassName());
        assertTrue(agree.isFinishing());

        // Only create runs here, and preferences persist within the test, so the skip must happen
        // in onCreate: with the flag stored it starts LoadActivity and finishes.
        AgreeActivity again = Robolectric.buildActivity(AgreeActivity.class).create().get();
        assertEquals(LoadActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string; it returns
     * null when none matches, so a missing label fails at the first performClick.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
