package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.score;
import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.start;
import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.until;
import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.lanlera.PhoneDoctorPlus.R;
import com.lanlera.PhoneDoctorPlus.stub.ServiceStandIn;
import com.lanlera.PhoneDoctorPlus.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The download speed tests (520 over mobile data, 522 over Wi-Fi) against the running service stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SpeedScreensTest {

    private ServiceStandIn server;

    @Before
    public void setUp() {
        server = ServiceStandIn.start(0);
        System.setProperty("pdp.service", server.baseUrl());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("pdp.service");
        Constants.examConfig = null;
    }

    private static void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connected and available with subtype 0; the tests use the type to switch the screen
        // between mobile data and Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Opens the screen, waits for the config, presses Start, waits for every download, presses Finish. */
    private static int runDownloads(Class<? extends Activity> screen, int itemId) {
        final Activity a = start(screen, itemId, true);
        // View id 1 may not exist yet, so it is null-checked before isShown; it is shown once the
        // config is in.
        until("the netspeed config", () -> a.findViewById(1) != null && a.findViewById(1).isShown(), 10000);
        a.findViewById(1).performClick();
        // View id 3 being shown is taken as the end of all downloads.
        until("all downloads", () -> a.findViewById(3).isShown(), 30000);
        a.findViewById(3).performClick();
        return score(a, itemId);
    }

    /** The speeds the screen uploaded (SPEED of each DATA row) for the given EXAM. */
    @SuppressWarnings("unchecked")
    private List<Object> uploadedSpeeds(String exam) {
        List<Object> speeds = new ArrayList<>();
        // The upload is asynchronous, so this polls up to 5000 for at least one log_upload record.
        until("the upload", () -> !server.records("log_upload").isEmpty(), 5000);
        for (Object o : server.records("log_upload")) {
            Map<String, Object> log = (Map<String, Object>) o;
            // Records of other exams are skipped; each matching record adds one SPEED per DATA
            // row.
            if (exam.equals(log.get("EXAM")))
                for (Object row : (List<Object>) log.get("DATA"))
                    speeds.add(((Map<String, Object>) row).get("SPEED"));
        }
        return speeds;
    }

    @Test
    public void cellularSpeedPassesWhenAFileComesFasterThanTheThreshold() {
        Constants.examConfig = "{\"520\":{\"DOWNLOAD_PASS_THRESHOLD\":1}}";
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(100, runDownloads(TestView_CellularSpeed.class, 520));
        List<Object> speeds = uploadedSpeeds("speedcellular");
        // Three rows, one per downloaded file, each faster than the threshold of 1.
        assertEquals(3, speeds.size());
        for (Object speed : speeds)
            assertTrue("speed " + speed, ((Number) speed).doubleValue() > 1);
    }

    @Test
    public void cellularSpeedFailsBelowTheThresholdOrWithoutTheFilesAndAsksForMobileDataOnWifi() {
        // A threshold of 100000000 that no download reaches, so the run scores 0.
        Constants.examConfig = "{\"520\":{\"DOWNLOAD_PASS_THRESHOLD\":100000000}}";
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(0, runDownloads(TestView_CellularSpeed.class, 520));

        // the service goes away after the config: each file is tried twice, then shows N/A
        final TestView_CellularSpeed lost = start(TestView_CellularSpeed.class, 520, true);
        until("the netspeed config", () -> lost.findViewById(1) != null && lost.findViewById(1).isShown(), 10000);
        server.stop();
        server = ServiceStandIn.start(0);
        lost.findViewById(1).performClick();
        until("all downloads", () -> lost.findViewById(3).isShown(), 30000);
        // Every row of showSpeedTvMap must read N/A.
        for (TextView row : lost.showSpeedTvMap.values())
            assertEquals("N/A", row.getText().toString());
        lost.findViewById(3).performClick();
        assertEquals(0, score(lost, 520));

        // On Wi-Fi the cellular screen shows its disconnect notice inside totalLayout, and leaving
        // with back scores 0.
        network(ConnectivityManager.TYPE_WIFI);
        final TestView_CellularSpeed onWifi = start(TestView_CellularSpeed.class, 520, true);
        String notice = onWifi.getString(R.string.LOCALIZE_SPEED_TEST_CELLULAR_DISCONNECT);
        until("the notice", () -> withText(onWifi.findViewById(R.id.totalLayout), notice) != null, 5000);
        onWifi.onBackPressed();
        assertEquals(0, score(onWifi, 520));
    }

    @Test
    public void wifiSpeedPassesAboveTheThresholdAndFailsBelowIt() {
        network(ConnectivityManager.TYPE_WIFI);
        Constants.examConfig = "{\"522\":{\"DOWNLOAD_PASS_THRESHOLD\":1}}";
        assertEquals(100, runDownloads(TestView_WifiSpeed.class, 522));
        // The logged rows are filed under the exam name speedwifi.
        assertEquals(3, uploadedSpeeds("speedwifi").size());

        // A threshold of -1 scores 0.
        Constants.examConfig = "{\"522\":{\"DOWNLOAD_PASS_THRESHOLD\":-1}}";
        assertEquals(0, runDownloads(TestView_WifiSpeed.class, 522));
    }
}
