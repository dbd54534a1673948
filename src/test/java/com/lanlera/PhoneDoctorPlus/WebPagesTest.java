/*
 * Checks the member, repair, activity, plain web and validation pages against a local service that
 * is started for each test and reached through the pdp.service property. Web views run under a
 * shadow that records the last POST. A test can therefore wait for the page's form, inspect it,
 * and replay it to the service over HTTP with post. host places pages in bare activities, and
 * waitFor drives the main looper in real time until the page's background work shows, failing
 * after 20 s. tearDown resets the static settings in Constants and MainActivity so one test's
 * pages do not see another's.
 */
package com.lanlera.PhoneDoctorPlus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.lanlera.PhoneDoctorPlus.entity.BannerItem;
import com.lanlera.PhoneDoctorPlus.entity.ExtraConfig;
import com.lanlera.PhoneDoctorPlus.entity.ValidationConfig;
import com.lanlera.PhoneDoctorPlus.sogigo.SogigoRegisterActivity;
import com.lanlera.PhoneDoctorPlus.stub.ServiceStandIn;
import com.lanlera.PhoneDoctorPlus.util.Constants;
import com.lanlera.PhoneDoctorPlus.util.DeviceInfoUtil;
import com.lanlera.PhoneDoctorPlus.util.FriendDbHelper;
import com.lanlera.PhoneDoctorPlus.util.JsonHelper;
import com.lanlera.PhoneDoctorPlus.util.RESTHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** The member page, the web pages, and the validation page, against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = WebPagesTest.PostRecordingWebView.class)
public class WebPagesTest {

