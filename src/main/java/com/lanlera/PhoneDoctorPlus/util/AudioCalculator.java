package com.lanlera.PhoneDoctorPlus.util;

/**
 * Level of a block of 16-bit little-endian PCM: the amplitude is the largest absolute sample
 * (0..32768) and the decibel figure is 20*log10(amplitude), 0 for silence (about 90.3 at full scale).
 */
public class AudioCalculator {

    private final byte[] bytes;
    private int amplitude = -1;

    public AudioCalculator(byte[] pcm16) {
        this.bytes = pcm16 == null ? new byte[0] : pcm16;
    }

    public double getAmplitude() {
        int max = 0;
        for (int i = 0; i + 1 < bytes.length; i += 2) {
            short sample = (short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8));
            int abs = Math.abs((int) sample);
            if (abs > max)
                max = abs;
        }
        amplitude = max;
        return max;
    }

    public double getDecibel() {
        if (amplitude < 0)
            getAmplitude();
        if (amplitude <= 0)
            return 0;
        return 20.0 * Math.log10(amplitude);
    }
}
