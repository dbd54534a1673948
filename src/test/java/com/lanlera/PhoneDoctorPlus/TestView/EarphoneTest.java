/*
 * Checks the headset screen by faking its microphone. A custom AudioRecord source writes a pure
 * sine at the frequency of the tone the screen is on, chosen from the screen's step. Each bundled
 * tone gets a one-second duration, the exam config sets a 50 Hz tolerance, and the RESULT extra
 * holds one character per tone. The second test sets silent, so the source writes zeros, and
 * drives the headset plug and the buttons by hand.
 */
package com.lanlera.PhoneDoctorPlus.TestView;

import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.examConfig;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.idle;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.score;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.sleep;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.start;
import static com.lanlera.PhoneDoctorPlus.TestView.ScreenRun.untilFinished;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Headset test: each tone is played and what the headset microphone hears is matched to it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EarphoneTest {

    /**
     * The four test frequencies in Hz, indexed by step - 1.
     */
    private static final int[] TONES = {300, 2000, 8000, 12000};
    /**
     * Volatile so the audio source sees the values the test thread writes, whichever thread calls
     * it.
     */
    private volatile TestView_Earphone screen;
    private volatile boolean silent;

    @Before
    public void setUp() {
        // the server's tolerance, in Hz
        examConfig("[{\"ITEM_ID\":3,\"FREQUENCY_TOLERANCE\":50}]");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // every bundled tone plays for one second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // the microphone hears the tone of the row being measured (step - 1), at 44.1 kHz
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // screen is null until start returns, so reads before then give row -1 and
                // silence.
                int row = screen == null ? -1 : screen.step - 1;
                // Silence, or a row outside 0..3, gives f = 0, and sin(0) is 0 for every n, so the
                // buffer is all zeros.
                double f = silent || row < 0 || row > 3 ? 0 : TONES[row];
                for (int n = 0; n < size; n++)
                    data[offset + n] = (short) (16000 * Math.sin(2 * Math.PI * f * n / 44100));
                // Pauses each read for 23 ms, so buffers arrive at a paced rate instead of back to
                // back.
                sleep(23);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // Removes the source so later tests do not read this test's sine.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void everyToneHeardWithinTheToleranceScoresFull() {
        ((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        screen = start(TestView_Earphone.class, 3, true);
        untilFinished(screen, 40000);
        assertEquals(100, score(screen, 3));
        // One character per tone, with 1 for a tone heard within tolerance: all four must match.
        assertEquals("1111", shadowOf(screen).getResultIntent().getStringExtra("RESULT"));
    }

    @Test
    public void playStaysOffUntilAHeadsetIsPluggedAndSilenceFailsEveryTone() {
        silent = true;
        screen = start(TestView_Earphone.class, 3, false);
        // nextBtn stays disabled until the headset plug broadcast with state 1 is sent and the
        // screen idles.
        assertFalse(screen.nextBtn.isEnabled());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle(100);
        assertTrue(screen.nextBtn.isEnabled());
        screen.nextBtn.performClick();
        // Polls isFinishTest for up to 40 s, then presses finish itself; with silence every tone
        // fails and RESULT is 0000.
        long end = System.currentTimeMillis() + 40000;
        while (!screen.isFinishTest && System.currentTimeMillis() < end)
            idle(100);
        screen.finishBtn.performClick();
        assertEquals(0, score(screen, 3));
        assertEquals("0000", shadowOf(screen).getResultIntent().getStringExtra("RESULT"));
    }
}
