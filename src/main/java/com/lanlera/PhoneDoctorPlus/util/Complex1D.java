/*
 * Holds two public double arrays, x and y; nothing enforces matching lengths.
 */
package com.lanlera.PhoneDoctorPlus.util;

public class Complex1D {
    public double[] x;
    public double[] y;
}
