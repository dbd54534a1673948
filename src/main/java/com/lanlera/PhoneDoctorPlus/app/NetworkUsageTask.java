/*
 * On a new thread, resolves each listed package to its UID and adds that UID's received and
 * transmitted byte counts. It stores the total, formatted by Util.formatFileSizeToMB, under the
 * package name. The finished map is reported as CollectionType.NETWORK. Status becomes FINISHED on
 * both the normal and the exception path.
 */
package com.lanlera.PhoneDoctorPlus.app;

import android.content.Context;
import android.os.AsyncTask;

import com.lanlera.PhoneDoctorPlus.util.PackageManagerHelper;
import com.lanlera.PhoneDoctorPlus.util.TrafficStatsHelper;
import com.lanlera.PhoneDoctorPlus.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetworkUsageTask implements CollectionDataTask {

  private List<String> packageList;
  private volatile AsyncTask.Status status;
  private ExecuteCallback callback;
  private Context context;

  public NetworkUsageTask(Context context, ExecuteCallback callback, List<String> packageList) {
    status = AsyncTask.Status.PENDING;
    this.callback = callback;
    this.packageList = packageList;
    this.context = context;
  }

  @Override
  public void execute() {
    Thread thread = new Thread(new Runnable() {

      @Override
      public void run() {
        status = AsyncTask.Status.RUNNING;
        try {
          Map<String, Object> usageMap = new HashMap<>();
          for (String packageName : packageList) {
            int uid = PackageManagerHelper.getPackageUid(context, packageName);
            // A UID of -1 means the package was not resolved, so it is left out of the map.
            // Packages that share a UID get the same total.
            if (uid != -1) {
              long usage = TrafficStatsHelper.getPackageRxBytes(uid) + TrafficStatsHelper.getPackageTxBytes(uid);
              usageMap.put(packageName, Util.formatFileSizeToMB(usage));
            }
          }
          status = AsyncTask.Status.FINISHED;
          callback.onSuccess(CollectionType.NETWORK, usageMap);
        } catch (Exception e) {
          status = AsyncTask.Status.FINISHED;
          callback.onSuccess(CollectionType.NETWORK, new HashMap<>());
        }
      }
    });
    thread.start();
  }

  @Override
  public AsyncTask.Status getStatus() {
    return status;
  }

}
