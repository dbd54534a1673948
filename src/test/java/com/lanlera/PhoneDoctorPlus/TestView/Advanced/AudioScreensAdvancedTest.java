package com.lanlera.PhoneDoctorPlus.TestView.Advanced;

import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.score;
import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.sleep;
import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.start;
import static com.lanlera.PhoneDoctorPlus.TestView.Advanced.AdvancedRun.untilFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.lanlera.PhoneDoctorPlus.TestView.ScreenRun;
import com.lanlera.PhoneDoctorPlus.stub.ServiceStandIn;
import com.lanlera.PhoneDoctorPlus.util.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The advanced audio screens (microphone 59/60, speaker 55, earpiece 56): each plays four tones at five volumes and
 * judges the level the microphone hears at 40-100 % against the audio standard (res/raw/default_audio_standard).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioScreensAdvancedTest {

    /** The back microphone's levels (dB) at volume steps 20..100 %: through the loudspeaker and through the earpiece. */
    private static final int[] SPEAKER_DB = {60, 66, 73, 79, 84};
    /**
     * Both arrays are indexed by the screen's volumeStep, clamped to 4 in sample(); SPEAKER_DB
     * entries 1 to 4 equal the fortyMean to hundredMean values put into the exam config in setUp.
     */
    private static final int[] RECEIVER_DB = {45, 50, 56, 61, 66};

    /**
     * Volatile because the recording source reads these fields on whatever thread the screen
     * records on, while the test thread writes them.
     */
    private volatile Activity screen;
    /** What the microphone hears per volume step; null: silence. */
    private volatile int[] heard;
    private ServiceStandIn server;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        server = ServiceStandIn.start(0);
        System.setProperty("pdp.service", server.baseUrl());
        // the exam config only has to be there (non-negative means) for the audio standard to be used
        String means = "{\"fortyMean\":66,\"sixtyMean\":73,\"eightyMean\":79,\"hundredMean\":84,\"fortySd\":5,\"sixtySd\":5,\"eightySd\":5,\"hundredSd\":5}";
        Constants.examConfig = "{\"55\":" + means + ",\"56\":" + means + ",\"59\":" + means + ",\"60\":" + means + "}";
        // Every media file reports a 300 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // One sample counter serves both read methods, so the wave keeps its phase across
            // reads.
            private long n;

            private short sample() {
                int[] levels = heard;
                Activity s = screen;
                if (levels == null || s == null)
                    return 0;
                // The level follows the screen's own volumeStep, read reflectively, so it changes
                // as soon as the screen moves to its next volume.
                int step = ReflectionHelpers.<Integer>getField(s, "volumeStep");
                // Turns the dB level into a peak amplitude half a decibel above it: 60 dB gives
                // 10^(60.5/20) ≈ 1059, and 84 dB gives about 16788, still inside the short range.
                double peak = Math.pow(10, (levels[Math.min(step, 4)] + 0.5) / 20);
                // A 1 kHz wave at a fixed 44100 samples per second, shifted by π/2 so it is a
                // cosine and the first sample sits at the peak.
                return (short) Math.round(peak * Math.sin(2 * Math.PI * 1000 * n++ / 44100.0 + Math.PI / 2));
            }

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++)
                    data[offset + i] = sample();
                // Each read sleeps 5 so the screen's recording loop is paced; the whole requested
                // size is always reported as read.
                sleep(5);
                return size;
            }

            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian PCM, low byte first; with an odd size the last byte
                // is left untouched.
                for (int i = 0; i + 1 < size; i += 2) {
                    short v = sample();
                    data[offset + i] = (byte) v;
                    data[offset + i + 1] = (byte) (v >> 8);
                }
                sleep(5);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        // examConfig is static and the property is global, so both are reset to keep the next test
        // from seeing them.
        System.clearProperty("pdp.service");
        server.stop();
        Constants.examConfig = null;
    }

    private int run(Class<? extends Activity> screenClass, int itemId, int[] levels) {
        heard = levels;
        screen = start(screenClass, itemId, true);
        // Waits for the screen to end, with a limit of 60000.
        untilFinished(screen, 60000);
        return score(screen, itemId);
    }

    private String result() {
        // The RESULT extra holds one character per tone, 1 for a pass.
        return shadowOf(screen).getResultIntent().getStringExtra("RESULT");
    }

    @Test
    public void rearMicrophonePassesAtTheStandardLevelsAndFailsOnSilence() {
        assertEquals(100, run(TestView_MicAdvanced.class, 60, SPEAKER_DB));
        assertEquals("1111", result());
        // With heard null every sample is 0, so all four tones fail.
        assertEquals(0, run(TestView_MicAdvanced.class, 60, null));
        assertEquals("0000", result());
    }

    @Test
    public void speakerPassesAtTheStandardLevels() {
        assertEquals(100, run(TestView_SpeakerAdvanced.class, 55, SPEAKER_DB));
        assertEquals("1111", result());
        ScreenRun.progressBarOnScreen(screen);
    }

    @Test
    public void earpiecePassesAtTheStandardLevels() {
        assertEquals(100, run(TestView_ReceiverAdvanced.class, 56, RECEIVER_DB));
        assertEquals("1111", result());
    }

    @Test
    public void earpieceCanBeStartedAfterTheHeadsetIsPulledOut() {
        TestView_ReceiverAdvanced a = start(TestView_ReceiverAdvanced.class, 56, false);
        // A headset is plugged in (state 1) and then pulled out (state 0); after the second
        // broadcast the Next button must be enabled.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // idle(0) is called after each broadcast, so the screen handles plug and unplug one at a
        // time and in order.
        AdvancedRun.idle(0);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AdvancedRun.idle(0);
        assertTrue(ReflectionHelpers.<View>getField(a, "nextBtn").isEnabled());
    }
}
