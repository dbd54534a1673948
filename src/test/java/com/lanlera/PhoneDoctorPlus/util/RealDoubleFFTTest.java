package com.lanlera.PhoneDoctorPlus.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The tone the audio screens read from the FFT, the way they read it. */
public class RealDoubleFFTTest {

    @Test
    public void sineOf2000HzReadsAs2000HzByTheScreensFormula() {
        int rate = 44100, blockSize = 1024;
        RealDoubleFFT transformer = new RealDoubleFFT(blockSize);
        double[] toTransform = new double[blockSize];
        for (int i = 0; i < blockSize; i++) {
            short sample = (short) (12000 * Math.sin(2 * Math.PI * 2000 * i / rate + 0.7));
            toTransform[i] = (double) sample / Short.MAX_VALUE;
        }
        toTransform[0] = 0;
        transformer.ft(toTransform);

        // As TestView_Mic.onProgressUpdate: the index of the largest value, scaled to Hz.
        double maxDB = 0;
        int maxDBIndex = 0;
        for (int i = 0; i < toTransform.length; i++) {
            if (toTransform[i] > maxDB) {
                maxDB = toTransform[i];
                maxDBIndex = i;
            }
        }
        int toneFrequency = (int) ((double) maxDBIndex * rate * 0.5 / toTransform.length);
        assertEquals(2000, toneFrequency, rate / (double) blockSize);
    }
}
