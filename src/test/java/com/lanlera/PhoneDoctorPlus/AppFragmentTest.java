/*
 * Drives MainActivity's apps page under Robolectric on a 360x640dp xxhdpi screen. Before each
 * test, three packages with their sizes go into the shadow package manager. openAppsPage opens the
 * main screen, taps the apps tab and steps the main looper until the list holds four rows: the
 * three packages plus the app itself. tapRowAndChoose clicks a row and picks an entry of the
 * dialog it shows. The view-tree helpers find widgets by exact text or by class, and every helper
 * that reads the activity needs openAppsPage to have set controller first.
 */
package com.lanlera.PhoneDoctorPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanlera.PhoneDoctorPlus.app.AppInfo;
import com.lanlera.PhoneDoctorPlus.app.AppListView;
import com.lanlera.PhoneDoctorPlus.util.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The apps page of the main screen, on SDK 35. The process page exists only below Android 8.0, which
 * Robolectric cannot fetch here (only SDK 35 is on the build), so the process page is checked as it runs on 35: one page, no tabs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppFragmentTest {
    /**
     * Package of the app under test as the list reports it; the uninstall test expects it at row
     * 2.
     */
    private static final String OWN = "com.lanlera.PhoneDoctorPlus2";
    /**
     * Set by openAppsPage; the tests read the started activities and the window through it.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void installApps() {
        // The cache sizes differ so the test can tell which row's stats arrived: 3 << 20 is 3 MiB,
        // 5 << 20 is 5 MiB, and zeta has none. Installing beta before alpha also shows that the
        // list sorts rather than keeping install order.
        install("com.example.beta", "Beta Maps", 3 << 20);
        install("com.example.alpha", "Alpha Chat", 5 << 20);
        install("com.example.zeta", "Zeta Notes", 0);
    }

    /**
     * Registers one installed package with the shadow package manager, paired with PackageStats of
     * 40 MiB code, 2 MiB data and the given cache.
     */
    private static void install(String pkg, String label, long cache) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        PackageStats stats = new PackageStats(pkg);
        stats.codeSize = 40 << 20;
        stats.dataSize = 2 << 20;
        stats.cacheSize = cache;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage(info, stats);
    }

    @Test
    public void theListShowsTheInstalledAppsByLabelAndTheirSizesAfterAppInfo() {
        ListView list = openAppsPage(null);
        assertEquals(Arrays.asList("Alpha Chat", "Beta Maps", RuntimeEnvironment.getApplication().getString(R.string.app_name),
                "Zeta Notes"), labels(list));

        // Android 8.0+ gives no sizes to the scan; they come when the user returns from the app's info screen.
        tapRowAndChoose(list, 0, 0);
        // Entry 0 of row 0's menu opens the system details screen for Alpha Chat, addressed by a
        // package: URI.
        Intent info = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.alpha", info.getDataString());
        // Coming back from that screen, even with RESULT_CANCELED, is what brings the sizes; the
        // 300 ms idle gives the refresh time to land before the row is read.
        shadowOf(controller.get()).receiveResult(info, Activity.RESULT_CANCELED, null);
        idle(300);
        AppInfo alpha = (AppInfo) list.getAdapter().getItem(0);
        assertEquals(5 << 20, alpha.cacheSize);
        // The total is alpha's 5 MiB alone, so beta's 3 MiB, not yet refreshed, does not count.
        // The value is found as the text right after the total-cache label.
        assertEquals(Util.formatFileSize(5 << 20), textAfter(controller.get().getWindow().getDecorView(),
                controller.get().getString(R.string.LOCALIZE_APP_INFO_TOTAL_CACHE)));
    }

    @Test
    public void uninstallStartsTheSystemDeleteForThatPackageAndIsNotOfferedForThisApp() {
        ListView list = openAppsPage(null);
        // Entry 3 of row 1 (Beta Maps) is the uninstall entry, which starts the system delete
        // activity.
        tapRowAndChoose(list, 1, 3);
        Intent delete = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.beta", delete.getDataString());

        // Item -1 only opens row 2's menu without choosing from it, so the dialog can be
        // inspected.
        tapRowAndChoose(list, 2, -1);
        assertEquals(OWN, ((AppInfo) list.getAdapter().getItem(2)).packageName);
        // The app's own menu has three entries, so index 3, used for uninstall on other rows, does
        // not exist for it.
        assertEquals(3, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }

    @Test
    public void cleanOnAndroid6AndLaterOnlyShowsTheVersionDialog() {
        openAppsPage(null);
        // The clean button is found by its label text anywhere in the window.
        View clean = find(controller.get().getWindow().getDecorView(), controller.get().getString(R.string.LOCALIZE_APP_INFO_CLEAN));
        clean.performClick();
        idle(100);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(controller.get().getString(R.string.LOCALIZE_APP_INFO_CLEAN_ERROR_DUE_TO_VERSION),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void onAndroid35TheKillProcessActionStaysOnTheOnlyAppsPage() {
        // The action rides on the launching intent; on SDK 35 it must leave the pager on its
        // single apps page.
        openAppsPage("ACTION_KILL_PROCESS_CLICK");
        AppListView apps = findType(controller.get().getWindow().getDecorView(), AppListView.class);
        // The AppListView's direct parent is the pager, and the pager's parent holds the sliding
        // tabs.
        ViewPager pager = (ViewPager) apps.getParent();
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.GONE, ((View) pager.getParent()).findViewById(R.id.sliding_tabs).getVisibility());
    }

    /** Opens the main screen, taps the apps tab and waits for the scan to fill the list. */
    private ListView openAppsPage(String action) {
        Overview2Test.loaded(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(action);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The tab is found by its title among the text views under main_tabs, so a changed title
        // string breaks this lookup.
        find(controller.get().findViewById(R.id.main_tabs), controller.get().getString(R.string.LOCALIZE_PAGETITLE_APPS)).performClick();
        // The scan fills the list asynchronously. The loop steps the looper in 50 ms slices
        // against a 20 s wall-clock deadline until the adapter has four rows; the list or adapter
        // may still be null in early rounds.
        long end = System.currentTimeMillis() + 20000;
        ListView list = null;
        while (System.currentTimeMillis() < end) {
            idle(50);
            AppListView apps = findType(controller.get().getWindow().getDecorView(), AppListView.class);
            list = apps == null ? null : findType(apps, ListView.class);
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() == 4) {
                return list;
            }
        }
        // On timeout the message carries the labels seen so far, or null when no adapter existed
        // yet.
        throw new AssertionError("the app list was not filled: " + (list == null || list.getAdapter() == null ? null : labels(list)));
    }

    /** Taps a row and, when item >= 0, chooses that entry of its menu. */
    private void tapRowAndChoose(ListView list, int row, int item) {
        // getView with a null convertView builds a fresh row, and the click goes to its first
        // child, the row's container.
        View rowView = list.getAdapter().getView(row, null, list);
        View container = ((ViewGroup) rowView).getChildAt(0);
        container.performClick();
        idle(50);
        if (item >= 0) {
            // Picks the entry by index in the latest alert dialog, which the row click is expected
            // to have shown.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            idle(50);
        }
    }

    /**
     * Reads each row's app name in adapter order; the list tests compare these names with the
     * sorted labels they expect.
     */
    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            labels.add(((AppInfo) list.getAdapter().getItem(i)).getAppName());
        }
        return labels;
    }

    /**
     * Advances the main looper's clock by the given milliseconds and runs every task due in that
     * span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The text of the view drawn after the one labelled so (the totals row: label, then value). */
    private static String textAfter(View root, String label) {
        // Text views are gathered in pre-order. A label that is absent, or is the last text view,
        // ends in an AssertionError.
        List<TextView> texts = new ArrayList<>();
        collect(root, texts);
        for (int i = 0; i < texts.size() - 1; i++) {
            if (label.equals(texts.get(i).getText().toString())) {
                return texts.get(i + 1).getText().toString();
            }
        }
        throw new AssertionError("no " + label);
    }

    /**
     * Pre-order traversal: a view is added before its children, which gives the reading order
     * textAfter and find rely on.
     */
    private static void collect(View view, List<TextView> texts) {
        if (view instanceof TextView) {
            texts.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Returns the first text view, in pre-order, whose text equals the string exactly; it fails
     * instead of returning null.
     */
    private static View find(View root, String text) {
        List<TextView> texts = new ArrayList<>();
        collect(root, texts);
        for (TextView view : texts) {
            if (text.equals(view.getText().toString())) {
                return view;
            }
        }
        throw new AssertionError("no \"" + text + "\"");
    }

    /**
     * Depth-first search that returns the first match, the view itself included, or null when none
     * is found. openAppsPage relies on the null while the page is still being built.
     */
    private static <T> T findType(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findType(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
