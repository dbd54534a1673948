package com.lanlera.PhoneDoctorPlus.util;

/**
 * Forward FFT of n real values, in place, in the FFTPACK "halfcomplex" order:
 * x[0] = Re X0, then x[2k-1] = Re Xk and x[2k] = Im Xk for k = 1 .. (n-1)/2, and for even n
 * x[n-1] = Re X(n/2), where Xk = sum_j x[j] * exp(-2 pi i j k / n) (not normalised).
 * Output index i thus belongs to bin about i/2, i.e. frequency i * rate * 0.5 / n.
 * Power-of-two sizes use a radix-2 FFT; other sizes a direct transform.
 */
public class RealDoubleFFT {

    private final int n;
    private final boolean powerOfTwo;
    private final double[] cos;
    private final double[] sin;
    private final double[] re;
    private final double[] im;

    public RealDoubleFFT(int n) {
        if (n <= 0)
            throw new IllegalArgumentException("size must be positive: " + n);
        this.n = n;
        this.powerOfTwo = (n & (n - 1)) == 0;
        cos = new double[n];
        sin = new double[n];
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            cos[i] = Math.cos(a);
            sin[i] = Math.sin(a);
        }
        re = new double[n];
        im = new double[n];
    }

    /** Transforms x (length n) in place. */
    public synchronized void ft(double[] x) {
        if (x.length != n)
            throw new IllegalArgumentException("length " + x.length + " differs from the size " + n);
        if (powerOfTwo)
            fft(x);
        else
            dft(x);
        x[0] = re[0];
        for (int k = 1; 2 * k - 1 < n; k++) {
            x[2 * k - 1] = re[k];
            if (2 * k < n)
                x[2 * k] = im[k];
        }
    }

    private void dft(double[] x) {
        for (int k = 0; k <= n / 2; k++) {
            double sr = 0, si = 0;
            for (int j = 0; j < n; j++) {
                int t = (int) ((long) j * k % n);
                sr += x[j] * cos[t];
                si -= x[j] * sin[t];
            }
            re[k] = sr;
            im[k] = si;
        }
    }

    private void fft(double[] x) {
        // bit-reversed copy
        int bits = Integer.numberOfTrailingZeros(n);
        for (int i = 0; i < n; i++) {
            int r = bits == 0 ? 0 : Integer.reverse(i) >>> (32 - bits);
            re[r] = x[i];
            im[r] = 0;
        }
        for (int size = 2; size <= n; size <<= 1) {
            int half = size >> 1;
            int step = n / size;
            for (int start = 0; start < n; start += size) {
                for (int k = 0; k < half; k++) {
                    int a = start + k, b = a + half;
                    double wr = cos[k * step], wi = -sin[k * step];
                    double tr = re[b] * wr - im[b] * wi;
                    double ti = re[b] * wi + im[b] * wr;
                    re[b] = re[a] - tr;
                    im[b] = im[a] - ti;
                    re[a] += tr;
                    im[a] += ti;
                }
            }
        }
    }
}
