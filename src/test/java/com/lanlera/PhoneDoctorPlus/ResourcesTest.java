/*
 * Checks that looking up the string app_name by name, type and BuildConfig.APPLICATION_ID gives
 * the same id as the generated R.string.app_name constant.
 */
package com.lanlera.PhoneDoctorPlus;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {

    @Test
    public void stringIsFoundByNameUnderTheApplicationId() {
        Context context = RuntimeEnvironment.getApplication();
        // getIdentifier answers 0 when nothing matches, so a package that differs from the
        // application id makes the equality below fail.
        int id = context.getResources().getIdentifier("app_name", "string", BuildConfig.APPLICATION_ID);
        assertEquals(R.string.app_name, id);
    }
}
