package com.lanlera.PhoneDoctorPlus;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.lanlera.PhoneDoctorPlus2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "PhoneDoctorPlus";
  public static final int VERSION_CODE = 197;
  public static final String VERSION_NAME = "2.0.85";
  public static final String GA_TRACKER_ID = "UA-XXXXXXXX-X";
  public static final String REPORT_HOST = "https://api.report.example/";
  public static final String SOGIGO_HOST = "https://portal.example/";
  public static final String SOGIGO_TW_HOST = "https://tw.portal.example/";
}
