/*
 * Scans the installed applications on a new thread and builds a map from package name to AppInfo,
 * reporting through ExecuteCallback. Below Android O, sizes for each package are requested through
 * a reflective getPackageSizeInfo call. The answers arrive in PackageStatsObserver, which counts
 * each package and keeps or drops its entry by cache size. It reports success once scanCount
 * reaches totalCount. On O and later no sizes are fetched: every entry stays and the loop does the
 * counting itself. The map is shared by the scanning thread and the observer, so each access to it
 * synchronizes on the map.
 */
package com.lanlera.PhoneDoctorPlus.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppInfoAsyncTask implements CollectionDataTask {

  /**
   * scanCount counts packages handled so far and totalCount the number of installed apps; success
   * fires when they become equal.
   */
  private volatile int scanCount;
  private volatile int totalCount;
  private final CollectionType type = CollectionType.APP_INFO;
  private volatile AsyncTask.Status status = AsyncTask.Status.PENDING;
  /**
   * Byte threshold on cache plus external cache size. The default is 1024 * 1024 = 1,048,576
   * bytes.
   */
  private int limitSize = 1024 * 1024;
  private PackageManager packageManager;
  private Context context;
  private Map<String, AppInfo> appInfoMap;
  private ExecuteCallback callback;
  /**
   * When true, kept entries also get their requested permissions.
   */
  private boolean needPermissions = false;

  public AppInfoAsyncTask(Context context, ExecuteCallback callback) {
    this.context = context;
    packageManager = context.getPackageManager();
    appInfoMap = new HashMap<String, AppInfo>();
    this.callback = callback;
  }

  public AppInfoAsyncTask(Context context, ExecuteCallback callback, int limitSize) {
    this(context, callback);
    this.limitSize = limitSize;
  }

  public AppInfoAsyncTask(Context context, ExecuteCallback callback, int limitSize, boolean needPermissions) {
    this(context, callback, limitSize);
    this.needPermissions = needPermissions;
  }

  /**
   * Returns the package's requested permissions. It returns an empty array when the package has
   * none or cannot be found.
   */
  private String[] getPermissions(String packageName) {
    Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
    mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    packageManager.queryIntentActivities(mainIntent, 0);
    try {
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
      String[] strings = packageInfo.requestedPermissions;
      if (strings != null && strings.length > 0) {
        return strings;
      }
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return new String[0];
  }

  /**
   * An unknown package gives "" instead of a version name.
   */
  private String getVersionName(String packageName) {
    PackageInfo packageInfo;
    try {
      packageInfo = packageManager.getPackageInfo(packageName, 0);
      return packageInfo.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      return "";
    }
  }

  @Override
  public void execute() {
    Thread thread = new Thread(new Runnable() {
      @Override
      public void run() {
        status = AsyncTask.Status.RUNNING;
        final List<ApplicationInfo> appList = packageManager.getInstalledApplications(PackageManager.GET_GIDS);
        PackageStatsObserver statsObserver = new PackageStatsObserver();

        // For a null or empty list, neither callback fires and status stays RUNNING.
        if (appList != null && appList.size() > 0) {
          totalCount = appList.size();
          for (int i = 0; i < totalCount; i++) {
            ApplicationInfo info = appList.get(i);
            String path = info.sourceDir;
            File file = new File(path);
            // The install date is taken from the APK file's last-modified time and formatted as
            // yyyy-MM-dd in the default time zone.
            Long installTime = file.lastModified();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String installDate = dateFormat.format(new Date(installTime));
            AppInfo appItem = new AppInfo();
            appItem.setAppName(packageManager.getApplicationLabel(info).toString());
            appItem.setInstalled(installDate);
            appItem.setSystemApp(isSystemApp(info.packageName));
            appItem.setVersionName(getVersionName(info.packageName));
            appItem.packageName = info.packageName;
            synchronized (appInfoMap) {
              appInfoMap.put(info.packageName, appItem);
            }
            // On O and later the progress object is the ApplicationInfo, not the AppInfo, and
            // success fires from this loop when the last app is counted.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
              getPackageInfo(info.packageName, statsObserver);
            } else {
              // Package size lookup is not available here; report the app as scanned
              scanCount++;
              callback.onProgressUpdate(type, info);
              if (scanCount == totalCount) {
                status = AsyncTask.Status.FINISHED;
                callback.onSuccess(type, appInfoMap);
              }
            }
          }

        }
      }
    });
    thread.start();
  }

  /**
   * Looks up the hidden getPackageSizeInfo method and invokes it; the results come back
   * asynchronously to the observer. Reflection errors are printed and swallowed, and the observer
   * then gets no call for that package.
   */
  public void getPackageInfo(String packageName, IPackageStatsObserver.Stub statsObserver) {
    Method mGetPackageSize;
    try {
      mGetPackageSize = packageManager.getClass().getMethod("getPackageSizeInfo", String.class,
        IPackageStatsObserver.class);
      mGetPackageSize.invoke(packageManager, packageName, statsObserver);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
  }

  public int getScanAppCount() {
    return scanCount;
  }

  @Override
  public AsyncTask.Status getStatus() {
    return status;
  }

  public int getTotalAppCount() {
    return totalCount;
  }

  /**
   * Treats an app as a system app when its first signing certificate equals that of the "android"
   * platform package. A lookup failure yields false.
   */
  public boolean isSystemApp(String packageName) {
    boolean isSystemApp = false;

    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo app = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      PackageInfo sys = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
      isSystemApp = (app != null && app.signatures != null && sys.signatures[0].equals(app.signatures[0]));
    } catch (PackageManager.NameNotFoundException e) {
      /* intentionally ignore */
    }
    return isSystemApp;
  }

  /**
   * Binder delivers these callbacks, possibly on a thread other than the scanning one. Every
   * callback counts toward scanCount, even a failed one or one with null stats, so the finish
   * check below still runs.
   */
  private class PackageStatsObserver extends IPackageStatsObserver.Stub {

    @Override
    public void onGetStatsCompleted(PackageStats pStats, boolean succeeded) {
      scanCount++;
      if (pStats != null && succeeded) {
        AppInfo appInfo;
        synchronized (appInfoMap) {
          appInfo = appInfoMap.get(pStats.packageName);
        }
        if (appInfo != null) {
          // Example: 600,000 bytes of cache plus 500,000 bytes of external cache gives 1,100,000,
          // which is at least 1,048,576, so the entry is kept. A total below the threshold removes
          // the entry from the map.
          if ((pStats.cacheSize + pStats.externalCacheSize) >= limitSize) {
            appInfo.setPackageStats(pStats);
            if (needPermissions) {
              appInfo.setPermissions(getPermissions(pStats.packageName));
            }
            synchronized (appInfoMap) {
              appInfoMap.put(pStats.packageName, appInfo);
            }
          } else {
            synchronized (appInfoMap) {
              appInfoMap.remove(pStats.packageName);
            }
          }
          if (callback != null) {
            callback.onProgressUpdate(type, appInfo);
          }
        }
      }
      // Success is reported once, with the map that holds only the entries that passed the
      // threshold.
      if (scanCount == totalCount && callback != null) {
        status = AsyncTask.Status.FINISHED;
        callback.onSuccess(type, appInfoMap);
      }
    }
  }
}
