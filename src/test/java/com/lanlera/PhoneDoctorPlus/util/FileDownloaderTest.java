/*
 * Downloads files from a fresh ServiceStandIn into a temporary folder and checks the saved file,
 * the byte count and the listener's callbacks. Run records each callback and opens its latch on
 * success or failure. Because the end of a download is delivered on the main looper, ended keeps
 * idling that looper while it waits for the latch. The second test checks that a file the service
 * lacks ends in onFailed and writes nothing.
 */
package com.lanlera.PhoneDoctorPlus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanlera.PhoneDoctorPlus.stub.ServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The download the Wi-Fi speed test and the validation banners rest on, against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServiceStandIn service;

    @Before
    public void start() {
        service = ServiceStandIn.start(0);
    }

    @After
    public void stop() {
        service.stop();
    }

    /** Runs one download and waits for its end, which the main looper delivers. */
    private static class Run implements FileDownloader.OnDownloadListener {
        final CountDownLatch done = new CountDownLatch(1);
        volatile boolean success;
        volatile boolean onMainThread;
        /**
         * Starts at -1 so that a run with no onProgress call is told apart from one that reported
         * 0.
         */
        volatile int lastPercent = -1;
        volatile String itemName;

        @Override
        public void onFailed() {
            done.countDown();
        }

        @Override
        public void onProgress(int percent, int kbps, String name) {
            lastPercent = percent;
            itemName = name;
        }

        @Override
        public void onSuccess() {
            success = true;
            // Records whether success arrived on the main thread, which the first test requires.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
            done.countDown();
        }

        boolean ended() throws InterruptedException {
            // 400 rounds of idling plus a 50 ms wait give a download about 20 seconds; work posted
            // to the main looper runs only when the test idles it.
            for (int i = 0; i < 400; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                if (done.await(50, TimeUnit.MILLISECONDS))
                    return true;
            }
            return false;
        }
    }

    @Test
    public void savesUnderTheUrlsLastSegmentAndCountsTheBytes() throws Exception {
        String url = service.baseUrl() + "/netspeed/far-512k.bin";
        FileDownloader downloader = new FileDownloader();
        Run run = new Run();
        // The second argument names a directory; the file is saved in it under the URL's last path
        // segment.
        downloader.download(url, tmp.getRoot() + "/speed", run);
        assertTrue(run.ended());

        assertTrue(run.success);
        assertTrue(run.onMainThread);
        // 524288 = 512 × 1024 bytes, and getSum must equal the length of the saved file.
        assertEquals(524288, new File(tmp.getRoot(), "speed/far-512k.bin").length());
        assertEquals(524288, downloader.getSum());
        assertEquals(100, run.lastPercent);
        // onProgress passes the full URL as the item name, not the file name.
        assertEquals(url, run.itemName);
        assertTrue(downloader.getEndTime() >= downloader.getStartTime());
    }

    @Test
    public void aMissingFileFailsAndLeavesNothing() throws Exception {
        Run run = new Run();
        new FileDownloader().download(service.baseUrl() + "/netspeed/none.bin", tmp.getRoot().toString(), run);
        assertTrue(run.ended());
        assertFalse(run.success);
        // The target is the temporary root itself, so an empty listing means no partial file and
        // no new directory was left.
        assertEquals(0, tmp.getRoot().list().length);
    }
}
