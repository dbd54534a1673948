/*
 * Runs the whole app under Robolectric with native graphics on a 360×640 dp xxhdpi screen and
 * records every screen it reaches. The instance holds the output folder, the texts writer and a
 * counter that numbers the pictures in the order they are taken. open builds an activity from an
 * intent and lays it out. next waits for the activity that a screen starts. click finds a view by
 * its exact text. screen prints the visible texts through say and draws the decor view into a PNG.
 */
package com.lanlera.PhoneDoctorPlus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanlera.PhoneDoctorPlus.stub.ServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.Duration;

/**
 * The start command (not one of the tests: surefire's default includes leave it out). It starts the web service's
 * stand-in, points the app at it and runs the app from its launcher as a person would: the consent screen, the tick,
 * Agree, the splash loading the config, the main screen and each of its pages. For each screen it writes the visible
 * texts to screens.txt and a PNG into target/screens (or the folder named by -Dpdp.screens):
 * <pre>mvn -B -q -o test -Dtest=StartApp; cat target/screens/screens.txt</pre>
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private File folder;
    private PrintWriter texts;
    private int count;

    @Test
    public void start() throws Exception {
        // If the folder cannot be made, the PrintWriter below fails with FileNotFoundException
        // before the server starts.
        folder = new File(System.getProperty("pdp.screens", "target/screens"));
        folder.mkdirs();
        texts = new PrintWriter(new File(folder, "screens.txt"), "UTF-8");
        ServiceStandIn standIn = ServiceStandIn.start(0);
        // Set before any activity starts; the finally block clears it and stops the server even
        // when a screen fails.
        System.setProperty("pdp.service", standIn.baseUrl());
        try {
            say("service stand-in on " + standIn.baseUrl());
            Context context = RuntimeEnvironment.getApplication();
            // The data directory and the first external files folder both get this machine's disk
            // figures. The card is also marked removable and mounted, so the app sees an inserted
            // card.
            storage(Environment.getDataDirectory());
            File card = context.getExternalFilesDirs(null)[0];
            ShadowEnvironment.setExternalStorageRemovable(card, true);
            ShadowEnvironment.setExternalStorageState(card, Environment.MEDIA_MOUNTED);
            storage(card);
            // getLaunchIntentForPackage returns null when no launcher activity is declared, and
            // open then fails on it.
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

            ActivityController<? extends Activity> consent = open(launcher);
            screen("consent", consent.get());
            // The tick box and Agree are found by their localized labels, so a change to those
            // strings breaks the run here.
            click(consent.get(), context.getString(R.string.LOCALIZE_PRIVACY_CHECK_BOX));
            screen("consent-ticked", consent.get());
            click(consent.get(), context.getString(R.string.LOCALIZE_PRIVACY_AGREE));

            // next also destroys the consent screen if it finished after Agree.
            ActivityController<? extends Activity> splash = open(next(consent));
            screen("splash", splash.get());

            ActivityController<? extends Activity> main = open(next(splash));
            ViewGroup tabs = main.get().findViewById(R.id.main_tabs);
            String failed = null;
            for (int i = 0; i < tabs.getChildCount(); i++) {
                TextView tab = (TextView) tabs.getChildAt(i);
                // The file name comes from the tab label: a tab showing "Phone Info" gives
                // main-phone-info.
                String name = "main-" + tab.getText().toString().toLowerCase().replace(' ', '-');
                try {
                    tab.performClick();
                    // Two seconds of looper time let the page's delayed work run before it is
                    // drawn.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                    screen(name, main.get());
                } catch (Throwable t) {
                    // a page that breaks is reported, and the other pages are still shown
                    say("!! " + name + " failed: " + t);
                    // Only the first broken page is kept for the final error; any later failure is
                    // just printed.
                    failed = failed == null ? name : failed;
                }
            }
            // Thrown after the loop, so every page that works still gets its picture and texts.
            if (failed != null) {
                throw new AssertionError("a page failed: " + failed + " (see screens.txt)");
            }
        } finally {
            texts.close();
            System.clearProperty("pdp.service");
            standIn.stop();
        }
    }

    /** The device's part: a folder of the app's shows this machine's real disk figures (total, free). */
    private static void storage(File folder) {
        folder.mkdirs();
        int block = ShadowStatFs.BLOCK_SIZE;
        // Total, free and usable bytes are divided by ShadowStatFs.BLOCK_SIZE, so the app reads
        // them back rounded down to whole blocks.
        ShadowStatFs.registerStats(folder, (int) (folder.getTotalSpace() / block), (int) (folder.getFreeSpace() / block),
                (int) (folder.getUsableSpace() / block));
    }

    /** Starts the activity an intent names, as the system would, and lets it lay out. */
    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        // The class name comes from the intent's component, so the intent must be explicit; with
        // no component this throws a NullPointerException.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible; the half second of looper time
        // then lets posted layout work settle.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return controller;
    }

    /** Waits (up to a minute) for the screen to open the next one, and closes it if it finished. */
    private Intent next(ActivityController<? extends Activity> from) throws InterruptedException {
        // The deadline is wall-clock time. Between checks the looper runs due tasks and the thread
        // sleeps 50 ms, so background work can post its results.
        long end = System.currentTimeMillis() + 60000;
        Intent intent;
        while ((intent = shadowOf(from.get()).getNextStartedActivity()) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(from.get().getClass().getSimpleName() + " opened no next screen");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Only a screen that is finishing is taken through pause, stop and destroy; one that stays
        // open is left as it is.
        if (from.get().isFinishing()) {
            from.pause().stop().destroy();
        }
        return intent;
    }

    private void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName());
        }
        say("(tap \"" + text + "\")");
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first, returning the first match in child order; the text must equal the whole label,
     * and hidden views match too.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Prints the screen's visible texts and writes its picture. */
    private void screen(String name, Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        // count goes up before it is formatted, so the first picture is 01-consent.png; two digits
        // keep the files sorted.
        String file = String.format("%02d-%s.png", ++count, name);
        say("=== " + file + "  (" + activity.getClass().getSimpleName() + ")");
        visibleTexts(root);
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(folder, file))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void visibleTexts(View view) {
        // A view that is not shown, or has no part on screen, is skipped along with all its
        // children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            if (view instanceof EditText) {
                // An EditText prints as <text | hint> and a Button as [text], e.g. [Agree]. An
                // empty field with a hint still prints, as < | hint>.
                text = "<" + text + (((EditText) view).getHint() != null ? " | " + ((EditText) view).getHint() : "") + ">";
            } else if (view instanceof Button) {
                text = "[" + text + "]";
            }
            if (!text.isEmpty()) {
                // Each line of multi-line text is indented, and disabled views are marked.
                say("  " + text.replace("\n", "\n  ") + (view.isEnabled() ? "" : "  (disabled)"));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private void say(String line) {
        // Every line goes both to standard output and to screens.txt; the flush after each line
        // keeps the file complete up to any crash.
        System.out.println(line);
        texts.println(line);
        texts.flush();
    }
}
