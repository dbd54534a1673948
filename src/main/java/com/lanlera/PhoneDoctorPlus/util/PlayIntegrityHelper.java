package com.lanlera.PhoneDoctorPlus.util;

/**
 * Holds the device-integrity verdict of Google's Play Integrity service: TRUE when the device passed,
 * FALSE when it failed, null when there is no verdict. The Play Integrity service is not part of this
 * build, so nothing requests a verdict and it stays null unless set by whoever obtains one.
 */
public class PlayIntegrityHelper {

    public static volatile Boolean DEVICE_PASS = null;
}
