/*
 * Opens the About page through MainActivity and checks its contact tile. The grid holds a
 * background plus seven tiles, and the last tile shows an image and its localized label. Tapping
 * it and confirming the dialog starts a chooser that wraps a SENDTO mailto intent carrying the
 * localized subject.
 */
package com.lanlera.PhoneDoctorPlus;

import static com.lanlera.PhoneDoctorPlus.Overview2Test.openPage;
import static com.lanlera.PhoneDoctorPlus.Overview2Test.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The About page's tile grid as MainActivity hosts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AboutTest {

    @Test
    public void contactTileOpensMailChooser() {
        MainActivity main = openPage(R.string.LOCALIZE_PAGETITLE_ABOUT);
        ViewGroup grid = (ViewGroup) page(main, About.class).getView();
        assertEquals(1 + 7, grid.getChildCount()); // the background and seven tiles
        // Index 1 + 6 skips the background at index 0 and picks the seventh tile; inside it,
        // children 1 and 2 are the image and the label.
        ViewGroup contact = (ViewGroup) grid.getChildAt(1 + 6);
        assertNotNull(((ImageView) contact.getChildAt(1)).getDrawable()); // the about_contact_us image, found by name
        assertEquals(main.getString(R.string.LOCALIZE_ABOUT_CONTACT), ((TextView) contact.getChildAt(2)).getText().toString());

        // The click first raises a confirmation dialog; only its positive button leads on to the
        // mail intent.
        grid.findViewById(100006).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work posted by the button's handler run before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@support.example", mail.getDataString());
        assertEquals(main.getString(R.string.LOCALIZE_ABOUT_CONTACT_MAIL_SUBJECT), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
