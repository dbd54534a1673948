/*
 * Holds one installed app's label, install date, version, permissions, system flag and storage
 * sizes, and sorts by label. Setters fill it field by field; the size fields stay at zero until
 * setPackageStats copies them from a PackageStats snapshot.
 */
package com.lanlera.PhoneDoctorPlus.app;

import android.content.pm.PackageStats;

public class AppInfo implements Comparable<AppInfo> {

  /**
   * Starts as "" rather than null, so compareTo can be called on an item whose label was never
   * set.
   */
  private String appName = "";
  private String installed;
  private String versionName;
  private String[] permissions;
  private boolean isSystemApp;
  public String packageName = "";
  public long codeSize;
  public long dataSize;
  public long cacheSize;
  public long externalCodeSize;
  public long externalDataSize;
  public long externalCacheSize;
  public long externalMediaSize;
  public long externalObbSize;

  public String getAppName() {
    return appName;
  }

  public String getInstalled() {
    return installed;
  }

  public String[] getPermissions() {
    return permissions;
  }

  public String getVersionName() {
    return versionName;
  }

  public boolean isSystemApp() {
    return isSystemApp;
  }

  /**
   * Orders by label using String.compareTo, which is case-sensitive: "Zed" sorts before "apple".
   */
  @Override
  public int compareTo(AppInfo appInfo) {
    return appName.compareTo(appInfo.getAppName());
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public void setInstalled(String installed) {
    this.installed = installed;
  }

  /**
   * A null snapshot is ignored and the current sizes are kept.
   */
  public void setPackageStats(PackageStats stats) {
    if (stats != null) {
      codeSize = stats.codeSize;
      dataSize = stats.dataSize;
      cacheSize = stats.cacheSize;
      externalCodeSize = stats.externalCodeSize;
      externalDataSize = stats.externalDataSize;
      externalCacheSize = stats.externalCacheSize;
      externalMediaSize = stats.externalMediaSize;
      externalObbSize = stats.externalObbSize;
    }
  }

  public void setPermissions(String[] permissions) {
    this.permissions = permissions;
  }

  public void setSystemApp(boolean isSystemApp) {
    this.isSystemApp = isSystemApp;
  }

  public void setVersionName(String versionName) {
    this.versionName = versionName;
  }
}