    /** Robolectric's web view keeps no POST: this one keeps the last. */
    @Implements(WebView.class)
    public static class PostRecordingWebView extends ShadowWebView {
        /**
         * Static so a test reads them without reaching the shadow instance. Both are volatile, and
         * data is written before url, so a reader that sees url non-null also sees the matching
         * data.
         */
        static volatile String url;
        static volatile byte[] data;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            PostRecordingWebView.data = postData;
            PostRecordingWebView.url = url;
        }
    }

    private ServiceStandIn server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // A fresh service is started for each test. Its base URL becomes pdp.service so the app's
        // requests go to it.
        server = ServiceStandIn.start(0);
        System.setProperty("pdp.service", server.baseUrl());
        // Cleared so waitFor only sees a post made during this test.
        PostRecordingWebView.url = null;
        // Matches the config qualifiers: 360 by 640 dp at xxhdpi's 3x density is 1080 by 1920 px.
        MainActivity.WIDTH_PIXELS = 1080;
        MainActivity.HEIGHT_PIXELS = 1920;
    }

    @After
    public void tearDown() {
        System.clearProperty("pdp.service");
        server.stop();
        // Static settings outlive the test's activities, so they are cleared for the next test.
        Constants.repairConfig = Constants.activityConfig = null;
        Constants.validationConfig = null;
        Constants.activityTreeNextUrl = null;
        MainActivity.isFromActivityTree = false;
    }

    @Test
    public void memberPagePostsTheResultListsToTheServiceAndItsRegisterLinkOpensRegistration() throws Exception {
        // Three checkup rows: items 5 and 12 have result 1, and item 14 has result -1. The form is
        // expected to list them as pass [5], exams [12] and undone [14].
        FriendDbHelper.execSQL(context, "phonedoctor.db", "INSERT INTO CHECKUP_INFO (item_id, item_name, item_group, item_result, item_score)"
                + " VALUES (5, 'a', 0, 1, 100), (12, 'b', 2, 1, 50), (14, 'c', 2, -1, 0)");
        FragmentActivity host = host(new WebFragment());
        waitFor(() -> PostRecordingWebView.url != null);
        assertEquals(server.baseUrl() + "/app/phone2/index", PostRecordingWebView.url);
        String form = new String(PostRecordingWebView.data, StandardCharsets.UTF_8);
        assertTrue(form, form.contains("&pass=[5]&exams=[12]&undone=[14]&"));
        // The recorded form is replayed to the service, whose answer must count one pass and carry
        // the register link.
        String page = post(PostRecordingWebView.url, form);
        assertTrue(page, page.contains("<td id=\"pass\">1</td>") && page.contains("href=\"sogigo://?action=register\""));

        WebView web = host.findViewById(R.id.webView);
        // The page takes over the sogigo register link (returns true) and starts
        // SogigoRegisterActivity instead.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sogigo://?action=register"));
        assertEquals(SogigoRegisterActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // the checkup page's broadcast after a test makes the page post the lists again
        PostRecordingWebView.url = null;
        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent(WebFragment.ACTION_UPDATE_TEST_ITEM));
        waitFor(() -> PostRecordingWebView.url != null);
    }

    @Test
    public void repairPageShowsTheRepairConfigAndItsMailLinkUsesTheMailConfig() {
        // The repair config is taken from the service's own device-info answer, so the checks
        // follow whatever the service serves.
        String info = new RESTHelper(context).androidInfo(DeviceInfoUtil.getDeviceInfo(context));
        ExtraConfig repair = new Gson().fromJson(new JsonHelper().getField(info, "REPAIR_CONFIG"), ExtraConfig.class);
        Constants.repairConfig = repair;
        Activity page = Robolectric.buildActivity(RepairWebViewActivity.class,
                new Intent(context, RepairWebViewActivity.class).putExtra("DRAWER_ID", 2)).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // The page shows the config's HTML through loadDataWithBaseURL rather than loading a URL.
        assertEquals(repair.getHtml(), shadowOf(web).getLastLoadDataWithBaseURL().data);

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:repair@service.example"));
        // The started intent carries the mail intent in EXTRA_INTENT, and that intent's subject
        // must come from the config's mail settings.
        Intent mail = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(repair.getEmailConfig().getSubject(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void activityPageFromTheCheckupHandsAPortalLinkToTheMemberPage() {
        ExtraConfig activity = new ExtraConfig();
        // A relative link, resolved against the base URL the page loads with.
        activity.setHtml("<html><body><a href=\"app/phone2/event?id=3\">Join</a></body></html>");
        Constants.activityConfig = activity;
        Activity page = Robolectric.buildActivity(RepairWebViewActivity.class,
                new Intent(context, RepairWebViewActivity.class).putExtra("DRAWER_ID", 9)).setup().get();
        WebView web = page.findViewById(R.id.webView);
        String base = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
        // The base is the service root with a trailing slash, so the link clicked below is that
        // base plus the relative path.
        assertEquals(server.baseUrl() + "/", base);

        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, base + "app/phone2/event?id=3"));
        // The page keeps only the path after the base, sets isFromActivityTree, and finishes with
        // RESULT_OK.
        assertEquals("app/phone2/event?id=3", Constants.activityTreeNextUrl);
        assertTrue(MainActivity.isFromActivityTree);
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(page.isFinishing());
    }

    @Test
    public void aUrlOpensInTheWebPage() {
        String url = server.baseUrl() + "/app/phone2/about";
        Activity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(context, WebViewActivity.class).putExtra(WebFragment.KEY_URL, url)).setup().get();
        // The KEY_URL extra is loaded unchanged.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void aFinishLinkClosesTheWebPage() {
        Activity page = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(context, WebViewActivity.class).putExtra(WebFragment.KEY_URL, server.baseUrl() + "/app/phone2/about")).setup().get();
        WebView web = page.findViewById(R.id.webView);
        // The page takes over the finish link and finishes.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sogigo://?action=finish"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void validationCheckShowsThePercentageAndRankTheServiceComputed() {
        FragmentActivity host = host(new DiffFragment());
        // View id 3 starts the check. The expected percentage and rank are then worked out from
        // the service's answer for the same device info.
        host.findViewById(3).performClick();
        String summary = new JsonHelper().getField(new RESTHelper(context).getDeviceDiff(DeviceInfoUtil.getDeviceInfo(context)), "Summary");
        // A PROB of 87, for example, gives 87%. The rank text is the string resource whose name is
        // LOCALIZE_DIFF_RANK_ followed by RANK.
        String percent = new JsonHelper().getIntField(summary, "PROB") + "%";
        String rank = context.getString(context.getResources().getIdentifier(
                "LOCALIZE_DIFF_RANK_" + new JsonHelper().getField(summary, "RANK"), "string", context.getPackageName()));
        waitFor(() -> shown(host, percent) && shown(host, rank));
    }

    @Test
    public void theValidationPageWorksAgainWhenThePagerRecreatesItsView() {
        DiffFragment page = new DiffFragment();
        FragmentActivity host = host(page);
        host.findViewById(3).performClick();
        // Detaching and re-attaching destroys and rebuilds the fragment's view. The rebuilt button
        // must still reach the page, which then shows its report-error text.
        host.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        host.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        host.findViewById(3).performClick();
        waitFor(() -> shown(host, context.getString(R.string.LOCALIZE_DIFF_REPORT_ERROR)));
    }

    @Test
    public void reportingAWrongResultShowsTheDoneDialog() {
        FragmentActivity host = host(new DiffFragment());
        host.findViewById(3).performClick();
        // Ids 3, 2 and 16 are clicked in this order to start the check and then report the result.
        host.findViewById(2).performClick();
        host.findViewById(16).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.LOCALIZE_DIFF_REPORT_DONE), shadowOf(done).getMessage().toString());
        // Exactly one diff_report record reached the service.
        assertEquals(1, server.records("diff_report").size());
    }

    @Test
    public void answersThatArriveAfterTheValidationPageIsGoneAreDropped() throws Exception {
        DiffFragment page = new DiffFragment();
        FragmentActivity host = host(page);
        host.findViewById(3).performClick();
        host.findViewById(2).performClick();
        host.findViewById(16).performClick();
        // The fragment is removed before the service's answer comes back.
        host.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        // Polls for up to 400 times 50 ms, which is 20 s, without idling the main looper, so a
        // message with what 4 stays queued on the page's handler until the loop sees it.
        for (int i = 0; i < 400 && !page.handler.hasMessages(4); i++) {
            Thread.sleep(50);
        }
        assertTrue(page.handler.hasMessages(4));
        // Delivering that message after removal must show no dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(qualifiers = "zh-rTW-w360dp-h640dp-xxhdpi")
    public void aBannerFromTheValidationConfigShows() {
        // Runs in the zh-rTW locale, with the validation config and its banner items taken from
        // the service's device-info answer.
        String info = new RESTHelper(context).androidInfo(DeviceInfoUtil.getDeviceInfo(context));
        Constants.validationConfig = new Gson().fromJson(new JsonHelper().getField(info, "VALIDATION_CONFIG"), ValidationConfig.class);
        FragmentActivity host = host(new DiffFragment());
        ImageView banner = host.findViewById(R.id.diff_banner);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        // Five seconds of looper time pass before the banner's drawable is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotNull(banner.getDrawable());
        List<String> actions = new ArrayList<>();
        for (BannerItem item : Constants.validationConfig.getBannerItems()) {
            actions.add(item.getAction());
        }
        // The banner's tag must be one of the configured items' actions.
        assertTrue(actions.contains((String) banner.getTag()));

        // a tap opens the banner's page, in a tab or in the browser that the phone has
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // An activity that handles http VIEW intents is registered so the tap finds an app to
        // open. The opened intent must point under the service's /app/phone2/ path.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(browser, web);
        banner.performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString(), opened.getDataString().startsWith(server.baseUrl() + "/app/phone2/"));
    }

    private static FragmentActivity host(Fragment page) {
        // A bare FragmentActivity. commitNow attaches the page and builds its view before
        // returning, and idling runs any work it posted.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    public static void waitFor(BooleanSupplier condition) {
        // The condition is checked before each round, so a condition that already holds returns at
        // once. Otherwise the main looper is idled and the thread sleeps 20 ms to let background
        // threads progress. It fails after 20 s, and an interrupt becomes an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static boolean shown(Activity activity, String text) {
        // Searches the whole window from its decor view.
        return shown(activity.getWindow().getDecorView(), text);
    }

    private static boolean shown(View view, String text) {
        // An invisible or gone view ends the search of its whole subtree, since its children are
        // never visited.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // Only exact, whole-text matches on TextViews count.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shown(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** What the service answers to the page's form, as the web view would post it. */
    private static String post(String url, String form) throws Exception {
        // setDoOutput turns the request into a POST with the form as its body.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The \A delimiter makes the whole response one token. An empty body has no token, so
            // Scanner.next throws NoSuchElementException.
            return s.useDelimiter("\\A").next();
        }
    }
}
