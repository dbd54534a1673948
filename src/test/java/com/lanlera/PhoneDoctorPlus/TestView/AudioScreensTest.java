package com.lanlera.PhoneDoctorPlus.TestView;

import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.examConfig;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.idle;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.sleep;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.score;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.start;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.untilFinished;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.lanlera.PhoneDoctorPlus.stub.ServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Speaker, earpiece and microphone: each plays four tones and matches what the microphone hears. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AudioScreensTest {

    /**
     * Indexed by row, step - 1: at step 1 the microphone hears 300, at step 4 it hears 12000.
     */
    private static final int[] TONES = {300, 2000, 8000, 12000};
    /**
     * Volatile since the recording source may read it on another thread than the test.
     */
    private volatile TestView screen;
    /** 0: the microphone hears the tone being played (row step - 1); otherwise always this frequency. */
    private volatile int fixedTone;
    private ServiceStandIn server;

    @Before
    public void setUp() throws Exception {
        examConfig("{\"4\":{\"FREQUENCY_TOLERANCE\":50},\"31\":{\"FREQUENCY_TOLERANCE\":50},\"36\":{\"FREQUENCY_TOLERANCE\":50}}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // the log upload of a finished run goes to the stand-in server
        server = ServiceStandIn.start(0);
        System.setProperty("pdp.service", server.baseUrl());
        // every bundled tone plays for one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            private long n;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Before a screen exists the row is -1, which gives silence.
                int row = screen == null ? -1 : screen.step - 1;
                // fixedTone wins over the row; a row outside 0 to 3 gives frequency 0, and sin(0)
                // keeps every sample at 0.
                double f = fixedTone != 0 ? fixedTone : row < 0 || row > 3 ? 0 : TONES[row];
                // n runs on across reads so the wave keeps its phase; the sample rate comes from
                // the record itself.
                for (int i = 0; i < size; i++, n++)
                    data[offset + i] = (short) (16000 * Math.sin(2 * Math.PI * f * n / record.getSampleRate()));
                // Each buffer read sleeps 23, pacing the screen's recording loop.
                sleep(23);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
        System.clearProperty("pdp.service");
        server.stop();
    }

    private int run(Class<? extends TestView> screenClass, int itemId) {
        screen = start(screenClass, itemId, true);
        untilFinished(screen, 40000);
        return score(screen, itemId);
    }

    private String result() {
        return shadowOf(screen).getResultIntent().getStringExtra("RESULT");
    }

    @Test
    public void frontMicrophoneHearsEveryTone() {
        assertEquals(100, run(TestView_Mic.class, 36));
        assertEquals("1111", result());
    }

    @Test
    public void speakerHeardOnlyAtTheLowToneScoresPartly() {
        fixedTone = 300;
        // Only the 300 tone is matched: one of four tones, scoring 60 and marked in the last place
        // of the result.
        assertEquals(60, run(TestView_Speaker.class, 4));
        assertEquals("0001", result());
    }

    @Test
    public void earpieceStartsFromItsPlayButtonAndHearsEveryTone() {
        assertEquals(100, run(TestView_Receiver.class, 31));
        assertEquals("1111", result());
    }

    @Test
    public void earpieceStartedWithAHeadsetInKeepsItsFiveSecondStepsOnceTheHeadsetIsOut() {
        // tones that outlast their step, so only the 5 s countdown moves the test on
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The headset is reported in before the screen is built, so it is in place when the screen
        // starts.
        audio.setWiredHeadsetOn(true);
        // Built through an ActivityController so the finally block can destroy it; itemId 31 and
        // isOneClickTesting true go in the intent.
        ActivityController<TestView_Receiver> controller = Robolectric.buildActivity(TestView_Receiver.class,
                new Intent(RuntimeEnvironment.getApplication(), TestView_Receiver.class)
                        .putExtra("itemId", 31).putExtra("isOneClickTesting", true)).setup();
        screen = controller.get();
        try {
            idle(1500);
            audio.setWiredHeadsetOn(false);
            // The headset is reported out both through AudioManager and as a HEADSET_PLUG
            // broadcast with state 0.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
            untilFinished(screen, 60000);
            assertEquals(100, score(screen, 31));
            assertEquals("1111", result());
        } finally {
            // ends the last tone's recording, which would otherwise hold the AsyncTask queue
            controller.destroy();
        }
    }
}
