/*
 * Describes one process, parsed from a whitespace-separated process-listing line, with memory
 * totals and names set afterwards through setters. Sorting puts the largest totalPss first. Only
 * user, uid, pid, parentPid and processName travel through a Parcel, in a fixed order. All other
 * fields come back empty after a round trip.
 */
package com.lanlera.PhoneDoctorPlus.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

public class ProcessInfo implements Comparable<ProcessInfo>, Parcelable {

  private String appName;
  private String user;
  private String processName;
  private int uid;
  private int pid;
  private int parentPid;
  private int totalPss;
  private int totalPrivateDirty;
  private int totalSharedDirty;
  private String packageName;
  /**
   * Matches app user names: on Jelly Bean MR1 and later these look like "u0_a12", and before that
   * like "app_12".
   */
  private static String APP_ID_PATTERN;

  static {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
      APP_ID_PATTERN = "u\\d+_a\\d+";
    } else {
      APP_ID_PATTERN = "app_\\d+";
    }
  }

  public ProcessInfo() {
  }

  public String getAppName() {
    return appName;
  }

  public ApplicationInfo getApplicationInfo(Context ctx, int flags) throws PackageManager.NameNotFoundException {
    String p = getProcessPackageName();
    if (p == null)
      throw new PackageManager.NameNotFoundException(processName + " is not an application process");
    PackageManager pm = ctx.getPackageManager();
    return pm.getApplicationInfo(p, flags);
  }

  public PackageInfo getPackageInfo(Context ctx, int flags) throws PackageManager.NameNotFoundException {
    String p = getProcessPackageName();
    if (p == null)
      throw new PackageManager.NameNotFoundException(processName + " is not an application process");
    PackageManager pm = ctx.getPackageManager();
    return pm.getPackageInfo(p, flags);
  }

  public String getPackageName() {
    return packageName;
  }

  public int getParentPid() {
    return parentPid;
  }

  public int getPid() {
    return pid;
  }

  public String getProcessName() {
    return processName;
  }

  /**
   * For app users, strips any ":" suffix, so "com.example:remote" gives "com.example". Other users
   * give "". user must be non-null.
   */
  public String getProcessPackageName() {
    if (user.matches(APP_ID_PATTERN)) {
      if (processName.contains(":")) {
        return processName.split(":")[0];
      } else {
        return processName;
      }
    } else
      return "";
  }

  public int getTotalPrivateDirty() {
    return totalPrivateDirty;
  }

  public int getTotalPss() {
    return totalPss;
  }

  public int getTotalSharedDirty() {
    return totalSharedDirty;
  }

  public int getUid() {
    return uid;
  }

  public String getUser() {
    return user;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  public void setParentPid(int parentPid) {
    this.parentPid = parentPid;
  }

  public void setPid(int pid) {
    this.pid = pid;
  }

  public void setProcessName(String processName) {
    this.processName = processName;
  }

  public void setTotalPrivateDirty(int totalPrivateDirty) {
    this.totalPrivateDirty = totalPrivateDirty;
  }

  public void setTotalPss(int totalPss) {
    this.totalPss = totalPss;
  }

  public void setTotalSharedDirty(int totalSharedDirty) {
    this.totalSharedDirty = totalSharedDirty;
  }

  public void setUid(int uid) {
    this.uid = uid;
  }

  public void setUser(String user) {
    this.user = user;
  }

  /**
   * Descending by PSS: if a has 100 and b has 300, a.compareTo(b) is 200, so b sorts first.
   */
  @Override
  public int compareTo(ProcessInfo arg0) {
    return arg0.totalPss - totalPss;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * The write order here must match the read order in the Parcel constructor.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(user);
    dest.writeInt(uid);
    dest.writeInt(pid);
    dest.writeInt(parentPid);
    dest.writeString(processName);
  }

  public ProcessInfo(Parcel in) {
    user = in.readString();
    uid = in.readInt();
    pid = in.readInt();
    parentPid = in.readInt();
    processName = in.readString();
  }

  /**
   * Token 0 is the user, and tokens 1 and 2 are pid and parent pid. The name is taken from token
   * 13 when there are 16 tokens, and from token 14 otherwise. Too few tokens throw
   * ArrayIndexOutOfBoundsException, and non-numeric ids throw NumberFormatException.
   */
  public ProcessInfo(String str) {
    String[] data = str.split("\\s+");
    user = data[0];
    uid = android.os.Process.getUidForName(user);
    pid = Integer.parseInt(data[1]);
    parentPid = Integer.parseInt(data[2]);
    if (data.length == 16) {
      processName = data[13];
    } else {
      processName = data[14];
    }

  }

  /**
   * Parcelable uses this to rebuild instances and arrays through the Parcel constructor.
   */
  public static final Parcelable.Creator<ProcessInfo> CREATOR = new Parcelable.Creator<ProcessInfo>() {
    public ProcessInfo createFromParcel(Parcel in) {
      return new ProcessInfo(in);
    }

    public ProcessInfo[] newArray(int size) {
      return new ProcessInfo[size];
    }
  };
}
